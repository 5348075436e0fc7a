/*
 * sendParseNotif posts one notification with the push text as its body. On API 26 and later it
 * first makes sure the "push" channel exists. It then wraps an intent for MainActivity in a
 * PendingIntent, which opens that screen when the notification is tapped.
 */
package ru.renlavex.guestforvk.utils;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.view.activity.MainActivity;

/**
 * Shows push messages as notifications that open the main screen.
 */
public class NotificationManager {
    private static final String CHANNEL_ID = "push";
    /**
     * Every push uses this same id, so a new push replaces the one still showing instead of
     * stacking beside it.
     */
    private static final int NOTIFICATION_ID = 1;

    public static void sendParseNotif(Context context, String alert) {
        android.app.NotificationManager manager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating a channel whose id already exists only refreshes its name, so doing it on
            // every push is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets a non-activity context start the screen. CLEAR_TOP reuses a MainActivity
        // already in the task by clearing whatever lies above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
        // PendingIntent. FLAG_IMMUTABLE is required on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_account_box_56dp)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(alert)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
