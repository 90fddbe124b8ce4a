/*
 * Moves every child of a root view into this full-size layer, so that each touch reaches its
 * dispatchTouchEvent first. A down event starts a touch in ActivityViewTracker and an up event
 * records it. The event is then passed on unchanged.
 */
package com.geetest.sdk;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Layer placed between a root view and its children so that every touch passes through it
 * and can be reported to ActivityViewTracker.
 */
public class GT3CoverFrameLayout extends FrameLayout {

    public GT3CoverFrameLayout(Activity activity, ViewGroup root) {
        super(activity);
        // Move the root's children into this layer, keeping their LayoutParams.
        while (root.getChildCount() > 0) {
            // Index 0 is always read because each removal shifts the rest down, so the children
            // keep their order.
            View child = root.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            root.removeViewAt(0);
            if (params != null) {
                addView(child, params);
            } else {
                addView(child);
            }
        }
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN and ACTION_UP are reported; moves, cancels and extra-pointer events
        // pass through unrecorded.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            ActivityViewTracker.getInstance().startTouch(ev);
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            ActivityViewTracker.getInstance().recordTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
