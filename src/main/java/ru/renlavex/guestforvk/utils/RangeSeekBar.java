/*
 * Keeps the selection as two fractions, normalizedMin ≤ normalizedMax, both within 0..1.
 * toNormalized and toValue convert between these fractions and the caller's number type. toScreen
 * converts fractions to x pixels on a track inset by thumbRadius. A touch moves one fraction,
 * redraws and reports the values; the setters clamp against the other thumb but notify nobody.
 */
package ru.renlavex.guestforvk.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that pick a range between min and max; the thumb nearest to a touch
 * follows the finger.
 */
public class RangeSeekBar<T extends Number> extends View {
    /**
     * The runtime class of absoluteMin decides which boxed type toValue returns.
     */
    private final T absoluteMin, absoluteMax;
    private double normalizedMin = 0d, normalizedMax = 1d;
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener<T> listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius in pixels: 12dp times the density, for example 36px at density 3. The track is inset
     * by this on both ends so thumbs at 0 or 1 stay fully visible.
     */
    private final float thumbRadius;

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.absoluteMax = absoluteMax;
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
        // Three radii leave room for a whole thumb circle around the centre line.
        setMinimumHeight((int) (thumbRadius * 3));
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // A value past the range is first clamped to 0..1 by toNormalized, then capped at the max
        // thumb so the thumbs never cross.
        normalizedMin = Math.min(toNormalized(value), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(toNormalized(value), normalizedMin);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws a grey full track, then the blue selected segment between the thumbs, then both
        // thumbs at the same y.
        float y = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(Color.rgb(74, 118, 168));
        canvas.drawLine(toScreen(normalizedMin), y, toScreen(normalizedMax), y, paint);
        canvas.drawCircle(toScreen(normalizedMin), y, thumbRadius, paint);
        canvas.drawCircle(toScreen(normalizedMax), y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Maps the touch x back to a fraction. With width 300 and radius 30, x=150 gives 120/240 =
        // 0.5, and x=10 gives a negative value that is clamped to 0.
        double touched = Math.max(0d, Math.min(1d, (event.getX() - thumbRadius) / (getWidth() - 2 * thumbRadius)));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Picks the nearer thumb. When both thumbs coincide the distances are equal, so a
                // touch left of them takes min and any other takes max, letting them separate
                // either way.
                draggingMin = Math.abs(touched - normalizedMin) < Math.abs(touched - normalizedMax)
                        || (normalizedMin == normalizedMax && touched < normalizedMin);
                // Keeps a scrolling parent such as the pager from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (draggingMin) {
                    // The dragged thumb stops at the other one, never passing it.
                    normalizedMin = Math.min(touched, normalizedMax);
                } else {
                    normalizedMax = Math.max(touched, normalizedMin);
                }
                invalidate();
                if (listener != null) {
                    // Fires on down, on every move and on up, so the listener gets many calls per
                    // gesture.
                    listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
                }
                return true;
            default:
                // Other actions, such as cancel, get the default View handling and leave the
                // selection as it is.
                return super.onTouchEvent(event);
        }
    }

    private float toScreen(double normalized) {
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalized(T value) {
        double range = absoluteMax.doubleValue() - absoluteMin.doubleValue();
        // When min equals max every value maps to 0, which avoids dividing by zero.
        return range == 0 ? 0d : Math.max(0d, Math.min(1d, (value.doubleValue() - absoluteMin.doubleValue()) / range));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        // For example, min 18, max 60 and fraction 0.5 give 39.0, returned as Integer 39.
        double value = absoluteMin.doubleValue() + normalized * (absoluteMax.doubleValue() - absoluteMin.doubleValue());
        // Integer and Long are rounded and Float is narrowed; any other type is returned as a
        // Double.
        if (absoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        } else if (absoluteMin instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (absoluteMin instanceof Float) {
            return (T) Float.valueOf((float) value);
        }
        return (T) Double.valueOf(value);
    }
}
