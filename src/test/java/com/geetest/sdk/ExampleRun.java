/*
 * Runs four tests in name order and prints each listener callback as it is recorded. The tests
 * cover button mode passed by a gyroscope sample and a tap, button mode through the web page, bind
 * mode through GT3GeetestUtilsBind, and bind mode through GeetestBinder. Each web test waits for
 * its dialog's web view to exist. The page then reports ready and posts a solved puzzle, and the
 * test waits for gt3DialogSuccessResult. Only the way the dialog is found differs: a private
 * static of CaptchaManager in button mode, or getDialog on the bind object.
 */
package com.geetest.sdk;

import android.app.Dialog;

import com.geetest.sdk.Bind.GeetestBinder;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The example: `mvn -q test -Dtest=ExampleRun`. Starts the server stand-in, opens the demo Activity,
 * plays the user's and the web page's parts in each mode, and prints every listener callback.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExampleRun extends SdkTestBase {

    /**
     * Prints first, then still calls the base record so awaitCall and call can see the entry.
     */
    @Override
    protected void record(String call) {
        System.out.println("  " + call);
        super.record(call);
    }

    /** The web page's part: ready, then the solved puzzle's result. */
    private void playThePage(Dialog dialog) throws Exception {
        pageCalls(page(dialog), "gtReady");
        // An offset of 0 posts the exact puzzle x, which always lands inside the server's
        // tolerance.
        passThePage(dialog, 0);
        awaitCall("gt3DialogSuccessResult:");
    }

    @Test
    public void a_buttonOneClickPass() throws Exception {
        System.out.println("== button mode, one-click pass (a gyroscope sample, then a tap) ==");
        // The gyroscope must be added before openDemo, since the views look for one when they are
        // made.
        addGyroscope();
        DemoActivity demo = openDemo();
        // A zero sample first gives the second sample a predecessor 20 ms earlier.
        turn(0, 0, 0);
        turn(0.3f, 0.2f, 1.5f);
        tap(demo.captchaButton);
        // No page step is played here: the test only waits for gt3DialogSuccessResult after the
        // tap.
        awaitCall("gt3DialogSuccessResult:");
        GT3GeetestUtils.getInstance(demo).gt3TestFinish();
    }

    @Test
    public void b_buttonWebCaptcha() throws Exception {
        System.out.println("== button mode, web captcha ==");
        DemoActivity demo = openDemo();
        tap(demo.captchaButton);
        playThePage(awaitPage(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // CaptchaManager keeps the button-mode dialog in a private static field, so it is
                // read by reflection.
                return getStatic(CaptchaManager.class, "dialog");
            }
        }));
        GT3GeetestUtils.getInstance(demo).gt3TestFinish();
    }

    @Test
    public void c_bindMode() throws Exception {
        System.out.println("== bind mode (GT3GeetestUtilsBind), web captcha ==");
        final DemoActivity demo = openDemo();
        tap(demo.bindButton);
        playThePage(awaitPage(new Callable<Object>() {
            @Override
            public Object call() {
                return demo.bind.getDialog();
            }
        }));
        demo.bind.gt3TestFinish();
        // Runs the main looper for 1000 ms of device clock, so delayed tasks posted by the bind
        // flow run before the next test.
        idleFor(1000);
    }

    @Test
    public void d_binder() throws Exception {
        System.out.println("== bind mode (GeetestBinder), web captcha ==");
        DemoActivity demo = openDemo();
        final GeetestBinder binder = new GeetestBinder(demo);
        // A fresh BindRecorder records into the same calls list as the activity's listeners.
        binder.startVerification(demo, DemoActivity.api1, DemoActivity.api2, null, new BindRecorder());
        playThePage(awaitPage(new Callable<Object>() {
            @Override
            public Object call() {
                return binder.getDialog();
            }
        }));
        binder.destroy();
    }
}
