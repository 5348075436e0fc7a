/*
 * Lists the accounts the user subscribes to. Each resume asks users.getSubscriptions for the id
 * kept in AppPreferences, then takes the id list from the users part of the reply as userList. It
 * then passes control to the base updateList for batched profile loading, while errors and failed
 * attempts only swap the progress bar for the content area.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;

import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.utils.JsonUtils;

public class FolowersUsersFragment extends BaseUsersFragment {

    private VKRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Text for the empty view when there are no subscriptions.
        emptyTV.setText("Вы пока ни на кого не подписаны «Вконтакте».");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getSubscriptions();
    }

    private void getSubscriptions() {
        L.d("");
        // Uses the id from AppPreferences, not a user chosen on screen.
        request = new VKRequest("users.getSubscriptions", VKParameters.from("user_id", AppPreferences.getVkId(getActivity())));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                L.d("response.json = " + response.json);
                L.d("response.json = " + response.json);
                try {
                    // Only response.users is read. Its items array is used as userList directly,
                    // with no per-item copying.
                    Map<String,Object> respMap = JsonUtils.jsonToMap(response.json.getJSONObject("response").getJSONObject("users"));
                    userList = (ArrayList<Integer>) respMap.get("items");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Called even if parsing threw, in which case the previous userList is paged.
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
                // Ends the progress display so the content area shows after a failed attempt.
                contentLoaded();
            }
        });
    }
}
