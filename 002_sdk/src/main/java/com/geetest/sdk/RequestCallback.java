/*
 * Receives GeetestRequests' answer: status 200 with a response, or -1 with null.
 */
package com.geetest.sdk;

/**
 * Answer of a GeetestRequests call, on the UI thread; response is null on failure.
 */
public interface RequestCallback<T> {
    void onResult(int statusCode, String url, T response);
}
