/*
 * Wraps a WebView so its owner hears of a finished page, a failed main-frame load, or a load that
 * runs past the timeout. prepare installs the client that forwards finish and error events.
 * loadUrl starts an uptime-based timer on the main-thread handler, and setTimeout can move that
 * timer while it is pending. When the timer fires, it reports onTimeout with CODE_TIMEOUT and
 * initSuccess false, unless destroy has run.
 */
package com.geetest.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that reports page finish, page error and a load timeout to a WebViewListener.
 */
public class GT3GtWebView extends WebView {

    // Error code reported when the page did not finish loading in time (digits only).
    public static final String CODE_TIMEOUT = "210";

    private WebViewListener listener;
    /**
     * Milliseconds from loadUrl until the timeout fires; 10000 by default.
     */
    private int timeout = 10000;
    private boolean destroyed = false;
    // Uptime of the load whose timeout is pending, -1 when none is.
    private long loadStart = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            loadStart = -1;
            if (listener != null && !destroyed) {
                listener.onTimeout(CODE_TIMEOUT, false);
            }
        }
    };

    public GT3GtWebView(Context context) {
        super(context);
    }

    /**
     * Must run before loadUrl for finish and error to be reported; the timeout works without it.
     */
    public void prepare() {
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (listener != null) {
                    listener.onPageFinished();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of sub-resources are ignored; only the main document's error is
                // reported.
                if (request != null && request.isForMainFrame() && listener != null) {
                    listener.onPageError();
                }
            }
        });
    }

    public void setTimeout(int ms) {
        this.timeout = ms;
        // A timeout set while a load's timer is pending takes effect for that load.
        if (loadStart >= 0) {
            scheduleTimeout();
        }
    }

    public void setGtWebViewListener(WebViewListener l) {
        this.listener = l;
    }

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
        loadStart = SystemClock.uptimeMillis();
        scheduleTimeout();
    }

    private void scheduleTimeout() {
        // Only the latest load keeps a pending timeout.
        handler.removeCallbacks(timeoutTask);
        // postAtTime counts in uptime: a load at 5000 with the 10000 default fires at 15000. A
        // later setTimeout(3000) moves it to 8000, and a time already past runs at once.
        handler.postAtTime(timeoutTask, loadStart + timeout);
    }

    @Override
    public void destroy() {
        handler.removeCallbacks(timeoutTask);
        destroyed = true;
        super.destroy();
    }

    public interface WebViewListener {
        void onPageFinished();

        void onPageError();

        void onTimeout(String code, Boolean initSuccess);
    }
}
