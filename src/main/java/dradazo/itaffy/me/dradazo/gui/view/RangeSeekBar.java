/*
 * A seek bar with two thumbs that select a range between an absolute minimum and maximum. Values
 * keep the type of the bounds (Integer, Long, Float or Double). The listener hears of a change
 * when a thumb is let go, and during the drag when notifyWhileDragging is set.
 */
package dradazo.itaffy.me.dradazo.gui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar<T extends Number> extends View {
    /**
     * Values held in pressedThumb; NO_THUMB means no drag is in progress, so MOVE, UP and CANCEL
     * events do nothing.
     */
    private static final int MIN_THUMB = 0, MAX_THUMB = 1, NO_THUMB = -1;

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * Kept for its runtime type, which denormalize uses to report values as Integer, Long, Float
     * or Double.
     */
    private final T absoluteMinValue;
    /**
     * Bounds as doubles; when they are equal, normalize returns 0 for every value instead of
     * dividing by zero.
     */
    private final double absMin, absMax;
    // Selected values as fractions of the bar, 0 to 1.
    private double normalizedMin = 0d, normalizedMax = 1d;
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener<T> listener;
    private int pressedThumb = NO_THUMB;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius, lineHeight;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        absMin = absoluteMinValue.doubleValue();
        absMax = absoluteMaxValue.doubleValue();
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        lineHeight = 4 * density;
    }

    /**
     * The min thumb never passes the max one: with max at 0.5 on a 0..100 bar, setting 80 leaves
     * min at 0.5.
     */
    public void setSelectedMinValue(T value) {
        normalizedMin = Math.min(normalize(value), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(normalize(value), normalizedMin);
        invalidate();
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double normalize(T value) {
        // Out-of-range values are clamped: bounds 10..20 map 15 to 0.5 and 25 to 1.
        return absMax == absMin ? 0d : clamp((value.doubleValue() - absMin) / (absMax - absMin));
    }

    private static double clamp(double value) {
        return Math.max(0d, Math.min(1d, value));
    }

    @SuppressWarnings("unchecked")
    private T denormalize(double normalized) {
        // Integer bounds 0..100 and normalized 0.333 give 33.3, rounded to 33.
        double v = absMin + normalized * (absMax - absMin);
        Object value;
        if (absoluteMinValue instanceof Integer) {
            value = (int) Math.round(v);
        } else if (absoluteMinValue instanceof Long) {
            value = Math.round(v);
        } else if (absoluteMinValue instanceof Float) {
            value = (float) v;
        } else {
            value = v;
        }
        return (T) value;
    }

    private float toX(double normalized) {
        // Thumb centres are inset by one radius so a thumb at 0 or 1 stays inside the view: width
        // 200, radius 12 and 0.5 give 12 + 0.5 * 176 = 100.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a width limit the bar asks for 16 thumb radii; the height is always 3 radii,
        // enough for a thumb.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (thumbRadius * 16) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (thumbRadius * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(Color.LTGRAY);
        // Grey track over the whole travel, then the blue span between the two thumbs on top of
        // it.
        canvas.drawRect(thumbRadius, y - lineHeight / 2, getWidth() - thumbRadius, y + lineHeight / 2, paint);
        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        canvas.drawRect(toX(normalizedMin), y - lineHeight / 2, toX(normalizedMax), y + lineHeight / 2, paint);
        drawThumb(canvas, toX(normalizedMin), y, pressedThumb == MIN_THUMB);
        drawThumb(canvas, toX(normalizedMax), y, pressedThumb == MAX_THUMB);
    }

    private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
        paint.setColor(pressed ? Color.rgb(0x0D, 0x47, 0xA1) : Color.rgb(0x21, 0x96, 0xF3));
        canvas.drawCircle(x, y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toMin = Math.abs(x - toX(normalizedMin));
                float toMax = Math.abs(x - toX(normalizedMax));
                // A touch more than a thumb's diameter from both thumbs is not claimed, so the
                // rest of that gesture is not delivered here.
                if (Math.min(toMin, toMax) > thumbRadius * 2) {
                    return false;
                }
                // Both thumbs at the right end: the min thumb is the one that can move.
                pressedThumb = toMin < toMax || (toMin == toMax && normalizedMin == 1d) ? MIN_THUMB : MAX_THUMB;
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking the drag over.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The pressed thumb jumps to the touch point at once.
                trackTouch(x);
                break;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != NO_THUMB) {
                    trackTouch(x);
                    if (notifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != NO_THUMB) {
                    // The release position is applied before the thumb is cleared; the listener
                    // hears once per drag whether or not it also heard during it.
                    trackTouch(x);
                    pressedThumb = NO_THUMB;
                    invalidate();
                    notifyListener();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void trackTouch(float x) {
        // Inverse of toX; a touch beyond either end clamps to 0 or 1.
        double normalized = clamp((x - thumbRadius) / (getWidth() - 2 * thumbRadius));
        if (pressedThumb == MIN_THUMB) {
            // Thumbs never cross: dragging the min thumb past the max one stops it at the max.
            normalizedMin = Math.min(normalized, normalizedMax);
        } else {
            normalizedMax = Math.max(normalized, normalizedMin);
        }
        invalidate();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, denormalize(normalizedMin), denormalize(normalizedMax));
        }
    }
}
