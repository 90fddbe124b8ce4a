/*
 * Robolectric tests of button mode: taps on the demo's captcha button run the flow through
 * GT3GeetestUtils and CaptchaManager. The tests read CaptchaManager's static fields by reflection.
 * Both the one-click path after a device turn and the web-captcha path (page bridge calls gtReady,
 * gtCallBack, gtClose, gt3Error) must end in gt3DialogSuccessResult. Request failures map stage by
 * stage to codes 205 through 208, and an api2 failure gives a null success result instead. Further
 * tests cover app-supplied api1 answers, app-side api2 validation, the downtime path, cancelling,
 * timeouts, offline state and landscape layout.
 */
package com.geetest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.hardware.SensorManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Button mode: the app's GT3GeetestButton and the GT3GeetestUtils facade over CaptchaManager.
 */
public class ButtonModeTest extends SdkTestBase {

    private static final String SUCCESS = "gt3DialogSuccessResult:{\"status\":\"success\"}";

    /** Taps the button of a demo without a gyroscope and waits for the captcha dialog. */
    private Dialog openCaptcha() throws Exception {
        tap(openDemo().captchaButton);
        return awaitPage(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The dialog comes from CaptchaManager's private static field, not from the
                // button.
                return getStatic(CaptchaManager.class, "dialog");
            }
        });
    }

    /** The app hands its own api1 answer to the SDK when the button is tapped. */
    private void useOwnApi1(final JSONObject own) {
        DemoActivity.listener = new Recorder() {
            @Override
            public void gtOnClick(boolean isClick) {
                GT3GeetestUtils.getInstance(app()).getISonto();
                GT3GeetestUtils.getInstance(app()).gtSetApi1Json(own);
            }
        };
    }

    private String errorCode() throws Exception {
        awaitCall("gt3DialogOnError:");
        // Returns what follows the prefix, for example "205" from gt3DialogOnError:205.
        return call("gt3DialogOnError:").substring("gt3DialogOnError:".length());
    }

    @Test
    public void oneClickPassSendsTheGyroscopeTrack() throws Exception {
        DemoActivity demo = openAndTurn(0.5f, 0.1f, 1.2f);
        tap(demo.captchaButton);
        awaitCall("gt3DialogSuccessResult:");
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
        // The turn 0.5, 0.1, 1.2 shows up as the row [[1, 0, 1, 20]], and CaptchaManager's static
        // dialog is cleared after success.
        assertEquals("[[1, 0, 1, 20]]", server.lastRequest("/ajax.php").get("track"));
        assertNull(getStatic(CaptchaManager.class, "dialog"));
    }

    @Test
    public void aSecondDialogTurnsFromItsOwnFirstSample() throws Exception {
        DemoActivity demo = openAndTurn(0.5f, 0.1f, 1.2f);
        tap(demo.captchaButton);
        awaitCall("gt3DialogSuccessResult:");
        // Finishes the first flow and starts a new one with the same URLs and listener. The sensor
        // clock is then moved far ahead before two identical turns.
        GT3GeetestUtils.getInstance(demo).gt3TestFinish();
        GT3GeetestUtils.getInstance(demo).getGeetest(DemoActivity.api1, DemoActivity.api2, null, DemoActivity.listener);
        sensorTime += 60000000000L;
        turn(0.5f, 0.1f, 1.2f);
        turn(0.5f, 0.1f, 1.2f);
        // calls is cleared so that the awaited success belongs to the second dialog.
        calls.clear();
        tap(demo.captchaButton);
        awaitCall("gt3DialogSuccessResult:");
        // The second track equals the first, so it is measured from this dialog's own first sample
        // rather than from the earlier one's.
        assertEquals("[[1, 0, 1, 20]]", server.lastRequest("/ajax.php").get("track"));
    }

    @Test
    public void detachedButtonStopsListeningToTheGyroscope() throws Exception {
        addGyroscope();
        DemoActivity demo = openDemo();
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        // The button listens to the gyroscope while attached, and removing it from its parent
        // unregisters it.
        assertTrue(shadowOf(sensors).hasListener(demo.captchaButton));
        ((ViewGroup) demo.captchaButton.getParent()).removeView(demo.captchaButton);
        assertFalse(shadowOf(sensors).hasListener(demo.captchaButton));
    }

    @Test
    public void webCaptchaRightAnswerPassesApi2() throws Exception {
        Dialog dialog = openCaptcha();
        // The dialog exists but stays hidden until the page calls gtReady.
        assertFalse(dialog.isShowing());
        pageCalls(page(dialog), "gtReady");
        assertTrue(dialog.isShowing());
        assertTrue(calls.contains("gt3DialogReady:"));
        passThePage(dialog, 2);
        awaitCall("gt3DialogSuccessResult:");
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
    }

    @Test
    public void wrongAnswerShakesAndSendsNothing() throws Exception {
        Dialog dialog = openCaptcha();
        pageCalls(page(dialog), "gtReady");
        // solve(50) gets a fail answer, and the page then reports gtCallBack with code 0.
        JSONObject answer = solve(50);
        assertEquals("fail", answer.getString("result"));
        pageCalls(page(dialog), "gtCallBack", "0", "{}", "");
        // After 600 ms the dialog is still up, nothing was handed to the app and api2 was never
        // hit.
        idleFor(600);
        assertTrue(dialog.isShowing());
        assertNull(call("gt3GetDialogResult:"));
        assertEquals(0, server.hits("/api2"));
    }

    @Test
    public void pageCloseButtonClosesTheDialog() throws Exception {
        Dialog dialog = openCaptcha();
        pageCalls(page(dialog), "gtReady");
        pageCalls(page(dialog), "gtClose");
        assertFalse(dialog.isShowing());
        // Closing through the page reports 1, while the back key below reports 3.
        assertTrue(calls.contains("gt3CloseDialog:1"));
    }

    @Test
    public void backKeyClosesTheDialog() throws Exception {
        Dialog dialog = openCaptcha();
        pageCalls(page(dialog), "gtReady");
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(calls.contains("gt3CloseDialog:3"));
    }

    @Test
    public void pageErrorFromTheBridgeThreadReportsItsCodeDigitsOnTheUiThread() throws Exception {
        DemoActivity.listener = new Recorder() {
            @Override
            public void gt3DialogOnError(String error) {
                // Any call arriving off the main looper gets a marker appended, so the plain "12"
                // also proves delivery on the UI thread.
                super.gt3DialogOnError(error + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the UI thread"));
            }
        };
        Dialog dialog = openCaptcha();
        pageCalls(page(dialog), "gtReady");
        final Object page = page(dialog);
        // Invokes the page's gt3Error by reflection on a separate thread, the way a WebView bridge
        // thread would, and joins that thread before checking.
        Thread bridge = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    page.getClass().getDeclaredMethod("gt3Error", String.class)
                            .invoke(page, "{\"user_error\":\"page broke\",\"error_code\":\"E12\"}");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        bridge.start();
        bridge.join();
        // Only the digits of the error code E12 reach the listener, and the dialog closes.
        assertEquals("12", errorCode());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void landscapeWithoutARatioWrapsThePageWidth() throws Exception {
        RuntimeEnvironment.setQualifiers("land");
        // The dialog is built directly without the button; in landscape the page width stays
        // WRAP_CONTENT before and after updateLayout.
        GtDialog dialog = new GtDialog(openDemo(), "gt", "challenge", "", "", "slide", "/static/slide.js", "zh", 0, 10000, null);
        dialog.show();
        WebView page = (WebView) field(dialog, "webView");
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, page.getLayoutParams().width);
        dialog.updateLayout();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, page.getLayoutParams().width);
    }

    @Test
    public void webviewTimeoutFiresAfterTheSetTime() throws Exception {
        // A 3000 ms timeout set on the facade: no error at 2900 ms, and error 210 by 3100 ms.
        GT3GeetestUtils.getInstance(app()).setWebviewTimeout(3000);
        openCaptcha();
        idleFor(2900);
        assertNull(call("gt3DialogOnError:"));
        idleFor(200);
        assertEquals("210", errorCode());
    }

    @Test
    public void debugSwitchLogsThePageUrl() throws Exception {
        GT3GeetestUtils facade = GT3GeetestUtils.getInstance(app());
        facade.setDebug(true);
        assertTrue(facade.isDebug());
        assertEquals("3.5.7.6", facade.getVersion());
        openCaptcha();
        String challenge = firstResult().getString("challenge");
        boolean logged = false;
        // With debug on, the GtDialog log tag must carry challenge=<the first result's challenge>
        // in some message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GtDialog")) {
            logged |= item.msg.contains("challenge=" + challenge);
        }
        assertTrue(logged);
    }

    @Test
    public void downtimeSendsMd5OfTheChallenge() throws Exception {
        restartServer(true);
        DemoActivity demo = openDemo();
        tap(demo.captchaButton);
        awaitCall("gt3DialogSuccessResult:");
        String challenge = firstResult().getString("challenge");
        // In this server mode ajax is never hit, and the result handed to the app contains md5 of
        // the first result's challenge.
        assertTrue(call("gt3GetDialogResult:").contains(CaptchaManager.md5(challenge)));
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
        assertEquals(0, server.hits("/ajax.php"));
    }

    @Test
    public void startDownTimeTakesTheChallengeOfItsApi1Answer() throws Exception {
        restartServer(true);
        DemoActivity demo = openDemo();
        // startDownTime runs without a tap. The validate posted to api2 must equal md5 of the
        // challenge posted with it, and the app's result must carry that same challenge.
        CaptchaManager.getInstance(demo).startDownTime();
        awaitCall("gt3DialogSuccessResult:");
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
        assertEquals(server.lastRequest("/api2").get("geetest_validate"),
                CaptchaManager.md5(server.lastRequest("/api2").get("geetest_challenge")));
        assertTrue(call("gt3GetDialogResult:").contains("\"geetest_challenge\":\"" + server.lastRequest("/api2").get("geetest_challenge") + "\""));
    }

    @Test
    public void cancelBeforeTheDowntimeAnswerEndsQuietly() throws Exception {
        restartServer(true);
        DemoActivity demo = openDemo();
        tap(demo.captchaButton);
        // Cancelled right after the tap. The test waits for challengeTask inside the static
        // gt3SingleLenton to finish, then expects no api2 request.
        GT3GeetestUtils.getInstance(demo).cancelUtils();
        final AsyncTask<?, ?, ?> api1 = (AsyncTask<?, ?, ?>) field(getStatic(CaptchaManager.class, "gt3SingleLenton"), "challengeTask");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return api1.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        assertEquals(0, server.hits("/api2"));
    }

    @Test
    public void customApi1JsonIsUsedInsteadOfApi1() throws Exception {
        JSONObject own = api1();
        useOwnApi1(own);
        DemoActivity demo = openAndTurn(0.5f, 0.1f, 1.2f);
        tap(demo.captchaButton);
        awaitCall("gt3DialogSuccessResult:");
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
        // A single /api1 hit overall, plus ajax carrying own's challenge, shows the supplied
        // answer replaced the flow's api1 request.
        assertEquals(1, server.hits("/api1"));
        assertEquals(own.getString("challenge"), server.lastRequest("/ajax.php").get("challenge"));
    }

    @Test
    public void customApi2LeavesTheValidationToTheApp() throws Exception {
        DemoActivity.listener = new Recorder() {
            @Override
            public boolean gt3SetIsCustom() {
                return true;
            }
        };
        DemoActivity demo = openAndTurn(0.5f, 0.1f, 1.2f);
        tap(demo.captchaButton);
        awaitCall("gt3GetDialogResult:true:");
        idleFor(100);
        assertEquals(0, server.hits("/api2"));
        JSONObject result = new JSONObject(call("gt3GetDialogResult:true:").substring("gt3GetDialogResult:true:".length()));
        // The test posts the form itself, with seccode set to validate plus "%7Cjordan", the
        // URL-encoded "|jordan" that requestApi2 also appends. api2 accepts it.
        String form = "geetest_challenge=" + result.getString("geetest_challenge") + "&geetest_validate="
                + result.getString("geetest_validate") + "&geetest_seccode=" + result.getString("geetest_validate") + "%7Cjordan";
        assertEquals("{\"status\":\"success\"}", http(DemoActivity.api2, form));
    }

    private String codeWhenServerStopsAfter(String path) throws Exception {
        DemoActivity demo = openAndTurn(0.5f, 0.1f, 1.2f);
        // A null path stops the server before the tap, so api1 fails. Otherwise the server stops
        // once that path has been served, so the next request fails.
        if (path == null) {
            server.stop();
        }
        tap(demo.captchaButton);
        if (path != null) {
            stopServerAfter(path);
        }
        return errorCode();
    }

    @Test
    public void api1FailureIs205() throws Exception {
        // Stage order and codes: api1 fails → 205, then after api1 gettype.php → 206, after
        // gettype.php get.php → 207, and after get.php ajax.php → 208.
        assertEquals("205", codeWhenServerStopsAfter(null));
    }

    @Test
    public void gettypeFailureIs206() throws Exception {
        assertEquals("206", codeWhenServerStopsAfter("/api1"));
    }

    @Test
    public void getFailureIs207() throws Exception {
        assertEquals("207", codeWhenServerStopsAfter("/gettype.php"));
    }

    @Test
    public void ajaxFailureIs208() throws Exception {
        assertEquals("208", codeWhenServerStopsAfter("/get.php"));
    }

    @Test
    public void api2FailureGivesANullResult() throws Exception {
        DemoActivity demo = openAndTurn(0.5f, 0.1f, 1.2f);
        tap(demo.captchaButton);
        // Stopping after ajax makes api2 fail, and button mode reports that as a success result of
        // null, not as an error.
        stopServerAfter("/ajax.php");
        awaitCall("gt3DialogSuccessResult:");
        assertEquals("gt3DialogSuccessResult:null", call("gt3DialogSuccessResult:"));
    }

    @Test
    public void replayedChallengeIsForbidden200() throws Exception {
        JSONObject own = api1();
        // Posts ajax once by hand with the answer's gt and challenge and the URL-encoded track
        // [[0,0,0,0]]. The flow's own ajax with that challenge is then refused with 200.
        http(server.base() + "/ajax.php", "gt=" + own.getString("gt") + "&challenge=" + own.getString("challenge")
                + "&track=%5B%5B0%2C0%2C0%2C0%5D%5D");
        useOwnApi1(own);
        tap(openDemo().captchaButton);
        assertEquals("200", errorCode());
    }

    @Test
    public void vendorErrorPassesItsCode() throws Exception {
        JSONObject forged = api1().put("gt", "00000000000000000000000000000000");
        useOwnApi1(forged);
        tap(openDemo().captchaButton);
        // After 100 more ms the error is still the last recorded call: size minus its index is 1,
        // for example 5 calls with the error at index 4.
        assertEquals("_21", errorCode());
        idleFor(100);
        assertEquals(1, calls.size() - calls.indexOf(call("gt3DialogOnError:")));
    }

    @Test
    public void offlineShows201AndIgnoresTaps() throws Exception {
        DemoActivity demo = openDemo();
        // Both Wi-Fi and mobile are marked disconnected.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        // Drawing the button onto a 600 by 120 bitmap makes it show 201. A tap then starts
        // nothing, with no /api1 hit after 200 ms.
        demo.captchaButton.draw(new Canvas(Bitmap.createBitmap(600, 120, Bitmap.Config.ARGB_8888)));
        assertEquals("201", ((TextView) demo.captchaButton.findViewById(R.id.tv_test_geetest_cord)).getText().toString());
        tap(demo.captchaButton);
        idleFor(200);
        assertEquals(0, server.hits("/api1"));
    }
}
