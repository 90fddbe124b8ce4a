/*
 * Robolectric tests of bind mode, driven through the demo activity's bind button and its bind
 * instance. Outcomes are read from the recorded listener calls, the test server's requests and hit
 * counts, and the dialog's views. A completed flow sets the report's stage keys a1, t, g, a and r
 * to "1". An api1 failure leaves a1 at "0", has no t and adds the error code. Further tests cover
 * cancelling mid-flow, a refused device id, landscape layout, a page error without a listener and
 * the downtime setup.
 */
package com.geetest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.geetest.sdk.Bind.GtConfig;
import com.geetest.sdk.Bind.GtDialog;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Bind mode through Bind/GT3GeetestUtilsBind, started by the demo's plain button.
 */
public class BindModeTest extends SdkTestBase {

    /**
     * Recorded form of the success callback when api2 answers {"status":"success"}.
     */
    private static final String SUCCESS = "gt3DialogSuccessResult:{\"status\":\"success\"}";

    /** Taps the bind button and waits until the dialog has loaded the captcha page. */
    private Dialog openPage(final DemoActivity demo) throws Exception {
        tap(demo.bindButton);
        return awaitPage(new Callable<Object>() {
            @Override
            public Object call() {
                return demo.bind.getDialog();
            }
        });
    }

