/*
 * Captures touch data from the foreground activity through one shared instance registered for
 * activity lifecycle callbacks. On resume it keeps a weak reference to the activity, flattens the
 * decor view tree into leaf views and may build a GT3CoverFrameLayout over the root. startTouch
 * and recordTouch hit-test a MotionEvent against those views. startTouch resets the shared map and
 * start time, and recordTouch then appends one record with rounded raw coordinates, elapsed
 * milliseconds and the hit view's layout. getRecords returns the records as text, and pausing or
 * disable clears them.
 */
package com.geetest.sdk;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.geetest.sdk.Bind.GT3Log;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityViewTracker  implements Application.ActivityLifecycleCallbacks {
    private final String tag = this.getClass().getSimpleName();

    /**
     * Held weakly so the long-lived singleton does not keep a finished activity reachable. The
     * touch methods call get on it directly, so onActivityResumed must have run first.
     */
    private WeakReference activityRef = null;

    private List<View> views = new ArrayList<View>();
    private Map infoMap = new HashMap();

    private static volatile ActivityViewTracker instance;

    /**
     * Set false by onActivityPaused and disable and true only by enable, so a resume after a pause
     * collects no views until enable is called.
     */
    private boolean enabled = true;
    /**
     * Lazily creates the single instance. The private constructor makes this the only way to
     * obtain one.
     */
    public static synchronized ActivityViewTracker getInstance() {
        if (instance == null) {
            synchronized (ActivityViewTracker.class) {
                if (instance == null) {
                    instance = new ActivityViewTracker();
                }
            }
        }
        return instance;
    }

    private ActivityViewTracker() {
    }

    private GT3CoverFrameLayout createCoverLayout(ViewGroup viewGroup) {
        if (activityRef.get() == null)
            return null;
        return new GT3CoverFrameLayout((Activity) activityRef.get(), viewGroup);
    }

    // Recursively collects all leaf views below the given view
    private void collectViews(View view) {
        // Checked on each recursive call. Only non-ViewGroup views are added, in depth-first
        // order, which is the order findTouchedView tests them in.
        if (!enabled)
            return;
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                collectViews(viewGroup.getChildAt(i));
            }
        }
        else {
            if (enabled &&views!=null)
                views.add(view);

        }
    }

    /**
     * Set by startTouch. For example, a start at 1000 ms and a record at 1250 ms give an elapsed
     * value of 250.
     */
    private long touchStartTime;

    public View recordTouch(MotionEvent event) {
        if (activityRef.get() == null) {
            GT3Log.show(tag, "activityRefer.get() == null");
            return null;
        }
        View touchedView = findTouchedView(event);
        GT3Log.show(tag, touchedView == null ? "view is null" : touchedView.toString());
        // At most 20 records are kept; later touches are still hit-tested and returned but not
        // stored. Raw coordinates round half up, so 123.5 and 10.4 give "124,10" before the
        // elapsed time.
        if (touchedView != null&&enabled&&records.size()<20) {
            infoMap.put("",new BigDecimal(event.getRawX()).setScale(0,BigDecimal.ROUND_HALF_UP)+","+new BigDecimal(event.getRawY()).setScale(0,BigDecimal.ROUND_HALF_UP)+","+(System.currentTimeMillis()-touchStartTime));
            infoMap.put("",describeView(touchedView, event));
            records.add(infoMap.toString());
        }
        return touchedView;
    }

    public View startTouch(MotionEvent event) {
        if (activityRef.get() == null) {
            GT3Log.show(tag, "activityRefer.get() == null");
            return null;
        }
        View touchedView = findTouchedView(event);
        GT3Log.show(tag, touchedView == null ? "view is null" : touchedView.toString());
        if (touchedView != null&&enabled) {
            infoMap.clear();
            touchStartTime = System.currentTimeMillis();
            infoMap.put("",new BigDecimal(event.getRawX()).setScale(0,BigDecimal.ROUND_HALF_UP)+","+new BigDecimal(event.getRawY()).setScale(0,BigDecimal.ROUND_HALF_UP)+","+0);

        }
        return touchedView;
    }

    private View findTouchedView(MotionEvent event) {
        try {
            View touchedView = null;
            boolean contains;
            int[] location = new int[2];
            if (views == null) {
                GT3Log.show(tag, "viewsReference is null");
                return null;
            } else if (views.size() == 0) {
                GT3Log.show(tag, "viewsReference.get() == null is null");
                return null;
            }

            // Takes the first shown view in list order whose visible screen rectangle contains the
            // event's x and y. Any exception is logged and yields null.
            for (View view : views) {
                if (view != null && view.isShown()) {
                    view.getLocationOnScreen(location);
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);

                    contains = rect.contains((int) event.getX(), (int) event.getY());
                    GT3Log.show(tag, "contains: " + contains);
                    if (contains) {
                        touchedView = view;
                        break;
                    }
                }

            }
            return touchedView;
        } catch (Exception e) {
            GT3Log.show(tag, e.toString());
        }
        return null;
    }

    /**
     * For example, a 1080x200 view with no id at the top-left gives "-1,0/1080/200/0,1080/200".
     */
    private String describeView(View view, MotionEvent event) {
        StringBuilder sb = new StringBuilder();

        sb.append(view.getId()).append(",");
        sb.append(view.getTop())
                .append("/")
                .append(view.getRight())
                .append("/")
                .append(view.getBottom())
                .append("/")
                .append(view.getLeft())
                .append(",");
        sb.append(view.getWidth())
                .append("/").append(view.getHeight());
        return sb.toString();
    }

    private final List<String> records = new ArrayList<>();
    public String getRecords() {
        if (records.toString() == null)
            return null;
        GT3Log.show(tag, "list: " + records.toString());
        return records.toString();
    }

    /**
     * Views are rebuilt only by the next onActivityResumed, not by enable.
     */
    public void disable(){
        records.clear();
        enabled = false;
        if (views!=null)
            views.clear();
    }
    public void enable(){
        enabled = true;
    }
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    private int thirdScreenHeight = 0;

    @Override
    public void onActivityResumed(Activity activity) {
        // Replaces the view list and reference and drops earlier records, so records never mix
        // activities.
        activityRef = new WeakReference<>(activity);
        views = new ArrayList<>();
        View decorView = activity.getWindow().getDecorView();
        if (views!=null)
            views.clear();
        records.clear();
        GT3Log.show("GT3CallBacks", "onActivityResumed," + activityRef.get().toString());
        collectViews(decorView);
        Display display = activity.getWindowManager().getDefaultDisplay();
        // For example, a display 1920 px high gives 640.
        thirdScreenHeight = display.getHeight() / 3;


        if (decorView instanceof ViewGroup) {
            ViewGroup rootView = (ViewGroup) decorView;
            int childCount = rootView.getChildCount();
            // A cover is built only when the decor view has a first child that is not already a
            // GT3CoverFrameLayout, so a repeat resume does not build another one.
            if (childCount != 0) {
                View firstView = rootView.getChildAt(0);
                if (!(firstView instanceof GT3CoverFrameLayout))
                    createCoverLayout(rootView);
            }
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        enabled =false;
        if (views!=null)
            views.clear();
        records.clear();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        GT3Log.show("GT3CallBacks", "onActivityDestroyed," + activity.toString());
        // Unregisters the shared instance whenever any activity is destroyed. The cast requires
        // the application context to be an Application.
        if (instance != null)
            ((Application) activity.getApplicationContext()).unregisterActivityLifecycleCallbacks(getInstance());
    }
}
