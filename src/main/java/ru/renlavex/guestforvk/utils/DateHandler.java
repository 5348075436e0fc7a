package ru.renlavex.guestforvk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the lists show them: ages in whole years, visit days as words.
 */
public class DateHandler {
    private static final String FULL_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Whole years from one date to the other: the last year counts only once its day is reached.
     */
    public static int getDiffYears(Date from, Date to) {
        Calendar a = Calendar.getInstance();
        a.setTime(from);
        Calendar b = Calendar.getInstance();
        b.setTime(to);
        int diff = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        if (b.get(Calendar.MONTH) < a.get(Calendar.MONTH)
                || (b.get(Calendar.MONTH) == a.get(Calendar.MONTH) && b.get(Calendar.DAY_OF_MONTH) < a.get(Calendar.DAY_OF_MONTH))) {
            diff--;
        }
        return diff;
    }

    public static String convertDateToString(Date date) {
        return new SimpleDateFormat(FULL_FORMAT, Locale.US).format(date);
    }

    /**
     * "Сегодня", "Вчера" or the day as dd.MM.yyyy.
     */
    public static String getDateToJournal(String date) throws ParseException {
        Calendar day = Calendar.getInstance();
        day.setTime(new SimpleDateFormat(FULL_FORMAT, Locale.US).parse(date));
        Calendar today = Calendar.getInstance();
        if (isSameDay(day, today)) {
            return "Сегодня";
        }
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(day, today)) {
            return "Вчера";
        }
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(day.getTime());
    }

    public static String getDigitHourAndMinute(String date) throws ParseException {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new SimpleDateFormat(FULL_FORMAT, Locale.US).parse(date));
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
