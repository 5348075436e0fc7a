// Stand-in for the AutoTypeTextView library (not served by any registry here): a TextView that
// types a text out one character per step on the main looper and ends showing it whole.
// Decryption speed is the step delay in units of 15 ms (1 = fastest). A new animation, or any
// outside setText, cancels the running one.
package com.dragankrstic.autotypetextview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoTypeTextView extends TextView {
    private static final int STEP_MS = 15;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int speed = 1;
    private String target = "";
    private int shown;
    private boolean typing;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            shown += Character.charCount(target.codePointAt(shown));
            show(target.substring(0, shown));
            if (shown < target.length()) handler.postDelayed(this, (long) STEP_MS * speed);
        }
    };

    public AutoTypeTextView(Context context) { super(context); }

    public AutoTypeTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    public AutoTypeTextView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public void setDecryptionSpeed(int speed) {
        this.speed = Math.max(1, speed);
    }

    public void animateDecryption(String text) {
        handler.removeCallbacks(step);
        target = text == null ? "" : text;
        shown = 0;
        show("");
        if (!target.isEmpty()) handler.post(step);
    }

    private void show(CharSequence text) {
        typing = true;
        setText(text);
        typing = false;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // handler is still null while TextView's constructor sets the XML text.
        if (!typing && handler != null) handler.removeCallbacks(step);
        super.setText(text, type);
    }
}
