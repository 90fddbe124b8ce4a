/*
 * Runs a captcha check on Android in a chain of background tasks: the api1 request, then gettype,
 * get and ajax requests, then either a direct pass, an error, or a challenge shown in a GtDialog.
 * When the user passes, the result goes to api2 in a second validation task, or only to the
 * listener when gt3SetIsCustom returns true. If api1 reports no success, a down-time path builds
 * the validate value from an MD5 of the challenge and skips the dialog. The tasks share state
 * through fields: noerror gates every step, gt, challenge, validate, maps and result carry data
 * forward, and geetestStatisticsbean collects per-step status that getGeetestStatisticsJson
 * reports to the listener.
 */
package com.geetest.sdk.Bind;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.geetest.sdk.ActivityViewTracker;
import com.geetest.sdk.GT3GainIp;
import com.geetest.sdk.Gt3GeetestTestMsg;
import com.geetest.sdk.NetworkHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GT3GeetestUtilsBind {

    /**
     * Holds the application context, used for statistics, phone info and unregistering callbacks;
     * context_CallBacks is the caller's context, cast to Activity for isFinishing and
     * runOnUiThread, so it must be an Activity.
     */
    private Context context;
    private Context context_CallBacks;
    /**
     * Copied from captcha after api1 succeeds, then passed to GtConfig and to the second
     * validation requests.
     */
    private String gt;
    private String challenge;
    private String api_server;
    private String static_servers;
    /**
     * Set from the ajax response; a result value found in this string decides that the dialog
     * challenge must be shown.
     */
    private String slide;
    /**
     * Captured once at the start of getGeetest, before tracking is stopped, and sent with the ajax
     * request.
     */
    private String track, touch;
    private GT3Geetest captcha;
    private GtDialog dialog;
    private FirstValidateTask mGtAppDlgTask;
    private SecondValidateTask mGtAppValidateTask;
    private AjaxValidateTask gtDlgTask;
    private OneValidateTask gtOneValidateTask; //第二次验证
    private DownTimeValidateTask gtDownTimeValidateTask; // 宕机模式下的二次验证
    private GetTypeTask gttypeDlgTask;
    private GetPhpTask gtphpDlgTask;
    private GT3GeetestBindListener gtListener;
    private GeetestStatistics geetestStatisticsbean;

    /**
     * Any failed step or cancelAllTask sets this to false, and every onPostExecute checks it
     * before going on, so a later step ends in an error rather than continuing. getGeetest sets it
     * back to true.
     */
    private boolean noerror = true;  //表明所带参数正常
    private String result;   //结果判断
    private String lang;   //语言
    /**
     * Set only when the ajax result is "success"; OneValidateTask reads it to build the api2
     * parameters.
     */
    private String validate;
    /**
     * Maps each result key to a ratio read from gettype's aspect_radio. Nothing clears it, so keys
     * from an earlier run stay until a later run overwrites them.
     */
    private Map<String, Integer> maps = new HashMap<>();

    /**
     * Stores the application context, registers the activity tracker, starts BindManager, and
     * writes a random uuid to the "mydata" preferences only when none is stored yet.
     */
    public GT3GeetestUtilsBind(Context activity) {
        this.context = activity.getApplicationContext();
        ((Application) activity.getApplicationContext()).
                registerActivityLifecycleCallbacks(ActivityViewTracker.getInstance());
        ActivityViewTracker.getInstance().enable();
        BindManager.getInstance(activity.getApplicationContext()).start();
        SharedPreferences uuid = activity.getSharedPreferences("mydata",
                Context.MODE_PRIVATE);
        // The default "unknown" is the sign that no uuid exists, so a stored value equal to
        // "unknown" would also be replaced.
        if ("unknown".equals(uuid.getString("uuid", "unknown"))) {
            String tmpId = UUID.randomUUID()
                    .toString();
            uuid.edit()
                    .putString("uuid", tmpId)
                    .apply();
        }
    }

    /**
     * Once getISonto sets this, FirstValidateTask sends onejson instead of a query built from
     * gt3CaptchaApi1. Nothing in this class sets it back to false, so every later run uses the
     * stored object.
     */
    private boolean isonto = false;
    JSONObject onejson;

    public void getISonto() {
        isonto = true;
    }

    public void setISonto(JSONObject onejson) {
        this.onejson = onejson;
    }


    /**
     * Clears noerror first, so a task that finishes anyway still takes the error branch. Only
     * tasks whose status is RUNNING are cancelled; pending or finished tasks are left alone, and a
     * cancelled AsyncTask gets onCancelled instead of onPostExecute.
     */
    public void cancelAllTask() {
        this.noerror = false;
        if (mGtAppDlgTask != null && !mGtAppDlgTask.isCancelled() && mGtAppDlgTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGtAppDlgTask.cancel(true);
        }
        if (gttypeDlgTask != null && !gttypeDlgTask.isCancelled() && gttypeDlgTask.getStatus() == AsyncTask.Status.RUNNING) {
            gttypeDlgTask.cancel(true);
        }
        if (gtphpDlgTask != null && !gtphpDlgTask.isCancelled() && gtphpDlgTask.getStatus() == AsyncTask.Status.RUNNING) {
            gtphpDlgTask.cancel(true);
        }
        if (gtDlgTask != null && !gtDlgTask.isCancelled() && gtDlgTask.getStatus() == AsyncTask.Status.RUNNING) {
            gtDlgTask.cancel(true);
        }
        if (mGtAppValidateTask != null && !mGtAppValidateTask.isCancelled() && mGtAppValidateTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGtAppValidateTask.cancel(true);
        }
        if (gtOneValidateTask != null && !gtOneValidateTask.isCancelled() && gtOneValidateTask.getStatus() == AsyncTask.Status.RUNNING) {
            gtOneValidateTask.cancel(true);
        }
        if (gtDownTimeValidateTask != null && !gtDownTimeValidateTask.isCancelled() && gtDownTimeValidateTask.getStatus() == AsyncTask.Status.RUNNING) {
            gtDownTimeValidateTask.cancel(true);
        }
    }


    public GtDialog getDialog() {
        return dialog == null ? null : dialog;
    }

    public void setDialogTouch(boolean canceledOnTouchOutside) {
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        }
    }

    /**
     * Must be called before getGeetest for api1 to use the given object instead of the listener's
     * parameter map.
     */
    public void gtSetApi1Json(JSONObject object) {
        getISonto();
        setISonto(object);
    }

    /**
     * 启动gt3 流程
     *
     * @param context  上下文
     * @param api1Url  api1 地址
     * @param api2Url  api2 地址
     * @param lang     语言
     * @param listener 回调
     */
    public void getGeetest(Context context, String api1Url,
                           String api2Url, String lang, GT3GeetestBindListener listener) {
        this.gtListener = listener;
        context_CallBacks = context;
        // Read before removeCallback below disables the tracker and stops BindManager.
        touch = ActivityViewTracker.getInstance().getRecords();
        track = BindManager.getInstance(context_CallBacks.getApplicationContext()).
                getDeviceMessage();
        //先关闭所有事件
        cancelAllTask();
        // Stops tracking on every start; only the constructor registers it again, so a second
        // getGeetest on the same instance runs without it.
        removeCallback();
        // The language comes from the argument, else from the default locale, and is "zh" when the
        // locale gives null.
        if (lang != null) {
            this.lang = lang;
        } else {
            if (Locale.getDefault().getLanguage() == null) {
                this.lang = "zh";
            } else {
                this.lang = Locale.getDefault().getLanguage();
            }
        }
        //生成capthca
        captcha = new GT3Geetest(api1Url, api2Url, this.lang);
        noerror = true;
        geetestStatisticsbean = new GeetestStatistics();
        // The dialog is built only while the activity is alive; otherwise the old dialog field
        // stays, and the request chain below still runs.
        if (!((Activity) context_CallBacks).isFinishing()) {
            // Dismisses any earlier dialog before the field is replaced, so the old one is not
            // left showing.
            gt3Dismiss();
            dialog = new GtDialog(context_CallBacks);
            dialog.setLanguage(this.lang);
            Window dialogWindow = dialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
            dialog.show();
            // Close codes to the listener: 2 for cancel, 3 for the back key, 1 for the dialog's
            // own onClose.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (gtListener != null) {
                        gtListener.gt3CloseDialog(2);
                    }
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Reacts only to the first down event of the back key (repeat count 0), so
                    // holding the key reports once; returning true consumes the event.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (gtListener != null) {
                            gtListener.gt3CloseDialog(3);
                        }
                        gt3Dismiss();
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            dialog.setGtListener(new GtDialog.GtListener() {
                // Keeps the last five onReady times: each call shifts the array left by one and
                // writes the current uptime last, so after five calls clickTimes[0] holds the
                // oldest of them.
                long[] clickTimes = new long[5];

                @Override
                public void onReady() {
                    //记录最近几次点击的时间
                    System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                    //实现数组的移位操作，点击一次之后，左移一位，最后一位补时间

                    clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
                    if (clickTimes[0] >= (SystemClock.uptimeMillis() - 700)) {
                    }
                }

                @Override
                public void onLoaded() {

                }

                @Override
                public void onResult(String errorCode, Boolean success) {
                    // 初始化dialog完成之后的回调
                    GT3Log.show("Timessss", success + "");
                    // Success marks the result status "1" and sends statistics with an empty
                    // error; failure marks "0" and passes the dialog's error code both to
                    // gt3DialogOnError and into the statistics.
                    if (success) {
                        if (gtListener != null) {
                            geetestStatisticsbean.setResultStatus("1");
                            gtListener.gt3DialogReady();
                            //初始化成功界面回调 并上传数据
                            gtListener.gt3GeetestStatisticsJson(getGeetestStatisticsJson(""));
                        }

                    } else {
                        if (gtListener != null) {
                            geetestStatisticsbean.setResultStatus("0");
                            gtListener.gt3DialogOnError(errorCode);
                            gtListener.gt3GeetestStatisticsJson(getGeetestStatisticsJson(errorCode));
                        }
                    }
                }

                @Override
                public void onClose() {
                    if (gtListener != null) {
                        gtListener.gt3CloseDialog(1);
                    }
                }

                @Override
                public void onCallback(boolean success, String result) {
                    // In custom mode the listener gets the result and a flag and does api2 itself;
                    // otherwise it gets the result and SecondValidateTask posts that JSON string
                    // to api2. A failed attempt only shakes the dialog.
                    if (success) {
                        if (gtListener != null) {
                            if (gtListener.gt3SetIsCustom()) {
                                gtListener.gt3GetDialogResult(success, result);
                            } else {
                                gtListener.gt3GetDialogResult(result);
                                // 表明需要做二次验证
                                mGtAppValidateTask = new SecondValidateTask();
                                mGtAppValidateTask.execute(result);
                            }
                        }
                    } else {
                        if (dialog != null) {
                            dialog.shake();
                        }
                    }

                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure() {
                }
            });

        }
        // This 5000 ms limit applies to captcha's requests; the timeout field (15000 by default)
        // goes to the dialog through openGtTest.
        captcha.setTimeout(5000);
        captcha.setGeetestListener(new GT3Geetest.GeetestListener() {
            @Override
            public void onError(final String message, final String errorCode) {
                // Stops the chain, then updates the dialog and the listener on the UI thread while
                // the activity is still alive.
                noerror = false;
                // 发生错误的回调
                if (context_CallBacks != null && !((Activity) context_CallBacks).isFinishing()) {
                    ((Activity) context_CallBacks).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gtListener != null) {
                                if (dialog != null) {
                                    // Letters are stripped for display only, so "ab12" shows as
                                    // "12", while the listener still gets the full code.
                                    dialog.showOvertime(message,errorCode.replaceAll("[a-zA-Z]", ""));
                                }

                                gtListener.gt3DialogOnError(errorCode);
                                gtListener.gt3GeetestStatisticsJson(getGeetestStatisticsJson(errorCode));
                            }
                        }
                    });
                } else {
                    // With no live activity there is nothing to report to, so the dialog is only
                    // dismissed.
                    gt3Dismiss();
                }

            }
        });
        // Starts the chain; each task's onPostExecute starts the next one.
        mGtAppDlgTask = new FirstValidateTask();  //开启走第一次验证
        mGtAppDlgTask.execute();
    }

    // 第一次前置验证
    private class FirstValidateTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... args) {
            if (isCancelled()) {
                return null;
            } else {
                String paramString = "";
                // 拼接api1请求参数
                if (gtListener != null) {
                    Map<String, String> map = gtListener.gt3CaptchaApi1();
                    if (map != null) {
                        // Builds "?k1=v1&k2=v2&" with encoded values in the map's iteration order;
                        // the substring drops the last character. {a:"1"} gives "?a=1", and an
                        // empty map turns "?" into "".
                        String data = "?";
                        for (String key : map.keySet()) {
                            data = data + key + "=" + GT3Geetest.encode(map.get(key)) + "&";
                        }
                        paramString = data.substring(0, data.length() - 1);
                    }
                }
                // With gtSetApi1Json used, the stored JSON goes to check2Server and the parameter
                // string built above is not sent.
                if (isonto) {
                    return captcha.check2Server(onejson);
                } else {
                    return captcha.check2Server(paramString);
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            handleResult(object);
        }

        protected void handleResult(JSONObject object) {
            GT3Log.show("Timessss", "api1数据:" + object);
            if (gtListener != null) {
                // The listener gets api1's result on every path, null included, before any status
                // is checked.
                gtListener.gt3FirstResult(object);
                if (object != null && noerror) {
                    geetestStatisticsbean.setApi1Status("1");
                    geetestStatisticsbean.setGt(captcha.getGt());
                    geetestStatisticsbean.setChallenge(captcha.getChallenge());
                    geetestStatisticsbean.setSuccess(captcha.getSuccess() + "");
                    // 得到api1 返回的数据
                    gt = captcha.getGt();
                    challenge = captcha.getChallenge();
                    //判断极验宕机通道
                    if (captcha.getSuccess()) {
                        gttypeDlgTask = new GetTypeTask();
                        gttypeDlgTask.execute();
                    } else {
                        // 宕机模式 模拟api2 所需要的参数，返回给客户服务器验证
                        JSONObject json = new JSONObject();
                        // This validate is local and shadows the field; the seccode is the MD5 hex
                        // of the challenge plus a fixed suffix, and DownTimeValidateTask computes
                        // the same values again.
                        String validate = md5(challenge);
                        try {
                            json.put("geetest_challenge", challenge);
                            json.put("geetest_validate", validate);
                            json.put("geetest_seccode", validate + "|jordan");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (gtListener.gt3SetIsCustom()) {
                            gtListener.gt3GetDialogResult(true, json + "");
                        } else {
                            //客户回调
                            gtListener.gt3GetDialogResult(json + "");
                            gtDownTimeValidateTask = new DownTimeValidateTask();
                            gtDownTimeValidateTask.execute();
                        }
                        // The "DownTime" marker is left out of the statistics' error field by
                        // getGeetestStatisticsJson.
                        gtListener.gt3GeetestStatisticsJson(getGeetestStatisticsJson("DownTime"));
                    }
                } else {
                    // 表明发生错误
                    noerror = false;
                    geetestStatisticsbean.setApi1Status("0");
                    showErrorDialog("网络超时", Gt3GeetestTestMsg.getOvertime(), "205");
                }
            }
        }
    }

    // 第二次后置验证
    private class SecondValidateTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                // The dialog result must hold all three keys; a missing key throws, the catch
                // returns null, and onPostExecute reports error "209".
                JSONObject dialogJsonResult = new JSONObject(params[0]);
                Map<String, String> map = new HashMap<>();
                map.put("geetest_challenge", dialogJsonResult.getString("geetest_challenge"));
                map.put("geetest_validate", dialogJsonResult.getString("geetest_validate"));
                map.put("geetest_seccode", dialogJsonResult.getString("geetest_seccode"));
                // 拼接二次验证附加参数
                if (gtListener != null) {
                    // Extra parameters are put after the three fixed ones, so a listener key with
                    // the same name replaces them.
                    Map<String, String> map2 = gtListener.gt3SecondResult();
                    if (map2 != null) {
                        for (String key : map2.keySet()) {
                            map.put(key, map2.get(key));
                        }
                    }
                }
                return captcha.submitPostData(map, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String s) {
            // A null response or an earlier failure ends in error "209"; otherwise the api2
            // response goes to the listener as the final result.
            if (s != null && noerror) {
                if (gtListener != null) {
                    gtListener.gt3DialogSuccessResult(s);
                }
            } else {
                noerror = false;
                showErrorDialog("网络超时", Gt3GeetestTestMsg.getOvertime(), "209");
            }
        }
    }

    // ajax 直接通过后的api2验证
    private class OneValidateTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                Map<String, String> map = new HashMap<>();
                // Uses the challenge from api1 and the validate stored by a "success" ajax result,
                // with the same fixed seccode suffix as the down-time path.
                map.put("geetest_challenge", challenge);
                map.put("geetest_validate", validate);
                map.put("geetest_seccode", validate + "|jordan");
                // 拼接二次验证附加参数
                if (gtListener != null) {
                    Map<String, String> map2 = gtListener.gt3SecondResult();
                    if (map2 != null) {
                        for (String key : map2.keySet()) {
                            map.put(key, map2.get(key));
                        }
                    }
                }
                return captcha.submitPostData(map, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
                return "invalid result";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null && noerror) {
                if (gtListener != null) {
                    gtListener.gt3DialogSuccessResult(s);
                }
            } else {
                noerror = false;
                showErrorDialog("网络超时", Gt3GeetestTestMsg.getOvertime(), "209");
            }
        }
    }

    // 宕机模式下的api2验证
    private class DownTimeValidateTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                Map<String, String> map = new HashMap<>();
                // Rebuilds the same validate from the challenge as handleResult did, since that
                // value lived only in a local variable.
                String downTimeValidate = md5(challenge);
                map.put("geetest_challenge", challenge);
                map.put("geetest_validate", downTimeValidate);
                map.put("geetest_seccode", downTimeValidate + "|jordan");
                // 拼接二次验证附加参数
                if (gtListener != null) {
                    Map<String, String> map2 = gtListener.gt3SecondResult();
                    if (map2 != null) {
                        for (String key : map2.keySet()) {
                            map.put(key, map2.get(key));
                        }
                    }
                }
                return captcha.submitPostData(map, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
                return "invalid result";
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (s != null && noerror) {
                if (gtListener != null) {
                    gtListener.gt3DialogSuccessResult(s);
                }
            } else {
                noerror = false;
                showErrorDialog("网络超时", Gt3GeetestTestMsg.getOvertime(), "209");
            }
        }
    }

    // 正常流程：gettype 请求，读取 aspect_radio
    private class GetTypeTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... result) {
            if (isCancelled()) {
                return null;
            } else {
                return captcha.gettypeServer();
            }
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            GT3Log.show("Timessss", "gettype数据:" + object);
            if (object != null && noerror) {
                geetestStatisticsbean.setTypeStatus("1");
                try {
                    // getJSONObject throws when "data" or "aspect_radio" is missing; the catch
                    // leaves maps as it was and the chain still goes on to GetPhpTask.
                    JSONObject shadowJson = object.getJSONObject("data").getJSONObject("aspect_radio");
                    if (shadowJson != null) {
                        Iterator iterator = shadowJson.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            // Each ratio is cast to Integer, so only integer values in
                            // aspect_radio fit this loop.
                            int value = (Integer) shadowJson.get(key);
                            maps.put(key, value);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 走第二步
                gtphpDlgTask = new GetPhpTask();
                gtphpDlgTask.execute();
            } else {
                noerror = false;
                geetestStatisticsbean.setTypeStatus("0");
                // A gettype failure is reported with code "206".
                showErrorDialog("网络超时", Gt3GeetestTestMsg.getOvertime(), "206");
            }
        }
    }


    // 正常流程：get 请求，得到其他配置参数
    private class GetPhpTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... result) {
            if (isCancelled()) {
                return null;
            } else {
                return captcha.getphpServer();
            }
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            GT3Log.show("Timessss", "get数据:" + object);
            if (object != null && noerror) {
                geetestStatisticsbean.setPhpStatus("1");
                // The logo flag from the get response goes to PadDetector; the API and static
                // servers are kept for GtConfig when the dialog opens.
                boolean logoNeed = captcha.getlogo();
                new PadDetector().check(logoNeed);
                api_server = captcha.getApi_server();
                static_servers = captcha.getStatic_servers();
                gtDlgTask = new AjaxValidateTask();
                gtDlgTask.execute();
            } else {
                noerror = false;
                geetestStatisticsbean.setPhpStatus("0");
                // A get failure is reported with code "207".
                showErrorDialog("网络超时", Gt3GeetestTestMsg.getOvertime(), "207");
            }
        }
    }

    // 正常流程：ajax 请求，得到验证结果
    private class AjaxValidateTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... result) {
            if (isCancelled()) {
                return null;
            } else {
                // Phone info, together with the track and touch data taken at the start, goes with
                // the ajax request.
                String phones = GT3GainIp.getPhoneInfo(context);
                return captcha.getajaxServer(phones, track, touch);
            }
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            GT3Log.show("Timessss", "ajax数据:" + object);
            if (object != null && noerror) {
                result = captcha.getResult();
                slide = captcha.getSlide();
                geetestStatisticsbean.setAjaxStatus("1");
                geetestStatisticsbean.setResult(result);
                // "success" passes without a dialog, "forbidden" is reported as error "200", and a
                // result found in slide opens the challenge; any other value does nothing here.
                if (result.equals("success")) {
                    validate = captcha.getValidate();     //得到需要二次验证的参数
                    JSONObject json = new JSONObject();
                    try {
                        json.put("geetest_challenge", challenge);
                        json.put("geetest_validate", validate);
                        json.put("geetest_seccode", validate + "|jordan");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (gtListener != null) {
                        if (gtListener.gt3SetIsCustom()) {
                            gtListener.gt3GetDialogResult(true, json + "");
                        } else {
                            gtListener.gt3GetDialogResult(json + "");
                            // 客户不采用回调模式 走客户本身二次验证
                            gtOneValidateTask = new OneValidateTask();
                            gtOneValidateTask.execute();
                        }
                        // Statistics for a direct pass are sent with an empty error, so no error
                        // field is added.
                        gtListener.gt3GeetestStatisticsJson(getGeetestStatisticsJson(""));
                    }
                    //走流程结束
                } else if (result.equals("forbidden")) {
                    noerror = false;
                    geetestStatisticsbean.setAjaxStatus("0");
                    showErrorDialog("网络超时", Gt3GeetestTestMsg.getOvertime(), "200");
                } else if (slide.contains(result)) {     // 需要弹出验证界面
                    // With no ratios, 0 is used. If maps has entries but lacks this result,
                    // unboxing the null ratio throws, and the catch tears everything down through
                    // cancelUtils.
                    if (!(maps == null || maps.size() <= 0)) {
                        try {
                            openGtTest(maps.get(result));
                        } catch (Exception e) {
                            cancelUtils();
                        }
                    } else {
                        try {
                            openGtTest(0);
                        } catch (Exception e) {
                            cancelUtils();
                        }
                    }
                }
            } else {
                // An ajax failure is reported with code "208".
                geetestStatisticsbean.setAjaxStatus("0");
                noerror = false;
                showErrorDialog("网络超时", Gt3GeetestTestMsg.getOvertime(), "208");
            }
        }
    }

    public void changeDialogLayout() {
        if (dialog != null) {
            dialog.adjustLayout();
        }
    }

    /**
     * Does nothing once a step has failed; otherwise it hands the dialog every value collected so
     * far, plus the dialog timeout and the request cookie.
     */
    private void openGtTest(int ratio) {
        if (!noerror) {
            return;
        }
        if (dialog != null) {
            dialog.setConfig(new GtConfig(
                    gt, challenge, api_server, result, static_servers, slide, ratio), getTimeout(), captcha.getCookie());
        }

    }

    public void gt3Dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Both only change what the dialog shows, and do nothing while there is no dialog.
     */
    public void gt3TestFinish() {
        if (dialog != null) {
            dialog.showSuccess();
        }
    }

    public void gt3TestClose() {
        if (dialog != null) {
            dialog.showOvertime("验证有误", "");
        }
    }

    public static String md5(String string) {
        // Null or empty input gives "" without hashing.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform's default charset, so the hash depends on it for
            // non-ASCII input.
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // Each byte is masked to 0..255 and padded to two lowercase hex digits, so 0x0A
                // becomes "0a" and a digest always gives 32 characters.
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
     * 拼接json数据
     *
     * @param error 错误码，无错误时为空串
     * @return 统计数据
     */
    public JSONObject getGeetestStatisticsJson(String error) {
        JSONObject json = new JSONObject();
        try {
            //对前四步判断
            if ("1".equals(geetestStatisticsbean.getAjaxStatus()) && "0".equals(geetestStatisticsbean.getTypeStatus()) && "0".equals(geetestStatisticsbean.getPhpStatus())) {
                geetestStatisticsbean.setPhpStatus("1");
                geetestStatisticsbean.setTypeStatus("1");
            }
            if ("success".equals(geetestStatisticsbean.getResult())) {
                geetestStatisticsbean.setResultStatus("1");
            }
            // Keys nest by step: each later key is written only while the one before is not "0".
            // With api1 "1" and type "0" the object has a1 and t, but no g, a, r or re.
            if (!("0".equals(geetestStatisticsbean.getApi1Status()))) {
                json.put("gt", geetestStatisticsbean.getGt());
                json.put("challenge", geetestStatisticsbean.getChallenge());
                json.put("success", geetestStatisticsbean.getSuccess());
            }
            json.put("a1", geetestStatisticsbean.getApi1Status());
            if (!("0".equals(geetestStatisticsbean.getApi1Status()))) {
                json.put("t", geetestStatisticsbean.getTypeStatus());
                if (!("0".equals(geetestStatisticsbean.getTypeStatus()))) {
                    json.put("g", geetestStatisticsbean.getPhpStatus());
                    if (!("0".equals(geetestStatisticsbean.getPhpStatus()))) {
                        json.put("a", geetestStatisticsbean.getAjaxStatus());
                        if (!("0".equals(geetestStatisticsbean.getAjaxStatus()))) {
                            json.put("r", geetestStatisticsbean.getResultStatus());
                            if (!"0".equals(geetestStatisticsbean.getResultStatus())) {
                                json.put("re", geetestStatisticsbean.getResult());
                            }
                        }
                    }
                }
            }
            json.put("os", "android");
            // BRAND and MODEL are joined with no separator.
            json.put("mo", Build.BRAND == null ? "null" : Build.BRAND + (Build.MODEL == null ? "null" : Build.MODEL));
            json.put("ver", Build.VERSION.RELEASE == null ? "null" : Build.VERSION.RELEASE);
            NetworkHelper helper = new NetworkHelper();
            json.put("net", helper.getNetType(context));
            // 处理dialog超时的情况与初始化失败 仅凭error标签进行判断
            if (!("".equals(error)) && !("DownTime".equals(error))) {
                //如果error是DownTIme的话  他是静默模式
                json.put("error", error);
            }
            // Build and release come from the host app's versionCode, and vendor is its package
            // name.
            PackageManager manager = context.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            json.put("build", info.versionCode == 0 ? 0 : info.versionCode + "");
            json.put("release", info.versionCode == 0 ? 0 : info.versionCode + ".0");
            json.put("vendor", info.packageName);
            json.put("time", System.currentTimeMillis() + "");
            // From Android M on, the device ID is read only with READ_PHONE_STATE granted, with a
            // SecurityException falling back to "unknown"; below M it is read directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_PHONE_STATE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    json.put("imei", "unknown");
                } else {
                    //得到系统service
                    TelephonyManager systemService = ((TelephonyManager) context
                            .getSystemService(Context.TELEPHONY_SERVICE));
                    if (systemService != null) {
                        try {
                            json.put("imei", systemService.getDeviceId() == null ? "unknown" : systemService
                                    .getDeviceId());
                        } catch (SecurityException e) {
                            json.put("imei", "unknown");
                        }
                    } else {
                        json.put("imei", "unknown");
                    }
                }
            } else {
                TelephonyManager systemService = ((TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE));
                if (systemService != null) {
                    json.put("imei", systemService.getDeviceId() == null ? "unknown" : systemService
                            .getDeviceId());
                } else {
                    json.put("imei", "unknown");
                }
            }
            json.put("gt3", GT3GainIp.gt3_version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    //宕机短提示模式
    public void showErrorDialog(final String text, final Integer textId, final String error) {
        // Returns early once cancelUtils has cleared the activity or the activity is finishing, so
        // nothing is shown or reported.
        if (context_CallBacks == null || ((Activity) context_CallBacks).isFinishing()) {
            return;
        }
        ((Activity) context_CallBacks).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The resource textId is used while the activity is still set; the plain text is
                // used only if the activity was cleared before this Runnable ran.
                if (dialog != null && context_CallBacks != null) {
                    dialog.showOvertime(context_CallBacks.getString(textId), error);
                } else if (dialog != null) {
                    dialog.showOvertime(text, error);
                }

                // The listener gets the code and then statistics with the same code as the error
                // field.
                if (gtListener != null) {
                    gtListener.gt3DialogOnError(error);
                    gtListener.gt3GeetestStatisticsJson(getGeetestStatisticsJson(error));
                }
            }
        });
    }

    /**
     * Undoes the constructor's registration; the constructor is the only place that starts
     * tracking again.
     */
    public void removeCallback() {
        ((Application) context.getApplicationContext())
                .unregisterActivityLifecycleCallbacks(ActivityViewTracker.getInstance());
        ActivityViewTracker.getInstance().disable();
        BindManager.getInstance(context.getApplicationContext()).stop();
    }

    public String getVersion() {
        return GT3GainIp.gt3_version;
    }

    //设置网络超时
    int timeout = 15000;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }


    /**
     * Drops the listener and the activity first, so pending task callbacks and showErrorDialog no
     * longer report, then dismisses and releases the dialog.
     */
    public void cancelUtils() {
        this.gtListener = null;
        context_CallBacks = null;
        this.gt3Dismiss();
        if (dialog != null) {
            dialog.release();
        }
        dialog = null;
    }

    /**
     * Replaces the dialog field without dismissing an existing one and sets no listeners, so this
     * dialog only shows loading until getGeetest builds a new one.
     */
    public void showLoadingDialog(Context context, String lang) {
        dialog = new GtDialog(context);
        dialog.setLanguage(lang);
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(lp);
        dialog.show();
    }

}
