/*
 * Shows a paged list of users. A subclass supplies every user id in userList, and this class
 * fetches their profiles from users.get in batches of 20 as the list scrolls. onResume resets
 * paging and shows the progress bar. The subclass then loads ids and calls updateList, whose
 * callback appends the batch to usersAll, binds or refreshes the adapter and reveals the content.
 * processing stops requests from overlapping, canScroll blocks loading while paused, and tapping a
 * row opens OtherActivity for that user.
 */
package ru.renlavex.guestforvk.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.JsonUtils;
import ru.renlavex.guestforvk.view.activity.OtherActivity;
import ru.renlavex.guestforvk.view.adapter.UsersSimpleAdapter;

public abstract class BaseUsersFragment extends Fragment {

    /**
     * Batch size: the number of ids sent in one users.get call, and how far offset advances per
     * batch.
     */
    private final int limit = 20;
    /**
     * Index in userList of the first id of the next batch.
     */
    protected int offset = 0;
    protected View rootView;
    protected TextView emptyTV;
    protected ListView usersLV;
    /**
     * Profiles from all batches so far, in request order; replaced on each resume so the list is
     * rebuilt from the first batch.
     */
    protected List<Map<String,Object>> usersAll = new ArrayList<>();
    protected UsersSimpleAdapter usersAdapter;
    /**
     * True while a users.get request is in flight, so scroll events that arrive meanwhile do not
     * request the same batch twice.
     */
    private boolean processing = false;
    /**
     * Full id list to show, filled by the subclass before it calls updateList.
     */
    protected ArrayList<Integer> userList;
    private RelativeLayout progressBarRL;
    private LinearLayout contentLL;
    private boolean canScroll = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_users, container, false);
        initProgressBar();
        usersLV = (ListView) rootView.findViewById(R.id.usersLV);
        usersLV.setEmptyView(rootView.findViewById(R.id.emptyLL));
        usersLV.setDivider(null);
        usersLV.setDividerHeight(0);
        usersLV.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // nothing
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more when about 16 or fewer rows remain below the visible ones. With first
                // 0, 5 visible and 20 total, 0+1+5+15=21 exceeds 20 and a load starts; with 40
                // total it does not. Nothing loads until the first batch has created the adapter.
                if (firstVisibleItem+1+visibleItemCount+15>totalItemCount && usersAdapter!=null && canScroll) updateList();
            }
        });
        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(),OtherActivity.class);
                intent.putExtra(OtherActivity.USER_ID,usersAdapter.getVkId(position));
                intent.putExtra(OtherActivity.USER_NAME,usersAdapter.getUserName(position));
                startActivity(intent);
            }
        });
        emptyTV = (TextView) rootView.findViewById(R.id.emptyTV);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d("onResume()");

        // This reset must come before subclasses, which call super first, fetch their ids and call
        // updateList.
        offset = 0;
        usersAll = new ArrayList<>();
        processing = false;
        // Reattaches the existing adapter; its rows are replaced when the first new batch calls
        // setUsers.
        if (usersAdapter != null) usersLV.setAdapter(usersAdapter);
        contentProgress();
        canScroll = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        canScroll = false;
    }

    /**
     * Находим прогресс бар
     */
    protected void initProgressBar() {
        progressBarRL = (RelativeLayout) rootView.findViewById(R.id.progressBarRL);
        contentLL = (LinearLayout) rootView.findViewById(R.id.contentLL);
    }

    protected void contentLoaded() {
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
    }

    protected void contentProgress() {
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
    }

    /**
     * Builds a comma-joined id string with a trailing comma from the next slice of userList. With
     * 45 ids and offset 40, ids 40 to 44 are sent and offset becomes 60; the next call builds an
     * empty string and sends nothing.
     */
    protected void updateList() {
        L.d("processing = " + processing);
        if (!processing) {
            processing = true;
            String ids = "";
            for (int i=offset;i<offset+limit && i < userList.size();i++) ids += (userList.get(i))+",";
            if (!ids.isEmpty()) {
                // Offset moves on before the response and back after an error, so a failed batch
                // is asked for again on the next scroll.
                offset += limit;
                String fields = "photo_50,online,bdate";
                VKRequest request = new VKRequest("users.get",VKParameters.from("user_ids",ids,"fields",fields));
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        processing = false;

                        L.d("response.json = " + response.json);

                        try {
                            List<Object> usersLocal = JsonUtils.toList(response.json.getJSONArray("response"));
                            List<Map<String,Object>> finalUsers = new ArrayList<Map<String, Object>>();
                            for (Object user: usersLocal) {
                                finalUsers.add((Map<String,Object>) user);
                            }
                            // The whole accumulated list is handed to the adapter, so earlier rows
                            // stay shown.
                            usersAll.addAll(finalUsers);
                            if (usersAdapter == null) {
                                usersAdapter = new UsersSimpleAdapter(getActivity(), usersAll);
                                usersLV.setAdapter(usersAdapter);
                            } else {
                                usersAdapter.setUsers(usersAll);
                            }
                            contentLoaded();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        processing = false;
                        L.d("onError = " + error);
                        // Rolls offset back so the same slice is requested on the next scroll.
                        offset -= limit;
                        contentLoaded();
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                        processing = false;
                        L.d("attemptFailed");
                    }
                });
            }
        }
    }
}
