/*
 * Runs a multi-step captcha check and reports every outcome to a GT3GeetestBindListener.
 * startVerification sets up a GtDialog and a GT3Geetest, then either sends api1 or parses JSON the
 * caller supplied. Each response handler starts the next request: api1 leads to gettype, then get,
 * then ajax. From ajax the flow either passes at once and sends api2, or opens the captcha inside
 * the dialog. A down-time answer from api1 skips straight to a locally built result. The shared
 * requestValid flag gates every handler. Each stage records a status in a GeetestStatistics
 * object, and buildStatistics turns those into one nested report.
 */
package com.geetest.sdk.Bind;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.geetest.sdk.ActivityViewTracker;
import com.geetest.sdk.GTCallBack;
import com.geetest.sdk.GeetestConfig;
import com.geetest.sdk.GeetestParams;
import com.geetest.sdk.GeetestRequests;
import com.geetest.sdk.GeetestUtils;
import com.geetest.sdk.Gt3GeetestTestMsg;
import com.geetest.sdk.RequestCallback;
import com.geetest.sdk.RequestManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields written by one stage (gt, challenge, apiServer, staticServers, result, slide,
 * aspectRatios) are read by later stages and by openGtTest. A new startVerification overwrites
 * them.
 */
public class GeetestBinder {


    //=======================外部设置======================//
    private Context activityContext;//弹窗所在的Activity
    /**
     * Passed to the dialog only through isReported() in openGtTest. Within this class only
     * setReported changes it.
     */
    private boolean reported = false;

    public boolean isReported() {
        return reported;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    /**
     * The context's getApplicationContext() must be an Application because it is cast directly.
     * Registering the tracker and starting BindManager here lets startVerification read their
     * records and device message later.
     */
    public GeetestBinder(Context ctx) {
        this.appContext = ctx.getApplicationContext();
        Application application = (Application) ctx.getApplicationContext();
        application.registerActivityLifecycleCallbacks(ActivityViewTracker.getInstance());
        ActivityViewTracker.getInstance().enable();
        BindManager.getInstance(ctx.getApplicationContext()).start();
        //首次使用时生成并保存UUID
        SharedPreferences preferences = ctx.getSharedPreferences("mydata", Context.MODE_PRIVATE);
        // A new random UUID is stored only while the saved value is still the "unknown" default,
        // so later constructions keep the first one. apply() writes in the background.
        String uuid = preferences.getString("uuid", "unknown");
        if ("unknown".equals(uuid)) {
            preferences.edit().putString("uuid", UUID.randomUUID().toString()).apply();
        }
        config = new GeetestConfig();
    }

    /**
     * When true, startVerification creates no dialog and sends no api1 request. It passes
     * requestJson to check2Server instead.
     */
    private boolean jsonMode = false;//使用自定义api1解析

    /**
     * 使用自定义API1解析
     */
    public void enableJsonMode() {
        this.jsonMode = true;
    }

    /**
     * Read only when jsonMode is on. It may be null if startWithJson or setRequestJson was never
     * called.
     */
    JSONObject requestJson;

    /**
     * 手动设置请求api1结果json
     *
     * @param json
     */
    public void setRequestJson(JSONObject json) {
        requestJson = json;
    }


    /**
     * 关闭正在进行的请求并避免后续回调
     */
    public void cancelRequests() {
        // Clearing the flag first means any response that still arrives fails the requestValid
        // test in the handle* methods. It then takes their error branch instead of starting the
        // next request.
        requestValid = false;
        RequestManager.cancelAll();
    }

    /**
     * 获取验证弹窗dialog对象
     *
     * @return dialog 验证弹窗dialog对象
     */
    public GtDialog getDialog() {
        // Null before startVerification or showDialog has made a dialog, and again after destroy.
        if (dialog == null) {
            return null;
        }
        return dialog;
    }

    /**
     * 设置验证弹窗以外是否可关闭
     *
     * @param outside 验证弹窗以外是否可关闭
     */
    public void setDialogCancelOnTouchOutside(boolean outside) {
        // Changes only the current dialog. A dialog made by a later startVerification does not
        // carry this setting over.
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(outside);
        }
    }


