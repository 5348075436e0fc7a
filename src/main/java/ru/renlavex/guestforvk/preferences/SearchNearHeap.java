/*
 * Holds the list of users found by a nearby search and filters it against the current filter
 * settings. A single shared instance is created by the first getInstance call that passes a
 * listener, and later calls add their listener to a static list. Callers pass in the raw list with
 * setSourceUserList and then call applyFilterUsers. That method rereads every filter value from
 * FilterPreferences, keeps only the users that no filter rejects, and hands the new list to every
 * registered listener.
 */
package ru.renlavex.guestforvk.preferences;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.renlavex.guestforvk.Define;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.DateHandler;
import ru.renlavex.guestforvk.utils.TimerSearchBreaker;

/**
 * Параметры найденных пользователей + фильтрация результатов
 */
public class SearchNearHeap {
    private static SearchNearHeap instance = null;
    private Context context;
    private static List<OnFilterListener> onFilterListeners;
    private Map<String, Object> nearbyPhotos = new HashMap<String, Object>();

    static TimerSearchBreaker tsb;
    static Boolean isFirstLoad = true;

    private String name;
    private Integer sexType;
    private Integer ageFrom;
    private Integer ageTo;
    private Boolean busy;
    private Boolean closedLs;

    public interface OnFilterListener {
        void onFilterComplete(List<Map<String, Object>> userList);
    }
    public SearchNearHeap(Context context, OnFilterListener onFilterListener) {
        this.context = context;
        // The listener list is static but is reset here, so constructing another object drops the
        // listeners registered through the shared instance.
        onFilterListeners = new ArrayList<OnFilterListener>();
        addListener(onFilterListener);
    }
    public void clearListeners() {
        onFilterListeners = new ArrayList<OnFilterListener>();
    }
    private void addListener(OnFilterListener onFilterListener) {
        onFilterListeners.add(onFilterListener);
    }
    public static SearchNearHeap getInstance(Context context, OnFilterListener onFilterListener) {
        if (instance == null) {
            instance = new SearchNearHeap(context, onFilterListener);
        } else {
            // Each call appends without a duplicate check, so a listener registered twice is
            // notified twice per filtering pass.
            instance.addListener(onFilterListener);
        }
        return instance;
    }
    public static SearchNearHeap getInstance() {
        if (instance == null) {
            // Throws when no instance exists yet, so the two-argument overload must be called
            // first.
            throw new NullPointerException();
        }
        return instance;
    }
    public static final int OFFSET = 100;
    private List<Map<String, Object>> sourceUserList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
    private List<Integer> userIds;
    public int startPosition = 0;
    public void setSourceUserList(List<Map<String, Object>> userList) {
        sourceUserList = userList;
    }
    public List<Map<String, Object>> getUserList() {
        return userList;
    }
    public void applyFilterUsers() {
        // A fresh list is built on each pass, so a list handed to listeners earlier is not changed
        // by later filtering.
        userList = new ArrayList<Map<String, Object>>();
        setFilters();
        for (Map<String, Object> user : sourceUserList) {
            if (!checkFilterUser(user)) {
                userList.add(user);
            }
        }
        for (SearchNearHeap.OnFilterListener onFilterListener : onFilterListeners) {
            onFilterListener.onFilterComplete(userList);
        }
    }
    private void setFilters() {
        name = FilterPreferences.getName(context);
        sexType = FilterPreferences.getSexType(context);
        ageFrom = FilterPreferences.getAgeFrom(context);
        ageTo = FilterPreferences.getAgeTo(context);
        busy = FilterPreferences.getBusy(context);
        closedLs = FilterPreferences.getClosedLs(context);
    }
    private void loadContent() {
    }
    // true, если пользователь отсеян фильтром
    private boolean checkFilterUser(Map<String, Object> user) {
        // Фильтр по имени
        if ((name != null) && (!name.isEmpty())) {
            // Case-insensitive substring match on "first last", e.g. the filter "ann" keeps "Anna
            // Smith". A missing name part appears as the text null.
            String userName = user.get(Define.VkUser.first_name) + " " +
                    user.get(Define.VkUser.last_name);
            if (!userName.toUpperCase().contains(name.toUpperCase())) {
                L.d("filtered name = " + name + " userName = " + userName);
                return true;
            }
        }
        // Фильтр по полу
        if ((sexType != null) && (user.get("sex") != null)) {
            // Users without a sex value are never dropped here, and the value must be an Integer
            // or the cast throws.
            if (sexType != FilterPreferences.SEX_ALL && sexType.intValue() != ((Integer) user.get("sex")).intValue()) {
                L.d("filtered sex");
                return true;
            }
        }

        // Фильтр по возрасту
        if ((ageFrom != null) && (ageTo != null)) {
            if (user.get("bdate") != null) {
                DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
                String bDate = user.get("bdate").toString();
                // Counts dots to tell full dates from day-and-month ones: "05.03.1990" has two and
                // is checked, while "05.03" has one and the user passes the age filter.
                int countDotes = bDate.length() - bDate.replace(".", "").length();
                // Учитываем пользователей которые указали год рождения
                if (countDotes == 2) {
                    Date nowDate = new Date();
                    try {
                        Date userDate = df.parse(bDate);
                        int age = DateHandler.getDiffYears(userDate, nowDate);
                        // Bounds are inclusive: with the default range 16 to 60, ages 16 and 60
                        // both pass.
                        if ((ageFrom > age) || (ageTo < age)) {
                            L.d("filtered age");
                            return true;
                        }
                    } catch (Exception e) {
                        // An unparsable date is only printed, and the user is kept.
                        e.printStackTrace();
                    }
                }
            }
        }

        // Фильтр по семейному положению (relation = 2, 3, 4, 7)
        if ((busy != null) && (user.get("relation") != null)) {
            // When busy is false, relation codes 2, 3, 4 and 7 drop the user; other codes and a
            // missing value pass.
            if ((!busy) && ((Integer) user.get("relation") == 2 || (Integer) user.get("relation") == 3 ||
                    (Integer) user.get("relation") == 4 || (Integer) user.get("relation") == 7)) {
                L.d("filtered busy");
                return true;
            }
        }
        // Фильтр по закрытым ЛС
        if ((closedLs != null) && (user.get("can_write_private_message") != null)) {
            // When closedLs is false, a value of 0 drops the user; a missing value passes.
            if (!closedLs && ((Integer) user.get("can_write_private_message") == 0)) {
                L.d("filtered closedLs");
                return true;
            }
        }
        return false;
    }
}
