/*
 * Robolectric tests of bind mode driven directly through GeetestBinder rather than the demo's
 * button. Each test builds a binder on the demo activity and starts it with the demo's api1 and
 * api2 URLs and a recording listener. It then checks recorded calls, the test server's requests
 * and the dialog's views. Coverage includes the one-click path after a device turn and the
 * web-captcha path with its page callbacks and timeout. Also covered are an app-supplied api1
 * answer, error codes, stopLoading and reset, destroy, and the info sent to ajax.
 */
package com.geetest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;

import com.geetest.sdk.Bind.GT3GeetestBindListener;
import com.geetest.sdk.Bind.GeetestBinder;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Bind mode through Bind/GeetestBinder.
 */
public class BinderTest extends SdkTestBase {

    private static final String SUCCESS = "gt3DialogSuccessResult:{\"status\":\"success\"}";

    /**
     * The language is left null.
     */
    private GeetestBinder start(DemoActivity demo, GT3GeetestBindListener listener) {
        GeetestBinder binder = new GeetestBinder(demo);
        binder.startVerification(demo, DemoActivity.api1, DemoActivity.api2, null, listener);
        return binder;
    }

    private Dialog awaitPage(final GeetestBinder binder) throws Exception {
        return awaitPage(new Callable<Object>() {
            @Override
            public Object call() {
                return binder.getDialog();
            }
        });
    }

    /** Starts a binder after a turn of the device, which ajax lets through. */
    private void startAfterATurn() {
        addGyroscope();
        DemoActivity demo = openDemo();
        // The binder is constructed before the two turn samples and started only after them; this
        // pair yields the track [[1, 0, 0, 20]] asserted below.
        GeetestBinder binder = new GeetestBinder(demo);
        turn(0, 0, 0);
        turn(0.8f, 0, 0);
        binder.startVerification(demo, DemoActivity.api1, DemoActivity.api2, null, new BindRecorder());
    }

    @Test
    public void oneClickPassSavesTheStatistics() throws Exception {
        startAfterATurn();
        awaitCall("gt3DialogSuccessResult:");
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
        assertEquals("[[1, 0, 0, 20]]", server.lastRequest("/ajax.php").get("track"));
        // The report is stored under the same "mydata" key that GeetestUtils.saveStatistics
        // writes.
        String saved = app().getSharedPreferences("mydata", Context.MODE_PRIVATE).getString("statistics", null);
        assertEquals("success", new JSONObject(saved).getString("re"));
    }

    @Test
    public void api2FailureIsReportedOnce() throws Exception {
        startAfterATurn();
        // The server stops once ajax has been served, so api2 is the request that fails.
        stopServerAfter("/ajax.php");
        awaitCall("gt3DialogOnError:");
        // The extra 100 ms gives a duplicate report time to appear before the test counts exactly
        // one 209.
        idleFor(100);
        assertEquals(1, Collections.frequency(calls, "gt3DialogOnError:209"));
    }

    @Test
    public void webCaptchaHandsEachPageCallbackToTheAppHook() throws Exception {
        GeetestBinder binder = start(openDemo(), new BindRecorder());
        Dialog dialog = awaitPage(binder);
        // The expected timeouts, 15000 and 10000, are the defaults held by GeetestConfig.
        assertTrue(shadowOf((WebView) field(dialog, "webView")).getLastLoadedUrl()
                .endsWith("&timoout=15000&read_timeout=10000&reported=false"));
        // The hook is installed only after the page has loaded, and it still receives the page's
        // later callback.
        binder.setCallback(new GTCallBack() {
            @Override
            public void gtCallBack(String code, String result, String message) {
                record("gtCallBack:" + code + ":" + result);
            }
        });
        pageCalls(page(dialog), "gtReady");
        assertTrue(calls.contains("gt3DialogReady:"));
        String result = passThePage(dialog, 1);
        // The hook gets code "1" with the exact result string that the page sent.
        assertTrue(calls.contains("gtCallBack:1:" + result));
        awaitCall("gt3DialogSuccessResult:");
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
    }

