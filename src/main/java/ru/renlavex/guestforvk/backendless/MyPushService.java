/*
 * Handles Backendless push lifecycle events. Registration, unregistration and error callbacks only
 * log through L, while onMessage turns each received message into a local notification.
 */
package ru.renlavex.guestforvk.backendless;

import android.content.Context;
import android.content.Intent;

import com.backendless.push.BackendlessPushService;

import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.utils.NotificationManager;

// this class will execute when push message is received for the device
public class MyPushService extends BackendlessPushService {

    @Override
    public void onRegistered(Context context, String registrationId) {
        L.d("MyPushService device registered" + registrationId);
    }

    @Override
    public void onUnregistered(Context context, Boolean unregistered) {
        L.d("MyPushService device unregistered");
    }

    @Override
    public boolean onMessage(Context context, Intent intent) {
        // getStringExtra returns null when the push has no "alert" extra, and that null is passed
        // on unchanged.
        String alert = intent.getStringExtra("alert");
        L.d("MyPushService alert Push message received. alert: " + alert);
        // The alert text becomes the body of the notification built by NotificationManager.
        NotificationManager.sendParseNotif(context, alert);
        // Every message is reported as handled, whatever the alert contained.
        return true;
    }

    @Override
    public void onError(Context context, String message) {
        L.d("MyPushService message " + message);
    }
}
