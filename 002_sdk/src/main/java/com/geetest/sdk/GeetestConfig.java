/*
 * Holds two page timeouts in milliseconds: connect defaults to 15000 and read to 10000. The
 * setters replace them without any range check.
 */
package com.geetest.sdk;

/**
 * Timeouts of the captcha page, in milliseconds.
 */
public class GeetestConfig {
    private int connectTimeout = 15000;
    private int readTimeout = 10000;

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
