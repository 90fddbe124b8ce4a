package com.geetest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Bind mode through Bind/GT3GeetestUtilsBind, started by the demo's plain button.
 */
public class BindModeTest extends SdkTestBase {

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

    private JSONObject lastStatistics() throws Exception {
        String last = null;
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
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.gt3_wait_ll).getVisibility());
        assertTrue(server.lastRequest("/ajax.php").get("touch").contains("600/120"));
        pageCalls(page(dialog), "gtReady");
        assertTrue(calls.contains("gt3DialogReady:"));
        passThePage(dialog, -3);
        awaitCall("gt3DialogSuccessResult:");
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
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
        addGyroscope();
        DemoActivity demo = openDemo();
        turn(0, 0, 0);
        turn(0, 0, 1);
        tap(demo.bindButton);
        awaitCall("gt3DialogSuccessResult:");
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
        assertEquals("[[0, 0, 1, 20]]", server.lastRequest("/ajax.php").get("track"));
        JSONObject statistics = lastStatistics();
        for (String stage : new String[]{"a1", "t", "g", "a", "r"}) {
            assertEquals(stage, "1", statistics.getString(stage));
        }
        assertEquals("success", statistics.getString("re"));
        assertFalse(statistics.has("error"));
    }

    @Test
    public void api1FailureShows205AndReportsIt() throws Exception {
        DemoActivity demo = openDemo();
        server.stop();
        tap(demo.bindButton);
        awaitCall("gt3GeetestStatisticsJson:");
        assertEquals("gt3DialogOnError:205", call("gt3DialogOnError:"));
        JSONObject statistics = lastStatistics();
        assertEquals("0", statistics.getString("a1"));
        assertFalse(statistics.has("t"));
        assertEquals("205", statistics.getString("error"));
        assertEquals("205", ((TextView) demo.bind.getDialog().findViewById(R.id.tv_test_geetest_cord)).getText().toString());
    }

    @Test
    public void downtimeValidatesMd5OfTheChallenge() throws Exception {
        restartServer(true);
        tap(openDemo().bindButton);
        awaitCall("gt3DialogSuccessResult:");
        assertEquals(SUCCESS, call("gt3DialogSuccessResult:"));
        assertFalse(lastStatistics().has("error"));
    }
}
