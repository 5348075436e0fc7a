package ru.renlavex.guestforvk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Gathers a burst of run calls into one searchUpdate on the main thread, once the calls have
 * paused for DELAY_MS.
 */
public class TimerSearchBreaker {
    private static final long DELAY_MS = 1000;

    public interface ISearchTask {
        void searchUpdate(String query);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ISearchTask searchTask;
    private Runnable pending;

    public TimerSearchBreaker(Context context, ISearchTask searchTask) {
        this.searchTask = searchTask;
    }

    public synchronized void run(final String query) {
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = new Runnable() {
            @Override
            public void run() {
                searchTask.searchUpdate(query);
            }
        };
        handler.postDelayed(pending, DELAY_MS);
    }
}
