/*
 * Returns a fixed ARGB colour for the corner mark.
 */
package com.geetest.sdk;

/**
 * Colour of the button's corner mark.
 */
public class GT3ViewColor {

    public int getDownColor() {
        return 0xFF3973FF;
    }
}
