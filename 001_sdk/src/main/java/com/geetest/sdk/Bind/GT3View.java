/*
 * Animates a green check mark, drawing its stroke from nothing to complete over 600 ms, and then
 * calls its listener. playAnimation drives a progress value from 0 to 1, and each update
 * invalidates the view. onDraw rebuilds the tick path for the current size and draws only the
 * first progress fraction of its length. The stroke width scales with the smaller side of the
 * view.
 */
package com.geetest.sdk.Bind;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a green tick progressively, then tells the listener the animation is done.
 */
public class GT3View extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private final Path part = new Path();
    private float progress = 0f;
    private GT3ViewListener listener;

    public GT3View(Context context) {
        super(context);
        init();
    }

    public GT3View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setColor(0xFF4CAF50);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setGtListener(GT3ViewListener listener) {
        this.listener = listener;
    }

    public void playAnimation() {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // progress is the animator's current fraction; nothing is drawn until it rises
                // above 0.
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Setting it to 1 here makes the full tick show even when the last update fell
                // short of 1.
                progress = 1f;
                invalidate();
                // Read here: the listener is usually set after playAnimation().
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        if (w == 0 || h == 0 || progress <= 0f) {
            return;
        }
        // For example, a 100 by 60 view gets a stroke 6 px wide.
        paint.setStrokeWidth(Math.min(w, h) / 10f);
        tick.reset();
        // The points are fractions of the width and height, so the tick scales and stretches with
        // the view.
        tick.moveTo(w * 0.2f, h * 0.52f);
        tick.lineTo(w * 0.42f, h * 0.72f);
        tick.lineTo(w * 0.8f, h * 0.3f);
        // The tick is one contour, so its length is the whole stroke.
        PathMeasure measure = new PathMeasure(tick, false);
        part.reset();
        // For example, at progress 0.5 only the first half of the two strokes' combined length is
        // drawn.
        measure.getSegment(0, measure.getLength() * progress, part, true);
        canvas.drawPath(part, paint);
    }

    public interface GT3ViewListener {
        void onSuccess();
    }
}