    /**
     * When several reports were recorded, the last one wins. At least one report must exist for
     * the JSON parse to succeed.
     */
    private JSONObject lastStatistics() throws Exception {
        String last = null;
        // Iterates under the list's lock, because callbacks may append to calls from other
        // threads.
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith("gt3GeetestStatisticsJson:")) {
                    last = call.substring("gt3GeetestStatisticsJson:".length());
                }
            }
        }
        return new JSONObject(last);
    }

    @Test
    public void webCaptchaPassesThenShowsTheSuccessScreen() throws Exception {
        DemoActivity demo = openDemo();
        Dialog dialog = openPage(demo);
        assertTrue(dialog.isShowing());
        // After the page has loaded, the wait layout is hidden while the dialog stays showing.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.gt3_wait_ll).getVisibility());
        assertTrue(server.lastRequest("/ajax.php").get("touch").contains("600/120"));
        // The page's gtReady bridge call is what leads to the gt3DialogReady record checked next.
        pageCalls(page(dialog), "gtReady");
        assertTrue(calls.contains("gt3DialogReady:"));
        passThePage(dialog, -3);
        awaitCall("gt3DialogSuccessResult:");
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
        // The success view appears only after gt3TestFinish. The dialog then closes on its own
        // within the next 1000 ms of idling.
        demo.bind.gt3TestFinish();
        idle();
        assertNotNull(dialog.findViewById(R.id.gt3_success_iv));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.gt3_success_lll).getVisibility());
        idleFor(1000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void testCloseShowsTheErrorScreenThenDismisses() throws Exception {
        DemoActivity demo = openDemo();
        final Dialog dialog = openPage(demo);
        pageCalls(page(dialog), "gtReady");
        demo.bind.gt3TestClose();
        idle();
        // gt3TestClose puts the error text up at once, but the dismissal comes later, hence the
        // await below.
        assertEquals("验证有误", ((TextView) dialog.findViewById(R.id.gt3_ot_tv1)).getText().toString());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
    }

    @Test
    public void oneClickSendsBindManagerRowsAndReportsEveryStage() throws Exception {
        DemoActivity demo = openAndTurn(0, 0, 1);
        tap(demo.bindButton);
        awaitCall("gt3DialogSuccessResult:");
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
        assertEquals("[[0, 0, 1, 20]]", server.lastRequest("/ajax.php").get("track"));
        JSONObject statistics = lastStatistics();
        // Each stage key must read "1". The stage name is passed as the assertion message, so a
        // failure names the stage that broke.
        for (String stage : new String[]{"a1", "t", "g", "a", "r"}) {
            assertEquals(stage, "1", statistics.getString(stage));
        }
        assertEquals("success", statistics.getString("re"));
        // A clean run carries no error key, unlike the api1 failure below, where error is "205".
        assertFalse(statistics.has("error"));
    }

    @Test
    public void deviceIdRefusedDespiteThePermissionLeavesTheReportsWhole() throws Exception {
        // The permission is granted, but the shadow TelephonyManager still refuses the read, so
        // the device-id lookup fails even though the permission check passes.
        shadowOf((Application) app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        DemoActivity demo = openAndTurn(0, 0, 1);
        tap(demo.bindButton);
        awaitCall("gt3DialogSuccessResult:");
        // The refusal becomes "unknown" both in the report and in ajax's info, and the rest of the
        // info, such as uuid, is still sent.
        assertEquals("unknown", lastStatistics().getString("imei"));
        JSONObject info = new JSONObject(server.lastRequest("/ajax.php").get("info"));
        assertEquals("unknown", info.getString("imei"));
        assertTrue(info.has("uuid"));
    }

    @Test
    public void cancelWhileTheRequestsRunEndsQuietly() throws Exception {
        final DemoActivity demo = openAndTurn(0, 0, 1);
        // Cancelling inside gt3FirstResult means that every later step of the flow must stay
        // silent.
        DemoActivity.bindListener = new BindRecorder() {
            @Override
            public void gt3FirstResult(JSONObject json) {
                super.gt3FirstResult(json);
                demo.bind.cancelUtils();
            }
        };
        tap(demo.bindButton);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // gtDlgTask is null until the flow creates it, so the wait holds until that task
                // exists and has finished.
                Object ajax = field(demo.bind, "gtDlgTask");
                return ajax != null && ((AsyncTask<?, ?, ?>) ajax).getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        // Only the gt3FirstResult call is recorded, and api2 is never hit.
        assertEquals(1, calls.size());
        assertEquals(0, server.hits("/api2"));
    }

    @Test
    public void landscapeWithoutARatioWrapsThePageWidth() throws Exception {
        // In landscape, with 0 as the last GtConfig argument, the page width is WRAP_CONTENT and
        // adjustLayout keeps it there.
        RuntimeEnvironment.setQualifiers("land");
        GtDialog dialog = new GtDialog(openDemo());
        dialog.show();
        dialog.setConfig(new GtConfig("gt", "challenge", "", "slide", "", "/static/slide.js", 0), 10000, null);
        pageCalls(page(dialog), "gtReady");
        WebView page = (WebView) field(dialog, "webView");
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, page.getLayoutParams().width);
        dialog.adjustLayout();
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, page.getLayoutParams().width);
    }

    @Test
    public void pageError21WithoutAListenerClosesTheDialog() throws Exception {
        final GtDialog dialog = new GtDialog(openDemo());
        dialog.show();
        // No listener is passed, yet the E21 page error still closes the dialog.
        dialog.setConfig(new GtConfig("gt", "challenge", "", "slide", "", "/static/slide.js", 103), 10000, null);
        pageCalls(page(dialog), "gt3Error", "{\"user_error\":\"unknown captcha id\",\"error_code\":\"E21\"}");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
    }

    @Test
    public void api1FailureShows205AndReportsIt() throws Exception {
        DemoActivity demo = openDemo();
        // The server is stopped before the tap, so the very first request, api1, fails.
        server.stop();
        tap(demo.bindButton);
        // By the time the statistics report is recorded, the error callback is already in calls.
        awaitCall("gt3GeetestStatisticsJson:");
        assertEquals("gt3DialogOnError:205", call("gt3DialogOnError:"));
        JSONObject statistics = lastStatistics();
        // The report stops at the failed stage (a1 "0", no t) and carries the error code, which
        // the dialog's code view shows too.
        assertEquals("0", statistics.getString("a1"));
        assertFalse(statistics.has("t"));
        assertEquals("205", statistics.getString("error"));
        assertEquals("205", ((TextView) demo.bind.getDialog().findViewById(R.id.tv_test_geetest_cord)).getText().toString());
    }

    @Test
    public void downtimeValidatesMd5OfTheChallenge() throws Exception {
        // With the server restarted in this mode, the flow must still end in success and the
        // report must carry no error key.
        restartServer(true);
        tap(openDemo().bindButton);
        awaitCall("gt3DialogSuccessResult:");
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
        assertFalse(lastStatistics().has("error"));
    }
}
