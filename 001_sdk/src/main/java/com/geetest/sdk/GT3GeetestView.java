/*
 * Draws a status icon sized to the view. Each public show method stores a state and invalidates.
 * onDraw then takes the colour from COLORS by state and draws a filled circle, a ring, a
 * three-quarter arc or a rotated square. In the rotation state the angle is read from the
 * GtListener on each draw, so the square turns only when the view is invalidated again.
 */
package com.geetest.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Small status icon of the verification button; each state draws its own plain shape.
 */
public class GT3GeetestView extends View {

    /**
     * The state values double as indexes into COLORS, so they must stay in 0–7 and keep its order.
     */
    private static final int DEFAULT = 0, READY = 1, CLICKABLE = 2, ANALYSING = 3,
            WAITING = 4, SUCCESS = 5, FAILURE = 6, ROTATION = 7;
    // Grey, blue ring, blue, orange, yellow, green, red, blue; indexed by state.
    private static final int[] COLORS = {0xFFBDBDBD, 0xFF3973FF, 0xFF3973FF, 0xFFFF9800,
            0xFFFFC107, 0xFF4CAF50, 0xFFF44336, 0xFF3973FF};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int state = DEFAULT;
    private GtListener listener;

    public GT3GeetestView(Context context) {
        super(context);
    }

    public GT3GeetestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showDefault() { setState(DEFAULT); }
    public void showReady() { setState(READY); }
    public void showClickable() { setState(CLICKABLE); }
    public void showAnalysing() { setState(ANALYSING); }
    public void showWaiting() { setState(WAITING); }
    public void showSuccess() { setState(SUCCESS); }
    public void showFailure() { setState(FAILURE); }
    public void showRotation() { setState(ROTATION); }

    private void setState(int state) {
        this.state = state;
        invalidate();
    }

    public void setGtListener(GtListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is 80% of the smaller half-side: a 100×60 view gives cx 50, cy 30, r 24 and a
        // stroke width of 6.
        float r = Math.min(cx, cy) * 0.8f;
        paint.setStrokeWidth(r / 4);
        // Only READY and ANALYSING are stroked; every other state fills its shape.
        boolean outline = state == READY || state == ANALYSING;
        paint.setStyle(outline ? Paint.Style.STROKE : Paint.Style.FILL);
        paint.setColor(COLORS[state]);
        if (state == ANALYSING) {
            rect.set(cx - r * 0.85f, cy - r * 0.85f, cx + r * 0.85f, cy + r * 0.85f);
            // Starts at the top (-90°) and sweeps 270° clockwise, leaving a quarter gap.
            canvas.drawArc(rect, -90, 270, false, paint);
        } else if (state == ROTATION) {
            // save and restore keep the rotation from carrying over to later drawing on this
            // canvas.
            canvas.save();
            canvas.rotate(listener != null ? listener.getAngle() : 0f, cx, cy);
            canvas.drawRect(cx - r * 0.7f, cy - r * 0.7f, cx + r * 0.7f, cy + r * 0.7f, paint);
            canvas.restore();
        } else {
            canvas.drawCircle(cx, cy, state == READY ? r * 0.85f : r, paint);
        }
    }

    public interface GtListener {
        float getAngle();
    }
}
