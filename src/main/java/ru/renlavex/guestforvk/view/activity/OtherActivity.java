/*
 * Finds users who liked another user's photos and posts, and lists them with what each one liked.
 * FindLikesOtherPhotoManager runs first, and its onSuccess starts FindLikesOtherPostManager. Both
 * report each like through onStep, which records it under the liker's id in likedUsers and
 * triggers the TimerSearchBreaker. Its callback calls updateList, which requests VK profiles in
 * batches for ids not fetched before, appends them to users and passes users and likedUsers to a
 * GuestsRaitingAdapter. Progress callbacks resize a percentage bar, which only the post pass hides
 * when it succeeds.
 */
package ru.renlavex.guestforvk.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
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
import ru.renlavex.guestforvk.analytic.OnAnalyticListener;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.ConverterUtil;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.utils.TimerSearchBreaker;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import ru.renlavex.guestforvk.view.activity.base.BaseAnalyticActivity;
import ru.renlavex.guestforvk.view.adapter.GuestsRaitingAdapter;

/**
 * Activity find users who liked photos and posts of another user
 */
public class OtherActivity extends BaseAnalyticActivity {

    /**
     * Empty unless the intent supplies USER_ID; it prefixes every recorded like and is passed to
     * both managers.
     */
    private String userId = "";
    private String userName;

    private Toolbar toolbar;

    public static final String USER_NAME = "USER_NAME";
    public static final String USER_ID = "USER_ID";

    private ListView usersLikedLV;

    private TextView statePercentTV;
    private LinearLayout progressBar;

    /**
     * Maps a liker's id, as a string, to the items they liked, each written as userId + "_" + item
     * id. Access is guarded by synchronized blocks in onStep and updateList.
     */
    private Map<String, ArrayList<String>> likedUsers = new HashMap<>();
    /**
     * Accumulates every profile returned by users.get across calls; each batch is appended with
     * addAll and never replaces earlier ones.
     */
    private List<Map<String, Object>> users = new ArrayList<>();

    private GuestsRaitingAdapter usersAdapter;

