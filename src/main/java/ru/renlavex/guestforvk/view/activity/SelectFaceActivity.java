/*
 * Lets the user tap a face in a photo and sends that face to the server search. onCreate takes the
 * photo from MainActivity.tempPhotoBitmap and places a SelectFaceView beneath the other views. The
 * view scales the photo to the screen, runs the shared Vision face detector once and draws a green
 * box on each face. A touch records where the finger went down, and the click that follows crops
 * the matching face from the full-size photo. findFace shows the loading panel, writes the crop as
 * a JPEG to the cache and uploads it. On an "ids" answer it stores the ids in uIds and the crop in
 * ResultFindFaceActivity.selectedFace, then replaces itself with that screen.
 */
package ru.renlavex.guestforvk.view.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dragankrstic.autotypetextview.AutoTypeTextView;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.api.RestService;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;

public class SelectFaceActivity extends BaseActivity {
    /**
     * Built on first use by SelectFaceView, with landmarks on and tracking off, and reused by
     * every later view while the field is set.
     */
    public static FaceDetector myFaceDetect; //Для обнаружения лиц
    /**
     * Filled from the server answer before ResultFindFaceActivity starts; that screen reads it to
     * build its users.get request.
     */
    public static String[] uIds = null;
    private Toolbar toolbar;
    private RelativeLayout selectPhotoRL;
    private LinearLayout faceLoadingLL;
    private ImageView loaderIV, faceLoadingIV;
    private AutoTypeTextView hintTV, hintTV2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_photo_activity);
        initToolBar();

        // The photo arrives through a static field of MainActivity. The field is cleared once the
        // view holds its own reference, so a screen built again has no photo and closes.
        if (MainActivity.tempPhotoBitmap == null) {
            finish();
            return;
        }
        SelectFaceView selectFaceView = new SelectFaceView(this, MainActivity.tempPhotoBitmap);
        MainActivity.tempPhotoBitmap = null;
        selectPhotoRL = (RelativeLayout) findViewById(R.id.selectPhotoRL);
        // Index 0 puts the face view beneath the other children of the layout, so they draw over
        // it.
        selectPhotoRL.addView(selectFaceView, 0);

        faceLoadingLL = (LinearLayout) findViewById(R.id.faceLoadingLL);
        loaderIV = (ImageView) findViewById(R.id.loaderIV);
        faceLoadingIV = (ImageView) findViewById(R.id.faceLoadingIV);
        // Photo selection is shown and the loading panel hidden until a face is tapped.
        selectPhotoRL.setVisibility(View.VISIBLE);
        faceLoadingLL.setVisibility(View.GONE);

        // hintTV shows the search message, and hintTV2 the message used when the server returns no
        // ids.
        hintTV = (AutoTypeTextView) findViewById(R.id.hintTV);
        hintTV2 = (AutoTypeTextView) findViewById(R.id.hint2TV);
    }

    /**
     * Изменяем строку для того, чтобы анимация напечатина нормально работала
     *
     * @param str - строка
     * @param max - максимальное колтчество символов
     * @return строка необходимой длины (пробелов до нужной длины)
     */
    public String setNeedSizeString(String str, Integer max) {
        // Longer text is cut to max characters, then spaces are added until the length is max + 1,
        // e.g. "abc" with max 3 becomes "abc " of four characters; both hints here use max 75 and
        // come out 76 characters long.
        if (str.length() > max) str = str.substring(0, max);

        while (str.length() < max + 1) {
            str += " ";
        }

        return str;
    }

    /**
     * Holds the photo at two sizes: the screen-sized copy is drawn and searched for faces, the
     * original is cropped, and aspectRatio maps coordinates between them.
     */
    private class SelectFaceView extends View {
        Bitmap myBitmap, //Исходный битмап
                displaySizeBitmap; //Битмап равный по размеру экрану

        private int imageWidth, imageHeight;
        private int numberOfFace = 5;
        private SparseArray<Face> myFace;
        private final int width,
                height;
        /**
         * Coordinates of the last ACTION_DOWN, kept because the click callback carries no
         * position.
         */
        private float[] lastTouchDownXY = new float[2];
        /**
         * Original height over shown height, e.g. a photo 3000 px tall shown 1620 px tall gives
         * about 1.85, so a face at y = 100 on screen lies near y = 185 in the original.
         */
        private Float aspectRatio = 1f;
        private float faceWidth, faceHeight;
        int numberOfFaceDetected;


        public SelectFaceView(Context context, Bitmap bitmap) {
            super(context);
            myBitmap = bitmap;

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;

            // Detection, drawing and tap hit-testing all work in the coordinates of this
            // screen-sized bitmap.
            displaySizeBitmap = scaleBitmapAndKeepRation(bitmap, width, height);

            aspectRatio = (float) myBitmap.getHeight() / (float) displaySizeBitmap.getHeight();

            L.d("display height = " + height + " width = " + width);
            L.d("displaySizeBitmap h = " + displaySizeBitmap.getHeight() + " myBitmap = " + myBitmap.getHeight());
            L.d("displaySizeBitmap w = " + displaySizeBitmap.getWidth() + " myBitmap = " + myBitmap.getWidth());

            //Битмап в палитре rgb 565
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            imageWidth = displaySizeBitmap.getWidth();

            imageHeight = displaySizeBitmap.getHeight();

            if (myFaceDetect == null) //Находим лица
                myFaceDetect = new FaceDetector.Builder(context).setMode(FaceDetector.ACCURATE_MODE).setTrackingEnabled(false).setLandmarkType(FaceDetector.ALL_LANDMARKS).build();

            // Faces are detected once, here; onDraw and the click handler reuse this result and
            // the cached count.
            Frame frame = new Frame.Builder().setBitmap(displaySizeBitmap).build();
            myFace = myFaceDetect.detect(frame);

            L.d("myFace.size() = " + myFace.size());
            numberOfFaceDetected = myFace.size();
            // The touch listener records the point and the click listener consumes it, so both are
            // needed for a face to be picked.
            setOnTouchListener(touchListener);
            setOnClickListener(clickListener);
        }

        // Метод масштабирует битмап с сохранением рации.
        public Bitmap scaleBitmapAndKeepRation(Bitmap TargetBmp, int reqWidthInPixels, int reqHeightInPixels) {
            Matrix m = new Matrix();
            // ScaleToFit.CENTER scales the whole photo by one factor so that it fits inside the
            // screen rectangle, e.g. a 2000x3000 photo on a 1080x1920 screen scales by 0.54 to
            // 1080x1620.
            m.setRectToRect(new RectF(0, 0, TargetBmp.getWidth(), TargetBmp.getHeight()), new RectF(0, 0, reqWidthInPixels, reqHeightInPixels), Matrix.ScaleToFit.CENTER);
            Bitmap scaledBitmap = Bitmap.createBitmap(TargetBmp, 0, 0, TargetBmp.getWidth(), TargetBmp.getHeight(), m, true);

            L.d("scaledBitmap.getHeight() = " + scaledBitmap.getHeight() + " targetBmp.getHeight() = " + TargetBmp.getHeight() + " reqHeightInPixels = " + reqHeightInPixels);
            L.d("scaledBitmap.getWidth() = " + scaledBitmap.getWidth() + " targetBmp.getWidth() = " + TargetBmp.getWidth() + " reqWidthInPixels = " + reqWidthInPixels);
            // When height limits the fit, the result is narrower than the screen, e.g. 1000x3000
            // on 1080x1920 scales by 0.64 to 640x1920; the original is then copied at full size
            // and aspectRatio becomes 1.
            if (reqWidthInPixels > scaledBitmap.getWidth()) {
                // Масштабированная картинка уже экрана — берём исходную
                scaledBitmap = TargetBmp.copy(Bitmap.Config.RGB_565, false);
            } else {
                // Both branches return an immutable RGB_565 copy.
                scaledBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
            }

            return scaledBitmap;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Paints a black backdrop over the whole screen, the photo at the top-left corner and
            // a green outline on each face.
            Paint rect_paint = new Paint();

            rect_paint.setStyle(Paint.Style.FILL);  // Закрашиваем область
            rect_paint.setColor(Color.rgb(0, 0, 0)); // Black Color

            canvas.drawRect(0, 0, width, height, rect_paint);// Рисуем черный фон

            canvas.drawBitmap(displaySizeBitmap, 0, 0, null); //Рисуем bitmap
            Paint myPaint = new Paint();
            myPaint.setColor(Color.GREEN);
            myPaint.setStyle(Paint.Style.STROKE);
            myPaint.setStrokeWidth(3);

            L.d("myFace.size() = " + myFace.size());
            for (int i = 0; i < numberOfFaceDetected; i++) {

                Face face = myFace.valueAt(i);
                PointF myMidPoint = face.getPosition();
                L.d("face x = " + myMidPoint.x);
                L.d("face y = " + myMidPoint.y);
                faceWidth = face.getWidth();
                faceHeight = face.getHeight();

                // getPosition gives the top-left corner of the face box, so the rectangle spans
                // from it by the face's width and height, in screen-bitmap coordinates.
                canvas.drawRect((int) myMidPoint.x, (int) myMidPoint.y, (int) (myMidPoint.x + faceWidth), (int) (myMidPoint.y + faceHeight), myPaint);
            }
        }


        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    lastTouchDownXY[0] = event.getX();
                    lastTouchDownXY[1] = event.getY();
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs and fires clickListener.
                return false;
            }
        };

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Определяем выбранное лицо по последней точке касания
                float x = lastTouchDownXY[0];
                float y = lastTouchDownXY[1];
                // The tap point is in view coordinates, which match the screen-sized bitmap drawn
                // at 0,0.
                L.d("onLongClick: x = " + x + ", y = " + y + " numberOfFaceDetected = " + numberOfFaceDetected);
                // The first face whose box strictly contains the point is taken; a tap on an edge
                // or outside every box does nothing.
                for (int i = 0; i < numberOfFaceDetected; i++) {
                    Face face = myFace.valueAt(i);
                    PointF myMidPoint = face.getPosition();

                    faceWidth = face.getWidth();
                    faceHeight = face.getHeight();
                    if (myMidPoint.x < x && myMidPoint.y < y && myMidPoint.x + faceWidth > x && (int) (myMidPoint.y + faceHeight) > y) {
                        L.d("face onLongClick: x = " + x + ", y = " + y);
                        // The face box is scaled back to the original photo with aspectRatio
                        // before cropping.
                        Integer x_point = (int) (myMidPoint.x * aspectRatio),
                                y_point = (int) (myMidPoint.y * aspectRatio),
                                x_diff = 0, y_diff = 0;
                        // A face partly past the left or top edge has a negative position; the
                        // corner is clamped to 0 and the overhang shortens the size, e.g. x = -20
                        // with width 200 becomes x = 0, width 180.
                        if (x_point < 0) {
                            x_diff = x_point;
                            x_point = 0;
                        }
                        if (y_point < 0) {
                            y_diff = y_point;
                            y_point = 0;
                        }
                        Integer width_point = (int) (faceWidth * aspectRatio) + x_diff;
                        // The crop is also trimmed at the right and bottom edges of the original
                        // photo.
                        if (x_point + width_point > myBitmap.getWidth()) {
                            width_point = myBitmap.getWidth() - x_point;
                        }
                        Integer height_point = (int) (faceHeight * aspectRatio) + y_diff;
                        if (y_point + height_point > myBitmap.getHeight()) {
                            height_point = myBitmap.getHeight() - y_point;
                        }
                        Bitmap dstBmp = Bitmap.createBitmap(myBitmap, x_point, y_point, width_point, height_point);


                        // Only one face is sent per click; the loop stops after it.
                        findFace(dstBmp);
                        break;
                    }
                }
            }
        };

        private void findFace(final Bitmap bitmap) {
            // Hides the photo and shows the loading panel with the crop and an animated hint.
            selectPhotoRL.setVisibility(View.GONE);
            faceLoadingLL.setVisibility(View.VISIBLE);
            hintTV.setDecryptionSpeed(1);
            hintTV.animateDecryption(setNeedSizeString("Подождите немного, идет поиск...", 75));
            ((AnimationDrawable) loaderIV.getBackground()).start();
            faceLoadingIV.setImageBitmap(bitmap);

            try {
                // The crop is written under a fixed name in an app cache subfolder, falling back
                // to the cache folder itself when the subfolder cannot be made; each search
                // overwrites the previous file.
                String root = getBaseContext().getCacheDir().getPath();
                File myDir = new File(root + "/PhysicsSketchpad");

                if (!myDir.exists()) {
                    if (!myDir.mkdirs()) {
                        myDir = getBaseContext().getCacheDir();
                    }
                }

                L.d("dir.exists");
                String fname = "findFaceImage.jpg";
                File file = new File(myDir, fname);

                FileOutputStream fOut = new FileOutputStream(file);
                // JPEG at quality 85; the stream is flushed and closed before the file is handed
                // to the upload.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                fOut.flush();
                fOut.close();

                // The server answer comes back through this listener; only success changes the
                // screen.
                RestService.findFace(new RestService.OnServerTextListener() {

                    @Override
                    public void success(String response) {
                        try {
                            L.d("findFace text = " + response);

                            JSONObject fromServer = new JSONObject(response);
                            // Without "ids" the loader is hidden, the second hint is shown and the
                            // screen stays open.
                            if (fromServer.has("ids")) {
                                String idsText = fromServer.getString("ids");
                                // The ids text has its double brackets and line breaks removed and
                                // is split on whitespace, e.g. "[[123 456]]" gives {"123", "456"}.
                                idsText = idsText.replace("[[", "");
                                idsText = idsText.replace("]]", "");
                                idsText = idsText.replace("\n", "");
                                idsText = idsText.replace("\r", "");
                                L.d("findFace idsText = " + idsText);
                                uIds = idsText.split("\\s+");
                                L.d("findFace uIds = " + uIds);

                                // finish removes this screen from the back stack; uIds and
                                // selectedFace are static and are set before
                                // ResultFindFaceActivity's onCreate reads them.
                                finish();
                                ResultFindFaceActivity.selectedFace = bitmap;
                                Intent intent = new Intent(getActivity(), ResultFindFaceActivity.class);
                                startActivity(intent);
                            } else {
                                loaderIV.setVisibility(View.GONE);
                                hintTV.setVisibility(View.GONE);
                                hintTV2.setVisibility(View.VISIBLE);
                                hintTV2.setDecryptionSpeed(1);
                                hintTV2.animateDecryption(setNeedSizeString("Поиски закончились. Если у вас есть подписка, то завтра появятся новые.", 75));
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure() {

                    }
                }, file);

            } catch (Exception e) {
                // Failures in writing the file or starting the upload are only printed, and the
                // loading panel stays.
                e.printStackTrace();
            }

        }
    }

}
