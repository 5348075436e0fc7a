/*
 * Checks the ad throttle kept in the default SharedPreferences under LAST_SHOW_AD: isShowAd
 * answers true at most once per 35 seconds, stamping the time when it does, and false in the paid
 * version.
 */
package ru.renlavex.guestforvk.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    @Test
    public void adShowsAtMostOnceIn35SecondsAndNeverInPaidVersion() {
        assertTrue(AppPreferences.isShowAd(ctx));
        assertFalse(AppPreferences.isShowAd(ctx));
        long shown = prefs.getLong("LAST_SHOW_AD", 0);

        // A stamp 34 s old is refused and left unchanged, so a refusal does not restart the wait.
        prefs.edit().putLong("LAST_SHOW_AD", shown - 34_000).commit();
        assertFalse(AppPreferences.isShowAd(ctx));
        assertEquals(shown - 34_000, prefs.getLong("LAST_SHOW_AD", 0));

        prefs.edit().putLong("LAST_SHOW_AD", shown - 36_000).commit();
        assertTrue(AppPreferences.isShowAd(ctx));
        assertFalse(AppPreferences.isShowAd(ctx));

        AppPreferences.setPaidVersion(ctx, true);
        // Removing the stamp shows that the paid flag alone blocks the ad.
        prefs.edit().remove("LAST_SHOW_AD").commit();
        assertFalse(AppPreferences.isShowAd(ctx));
    }
}
