package ru.renlavex.guestforvk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import ru.renlavex.guestforvk.R;

/**
 * Avatar loading through Picasso; the rounding is done by the RoundedImageView itself.
 */
public class PicassoCrutch {

    public static void loadRoundedImage(Context context, String url, ImageView imageView) {
        Picasso.with(context).load(url).placeholder(R.drawable.ic_account_box_56dp).into(imageView);
    }

    /**
     * The same avatar, blurred, for guests whose names are hidden.
     */
    public static void loadRoundedBlurImage(Context context, String url, ImageView imageView) {
        Picasso.with(context).load(url).placeholder(R.drawable.ic_account_box_56dp).transform(new BlurTransformation()).into(imageView);
    }

    /**
     * Shrinks the picture eight times and stretches it back, which smears its details.
     */
    private static class BlurTransformation implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap small = Bitmap.createScaledBitmap(source, Math.max(1, source.getWidth() / 8), Math.max(1, source.getHeight() / 8), true);
            Bitmap blurred = Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
            small.recycle();
            source.recycle();
            return blurred;
        }

        @Override
        public String key() {
            return "blur";
        }
    }
}
