/*
 * Walks the face search from the main screen through the help screen, the gallery result and face
 * selection to the results list. The photo is drawn in code, and each test gives the server's face
 * matches in the 'faces' array. pickPhoto performs the shared path up to an open
 * SelectFaceActivity. Tests then tap a face and follow the started intents, or set the static
 * SelectFaceActivity.uIds and ResultFindFaceActivity.selectedFace to open the results screen
 * alone.
 */
package ru.renlavex.guestforvk.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import ru.renlavex.guestforvk.AppTestBase;
import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.preferences.FilterPreferences;

/**
 * Native graphics make drawing and getPixel work on real pixels, which the tap and crop checks
 * need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceSearchTest extends AppTestBase {
    /**
     * Leaves the 'app' object open: 8 is male, 9 female, 7 has no sex; callers append the faces
     * array and the two closing braces.
     */
    private static final String PEOPLE = "{'tokens':{'t7':7},'users':[{'id':7,'first_name':'Анна','last_name':'Лебедева'},"
            + "{'id':8,'first_name':'Олег','last_name':'Соколов','sex':2},{'id':9,'first_name':'Ира','last_name':'Белова','sex':1}],'app':{'faces':";

    /** A white 320x400 photo with a red face at (40,60)-(120,160) and a blue one at (180,200)-(280,320). */
    private static Bitmap photo() {
        Bitmap bitmap = Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(40, 60, 120, 160, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(180, 200, 280, 320, paint);
        return bitmap;
    }

    /** The face entry of the main screen, paid, with the photo picked in the gallery. */
    private SelectFaceActivity pickPhoto(String faces) throws Exception {
        start(PEOPLE + faces + "}}");
        signIn(7, "t7");
        AppPreferences.setPaidVersion(app, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.findFaceBTN).performClick();
        // The face button opens the help screen for a result; the purchase button starts the
        // chooser with FLAG_ACTIVITY_FORWARD_RESULT and finishes, so the picked image goes back to
        // MainActivity.
        ShadowActivity.IntentForResult help = shadowOf(main).getNextStartedActivityForResult();
        HelpFindFaceActivity helpScreen = Robolectric.buildActivity(HelpFindFaceActivity.class, help.intent).setup().get();
        helpScreen.findViewById(R.id.purchaseBTN).performClick();
        Intent chooser = shadowOf(helpScreen).getNextStartedActivity();
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(helpScreen.isFinishing());

        // The content resolver serves the PNG bytes for the picked uri, and MainActivity gets the
        // result under the help screen's request, as a forwarded result arrives.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo().compress(Bitmap.CompressFormat.PNG, 100, jpeg);
        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(main).receiveResult(help.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent select = nextStarted(SelectFaceActivity.class);
        return Robolectric.buildActivity(SelectFaceActivity.class, select).setup().get();
    }

    /**
     * A down and an up at one point 50 ms apart, dispatched straight to the view.
     */
    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappedFaceIsSearchedAndTheFoundUsersOpen() throws Exception {
        // Both users come back from the server; the tap at (80,110) falls inside the red face
        // (40..120, 60..160).
        SelectFaceActivity select = pickPhoto("[{'id':9,'color':[0,0,250]},{'id':8,'color':[250,0,0]}]");
        View photoView = ((ViewGroup) select.findViewById(R.id.selectPhotoRL)).getChildAt(0);
        tap(photoView, 80, 110);
        assertNotNull(nextStarted(ResultFindFaceActivity.class));
        // A pixel of the cropped face reads red, so the crop came from the tapped face and not the
        // blue one.
        assertEquals(Color.RED, ResultFindFaceActivity.selectedFace.getPixel(40, 50));

        ResultFindFaceActivity result = Robolectric.buildActivity(ResultFindFaceActivity.class).setup().get();
        ListView users = result.findViewById(R.id.usersLV);
        // Three rows: row 0 shows the cropped face in faceIV, rows 1 and 2 the two users, Олег
        // Соколов first.
        assertTrue(waitFor(() -> users.getChildCount() == 3));
        assertSame(ResultFindFaceActivity.selectedFace, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) users.getChildAt(0).findViewById(R.id.faceIV)).getDrawable()).getBitmap());
        assertTrue(texts(users).startsWith("Олег Соколов"));
        // Started intents are kept app-wide, so older ones are cleared before the click whose
        // intent is checked.
        shadowOf(app).clearNextStartedActivities();
        users.performItemClick(users.getChildAt(2), 2, 2);
        assertEquals("https://vk.com/id9", shadowOf(result).getNextStartedActivity().getDataString());
    }

    /** The screen opened once more (its detector goes on numbering faces), and then built again with no photo left. */
    @Test
    public void searchWithoutMatchesSaysItEnded() throws Exception {
        pickPhoto("[]");
        // The tap at (230,260) falls on the blue face (180..280, 200..320), and with an empty
        // faces array no one is found.
        MainActivity.tempPhotoBitmap = photo();
        ActivityController<SelectFaceActivity> again = Robolectric.buildActivity(SelectFaceActivity.class).setup();
        SelectFaceActivity select = again.get();
        tap(((ViewGroup) select.findViewById(R.id.selectPhotoRL)).getChildAt(0), 230, 260);
        // Поиски закончились is Russian for "the searches ended".
        assertTrue(waitFor(() -> texts(select.findViewById(R.id.faceLoadingLL)).contains("Поиски закончились")));
        assertEquals(View.GONE, select.findViewById(R.id.loaderIV).getVisibility());
        assertTrue(again.recreate().get().isFinishing());
    }

    @Test
    public void resultsWithoutTheFaceOpenTheTappedUser() throws Exception {
        start(PEOPLE + "[]}}");
        signIn(7, "t7");
        // With selectedFace null the list holds only the two user rows, in uIds order, so row 0 is
        // user 8.
        SelectFaceActivity.uIds = new String[]{"8", "9"};
        ResultFindFaceActivity.selectedFace = null;
        ResultFindFaceActivity result = Robolectric.buildActivity(ResultFindFaceActivity.class).setup().get();
        ListView users = result.findViewById(R.id.usersLV);
        assertTrue(waitFor(() -> users.getChildCount() == 2));
        users.performItemClick(users.getChildAt(0), 0, 0);
        assertEquals("https://vk.com/id8", shadowOf(result).getNextStartedActivity().getDataString());
    }

    @Test
    public void filtersAreSavedAndApplyToTheResults() throws Exception {
        start(PEOPLE + "[]}}");
        signIn(7, "t7");
        SelectFaceActivity.uIds = new String[]{"8", "9"};
        // With a face set, the list has a face row plus the two users, so 3 rows.
        ResultFindFaceActivity.selectedFace = photo();
        ResultFindFaceActivity result = Robolectric.buildActivity(ResultFindFaceActivity.class).setup().get();
        ListView users = result.findViewById(R.id.usersLV);
        assertTrue(waitFor(() -> users.getChildCount() == 3));
        shadowOf(result).clickMenuItem(R.id.filter);
        Intent filter = nextStarted(SettingsNearActivity.class);
        SettingsNearActivity settings = Robolectric.buildActivity(SettingsNearActivity.class, filter).setup().get();
        ((com.rey.material.widget.Switch) settings.findViewById(R.id.maleSW)).setChecked(false);
        shadowOf(settings).clickMenuItem(R.id.done);
        assertTrue(settings.isFinishing());
        assertEquals(FilterPreferences.SEX_GIRL, FilterPreferences.getSexType(app));
        assertTrue(waitFor(() -> users.getChildCount() == 2));
        assertTrue(texts(users).startsWith("Ира Белова"));
        shadowOf(app).clearNextStartedActivities();
        users.performItemClick(users.getChildAt(1), 1, 1);
        assertEquals("https://vk.com/id9", shadowOf(result).getNextStartedActivity().getDataString());
    }
}
