package ru.renlavex.guestforvk.analytic;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.restutils.ServiceManager;
import ru.renlavex.guestforvk.utils.ConverterUtil;

/**
 * Класс для поиска друзей пользователя, в списках друзей которых
 * самого пользователя нет.
 */
public class FindHideHisFriendsManager implements IAnalyticManager {

	/**
	 * Признак остановки выполнения
	 */
	private volatile boolean isStop = false;

	@Override
	public void run(final OnAnalyticListener onServerResult, final String id) {

		ServiceManager.getFriends(new ServiceManager.IOnGetFriends() {
			@Override
			public void successQuery(final List<Object> friendFriends, Integer countFriendFriends, Response response) {
				if (isStop()) {
				} else {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							stepFriends(onServerResult, id, friendFriends, 0);
						}
					});
					t.start();
				}
			}

			@Override
			public void failureQuery(RetrofitError error) {
				onServerResult.onError();
			}
		}, id);
	}


	private void stepFriends(final OnAnalyticListener onServerResult, final String id, List<Object> friends, final int indexFriend) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				onServerResult.onProgress(indexFriend, friends.size());
			}
		});

		if (friends.isEmpty()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onServerResult.onSuccess();
				}
			});

		} else {

			final Long friendId = ConverterUtil.getLongFromString(friends.get(indexFriend).toString());

			ServiceManager.getFriends(new ServiceManager.IOnGetFriends() {

				@Override
				public void successQuery(final List<Object> enemyFriends, Integer countfriendFriends, Response response) {

					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							if (isStop()) {
							} else {
								try {
									Thread.sleep(350);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}

								boolean isHere = false;
								for (int i = 0; i < enemyFriends.size(); i++) {
									Long enemyFriendObject = ConverterUtil.getLongFromString(enemyFriends.get(i).toString());
									if (enemyFriendObject.equals(ConverterUtil.getLongFromString(id))) {
										isHere = true;
										break;
									}
								}

								if (isHere == false && enemyFriends != null && enemyFriends.size() != 0) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											handler.post(new Runnable() {
												@Override
												public void run() {
													L.d("enemyFriend = " + friendId);
													onServerResult.onStep("" + friendId);
												}
											});
										}
									});
								}
								if (indexFriend >= friends.size() - 1) {

									handler.post(new Runnable() {
										@Override
										public void run() {
											onServerResult.onSuccess();
										}
									});
								} else {
									stepFriends(onServerResult, id, friends, indexFriend + 1);
								}
							}
						}
					});
					t.start();
				}

				@Override
				public void failureQuery(RetrofitError error) {
					// A list that can't be had counts as empty, as ServiceManager does with VK's error answers
					successQuery(new ArrayList<Object>(), 0, null);
				}
			}, "" + friendId);
		}
	}

	@Override
	public boolean isStop() {
		return isStop;
	}

	@Override
	public void setStop(boolean isStop) {
		this.isStop = isStop;

	}
}
