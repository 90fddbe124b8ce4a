/*
 * A Dialog that shows a wait screen, builds a captcha page URL from the config and loads it in a
 * web view. When the page's script reports ready, the dialog content is swapped to that web view;
 * on a timeout or a script error it shows an error screen instead. Callers go through startCaptcha
 * or setConfig, which call loadPage. Page script calls JsBridge, which posts UI work through the
 * Activity and reports to GtListener. The blocked, webReady and loading flags are shared by the
 * timeout handler, the bridge and show, dismiss, hide and reset. The context is cast to Activity
 * throughout, so it must be one.
 */
package com.geetest.sdk.Bind;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.geetest.sdk.GT3GtWebView;
import com.geetest.sdk.GTCallBack;
import com.geetest.sdk.GeetestConfig;
import com.geetest.sdk.Gt3GeetestTestMsg;
import com.geetest.sdk.R;
import com.geetest.sdk.ScreenUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述:初始化进度条以及WebView相关
 */
@SuppressWarnings(value={"all"})
public class GtDialog extends Dialog
{
    // Cast to Activity wherever UI work is posted. After release sets it to null, the bridge,
    // showOvertime and dismiss skip their UI steps.
    private Context context = null;
    private String gtId;
    private String challenge;
    // Sent as the lang query parameter. The value "en" also switches the wait and success screen
    // texts to English.
    private String language = "zh-cn";
    private String apiServer;
    private String staticServers;
    private String extraKey;
    private String extraValue;
    private String mode = "embed";
    // Height as a percentage of width for the web view, taken from the config. Zero means the
    // height wraps the content.
    private int ratio;
    private Boolean pending = false;
    // Alias of this dialog, used for the isShowing checks inside the posted runnables.
    private Dialog dialog = this;
    private String query;
    // Set by show and cleared by dismiss and hide, so it mirrors the most recent of those calls.
    public Boolean showing = false;
    // Pixel size from computeWidth, set on each loadPage. Portrait uses it as the web view width;
    // landscape uses it as the height.
    private int dialogWidth;
    private int dialogHeight;
    private GT3GtWebView webView;
    // Set when a timeout has put up the error screen. While set, show returns early and gtReady is
    // ignored. loadPage, dismiss, hide and reset clear it.
    boolean blocked = false;
    // Set by gtReady. Once it is true, a later timeout from the web view does nothing.
    boolean webReady = false;

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public GtDialog(Context context)
    {
        super(context);
        this.context = context;
        GT3Log.show("Timessss","进了webview");
    }

    // Re-applies the sizing used in gtReady, for example after a rotation. In portrait with ratio
    // 60 and width 868, the height becomes (int)(0.6 × 868) = 520. It only runs while the dialog
    // is showing.
    public void adjustLayout()
    {
        if (context == null || !isShowing()) return;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            layoutParams.width = dialogWidth;
            if (ratio != 0)
            {
                layoutParams.height = (int) ((ratio / 100.0f) * dialogWidth);
            }
            else
            {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            webView.setLayoutParams(layoutParams);
        }
        else
        {
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            // In landscape the dialog width becomes the height and the width is stretched by
            // 100/ratio. With ratio 60, height 868 gives width 1446. Ratio 0 wraps the content.
            layoutParams.height = dialogWidth;
            layoutParams.width = ratio != 0 ? (int) (dialogWidth / (ratio / 100.0f)) : ViewGroup.LayoutParams.WRAP_CONTENT;
            webView.setLayoutParams(layoutParams);
        }
    }

