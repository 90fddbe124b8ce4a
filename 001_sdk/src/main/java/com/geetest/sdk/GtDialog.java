/*
 * Shows the captcha web page in a dialog and relays its JavaScript callbacks to a single
 * GtListener. The constructor builds the query URL and starts loading in initWebView. onCreate
 * then sizes the web view from webWidth and heightRatio, and updateLayout reapplies that sizing
 * while the dialog is showing. JsBridge methods hop to the activity's UI thread before calling the
 * listener. The timeout callback and gtReady share the failed, readyReceived and timeoutPending
 * flags under a lock on the dialog, so a ready signal after a timeout is dropped and a timeout
 * after ready is ignored. The context is cast to Activity throughout.
 */
package com.geetest.sdk;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;

import com.geetest.sdk.Bind.GT3Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GtDialog extends Dialog {

    /**
     * Cleared by release(). After that, show, dismiss, updateLayout and the bridge callbacks skip
     * their activity work.
     */
    private Context context;
    private GT3GtWebView webView;
    private String baseUrl ="https://static.geetest.com/static/appweb/app3-index.html";
    private String mode = "embed";
    private String language = "zh-cn";

    private String query;
    private String captchaId;
    private String challenge;
    private String apiServer;
    /**
     * 静态服务器
     */
    private String staticServers;
    private String product;
    private String productValue;
    private Boolean loaded = false;
    /**
     * Self reference that the bridge's runnables use to check isShowing before dismissing.
     */
    private Dialog dialog = this;
    private String fullUrl = "";
    /**
     * Pixel sizes computed once in initWebView from the screen at construction time. Later layout
     * passes reuse webWidth rather than measuring again.
     */
    private int webWidth,webHeight;
    private int heightRatio;
    //超时(ms)
    private int timeout = 10000;

    /**
     * Set by show() before its activity check, so it can be true while no window actually
     * appeared.
     */
    public Boolean showing = false;

    public GtDialog(Context context, String capthcaId, String challenge, String apiServer, String staticServers,
                    String product,  String productValue, String language, int heightRatio,
                    int timeout, String cookie) {
        super(context);
        this.language = language;
        this.heightRatio = heightRatio;

        this.context = context;
        this.captchaId = capthcaId;
        this.challenge = challenge;
        // An empty apiServer falls back to the default API host.
        if (!apiServer.equals("") && apiServer.length() != 0) {
            this.apiServer = apiServer;
        } else {
            this.apiServer = "api.geetest.com";
        }
        // Strips square brackets, so a list given in its printed form, such as [a, b], reaches the
        // query as a, b.
        this.staticServers = staticServers.replace("[","").replace("]","");

        this.product = product;
        this.productValue = productValue;
        initWebView(context,timeout, cookie);
    }

    /**
     * Shared between the web view's timeout callback and the JavaScript bridge; onTimeout and
     * gtReady read and write them under the dialog's lock.
     */
    boolean timeoutPending = true;
    boolean failed = false;
    boolean readyReceived = false;
    private void initWebView(final Context context, final int timeout, String cookie){
        try {
            GT3Log.show("GtDialog", "cookie: " + cookie);
            webView = new GT3GtWebView(context);
            webView.setTimeout(timeout);

            // Registered before loadUrl so the page can reach the bridge as JSInterface as soon as
            // it runs. dismiss removes it under the same name.
            webView.addJavascriptInterface(new JsBridge(), "JSInterface");
            // product is used both as a parameter key and as the type value: product float with
            // value x gives &float=x&type=float.
            query ="?&gt=" + captchaId + "&challenge=" + challenge + "&lang=" + language + "&title=&" + product + "=" + productValue +
                    "&type=" + product + "&api_server=" + apiServer +
                    "&static_servers=" + staticServers + "&width=100%&timoout=15000";

            webWidth = getWebWidth();
            webHeight = getWebHeight();
            fullUrl = baseUrl + query;
            GT3Log.show("GtDialog", "url: " + fullUrl);
            webView.prepare();
            webView.loadUrl(fullUrl);
            webView.buildLayer();
        } catch (Exception e) {
            // Marks failed so that a later gtReady is ignored, and reports code 204u with
            // initSuccess false.
            if (listener != null) {
                failed = true;
                listener.onResult("webview丢失", "204u", false);
            } else {
                // No listener can be set during construction: the caller hears of it as 204.
                throw new IllegalStateException(e);
            }

        }

        webView.setGtWebViewListener(new GT3GtWebView.WebViewListener() {
            @Override public void onPageFinished() {
                if (listener != null) {
                    listener.onPageFinished();
                }
            }

            @Override public void onPageError() {
                if (listener != null) {
                    listener.onPageError();
                }
            }

            @Override public void onTimeout(String code, Boolean initSuccess) {
                synchronized (GtDialog.this) {
                    // Returns if the page already signalled ready or a timeout was already
                    // handled. Otherwise it sets failed inside the lock, so a late gtReady returns
                    // early.
                    if (readyReceived == true || timeoutPending == false) {
                        return;
                    }
                    failed = true;
                    timeoutPending = false;
                }

                // The listener is called outside the lock. The message is the localized overtime
                // resource while a context exists, or a fixed text after release().
                if (listener != null) {
                    if (context!=null) {
                        listener.onResult(context.getString(Gt3GeetestTestMsg.getOvertime()), code, initSuccess);
                    } else {
                        listener.onResult("webview超时", code, initSuccess);
                    }
                }
            }
        });
    }

    @Override public boolean isShowing() {
        return super.isShowing();
    }

    //屏幕密度
    private float getDensity() {
        return getContext().getResources().getDisplayMetrics().density;
    }

    /**
     * When the screen is taller than wide, the base is three quarters of its width; otherwise the
     * base is its height. The result is four fifths of that base, raised to about 290 dp. At
     * 1080x1920 and density 3 this gives 810, then 648 px, which is 216 dp, so 868 px is used. At
     * 2560x1600 and density 2, 1280 px is kept.
     */
    public int getWebWidth() {
        int width = ScreenUtil.getScreenWidth(getContext());
        int height = ScreenUtil.getScreenHeight(getContext());
        float density = getDensity();
        if (width < height) {
            height = width * 3 / 4;
        }
        int realWidth = height * 4 / 5;
        //最小 290 dp
        if ((int) (realWidth / density + 0.5F) < 290 /*dp*/) {
            realWidth = (int) (289.5F * density);
        }
        return realWidth;
    }

    /**
     * Always 500 dp in pixels; the screen size read here does not affect the result. Density 2.75
     * gives 1375.
     */
    public int getWebHeight(){
        int width = ScreenUtil.getScreenWidth(getContext());
        int height = ScreenUtil.getScreenHeight(getContext());
        float density = getContext().getResources().getDisplayMetrics().density;
        int realHeight = 500;
        return (int) (realHeight*density);
    }

    /**
     * onResult carries both the failures (initSuccess false, or the flag passed by the timeout)
     * and the ready signal.
     */
    public interface GtListener {

        void onResult(String message, String code, Boolean initSuccess);

        void onClose();

        void onMessage(boolean success, String msg);

        void onRetry();

        void onPageFinished();

        void onPageError();
    }

    /**
     * Set only after construction, so it is still null while the constructor runs initWebView.
     */
    private GtListener listener;

    public void setGtListener(GtListener eventListener) {
        this.listener = eventListener;
    }

    public class JsBridge {

        /**
         * res must parse as an integer; a non-numeric res is printed and dropped without notifying
         * the listener. 1 means success, any other number failure, and msg is passed through
         * unchanged.
         */
        @JavascriptInterface public void gtCallBack(String res, final String msg, String id) {
            final int code;
            try {
                code = Integer.parseInt(res);
                if (context!=null && ((Activity)context).isFinishing() == false) {
                    ((Activity)context).runOnUiThread(new Runnable() {

                        //是否按钮验证成功
                        @Override public void run() {
                            if (code == 1) {
                                if (listener != null) {
                                    listener.onMessage(true, msg);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onMessage(false, msg);
                                }
                            }
                        }
                    });
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        /**
         * Dismisses and calls onClose only while the dialog is showing, so a close from the page
         * after dismissal does nothing.
         */
        @JavascriptInterface public void gtClose() {
            if (context != null && ((Activity) context).isFinishing() == false) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dismiss();
                            if (listener != null) {
                                listener.onClose();
                            }
                        }
                    }
                });
            }
        }

        /**
         * Returns silently once a timeout, error or load failure has set failed. Otherwise
         * readyReceived makes a later timeout return early.
         */
        @JavascriptInterface public void gtReady() {
            synchronized (GtDialog.this) {
                if (failed == true) {
                    return;
                }
                readyReceived = true;
            }
            if (context!=null&&((Activity)context).isFinishing() == false) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (listener != null) {
                            // Empty message and code with initSuccess true mean the page is ready, unlike
                            // the failure results, which pass false.
                            listener.onResult("", "", true);
                        }
                    }
                });
            }
        }

        /**
         * 注意：gt3Error 是出现错误发出错误信息的
         */
        @JavascriptInterface public void gt3Error(final String data) {
            // Like the other callbacks, the dismiss and then the listener run on the UI thread.
            if (context!=null&&((Activity)context).isFinishing() == false) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    // Expects JSON with user_error and error_code. Invalid JSON or a missing key
                    // throws JSONException, which is only printed, so the listener hears nothing.
                    @Override public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dismiss();
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            if (listener != null) {
                                // failed is set only when a listener exists, and it blocks a later
                                // gtReady.
                                failed = true;
                                listener.onResult(jsonObject.getString("user_error"),
                                        jsonObject.getString("error_code").replaceAll("[a-zA-Z]", ""), false);
                                // Letters are removed from the code, so an error_code of e21
                                // becomes 21 and triggers onRetry after onResult.
                                if ("21".equals(jsonObject.getString("error_code").replaceAll("[a-zA-Z]", ""))) {
                                    listener.onRetry();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Layout params exist only after setContentView. In portrait, the height is heightRatio
     * percent of webWidth (120 and 868 px give 1041 px), or wrap_content when the ratio is 0. In
     * landscape, height is webWidth and width is webWidth*100/heightRatio, or wrap_content when the
     * ratio is 0.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because the platform rejects window feature requests
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(webView);
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            params.width = webWidth;
            if (heightRatio!=0) {
                params.height = (int) ((heightRatio / 100.0f) * webWidth);
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            webView.setLayoutParams(params);
        }else{
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            params.height = webWidth;
            params.width = heightRatio != 0 ? (int) (webWidth/(heightRatio / 100.0f)) : ViewGroup.LayoutParams.WRAP_CONTENT;
            webView.setLayoutParams(params);
        }
    }

    /**
     * Repeats onCreate's sizing for the current orientation, using the webWidth measured at
     * construction. It does nothing after release() or while the dialog is hidden.
     */
    public void updateLayout(){
        if (context==null||!isShowing()) {
            return;
        }
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            params.width = webWidth;
            if (heightRatio!=0) {
                params.height = (int) ((heightRatio / 100.0f) * webWidth);
            } else {
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            webView.setLayoutParams(params);
        }else{
            ViewGroup.LayoutParams params = webView.getLayoutParams();
            // In landscape the ratio divides instead: webWidth 868 px and heightRatio 120 give a
            // view 723 px wide and 868 px high.
            params.height = webWidth;
            params.width = heightRatio != 0 ? (int) (webWidth/(heightRatio / 100.0f)) : ViewGroup.LayoutParams.WRAP_CONTENT;
            webView.setLayoutParams(params);
        }
    }

    /**
     * Clears context first so later show, dismiss and bridge calls stop touching the activity,
     * then destroys the web view. A later dismiss skips web view cleanup because webView is null.
     */
    public void release() {
        context = null;
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
    }

    @Override public void show() {
        showing = true;
        if(context != null && ((Activity)context).isFinishing() == false) {
            super.show();
        }
    }

    @Override public void dismiss() {
        showing = false;
        // Tears the web view down on every dismiss: removes the bridge, detaches the view from its
        // parent and destroys it. After this, showing the dialog again has no working page.
        if (webView != null) {
            webView.removeJavascriptInterface("JSInterface");
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        // The window is dismissed only while the activity is not finishing, but the web view above
        // is destroyed either way.
        if(context != null && ((Activity)context).isFinishing() == false) {
            super.dismiss();
        }
    }

    public void shake() {
        // Moves the view sideways through 17 keyframes: two full swings of up to 4 px each way,
        // ending at 0, over 500 ms.
        ObjectAnimator animator = ObjectAnimator.ofFloat(webView, "translationX",
                                                         new float[] { 0.0F, 2, 4, 2, 0.0F, -2, -4, -2, 0.0F, 2, 4, 2, 0.0F,
                                                                       -2, -4, -2, 0.0F });
        animator.setDuration(500);
        animator.start();
    }
}
