/*
 * Wraps each step of the bind flow (api1, gettype, get, ajax and api2) as a Callable over
 * GT3Geetest and hands it to run. run executes the Callable on RequestManager's pool and posts the
 * answer to the main looper. The answer reaches the callback only if no cancelAll happened since
 * the call began. An exception from a request is printed and becomes a null response, delivered
 * with status -1; a non-null response comes with 200. The callback's url is the request URL for
 * api1, gettype and get, and null for ajax and api2.
 */
package com.geetest.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.geetest.sdk.Bind.GT3Geetest;
import com.geetest.sdk.Bind.GeetestBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * The bind flow's requests: each runs GT3Geetest's request off the UI thread and answers its
 * callback on the UI thread, with null on failure.
 */
public class GeetestRequests {

    /**
     * Every answer is posted through this main-looper handler, so RequestCallback always runs on
     * the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void requestApi1(Context context, final String url, final GT3Geetest geetest, RequestCallback<JSONObject> callback) {
        run(url, new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return geetest.check2Server(url);
            }
        }, callback);
    }

    public static void requestGetType(Context context, final String url, final GT3Geetest geetest, RequestCallback<JSONObject> callback) {
        run(url, new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return geetest.gettypeServer(url);
            }
        }, callback);
    }

    public static void requestGet(Context context, String url, final GT3Geetest geetest, RequestCallback<JSONObject> callback) {
        run(url, new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                return geetest.getphpServer();
            }
        }, callback);
    }

    /**
     * extra (the listener's gt3UserInfo) is added to the phone info.
     */
    public static void requestAjax(final Context context, final String track, final String touch, final GT3Geetest geetest,
                                   final Map<String, String> extra, RequestCallback<JSONObject> callback) {
        run(null, new Callable<JSONObject>() {
            @Override
            public JSONObject call() {
                // Phone info is built inside the request on the pool thread, so an exception
                // thrown there also ends as a null response.
                return geetest.getajaxServer(GeetestUtils.phoneInfo(context, extra), track, touch);
            }
        }, callback);
    }

    /**
     * type "app" posts the page's result, "one" the ajax validate and "downTime" md5(challenge);
     * extra (the listener's gt3SecondResult) is added to the form.
     */
    public static void requestApi2(Context context, final String pageResult, final String type, final Map<String, String> extra,
                                   final GT3Geetest geetest, RequestCallback<String> callback) {
        run(null, new Callable<String>() {
            @Override
            public String call() throws Exception {
                Map<String, String> data = new HashMap<String, String>();
                // For "app", pageResult must be a JSON object holding all three geetest_ keys. A
                // missing key throws JSONException, which run turns into a null response.
                if ("app".equals(type)) {
                    JSONObject result = new JSONObject(pageResult);
                    data.put("geetest_challenge", result.getString("geetest_challenge"));
                    data.put("geetest_validate", result.getString("geetest_validate"));
                    data.put("geetest_seccode", result.getString("geetest_seccode"));
                } else {
                    // Any type other than "app" and "one" takes the md5 branch, so a null type
                    // behaves like "downTime".
                    String validate = "one".equals(type) ? geetest.getValidate() : GeetestBinder.md5(geetest.getChallenge());
                    data.put("geetest_challenge", geetest.getChallenge());
                    data.put("geetest_validate", validate);
                    // With a validate of v1, the form gets geetest_seccode=v1|jordan.
                    data.put("geetest_seccode", validate + "|jordan");
                }
                // Extra is merged last, so an entry keyed like a geetest_ field replaces the value
                // computed above.
                if (extra != null) {
                    data.putAll(extra);
                }
                return geetest.submitPostData(data, "utf-8");
            }
        }, callback);
    }

    private static <T> void run(final String url, final Callable<T> request, final RequestCallback<T> callback) {
        // The generation is read on the caller's thread before submitting, so a cancelAll issued
        // at any point after this call drops the answer.
        final int generation = RequestManager.generation();
        RequestManager.submit(new Runnable() {
            @Override
            public void run() {
                T response = null;
                try {
                    response = request.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final T result = response;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // If cancelAll ran meanwhile, the numbers differ (for example 3 captured,
                        // 4 now) and the answer is dropped. A null callback is also skipped.
                        if (generation == RequestManager.generation() && callback != null) {
                            callback.onResult(result == null ? -1 : 200, url, result);
                        }
                    }
                });
            }
        });
    }
}
