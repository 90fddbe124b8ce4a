/*
 * Single callback that receives a code, a result and a message as strings.
 */
package com.geetest.sdk;

/**
 * The app's hook for the captcha page's callbacks, handed in through setCallback.
 */
public interface GTCallBack {
    void gtCallBack(String code, String result, String message);
}
