/*
 * Builds a vertical layout holding a GT3GeetestButton and a plain button, both 600 by 120 px. It
 * starts the button-mode captcha through GT3GeetestUtils as soon as it is created. It starts the
 * bind-mode captcha through GT3GeetestUtilsBind each time the plain button is clicked. The URLs
 * and listeners come from static fields.
 */
package com.geetest.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.geetest.sdk.Bind.GT3GeetestBindListener;
import com.geetest.sdk.Bind.GT3GeetestUtilsBind;

/**
 * The app's part: a captcha button in its layout, and a plain button that starts bind mode.
 */
public class DemoActivity extends Activity {
    /**
     * These are static so a test can fill them before Robolectric builds the activity; onCreate
     * reads them, so they must be set first.
     */
    static String api1;
    static String api2;
    static GT3GeetestListener listener;
    static GT3GeetestBindListener bindListener;

    GT3GeetestButton captchaButton;
    Button bindButton;
    GT3GeetestUtilsBind bind;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        captchaButton = new GT3GeetestButton(this);
        layout.addView(captchaButton, new LinearLayout.LayoutParams(600, 120));
        bindButton = new Button(this);
        bindButton.setText("bind mode");
        layout.addView(bindButton, new LinearLayout.LayoutParams(600, 120));
        setContentView(layout);
        GT3GeetestUtils.getInstance(this).getGeetest(api1, api2, null, listener);
        bind = new GT3GeetestUtilsBind(this);
        bindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read at click time, so URLs or a listener replaced after onCreate
                // still reach the bind flow.
                bind.getGeetest(DemoActivity.this, api1, api2, null, bindListener);
            }
        });
    }
}
