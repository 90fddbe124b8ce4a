/*
 * Holds the api1 URL, api2 URL and language of one bind verification. Each setter replaces its
 * field, and null is accepted.
 */
package com.geetest.sdk;

/**
 * The parameters one bind verification was started with.
 */
public class GeetestParams {
    private String api1Url;
    private String api2Url;
    private String language;

    public void setApi1Url(String api1Url) {
        this.api1Url = api1Url;
    }

    public void setApi2Url(String api2Url) {
        this.api2Url = api2Url;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
