/*
 * Runs FindHideHisFriendsManager for the user id passed in the intent and lists the users it
 * reports. Each reported id is added to a shared map and triggers the TimerSearchBreaker, whose
 * callback calls updateList. That method asks the VK users.get method for every collected id and
 * puts the results into a HideFriendsAdapter. Progress callbacks drive a percentage label and a
 * bar whose width grows with the percentage, and both are hidden once the manager reports success.
 * Tapping a row opens that user's VK profile.
 */
package ru.renlavex.guestforvk.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import ru.renlavex.guestforvk.analytic.FindHideHisFriendsManager;
import ru.renlavex.guestforvk.analytic.OnAnalyticListener;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.utils.TimerSearchBreaker;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import ru.renlavex.guestforvk.view.activity.base.BaseAnalyticActivity;
import ru.renlavex.guestforvk.view.adapter.HideFriendsAdapter;

/**
 * Activity find users to hide friends
 */
public class HideHisFriendsActivity extends BaseAnalyticActivity {

    private String userId;
    private String userName;

    private Toolbar toolbar;

    public static final String USER_NAME = "USER_NAME";
    public static final String USER_ID = "USER_ID";

    private ListView hideFriendsLV;

    private TextView statePercentTV;
    private LinearLayout progressBar;

    /**
     * Ids reported by the manager; the manager callbacks and the updateList thread both lock on
     * this map while they use it.
     */
    private Map<String, String> hideFriends = new HashMap<>();

    private HideFriendsAdapter usersAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_friends);
        initToolBar();

        // userId stays null when the intent carries no USER_ID extra, and it is passed to the
        // manager unchanged.
        if(getIntent().getStringExtra(USER_ID) != null){
            userId = getIntent().getStringExtra(USER_ID);
        }

        hideFriendsLV = (ListView) findViewById(R.id.hideFriendsLV);
        // The ListView shows emptyLL while it has no adapter or its adapter is empty.
        hideFriendsLV.setEmptyView(findViewById(R.id.emptyLL));

        statePercentTV = (TextView) findViewById(R.id.statePercentTV);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);

        hideFriendsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // getVkId reads the id at the clicked position from the adapter; rows exist only
                // after updateList has set that adapter.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vk.com/id" + usersAdapter.getVkId(i)));
                startActivity(browserIntent);
            }
        });

        //получаем размеры экрана
        Display display = getWindowManager().getDefaultDisplay();
        // Display width in pixels, read once here and used by onProgress to size the bar.
        final int widthDisplay = display.getWidth();
        // Each onStep calls tsb.run(""); searchUpdate ignores the query and reloads the whole
        // list.
        final TimerSearchBreaker tsb = new TimerSearchBreaker(getApplicationContext(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String query) {
                updateList();
            }
        });

        am = new FindHideHisFriendsManager();

        am.run(new OnAnalyticListener() {
            @Override
            public void onSuccess() {
                statePercentTV.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onStep(String user) {
                synchronized (hideFriends) {
                    // The id is stored as both key and value, so a repeated id stays a single
                    // entry.
                    hideFriends.put(user, user);
                    tsb.run("");
                }
            }

            @Override
            public void onStep(Map<String, Object> photo) {

            }

            @Override
            public void onStep(Map<String, Object> photo, Integer id) {

            }

            @Override
            public void onProgress(Integer indexUser, Integer lengthUser) {
                // Example: indexUser 3 of lengthUser 8 gives 37.5, rounded to 38. The bar width is
                // widthDisplay / 100 * percent in integer arithmetic, so a 1080-pixel display at
                // 38% gives 10 * 38 = 380 pixels, at a height of 4 dp converted to pixels.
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
                synchronized (hideFriends) {
                    // Builds a comma-separated id list with a trailing comma, in HashMap order:
                    // ids 5 and 9 give "5,9,". Each call sends every id collected so far, not only
                    // the new ones.
                    String ids = "";
                    for (Map.Entry<String, String> entry : hideFriends.entrySet()) {
                        ids = ids + entry.getValue() + ",";
                    }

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

                                // The first response creates and attaches the adapter; later
                                // responses go through setUsers, so each newer result replaces the
                                // list shown.
                                if (usersAdapter == null) {
                                    usersAdapter = new HideFriendsAdapter(getApplicationContext(), finalUsers);
                                    hideFriendsLV.setAdapter(usersAdapter);
                                } else {
                                    usersAdapter.setUsers(finalUsers);
                                }
                            } catch (JSONException e) {
                                // A response without a "response" array is only logged, and the
                                // list keeps its previous contents.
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
        // Every item reaches this return true, so Up finishes the screen and other items are
        // consumed with no action.
        return true;
    }

}
