/*
 * Base screen that keeps the display on and makes sure only the newest such screen runs long
 * processing. On create it broadcasts a local stop event to screens already registered, then
 * registers its own receiver for that event. A received event or its own destruction sets the stop
 * flag on am. Subclasses assign am; while it is null, stopping does nothing.
 */
package ru.renlavex.guestforvk.view.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import ru.renlavex.guestforvk.analytic.IAnalyticManager;
import ru.renlavex.guestforvk.loging.L;

public class BaseAnalyticActivity extends BaseActivity {
    /**
     * Left null here; subclasses assign it, and stopLongProcessing skips the call until they do.
     */
    protected IAnalyticManager am;

    public static final String STOP_LONG_PROCESSING_EVENT = "STOP_LONG_PROCESSING_EVENT";
    public static final String STOP_LONG_PROCESSING_MESSAGE = "STOP_LONG_PROCESSING_MESSAGE";

    private BroadcastReceiver stopLongProcessingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopLongProcessing();
            String message = intent.getStringExtra(STOP_LONG_PROCESSING_MESSAGE);
            L.d("Got message: " + message);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Sending before registering keeps this screen out of the receivers of its own stop event.
        stopOtherLongProcessing();
        LocalBroadcastManager.getInstance(this).registerReceiver(stopLongProcessingReceiver,
                new IntentFilter(STOP_LONG_PROCESSING_EVENT));
    }

    protected void stopLongProcessing() {
        if (am != null) {
            am.setStop(true);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stopLongProcessingReceiver);

        super.onDestroy();

        // Runs after unregistering, so this screen's own work is stopped even though no further
        // events reach it.
        stopLongProcessing();
    }

    // Asks screens that are already running to stop their long processing
    private void stopOtherLongProcessing() {
        Intent intent = new Intent(STOP_LONG_PROCESSING_EVENT);
        intent.putExtra(STOP_LONG_PROCESSING_MESSAGE, "This is my message!");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
