/*
 * Lists the users the account has bookmarked. On each resume, after the base class resets paging,
 * it asks fave.getUsers for the bookmarks, copies each item's id into userList and hands over to
 * updateList, which loads the profiles in batches.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.JsonUtils;

public class BookmarksUsersFragment extends BaseUsersFragment {

    private VKRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Text for the base layout's empty view when no bookmarks are loaded.
        emptyTV.setText("У вас пока никого нет в закладках «Вконтакте».");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getBookmarks();
    }

    private void getBookmarks() {
        request = new VKRequest("fave.getUsers");
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                L.d("response.json = " + response.json);
                try {
                    // The response object holds an items array of user objects; only their ids are
                    // kept, because the base class fetches profiles itself.
                    Map<String,Object> respMap = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                    ArrayList<Map<String,Object>> userListMap = (ArrayList<Map<String, Object>>) respMap.get("items");
                    // A new list each time, so ids from an earlier resume are not repeated.
                    userList = new ArrayList<>();
                    for (Map<String,Object> userMap: userListMap) {
                        userList.add((Integer) userMap.get("id"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when parsing threw, using whatever userList held before.
                updateList();
            }

            @Override
            public void onError(VKError error) {
                L.d("onError = " + error);
                // Swaps the progress bar for the content area so the screen does not stay on the
                // spinner after a failure.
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
