/*
 * Runs each analytic manager against servers loaded from the test's JSON and checks what it
 * reports through OnAnalyticListener. Each test starts the servers with its users and signs in as
 * user 7. It then runs a manager on a user id and waits for the Recorder to see success or an
 * error. Some tests also count the API method names recorded in standIns.calls(), and the last
 * test reads the names HideHisFriendsActivity shows instead.
 */
package ru.renlavex.guestforvk.analytic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.renlavex.guestforvk.AppTestBase;
import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.view.activity.HideHisFriendsActivity;

/**
 * The scans, with the VKScript they send run by the VK stand-in.
 */
public class ScansTest extends AppTestBase {

    /** Records what a scan reports. */
    static class Recorder implements OnAnalyticListener {
        /**
         * Only the String step and the item-with-liker step are recorded; the latter reads
         * "itemId:likerId", so a like on item 3 by user 8 gives "3:8".
         */
        final List<String> steps = new ArrayList<>();
        boolean done, errored;
        /**
         * Start index from the latest onProgress call; -1 means none came.
         */
        int lastProgress = -1;

        @Override public void onSuccess() { done = true; }
        @Override public void onStep(String user) { steps.add(user); }
        @Override public void onStep(Map<String, Object> item) { }
        @Override public void onStep(Map<String, Object> item, Integer liker) { steps.add(item.get("id") + ":" + liker); }
        @Override public void onProgress(Integer index, Integer length) { lastProgress = index; }
        @Override public void onError() { errored = true; }
    }

    /**
     * Builds count items with ids 1 to count, where only item likedId carries a like, from liker;
     * items(3, 2, 8) gives {'id':1,'likes':[]},{'id':2,'likes':[8]},{'id':3,'likes':[]}.
     */
    private static String items(int count, int likedId, int liker) {
        StringBuilder s = new StringBuilder();
        for (int id = 1; id <= count; id++) s.append(id == 1 ? "" : ",").append("{'id':").append(id).append(",'likes':[").append(id == likedId ? liker : "").append("]}");
        return s.toString();
    }

    /**
     * Fails the test unless onSuccess arrives while waitFor is still waiting; onError never sets
     * done.
     */
    private Recorder scan(IAnalyticManager manager, String id) throws Exception {
        Recorder recorder = new Recorder();
        manager.run(recorder, id);
        assertTrue(waitFor(() -> recorder.done));
        return recorder;
    }

    @Test
    public void photoScanReadsEveryPageAndAsksLikesTwentyFourAtATime() throws Exception {
        start("{'tokens':{'t7':7},'users':[{'id':7,'first_name':'А','last_name':'Б','photos':[" + items(230, 3, 8) + "]}]}");
        signIn(7, "t7");
        // 230 photos at 24 per batch make ceil(230 / 24) = 10 batches, the last starting at 9 × 24
        // = 216, which is the final index reported; execute is recorded once more than the ten
        // batches.
        Recorder photos = scan(new FindLikesOtherPhotoManager(), "7");
        assertEquals(List.of("3:8"), photos.steps);
        assertEquals(216, photos.lastProgress);
        assertEquals(1 + 10, java.util.Collections.frequency(standIns.calls(), "execute"));
    }

    /** Once stopped, a scan asks for no more than the batch already on its way. */
    @Test
    public void stoppedPhotoScanSendsNoMoreBatches() throws Exception {
        start("{'tokens':{'t7':7},'users':[{'id':7,'first_name':'А','last_name':'Б','photos':[" + items(230, 3, 8) + "]}]}");
        signIn(7, "t7");
        FindLikesOtherPhotoManager manager = new FindLikesOtherPhotoManager();
        // Setting stop from inside onProgress halts the scan at its first report.
        Recorder recorder = new Recorder() {
            @Override public void onProgress(Integer index, Integer length) { manager.setStop(true); }
        };
        manager.run(recorder, "7");
        assertTrue(waitFor(manager::isStop));
        // Counted once the stop flag is seen; the clock-based waitFor then serves as a 1.5 s pause
        // before counting again, leaving room for one execute already in flight.
        int sent = java.util.Collections.frequency(standIns.calls(), "execute");
        long until = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertTrue(java.util.Collections.frequency(standIns.calls(), "execute") <= sent + 1);
        assertFalse(recorder.done);
    }

    @Test
    public void failedScansReportAnError() throws Exception {
        start("{'tokens':{'t7':7},'users':[{'id':7,'first_name':'А','last_name':'Б','friends':[8]}]}");
        signIn(7, "t7");
        Recorder photos = new Recorder();
        // User 999 is absent from the data, and the photo scan must end in onError.
        new FindLikesOtherPhotoManager().run(photos, "999");
        assertTrue(waitFor(() -> photos.errored));
        // Closing the servers here makes the next scan fail to connect; clearing standIns keeps
        // @After from closing them a second time.
        stopStandIns();
        standIns = null;
        Recorder friends = new Recorder();
        new FindHideHisFriendsManager().run(friends, "7");
        assertTrue(waitFor(() -> friends.errored));
    }

    @Test
    public void postScanReadsWallPostsPageByPage() throws Exception {
        // User 7 also has a photo liked by 9, yet only the post like 5:8 is reported, so the post
        // scan reads posts alone.
        start("{'tokens':{'t7':7},'users':[{'id':7,'first_name':'А','last_name':'Б','photos':[{'id':1,'likes':[9]}],'posts':[" + items(130, 5, 8) + "]}]}");
        signIn(7, "t7");
        assertEquals(List.of("5:8"), scan(new FindLikesOtherPostManager(), "7").steps);
    }

    @Test
    public void hiddenFriendsAreFoundThroughMutualFriends() throws Exception {
        // User 30 lists 7 and is a friend of 8, but is missing from 7's own list [9, 8]; 9 has no
        // friends to look through.
        start("{'tokens':{'t7':7},'users':[{'id':7,'first_name':'А','last_name':'Б','friends':[9,8]},"
                + "{'id':9,'first_name':'В','last_name':'Г','friends':[]},"
                + "{'id':8,'first_name':'Д','last_name':'Е','friends':[7,30]},"
                + "{'id':30,'first_name':'Ж','last_name':'З','friends':[7,8]}]}");
        signIn(7, "t7");
        assertEquals(List.of("30"), scan(new FindHideFriendsNewManager(), "7").steps);
    }

    @Test
    public void friendsWhoLeftTheUserAreListed() throws Exception {
        // Of 7's friends, 8 still lists 7, 9's list is empty, 11's is closed and 10 lists only 5,
        // so just 10 should be shown.
        start("{'tokens':{'t7':7},'users':[{'id':7,'first_name':'Анна','last_name':'Б','friends':[8,9,10,11]},"
                + "{'id':8,'first_name':'Олег','last_name':'Е','friends':[7]},"
                + "{'id':9,'first_name':'Ира','last_name':'Г','friends':[]},"
                + "{'id':10,'first_name':'Пётр','last_name':'Орлов','friends':[5]},"
                + "{'id':11,'first_name':'Оля','last_name':'К','friends':[20],'friends_closed':true}]}");
        signIn(7, "t7");
        HideHisFriendsActivity screen = Robolectric.buildActivity(HideHisFriendsActivity.class,
                new Intent().putExtra(HideHisFriendsActivity.USER_ID, "7")).setup().get();
        ListView list = screen.findViewById(R.id.hideFriendsLV);
        assertTrue(waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE && list.getChildCount() > 0));
        assertEquals("Пётр Орлов   ", texts(list));
    }
}