    /**
     * 开始自定义api1解析流程
     *
     * @param api1Json 服务端请求的api1 json
     */
    public void startWithJson(JSONObject api1Json) {
        // Only switches the mode and stores the JSON. startVerification must still be called
        // afterwards to run the flow.
        GT3Log.show("Geetest", "客户采用自定义api1");
        enableJsonMode();
        setRequestJson(api1Json);
    }


    /**
     * 主流程入口，需要在UI线程调用。
     *
     * @param api1Url  api1地址
     * @param api2Url  api2地址
     * @param language 语言，为null时取系统语言
     * @param listener 验证监听器
     */
    public void startVerification(final Context context, final String api1Url, final String api2Url, String language, GT3GeetestBindListener listener) {
        GT3Log.show("Geetest", "-----------------------------------------------------------------------");
        GT3Log.show("Geetest", "getGeetest被调用");
        // The listener is stored before anything else because the dialog callbacks below read it
        // through GeetestBinder.this.listener whenever they fire.
        this.listener = listener;

        activityContext = context;
        // touch and track are read here, before cancelRequests and unregisterCallbacks stop the
        // tracker and BindManager. The ajax stage sends these saved strings.
        touch = ActivityViewTracker.getInstance().getRecords();
        track = BindManager.getInstance(activityContext.getApplicationContext()).getDeviceMessage();
        //关闭之前的请求并注销监听
        cancelRequests();
        unregisterCallbacks();
        //如果APP未设置语言，从系统获取
        if (language == null) {
            // For example an English default locale gives "en". "zh" is used only when
            // getLanguage() returns null.
            language = Locale.getDefault().getLanguage() == null ? "zh" : Locale.getDefault().getLanguage();
            this.language = language;
        } else {
            this.language = language;
        }
        // A fresh GT3Geetest for each run. Every handler reads gt, challenge, success, result and
        // the other values from this object.
        geetest = new GT3Geetest(api1Url, api2Url, this.language);
        // Set to true only after cancelRequests has cleared it, so callbacks from this run pass
        // the handler checks.
        requestValid = true;
        registerParams = new GeetestParams();
        registerParams.setApi1Url(api1Url);
        registerParams.setApi2Url(api2Url);
        registerParams.setLanguage(this.language);
        // New statistics for each run. Each stage sets its own status to "1" or "0", and
        // buildStatistics reads them later.
        statistics = new GeetestStatistics();
        // The context must be an Activity. If it is finishing, no dialog or listeners are set up,
        // but the timeout, error listener and first request below still run.
        if (!((Activity) activityContext).isFinishing()) {
            if (!jsonMode) {
                // 防止重复弹窗
                dismissDialog();
                dialog = new GtDialog(activityContext);
                dialog.setLanguage(this.language);
                Window window = dialog.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                window.setGravity(Gravity.CENTER);
                window.setAttributes(params);
                dialog.show();
            }
            // In jsonMode no dialog is created above, so the listeners attach to the dialog left
            // in the field by showDialog or an earlier run. That dialog must exist.
            GT3Log.show("Geetest", "正在智能检测...弹框弹出");
            // Close codes sent to gt3CloseDialog: 1 from the dialog's onClose, 2 when it is
            // cancelled, 3 when the back key is pressed.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (GeetestBinder.this.listener != null) {
                        GeetestBinder.this.listener.gt3CloseDialog(2);
                    }
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // Reacts only to the first ACTION_DOWN of the back key, so a held key does not
                    // send code 3 twice. Returning true consumes that event, and dismissDialog
                    // closes the window directly.
                    if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0 && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        if (GeetestBinder.this.listener != null) {
                            GeetestBinder.this.listener.gt3CloseDialog(3);
                        }
                        dismissDialog();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            dialog.setGtListener(new GtDialog.GtListener() {
                long[] clickTimes = new long[5];

                @Override
                public void onReady() {
                    //左移并记录最近五次点击的开机时间
                    System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                    clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
                    // clickTimes[0] holds the fifth most recent call, or 0 until five calls have
                    // happened. The test is true when five calls fall within 700 ms: calls at
                    // 1000, 1100, 1200, 1300 and 1400 with now = 1400 give 1000 >= 700.
                    if (clickTimes[0] >= (SystemClock.uptimeMillis() - 700)) {

                    }
                }

                @Override
                public void onResult(String result, Boolean success) {
                    // resultStatus is set only when a listener exists, because both branches run
                    // only inside the listener check. On failure, result is passed on as the error
                    // code.
                    if (success) {
                        if (GeetestBinder.this.listener != null) {
                            statistics.setResultStatus("1");
                            GeetestBinder.this.listener.gt3DialogReady();
                            GeetestBinder.this.listener.gt3GeetestStatisticsJson(buildStatistics(""));
                        }
                    } else {
                        if (GeetestBinder.this.listener != null) {
                            statistics.setResultStatus("0");
                            GeetestBinder.this.listener.gt3DialogOnError(result);
                            GeetestBinder.this.listener.gt3GeetestStatisticsJson(buildStatistics(result));
                            GT3Log.show("Geetest", "验证出现异常，错误码：" + result);
                        }
                    }
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onClose() {
                    if (GeetestBinder.this.listener != null) {
                        GeetestBinder.this.listener.gt3CloseDialog(1);
                    }
                }

                @Override
                public void onLoaded() {

                }

                @Override
                public void onSuccess() {

                }

                @Override
                public void onCallback(final boolean success, final String result) {
                    // On success with a custom api2, the listener gets the two-argument
                    // gt3GetDialogResult and no request is sent. Otherwise it gets the
                    // one-argument form, and api2 is requested with tag "app" plus the extra map
                    // from gt3SecondResult.
                    if (success) {
                        GT3Log.show("Geetest", "验证正确，并获取到二次验证的值：" + result);
                        if (GeetestBinder.this.listener != null) {
                            if (GeetestBinder.this.listener.gt3SetIsCustom()) {
                                GT3Log.show("Geetest", "用户使用自定义api2");
                                //用户使用自定义api2
                                GeetestBinder.this.listener.gt3GetDialogResult(success, result);
                            } else {
                                GeetestBinder.this.listener.gt3GetDialogResult(result);
                                Map extraData = null;
                                if (GeetestBinder.this.listener != null) {
                                    extraData = GeetestBinder.this.listener.gt3SecondResult();
                                }
                                // This stage uses the context given to startVerification. The
                                // other requests use appContext.
                                GeetestRequests.requestApi2(context, result, "app", extraData, geetest, new RequestCallback<String>() {
                                    @Override
                                    public void onResult(int statusCode, String url, String response) {
                                        handleSecondResult(response);
                                    }
                                });
                            }
                        }
                    } else {
                        //验证失败时弹窗晃动
                        GT3Log.show("Geetest", "验证错误，导致晃动");
                        if (dialog != null) {
                            dialog.shake();
                        }
                    }
                }
            });
        }
        // A 5000 ms timeout on the GT3Geetest object, set apart from the connect and read timeouts
        // kept in config.
        geetest.setTimeout(5000);
        geetest.setGeetestListener(new GT3Geetest.GeetestListener() {
            @Override
            public void onError(final String message, final String errorCode) {
                // The flag is cleared before the UI post, so a handler that runs later stops at
                // its requestValid check.
                requestValid = false;
                if (activityContext != null && !((Activity)activityContext).isFinishing()) {
                    ((Activity)activityContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (GeetestBinder.this.listener != null) {
                                if (dialog != null) {
                                    //弹窗中只显示错误码的非字母部分
                                    dialog.showOvertime(message, errorCode.replaceAll("[a-zA-Z]", ""));
                                }
                                GT3Log.show("Geetest", "验证码接收到错误代码，错误码为：" + errorCode);
                                GeetestBinder.this.listener.gt3DialogOnError(errorCode);
                                GeetestBinder.this.listener.gt3GeetestStatisticsJson(buildStatistics(errorCode));
                            }
                        }
                    });
                } else {
                    // When the activity is gone or finishing, the dialog is only dismissed and the
                    // listener hears nothing.
                    dismissDialog();
                }
            }
        });

        // This path calls handleFirstResult at once on the calling thread. The normal path gets it
        // later in the request callback.
        if (jsonMode) {
            //客户自定义api1解析时直接使用传入的结果
            handleFirstResult(geetest.check2Server(requestJson));
        } else {
            String api1CustomParams = "";
            if (this.listener != null) {
                // The query string is appended to api1Url as it is, with no separator added here.
                // An empty result leaves the URL unchanged.
                api1CustomParams = GeetestUtils.buildQuery(this.listener.gt3CaptchaApi1());
                GT3Log.show("Geetest", "api1用户添加参数，参数：" + api1CustomParams);
            }
            GeetestRequests.requestApi1(activityContext, api1Url + (TextUtils.isEmpty(api1CustomParams) ? "" : api1CustomParams), geetest, new RequestCallback<JSONObject>() {
                @Override
                public void onResult(int statusCode, String url, JSONObject response) {
                    handleFirstResult(response);
                }
            });

        }
    }

    /**
     * All of this runs only when a listener is set. gt3FirstResult gets the raw response, null
     * included, before anything is checked. getSuccess then picks the normal chain (gettype) or
     * down-time mode.
     */
    private void handleFirstResult(JSONObject response) {
        String errorCode = "";
        if (listener != null) {
            listener.gt3FirstResult(response);
            if (response != null && requestValid) {
                GT3Log.show("Geetest", "api1请求成功,返回值:" + response);
                statistics.setApi1Status("1");
                statistics.setGt(geetest.getGt());
                statistics.setChallenge(geetest.getChallenge());
                statistics.setSuccess(geetest.getSuccess() + "");
                // Copied into fields because openGtTest and the one-pass branch of
                // handleAjaxResult read them later.
                gt = geetest.getGt();
                challenge = geetest.getChallenge();
                if (geetest.getSuccess()) {
                    //请求gettype
                    GeetestRequests.requestGetType(appContext, "https://api.geetest.com/gettype.php?gt=" + geetest.getGeetestbean().getGt() + "&client_type=android&lang=" + language, geetest, new RequestCallback<JSONObject>() {
                        @Override
                        public void onResult(int statusCode, String url, JSONObject response) {
                            handleGtTypeResult(response);
                        }
                    });
                } else {
                    //执行宕机模式
                    JSONObject jsonObject = new JSONObject();
                    // In down-time mode validate is the MD5 of challenge, and seccode is validate
                    // plus a fixed suffix. md5 returns "" when challenge is empty or null.
                    String finalString = md5(challenge);
                    try {
                        jsonObject.put("geetest_challenge", challenge);
                        jsonObject.put("geetest_validate", finalString);
                        jsonObject.put("geetest_seccode", finalString + "|jordan");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (listener.gt3SetIsCustom()) {
                        GT3Log.show("Geetest", "用户使用自定义api2(宕机情况)");
                        //用户使用自定义api2
                        listener.gt3GetDialogResult(true, jsonObject + "");
                    } else {
                        listener.gt3GetDialogResult(jsonObject + "");
                        Map extraData = null;
                        if (listener != null) {
                            extraData = listener.gt3SecondResult();
                        }
                        // Sent with a null result and tag "downTime". The JSON built above goes
                        // only to the listener.
                        GeetestRequests.requestApi2(appContext, null, "downTime", extraData, geetest, new RequestCallback<String>() {
                            @Override
                            public void onResult(int statusCode, String url, String response) {
                                handleSecondResult(response);
                            }
                        });
                    }
                    // buildStatistics leaves out "DownTime" as an error. Since success is "false"
                    // here, the report stops after the a1 key.
                    listener.gt3GeetestStatisticsJson(buildStatistics("DownTime"));
                }
            } else {
                // Each stage has its own code for a null or invalidated response: 205 api1, 206
                // gettype, 207 get, 208 ajax, 209 api2, and 200 when ajax returns "forbidden".
                requestValid = false;
                statistics.setApi1Status("0");
                errorCode = "205";
                showError("网络超时", Gt3GeetestTestMsg.getOvertime(), errorCode);
                GT3Log.show("Geetest", "api1接口返回值为null，错误码为：" + errorCode);
            }
        }
    }

    private void handleGtTypeResult(JSONObject response) {
        String errorCode;
        if (response != null && requestValid) {
            GT3Log.show("Geetest", "gettype请求成功,返回值:" + response);
            statistics.setTypeStatus("1");
            try {
                // If data or aspect_radio is missing, the JSONException is caught, the map keeps
                // what it held and get is still requested. The map is never cleared here, so keys
                // from an earlier run stay unless overwritten.
                JSONObject data = response.getJSONObject("data");
                JSONObject aspectJson = data.getJSONObject("aspect_radio");
                if (aspectJson != null) {
                    Iterator<String> keys = aspectJson.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        int value = (Integer) aspectJson.get(key);
                        aspectRatios.put(key, value);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            //请求get
            GeetestRequests.requestGet(appContext, null, geetest, new RequestCallback<JSONObject>() {
                @Override
                public void onResult(int statusCode, String url, JSONObject response) {
                    handleGetResult(response);
                }
            });
        } else {
            requestValid = false;
            statistics.setTypeStatus("0");
            errorCode = "206";
            showError("网络超时", Gt3GeetestTestMsg.getOvertime(), errorCode);
            GT3Log.show("Geetest", "gettype接口返回值为null，错误码为：" + errorCode);
        }
    }

    private void handleGetResult(JSONObject response) {
        String errorCode;
        if (response != null && requestValid) {
            GT3Log.show("Geetest", "get请求成功,返回值:" + response);
            statistics.setPhpStatus("1");
            boolean logoNeed = geetest.getlogo();
            //设置是否显示logo
            PadDetector logoConfig = new PadDetector();
            // The logo flag from the get response is handed to PadDetector.check. apiServer and
            // staticServers, read next, are later bundled into GtConfig by openGtTest.
            logoConfig.check(logoNeed);
            //解析apiserver
            apiServer = geetest.getApi_server();
            //解析static_servers
            staticServers = geetest.getStatic_servers();

            //请求ajax
            Map extraData = null;
            if (listener != null) {
                // Extra user data for ajax comes from gt3UserInfo and stays null when no listener
                // is set.
                extraData = listener.gt3UserInfo();
            }
            // Ajax carries the track and the tracker records read in startVerification, plus the
            // user info from gt3UserInfo.
            GeetestRequests.requestAjax(appContext, track, touch, geetest, extraData, new RequestCallback<JSONObject>() {
                @Override
                public void onResult(int statusCode, String url,
                                     JSONObject response) {
                    handleAjaxResult(response);

                }
            });
        } else {
            requestValid = false;
            statistics.setPhpStatus("0");
            errorCode = "207";
            showError("网络超时", Gt3GeetestTestMsg.getOvertime(), errorCode);
            GT3Log.show("Geetest", "get接口返回值为null，错误码为：" + errorCode);
        }
    }


    /**
     * 根据ajax请求结果直接通过或打开对应验证框
     *
     * @param response 服务器返回的值
     */
    private void handleAjaxResult(JSONObject response) {
        String errorCode;
        if (response != null && requestValid) {
            GT3Log.show("Geetest", "ajax请求成功,返回值:" + response);
            //获取ajax返回参数
            result = geetest.getResult();
            // result and slide drive the branch below. "success" passes without a challenge,
            // "forbidden" is error 200, and a result found inside slide opens the matching
            // captcha. Any other value runs no branch and sends no callback.
            slide = geetest.getSlide();
            statistics.setAjaxStatus("1");
            statistics.setResult(result);

            if (result.equals("success")) {
                validate = geetest.getValidate();
                // 一键通过，进行二次验证
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("geetest_challenge", challenge);
                    jsonObject.put("geetest_validate", validate);
                    // Built the same way as the down-time JSON, except validate comes from the
                    // ajax response instead of an MD5.
                    jsonObject.put("geetest_seccode", validate + "|jordan");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (listener != null) {
                    if (listener.gt3SetIsCustom()) {
                        GT3Log.show("Geetest", "用户使用自定义api2(一键通过)");
                        //用户使用自定义api2
                        listener.gt3GetDialogResult(true, jsonObject + "");
                    } else {
                        listener.gt3GetDialogResult(jsonObject + "");
                        Map extraData = null;
                        if (listener != null) {
                            extraData = listener.gt3SecondResult();
                        }
                        // Sent with a null result and tag "one". Statistics are reported
                        // afterwards on both the custom and default paths.
                        GeetestRequests.requestApi2(appContext, null, "one", extraData, geetest, new RequestCallback<String>() {
                            @Override
                            public void onResult(int statusCode, String url, String response) {
                                handleSecondResult(response);
                            }
                        });
                    }
                    listener.gt3GeetestStatisticsJson(buildStatistics(""));
                }
            } else if (result.equals("forbidden")) {
                requestValid = false;
                statistics.setAjaxStatus("0");
                errorCode = "200";
                showError("网络超时", Gt3GeetestTestMsg.getOvertime(), errorCode);
                GT3Log.show("Geetest", "ajax接口被forbidden，错误码为：" + errorCode);
            } else if (slide.contains(result)) {
                //没有宽高比数据时使用默认样式，打开失败则销毁
                if (aspectRatios == null || aspectRatios.size() <= 0) {
                    try {
                        openGtTest(0);
                    } catch (Exception e) {
                        destroy();
                    }
                } else {
                    try {
                        openGtTest(aspectRatios.get(result));
                    } catch (Exception e) {
                        destroy();
                    }
                }
            }
        } else {
            statistics.setAjaxStatus("0");
            requestValid = false;
            errorCode = "208";
            showError("网络超时", Gt3GeetestTestMsg.getOvertime(), errorCode);
            GT3Log.show("Geetest", "ajax接口返回值为null，错误码为：" + errorCode);
        }
    }

    /**
     * Shared by all three api2 paths ("app", "downTime", "one"). The raw response string is passed
     * on unchanged to gt3DialogSuccessResult.
     */
    private void handleSecondResult(String response) {
        String errorCode;
        if (response != null && requestValid) {
            if (listener != null) {
                listener.gt3DialogSuccessResult(response);
                GT3Log.show("Geetest", "api2请求成功(一键通过),返回值:" + response);
            }
        } else {
            requestValid = false;
            errorCode = "209";
            showError("网络超时", Gt3GeetestTestMsg.getOvertime(), errorCode);
            GT3Log.show("Geetest", "api2接口返回值为null(一键通过)，错误码为：" + errorCode);
        }
    }


    //============================验证弹出框与结果============================//

    private String result;//验证结果
    /**
     * Filled from the ajax response, then passed to GtConfig together with result.
     */
    private String slide;
    private String gt;
    private String challenge;
    private String validate;//二次验证的validate
    private String apiServer;

    private String staticServers;


    /**
     * Package-private and replaced on every startVerification. Handlers always read the current
     * run's object.
     */
    GT3Geetest geetest;


    //==============================自定义参数=========================================//
    private GeetestParams registerParams;//自定义参数


    //============================状态监听与数据参数============================//
    private boolean requestValid = true;//控制结果回调，cancelRequests后不允许执行回调



    //==========================各文件保存值========================================//
    private Context appContext;//ApplicationContext

    private GtDialog dialog;//保存dialog对象，方便destroy时销毁
    private GeetestConfig config;//保存配置值对象

    private GT3GeetestBindListener listener;//保存监听器
    /**
     * Snapshots taken in startVerification and sent in the ajax request.
     */
    private String touch;
    private String track;
    private String language;

    /**
     * Replaced on every run. buildStatistics also changes it while building a report.
     */
    private GeetestStatistics statistics;//上传埋点


    private Map<String, Integer> aspectRatios = new HashMap<>();//gettype返回的各验证类型的宽高比


    /**
     * 直接初始化对应验证框
     *
     * @param ratio 验证框的宽高比值
     */
    private void openGtTest(int ratio) {
        GT3Log.show("Geetest", "openGtTest调用");
        // Does nothing once the run is invalidated or when no dialog exists. config is set in the
        // constructor, so the fallback matters only if it is null.
        if (requestValid && dialog != null) {
            dialog.startCaptcha(new GtConfig(gt, challenge, apiServer, result, staticServers, slide, ratio), config == null ? new GeetestConfig() : config, geetest.getCookie(), isReported());
        }
    }


    /**
     * 取消验证弹出框
     */
    public void dismissDialog() {
        // Dismisses only a dialog that is showing. The object stays in the field for reuse or
        // later release.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void resetDialog() {
        if (dialog != null) {
            dialog.reset();
        }
    }

    public void stopLoading() {
        if (dialog != null) {
            dialog.stopLoading();
        }
    }

    /**
     * 在弹窗中显示验证有误
     */
    public void showVerifyError() {
        if (dialog != null) {
            // Shows a fixed message with an empty error code and does not notify the listener.
            dialog.showOvertime("验证有误", "");
        }
    }



    /**
     * 计算字符串的MD5
     *
     * @param source 待计算字符串
     * @return 32位小写十六进制字符串，输入为空时返回空串
     */
    public static String md5(String source) {
        // Null or empty input returns "". The bytes come from the platform default charset.
        if (TextUtils.isEmpty(source)) {
            return "";
        }
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(source.getBytes());
            String result = "";
            for (byte b : bytes) {
                // Masking with 0xff keeps the value positive, so byte -1 becomes "ff" and not
                // "ffffffff". One-digit results get a leading zero, so 0x0a gives "0a" and 16
                // bytes give 32 characters.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Each stage's key is written only when the stage before it is not "0". For example api1 "1",
     * success "true", type "1", php "1", ajax "0" gives a1, t, g and a, with no r or re. The
     * report is also saved through saveStatistics.
     */
    public JSONObject buildStatistics(String error) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Fixes up statistics before reporting: an ajax success marks gettype and get as
            // successful too, and a "success" result forces resultStatus to "1".
            if ("1".equals(statistics.getAjaxStatus()) && "0".equals(statistics.getTypeStatus()) && "0".equals(statistics.getPhpStatus())) {
                statistics.setPhpStatus("1");
                statistics.setTypeStatus("1");
            }
            if ("success".equals(statistics.getResult())) {
                statistics.setResultStatus("1");
            }
            if (!"0".equals(statistics.getApi1Status())) {
                jsonObject.put("gt", statistics.getGt());
                jsonObject.put("challenge", statistics.getChallenge());
                jsonObject.put("success", statistics.getSuccess());
            }
            jsonObject.put("a1", statistics.getApi1Status());
            // An api1 failure or a success of "false" (down time) stops the report after a1.
            if ("0".equals(statistics.getApi1Status()) || "false".equals(statistics.getSuccess())) {
            } else {
                jsonObject.put("t", statistics.getTypeStatus());
                if (!"0".equals(statistics.getTypeStatus())) {
                    jsonObject.put("g", statistics.getPhpStatus());
                    if (!"0".equals(statistics.getPhpStatus())) {
                        jsonObject.put("a", statistics.getAjaxStatus());
                        if (!"0".equals(statistics.getAjaxStatus())) {
                            jsonObject.put("r", statistics.getResultStatus());
                            if (!"0".equals(statistics.getResultStatus())) {
                                jsonObject.put("re", statistics.getResult());
                            }
                        }
                    }
                }
            }
            // An empty error and "DownTime" add no error key. Any other code, such as "208", is
            // written as "error".
            if (!"".equals(error) && !"DownTime".equals(error)) {
                jsonObject.put("error", error);
            }
            GeetestUtils.saveStatistics(appContext, jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 显示错误提示到弹窗，并返回监听器错误码
     * @param error 错误弹窗提示
     * @param errorDescribe 错误提示的字符串资源id
     * @param errorCode 返回给监听器的错误码
     */
    public void showError(String error, Integer errorDescribe, String errorCode) {
        // Nothing happens, not even the listener call, when activityContext is null or finishing.
        // The Runnable checks activityContext again because destroy may null it before the post
        // runs. The plain error text is used only then.
        if (activityContext != null && !((Activity)activityContext).isFinishing()) {
            ((Activity)activityContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null && activityContext != null) {
                        // errorDescribe must be a string resource id, since it is unboxed and
                        // passed to getString.
                        dialog.showOvertime(activityContext.getString(errorDescribe), errorCode);
                    } else if (dialog != null) {
                        dialog.showOvertime(error, errorCode);
                    }
                    if (listener != null) {
                        listener.gt3DialogOnError(errorCode);
                        listener.gt3GeetestStatisticsJson(buildStatistics(errorCode));
                    }
                }
            });
        }


    }

    /**
     * 注销Activity生命周期监听并停止记录
     */
    public void unregisterCallbacks() {
        ((Application) appContext.getApplicationContext()).unregisterActivityLifecycleCallbacks(ActivityViewTracker.getInstance());
        // Stops both collectors that the constructor started. Nothing in this class starts them
        // again, so later runs read whatever they hold.
        ActivityViewTracker.getInstance().disable();
        BindManager.getInstance(appContext.getApplicationContext()).stop();
    }


    public int getConnectTimeout() {
        // Defaults are 15000 ms to connect and 10000 ms to read when config is null. The setters
        // ignore values while config is null.
        return config == null ? 15000 : config.getConnectTimeout();
    }

    public void setConnectTimeout(int connectTimeout) {
        if (config != null) {
            config.setConnectTimeout(connectTimeout);
        }
    }

    public int getReadTimeout() {
        return config == null ? 10000 : config.getReadTimeout();
    }

    public void setReadTimeout(int readTimeout) {
        if (config != null) {
            config.setReadTimeout(readTimeout);
        }
    }

    /**
     * 取消请求、注销监听并销毁弹窗
     */
    public void destroy() {
        // Requests are cancelled first so no new callbacks advance the flow. Nulling listener and
        // activityContext makes pending showError and error Runnables skip their work. The dialog
        // is dismissed before release, then dropped.
        cancelRequests();
        unregisterCallbacks();
        this.listener = null;
        activityContext = null;
        dismissDialog();
        if (dialog != null) {
            dialog.release();
        }
        dialog = null;

    }

    /**
     * Shows a dialog with no requests and without dismissing any dialog already in the field.
     * startVerification in jsonMode attaches its listeners to this dialog.
     */
    public void showDialog(Context context, String language) {

        if (language == null) {
            language = Locale.getDefault().getLanguage() == null ? "zh" : Locale.getDefault().getLanguage();
            this.language = language;
        } else {
            this.language = language;
        }
        dialog = new GtDialog(context);
        dialog.setLanguage(this.language);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
        dialog.show();
    }

    public void setCallback(GTCallBack callback) {
        // Applies only to the current dialog. A dialog created later does not get this callback.
        if (dialog != null) {
            dialog.setCallback(callback);
        }
    }
}
