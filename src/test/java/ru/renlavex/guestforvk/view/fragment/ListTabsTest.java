/*
 * Checks the list tabs in MainActivity's pager (guests, trap guests, friends or followers,
 * subscriptions and bookmarks) against the data in standIns. mainOnTab signs in user 7, builds the
 * activity with an optional intent and switches the pager to a tab. fragment finds that tab by its
 * pager tag, while list and tap reach its ListView and the activity a row click starts. The tests
 * read row text through texts and wait for asynchronous loads with waitFor. They also check that
 * progress views hide after empty or failing loads.
 */
package ru.renlavex.guestforvk.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.renlavex.guestforvk.AppTestBase;
import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.view.activity.HelpTrapActivity;
import ru.renlavex.guestforvk.view.activity.MainActivity;
import ru.renlavex.guestforvk.view.activity.OtherActivity;
import ru.renlavex.guestforvk.view.adapter.GuestsAdapter;

public class ListTabsTest extends AppTestBase {

    /**
     * Builds JSON user entries for ids from to to inclusive, each starting with a comma so the
     * result can follow the last listed user. For example, users(100, 101) gives
     * ",{'id':100,...'last_name':'N100'},{'id':101,...}".
     */
    private static String users(int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int id = from; id <= to; id++) s.append(",{'id':").append(id).append(",'first_name':'Друг','last_name':'N").append(id).append("'}");
        return s.toString();
    }

    /**
     * Joins the ids from to to inclusive with commas and no leading comma, so ids(100, 102) gives
     * "100,101,102" for use inside a JSON array.
     */
    private static String ids(int from, int to) {
        StringBuilder s = new StringBuilder();
        for (int id = from; id <= to; id++) s.append(id == from ? "" : ",").append(id);
        return s.toString();
    }

    /**
     * User 7 has 25 friends (100 to 124), one subscription (user 8), one bookmark (user 9) and a
     * like notification from users 8 and 9. User 8 is online and followed by user 9, who is
     * deactivated. User 7's trap lists user 8 as a guest.
     */
    private static final String DATA = "{'tokens':{'t7':7},'users':["
            + "{'id':7,'first_name':'Анна','last_name':'Лебедева','friends':[" + ids(100, 124) + "],'subscriptions':[8],'bookmarks':[9],"
            + "'notifications':[{'type':'like_photo','date':1700000000,'feedback':{'items':[{'from_id':8},{'from_id':9}]}}]},"
            + "{'id':8,'first_name':'Олег','last_name':'Соколов','online':1,'followers':[9]},"
            + "{'id':9,'first_name':'Ира','last_name':'Белова','deactivated':'deleted'}" + users(100, 124) + "],"
            + "'app':{'traps':{'7':{'guests':[{'id':8,'date':1700000000}],'url_insta':'https://instagram.com/anna'}}}}";

    private MainActivity mainOnTab(int tab, Intent intent) throws Exception {
        return mainOnTab(DATA, tab, intent);
    }

    private MainActivity mainOnTab(String data, int tab, Intent intent) throws Exception {
        start(data);
        signIn(7, "t7");
        // The intent is null in most tests. The followers test passes extras through it instead.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        return main;
    }

    private static Fragment fragment(MainActivity main, int tab) {
        // The tag has the form android:switcher:<pager id>:<position>, the format the support
        // library's FragmentPagerAdapter gives to its fragments. The lookup yields null for a tab
        // that has not been created.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
    }

    private static ListView list(MainActivity main, int tab) {
        return (ListView) fragment(main, tab).getView().findViewById(R.id.usersLV);
    }

    private static Intent tap(MainActivity main, ListView list, int row) {
        // getChildAt counts only the rows on screen, so row must already be laid out. The result
        // is the next intent the activity started, or null if it started none.
        list.performItemClick(list.getChildAt(row), row, row);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void myGuestsListsNotificationSendersAndOpensTheirProfile() throws Exception {
        MainActivity main = mainOnTab(0, null);
        ListView guests = list(main, 0);
        assertTrue(waitFor(() -> texts(guests).contains("Неопознанный гость")));
        // User 8 comes first and is marked online. The deactivated user 9 appears under the
        // placeholder name and is marked offline.
        assertTrue(texts(guests).matches("Олег Соколов online \\d\\d\\.11\\.2023, \\d\\d:\\d\\d Неопознанный гость offline .*"));
        // Tapping the first row must open user 8's profile link.
        assertEquals("https://vk.com/id8", tap(main, guests, 0).getDataString());
    }

    @Test
    public void trapGuestsShowForPaidUsers() throws Exception {
        AppPreferences.setPaidVersion(app, true);
        MainActivity main = mainOnTab(1, null);
        ListView guests = list(main, 1);
        assertTrue(waitFor(() -> texts(guests).contains("Олег Соколов")));
        assertEquals(View.GONE, main.findViewById(R.id.addTrapLL).getVisibility());
        ((GuestsAdapter) guests.getAdapter()).setHideInfo(true);
        assertEquals(1, guests.getAdapter().getCount());
    }

    @Test
    public void trapTabStopsLoadingWithNoGuestsAndOnAFailure() throws Exception {
        AppPreferences.setPaidVersion(app, true);
        // User 7 has no trap guests here, so the tab must show addTrapLL and hide the progress
        // view.
        MainActivity main = mainOnTab("{'tokens':{'t7':7},'users':[{'id':7,'first_name':'Анна','last_name':'Лебедева'}]}", 1, null);
        TrapGuestsFragment trap = (TrapGuestsFragment) fragment(main, 1);
        View progress = trap.getView().findViewById(R.id.progressBarRL);
        assertTrue(waitFor(() -> trap.getView().findViewById(R.id.addTrapLL).getVisibility() == View.VISIBLE && progress.getVisibility() == View.GONE));
        // Stopping standIns and clearing the field makes the next updateListPaid load fail. That
        // failure must show the error toast and hide the progress view again.
        stopStandIns();
        standIns = null;
        trap.updateListPaid();
        assertTrue(waitFor(() -> "Что-то пошло не так".equals(ShadowToast.getTextOfLatestToast()) && progress.getVisibility() == View.GONE));
    }

    @Test
    public void unpaidUsersAreAskedToSetATrap() throws Exception {
        MainActivity main = mainOnTab(1, null);
        View trapTab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView();
        assertTrue(waitFor(() -> trapTab.findViewById(R.id.addTrapLL).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, trapTab.findViewById(R.id.progressBarRL).getVisibility());
        // For a user who has not paid, this tab is not expected to request users.get.
        assertTrue(standIns.calls().isEmpty() || !standIns.calls().contains("users.get"));
        trapTab.findViewById(R.id.addTrapBTN).performClick();
        assertEquals(HelpTrapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void friendsArePagedAndOpenTheirLikers() throws Exception {
        MainActivity main = mainOnTab(3, null);
        ListView friends = list(main, 3);
        // The tab first shows 20 of the 25 friends. Selecting row 19 reaches the end of the list
        // and must load the remaining 5.
        assertTrue(waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 20));
        friends.setSelection(19);
        assertTrue(waitFor(() -> friends.getAdapter().getCount() == 25));
        // Row 1 is friend 101, who opens in OtherActivity with that id and the full name as
        // extras.
        Intent other = tap(main, friends, 1);
        assertEquals(OtherActivity.class.getName(), other.getComponent().getClassName());
        assertEquals("101", other.getStringExtra(OtherActivity.USER_ID));
        assertEquals("Друг N101", other.getStringExtra(OtherActivity.USER_NAME));
    }

    @Test
    public void friendsTabStopsLoadingWhenTheProfilesFail() throws Exception {
        // Friends 500 and 501 have no user records, so their profiles fail to load, yet the
        // progress view must still hide.
        MainActivity main = mainOnTab("{'tokens':{'t7':7},'users':[{'id':7,'first_name':'Анна','last_name':'Лебедева','friends':[500,501]}]}", 3, null);
        assertTrue(waitFor(() -> fragment(main, 3).getView().findViewById(R.id.progressBarRL).getVisibility() == View.GONE));
    }

    @Test
    public void anotherUsersFollowersComeFromTheIntent() throws Exception {
        // These extras make tab 3 list the followers of user 8, which is only user 9, and set the
        // activity title.
        Intent intent = new Intent().putExtra(FriendsUsersFragment.USER_ID, "8").putExtra(FriendsUsersFragment.IS_FOLLOWERS, true);
        MainActivity main = mainOnTab(3, intent);
        ListView followers = list(main, 3);
        assertTrue(waitFor(() -> texts(followers).contains("Ира Белова")));
        assertEquals("Подписчики", main.getTitle().toString());
    }

    @Test
    public void subscriptionsTabListsSubscriptions() throws Exception {
        MainActivity main = mainOnTab(4, null);
        // The row text is matched exactly: the only subscription is user 8, who is online.
        assertTrue(waitFor(() -> texts(list(main, 4)).equals("Олег Соколов  В сети ")));
    }

    @Test
    public void bookmarksTabListsBookmarks() throws Exception {
        MainActivity main = mainOnTab(5, null);
        // Bookmarks hold only user 9, and only the leading name is checked.
        assertTrue(waitFor(() -> texts(list(main, 5)).startsWith("Ира Белова")));
    }
}
