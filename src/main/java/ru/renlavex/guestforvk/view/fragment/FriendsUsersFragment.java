/*
 * Lists friends or followers. With no USER_ID extra in the hosting activity's intent it loads the
 * current account's friends. With USER_ID and IS_FOLLOWERS it loads that user's followers and
 * retitles the activity, and with USER_ID alone it loads that user's friends. In each case the
 * reply's items array becomes userList, and the base updateList fetches the profiles in batches.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.JsonUtils;

public class FriendsUsersFragment extends BaseUsersFragment {

    /**
     * Intent extra keys that callers set on the hosting activity's intent to choose whose list is
     * shown and which kind.
     */
    public static final String USER_ID = "USER_ID";
    public static final String IS_FOLLOWERS = "IS_FOLLOWERS";

    private String userId = null;
    /**
     * Takes effect only when USER_ID is present; the current account's own list is always friends.
     */
    private boolean isFollowers = false;

    private VKRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        emptyTV.setText("У вас пока нет ни одного друга «Вконтакте».");
        // Extras are read here, before onResume runs getFriends, so the request choice is fixed
        // when the view is created.
        if (getActivity().getIntent() != null) {
            userId = getActivity().getIntent().getStringExtra(USER_ID);
            isFollowers = getActivity().getIntent().getBooleanExtra(IS_FOLLOWERS, false);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getFriends();
    }

    private void getFriends() {
        if (userId == null) {
            // Asks for no extra fields, since the base class requests photo, online status and
            // birth date itself.
            request = VKApi.friends().get(VKParameters.from("fields", ""));
        } else if (isFollowers) {
            getActivity().setTitle("Подписчики");
            request = new VKRequest("users.getFollowers",VKParameters.from("user_id",userId));
        } else {
            request = new VKRequest("friends.get",VKParameters.from("user_id",userId));
        }

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                L.d("response.json = " + response.json);
                try {
                    Map<String,Object> respMap = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                    // The items array is used as userList as it stands, so each of the three
                    // requests needs to answer with plain ids.
                    userList = (ArrayList<Integer>) respMap.get("items");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called even if parsing threw, paging whatever userList held before.
                updateList();
            }

            @Override
            public void onError(VKError error) {
                L.d("onError = " + error);
                contentLoaded();
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                L.d("attemptFailed");
                contentLoaded();
            }
        });
    }
}
