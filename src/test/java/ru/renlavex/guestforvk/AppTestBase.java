package ru.renlavex.guestforvk;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VkTestAccess;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.preferences.SearchNearHeap;
import standin.Host;
import standin.StandIns;

/**
 * Jobs run against the stand-ins over data each test writes (JSON with ' for ").
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected StandIns standIns;

    @Before
    public void resetProcessState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        VkTestAccess.useToken(app, null);
        Field instance = SearchNearHeap.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Requests still under way get their answers (and their callbacks run) before the servers go,
     * so that no late callback lands in the next test's main looper.
     */
    @After
    public void stopStandIns() throws Exception {
        if (standIns == null) return;
        long[] quietSince = {System.currentTimeMillis(), -1};
        waitFor(() -> {
            if (standIns.calls().size() != quietSince[1]) {
                quietSince[1] = standIns.calls().size();
                quietSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - quietSince[0] > 500;
        });
        standIns.close();
    }

    protected StandIns start(String data) throws Exception {
        standIns = Host.start(data.replace('\'', '"'));
        return standIns;
    }

    /** The state a finished sign-in leaves: the SDK's token and the id and token the app stored. */
    protected void signIn(long userId, String token) {
        Map<String, String> params = new HashMap<>();
        params.put(VKAccessToken.ACCESS_TOKEN, token);
        params.put(VKAccessToken.USER_ID, String.valueOf(userId));
        params.put(VKAccessToken.EXPIRES_IN, "0");
        VkTestAccess.useToken(app, VKAccessToken.tokenFromParameters(params));
        AppPreferences.setVkId(app, String.valueOf(userId));
        AppPreferences.setVkToken(app, token);
        AppPreferences.setIsLaunchSubscribeGroup(app, true);
        AppPreferences.setIsLaunchFindFace(app, true);
    }

    protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return Host.waitFor(condition);
    }

    /** The next activity started (the list is the whole app's) that is of that class. */
    protected Intent nextStarted(Class<?> activity) throws InterruptedException {
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor(() -> {
            for (Intent i; found.get() == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) found.set(i);
            }
            return found.get() != null;
        });
        return found.get();
    }

    protected static String texts(View view) {
        return Host.texts(view);
    }

    /** The shown dialog holding that text. */
    protected static Dialog dialogWith(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) return d;
        }
        return null;
    }

    /** Clicks the button labelled so (in any case) inside the view. */
    protected static void click(View root, String label) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equalsIgnoreCase(label)) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), label);
        }
    }
}
