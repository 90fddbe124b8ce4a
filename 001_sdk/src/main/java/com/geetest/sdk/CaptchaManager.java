/*
 * Drives a full captcha verification for the host app. It builds a GT3Geetest client, runs the
 * network steps as chained AsyncTasks, and opens a GtDialog when the user has to solve a
 * challenge. canWork starts the chain unless a preset api1 answer is in use. ChallengeTask (api1)
 * leads to TypeTask (gettype), then PhpTask (get), then AjaxTask (ajax), each starting the next
 * from onPostExecute on the main thread. The ajax result either passes at once, is forbidden, or
 * opens the dialog. Results go to the static GT3GeetestListener and to the ButtonListener, and in
 * the non-custom flow this class then posts the validate to api2. All steps share the noerror
 * flag: once it is cleared, later steps stop. iserror keeps the button from getting a second
 * error.
 */
package com.geetest.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.geetest.sdk.Bind.GT3Geetest;
import com.geetest.sdk.Bind.GT3Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class CaptchaManager {
    private Context context;
    private String lang;
    private static CaptchaManager gt3SingleLenton;

    /**
     * Keeps only the application context, so the instance never holds an Activity.
     */
    public CaptchaManager(Context context) {
        this.context = context
                .getApplicationContext();
    }

    /**
     * 初始化 context 加载活动监听
     *
     * @param context
     * @return CaptchaManager
     */
    public static synchronized CaptchaManager getInstance(Context context) {
        // Only the first call creates the instance; later calls reuse it, whatever context they
        // pass.
        if (null == gt3SingleLenton) {
            synchronized (CaptchaManager.class) {
                if (null == gt3SingleLenton) {
                    gt3SingleLenton = new CaptchaManager(context);
                }
            }
        }
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(ActivityViewTracker.getInstance());
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(ActivityViewTracker.getInstance());
        // The tracker is unregistered before it is registered again, so repeated calls leave it
        // registered only once. Touch tracking is then switched on and the gyroscope track
        // restarts, which clears its rows.
        ActivityViewTracker.getInstance().enable();
        com.geetest.sdk.Bind.BindManager.getInstance(context.getApplicationContext()).start();
        // The first call stores a random UUID under "uuid" in the "mydata" preferences, and later
        // calls keep it; "unknown" means no UUID has been stored yet.
        SharedPreferences sharedPreferences = context.getSharedPreferences("mydata", Context.MODE_PRIVATE);
        String uu = sharedPreferences.getString("uuid", "unknown");
        if ("unknown".equals(uu)) {
            uu = UUID.randomUUID().toString();
            sharedPreferences.edit().putString("uuid", uu).apply();
        }
        return gt3SingleLenton;
    }

    /**
     * When true, the api1 step uses the JSON given through setISonto instead of requesting api1,
     * and canWork does not start ChallengeTask itself.
     */
    private boolean isonto = false;

    /**
     * 在 gtSetApi1Json(JSONObject jsonctext) 之前调用，标记为一次验证
     */
    public void getISonto() {
        isonto = true;
    }

    /**
     * 设置接下来一次验证中 api1的传递参数
     *
     * @param jsonctext api1传递参数
     */
    public void setISonto(JSONObject jsonctext) {
        this.onejson = jsonctext;
    }

    /**
     * noerror is cleared first, so a task that is already past its cancel check stops in
     * onPostExecute. Only tasks that are RUNNING at this moment are cancelled.
     */
    public void cancelAllTask() {
        noerror = false;
        if (challengeTask != null && !challengeTask.isCancelled() && challengeTask.getStatus() == AsyncTask.Status.RUNNING) {
            challengeTask.cancel(true);
        }
        if (typeTask != null && !typeTask.isCancelled() && typeTask.getStatus() == AsyncTask.Status.RUNNING) {
            typeTask.cancel(true);
        }
        if (phpTask != null && !phpTask.isCancelled() && phpTask.getStatus() == AsyncTask.Status.RUNNING) {
            phpTask.cancel(true);
        }
        if (ajaxTask != null && !ajaxTask.isCancelled() && ajaxTask.getStatus() == AsyncTask.Status.RUNNING) {
            ajaxTask.cancel(true);
        }
        if (oneValidateTask != null && !oneValidateTask.isCancelled() && oneValidateTask.getStatus() == AsyncTask.Status.RUNNING) {
            oneValidateTask.cancel(true);
        }
        if (downTimeValidateTask != null && !downTimeValidateTask.isCancelled() && downTimeValidateTask.getStatus() == AsyncTask.Status.RUNNING) {
            downTimeValidateTask.cancel(true);
        }
    }

    /**
     * Each step has one field, replaced every time the step starts, so cancelAllTask only reaches
     * the latest task of each kind.
     */
    JSONObject onejson;
    ChallengeTask challengeTask;
    TypeTask typeTask;
    PhpTask phpTask;
    AjaxTask ajaxTask;
    AppValidateTask appValidateTask;
    OneValidateTask oneValidateTask;
    DownTimeValidateTask downTimeValidateTask;

    /**
     * 初始化验证码配置与错误监听
     */
    public void getGeetest(String api1Url, String api2Url, String lang, final GT3GeetestListener listener) {
        // gtListener is a static field, so the listener is shared by all instances and outlives
        // this call.
        gtListener = listener;
        // Stops the chain of any earlier verification before the client is replaced.
        cancelAllTask();
        if (lang == null) {
            // A null lang falls back to the default locale's language code, such as "en", with
            // "zh" used if that code is null.
            if (Locale.getDefault().getLanguage() == null) {
                lang = "zh";
            } else {
                lang = Locale.getDefault().getLanguage();
            }
        }
        this.lang = lang;
        captcha = new GT3Geetest(api1Url, api2Url, lang);
        // The timeout is copied into the client here, so setTimeout must be called before
        // getGeetest to take effect.
        captcha.setTimeout(getTimeout());
        if (gt3ButtonListener != null)
            gt3ButtonListener.onDialogStart();

        captcha.setGeetestListener(new GT3Geetest.GeetestListener() {
            @Override
            public void onError(final String error, String errorcode) {
                noerror = false;
                CaptchaManager.this.error = error;
                // All letters are removed from the vendor's error code; for example, "ab12"
                // becomes "12".
                CaptchaManager.this.errorcode = errorcode.replaceAll("[a-zA-Z]", "");
                // onError is called from a background request, so the callbacks are posted to the
                // Activity's UI thread. getContext is cast to Activity, which means canWork must
                // have been given an Activity. Without one, or once that Activity is finishing,
                // the dialog is only dismissed.
                if (getContext != null && !((Activity) getContext).isFinishing()) {
                    ((Activity) getContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (gt3ButtonListener != null) {
                                if (!iserror) {
                                    iserror = true;
                                    gt3ButtonListener.onError(CaptchaManager.this.error, CaptchaManager.this.errorcode);
                                }
                            }
                            if (gtListener != null) {
                                gtListener.gt3DialogOnError(CaptchaManager.this.errorcode);
                            }
                        }
                    });


                } else {
                    gt3Dismiss();
                }
            }
        });
    }

    /**
     * Set once an error has reached the ButtonListener; canWork clears it for each new attempt.
     */
    boolean iserror = false;

    // 不经过 canWork，直接发起宕机模式下的请求
    public void startDownTime() {
        // Runs the fallback flow straight away, using the listener's api1 parameters or the preset
        // answer. It does not reset noerror or take the touch records.
        new DownTimeTask().execute();
    }

    /**
     * 宕机状态下 常规验证
     */
    private class DownTimeTask extends
            AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // The query starts with "?" and keeps a trailing "&". For example, {a=1} gives
            // "?a=1&", and with no parameters the query is just "?".
            String api = "?";
            if (gtListener != null) {
                Map<String, String> map = gtListener.gt3CaptchaApi1();
                if (map != null) {
                    for (String key : map.keySet()) {
                        String value = map.get(key);
                        api += key + "=" + GT3Geetest.encode(value) + "&";
                    }
                }
            }
            JSONObject json = null;
            if (isonto) {
                json = captcha.check2Server(onejson);
            } else {
                json = captcha.check2Server(api);
            }
            return json;
        }

        @Override
        protected void onPostExecute(org.json.JSONObject json) {
            Map<String, String> map = new HashMap<String, String>();
            // Both challenge fields take the api1 challenge. If api1 failed, that challenge is
            // null and md5 returns empty text.
            challenge = downTimeChallenge = captcha.getChallenge();
            String a = CaptchaManager.md5(CaptchaManager.this.challenge);
            map.put("geetest_challenge", challenge);
            map.put("geetest_validate", a);
            map.put("geetest_seccode", a + "|jordan");
            if (gtListener != null) {
                // In custom mode the app receives the result together with true and makes its own
                // api2 call. Otherwise the result is posted to api2 here.
                if (gtListener.gt3SetIsCustom()) {
                    gtListener.gt3GetDialogResult(true, new JSONObject(map) + "");
                } else {
                    gtListener.gt3GetDialogResult(new JSONObject(map) + "");
                    downTimeValidateTask = new DownTimeValidateTask();
                    downTimeValidateTask.execute();
                }
            }
        }
        ;
    }

    private String gtKey;
    private String challenge;
    private String slide;


    private boolean noerror = true;
    private String downTimeChallenge;
    /**
     * Takes a preset api1 answer and starts the chain at once. isonto must already be set through
     * getISonto; otherwise ChallengeTask requests api1 instead of using this answer.
     */
    public void gtSetApi1Json(JSONObject json) {
        setISonto(json);
        challengeTask = new ChallengeTask();
        challengeTask.execute();
    }
    private static GT3GeetestListener gtListener;

    private String track;
    private String touch;
    private Context getContext;

    public void canWork(String track, Context context) {
        // The touch records are read before removeCallback turns off the tracker and the
        // gyroscope, so they cover everything up to this call.
        touch = ActivityViewTracker.getInstance().getRecords();
        removeCallback();
        if (gtListener != null)
            gtListener.gtOnClick(true);
        getContext = context;
        // Both error flags are reset, so a new attempt can run and report errors again.
        noerror = true;
        iserror = false;
        this.track = track;
        if (gt3ButtonListener != null)
            gt3ButtonListener.onDialogCancel();
        // With a preset api1 answer, gtSetApi1Json has already started the chain.
        if (!isonto) {
            challengeTask = new ChallengeTask();
            challengeTask.execute();
        }
        if (gt3ButtonListener != null)
            gt3ButtonListener.onDialogLoad();
    }

    private GT3Geetest captcha;

    private class ChallengeTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            // This check only skips the request. A cancelled AsyncTask calls onCancelled instead
            // of onPostExecute, so the chain ends silently.
            if (isCancelled()) {
                return null;
            }
            String api = "";
            if (gtListener != null) {
                Map<String, String> map = gtListener.gt3CaptchaApi1();
                if (map != null) {
                    // For example, {a=1, b=2} gives "?a=1&b=2" once the trailing "&" is cut; the
                    // map's iteration order decides the parameter order.
                    api = "?";
                    for (String key : map.keySet()) {
                        String value = map.get(key);
                        api += key + "=" + GT3Geetest.encode(value) + "&";
                    }
                    api = api.substring(0, api.length() - 1);
                }
            }
            JSONObject json = null;
            if (isonto) {
                json = captcha.check2Server(onejson);
            } else {
                json = captcha.check2Server(api);
            }
            return json;
        }

        @Override
        protected void onPostExecute(org.json.JSONObject json) {
            // The raw api1 answer, which may be null, goes to the listener before any check.
            if (gtListener != null)
                gtListener.gt3FirstResult(json);
            if (json != null && noerror) {
                boolean iscustom = !noerror & gt3ButtonListener != null;
                if (iscustom) {
                    gt3ButtonListener.onError(error, errorcode);
                    if (gtListener != null) {
                        gtListener.gt3DialogOnError(errorcode);
                    }
                }

                gtKey = captcha.getGt();
                challenge = captcha.getChallenge();
                boolean status = captcha.getSuccess();
                // A success value other than 1 selects fallback mode: the validate is the MD5 of
                // the challenge, and no challenge page is shown.
                if (!status) {
                    downTimeChallenge = challenge;
                    JSONObject jsonObject = new JSONObject();
                    String a = CaptchaManager.md5(challenge);
                    try {
                        jsonObject.put("geetest_challenge", challenge);
                        jsonObject.put("geetest_validate", a);
                        jsonObject.put("geetest_seccode", a + "|jordan");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (gtListener != null && gtListener.gt3SetIsCustom()) {
                        gtListener.gt3GetDialogResult(true, jsonObject + "");
                    } else if (gtListener != null) {

                        gtListener.gt3GetDialogResult(jsonObject + "");
                        downTimeValidateTask = new DownTimeValidateTask();
                        downTimeValidateTask.execute();
                    }
                } else {
                    typeTask = new TypeTask();
                    typeTask.execute();
                }
            } else {
                // A null answer, or a vendor error reported earlier, stops the chain. The code 205
                // is reported only if the button has not already shown an error.
                noerror = false;
                if (gt3ButtonListener != null) {
                    if (!iserror) {
                        if (getContext != null) {
                            // getOvertime() gives a string resource id, which is why it goes
                            // through getString. Without a context, fixed timeout text is used
                            // instead.
                            gt3ButtonListener.onError(getContext.getString(new Gt3GeetestTestMsg().getOvertime()), "205");
                        } else {
                            gt3ButtonListener.onError("网络超时", "205");
                        }
                        if (gtListener != null) {
                            gtListener.gt3DialogOnError("205");
                        }
                    }
                }
            }
        }
    }

    private String error;
    private String errorcode;
    /**
     * Filled from gettype's data.aspect_radio, mapping a challenge type name to the ratio handed
     * to the dialog. Entries from earlier verifications stay in the map.
     */
    private Map<String, Integer> maps = new HashMap<String, Integer>();

    private class TypeTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            if (isCancelled()) {
                return null;
            }
            return captcha.gettypeServer();
        }

        @Override
        protected void onPostExecute(org.json.JSONObject json) {
            if (json != null && noerror) {
                boolean iscustom = !noerror & gt3ButtonListener != null;
                if (iscustom) {
                    gt3ButtonListener.onError(error, errorcode);
                    if (gtListener != null) {
                        gtListener.gt3DialogOnError(errorcode);
                    }
                } else {
                    JSONObject knownobject = null;
                    try {
                        // A missing data or aspect_radio object throws JSONException, which is
                        // only printed, and the chain still goes on to the get step.
                        JSONObject js = json.getJSONObject("data");
                        knownobject = js.getJSONObject("aspect_radio");
                        if (knownobject != null) {
                            for (Iterator iterator = knownobject.keys(); iterator.hasNext(); ) {
                                String key = (String) iterator.next();
                                Integer value = (Integer) knownobject.get(key);
                                maps.put(key, value);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    phpTask = new PhpTask();
                    phpTask.execute();
                }
            } else {
                noerror = false;
                if (gt3ButtonListener != null) {
                    if (!iserror) {
                        if (getContext != null) {
                            gt3ButtonListener.onError(getContext.getString(new Gt3GeetestTestMsg().getOvertime()), "206");
                        } else {
                            gt3ButtonListener.onError("网络超时", "206");
                        }
                        if (gtListener != null) {
                            gtListener.gt3DialogOnError("206");
                        }
                    }
                }
            }
        }
        ;
    }

    private String api_server;

    private class PhpTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            if (isCancelled()) {
                return null;
            }
            return captcha.getphpServer();
        }

        @Override
        protected void onPostExecute(org.json.JSONObject json) {
            if (json != null && noerror) {
                // The logo flag from get is reported before the error check below, so the button
                // learns it even when the chain stops here.
                if (captcha.getlogo()) {
                    if (gt3ButtonListener != null)
                        gt3ButtonListener.onLogoShown();
                } else {
                    if (gt3ButtonListener != null)
                        gt3ButtonListener.onLogoHidden();
                }
                if (!noerror && gt3ButtonListener != null) {
                    gt3ButtonListener.onError(error, errorcode);
                    if (gtListener != null) {
                        gtListener.gt3DialogOnError(errorcode);
                    }
                } else {
                    // The servers are kept for the dialog; they are empty text when get returned
                    // no data.
                    api_server = captcha.getApi_server();
                    static_servers = captcha.getStatic_servers();
                    ajaxTask = new AjaxTask();
                    ajaxTask.execute();
                }
            } else {
                // A failed get is reported once as 207, unless the button already has an error.
                noerror = false;
                if (gt3ButtonListener != null) {
                    if (!iserror) {
                        if (getContext != null) {
                            gt3ButtonListener.onError(getContext.getString(new Gt3GeetestTestMsg().getOvertime()), "207");
                        } else {
                            gt3ButtonListener.onError("网络超时", "207");
                        }
                        if (gtListener != null) {
                            gtListener.gt3DialogOnError("207");
                        }
                    }
                }
            }
        }
        ;
    }

    private String static_servers;
    private String result;
    private String validate;

    private class AjaxTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... voids) {
            if (isCancelled()) {
                return null;
            }
            // Sends the phone info built from the app context and the optional user info, the
            // track passed to canWork, and the touch records taken there.
            JSONObject jsonObject = captcha.getajaxServer(GeetestUtils.phoneInfo(context, gtListener == null ? null : gtListener.gt3UserInfo()), CaptchaManager.this.track, CaptchaManager.this.touch);
            return jsonObject;
        }

        @Override
        protected void onPostExecute(org.json.JSONObject json) {
            if (json != null && noerror) {
                // result picks the branch: "success" passes at once, "forbidden" stops with code
                // 200, and a result listed in slide opens the challenge page. Any other value does
                // nothing.
                result = captcha.getResult();
                slide = captcha.getSlide();
                if (result != null && result.equals("success")) {
                    // For example, a validate of "v1" is sent with the seccode "v1|jordan" next to
                    // the stored challenge.
                    validate = captcha.getValidate();
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("geetest_challenge", CaptchaManager.this.challenge);
                        jsonObject.put("geetest_validate", validate);
                        jsonObject.put("geetest_seccode", validate + "|jordan");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (gtListener != null) {
                        if (gtListener.gt3SetIsCustom()) {
                            gtListener.gt3GetDialogResult(true, jsonObject + "");
                        } else {
                            gtListener.gt3GetDialogResult(jsonObject + "");
                            oneValidateTask = new OneValidateTask();
                            oneValidateTask.execute();
                        }
                    }
                } else if (result != null && result.equals("forbidden")) {
                    // noerror is cleared so that nothing later in this attempt runs.
                    noerror = false;
                    if (gt3ButtonListener != null) {
                        if (!iserror) {
                            gt3ButtonListener.onError(getContext.getString(new Gt3GeetestTestMsg().getOvertime()), "200");
                            if (gtListener != null) {
                                gtListener.gt3DialogOnError("200");
                            }
                        }
                    }
                } else if (result != null && slide.contains(result)) {
                    // The ratio is looked up in the gettype map by the result type. A type missing
                    // from the map unboxes null and throws, which ends in the same 204 path as a
                    // dialog failure.
                    if (maps != null && maps.size() > 0) {
                        try {
                            openGtTest(maps.get(result));
                        } catch (Exception e) {
                            Log.i("Exception", "快速退出");
                            if (gt3ButtonListener != null) {
                                if (!iserror) {
                                    iserror = true;
                                    if ("en".equals(lang))
                                        gt3ButtonListener.onError("error", "204");
                                    else
                                        gt3ButtonListener.onError("浏览器组件丢失", "204");
                                }
                            }
                            if (gtListener != null) {
                                gtListener.gt3DialogOnError("204");
                            }
                            // cancelUtils drops both listeners and the context, so nothing more is
                            // reported for this attempt.
                            cancelUtils();
                        }
                    } else {
                        try {
                            // When no ratio map exists at all, the dialog gets a ratio of 0.
                            openGtTest(0);
                        } catch (Exception e) {
                            Log.i("Exception", "快速退出");
                            if (gt3ButtonListener != null) {
                                if (!iserror) {
                                    iserror = true;
                                    if ("en".equals(lang))
                                        gt3ButtonListener.onError("error", "204");
                                    else
                                        gt3ButtonListener.onError("浏览器组件丢失", "204");
                                }
                            }
                            if (gtListener != null) {
                                gtListener.gt3DialogOnError("204");
                            }
                            cancelUtils();
                        }
                    }
                }
            } else {
                // A failed ajax request is reported once as 208, unless the button already has an
                // error.
                noerror = false;
                if (gt3ButtonListener != null) {
                    if (!iserror) {
                        if (getContext != null) {
                            gt3ButtonListener.onError(getContext.getString(new Gt3GeetestTestMsg().getOvertime()), "208");
                        } else {
                            gt3ButtonListener.onError("网络超时", "208");
                        }
                        if (gtListener != null) {
                            gtListener.gt3DialogOnError("208");
                        }
                    }
                }
            }
        }
        ;
    }

    private class AppValidateTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                // The message from the dialog must be JSON holding the three geetest fields; if
                // any is missing, the exception is printed and the task returns null.
                JSONObject json = new JSONObject(params[0]);
                Map<String, String> data = new HashMap<String, String>();
                data.put("geetest_challenge", json.getString("geetest_challenge"));
                data.put("geetest_validate", json.getString("geetest_validate"));
                data.put("geetest_seccode", json.getString("geetest_seccode"));

                if (gtListener != null) {
                    // Fields from gt3SecondResult are added last, so they replace any geetest
                    // field with the same name.
                    Map<String, String> userInfo = gtListener.gt3SecondResult();
                    if (userInfo != null) {
                        for (String key : userInfo.keySet()) {
                            data.put(key, userInfo.get(key));
                        }
                    }
                }
                return captcha.submitPostData(data, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(String result) {

            // A null result, from a cancelled run or a failed request, is passed on unchanged.
            if (gtListener != null) {
                gtListener.gt3DialogSuccessResult(result);
            }
        }
    }

    private class OneValidateTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                Map<String, String> data = new HashMap<String, String>();
                // Uses the challenge and validate that AjaxTask stored.
                data.put("geetest_challenge", challenge);
                data.put("geetest_validate", validate);
                data.put("geetest_seccode", validate + "|jordan");
                if (gtListener != null) {
                    Map<String, String> userInfo = gtListener.gt3SecondResult();
                    if (userInfo != null) {
                        for (String key : userInfo.keySet()) {
                            data.put(key, userInfo.get(key));
                        }
                    }
                }

                return captcha.submitPostData(data, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only an exception while building or sending gives "invalid result"; a failed request
            // returns null from submitPostData instead.
            return "invalid result";
        }

        @Override
        protected void onPostExecute(String result) {
            if (gtListener != null) {
                gtListener.gt3DialogSuccessResult(result);
            }
        }
    }

    private class DownTimeValidateTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) {
                return null;
            }
            try {
                Map<String, String> data = new HashMap<String, String>();
                // Recomputes the fallback validate from downTimeChallenge, so it matches what was
                // sent to gt3GetDialogResult.
                String a = CaptchaManager.md5(downTimeChallenge);
                data.put("geetest_challenge", downTimeChallenge);
                data.put("geetest_validate", a);
                data.put("geetest_seccode", a + "|jordan");
                if (gtListener != null) {
                    Map<String, String> userInfo = gtListener.gt3SecondResult();
                    if (userInfo != null) {
                        for (String key : userInfo.keySet()) {
                            data.put(key, userInfo.get(key));
                        }
                    }
                }

                return captcha.submitPostData(data, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "invalid result";
        }

        @Override
        protected void onPostExecute(String result) {
            if (gtListener != null) {
                gtListener.gt3DialogSuccessResult(result);
            }
        }
    }

    /**
     * The field is static, so only one dialog exists across instances, and each openGtTest
     * replaces it.
     */
    private static GtDialog dialog;

    public void changeDialogLayout() {
        if (dialog != null) {
            dialog.updateLayout();
        }
    }

    /**
     * Read when openGtTest creates the dialog, so a change only affects later dialogs.
     */
    boolean isTouch = true;

    public void setDialogTouch(boolean d) {
        isTouch = d;
    }

    private ButtonListener gt3ButtonListener;

    /**
     * Callbacks to the host's button, following the stages of an attempt: start, load, ready,
     * shown, close or finish, errors, and whether the logo shows.
     */
    public interface ButtonListener {
        void onDialogStart();

        void onDialogLoad();

        void onDialogReady();

        void onDialogCancel();

        void onDialogShown();

        void onTestFinish();

        void onDialogClose();

        void onError(String error, String errorCode);

        void onLogoShown();

        void onLogoHidden();
    }

    public void openGtTest(final int ratio) {
        // Does nothing once an error has been flagged, so a late ajax result cannot open the page.
        if (!noerror) {
            return;
        }
        // The dialog is built here but not shown; onResult shows it once the page reports a
        // successful load.
        dialog = new GtDialog(getContext, gtKey, challenge, api_server, static_servers, result, slide, lang, ratio, getWebviewTimeout(), captcha.getCookie());
        dialog.setCanceledOnTouchOutside(isTouch);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (gt3ButtonListener != null) {
                    gt3ButtonListener.onDialogClose();
                }
                if (gtListener != null) {
                    // Close reasons passed to the listener are 1 for the page's own close, 2 for a
                    // cancel, and 3 for the back key.
                    gtListener.gt3CloseDialog(2);
                }
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Only the first down event of the back key is handled, so holding the key does
                // not close the dialog twice.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (gt3ButtonListener != null) {
                        gt3ButtonListener.onDialogClose();
                    }
                    if (gtListener != null) {
                        gtListener.gt3CloseDialog(3);
                    }
                    gt3Testdismiss();
                    return true;
                }
                return false;
            }
        });
        dialog.setGtListener(new GtDialog.GtListener() {

            @Override
            public void onMessage(boolean isSuccessful, String message) {
                // A failed answer only shakes the dialog, so the user can try again.
                if (isSuccessful) {

                    if (gtListener != null) {

                        if (gtListener.gt3SetIsCustom()) {
                            gtListener.gt3GetDialogResult(isSuccessful, message);
                        } else {
                            gtListener.gt3GetDialogResult(message);
                            appValidateTask = new AppValidateTask();
                            appValidateTask.execute(message);
                        }
                    }

                } else {
                    if (dialog != null) {
                        dialog.shake();
                    }
                }
            }


            // Ring of the five latest call times, oldest first.
            long[] clickTimes = new long[5];

            // 700 毫秒内连续触发 5 次时切换调试开关
            @Override
            public void onPageFinished() {
                System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
                // For example, calls at 0, 100, 200, 300 and 600 ms flip the isdebug preference,
                // because the oldest call is within 700 ms of the fifth. The preference is stored
                // in the same "mydata" file as the uuid.
                if (clickTimes[0] >= (SystemClock.uptimeMillis() - 700)) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("mydata", Context.MODE_PRIVATE);
                    boolean debuguu = sharedPreferences.getBoolean("isdebug", false);
                    if (debuguu) {
                        sharedPreferences.edit().putBoolean("isdebug", false).apply();
                    } else {
                        sharedPreferences.edit().putBoolean("isdebug", true).apply();
                    }
                }

            }

            @Override
            public void onPageError() {

            }

            @Override
            public void onRetry() {

            }

            @Override
            public void onResult(String msg, final String code,
                                 Boolean initSuccess) {

                if (gt3ButtonListener != null) {

                    gt3ButtonListener.onDialogReady();
                }
                if (gtListener != null) {
                    gtListener.gt3DialogReady();
                }
                // On a failed load the error goes to both listeners once and the dialog is
                // dismissed. Without a GT3GeetestListener, nothing happens.
                if (initSuccess) {
                    if (dialog != null) {

                        // Centres the window before it is shown.
                        Window window = dialog.getWindow();
                        WindowManager.LayoutParams wl = window
                                .getAttributes();
                        window.setGravity(Gravity.CENTER);
                        window.setAttributes(wl);
                        dialog.show();
                    }
                    if (gt3ButtonListener != null) {
                        gt3ButtonListener.onDialogShown();
                    }
                } else {

                    if (gtListener != null && !iserror) {
                        if (gt3ButtonListener != null) {
                            gt3ButtonListener.onError(msg, code);
                        }
                        gtListener.gt3DialogOnError(code);
                        gt3Dismiss();
                    }
                }

            }

            @Override
            public void onClose() {
                if (gt3ButtonListener != null) {
                    if (getContext == null) {
                        gt3ButtonListener.onError("验证码已关闭", "");
                    } else {
                        // getClockgeet() gives a string resource id; without a context, fixed text
                        // is used instead.
                        gt3ButtonListener.onError(getContext.getString(Gt3GeetestTestMsg.getClockgeet()), "");
                    }
                }
                if (gtListener != null) {
                    gtListener.gt3CloseDialog(1);
                }
            }
        });


    }

    public void gt3CloseButton() {
        if (gt3ButtonListener != null) {

            // Reports the failure to the button with an empty code, then dismisses the dialog
            // whether or not it is showing.
            gt3ButtonListener.onError("验证有误", "");

        }

        if (dialog != null) {
            dialog.dismiss();
        }

    }

    public void gt3TestFinish() {

        if (gt3ButtonListener != null) {

            // The button hears that the test finished before the dialog is dismissed.
            gt3ButtonListener.onTestFinish();

        }
        if (dialog != null) {
            dialog.dismiss();
        }

    }

    public void gt3Testdismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void gt3Dismiss() {
        // Unlike gt3Testdismiss, this only dismisses a dialog that is showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static String md5(String string) {

        // Null or empty input returns empty text without hashing.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            // The bytes come from the platform default charset, which is UTF-8 on Android.
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // Each byte becomes two lowercase hex digits, so 0x0a gives "0a" and the result is
                // always 32 characters long.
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

    public void setGt3ButtonListener(ButtonListener ButtonListener) {
        this.gt3ButtonListener = ButtonListener;
    }

    public void removeCallback() {
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(ActivityViewTracker.getInstance());
        ActivityViewTracker.getInstance().disable();
        com.geetest.sdk.Bind.BindManager.getInstance(context.getApplicationContext()).stop();
    }

    /**
     * 获取sdk版本号
     */
    public String getVersion() {
        return GT3GainIp.gt3_version;
    }

    /**
     * Read only when getGeetest builds the client.
     */
    int timeout = 15000;

    /**
     * 获取设置的超时时间单位为毫秒，默认为15000毫秒
     */

    public int getTimeout() {
        return timeout;
    }

    /**
     * Passed to each new dialog in openGtTest.
     */
    int webviewTimeout = 10000;

    /**
     * 验证页面加载的超时时间，单位为毫秒，默认为10000毫秒
     */
    public int getWebviewTimeout() {
        return webviewTimeout;
    }

    public void setWebviewTimeout(int webviewTimeout) {
        this.webviewTimeout = webviewTimeout;
    }

    public void setDebug(boolean debug) {
        GT3Log.setShowLog(debug);
    }

    public boolean isDebug() {
        return GT3Log.isShowLog();
    }

    /**
     * 获取语言
     */
    public String getLang() {
        return lang;
    }

    /**
     * 设置超时时间单位为毫秒
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void cancelUtils() {
        // The static listener is cleared too, so results from tasks still running reach no one.
        // The dialog is dismissed and released before the reference is dropped.
        gtListener = null;
        getContext = null;
        gt3ButtonListener = null;
        gt3Dismiss();
        if (dialog != null)
            dialog.release();
        dialog = null;
    }
}
