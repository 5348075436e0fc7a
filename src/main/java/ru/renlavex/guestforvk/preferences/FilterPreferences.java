/*
 * Stores the user-search filter in the default shared preferences: a name substring, a sex code,
 * an age range, and two flags about relationship status and closed private messages. Setters use
 * apply, so the in-memory value changes at once while the disk write happens in the background.
 * Getters supply defaults when nothing is saved: no name, all sexes, ages 16 to 60, and both flags
 * true.
 */
package ru.renlavex.guestforvk.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

/**
 * Параметры фильтра для поиска пользователей.
 */
public class FilterPreferences {
    private static final String NAME = "NAME"; // Имя пользователя
    private static final String SEX_TYPE = "SEX_TYPE"; // 0 - все, 1-ж, 2-м
    private static final String AGE_FROM = "AGE_FROM";
    private static final String AGE_TO = "AGE_TO";
    private static final String BUSY = "BUSY"; // Фильтровать ли пользователей которые вступили в отношения или находится в свободном поиске
    private static final String CLOSED_LS = "CLOSED_LS"; // Фильтровать ли пользователей у которых закрытые ЛС

    /**
     * These are the default bounds of the age range. The setters neither clamp to them nor check
     * that the lower bound stays at or below the upper.
     */
    public static final Integer AGE_MIN = 16;
    public static final Integer AGE_MAX = 60;
    /**
     * The codes are compared with the "sex" field of user records: 0 lets every user through,
     * while 1 and 2 each select one sex.
     */
    public static final Integer SEX_ALL = 0;
    public static final Integer SEX_MAN = 2;
    public static final Integer SEX_GIRL = 1;

    /**
     * @return имя пользователя VK.
     */
    public static String getName(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty default leaves the name filter off in SearchNearHeap.
        return sPref.getString(NAME, "");
    }

    public static void setName(Context context, String name) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = sPref.edit();
        ed.putString(NAME, name);
        ed.apply();
    }

    /**
     * @return пол пользователя VK. 0 - все, 1-ж, 2-м
     */
    public static Integer getSexType(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getInt(SEX_TYPE, SEX_ALL);
    }

    /**
     * sex is unboxed by putInt, so a null argument is not allowed; the same holds for the other
     * Integer and Boolean setters here.
     */
    public static void setSexType(Context context, Integer sex) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = sPref.edit();
        ed.putInt(SEX_TYPE, sex);
        ed.apply();
    }

    /**
     * @return начальный возраст пользователя VK
     */
    public static Integer getAgeFrom(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sPref.getInt(AGE_FROM, AGE_MIN);
    }

    public static void setAgeFrom(Context context, Integer age) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = sPref.edit();
        ed.putInt(AGE_FROM, age);
        ed.apply();
    }

    /**
     * @return конечный возраст пользователя VK
     */
    public static Integer getAgeTo(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getInt(AGE_TO, AGE_MAX);
    }

    public static void setAgeTo(Context context, Integer age) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = sPref.edit();
        ed.putInt(AGE_TO, age);
        ed.apply();
    }

    /**
     * @return нужно ли фильтровать пользователей которые вступили в отношения или находится в свободном поиске
     */
    public static Boolean getBusy(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to true. SearchNearHeap drops users with a busy relation status only when this
        // is false, so by default those users are kept.
        return sPref.getBoolean(BUSY, true);
    }

    public static void setBusy(Context context, Boolean flag) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = sPref.edit();
        ed.putBoolean(BUSY, flag);
        ed.apply();
    }

    /**
     * @return нужно ли фильтровать пользователей у которых закрытые ЛС
     */
    public static Boolean getClosedLs(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true; users who cannot receive private messages are dropped only when this
        // is false.
        return sPref.getBoolean(CLOSED_LS, true);
    }

    public static void setClosedLs(Context context, Boolean flag) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        Editor ed = sPref.edit();
        ed.putBoolean(CLOSED_LS, flag);
        ed.apply();
    }
}
