/*
 * Exposes the captcha SDK through one façade that forwards every call except getVersion to a
 * CaptchaManager taken once, in the constructor, from CaptchaManager.getInstance(context). Callers
 * usually get the object through getInstance, which builds one shared instance on first use.
 * getGeetest then starts the flow with two endpoint URLs, a language and a GT3GeetestListener, and
 * the other methods adjust or end that flow. GT3ButtonListener declares the button-state
 * callbacks.
 */
package com.geetest.sdk;

import android.content.Context;

import org.json.JSONObject;

public class GT3GeetestUtils {

    /**
     * Set only in the constructor and never reassigned, so all forwarded calls on one instance
     * reach the same manager.
     */
    private CaptchaManager unbindHolder;

    /**
     * gt3 main entrance
     */
    public GT3GeetestUtils(Context context) {
        unbindHolder = CaptchaManager.getInstance(context);
    }

    private static volatile GT3GeetestUtils gt3SingleLenton;

    /**
     * Only the context passed on the first call is used; later calls return the existing instance
     * and ignore their argument. The method-level lock and the inner null check both guard that
     * single creation.
     */
    public static synchronized GT3GeetestUtils getInstance(Context context) {

        if (gt3SingleLenton == null) {
            synchronized (GT3GeetestUtils.class) {
                if (gt3SingleLenton == null) {
                    gt3SingleLenton = new GT3GeetestUtils(context);
                }
            }
        }
        return gt3SingleLenton;
    }

    public void getGeetest(String api1Url, String api2Url, String lang, GT3GeetestListener listener) {
        unbindHolder.getGeetest(api1Url, api2Url, lang, listener);
    }

    public void getISonto() {
        unbindHolder.getISonto();
    }

    public void gtSetApi1Json(JSONObject jsonObj) {
        unbindHolder.gtSetApi1Json(jsonObj);
    }

    /**
     * Sets whether the dialog reacts to touch.
     *
     * @param changeable true or false
     */
    public void setDialogTouch(boolean changeable) {
        unbindHolder.setDialogTouch(changeable);
    }

    /**
     * Notifies the manager that the test has finished.
     */
    public void gt3TestFinish() {
        unbindHolder.gt3TestFinish();
    }

    public void changeDialogLayout() {
        unbindHolder.changeDialogLayout();
    }

    /**
     * Close dialog
     */
    public void gt3CloseButton() {
        unbindHolder.gt3CloseButton();
    }

    public void gt3Dismiss() {
        unbindHolder.gt3Dismiss();
    }

    /**
     * Get api version
     */
    public String getVersion() {
        // Hard-coded here rather than read from the manager.
        return "3.5.7.6";
    }
    ;
    /**
     *  Request timeout
     */
    public int getTimeout() {
        return unbindHolder.getTimeout();
    }
    ;
    /**
     * The value is passed unchanged to the manager, and getTimeout reads it back from there.
     */
    public void setTimeout(int millisecond) {
        unbindHolder.setTimeout(millisecond);
    }
    /**
     * Cancel
     */
    public void cancelUtils() {
        unbindHolder.cancelUtils();
    }
    ;
    /**
     * Log switch
     */
    public void setDebug(boolean open) {
        unbindHolder.setDebug(open);
    }
    ;
    /**
     *  Check whether log is opened
     */
    public boolean isDebug() {
        return unbindHolder.isDebug();
    }
    ;
    /**
     *  Set webview timeout
     */
    public void setWebviewTimeout(int millisecond) {
        unbindHolder.setWebviewTimeout(millisecond);
    }
    ;
    /**
     *  Get webview timeout
     */
    public int getWebviewTimeout() {
        return unbindHolder.getWebviewTimeout();
    }
    /**
     * GT3Button callback
     */
    public interface GT3ButtonListener {
        void onReady();
        void onClose();
        void onAnalyse();
        void onWaiting();
        void onReset();
        void onSuccess();
        void onDialogOpen();
        void onError(String code, String msg);
        void onEnableClick();
        void onDisableClick();
    }

}
