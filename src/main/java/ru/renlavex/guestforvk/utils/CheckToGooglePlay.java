/*
 * Builds a MaterialDialog from layout_alert_add_favorite with the rating text placed in
 * descriptionTV. The rate button opens the store page for this package, and the later button only
 * closes the dialog. Which button was chosen is not recorded anywhere.
 */
package ru.renlavex.guestforvk.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import me.drakeet.materialdialog.MaterialDialog;

import ru.renlavex.guestforvk.R;

/**
 * Asks the user to rate the app; the positive button opens the app's store page.
 */
public class CheckToGooglePlay {
    private final Activity activity;

    public CheckToGooglePlay(Activity activity) {
        // The activity is used both to inflate the view and to start the store, so showDialog must
        // be called while it is alive.
        this.activity = activity;
    }

    public void showDialog() {
        View content = activity.getLayoutInflater().inflate(R.layout.layout_alert_add_favorite, null);
        ((TextView) content.findViewById(R.id.descriptionTV)).setText("Нравится приложение? Оцените его в Google Play, это очень нам поможет.");
        final MaterialDialog dialog = new MaterialDialog(activity);
        dialog.setView(content);
        dialog.setPositiveButton("ОЦЕНИТЬ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id comes from getPackageName, so each build variant opens the page for its
                // own application id.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("ПОЗЖЕ", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
