package com.geetest.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ButtonModeTest extends SdkTestBase {

    @Test
    public void oneClickPassWithGyroscopeTrack() throws Exception {
        addGyroscope();
        DemoActivity demo = openDemo();
        turn(0, 0, 0);
        turn(0.5f, 0.1f, 1.2f);
        tap(demo.captchaButton);
        awaitCall("gt3DialogSuccessResult:");
        assertEquals("{\"status\":\"success\"}", call("gt3DialogSuccessResult:").substring(23));
        assertTrue(server.lastRequest("/ajax.php").get("track").contains("[1, 0, 1, 20]"));
    }
}
