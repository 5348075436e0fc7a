/*
 * Reads and writes app-wide settings in the default shared preferences: the VK user id and token,
 * flags such as launch and photo scope, the paid-version flag, guest-visit counters, the last ad
 * time, a post id and an event counter. Each setter opens an editor and commits synchronously, so
 * the value is written when the call returns. Two methods do more than store a value: isShowAd
 * throttles ads using the last-show time and the paid flag, and addEventCount opens a dialog once
 * enough events are counted.
 */
package ru.renlavex.guestforvk.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import ru.renlavex.guestforvk.utils.CheckToGooglePlay;

/**
 * Сохранение/получение параметров приложения
 */
public class AppPreferences {
    /**
     * These strings are the preference keys, so renaming one leaves values already saved under the
     * old name unread.
     */
    private static final String VK_TOKEN = "VK_TOKEN";
    public static final String VK_USER_ID = "VK_USER_ID";
    private static final String IS_LAUNCH = "IS_LAUNCH";
    private static final String SCOPE_PHOTO = "SCOPE_PHOTO";
    public static final String LAUNCH_SUBSCRIBE_GROUP = "LAUNCH_SUBSCRIBE_GROUP";
    public static final String LAUNCH_FIND_FACE = "LAUNCH_FIND_FACE";

    public static final String ENABLE_PAID_VERSION = "ENABLE_PAID_VERSION";
    private static final String VISIT_TODAY_GUEST_COUNT = "VISIT_TODAY_GUEST_COUNT";
    private static final String VISIT_GUEST_LAST_TIME = "VISIT_GUEST_LAST_TIME";
    private static final String LAST_SHOW_AD = "LAST_SHOW_AD";
    private static final String POST_ID = "POST_ID";
    private static final String EVENT_COUNT = "EVENT_COUNT";
    private static final String BACKLESS_REG_USER = "BACKLESS_REG_USER";

    /**
     * @param context
     * @return идентификатор пользователя ВК
     */
    public static String getVkId(Context context) {
        // Returns "-1" when nothing is stored, and also when reading the preferences throws, since
        // the exception is swallowed.
        String id = "-1";

        try {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);

            id = sPref.getString(VK_USER_ID, "-1");
        } catch (Exception ex) {}

