/*
 * Checks the trap setup page of HelpTrapActivity and the purchase flow of MainActivity against
 * standIns.data(). setupPage signs in user 7, opens the help pager on page 3 and waits for its
 * setup button. A paid user then fills in the trap form, and the test reads back the new post, the
 * status, the trap record and the stored post id. An unpaid user only gets the purchase dialog and
 * leaves the call list empty. The last test calls showPurchaseDialog, cancels it, and then calls
 * buySuccess and detailsToJson directly.
 */
package ru.renlavex.guestforvk.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.TransactionDetails;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.renlavex.guestforvk.AppTestBase;
import ru.renlavex.guestforvk.Define;
import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.preferences.AppPreferences;

public class TrapAndPurchaseTest extends AppTestBase {
    /**
     * User 7 starts with one post, id 3, and a stored trap link. The form should show that link
     * before it is edited, and the new post is expected as the second entry, with id 4.
     */
    private static final String DATA = "{'tokens':{'t7':7},'users':[{'id':7,'first_name':'Анна','last_name':'Лебедева','posts':[{'id':3,'likes':[]}]}],"
            + "'app':{'traps':{'7':{'url_insta':'https://instagram.com/old'}},'purchases':[]}}";

    private HelpTrapActivity setupPage() throws Exception {
        start(DATA);
        signIn(7, "t7");
        HelpTrapActivity help = Robolectric.buildActivity(HelpTrapActivity.class).setup().get();
        ((ViewPager) help.findViewById(R.id.pager)).setCurrentItem(3);
        // The result of waitFor is not asserted here, so a missing button only surfaces when a
        // test clicks it.
        waitFor(() -> help.findViewById(R.id.setupBTN) != null);
        return help;
    }

    @Test
    public void paidUserPostsPinsAndSavesTheTrap() throws Exception {
        AppPreferences.setPaidVersion(app, true);
        HelpTrapActivity help = setupPage();
        help.findViewById(R.id.setupBTN).performClick();
        Dialog form = dialogWith("ОТМЕНА");
        EditText url = form.findViewById(R.id.loginET);
        // The form is expected to be filled from the stored trap, so the test waits for the old
        // link before typing the new one.
        assertTrue(waitFor(() -> url.getText().toString().equals("https://instagram.com/old")));
        url.setText("https://instagram.com/anna");
        click(form.getWindow().getDecorView(), "ГОТОВО");
        // The status call is awaited before the data below is read.
        assertTrue(waitFor(() -> standIns.calls().contains("status.set")));
        JSONObject me = standIns.data().getJSONArray("users").getJSONObject(0);
        // Index 1 is the post added after the existing one with id 3; its link, its pin and the
        // user's status must all carry the same app URL.
        JSONObject post = me.getJSONArray("posts").getJSONObject(1);
        assertEquals(4, post.getInt("id"));
        assertEquals("https://vk.com/appVK_APP_ID#7", post.getString("attachments"));
        assertTrue(post.getBoolean("is_pinned"));
        assertEquals("https://vk.com/appVK_APP_ID#7", me.getString("status"));
        JSONObject trap = standIns.data().getJSONObject("app").getJSONObject("traps").getJSONObject("7");
        assertEquals("https://instagram.com/anna", trap.getString("url_insta"));
        assertEquals(4, trap.getInt("post_id"));
        assertEquals(4, AppPreferences.getPostId(app).intValue());
        // After saving, the page is expected to start MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unpaidUserIsOfferedThePurchase() throws Exception {
        HelpTrapActivity help = setupPage();
        help.findViewById(R.id.setupBTN).performClick();
        assertNotNull(dialogWith("Купить"));
        // An empty call list shows that no request was sent for a user who has not paid.
        assertTrue(standIns.calls().isEmpty());
    }

    @Test
    public void purchaseIsReportedToTheServerAndCancelTriesAnAd() throws Exception {
        start(DATA);
        signIn(7, "t7");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showPurchaseDialog();
        // Zeroing LAST_SHOW_AD just before the cancel lets the next assertion see it change, which
        // shows that cancelling went on to try an ad.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("LAST_SHOW_AD", 0).commit();
        click(dialogWith("Купить").getWindow().getDecorView(), "Отмена");
        assertNotEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getLong("LAST_SHOW_AD", 0));

        // The purchase JSON is built by hand and passed through buySuccess and detailsToJson
        // without any billing round trip. Its orderId must reach the server under responseData,
        // tagged with vk_id 7.
        String purchase = "{\"orderId\":\"GPA.1\",\"productId\":\"" + Define.PRODUCT_ID2 + "\",\"purchaseToken\":\"p\"}";
        main.buySuccess();
        main.detailsToJson(new TransactionDetails(new PurchaseInfo(purchase, "sig")), Define.PRODUCT_ID2);
        assertTrue(AppPreferences.isPaidVersion(app));
        assertTrue(waitFor(() -> standIns.data().optJSONObject("app").optJSONArray("purchases").length() == 1));
        JSONObject sent = standIns.data().getJSONObject("app").getJSONArray("purchases").getJSONObject(0);
        assertEquals(7, sent.getInt("vk_id"));
        assertEquals("GPA.1", sent.getJSONObject("responseData").getString("orderId"));
    }
}
