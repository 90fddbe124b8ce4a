/*
 * Runs each test under Robolectric against a new CaptchaServer on a free local port. It first
 * clears the SDK's static singletons by reflection, so no state carries over from an earlier test.
 * Tests open DemoActivity and drive the SDK from outside: tap dispatches touch events and turn
 * feeds gyroscope samples. pageCalls invokes the web view's JavaScript bridge as the page would,
 * and solve and passThePage talk HTTP to the server as the page's script does. Recorder and
 * BindRecorder store every listener callback in calls as "name:argument". await and awaitCall idle
 * the main looper until an expected entry appears or ten seconds pass.
 */
package com.geetest.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.geetest.sdk.Bind.BindManager;
import com.geetest.sdk.Bind.GT3GeetestBindListener;
import com.geetest.sdk.Bind.GT3Log;
import com.geetest.sdk.Bind.PadDetector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.CaptchaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts the captcha server stand-in, resets the SDK's process-wide state, and plays the app's
 * and the web page's parts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * This field is replaced by restartServer, so read it at use time and do not cache it.
     */
    protected CaptchaServer server;
    /**
     * Callbacks can arrive on other threads, so all access goes through a lock on this list.
     */
    protected final List<String> calls = new ArrayList<String>();
    /**
     * This stays null unless addGyroscope ran; turn needs it.
     */
    protected Sensor gyroscope;
    /** The sensor clock, in ns since boot: a device that has been up for three days. */
    protected long sensorTime = 3L * 24 * 3600 * 1000000000L;

    /**
     * Statics survive between tests in the same JVM, so every singleton is cleared before the
     * server and the activity are made.
     */
    @Before
    public void startServer() throws Exception {
        setStatic(CaptchaManager.class, "gt3SingleLenton", null);
        setStatic(CaptchaManager.class, "gtListener", null);
        setStatic(CaptchaManager.class, "dialog", null);
        setStatic(GT3GeetestUtils.class, "gt3SingleLenton", null);
        setStatic(ActivityViewTracker.class, "instance", null);
        setStatic(BindManager.class, "instance", null);
        new PadDetector().check(false);
        GT3Log.setShowLog(false);
        // Port 0 lets the system choose a free port; base() reads back the real one.
        server = new CaptchaServer(0, false);
        // The base URL is also published as the system property gt3.api.server, for code that
        // reads that property.
        System.setProperty("gt3.api.server", server.base());
        DemoActivity.api1 = server.base() + "/api1";
        DemoActivity.api2 = server.base() + "/api2";
        // The listeners are set before any test opens DemoActivity, because onCreate hands them to
        // the SDK.
        DemoActivity.listener = new Recorder();
        DemoActivity.bindListener = new BindRecorder();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts a new server stand-in (down: api1 answers success 0) in place of the running one. */
    protected void restartServer(boolean down) throws Exception {
        // The new server gets a new port, so the property and both URLs must be set again. The
        // listeners are kept.
        server.stop();
        server = new CaptchaServer(0, down);
        System.setProperty("gt3.api.server", server.base());
        DemoActivity.api1 = server.base() + "/api1";
        DemoActivity.api2 = server.base() + "/api2";
    }

    /** Stops the server once it has answered path, before the SDK's next stage can start. */
    protected void stopServerAfter(String path) throws Exception {
        // If path is never hit within 10 s, the server is still stopped, and the test does not
        // fail here.
        long deadline = System.currentTimeMillis() + 10000;
        while (server.hits(path) == 0 && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(5);
        }
        // route counts the hit before the reply is written. The pause lets that reply finish
        // before stop(0) closes the server at once.
        Thread.sleep(200);
        server.stop();
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        // setAccessible opens private fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** The api1 answer as the app's own server gives it. */
    protected JSONObject api1() throws Exception {
        // This is a GET to api1. Each call registers a new challenge on CaptchaServer, separate
        // from the one the SDK received.
        return new JSONObject(http(server.base() + "/api1", null));
    }

    /** Idles the main looper for ms of the device clock. */
    protected static void idleFor(long ms) {
        // Advances the paused Robolectric looper clock by ms and runs every task that falls due
        // meanwhile.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object field(Object owner, String name) throws Exception {
        // The lookup uses the runtime class, so a field declared on a superclass is not found and
        // throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    protected Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Adds a gyroscope to the device; call before the views that look for one are made. */
    protected void addGyroscope() {
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).addSensor(gyroscope);
    }

    /** One gyroscope sample, 20 ms after the previous one. */
    protected void turn(float x, float y, float z) {
        // 20000000 ns is 20 ms. The first sample is stamped three days plus 20 ms, the next three
        // days plus 40 ms.
        sensorTime += 20000000L;
        shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyroscope).setValues(new float[]{x, y, z})
                        .setTimestamp(sensorTime).build());
    }

    /** Opens the demo on a device with a gyroscope, then turns it by (x, y, z) rad/s for 20 ms. */
    protected DemoActivity openAndTurn(float x, float y, float z) {
        addGyroscope();
        DemoActivity demo = openDemo();
        // The zero sample gives the turn a predecessor, so it is the second sample, 20 ms later,
        // that carries the rate.
        turn(0, 0, 0);
        turn(x, y, z);
        return demo;
    }

    protected DemoActivity openDemo() {
        // setup() takes the activity through create, start and resume. idle() then runs whatever
        // onCreate posted to the main looper.
        ActivityController<DemoActivity> controller = Robolectric.buildActivity(DemoActivity.class).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        // Runs only tasks already due on the main looper; delayed ones need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time, not looper time. Each pass idles the looper first, so
        // main-thread callbacks from background HTTP work can run. The 5 ms sleep gives those
        // threads time.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("timed out");
    }

    protected void awaitCall(final String prefix) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // SdkTestBase.this is needed because call inside the anonymous Callable would
                // otherwise mean Callable.call.
                return SdkTestBase.this.call(prefix) != null;
            }
        });
    }

    /** The first recorded callback that starts with prefix, or null. */
    protected String call(String prefix) {
        // The scan is in record order, so if the same callback fired twice, the earlier entry is
        // returned.
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
        }
        return null;
    }

    protected void record(String call) {
        synchronized (calls) {
            calls.add(call);
        }
    }

    /** Waits until the dialog that source gives has loaded the captcha page into its web view. */
    protected static android.app.Dialog awaitPage(final Callable<Object> source) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Both the dialog and its webView field must be non-null. source is called twice
                // because the dialog may appear between checks.
                return source.call() != null && field(source.call(), "webView") != null;
            }
        });
        return (android.app.Dialog) source.call();
    }

    protected static void tap(View view) {
        // Touches the view's centre in screen coordinates: a view at (0, 0), 600 by 120 px, is
        // tapped at (300, 60). The up event comes 50 ms after the down. Both events go to the root
        // view, so the normal touch routing reaches the view.
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The page's bridge of the dialog's web view, as the page sees it. */
    protected static Object page(Object dialog) throws Exception {
        // The Robolectric shadow returns the object the dialog added under the name JSInterface.
        return shadowOf((android.webkit.WebView) field(dialog, "webView")).getJavascriptInterface("JSInterface");
    }

    protected static void pageCalls(Object bridge, String method, String... args) throws Exception {
        // Every parameter is taken to be a String, one per arg. For example, gtCallBack with three
        // args finds gtCallBack(String, String, String); a method with other parameter types
        // throws NoSuchMethodException.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getDeclaredMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        // The bridge may post work to the main thread, so the looper is idled before returning.
        idle();
    }

    /** The api1 answer the listener got. */
    protected JSONObject firstResult() throws Exception {
        // A gt3FirstResult must have been recorded first; otherwise call gives null and substring
        // throws NullPointerException.
        return new JSONObject(call("gt3FirstResult:").substring("gt3FirstResult:".length()));
    }

    /** The page's answer: reads the puzzle, posts answer + offset, returns the ajax data. */
    protected JSONObject solve(int offset) throws Exception {
        // The challenge is the one the SDK got from api1. puzzle.php gives its x, and x + offset
        // is posted to ajax.php. CaptchaServer passes an answer within 3 of x: with x = 100,
        // offset 3 passes and offset 4 fails.
        String challenge = firstResult().getString("challenge");
        int x = new JSONObject(http(server.base() + "/puzzle.php?challenge=" + challenge, null)).getInt("x");
        return new JSONObject(http(server.base() + "/ajax.php", "gt=" + firstResult().getString("gt")
                + "&challenge=" + challenge + "&answer=" + (x + offset))).getJSONObject("data");
    }

    /** The page solves the puzzle (answer + offset) and reports success; returns what it reported. */
    protected String passThePage(Object dialog, int offset) throws Exception {
        // The seccode is built the same way CaptchaServer's api2 checks it. The challenge comes
        // from the listener's first result, so it matches the validate the server issued.
        String validate = solve(offset).getString("validate");
        String result = new JSONObject().put("geetest_challenge", firstResult().getString("challenge"))
                .put("geetest_validate", validate).put("geetest_seccode", validate + "|jordan").toString();
        // "1" and an empty third argument are passed as the page's status and extra value.
        pageCalls(page(dialog), "gtCallBack", "1", result, "");
        return result;
    }

    protected static String http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Writing a body makes HttpURLConnection send a POST. Without a form, the request is a
        // GET.
        if (form != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("utf-8"));
            out.close();
        }
        // A non-2xx reply, such as the 404 for an unknown path, makes getInputStream throw
        // IOException.
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop runs until read returns -1 at end of stream; with a 4096-byte buffer, read
        // never returns 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            text.write(buffer, 0, n);
        }
        return text.toString("utf-8");
    }

    protected static String form(Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Only values are URL-encoded, not keys. Pairs follow the map's iteration order, so
            // {a: "x y", b: "1"} gives "a=x+y&b=1" from a LinkedHashMap.
            form.append(form.length() == 0 ? "" : "&").append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "utf-8"));
        }
        return form.toString();
    }

    /** Records each callback of the button mode as "name:argument". */
    protected class Recorder extends GT3GeetestListener {
        @Override
        public void gt3FirstResult(JSONObject json) {
            record("gt3FirstResult:" + json);
        }

        @Override
        public void gt3DialogReady() {
            record("gt3DialogReady:");
        }

        /**
         * Both overloads share the gt3GetDialogResult prefix, so call with that prefix returns
         * whichever came first.
         */
        @Override
        public void gt3GetDialogResult(String result) {
            record("gt3GetDialogResult:" + result);
        }

        @Override
        public void gt3GetDialogResult(boolean status, String result) {
            record("gt3GetDialogResult:" + status + ":" + result);
        }

        @Override
        public void gt3DialogSuccessResult(String result) {
            record("gt3DialogSuccessResult:" + result);
        }

        @Override
        public void gt3DialogOnError(String error) {
            record("gt3DialogOnError:" + error);
        }

        @Override
        public void gt3CloseDialog(int position) {
            // The position is recorded as received, with no mapping.
            record("gt3CloseDialog:" + position);
        }
    }

    /** Records each callback of the bind modes as "name:argument". */
    protected class BindRecorder extends GT3GeetestBindListener {
        @Override
        public void gt3FirstResult(JSONObject json) {
            record("gt3FirstResult:" + json);
        }

        @Override
        public void gt3DialogReady() {
            record("gt3DialogReady:");
        }

        @Override
        public void gt3GetDialogResult(String result) {
            record("gt3GetDialogResult:" + result);
        }

        @Override
        public void gt3GetDialogResult(boolean status, String result) {
            record("gt3GetDialogResult:" + status + ":" + result);
        }

        @Override
        public void gt3DialogSuccessResult(String result) {
            record("gt3DialogSuccessResult:" + result);
        }

        @Override
        public void gt3DialogOnError(String error) {
            record("gt3DialogOnError:" + error);
        }

        @Override
        public void gt3CloseDialog(int num) {
            record("gt3CloseDialog:" + num);
        }

        /**
         * Only the bind listener has this callback, so button-mode runs never record it.
         */
        @Override
        public void gt3GeetestStatisticsJson(JSONObject json) {
            record("gt3GeetestStatisticsJson:" + json);
        }
    }
}
