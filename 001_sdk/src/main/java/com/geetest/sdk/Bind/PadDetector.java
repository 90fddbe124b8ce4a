package com.geetest.sdk.Bind;

/**
 * The get answer's logo flag, kept process-wide; the dialogs show their footer only when it is
 * set.
 */
public class PadDetector {
    private static boolean pad = false;

    public void check(boolean logo) {
        pad = logo;
    }

    public boolean isPad() {
        return pad;
    }
}
