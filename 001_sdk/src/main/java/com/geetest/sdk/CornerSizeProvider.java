/*
 * Supplies a fixed corner mark size of 10 dp.
 */
package com.geetest.sdk;

/**
 * Size of the button's corner mark, in dp.
 */
public class CornerSizeProvider {

    public int getCornerSize() {
        return 10;
    }
}