        return id;
    }

    public static void setVkId(Context context, String id) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = sPref.edit();
        ed.putString(VK_USER_ID, id);
        ed.commit();
    }

    public static boolean isPaidVersion(Context context) {
        boolean enable = false;
        try {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            // The two literals are equal, so the result is the stored flag, which is false when
            // unset or when reading fails.
            if ("ru.renlavex.guestforvk".equals("ru.renlavex.guestforvk")) {
                enable = sPref.getBoolean(ENABLE_PAID_VERSION, false);
            } else {
                enable = true;
            }
        } catch (Exception ex) {}
        return enable;
    }

    public static void setPaidVersion(Context context, boolean enabled) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = sPref.edit();
        ed.putBoolean(ENABLE_PAID_VERSION, enabled);
        ed.commit();
    }

    public static boolean isLaunch(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(IS_LAUNCH, false);
    }

    /**
     * Only sets the flag to true, and nothing in this class clears it.
     */
    public static void setLaunch(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = sPref.edit();
        ed.putBoolean(IS_LAUNCH, true);
        ed.commit();
    }

    public static boolean isScopePhoto(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sPref.getBoolean(SCOPE_PHOTO, false);
    }

    public static void setScopePhoto(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = sPref.edit();
        ed.putBoolean(SCOPE_PHOTO, true);
        ed.commit();
    }

    public static boolean getIsLaunchSubscribeGroup(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(LAUNCH_SUBSCRIBE_GROUP, false);
    }

    public static void setIsLaunchSubscribeGroup(Context context, Boolean flag) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = sPref.edit();
        ed.putBoolean(LAUNCH_SUBSCRIBE_GROUP, flag);
        ed.commit();
    }

    public static boolean getIsLaunchFindFace(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(LAUNCH_FIND_FACE, false);
    }

    public static void setIsLaunchFindFace(Context context, Boolean flag) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = sPref.edit();
        ed.putBoolean(LAUNCH_FIND_FACE, flag);
        ed.commit();
    }

    public static void setVkToken(Context applicationContext, String accessToken) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        Editor ed = sPref.edit();
        ed.putString(VK_TOKEN, accessToken);
        ed.commit();
    }

    public static String getVkToken(Context applicationContext) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Unlike getVkId there is no try block, so a failure to open the preferences propagates;
        // an absent token reads as "-1".
        return sPref.getString(VK_TOKEN, "-1");
    }

    /**
     * count is unboxed by putInt, so it must not be null; the getter returns 0 when nothing was
     * saved.
     */
    public static void setVisitTodayGuestCount(Context applicationContext, Integer count) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        Editor ed = sPref.edit();
        ed.putInt(VISIT_TODAY_GUEST_COUNT, count);
        ed.commit();
    }

    public static Integer getVisitTodayGuestCount(Context applicationContext) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sPref.getInt(VISIT_TODAY_GUEST_COUNT, 0);
    }

    /**
     * time is unboxed when stored, so null is not accepted; the getter returns 0 when nothing was
     * saved.
     */
    public static void setVisitGuestLastTime(Context applicationContext, Long time) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        Editor ed = sPref.edit();
        ed.putLong(VISIT_GUEST_LAST_TIME, time);
        ed.commit();
    }

    public static Long getVisitGuestLastTime(Context applicationContext) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        return sPref.getLong(VISIT_GUEST_LAST_TIME, 0);
    }

    // Показывать рекламу не чаще, чем раз в 35 секунд, и только в бесплатной версии
    public static boolean isShowAd(Context ctx) {
        boolean flag = false;
        // A passing check also records the current time as the last show, so each true result
        // starts a new 35-second window. With no prior show, the stored -1 lets the first call
        // pass. For example, a last show at 100000 ms and a call at 130000 ms give 130000 >
        // 135000, which is false, and the stored time is left unchanged.
        if (System.currentTimeMillis() > AppPreferences.getLastShowAd(ctx) + 35000L && !AppPreferences.isPaidVersion(ctx)) {
            AppPreferences.setLastShowAd(ctx);
            flag = true;
        }

        return flag;
    }

    /**
     * The default of -1 means no ad has been recorded yet.
     */
    private static Long getLastShowAd(Context ctx) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sPref.getLong(LAST_SHOW_AD, -1L);
    }

    public static void setLastShowAd(Context ctx) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor ed = sPref.edit();
        ed.putLong(LAST_SHOW_AD, System.currentTimeMillis());
        ed.commit();
    }

    /**
     * Returns -1 when no post id has been saved; setPostId unboxes its argument, so it must not be
     * null.
     */
    public static Integer getPostId(Context ctx) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sPref.getInt(POST_ID, -1);
    }

    public static void setPostId(Context ctx, Integer postId) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor ed = sPref.edit();
        ed.putInt(POST_ID, postId);
        ed.commit();
    }

    public static Integer getEventCount(Context ctx) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sPref.getInt(EVENT_COUNT, 0);
    }

    /**
     * Needs an Activity because it may open a dialog.
     */
    public static void addEventCount(Activity ctx) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor ed = sPref.edit();
        // Reads the current count and writes count + 1 in one commit, then reads it again for the
        // check below.
        ed.putInt(EVENT_COUNT, AppPreferences.getEventCount(ctx) + 1);
        ed.commit();
        // The dialog opens once the count exceeds 5, so on the sixth call and on every call after
        // it, since nothing here resets the counter.
        if(AppPreferences.getEventCount(ctx) > 5){
            CheckToGooglePlay checkToGooglePlay = new CheckToGooglePlay(ctx);
            checkToGooglePlay.showDialog();
        }
    }

    public static Boolean isBackLessRegUser(Context ctx) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return sPref.getBoolean(BACKLESS_REG_USER, false);
    }

    /**
     * Only ever sets the flag to true.
     */
    public static void setBackLessRegUser(Context ctx) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        Editor ed = sPref.edit();
        ed.putBoolean(BACKLESS_REG_USER, true);
        ed.commit();
    }
}
