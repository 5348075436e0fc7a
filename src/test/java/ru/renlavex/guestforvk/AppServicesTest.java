/*
 * Robolectric tests of app-wide services, built on AppTestBase. Each test seeds data with start
 * and signs in where needed before building MainActivity or sending a broadcast. Assertions read
 * log lines under the tag MyLogs, shown dialogs, started activities and services, and posted
 * notifications. lookUp drives the Backendless user lookup directly.
 */
package ru.renlavex.guestforvk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.renlavex.guestforvk.backendless.BLessManager;
import ru.renlavex.guestforvk.backendless.MyPushReceiver;
import ru.renlavex.guestforvk.backendless.MyPushService;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.view.activity.MainActivity;

public class AppServicesTest extends AppTestBase {
    /**
     * Token t7 belongs to user 7, whose only notification is a like_photo from user 8. So "Олег
     * Соколов" is the guest expected in the list.
     */
    private static final String DATA = "{'tokens':{'t7':7},'users':[{'id':7,'first_name':'Анна','last_name':'Лебедева',"
            + "'notifications':[{'type':'like_photo','date':1700000000,'feedback':{'items':[{'from_id':8}]}}]},{'id':8,'first_name':'Олег','last_name':'Соколов'}]}";

    /**
     * Counts log lines tagged MyLogs that contain the text anywhere, so "onNoAd = " matches every
     * line carrying that fragment.
     */
    private static int logged(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MyLogs")) {
            if (item.msg.contains(text)) count++;
        }
        return count;
    }

    @Test
    public void freeUsersGetAnInterstitialAtMostEvery35SecondsAndListsStayWithoutAnAd() throws Exception {
        start(DATA);
        signIn(7, "t7");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView guests = main.get().findViewById(R.id.usersLV);
        // Waits until the guest list shows user 8, one loadAndShowMyTargetImage no-ad line and two
        // "onNoAd = " lines have been logged.
        assertTrue(waitFor(() -> texts(guests).contains("Олег Соколов") && logged("loadAndShowMyTargetImage onNoAd") == 1
                && logged("onNoAd = ") == 2));
        // One interstitial failure and two banner failures are expected after the first start.
        assertEquals(1, logged("onInterstitialFailedToLoad"));
        assertEquals(2, logged("onAdFailedToLoad"));
        // No header views means the failed ads added nothing to the top of the guest list.
        assertEquals(0, guests.getHeaderViewsCount());
        // A second resume logs another two "onNoAd = " lines, four in all. The interstitial count
        // must stay at 1, as the limit in the test name requires.
        main.pause().resume();
        waitFor(() -> logged("onNoAd = ") == 4);
        assertEquals(1, logged("onInterstitialFailedToLoad"));
    }

    @Test
    public void sixthResumeAsksToRateTheApp() throws Exception {
        start(DATA);
        signIn(7, "t7");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // setup already resumed once, so these four cycles make five resumes and no dialog may
        // appear yet.
        for (int i = 0; i < 4; i++) main.pause().resume();
        assertNull(dialogWith("Оцените"));
        // The sixth resume must show the rating dialog.
        main.pause().resume();
        Dialog rate = dialogWith("Оцените");
        assertNotNull(rate);
        // Clears earlier starts so the next started activity is the one the rate button opens.
        shadowOf(app).clearNextStartedActivities();
        click(rate.getWindow().getDecorView(), "Оценить");
        assertEquals("market://details?id=ru.renlavex.guestforvk", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushMessageBecomesANotificationOpeningTheMainScreen() throws Exception {
        shadowOf(app).clearStartedServices(); // Backendless's own, started when the app connects it
        // The GCM receive action is addressed to MyPushReceiver with the push text in the alert
        // extra; the receiver is expected to start MyPushService.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, MyPushReceiver.class)
                .putExtra("alert", "У вас новый гость"), null);
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MyPushService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService, so the service is created and run by hand.
        Robolectric.buildService(MyPushService.class, started).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1));
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("У вас новый гость", shadowOf(notification).getContentText().toString());
        // The saved intent inside the PendingIntent shows which screen a tap opens.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    /**
     * Stores the VK id, calls getCurrentUser and records each callback as "idVk name" or "error".
     * After the first answer it waits a little longer, so a second callback would also appear in
     * the list.
     */
    private List<String> lookUp(String vkId) throws Exception {
        AppPreferences.setVkId(app, vkId);
        final List<String> answers = new ArrayList<>();
        BLessManager.getCurrentUser(app, new BLessManager.OnListener() {
            @Override public void onResult(Map user) { answers.add(user.get("idVk") + " " + user.get("name")); }
            @Override public void onError() { answers.add("error"); }
        });
        assertTrue(waitFor(() -> !answers.isEmpty()));
        waitFor(() -> answers.size() > 1);
        return answers;
    }

    @Test
    public void backendlessLookupAnswersOnceWithTheStoredUsersRowOrAnError() throws Exception {
        // The user01 table has two rows. Id 501 matches Вера, and 601 matches no row, so it must
        // give the error callback.
        start("{'backendless':{'user01':[{'idVk':301,'name':'Пётр'},{'idVk':501,'name':'Вера'}]}}");
        // List.of with a single element also proves that exactly one callback arrived.
        assertEquals(List.of("501 Вера"), lookUp("501"));
        assertEquals(List.of("error"), lookUp("601"));
    }
}