    // Resets the flags, builds the URL and creates a web view that starts loading but is not
    // attached yet. gtReady later places it in the dialog.
    private void loadPage(int timeout, String cookie)
    {

        GT3Log.show("Timessss","进了webview");
        blocked = false;
        loading = true;
        // Values are joined without URL encoding. extraKey is used both as a parameter name and as
        // the type value, and the timeout goes under the name timoout.
        query = "?&gt=" + gtId + "&challenge=" + challenge + "&lang=" + language + "&title=&" + extraKey + "=" + extraValue +
                "&type=" + extraKey + "&api_server=" + apiServer + "&static_servers=" + staticServers + "&width=100%&timoout=" + timeout;
        // Sizes are computed from getContext before the null check on context, so they are set
        // even when loading is skipped.
        dialogWidth = computeWidth();
        dialogHeight = computeHeight();
        String url = "https://static.geetest.com/static/appweb/app3-index.html" + query + pageExtra;
        GT3Log.show("GtDialog", "url: " + url);
        if (context == null) return;
        try
        {
            GT3Log.show("GtDialog", "cookie: " + cookie);
            // A fresh web view is made on every load and replaces the field. Its page and listener
            // belong to this load.
            webView = new GT3GtWebView(context);
            webView.prepare();
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            webView.setLayoutParams(layoutParams);
            webView.loadUrl(url);
            webView.buildLayer();
            // The name JSInterface must match the one removed in dismiss, and the page script
            // calls the JsBridge methods through it.
            webView.addJavascriptInterface(new JsBridge(), "JSInterface");
            webView.setTimeout(timeout);
            webView.setGtWebViewListener(new GT3GtWebView.WebViewListener()
            {
                @Override
                public void onPageFinished()
                {
                    // A finished page is reported as onReady; the captcha itself becomes usable
                    // only when the script calls gtReady.
                    if (gtListener != null)
                    {
                        gtListener.onReady();
                    }
                }

                @Override
                public void onPageError()
                {
                    // A page error is forwarded as onLoaded; no error screen is shown on this
                    // path.
                    if (gtListener != null)
                    {
                        gtListener.onLoaded();
                    }
                }

                @Override
                public void onTimeout(String errorCode, Boolean initSuccess)
                {
                    // Acts only when the script has not reported ready and the load has not been
                    // stopped. Clearing loading makes any repeated timeout a no-op. Setting
                    // blocked makes a late gtReady and later show calls do nothing.
                    if(!webReady&&loading) {
                        blocked = true;
                        loading = false;
                        try
                        {
                            if (GtDialog.this.context != null)
                            {
                                GtDialog.this.showOvertime(GtDialog.this.context.getString(new Gt3GeetestTestMsg().getOvertime()), errorCode);
                            }
                            else
                            {
                                GtDialog.this.showOvertime("webview超时",errorCode);
                            }
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        if (gtListener != null)
                        {
                            gtListener.onResult(errorCode, initSuccess);
                        }
                    }
                }
            });
        } catch (Exception e)
        {
            // If building the web view throws, the error screen and an onResult("204u", false)
            // follow, but only when a listener is set.
            if (gtListener != null)
            {
                GT3Log.show("Timessss","webview加载出错 204u");
                try
                {
                    if (context != null)
                    {
                        showOvertime(context.getString(new Gt3GeetestTestMsg().getOvertime()), "204u");
                    }
                    else
                    {
                        showOvertime("webview丢失","204u");
                    }
                }
                catch(Exception e1){
                    e1.printStackTrace();
                }
                gtListener.onResult("204u",false);
            }
        }

    }


    public boolean isShowing()
    {
        return super.isShowing();
    }

    private float getDensity()
    {
        return getContext().getResources().getDisplayMetrics().density;
    }

    // Dialog width in pixels, kept at no less than about 290dp
    private int computeWidth()
    {
        int width;
        int sw = ScreenUtil.getScreenWidth(getContext());
        int sh = ScreenUtil.getScreenHeight(getContext());
        float minSize = 290;
        float density = getDensity();

        if (sw < sh)
        {
            // In portrait the shorter side is scaled by 3/4, so the width follows the screen width
            // rather than the long side.
            sh = sw * 3 / 4;
        }
        width = sh * 4 / 5;
        int width_ = (int) (width / density + 0.5f);
        float min_ = minSize - 0.5f;

        if (width_ < min_)
        {
            width = (int) (min_ * density);
        }

        return width;
    }

    // The result depends only on density: 500dp in pixels, so 1500 at density 3. The screen sizes
    // read here do not change it.
    private int computeHeight()
    {
        int width_;
        int sw = ScreenUtil.getScreenWidth(getContext());
        int sh = ScreenUtil.getScreenHeight(getContext());
        float maxSize = 500;
        float density = getContext().getResources().getDisplayMetrics().density;

        width_ = (int) (density * maxSize);
        return width_;
    }

    // Methods the page script calls by name. The web view runs them off the UI thread, so every
    // view change is posted with runOnUiThread.
    private class JsBridge
    {
        @JavascriptInterface
        public void gtCallBack(String oper, final String message, String desc)
        {
            try
            {
                if (callback != null)
                {
                    callback.gtCallBack(oper, message, desc);
                }
                final int code = Integer.parseInt(oper);
                if (context != null && !((Activity) context).isFinishing())
                {
                    ((Activity) context).runOnUiThread(new Runnable()
                    {
                        String callbackMessage = message;

                        @Override
                        public void run()
                        {
                            if (gtListener != null)
                            {
                                if (code == 1)
                                {
                                    gtListener.onCallback(true, callbackMessage);
                                }
                                else
                                {
                                    gtListener.onCallback(false, callbackMessage);
                                }
                            }
                        }
                    });
                }
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void gtClose()
        {
            // The dismiss is posted to the UI thread, while onClose below runs at once on the
            // bridge thread, so it can arrive before the dialog is gone.
            if (context != null && !((Activity) context).isFinishing())
            {
                ((Activity) context).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (dialog != null && dialog.isShowing())
                        {
                            dismiss();
                        }
                    }
                });
            }
            if (gtListener != null)
            {
                gtListener.onClose();
            }
        }

        @JavascriptInterface
        public void gtReady()
        {
            // Ignored after a timeout has blocked the dialog, so a late ready signal cannot
            // replace the error screen.
            if (!blocked)
            {
                webReady = true;
                if (context != null && !((Activity) context).isFinishing())
                {
                    ((Activity) context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // If release has cleared the web view, a bare one without the page is
                            // put in its place.
                            if (webView == null)
                            {
                                webView = new GT3GtWebView(context);

                                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                webView.setLayoutParams(layoutParams);
                            }
                            // Swaps the wait screen for the web view and sizes it the same way
                            // adjustLayout does.
                            GtDialog.this.setContentView(webView);
                            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                            {
                                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                                layoutParams.width = dialogWidth;
                                if (ratio != 0)
                                {
                                    layoutParams.height = (int) ((ratio / 100.0f) * dialogWidth);
                                }
                                else
                                {
                                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                }
                                webView.setLayoutParams(layoutParams);
                            }
                            else
                            {
                                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                                layoutParams.height = dialogWidth;
                                layoutParams.width = ratio != 0 ? (int) (dialogWidth / (ratio / 100.0f)) : ViewGroup.LayoutParams.WRAP_CONTENT;
                                webView.setLayoutParams(layoutParams);
                            }
                        }
                    });
                }
                if (gtListener != null)
                {
                    // An empty code with true signals a successful load. It is sent from the
                    // bridge thread, possibly before the posted layout runs.
                    gtListener.onResult("", true);
                }
            }
        }

        @JavascriptInterface
        public void gt3Error(final String error)
        {
            // The error is expected to be JSON with user_error and error_code. Letters are
            // stripped from the code, so "ab12" becomes "12" for both the error screen and
            // onResult.
            JSONObject jsonObject;
            jsonObject = null;
            try
            {
                jsonObject = new JSONObject(error);
                showOvertime(jsonObject.getString("user_error"),jsonObject.getString("error_code").replaceAll("[a-zA-Z]",""));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            if (gtListener != null)
            {
                try
                {
                    gtListener.onResult(jsonObject.getString("error_code").replaceAll("[a-zA-Z]",""), false);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void show()
    {
        // While blocked, the error screen is showing and will dismiss itself, so showing again is
        // refused.
        if(blocked){
            return;
        }
        showing = true;
        super.show();
    }

    @Override
    public void dismiss()
    {
        // The flags are reset and the web view is detached and destroyed before the window goes
        // away. The JS interface is removed so the page can no longer call in.
        showing = false;
        blocked = false;
        webReady = false;
        if (webView != null)
        {
            webView.removeJavascriptInterface("JSInterface");
            ViewGroup p = (ViewGroup) webView.getParent();
            if (p != null)
            {
                p.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        }
        // With a released context or a finishing Activity, the cleanup above still happens but
        // super.dismiss is skipped.
        if (context == null || ((Activity) context).isFinishing())
        {
            return;
        }
        super.dismiss();
    }

    @Override
    public void hide()
    {
        // Unlike dismiss, this keeps the web view, so the dialog can be shown again with the same
        // page.
        showing = false;
        blocked = false;
        webReady = false;
        super.hide();
    }

    public void shake()
    {
        // Seventeen keyframes move the web view left and right by up to 4 pixels in two full
        // swings over 500 ms.
        ObjectAnimator mAnimator = ObjectAnimator.ofFloat(webView, "translationX", 0, 2, 4, 2,
                0, -2, -4, -2, 0, 2, 4, 2, 0, -2, -4, -2, 0);
        mAnimator.setDuration(500);
        mAnimator.start();
    }

    // True while a page load is pending. The timeout handler and stopLoading clear it, and
    // loadPage and reset set it again.
    boolean loading = true;

    // onResult reports a load outcome: an empty code with true on ready, or a code with false on
    // error. onSuccess follows the success animation. onFailure follows the error screen only for
    // code "21".
    public interface GtListener
    {
        void onResult(String errorCode, Boolean initSuccess);

        void onClose();

        void onCallback(boolean success, String callbackMessage);

        void onReady();
        void onLoaded();

        void onSuccess();
        void onFailure();

    }

    private GtListener gtListener;

    public void setGtListener(GtListener gtListener)
    {
        this.gtListener = gtListener;
    }

    private RelativeLayout waitLayout;
    private RelativeLayout successLayout;
    private RelativeLayout overtimeLayout;
    private View waitView;
    private View successView;
    private View overtimeView;
    private GT3GifView gifView;
    private TextView codeText;
    private TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {//创建时执行的语句
        super.onCreate(savedInstanceState);
        // The no-title request must come before showWait sets content, because window features
        // cannot be requested after content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        showWait();
    }

    // The wait screen stays up until gtReady or showOvertime replaces the content.
    private void showWait()
    {
        this.setContentView(R.layout.gt3_wait_progressdialog);
        waitLayout = (RelativeLayout)findViewById(R.id.gt3_wait_ll);
        gifView = (GT3GifView)findViewById(R.id.gt3_wait_iv);
        gifView.prepare();
        gifView.setGifResource(new LoadingGifProvider().getResource());
        TextView textView = (TextView)findViewById(R.id.gt3_wait_tv2);
        TextView textView1 = (TextView)findViewById(R.id.gt3_wait_tvvv);
        if("en".equals(language)){
            textView.setText("Intelligent Verification");
            textView1.setText("Geetest provides technical support");
        }
        waitView = findViewById(R.id.gt3_wait_view1);
        // On a pad the framing layout and view are visible. Otherwise they are made INVISIBLE,
        // which still keeps their space in the layout.
        boolean isPad = new PadDetector().isPad();
        if(isPad){
            waitLayout.setVisibility(View.VISIBLE);
            waitView.setVisibility(View.VISIBLE);
        }else {
            waitLayout.setVisibility(View.INVISIBLE);
            waitView.setVisibility(View.INVISIBLE);
        }
    }

    // Replaces the content with the success layout and plays its animation. The dialog closes when
    // the animation reports success.
    public void showSuccess(){
        this.setContentView(R.layout.gt3_success_progressdialog);
        successView = findViewById(R.id.gt3_success_view2);
        successLayout = (RelativeLayout)findViewById(R.id.gt3_success_lll);
        if("en".equals(language)){
            TextView textView = (TextView)findViewById(R.id.gt3_success_tv1);
            TextView textView1 = (TextView)findViewById(R.id.gt3_success_tvvv);
            textView.setText("Success");
            textView1.setText("Geetest provides technical support");
        }
        boolean isPad = new PadDetector().isPad();
        if(isPad){
            successLayout.setVisibility(View.VISIBLE);
            successView.setVisibility(View.VISIBLE);
        }else {
            successLayout.setVisibility(View.INVISIBLE);
            successView.setVisibility(View.INVISIBLE);
        }
        GT3View imageView = (GT3View)findViewById(R.id.gt3_success_iv);
        imageView.playAnimation();
        imageView.setGtListener(new GT3View.GT3ViewListener()
        {
            @Override
            public void onSuccess()
            {
                // The Handler binds to the calling thread's looper, so the dismiss runs there 10
                // ms later. onSuccess below is called right away, before that dismiss.
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (dialog != null && dialog.isShowing())
                        {
                            dismiss();
                        }
                    }
                }, 10);
                if (gtListener != null)
                {
                    gtListener.onSuccess();
                }
            }
        });
    }

    public void setConfig(GtConfig gtConfig, int timeout, String cookie)
    {
        this.gtId = gtConfig.getGt();
        this.challenge = gtConfig.getChallenge();
        // An empty api server falls back to a default host, so the query always carries some
        // value.
        if ("".equals(gtConfig.getApiServer()) || gtConfig.getApiServer().length() == 0)
        {
            this.apiServer = "api.geetest.com";
        }
        else
        {
            this.apiServer = gtConfig.getApiServer();
        }
        // Square brackets are stripped from the list, so "[x, y]" is sent as "x, y".
        this.staticServers = gtConfig.getStaticServers().replace("[", "").replace("]", "");
        this.extraKey = gtConfig.getType();
        this.extraValue = gtConfig.getTypeValue();
        this.ratio = gtConfig.getRatio();
        // Loading starts immediately, using whatever pageExtra holds; it stays empty unless
        // startCaptcha set it earlier.
        loadPage(timeout, cookie);
    }

    private String pageExtra = "";

    // The connect timeout is used as the web view timeout, and the read timeout plus the reported
    // flag go into pageExtra before the load starts. pageExtra persists for later setConfig calls.
    public void startCaptcha(GtConfig gtConfig, GeetestConfig config, String cookie, boolean reported)
    {
        pageExtra = "&read_timeout=" + config.getReadTimeout() + "&reported=" + reported;
        setConfig(gtConfig, config.getConnectTimeout(), cookie);
    }

    private GTCallBack callback;

    // The callback receives every gtCallBack from the page unchanged, before oper is parsed.
    public void setCallback(GTCallBack callback)
    {
        this.callback = callback;
    }

    /**
     * Back to the wait screen, ready for a new load.
     */
    public void reset()
    {
        // Only flags and the wait screen are reset. A new load needs another call to setConfig or
        // startCaptcha.
        blocked = false;
        webReady = false;
        loading = true;
        showWait();
    }

    /**
     * Stops the page load; its timeout no longer shows the error screen.
     */
    public void stopLoading()
    {
        loading = false;
        if (webView != null)
        {
            // The web view is kept, so a later gtReady can still attach it.
            webView.stopLoading();
        }
    }

    public void release()
    {
        // Without a context, the bridge methods and showOvertime post nothing, and dismiss skips
        // super.dismiss.
        context = null;
        if (webView != null)
        {
            webView.destroy();
        }
        webView=null;
    }

    // Posts the error screen to the UI thread. A separate thread then waits 2 seconds and
    // dismisses the dialog if it is still showing.
    public void showOvertime(final String text,final String errorCode)
    {
        if (context != null && !((Activity) context).isFinishing())
        {
            ((Activity) context).runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {

                    try
                    {
                        GtDialog.this.setContentView(R.layout.gt3_overtime_progressdialog);
                        overtimeView = findViewById(R.id.gt3_ot_view3);
                        overtimeLayout = (RelativeLayout)findViewById(R.id.gt3_ot_llll);
                        codeText = (TextView)findViewById(R.id.tv_test_geetest_cord);
                        messageText = (TextView)findViewById(R.id.gt3_ot_tv1);
                        if(codeText!=null) {
                            // The shown code has its letters stripped, while the "21" check below
                            // compares the errorCode exactly as it was passed in.
                            codeText.setText(errorCode.replaceAll("[a-zA-Z]", ""));
                        }
                        if(messageText!=null) {
                            messageText.setText(text + "");
                        }
                        // Any exception while building the screen is swallowed, so the delayed
                        // dismiss below still runs.
                        boolean isPad = new PadDetector().isPad();
                        if(isPad){
                            overtimeLayout.setVisibility(View.VISIBLE);
                            overtimeView.setVisibility(View.VISIBLE);
                        }else {
                            overtimeLayout.setVisibility(View.INVISIBLE);
                            overtimeView.setVisibility(View.INVISIBLE);
                        }
                    }catch (Exception e)
                    {
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run()
                        {
                            try {
                                Thread.sleep(2000);
                            }catch(InterruptedException e){
                                e.printStackTrace();
                            }
                            if (context != null && !((Activity) context).isFinishing()) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog != null && dialog.isShowing()) {
                                            dismiss();
                                        }
                                        // Only the exact code "21" triggers onFailure. Other codes
                                        // reach the listener through onResult from the caller.
                                        if("21".equals(errorCode) && gtListener != null) {
                                            gtListener.onFailure();
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            });
        }
    }
}
