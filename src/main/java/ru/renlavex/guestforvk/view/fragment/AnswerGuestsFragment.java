/*
 * Shows the people named in the user's VK notifications as a clickable list, with a progress view
 * until the data arrives. onCreateView inflates the layout, switches it to the list state, wires
 * clicks to open the person's VK page, and puts the progress view up. onResume then requests the
 * notifications and the ad header from BaseListFragment. The request callback flattens each
 * notification's actors into id and date rows, indexes the returned profiles by id, and hands both
 * to a new GuestsAdapter; contentLoaded then swaps the progress view for the list. rootView is set
 * in onCreateView and every lookup here goes through it.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.adapter.GuestsAdapter;

/**
 * МОи гости
 */
public class AnswerGuestsFragment extends BaseListFragment {

    private View rootView;
    private LinearLayout contentLL;
    private RelativeLayout progressBarRL;
    private LinearLayout trapLL;
    private RelativeLayout addTrapLL;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView must be assigned before any findViewById call below, since the helper reads
        // views from it.
        rootView = inflater.inflate(R.layout.fragment_trap_guests, container,
                false);

        addTrapLL = (RelativeLayout)findViewById(R.id.addTrapLL);
        trapLL = (LinearLayout)findViewById(R.id.trapLL);

        // The shared layout also holds an add-trap panel. Here it is hidden and the list panel
        // shown.
        addTrapLL.setVisibility(View.GONE);
        trapLL.setVisibility(View.VISIBLE);

        usersLV = (ListView) findViewById(R.id.usersLV);
        // When the adapter has no rows, the emptyLL view is shown in place of the list.
        usersLV.setEmptyView(findViewById(R.id.emptyLL));
        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Relies on the adapter's items being maps with an id key, as the rows built in
                // updateListFree are.
                Map<String, String> user = (Map<String, String>) usersLV
                        .getAdapter().getItem(position);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://vk.com/id" + user.get("id")));
                startActivity(intent);
            }
        });

        // The progress view stays up until contentLoaded. If the user is not logged in, or the
        // request fails, it is never replaced.
        initProgressBar();

        return rootView;
    }

    private void updateListFree() {

        // Without a VK session no request is sent and the list keeps its previous adapter, if any.
        if (VKSdk.isLoggedIn()) {
            VKRequest notificationsRequest = new VKRequest(
                    "notifications.get",
                    VKParameters.from("offset", 0, "count", 100));
            notificationsRequest.setRequestListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(final VKResponse response) {
                    super.onComplete(response);
                    L.d("response = "+response.json);
                    try {
                        Map<String, Object> responseMap = JsonUtils.jsonToMap(response.json.getJSONObject("response"));
                        List<Map<String, Object>> items = (List<Map<String, Object>>)responseMap.get("items");
                        List<Map<String, String>> newItems = new ArrayList<>();
                        for (Map<String, Object> item:items){
                            // A notification names its actors in one of two ways, a single
                            // feedback.from_id or a feedback.items list, and both are read. A
                            // notification with three entries in items yields three rows that
                            // share the notification's date.
                            Map<String, Object> feedback = (Map<String, Object>)item.get("feedback");
                            if (feedback != null) {
                                if (feedback.get("from_id") != null) {
                                    Map<String, String> newItem = new HashMap<>();
                                    // Ids go through the same getLongFromString conversion as the
                                    // profile keys below, so the adapter can match each row to its
                                    // profile by string key.
                                    newItem.put("id", "" + ConverterUtil.getLongFromString(feedback.get("from_id").toString()));
                                    newItem.put("date", "" + ConverterUtil.getLongFromString(item.get("date").toString()));
                                    newItems.add(newItem);
                                }
                                if (feedback.get("items") != null) {
                                    List<Map<String, Object>> guests = (List<Map<String, Object>>) feedback.get("items");
                                    for (Map<String, Object> guest : guests) {
                                        if (guest.get("from_id") != null) {
                                            Map<String, String> newItem = new HashMap<>();
                                            newItem.put("id", "" + ConverterUtil.getLongFromString(guest.get("from_id").toString()));
                                            newItem.put("date", "" + ConverterUtil.getLongFromString(item.get("date").toString()));
                                            newItems.add(newItem);
                                        }
                                    }
                                }
                            }
                        }

                        // Profiles are indexed by id so each row can find its name and photo. A
                        // later profile with the same id replaces an earlier one.
                        List<Map<String, Object>> profiles = (List<Map<String, Object>>)responseMap.get("profiles");
                        Map<String, Object> profilesMap = new HashMap<>();
                        for (Map<String, Object> profile:profiles){
                            profilesMap.put("" + ConverterUtil.getLongFromString(profile.get("id").toString()), profile);
                        }

                        // A fresh adapter is built on every response, so each onResume replaces
                        // the whole list rather than adding to it.
                        GuestsAdapter guestsAdapter = new GuestsAdapter(getActivity(), newItems, profilesMap);
                        L.d("newItems size = "+newItems.size());
                        usersLV.setAdapter(guestsAdapter);

                        // Called only after the adapter is set. A JSONException skips it, and the
                        // progress view stays.
                        contentLoaded();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                @Override
                public void onError(VKError error) {
                    // Errors are only logged; the list and the progress view are left as they are.
                    L.d("error.apiError errorCode = "+error.errorCode+" errorMessage = "+error.errorMessage+" errorReason = "+error.errorReason);
                }
            });
            notificationsRequest.start();
        }
    }


    private void showPurchaseDialog() {
        ((MainActivity) getActivity()).showPurchaseDialog();
    }

    private void showInstaForm() {
        ((MainActivity) getActivity()).showInstaForm();
    }

    private View findViewById(final int resId) {
        // Works only after onCreateView has set rootView; an earlier call throws
        // NullPointerException.
        return rootView.findViewById(resId);
    }


    @Override
    public void onResume() {
        // Runs after onCreateView, so usersLV is set when the ad header code in BaseListFragment
        // reads it.
        super.onResume();

        L.d("onResume");
        // Reloads on every resume, so returning to the screen refreshes the notifications.
        updateListFree();
        initPubNativeBanner();
    }

    /**
     * progressBarRL and contentLL are looked up here and used by contentLoaded and
     * contentProgress, so this must run first.
     */
    protected void initProgressBar(){
        progressBarRL = (RelativeLayout)rootView.findViewById(R.id.progressBarRL);
        contentLL = (LinearLayout)rootView.findViewById(R.id.contentLL);
        contentProgress();
    }

    protected void contentLoaded(){

        L.d("contentLoaded()");
        // progressBarRL and contentLL are shown one at a time; contentProgress below is the
        // reverse.
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);

    }

    protected void contentProgress(){

        L.d("contentProgress()");
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);

    }

}
