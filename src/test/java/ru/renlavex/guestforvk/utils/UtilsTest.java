/*
 * Checks the static helpers for server data by calling them directly and comparing with values
 * worked out by hand: id parsing in ConverterUtil, JSON to plain collections in JsonUtils, and age
 * and journal-date text in DateHandler.
 */
package ru.renlavex.guestforvk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void convertsIdsInEveryShapeTheServersSend() {
        // Ids may come as plain, decimal or scientific-notation strings; "1.2345678E7" is
        // 1.2345678 × 10^7 = 12345678. The == against a boxed Integer compares values only if the
        // method returns a primitive int.
        Integer boxed = 12345678;
        assertTrue(ConverterUtil.getIntFromStringDouble("1.2345678E7") == boxed);
        assertTrue(ConverterUtil.getIntFromStringDouble("123") == 123);
        assertTrue(ConverterUtil.getIntFromStringDouble("123.0") == 123);
        assertEquals(Long.valueOf(12345678L), ConverterUtil.getLongFromString("1.2345678E7"));
        assertEquals(Long.valueOf(123L), ConverterUtil.getLongFromString("123"));
        assertEquals(Long.valueOf(123L), ConverterUtil.getLongFromString("123.0"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void jsonBecomesPlainMapsAndLists() throws Exception {
        Map<String, Object> user = JsonUtils.jsonToMap(new JSONObject(
                "{\"id\":130,\"bdate\":null,\"city\":{\"title\":\"Omsk\"},\"photos\":[{\"pid\":7},[1],null]}"));
        // A JSON null stays a key mapped to null; nested objects become HashMap and arrays
        // ArrayList, also for arrays inside arrays and for null elements.
        assertEquals(130, ((Integer) user.get("id")).intValue());
        assertTrue(user.containsKey("bdate"));
        assertNull(user.get("bdate"));
        assertTrue(user.get("city") instanceof HashMap);
        assertEquals("Omsk", ((Map<String, Object>) user.get("city")).get("title"));
        List<Object> photos = (List<Object>) user.get("photos");
        assertTrue(photos instanceof ArrayList);
        assertTrue(photos.get(0) instanceof HashMap);
        assertEquals(Arrays.asList(1), photos.get(1));
        assertNull(photos.get(2));

        List<Object> list = JsonUtils.toList(new JSONArray("[{\"a\":\"b\"},[null]]"));
        assertTrue(list.get(0) instanceof HashMap);
        assertEquals(Arrays.asList((Object) null), list.get(1));
    }

    @Test
    public void ageCountsWholeYearsIncludingAcrossLeapDays() {
        // Whole years only: the day before 10 May 2020 still gives 19. A 29 February birthday
        // counts as reached on 1 March of a non-leap year, not on 28 February.
        assertEquals(19, DateHandler.getDiffYears(day(2000, 5, 10), day(2020, 5, 9)));
        assertEquals(20, DateHandler.getDiffYears(day(2000, 5, 10), day(2020, 5, 10)));
        assertEquals(0, DateHandler.getDiffYears(day(2003, 3, 1), day(2004, 2, 29)));
        assertEquals(1, DateHandler.getDiffYears(day(2003, 3, 1), day(2004, 3, 1)));
        assertEquals(0, DateHandler.getDiffYears(day(2000, 2, 29), day(2001, 2, 28)));
        assertEquals(1, DateHandler.getDiffYears(day(2000, 2, 29), day(2001, 3, 1)));
    }

    @Test
    public void journalNamesTodayAndYesterdayElseTheDate() throws Exception {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_YEAR, -2);
        // Сегодня and Вчера are Russian for today and yesterday; two days back already shows the
        // plain date.
        assertEquals("Сегодня", DateHandler.getDateToJournal(DateHandler.convertDateToString(new Date())));
        assertEquals("Вчера", DateHandler.getDateToJournal(DateHandler.convertDateToString(yesterday.getTime())));
        assertEquals(new java.text.SimpleDateFormat("dd.MM.yyyy").format(twoDaysAgo.getTime()),
                DateHandler.getDateToJournal(DateHandler.convertDateToString(twoDaysAgo.getTime())));
        // Stored dates are "yyyy-MM-dd HH:mm:ss" strings; older days show as dd.MM.yyyy and the
        // time as HH:mm.
        assertEquals("07.03.2015", DateHandler.getDateToJournal("2015-03-07 09:05:30"));
        assertEquals("09:05", DateHandler.getDigitHourAndMinute("2015-03-07 09:05:30"));
    }

    /**
     * The month is 1-based here and shifted for Calendar's 0-based months; clear() zeroes the
     * seconds and milliseconds, and every date sits at noon, so only the calendar day differs.
     */
    private static Date day(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, dayOfMonth, 12, 0);
        return c.getTime();
    }
}
