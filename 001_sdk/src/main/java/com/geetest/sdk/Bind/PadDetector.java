/*
 * The flag is a single static field, so every instance reads whatever the latest check() call
 * wrote, no matter which instance made that call.
 */
package com.geetest.sdk.Bind;

/**
 * The get answer's logo flag, kept process-wide; the dialogs show their footer only when it is
 * set.
 */
public class PadDetector {
    private static boolean logo = false;

    public void check(boolean logo) {
        PadDetector.logo = logo;
    }

    public boolean isPad() {
        return logo;
    }
}
