/*
 * Keeps the selection as two fractions of the bar and converts only at the edges. toFraction maps
 * a value into 0 to 1, and toX maps a fraction onto the pixels between end margins of one thumb
 * radius each. toValue maps a fraction back to the absolute range, rounding when the minimum is an
 * Integer. onTouchEvent moves a fraction and reports both ends to the listener on every down and
 * move, while onDraw paints from the same fractions.
 */
package com.renrenor.batamciti.utility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar with two thumbs that select a range between an absolute minimum and maximum.
 * It starts at the full range; a touch drags the nearer thumb, and the thumbs cannot cross.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMin;
    /**
     * The absolute ends are stored as doubles, so every Number type shares one arithmetic path.
     */
    private final double min, max;
    // Selected values as fractions of the bar, 0 to 1.
    private double selMin = 0, selMax = 1;
    // 0 none, 1 the lower thumb, 2 the upper thumb.
    private int dragged = 0;
    /**
     * Thumb radius in pixels: 12 scaled by screen density. It also sets the end margins, the track
     * thickness (a third of it) and the preferred size.
     */
    private final float radius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        this.min = absoluteMin.doubleValue();
        this.max = absoluteMax.doubleValue();
        this.radius = 12 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Moves the lower thumb (kept at or below the upper one) without notifying the listener.
     */
    public void setSelectedMinValue(T value) {
        // Clamped to the range 0 to selMax. Example: range 0 to 200 and value 50 give 0.25; a
        // value past either end pins to that end.
        selMin = Math.max(0, Math.min(selMax, toFraction(value.doubleValue())));
        invalidate();
    }

    private double toFraction(double value) {
        // A zero-width range maps every value to 0, so nothing divides by zero.
        return max == min ? 0 : (value - min) / (max - min);
    }

    @SuppressWarnings("unchecked")
    private T toValue(double fraction) {
        double v = min + fraction * (max - min);
        // Integer ranges round to the nearest whole value: range 0 to 10 at fraction 0.26 gives
        // 2.6, reported as 3.
        if (absoluteMin instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
        return (T) Double.valueOf(v);
    }

    private float toX(double fraction) {
        // Example: width 300 px, radius 24 px and fraction 0.5 give 24 + 0.5 * 252 = 150.
        return (float) (radius + fraction * (getWidth() - 2 * radius));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit the bar asks for 16 radii; otherwise it takes the width offered.
        // Height is three radii, cut down when the parent sets a smaller limit.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (radius * 16) : MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (radius * 3);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(radius / 3);
        paint.setColor(Color.LTGRAY);
        // The grey track runs between the thumb centres at fractions 0 and 1; the coloured segment
        // drawn next spans the selection.
        canvas.drawLine(radius, y, getWidth() - radius, y, paint);
        paint.setColor(0xFF33B5E5);
        canvas.drawLine(toX(selMin), y, toX(selMax), y, paint);
        canvas.drawCircle(toX(selMin), y, radius, paint);
        canvas.drawCircle(toX(selMax), y, radius, paint);
        // The white inner discs, half a radius wide, are drawn last so they sit on top of the
        // coloured thumbs.
        paint.setColor(Color.WHITE);
        canvas.drawCircle(toX(selMin), y, radius / 2, paint);
        canvas.drawCircle(toX(selMax), y, radius / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A bar no wider than two radii leaves no track width to divide by, so touches are
        // ignored.
        if (!isEnabled() || getWidth() <= 2 * radius) return false;
        // The touch x maps to a fraction with the same margins as toX, clamped so that a drag past
        // either end pins the thumb there.
        double fraction = Math.max(0, Math.min(1, (event.getX() - radius) / (getWidth() - 2 * radius)));
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The nearer thumb; when both sit on one spot, the side of the touch decides.
            double dMin = Math.abs(fraction - selMin), dMax = Math.abs(fraction - selMax);
            // Example: both thumbs at 0.5 and a touch at 0.3 give equal distances, and the touch
            // is to the left, so the lower thumb moves.
            dragged = dMin < dMax || (dMin == dMax && fraction < selMin) ? 1 : 2;
            // Stops a scrolling parent from taking over the gesture once a drag starts.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            // fall through: the thumb jumps to the touch
        case MotionEvent.ACTION_MOVE:
            // Each thumb stops at the other, which keeps selMin at or below selMax.
            if (dragged == 1) selMin = Math.min(fraction, selMax);
            else if (dragged == 2) selMax = Math.max(fraction, selMin);
            invalidate();
            // The listener hears every step of a drag, not only its end; setSelectedMinValue never
            // reaches this path.
            if (listener != null && dragged != 0)
                listener.onRangeSeekBarValuesChanged(this, toValue(selMin), toValue(selMax));
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Ends the drag, so a later move without a new down changes nothing.
            dragged = 0;
            return true;
        }
        // Other actions are consumed as well.
        return true;
    }
}
