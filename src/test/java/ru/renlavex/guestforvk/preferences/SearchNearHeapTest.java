/*
 * Runs SearchNearHeap.applyFilterUsers over hand-built user maps and compares the list it hands to
 * its callback with the expected users in input order. The cases cover name, sex, age, relation
 * and private-message settings stored through FilterPreferences. Each check builds a fresh heap
 * via filter(), so only the stored preferences carry over between checks in one test.
 */
package ru.renlavex.guestforvk.preferences;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchNearHeapTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private List<Map<String, Object>> result;

    @Test
    public void filtersByNameAndSex() {
        Map<String, Object> anna = user("first_name", "Anna", "last_name", "Petrova", "sex", 1);
        Map<String, Object> nikita = user("first_name", "Nikita", "last_name", "Petrov", "sex", 2);
        Map<String, Object> noSex = user("first_name", "Yana", "last_name", "Petrenko");
        Map<String, Object> olga = user("first_name", "Olga", "last_name", "Ivanova", "sex", 1);

        // "a PET" matches regardless of case across first and last name: "Anna Petrova", "Nikita
        // Petrov" and "Yana Petrenko" contain it, "Olga Ivanova" does not; a user without sex
        // passes every sex filter.
        FilterPreferences.setName(ctx, "a PET");
        FilterPreferences.setSexType(ctx, FilterPreferences.SEX_GIRL);
        assertEquals(asList(anna, noSex), filter(anna, nikita, noSex, olga));

        FilterPreferences.setSexType(ctx, FilterPreferences.SEX_ALL);
        assertEquals(asList(anna, nikita, noSex), filter(anna, nikita, noSex, olga));

        // An empty name lets every name through.
        FilterPreferences.setName(ctx, "");
        FilterPreferences.setSexType(ctx, FilterPreferences.SEX_MAN);
        assertEquals(asList(nikita, noSex), filter(anna, nikita, noSex, olga));
    }

    @Test
    public void ageBoundsAreInclusiveAndDatesWithoutYearPass() {
        // Both bounds are inclusive: born(-31, 1) is one day short of 31, so still 30, while
        // born(-18, 1) is still 17.
        Map<String, Object> turns18Today = born(-18, 0);
        Map<String, Object> turns18Tomorrow = born(-18, 1);
        Map<String, Object> still30 = born(-31, 1);
        Map<String, Object> turns31Today = born(-31, 0);
        // A day and month without a year, and no bdate at all, pass whatever the age range.
        Map<String, Object> noYear = user("bdate", "12.5");
        Map<String, Object> noDate = user("id", 1);

        FilterPreferences.setAgeFrom(ctx, 18);
        FilterPreferences.setAgeTo(ctx, 30);
        assertEquals(asList(turns18Today, still30, noYear, noDate),
                filter(turns18Today, turns18Tomorrow, still30, turns31Today, noYear, noDate));
    }

    @Test
    public void busyAndClosedMessagesAreDroppedOnlyWhenSwitchedOff() {
        List<Map<String, Object>> free = new ArrayList<>();
        List<Map<String, Object>> busy = new ArrayList<>();
        // Relations 2, 3, 4 and 7 count as busy; 0, 1, 5, 6 and 8 as free.
        for (int relation = 0; relation <= 8; relation++) {
            (asList(2, 3, 4, 7).contains(relation) ? busy : free).add(user("relation", relation));
        }
        Map<String, Object> closed = user("can_write_private_message", 0);
        Map<String, Object> open = user("can_write_private_message", 1);
        List<Map<String, Object>> all = new ArrayList<>(free);
        all.addAll(busy);
        all.addAll(asList(closed, open));
        Map<String, Object>[] users = all.toArray(new Map[0]);

        // With the default settings every user passes.
        assertEquals(all, filter(users));

        FilterPreferences.setBusy(ctx, false);
        List<Map<String, Object>> expected = new ArrayList<>(free);
        expected.addAll(asList(closed, open));
        assertEquals(expected, filter(users));

        FilterPreferences.setClosedLs(ctx, false);
        expected.remove(closed);
        assertEquals(expected, filter(users));
    }

    /**
     * Returns what the heap passed to its callback, so it relies on that callback running before
     * applyFilterUsers returns.
     */
    @SafeVarargs
    private final List<Map<String, Object>> filter(Map<String, Object>... users) {
        SearchNearHeap heap = new SearchNearHeap(ctx, list -> result = list);
        heap.setSourceUserList(new ArrayList<>(asList(users)));
        heap.applyFilterUsers();
        return result;
    }

    /**
     * A bdate in d.M.yyyy, shifted from today by years and then days: born(-18, 1) is tomorrow's
     * date 18 years ago.
     */
    private static Map<String, Object> born(int years, int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, years);
        c.add(Calendar.DAY_OF_YEAR, days);
        return user("bdate", new SimpleDateFormat("d.M.yyyy").format(c.getTime()));
    }

    /**
     * Pairs alternating keys and values; keys must be Strings and the count even, else a cast or
     * index exception is thrown.
     */
    private static Map<String, Object> user(Object... keysAndValues) {
        Map<String, Object> user = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            user.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return user;
    }
}
