/*
 * Collects the people who liked the current user's photos and then posts, and lists their VK
 * profiles. Two analysis managers run one after the other; each like they report is recorded under
 * the liker's id in likedUsers, and each record triggers loadProfiles through a
 * TimerSearchBreaker. loadProfiles fetches profiles on a worker thread for ids not yet fetched, in
 * batches, and hands them to the list adapter together with likedUsers. Progress callbacks draw a
 * percentage and a bar. A local stop broadcast halts the running manager, and so does destroying
 * the fragment.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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
import ru.renlavex.guestforvk.analytic.FindLikesOtherPhotoManager;
import ru.renlavex.guestforvk.analytic.FindLikesOtherPostManager;
import ru.renlavex.guestforvk.analytic.IAnalyticManager;
import ru.renlavex.guestforvk.analytic.OnAnalyticListener;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.utils.TimerSearchBreaker;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.adapter.GuestsRaitingAdapter;

public class RatingGuestsFragment extends BaseListFragment {

    /**
     * VK id of the current user, read in initAnalytic. It prefixes every recorded like and is
     * passed to both managers, so it must be set before updateList runs.
     */
    private String userId = "";
    private Toolbar toolbar;
    private View rootView;
    /**
     * Maps the liker id, as text, to entries of the form "<userId>_<postId>", one per reported
     * like. Access is guarded by synchronizing on the map itself, because manager callbacks add to
     * it while the loadProfiles thread iterates it.
     */
    private Map<String, ArrayList<String>> likedUsers = new HashMap<>();
    /**
     * Profiles from every completed users.get batch, appended in arrival order; the adapter was
     * built over this same list.
     */
    private List<Map<String, Object>> users = new ArrayList<>();
    /**
     * Holds whichever manager is running: the photo manager first, then the post manager once the
     * photo manager succeeds. stopLongProcessing therefore halts the current phase.
     */
    private IAnalyticManager am;
    private LinearLayout progressBar;
    private TextView statePercentTV;
    /**
     * Ids already sent to users.get, kept as a comma-wrapped list such as ",11,22,". The
     * surrounding commas make a lookup for ",2," miss "22".
     */
    private String haveDataUsers = "";
    /**
     * Null until the first profile batch arrives; loadProfiles and onResume test it to tell a
     * first load from a later one.
     */
    private GuestsRaitingAdapter usersAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.activity_other_guest, container, false);
        initAnalytic();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        usersLV = (ListView) findViewById(R.id.usersLikedLV);
        // The empty view shows while the adapter is null or has no rows.
        usersLV.setEmptyView(findViewById(R.id.emptyLL));
        statePercentTV = (TextView) findViewById(R.id.statePercentTV);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);

        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header views, so with a header, position 1 is adapter
                // row 0. Only a single header is subtracted.
                int convertedPosition = position;
                if(usersLV.getHeaderViewsCount() > 0) {
                    convertedPosition -= 1;
                }
                String vkId =  usersAdapter.getVkId(convertedPosition);
                // Opens the liker's VK profile page in whatever app handles the link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/id" + vkId));
                startActivity(browserIntent);
            }

        });

        // Analysis starts at once; initAnalytic above has already set userId, which updateList
        // passes to the managers.
        updateList();
        return rootView;
    }

    /**
     * The post manager starts only from the photo manager's onSuccess, so an error in the photo
     * phase leaves the post phase unstarted. Both phases share the same like-recording and
     * progress-drawing logic.
     */
    public void updateList() {
        // Every recorded like calls tsb.run with an empty query; the wrapped task ignores the
        // query and calls loadProfiles.
        final TimerSearchBreaker tsb = new TimerSearchBreaker(getActivity(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String query) {
                loadProfiles();
            }
        });
        // Screen width is read once and captured as final, so the progress callbacks can scale the
        // bar.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        final int widthDisplay = display.getWidth();
        am = new FindLikesOtherPhotoManager();
        am.run(new OnAnalyticListener() {
            @Override
            public void onSuccess() {
                am = new FindLikesOtherPostManager();
                am.run(new OnAnalyticListener() {
                    @Override
                    public void onSuccess() {
                        // Once detached, the views are left alone and the stop flag is set
                        // instead.
                        if(getActivity() == null) {
                            am.setStop(true);
                        } else {
                            statePercentTV.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                            L.d("founded liked photo completed");
                        }
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    public void onStep(Map<String, Object> post) {

                    }

                    @Override
                    public void onStep(Map<String, Object> post, Integer likedUserId) {
                        // Takes the same lock loadProfiles holds while iterating, so a like cannot
                        // be added in the middle of a pass.
                        synchronized (likedUsers) {
                            // Keys are strings, so the Integer liker id is turned into text before
                            // both the lookup and the put.
                            ArrayList<String> likedFromUserList = likedUsers.get(likedUserId + "");
                            if(likedFromUserList == null) {
                                likedFromUserList = new ArrayList<>();
                            }
                            // The post id part comes from ConverterUtil.getIntFromStringDouble
                            // applied to the post's "id" value.
                            likedFromUserList.add( userId + "_" + ConverterUtil.getIntFromStringDouble( post.get("id").toString() ) );
                            likedUsers.put( likedUserId + "", likedFromUserList);
                            tsb.run("");
                        }
                    }

                    @Override
                    public void onStep(String user) {

                    }

                    @Override
                    public void onProgress(Integer indexUser, Integer lengthUser) {
                        // Without an activity, both the views and the density used for the bar
                        // height are unavailable, so the manager is told to stop instead.
                        if (getActivity() == null) {
                            am.setStop(true);
                        } else {
                            // For example, index 3 of 8 gives 37.5, which rounds to 38.
                            int percent = (int) Math.round((double) indexUser / (double) lengthUser * 100);
                            statePercentTV.setText(percent + "%");
                            // Width divides first in integers: on a 1080 px screen, 1080 / 100 =
                            // 10, times 38 = 380 px. Height is 4 dp converted to pixels.
                            progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay / 100 * percent), Math.round(convertDpToPixel(4, getActivity()))));
                        }
                    }

                }, userId);
            }

            @Override
            public void onError() {

            }

            @Override
            public void onStep(Map<String, Object> post) {

            }

            @Override
            public void onStep(Map<String, Object> post, Integer likedUserId) {
                // Records photo likes exactly as the post phase records post likes, under the same
                // lock.
                synchronized (likedUsers) {
                    ArrayList<String> likedFromUserList = likedUsers.get(likedUserId + "");
                    if(likedFromUserList == null) {
                        likedFromUserList = new ArrayList<>();
                    }
                    likedFromUserList.add( userId + "_" + ConverterUtil.getIntFromStringDouble( post.get("id").toString() ) );
                    likedUsers.put( likedUserId + "", likedFromUserList);
                    tsb.run("");
                }
            }

            @Override
            public void onStep(String user) {

            }

            @Override
            public void onProgress(Integer indexUser, Integer lengthUser) {
                // Draws progress the same way as the post phase.
                if (getActivity() == null) {
                    am.setStop(true);
                } else {
                    int percent = (int) Math.round((double) indexUser / (double) lengthUser * 100);
                    statePercentTV.setText(percent + "%");
                    progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay / 100 * percent), Math.round(convertDpToPixel(4, getActivity()))));
                }
            }

        }, userId);
    }

    /**
     * Sends the stop event before registering this fragment's receiver, so the event is matched
     * only against receivers registered earlier.
     */
    private void initAnalytic() {
        stopOtherLongProcessing();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(stopLongProcessingReceiver,
                new IntentFilter(STOP_LONG_PROCESSING_EVENT));
        // Must run before updateList, which passes userId to the managers.
        userId = AppPreferences.getVkId(getActivity());
    }

    /**
     * Runs on a new thread and holds the likedUsers lock for the whole pass, so callbacks that
     * record likes block until the pass ends. Requests are batched up to 50 ids; dividerEnd rises
     * by 50 per request from 50 and stops at 500, so a pass sends at most 9 requests, covering 450
     * ids.
     */
    private void loadProfiles() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (likedUsers) {
                    // divider counts the ids queued for the current batch; dividerEnd grows by 50
                    // with each request sent.
                    int divider = 0;
                    int dividerEnd = 50;
                    int seen = 0;
                    String ids = "";
                    // Example with 120 new ids: batches go out at the 50th and the 100th, and the
                    // last entry sends the remaining 20, for three requests.
                    for (Map.Entry<String, ArrayList<String>> entry : likedUsers.entrySet()) {
                        seen++;
                        // Ids already recorded in haveDataUsers are never requested again. Past
                        // the cap no id is recorded, so the next call asks for it.
                        if(dividerEnd < 500 && !haveDataUsers.contains("," + entry.getKey() + ",")) {
                            divider++;
                            if (haveDataUsers.isEmpty()) {
                                haveDataUsers = "," + entry.getKey() + ",";
                            } else {
                                haveDataUsers += entry.getKey() + ",";
                            }
                            ids += entry.getKey() + ",";
                        }
                        // Request profiles in batches of 50 ids, at most up to 500; the last
                        // entry sends what is left
                        if (divider >= 50 || seen == likedUsers.size()) {
                            // A boundary with nothing queued sends nothing, for example a last
                            // entry whose id was already fetched. Once the cap is reached, nothing
                            // more is sent in this pass.
                            if (ids.isEmpty() || dividerEnd >= 500) {
                                continue;
                            }
                            dividerEnd += 50;
                            divider = 0;
                            // Asks for the 50 px photo, the online flag and the birth date of each
                            // profile.
                            String fields = "photo_50," + "online," + "bdate";
                            VKRequest request = new VKRequest("users.get", VKParameters.from( "user_ids", ids, "fields", fields));
                            request.executeWithListener(new VKRequest.VKRequestListener() {
                                @Override
                                public void onComplete(VKResponse response) {
                                    L.d("response.json = " + response.json);
                                    try {
                                        // The response array is converted to plain Java objects,
                                        // and each element is cast to a profile map.
                                        List<Object> usersLocal = JsonUtils.toList(response.json.getJSONArray("response"));
                                        List<Map<String, Object>> finalUsers = new ArrayList<>();
                                        for (Object user : usersLocal) {
                                            finalUsers.add((Map<String, Object>) user);
                                        }

                                        // The first batch builds the adapter over the shared users
                                        // list; later batches append to that list and pass it
                                        // again with setUsers.
                                        if (usersAdapter == null) {
                                            users.addAll(finalUsers);
                                            usersAdapter = new GuestsRaitingAdapter(getActivity(), users);
                                            usersLV.setAdapter(usersAdapter);
                                        } else {
                                            users.addAll(finalUsers);
                                            usersAdapter.setUsers(users);
                                        }
                                        // The adapter receives the whole like map after every
                                        // batch, including likes from profiles not yet fetched.
                                        usersAdapter.setLikedList(likedUsers);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onError(VKError error) {
                                    L.d("onError = " + error);
                                }

                                @Override
                                public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                                    L.d("attemptFailed");
                                }
                            });
                            // Empties the batch; divider was already reset above.
                            ids = "";
                        }
                    }
                    // Past the cap, the next call comes a second later.
                    if (dividerEnd >= 500) {
                        // Posted to the main looper, so the next pass starts on a fresh worker
                        // thread a second later instead of inside this lock.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadProfiles();
                            }
                        }, 1000);
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * Casts the host activity, so the fragment must be attached to a MainActivity.
     */
    private void showPurchaseDialog() {
        ((MainActivity)getActivity()).showPurchaseDialog();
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
        // When profiles were already loaded, the progress views are hidden and the existing
        // adapter is reattached; analysis is not restarted here.
        if (usersLV != null && usersAdapter != null) {
            statePercentTV.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            usersLV.setAdapter(usersAdapter);
        }
        initPubNativeBanner();

    }

    /**
     * densityDpi / 160 gives pixels per dp: at 320 dpi, 4 dp becomes 8 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }


    // Receiver for the STOP_LONG_PROCESSING_EVENT broadcast
    private BroadcastReceiver stopLongProcessingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any stop event, including one sent by another fragment, stops the current manager;
            // the message extra is only logged.
            stopLongProcessing();
            String message = intent.getStringExtra(STOP_LONG_PROCESSING_MESSAGE);
            L.d("Got message: " + message);
        }
    };

    protected void stopLongProcessing() {
        // Does nothing before the first manager is created.
        if(am != null) {
            am.setStop(true);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the receiver added in initAnalytic, then stops the manager so analysis does not
        // keep running after the fragment is gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver( stopLongProcessingReceiver );
        super.onDestroy();
        stopLongProcessing();
    }

    private void stopOtherLongProcessing() {
        // This class's receiver only logs the message text.
        Intent intent = new Intent(STOP_LONG_PROCESSING_EVENT);
        intent.putExtra(STOP_LONG_PROCESSING_MESSAGE, "This is my message!");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Local broadcast action that stops running analysis; the constant below is the extra key for
     * its log text.
     */
    public final static String STOP_LONG_PROCESSING_EVENT = "STOP_LONG_PROCESSING_EVENT";
    public final static String STOP_LONG_PROCESSING_MESSAGE = "STOP_LONG_PROCESSING_MESSAGE";
}
