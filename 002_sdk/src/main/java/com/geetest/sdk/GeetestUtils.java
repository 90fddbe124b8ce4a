/*
 * Helpers for the bind flow: building a query string, merging app user info into the phone-info
 * JSON, and keeping the statistics report in preferences.
 */
package com.geetest.sdk;

import android.content.Context;

import com.geetest.sdk.Bind.GT3Geetest;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeetestUtils {

    /**
     * "?k=v&k2=v2" with each value URL-encoded, or "" for a null or empty map.
     */
    public static String buildQuery(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Only values go through GT3Geetest.encode; keys are appended as they are, in the
            // map's iteration order, with "?" before the first pair and "&" before the rest.
            query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append("=").append(GT3Geetest.encode(entry.getValue()));
        }
        return query.toString();
    }

    /**
     * GT3GainIp's phone info with the listener's user info added.
     */
    public static String phoneInfo(Context context, Map<String, String> userInfo) {
        String info = GT3GainIp.getPhoneInfo(context);
        // A null map returns the phone info untouched, while an empty map still re-serializes it
        // through JSONObject.
        if (userInfo == null) {
            return info;
        }
        try {
            JSONObject json = new JSONObject(info);
            for (Map.Entry<String, String> entry : userInfo.entrySet()) {
                // put replaces an existing key, so a user entry overwrites a phone-info field of
                // the same name.
                json.put(entry.getKey(), entry.getValue());
            }
            return json.toString();
        } catch (JSONException e) {
            return info;
        }
    }

    /**
     * Keeps the last statistics report in the "mydata" preferences.
     */
    public static void saveStatistics(Context context, JSONObject statistics) {
        context.getSharedPreferences("mydata", Context.MODE_PRIVATE).edit()
                .putString("statistics", statistics.toString()).apply();
    }
}
