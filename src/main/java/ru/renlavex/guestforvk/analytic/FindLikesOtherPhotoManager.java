package ru.renlavex.guestforvk.analytic;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.renlavex.guestforvk.Define;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.JsonUtils;

/**
 * Класс поиска лайков на чужих фоточках.
 */
public class FindLikesOtherPhotoManager implements IAnalyticManager {
	public volatile boolean isStop = false;

	public static final String LIKED_USER = "likedUser";
	public static final String FIND_PHOTOS = "photo";
	public static final String FIND_POSTS = "post";

	private String findType = FIND_PHOTOS;

	@Override
	public void run(final OnAnalyticListener onServerResult, final String id) {
		Handler handler = new Handler(Looper.getMainLooper());
		String code = "var userId = " + id + ";\n" +
				"var count = " + (FIND_POSTS.equals(findType) ? 100 : 200) + ";\n" +
				"\n" +
				"var executeCycleCount = 0;\n" +
				"var totalCountPhotos = 0;\n" +
				"var finalAllPhotos = [];\n" +
				"\n" +
				"while (executeCycleCount<25){\n" +
				"\n" +
				"var request = API." + (FIND_POSTS.equals(findType) ? "wall.get" : "photos.getAll") + "({\n" +
				"\"owner_id\":userId,\n" +
				"\"count\":count,\n" +
				"\"offset\":executeCycleCount*count\n" +
				"});\n" +
				"\n" +
				"\n" +
				"if (executeCycleCount==0) totalCountPhotos = request.count;\n" +
				"\n" +
				"var allPhotos = request.items;\n" +
				"finalAllPhotos = finalAllPhotos + allPhotos;\n" +
				"\n" +
				"executeCycleCount = executeCycleCount+1;\n" +
				"}\n" +
				"\n" +
				"//FinalReturn;\n" +
				"var finalReturn = [];\n" +
				"\n" +
				"if (finalAllPhotos.length ==0) finalAllPhotos = [];\n" +
				"\n" +
				"finalReturn.allPhotosCount = totalCountPhotos;\n" +
				"finalReturn.currentPhotosCount = finalAllPhotos.length;\n" +
				"finalReturn.items = finalAllPhotos;\n" +
				"\n" +
				"return finalReturn;";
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
							L.d("VKResponse response = " + response.responseString);

							try {
								JSONObject responseObj = response.json.getJSONObject("response");
								List<Map<String, Object>> photos = (List<Map<String, Object>>) JsonUtils.jsonToMap(responseObj).get("items");
								stepGetLikes(onServerResult, id, photos, 0);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
				t.start();
			}

			@Override
			public void onError(VKError error) {
				L.d("error.apiError " + "errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
				onServerResult.onError();
			}

		});
		requestExecute.start();
	}

	private void stepGetLikes(final OnAnalyticListener onServerResult, final String id, final List<Map<String, Object>> photos, final int indexPhoto) {
		String code = "var result_array = [];\n";
		code += "var owner_id = " + id + ";\n";
		int startIndex = indexPhoto * Define.EXECUTE_QUERY_COUNT.intValue();
		int endIndex = startIndex + Define.EXECUTE_QUERY_COUNT.intValue();

		for (int i = startIndex; i < endIndex; i++) {
			if (i >= photos.size()) break;
			code += "result_array.push(API.likes.getList({\"owner_id\":owner_id," +
					"\"item_id\":" + ConverterUtil.getIntFromStringDouble(photos.get(i).get("id").toString()) + "," +
					"\"type\":\"" + findType + "\"" +
					"}));\n";
		}
		code += "return result_array;";
		L.d("code = " + code);
		VKRequest requestExecute = new VKRequest("execute", VKParameters.from("code", code));

		requestExecute.setRequestListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				super.onComplete(response);
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						if (isStop()) return;
						final Handler handler = new Handler(Looper.getMainLooper());
						L.d("VKResponse response = " + response.responseString);
						try {
							JSONArray responseArray = response.json.getJSONArray("response");
							for (int i = 0; i < responseArray.length(); i++) {
								JSONObject oj = responseArray.getJSONObject(i);
								JSONArray items = oj.getJSONArray("items");
								for (int j = 0; j < items.length(); j++) {
									final Integer likedUser = items.getInt(j);
									final int finalI = i;
									handler.post(new Runnable() {
										@Override
										public void run() {
											L.d("likedUser = " + likedUser + " photo " + photos.get(startIndex + finalI));
											onServerResult.onStep(photos.get(startIndex + finalI), likedUser);
										}
									});
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (endIndex >= photos.size()) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									onServerResult.onSuccess();
								}
							});
						} else {
							try {
								Thread.sleep(350);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									onServerResult.onProgress(endIndex, photos.size());
								}
							});
							stepGetLikes(onServerResult, id, photos, indexPhoto + 1);
						}
					}
				});
				t.start();
			}

			@Override
			public void onError(VKError error) {
				L.d("error.apiError " + "errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);
				onServerResult.onError();
			}
		});
		requestExecute.start();
	}

	@Override
	public boolean isStop() {
		return isStop;
	}

	@Override
	public void setStop(boolean isStop) {
		this.isStop = isStop;
	}

	public void setFindType(String findType) {
		this.findType = findType;
	}
}
