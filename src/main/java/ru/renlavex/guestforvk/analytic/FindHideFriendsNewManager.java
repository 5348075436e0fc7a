package ru.renlavex.guestforvk.analytic;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.JsonUtils;

public class FindHideFriendsNewManager implements IAnalyticManager {

	private OnAnalyticListener onServerResult;
	private String idMain;

	/** Признак остановки выполнения */
	private volatile boolean isStop = false;

	@Override
	public void run(final OnAnalyticListener onServerResult, String id) {
		idMain = id;
		this.onServerResult = onServerResult;
		VKRequest requestFriendsId = new VKRequest("friends.get", VKParameters.from("user_id", id,
				"fields", "domain"));

		requestFriendsId.executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				L.d("response.json = " + response.json);
				try {
					final List<Map<String, Object>> users = (ArrayList<Map<String, Object>>) JsonUtils
							.jsonToMap(response.json.getJSONObject("response"))
							.get("items");

					if (isStop()) {
					} else {
						Thread t = new Thread(new Runnable() {

							@Override
							public void run() {
								getMutual(users, 0);
							}
						});

						t.start();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					onServerResult.onError();
				}
			}

			@Override
			public void onError(VKError error) {
				L.d("onError = " + error);
				onServerResult.onError();
			}

			@Override
			public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
				L.d("attemptFailed");
				onServerResult.onError();
			}
		});
	}

	private void getMutual(final List<Map<String, Object>> friendsList, final int indexFriend) {

		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				onServerResult.onProgress(indexFriend, friendsList.size());
			}
		});

		if (friendsList.isEmpty()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					onServerResult.onSuccess();
				}
			});
		} else {
			String userId = friendsList.get(indexFriend).get("id").toString();
			int userIdInt = ConverterUtil.getIntFromStringDouble(userId);

			String code = "var userId = " + userIdInt + ";\n" +
					"var friendsCount = 0;\n" +
					"\n" +
					"var requestFriendsFromFriend = API.friends.get({\n" +
					"\"user_id\":userId,\n" +
					"});\n" +
					"\n" +
					"friendsCount = requestFriendsFromFriend.count;\n" +
					"\n" +
					"if (friendsCount>0){\n" +
					"var requestMutualFriendsFromFriend = API.friends.getMutual({\n" +
					"\"source_uid\":userId,\n" +
					"\"target_uids\":requestFriendsFromFriend.items\n" +
					"});\n" +
					"\n" +
					"return requestMutualFriendsFromFriend;\n" +
					"}\n" +
					"\n" +
					"else {\n" +
					"\n" +
					"var nulledFriends = [];\n" +
					"nulledFriends.id = userId;\n" +
					"nulledFriends.common_friends = [];\n" +
					"nulledFriends.common_count = 0;\n" +
					"\n" +
					"return [nulledFriends,nulledFriends];\n" +
					"}";

			L.d("code = " + code);
			VKRequest requestExecute = new VKRequest("execute", VKParameters.from("code", code));

			requestExecute.setRequestListener(new VKRequest.VKRequestListener() {
				@Override
				public void onComplete(final VKResponse response) {
					super.onComplete(response);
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

								List<Map<String, Object>> mutualFriends = null;
								try {
									mutualFriends = (List<Map<String, Object>>) JsonUtils.jsonToMap(response.json).get("response");
								} catch (JSONException | ClassCastException e) {
									e.printStackTrace();
								}

								if (mutualFriends != null) findHideUsers(mutualFriends, friendsList);

								if (friendsList.size() <= indexFriend + 1) {

									handler.post(new Runnable() {
										@Override
										public void run() {
											onServerResult.onSuccess();
										}
									});
								} else {
									getMutual(friendsList, indexFriend + 1);
								}
							}
						}
					});
					t.start();
				}

				@Override
				public void onError(VKError error) {
					L.d("error.apiError " + "errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
					if (error.errorCode == -101 || error.errorCode == -105) {
						try {
							Thread.sleep(350);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}

						if (friendsList.size() <= indexFriend + 1) {

							handler.post(new Runnable() {
								@Override
								public void run() {
									onServerResult.onSuccess();
								}
							});
						} else {
							getMutual(friendsList, indexFriend + 1);
						}
					} else {
						onServerResult.onError();
					}
				}
			});

			requestExecute.start();
		}
	}

	private void findHideUsers(List<Map<String, Object>> mutualFriends, List<Map<String, Object>> friendsList) {
		Handler handler = new Handler(Looper.getMainLooper());
		List<Integer> realFriendUsers = new ArrayList<>();
		for (Map map : friendsList
				) {
			realFriendUsers.add(ConverterUtil.getIntFromStringDouble(map.get("id").toString()));
		}

		for (Map<String, Object> mapFriend : mutualFriends) {
			List<Integer> commonFriends = (List<Integer>) mapFriend.get("common_friends");
			for (Integer idUser : commonFriends) {
				if (idUser ==ConverterUtil.getIntFromStringDouble(idMain)) {
					Integer id = ConverterUtil.getIntFromStringDouble(mapFriend.get("id").toString());
					if (!realFriendUsers.contains(id)){
						handler.post(new Runnable() {
							@Override
							public void run() {
								onServerResult.onStep( id + "");
							}
						});
						L.d("hide friend = " + id);
					}
				}
			}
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
