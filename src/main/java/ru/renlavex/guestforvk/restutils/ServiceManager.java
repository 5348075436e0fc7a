package ru.renlavex.guestforvk.restutils;

import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

import ru.renlavex.guestforvk.UILApplication;
import ru.renlavex.guestforvk.preferences.AppPreferences;

/**
 * VK API calls made through Retrofit, at the same address as the VK SDK's.
 */
public class ServiceManager {

    public interface IOnGetFriends {
        void successQuery(List<Object> items, Integer count, Response response);

        void failureQuery(RetrofitError error);
    }

    interface VkApi {
        @GET("/friends.get")
        void getFriends(@Query("user_id") String userId, @Query("access_token") String token,
                        @Query("v") String version, Callback<FriendsAnswer> callback);
    }

    static class FriendsAnswer {
        Friends response;
    }

    static class Friends {
        Integer count;
        List<Object> items;
    }

    private static final VkApi api = new RestAdapter.Builder()
            .setEndpoint("https://api.vk.com/method")
            .build()
            .create(VkApi.class);

    /**
     * The friend ids of a user (the signed-in one when userId is null). A VK error answer, such as
     * a closed or deleted profile, is handed on as an empty list.
     */
    public static void getFriends(final IOnGetFriends listener, String userId) {
        api.getFriends(userId, AppPreferences.getVkToken(UILApplication.context), VKSdk.getApiVersion(), new Callback<FriendsAnswer>() {
            @Override
            public void success(FriendsAnswer answer, Response response) {
                if (answer == null || answer.response == null || answer.response.items == null) {
                    listener.successQuery(new ArrayList<Object>(), 0, response);
                } else {
                    listener.successQuery(answer.response.items, answer.response.count, response);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                listener.failureQuery(error);
            }
        });
    }
}
