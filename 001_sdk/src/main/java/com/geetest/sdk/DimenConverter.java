/*
 * Scales dp values by the display density.
 */
package com.geetest.sdk;

import android.content.Context;

/**
 * Converts dp values to pixels, rounded to the nearest pixel.
 */
public class DimenConverter {

    public static int dipToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (int) (dp * density + 0.5f);
    }
}