    /**
     * Comma-framed list of ids already sent, such as ",42,17,". Because of the framing,
     * contains(",4,") does not match 42, so only whole ids match.
     */
    private String haveDataUsers = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_guest);
        initToolBar();

        usersLikedLV = (ListView) findViewById(R.id.usersLikedLV);
        usersLikedLV.setEmptyView(findViewById(R.id.emptyLL));

        statePercentTV = (TextView) findViewById(R.id.statePercentTV);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);


        // The title is set only when USER_ID is present, and it uses USER_NAME.
        if (getIntent().getStringExtra(USER_ID) != null) {
            userId = getIntent().getStringExtra(USER_ID);

            userName = getIntent().getStringExtra(USER_NAME);
            setTitle(userName);
        }

        usersLikedLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vk.com/id" + usersAdapter.getVkId(pos)));
                startActivity(browserIntent);
            }
        });

        // Every onStep calls tsb.run(""); searchUpdate ignores the query and calls updateList.
        final TimerSearchBreaker tsb = new TimerSearchBreaker(getApplicationContext(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String query) {
                updateList();
            }
        });


        //получаем размеры экрана
        Display display = getWindowManager().getDefaultDisplay();
        final int widthDisplay = display.getWidth();

        // am is reassigned to the post manager inside this photo manager's onSuccess, so the two
        // passes run one after the other, and the bar then shows the post pass's own indices.
        am = new FindLikesOtherPhotoManager();
        am.run(new OnAnalyticListener() {
            @Override
            public void onSuccess() {
                am = new FindLikesOtherPostManager();
                am.run(new OnAnalyticListener() {
                    @Override
                    public void onSuccess() {
                        // Only this second pass hides the progress views, so they stay visible
                        // between the passes.
                        statePercentTV.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        L.d("founded liked photo completed");

                    }

                    @Override
                    public void onStep(String user) {

                    }

                    @Override
                    public void onStep(Map<String, Object> photo) {

                    }

                    @Override
                    public void onStep(Map<String, Object> photo, Integer likedUserId) {
                        synchronized (likedUsers) {
                            // A liker's first like creates the list; later likes append to the
                            // existing list, and put stores it under the same key again.
                            ArrayList<String> likedFromUserList = likedUsers.get("" + likedUserId);
                            if (likedFromUserList == null) {
                                likedFromUserList = new ArrayList<>();
                            }
                            likedFromUserList.add(userId + "_" + ConverterUtil.getIntFromStringDouble(photo.get("id").toString()));
                            likedUsers.put("" + likedUserId, likedFromUserList);

                            tsb.run("");
                        }

                    }

                    @Override
                    public void onProgress(Integer indexUser, Integer lengthUser) {
                        // Same percentage and bar-width calculation as in the photo pass below.
                        int percent = (int) Math.round((indexUser / (double) lengthUser) * 100);

                        statePercentTV.setText(percent + "%");
                        progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay / 100 * percent), Math.round(BaseActivity.convertDpToPixel(4, getApplicationContext()))));
                    }

                    @Override
                    public void onError() {

                    }
                }, userId);
            }

            @Override
            public void onStep(String user) {

            }

            @Override
            public void onStep(Map<String, Object> photo) {

            }

            // Records a photo like the same way the post pass does: if user 7's photo has the
            // converted id 12 and liker 42 liked it, "7_12" is added under key "42".
            @Override
            public void onStep(Map<String, Object> photo, Integer likedUserId) {
                synchronized (likedUsers) {
                    ArrayList<String> likedFromUserList = likedUsers.get("" + likedUserId);
                    if (likedFromUserList == null) {
                        likedFromUserList = new ArrayList<>();
                    }
                    likedFromUserList.add(userId + "_" + ConverterUtil.getIntFromStringDouble(photo.get("id").toString()));
                    likedUsers.put("" + likedUserId, likedFromUserList);

                    tsb.run("");
                }
            }

            @Override
            public void onProgress(Integer indexUser, Integer lengthUser) {
                // Example: step 1 of 4 gives 25%; on a 720-pixel display the bar is 720 / 100 * 25
                // = 7 * 25 = 175 pixels wide, because integer division drops the remainder.
                int percent = (int) Math.round((indexUser / (double) lengthUser) * 100);

                statePercentTV.setText(percent + "%");
                progressBar.setLayoutParams(new LinearLayout.LayoutParams(Math.round(widthDisplay / 100 * percent), Math.round(BaseActivity.convertDpToPixel(4, getApplicationContext()))));
            }

            @Override
            public void onError() {

            }
        }, userId);

    }

    private void updateList() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds the likedUsers lock for the whole scan, so onStep cannot change the map
                // during the iteration.
                synchronized (likedUsers) {
                    String ids = "";
                    // divider counts the new ids in the current batch; seen counts the entries
                    // visited and is used to send the last partial batch.
                    int divider = 0;
                    // dividerEnd starts at 50 and grows by 50 per request sent. It caps the
                    // number of requests.
                    int dividerEnd = 50;
                    int seen = 0;
                    for (Map.Entry<String, ArrayList<String>> entry : likedUsers.entrySet()) {
                        seen++;
                        // Past the cap no id is recorded, so the next call asks for it.
                        if (dividerEnd < 500 && !haveDataUsers.contains("," + entry.getKey() + ",")) {
                            divider++;
                            // The first recorded id opens the string with a leading comma, so
                            // every id sits between two commas.
                            if(haveDataUsers.isEmpty()) {
                                haveDataUsers = "," + entry.getKey() + ",";
                            } else {
                                haveDataUsers = haveDataUsers + entry.getKey() + ",";
                            }
                            ids = ids + entry.getKey() + ",";
                        }

                        // A request goes out when 50 new ids are gathered, or at the last entry.
                        // Nothing is sent with no ids, or when dividerEnd is 500 or more, so there
                        // are at most nine requests per call. Example with 120 new entries: ids
                        // 1–50, 51–100 and 101–120 go as three batches.
                        if (divider < 50 && seen < likedUsers.size()
                                || ids.isEmpty() || dividerEnd >= 500) {
                            continue;
                        }
                        dividerEnd += 50;
                        divider = 0;
                        //liked users
                        String fields = "photo_50,online,bdate";

                        VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", ids, "fields", fields));

                        request.executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {

                                L.d("response.json = " + response.json);

                                try {
                                    //noinspection unchecked
                                    List<Object> usersLocal = JsonUtils.toList(response.json.getJSONArray("response"));

                                    List<Map<String, Object>> finalUsers = new ArrayList<Map<String, Object>>();
                                    for (Object user : usersLocal) {
                                        finalUsers.add((Map<String, Object>) user);
                                    }

                                    // The first finished batch creates the adapter with the users
                                    // list; later batches append to that list and pass it again
                                    // through setUsers.
                                    if (usersAdapter == null) {
                                        users.addAll(finalUsers);

                                        usersAdapter = new GuestsRaitingAdapter(getApplicationContext(), users);
                                        usersLikedLV.setAdapter(usersAdapter);
                                    } else {
                                        users.addAll(finalUsers);
                                        usersAdapter.setUsers(users);
                                    }

                                    // The whole likedUsers map is passed after every batch, not
                                    // only the entries for this batch.
                                    usersAdapter.setLikedList(likedUsers);

                                } catch (JSONException e) {
                                    // On a malformed response nothing is appended; these ids are
                                    // already in haveDataUsers, so later calls skip them.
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

                        // Clears the batch so the next request carries only ids gathered after
                        // this one.
                        ids = "";
                    }
                    // Past the cap, the next call comes a second later.
                    if (dividerEnd >= 500) {
                        // Posted to the main looper because this code runs on a plain worker
                        // thread that has no Looper of its own; the repeat call picks up the ids
                        // skipped past the cap.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateList();
                            }
                        }, 1000);
                    }
                }
            }
        });
        thread.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        // Every item reaches this return true; Up finishes the screen, and other items are
        // consumed with no action.
        return true;
    }

}
