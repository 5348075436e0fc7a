/*
 * Drives MainActivity through sign-in, the group invitation and the face-search intro, and checks
 * what lands in AppPreferences, in the shown dialogs and in standIns.data(). Each test begins with
 * signInThroughLoginPanel. It opens a first activity with the login panel, answers the VK sign-in
 * with standIns.data(), and waits until Host reports a different resumed MainActivity. The two
 * dialog tests then build the activity once more to check that each prompt appears only once.
 */
package ru.renlavex.guestforvk.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.renlavex.guestforvk.AppTestBase;
import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import standin.Host;
import standin.VkSignIn;

public class MainActivityTest extends AppTestBase {
    /**
     * Token t7 maps to user 7, which matches the id and token the first test reads back. User 7
     * has one like notification from user 8, who is online, so user 8's full name is expected to
     * reach the pager.
     */
    private static final String DATA = "{'signed_in_token':'t7','tokens':{'t7':7},'groups':{},'users':["
            + "{'id':7,'first_name':'Анна','last_name':'Лебедева','notifications':[{'type':'like_photo','date':1700000000,'feedback':{'items':[{'from_id':8}]}}]},"
            + "{'id':8,'first_name':'Олег','last_name':'Соколов','online':1}]}";

    private MainActivity signInThroughLoginPanel() throws Exception {
        start(DATA);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, first.findViewById(R.id.vkLL).getVisibility());
        // The click starts the sign-in that VkSignIn.answer then completes. The wait compares
        // against first because the signed-in screen is expected to be a new MainActivity
        // instance, not the login one.
        first.findViewById(R.id.vkLoginBTN).performClick();
        VkSignIn.answer(first, standIns.data());
        assertTrue(waitFor(() -> Host.resumed(MainActivity.class) != null && Host.resumed(MainActivity.class) != first));
        return Host.resumed(MainActivity.class);
    }

    @Test
    public void signInStoresTheUserAndFillsTheTabs() throws Exception {
        MainActivity main = signInThroughLoginPanel();
        assertEquals("7", AppPreferences.getVkId(app));
        assertEquals("t7", AppPreferences.getVkToken(app));
        assertEquals(View.GONE, main.findViewById(R.id.vkLL).getVisibility());
        assertTrue(waitFor(() -> texts(main.findViewById(R.id.pager)).contains("Олег Соколов")));
    }

    @Test
    public void firstSignedInStartInvitesToTheGroupOnce() throws Exception {
        signInThroughLoginPanel();
        Dialog invitation = dialogWith("подпишитесь на нашу группу");
        assertNotNull(invitation);
        click(invitation.getWindow().getDecorView(), "Подписаться");
        // Subscribing is checked on the data side: the group key must appear under groups, with
        // user 7 as its first member.
        assertTrue(waitFor(() -> standIns.data().optJSONObject("groups").has("97177733")));
        assertEquals(7, standIns.data().getJSONObject("groups").getJSONArray("97177733").getInt(0));
        invitation.dismiss();
        // A freshly built activity acts as a second start; since no invitation may show, the
        // earlier acceptance must have been stored.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialogWith("подпишитесь на нашу группу"));
    }

    @Test
    public void faceSearchIntroShowsOnceAndLeadsToPurchase() throws Exception {
        signInThroughLoginPanel();
        Dialog intro = dialogWith("нейросеть");
        assertNotNull(intro);
        // Confirming the intro must open the purchase dialog and close the intro itself.
        click(intro.getWindow().getDecorView(), "ОК");
        assertNotNull(dialogWith("Купить"));
        assertFalse(intro.isShowing());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(dialogWith("нейросеть"));
    }
}
