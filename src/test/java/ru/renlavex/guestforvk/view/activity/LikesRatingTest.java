/*
 * Checks the likers rating on the main screen's third tab and on OtherActivity for another user.
 * Each user who liked the owner's photos or posts is listed once with the count of those likes,
 * highest count first, and a row click opens that user's vk.com profile. The last two tests count
 * users.get calls to show that liker profiles are asked for fifty at a time.
 */
package ru.renlavex.guestforvk.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.renlavex.guestforvk.AppTestBase;
import ru.renlavex.guestforvk.R;

public class LikesRatingTest extends AppTestBase {
    /**
     * 8 is online and 9 has a birth date, so their rows show "В сети" (online) and an age in
     * years.
     */
    private static final String PEOPLE = "{'id':8,'first_name':'Олег','last_name':'Соколов','online':1},"
            + "{'id':9,'first_name':'Ира','last_name':'Белова','bdate':'1.1.2000'}";

    @Test
    public void myLikersAreRankedOverPhotosAndPosts() throws Exception {
        start("{'tokens':{'t7':7},'users':[" + PEOPLE + ",{'id':7,'first_name':'Анна','last_name':'Лебедева',"
                + "'photos':[{'id':1,'likes':[8,9]},{'id':2,'likes':[8]}],'posts':[{'id':5,'likes':[8]}]}]}");
        signIn(7, "t7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", which
        // finds the tab just selected.
        View tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();
        assertTrue(waitFor(() -> tab.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && texts(tab.findViewById(R.id.usersLikedLV)).contains("Ира")));
        // 8 liked both photos and the post, 3 likes; 9 liked one photo, 1 like.
        assertTrue(texts(tab.findViewById(R.id.usersLikedLV)).matches("Олег Соколов +В сети 3 Ира Белова \\d+ лет +1 "));
    }

    @Test
    public void anotherUsersLikersAreRankedAndOpenTheirProfiles() throws Exception {
        start("{'tokens':{'t7':7},'users':[" + PEOPLE + ",{'id':7,'first_name':'Анна','last_name':'Лебедева'},"
                + "{'id':10,'first_name':'Пётр','last_name':'Орлов','photos':[{'id':3,'likes':[9]}],'posts':[{'id':4,'likes':[9,8]}]}]}");
        signIn(7, "t7");
        Intent intent = new Intent().putExtra(OtherActivity.USER_ID, "10").putExtra(OtherActivity.USER_NAME, "Пётр Орлов");
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class, intent).setup().get();
        assertEquals("Пётр Орлов", other.getTitle().toString());
        ListView likers = other.findViewById(R.id.usersLikedLV);
        assertTrue(waitFor(() -> other.findViewById(R.id.progressBar).getVisibility() == View.GONE && likers.getChildCount() == 2));
        assertTrue(texts(likers).startsWith("Ира Белова"));
        likers.performItemClick(likers.getChildAt(1), 1, 1);
        assertEquals("https://vk.com/id8", org.robolectric.Shadows.shadowOf(other).getNextStartedActivity().getDataString());
    }

    /** 460 likers on five photos of user 10, who is liked by them all, and their profiles. */
    private static String manyLikers() {
        // Ids 100 to 559 give 460 profiles; a new photo starts at each id with id % 92 == 8 (100,
        // 192, 284, 376, 468), so five photos of 92 likers each. Only the first photo skips the
        // "]}," that closes the one before.
        StringBuilder users = new StringBuilder(), photos = new StringBuilder();
        for (int id = 100; id < 560; id++) {
            users.append(",{'id':").append(id).append(",'first_name':'Ф','last_name':'").append(id).append("'}");
            photos.append(id % 92 == 8 ? (id == 100 ? "" : "]},") + "{'id':" + id + ",'likes':[" : ",").append(id);
        }
        // The closing "]}]}" ends the last likes array, photo, photos array and user 10; the
        // profiles follow in the users array.
        return "{'tokens':{'t7':7},'users':[{'id':7,'first_name':'Анна','last_name':'Лебедева'},"
                + "{'id':10,'first_name':'Пётр','last_name':'Орлов','photos':[" + photos + "]}]}" + users + "]}";
    }

    /** A burst of 460 new likers is asked for 50 at a time: nine calls, and the rest a second later. */
    @Test
    public void likersProfilesAreFetchedInBatchesOfFifty() throws Exception {
        start(manyLikers());
        signIn(7, "t7");
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class, new Intent().putExtra(OtherActivity.USER_ID, "10")).setup().get();
        ListView list = other.findViewById(R.id.usersLikedLV);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 460));
        // 460 = 9 × 50 + 10, so ten users.get calls in all.
        assertEquals(10, Collections.frequency(standIns.calls(), "users.get"));
    }

    @Test
    public void myLikersProfilesAreFetchedInBatchesOfFifty() throws Exception {
        // Moving the token to user 10 makes the signed-in user the owner of the five photos.
        start(manyLikers().replace("'t7':7", "'t7':10"));
        signIn(10, "t7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        ListView list = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView().findViewById(R.id.usersLikedLV);
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 460));
        assertEquals(10, Collections.frequency(standIns.calls(), "users.get"));
    }
}
