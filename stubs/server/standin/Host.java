// Test-side helper that does the host's part for the app under Robolectric: stand-ins on the
// app's server and Backendless ports, and running the main looper while answers arrive.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.RuntimeEnvironment;

import ru.renlavex.guestforvk.R;

public final class Host {
    private Host() { }

    /**
     * The stand-ins over the data, the app server and Backendless on the ports of the app's server_url
     * and backendless_url settings. The app is installed signed, as on a device (the VK SDK reads its
     * certificate's fingerprint), and no app store is installed, so the billing service cannot be bound.
     */
    public static StandIns start(String dataJson) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_SIGNATURES);
        info.signatures = new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};
        shadowOf(pm).installPackage(info);
        return StandIns.start(dataJson, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort(),
                Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.backendless_url)).getPort());
    }

    /** The resumed activity of that class (a screen the app built again is a new object). */
    public static <T extends Activity> T resumed(Class<T> type) {
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (type.isInstance(a) && !a.isFinishing()) return type.cast(a);
        }
        return null;
    }

    /** Runs the main looper (and its delayed tasks) until the condition holds or ten seconds pass. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Every text shown in the view and its visible children, in order. */
    public static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder s = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }
}
