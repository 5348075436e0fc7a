/*
 * Looks up the current user's record in the Backendless data service and reports the result
 * through an OnListener callback. getCurrentUser reads the VK id from AppPreferences, picks the
 * table with getTableName, and runs an asynchronous query on that table. Results arrive later on
 * the callback, not as a return value.
 */
package ru.renlavex.guestforvk.backendless;

import android.content.Context;

import com.backendless.Backendless;
import com.backendless.BackendlessCollection;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.BackendlessDataQuery;

import java.util.Map;

import ru.renlavex.guestforvk.preferences.AppPreferences;

public class BLessManager {

    public static void getCurrentUser(Context context, final OnListener onListener) {
        String id = AppPreferences.getVkId(context);
        String userTableName = getTableName(id);
        // The id is put into the clause unquoted, so the query compares idVk as a number.
        String whereClause = "idVk = " + id;
        BackendlessDataQuery dataQuery = new BackendlessDataQuery();
        dataQuery.setWhereClause(whereClause);
        Backendless.Persistence.of(userTableName).find(dataQuery, new AsyncCallback<BackendlessCollection<Map>>() {
            @Override
            public void handleResponse(BackendlessCollection<Map> foundUser) {
                // No matching row counts as an error, and the listener gets no result map.
                if (foundUser.getCurrentPage().isEmpty()) {
                    onListener.onError();
                } else {
                    // Only the first row of the first page is used, even if more rows match.
                    Map user = foundUser.getCurrentPage().get(0);
                    onListener.onResult(user);
                }
            }

            @Override
            public void handleFault(BackendlessFault fault) {
                // Network or server faults reach the listener as the same onError as an empty
                // result.
                onListener.onError();
            }
        });
    }

    // Users are spread over tables named after the last two digits of their VK id
    public static String getTableName(String id) {
        // For example, id "12345" gives "user45". Ids shorter than two characters throw
        // StringIndexOutOfBoundsException.
        return "user" + id.charAt(id.length() - 2) + id.charAt(id.length() - 1);
    }

    public interface OnListener {
        public void onResult(Map user);

        public void onError();
    }


}