    @Test
    public void startWithJsonAfterShowDialogSkipsApi1() throws Exception {
        DemoActivity demo = openDemo();
        GeetestBinder binder = new GeetestBinder(demo);
        // The order is showDialog, then startWithJson, then startVerification.
        binder.showDialog(demo, "en");
        JSONObject own = api1();
        binder.startWithJson(own);
        binder.startVerification(demo, DemoActivity.api1, DemoActivity.api2, "en", new BindRecorder());
        awaitPage(binder);
        // A single /api1 hit in total, plus ajax carrying own's challenge, shows the flow used the
        // supplied answer.
        assertEquals(1, server.hits("/api1"));
        assertEquals(own.getString("challenge"), server.lastRequest("/ajax.php").get("challenge"));
    }

    @Test
    public void vendorErrorShowsItsCode() throws Exception {
        DemoActivity demo = openDemo();
        GeetestBinder binder = new GeetestBinder(demo);
        binder.showDialog(demo, null);
        // With gt replaced in the supplied answer, bind mode reports "error_21", while
        // ButtonModeTest sees "_21" for the same input.
        binder.startWithJson(api1().put("gt", "00000000000000000000000000000000"));
        binder.startVerification(demo, DemoActivity.api1, DemoActivity.api2, null, new BindRecorder());
        awaitCall("gt3DialogOnError:");
        assertEquals("gt3DialogOnError:error_21", call("gt3DialogOnError:"));
    }

    @Test
    public void pageTimeoutShowsTheErrorScreen() throws Exception {
        GeetestBinder binder = start(openDemo(), new BindRecorder());
        Dialog dialog = awaitPage(binder);
        // No error at 14900 ms and error 210 by 15100 ms, which brackets the 15000 carried in the
        // page URL.
        idleFor(14900);
        assertNull(call("gt3DialogOnError:"));
        idleFor(200);
        assertEquals("gt3DialogOnError:210", call("gt3DialogOnError:"));
        assertEquals("210", ((TextView) dialog.findViewById(R.id.tv_test_geetest_cord)).getText().toString());
    }

    @Test
    public void stopLoadingShowVerifyErrorAndResetDialog() throws Exception {
        GeetestBinder binder = start(openDemo(), new BindRecorder());
        Dialog dialog = awaitPage(binder);
        binder.stopLoading();
        // After stopLoading, idling past 15100 ms brings no 210, so stopLoading has stopped the
        // page timeout.
        idleFor(15100);
        assertNull(call("gt3DialogOnError:"));
        binder.showVerifyError();
        idle();
        assertEquals("验证有误", ((TextView) dialog.findViewById(R.id.gt3_ot_tv1)).getText().toString());
        // resetDialog swaps the error screen back for the wait screen: the wait image returns and
        // the error text view is gone.
        binder.resetDialog();
        assertNotNull(dialog.findViewById(R.id.gt3_wait_iv));
        assertNull(dialog.findViewById(R.id.gt3_ot_tv1));
    }

    @Test
    public void destroyCancelsTheRequestsAndTheDialog() throws Exception {
        GeetestBinder binder = start(openDemo(), new BindRecorder());
        Dialog dialog = binder.getDialog();
        binder.destroy();
        // destroy drops the dialog reference and dismisses the dialog at once.
        assertNull(binder.getDialog());
        assertFalse(dialog.isShowing());
        idleFor(500);
        // A real sleep lets pool threads finish and post their answers, and the idle that follows
        // runs whatever they posted; none of it may reach the listener.
        Thread.sleep(200);
        idle();
        assertTrue(calls.isEmpty());
    }

    @Test
    public void phoneAndUserInfoReachAjax() throws Exception {
        start(openDemo(), new BindRecorder() {
            @Override
            public Map<String, String> gt3UserInfo() {
                // This map is merged into ajax's info JSON alongside the phone fields.
                return Collections.singletonMap("user", "alice");
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.hits("/ajax.php") > 0;
            }
        });
        JSONObject info = new JSONObject(server.lastRequest("/ajax.php").get("info"));
        assertEquals("alice", info.getString("user"));
        assertEquals("com.geetest.sdk", info.getString("vendor"));
        // The uuid sent matches the one kept in the "mydata" preferences, and cell reads "unknown"
        // in this environment.
        assertEquals(app().getSharedPreferences("mydata", Context.MODE_PRIVATE).getString("uuid", null),
                info.getString("uuid"));
        assertEquals("unknown", info.getString("cell"));
    }
}
