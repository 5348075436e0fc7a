/*
 * Shows an animated loader and a purchase button; a paid user's click closes this screen and opens
 * a chooser to pick a gallery photo or take a new one with the camera, while any other user gets
 * the purchase dialog.
 */
package ru.renlavex.guestforvk.view.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.preferences.AppPreferences;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;

public class HelpFindFaceActivity extends BaseActivity {
    private Button purchaseBTN;
    private View loaderIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_find_face);
        initPurchase();
        // The loader's background must be an AnimationDrawable, or the cast below throws
        // ClassCastException; starting it plays the frames defined for that drawable.
        loaderIV = findViewById(R.id.loaderIV);
        ((AnimationDrawable) loaderIV.getBackground()).start();

        purchaseBTN = (Button) findViewById(R.id.purchaseBTN);
        purchaseBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The paid flag is read on each click rather than once in onCreate, so the branch
                // taken follows its value at the moment of the tap.
                if (AppPreferences.isPaidVersion(getActivity())) {
                    getActivity().finish();
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    // Picking from the gallery is the main choice. Camera capture is offered
                    // beside it through EXTRA_INITIAL_INTENTS. This screen is finishing, so the
                    // chosen photo is forwarded to the screen that opened it (MainActivity).
                    Intent chooserIntent = Intent.createChooser(pickPhoto, "Выберите или сделайте фото:");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhoto});
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(chooserIntent);

                } else {
                    showPurchaseDialog();
                }
            }
        });

    }
}
