// The start: the host's part for running the app here. Starts the stand-ins with the sample data,
// opens MainActivity in Robolectric, signs in through the sign-in stand-in, lets the answers
// come, prints what the screen shows and saves a screenshot to target/screen.png.
// Run by the README's start command; left out of the test run (its name is no test's).
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.view.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/sample-data.json")), "UTF-8");
        try (StandIns standIns = Host.start(data)) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            controller.get().findViewById(R.id.vkLoginBTN).performClick();
            VkSignIn.answer(controller.get(), standIns.data());
            Host.waitFor(() -> Host.resumed(MainActivity.class) != controller.get());
            MainActivity activity = Host.resumed(MainActivity.class);
            Host.waitFor(() -> Host.texts(activity.findViewById(R.id.pager)).contains("line"));
            Host.waitFor(() -> false);
            print(activity);
            View root = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        }
    }

    private static void print(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) tabs.append(i == pager.getCurrentItem() ? "[" : " ").append(pager.getAdapter().getPageTitle(i)).append(i == pager.getCurrentItem() ? "]" : " ");
        System.out.println("tabs: " + tabs);
        ListView list = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem()).getView().findViewById(R.id.usersLV);
        for (int i = 0; i < list.getChildCount(); i++) System.out.println("  " + Host.texts(list.getChildAt(i)));
    }
}
