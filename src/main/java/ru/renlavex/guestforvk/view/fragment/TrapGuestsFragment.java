/*
 * Shows the guests returned by the server together with their VK profiles, or the add-trap prompt.
 * updateListPaid drives every load: it shows the progress view, then either shows the prompt (not
 * a paid version, or no guests) or fetches guests through RestService. The guests' profiles are
 * resolved with one users.get call and fill the list through GuestsAdapter. Loads are triggered by
 * the application's register listener, the activity's migrate listener, a local broadcast while
 * the fragment is resumed, and a delayed call on each resume when logged in to VK.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.UILApplication;
import ru.renlavex.guestforvk.api.RestService;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.view.activity.HelpTrapActivity;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import ru.renlavex.guestforvk.view.adapter.GuestsAdapter;

public class TrapGuestsFragment extends BaseListFragment {

    private View rootView;

    private Button addTrapBTN;
    /**
     * addTrapLL, the prompt, and trapLL, the guest list, are shown one at a time; the prompt and
     * list paths set both.
     */
    private RelativeLayout addTrapLL;
    private LinearLayout trapLL;
    private RelativeLayout progressBarRL;
    private LinearLayout contentLL;
    /**
     * Kept so onPause unregisters the receiver from the same manager onResume registered it with.
     */
    private LocalBroadcastManager mBroadcaster;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_trap_guests, container, false);

        ((UILApplication)getActivity().getApplication()).setOnRegisterListener(new UILApplication.OnRegisterListener() {
            @Override
            public void onRegiterComplete() {
                // Reloads once the application reports that registration is complete.
                updateListPaid();
            }
        });

        mBroadcaster = LocalBroadcastManager.getInstance(getActivity());

        addTrapLL = (RelativeLayout) findViewById(R.id.addTrapLL);
        trapLL = (LinearLayout) findViewById(R.id.trapLL);

        addTrapBTN = (Button) findViewById(R.id.addTrapBTN);

        // Starts on the list side; addGuest switches to the prompt when needed.
        addTrapLL.setVisibility(View.GONE);
        trapLL.setVisibility(View.VISIBLE);

        ((BaseActivity)getActivity()).setOnMigrateListener( new BaseActivity.OnMigrateListener() {
            @Override
            public void onMigrateComplete() {
                // Reloads after the host activity reports that migration is complete.
                updateListPaid();
            }
        } );

        addTrapBTN.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), HelpTrapActivity.class);
                startActivity(intent);
            }
        } );

        usersLV = (ListView) findViewById(R.id.usersLV);
        usersLV.setEmptyView(findViewById(R.id.emptyLL));

        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are guest maps holding "id" and "date"; the raw list position goes
                // straight to the adapter.
                Map<String,String> guest = (Map<String,String>) usersLV.getAdapter().getItem(position);

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/id" + guest.get("id")));
                startActivity(browserIntent);
            }

        });

        // Progress stays visible until a load finishes; onResume schedules that load.
        initProgressBar();

        return rootView;
    }

    /**
     * Initialize the progress and content views and show the progress
     */
    protected void initProgressBar() {
        // rootView must already be inflated.
        progressBarRL = (RelativeLayout) rootView.findViewById(R.id.progressBarRL);
        contentLL = (LinearLayout) rootView.findViewById(R.id.contentLL);
        contentProgress();
    }

    /**
     * Show the layout main content and play a small animation
     */
    protected void contentLoaded() {
        // Called when the prompt or the list is ready, and on server or VK errors.
        L.d("contentLoaded()");
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
        appearView(contentLL);
    }

    /**
     * Show the layout progress and play a small animation
     */
    protected void contentProgress() {
        L.d("contentProgress()");
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
        appearView(progressBarRL);
    }

    /**
     * Progress is shown first, until the guests, the add-trap prompt or an error is shown.
     */
    public void updateListPaid() {
        contentProgress();
        addGuest();
    }

    private void addGuest() {
        // Unpaid versions never contact the server and get the prompt straight away.
        if (AppPreferences.isPaidVersion(getActivity())) {
            getGuests();
        } else {
            addTrapLL.setVisibility(View.VISIBLE);
            trapLL.setVisibility(View.GONE);
            contentLoaded();
        }
    }

    private void getGuests() {
        RestService.postGetGuests(new RestService.OnServerListener() {
            @Override
            public void success(JSONObject json) {
                try {
                    // A missing or empty guests array shows the prompt rather than an empty list.
                    if (!json.has("guests") || json.getJSONArray("guests").length() <= 0) {
                        addTrapLL.setVisibility(View.VISIBLE);
                        trapLL.setVisibility(View.GONE);
                        contentLoaded();
                    } else {
                        setGuests(json.getJSONArray("guests"));
                    }
                } catch (Exception e) {
                    // Any error while handling the response goes to failure(), so the toast shows
                    // and the progress view is cleared.
                    e.printStackTrace();
                    failure();
                }
            }

            @Override
            public void failure() {
                L.d("failure");
                // Shows a long toast and clears progress; the prompt and list visibility stays as
                // it was.
                Toast.makeText(rootView.getContext(), "Что-то пошло не так", Toast.LENGTH_LONG).show();
                contentLoaded();
            }
        } );
    }

    /**
     * Parses the guest strings into list items and builds one comma-separated id list for a single
     * users.get call. Profiles are joined to the items by id when the response arrives.
     */
    private void setGuests(JSONArray guestsJson) {
        List<Map<String,String>> newItems = new ArrayList<>();

        String userIds = "";
        for (int i = 0; i < guestsJson.length(); i++) {
            String guest = null;
            try {
                guest = guestsJson.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Empty strings are skipped.
            if (!guest.isEmpty()) {
                L.d("guest = " + guest);
                // Each guest entry is "<id>&<date>"
                String[] arrGuest = guest.split("&");

                Map<String,String> newItem = new HashMap<>();
                if (!userIds.contains("," + arrGuest[0] + ",")) {
                    userIds += arrGuest[0] + ",";
                }

                // Every entry becomes its own row with its own date, so a user seen twice gives
                // two rows.
                newItem.put("id", arrGuest[0] );
                newItem.put("date", arrGuest[1] );
                newItems.add( newItem );
            }
        }
        // Reverses the server order: entries A, B, C are listed as C, B, A.
        Collections.reverse(newItems);

        // One request covers all guests, asking for the 50 px photo and the online flag.
        VKRequest request = new VKRequest("users.get", VKParameters.from( "user_ids", userIds, "fields", "photo_50,online"));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                L.d("response = " + response.json);
                try {
                    List<Object> responseArray = JsonUtils.toList(response.json.getJSONArray("response"));
                    Map<String, Object> profilesMap = new HashMap<>();
                    for (Object profileObject : responseArray) {
                        Map<String, Object> profile = (Map<String, Object>)profileObject;
                        // Profiles are keyed by id as text through getLongFromString, so the order
                        // of the response does not matter to the map the adapter receives.
                        profilesMap.put(ConverterUtil.getLongFromString(profile.get("id").toString()) + "", profile);
                    }

                    // The last argument is true when the version is not paid.
                    GuestsAdapter guestsAdapter = new GuestsAdapter(getActivity(), newItems, profilesMap, !AppPreferences.isPaidVersion(getActivity()));

                    L.d("newItems size = " + newItems.size());
                    usersLV.setAdapter(guestsAdapter);
                    addTrapLL.setVisibility(View.GONE);
                    trapLL.setVisibility(View.VISIBLE);

                    contentLoaded();

                } catch (JSONException e) {
                    // A malformed VK response is only logged, and the progress view stays up.
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VKError error) {
                // A VK error clears progress but keeps whatever adapter the list already had.
                Toast.makeText(getActivity(), "Что-то пошло не так", Toast.LENGTH_LONG).show();
                contentLoaded();

                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason );
            }

        });
        request.start();
    }

    private void showPurchaseDialog() {
        showInstaForm();
    }

    private void showInstaForm() {
        ((MainActivity)getActivity()).showInstaForm();
    }

    private View findViewById(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter mFilter = new IntentFilter(REGISTER_IN_BACKLESS_EVENT);
        // Registered only while resumed and removed in onPause, so broadcasts sent while paused
        // are not seen.
        mBroadcaster.registerReceiver(registerInBacklessReceiver, mFilter);

        initPubNativeBanner();

        if (VKSdk.isLoggedIn()) {
            // Reloads 1.5 s after each resume when logged in to VK; the Handler is bound to the
            // main thread that runs onResume.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateListPaid();
                }
            }, 1500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mBroadcaster.unregisterReceiver(registerInBacklessReceiver);
    }

    /**
     * Action of the local broadcast that triggers a reload.
     */
    public static final String REGISTER_IN_BACKLESS_EVENT = "registerblessevent";

    private BroadcastReceiver registerInBacklessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The filter admits only this action, so every broadcast received reloads the list.
            if (action.equals(REGISTER_IN_BACKLESS_EVENT)) {
                updateListPaid();
            }
        }
    };
}
