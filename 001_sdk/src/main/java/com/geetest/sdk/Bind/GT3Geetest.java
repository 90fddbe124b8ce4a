/*
 * Performs the network side of one verification over HttpURLConnection and keeps its state between
 * calls. check2Server stores the api1 answer as a GeetestBean, and every later query takes its gt
 * and challenge from that bean. getphpServer keeps the get answer's data for the logo and server
 * getters, and getajaxServer keeps the ajax answer's data for result, slide and validate. All
 * requests share one cookie field: any Set-Cookie header replaces it and every later request sends
 * it. Because each step reads what the previous one stored, the calls must go in the order api1,
 * gettype, get, ajax, then submitPostData to api2.
 */
package com.geetest.sdk.Bind;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP client and state of one verification: api1 (register), gettype, get, ajax and api2
 * (validate). Each request returns its JSON, or null on failure; a vendor answer with status
 * "error" also goes to the GeetestListener.
 */
public class GT3Geetest {

    private static final String DEFAULT_API_SERVER = "https://api.geetest.com";

    /**
     * The vendor API base: the system property gt3.api.server, else the default.
     */
    public static String apiServer() {
        // The property is read on every call, so setting it later changes where the following
        // requests go.
        return System.getProperty("gt3.api.server", DEFAULT_API_SERVER);
    }

    public interface GeetestListener {
        void onError(String message, String code);
    }

    private final String api1Url;
    private final String api2Url;
    private final String lang;
    /**
     * Milliseconds, applied as both the connect timeout and the read timeout of every request.
     */
    private int timeout = 15000;
    private GeetestListener listener;

    private GeetestBean bean;
    private JSONObject phpData;
    private JSONObject ajaxData;
    private String cookie;

    public GT3Geetest(String api1Url, String api2Url, String lang) {
        this.api1Url = api1Url;
        this.api2Url = api2Url;
        this.lang = lang;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setGeetestListener(GeetestListener listener) {
        this.listener = listener;
    }

    /**
     * GETs api1; query is appended to the api1 url unless it already starts with it.
     */
    public JSONObject check2Server(String query) {
        // For example, with api1Url "A" and query "?a=1" the request goes to "A?a=1", while a
        // query that already starts with "A" is used unchanged. A null query requests the bare
        // api1 url.
        String url = query != null && query.startsWith(api1Url) ? query : api1Url + (query == null ? "" : query);
        return parseApi1(request(url, null));
    }

    /**
     * Takes an api1 answer that the app fetched itself.
     */
    public JSONObject check2Server(JSONObject json) {
        // A null answer clears the bean, after which getGt and getChallenge return null and
        // getSuccess returns false.
        bean = json == null ? null : new GeetestBean(json);
        return json;
    }

    public String getGt() {
        return bean == null ? null : bean.getGt();
    }

    public String getChallenge() {
        return bean == null ? null : bean.challenge;
    }

    public boolean getSuccess() {
        return bean != null && bean.success;
    }

    public GeetestBean getGeetestbean() {
        return bean;
    }

    public JSONObject gettypeServer() {
        // Before api1 has succeeded, getGt() is null and the query carries the literal text
        // "null".
        return gettypeServer("/gettype.php?gt=" + getGt() + "&client_type=android&lang=" + lang);
    }

    /**
     * Whatever base url names, the request goes to {@link #apiServer()}.
     */
    public JSONObject gettypeServer(String url) {
        // url must contain "/gettype.php"; otherwise indexOf returns -1 and substring throws.
        return vendor(request(apiServer() + url.substring(url.indexOf("/gettype.php")), null));
    }

    public JSONObject getphpServer() {
        JSONObject json = vendor(request(apiServer() + "/get.php?gt=" + getGt() + "&challenge=" + getChallenge()
                + "&lang=" + lang + "&client_type=android", null));
        // The data is stored even when it is null, so after a failed get the logo and server
        // getters fall back to false or empty text.
        phpData = json == null ? null : json.optJSONObject("data");
        return json;
    }

    public boolean getlogo() {
        return phpData != null && phpData.optBoolean("logo");
    }

    public String getApi_server() {
        return phpData == null ? "" : phpData.optString("api_server");
    }

    public String getStatic_servers() {
        // Quote characters are stripped from the field's text. For example, an array stored as
        // ["a","b"] comes back as [a,b].
        return phpData == null ? "" : phpData.optString("static_servers").replace("\"", "");
    }

    public JSONObject getajaxServer(String phoneInfo, String track, String touch) {
        // Every value is URL-encoded through encode, so a missing gt or challenge is sent as the
        // text "null".
        String body = "gt=" + encode(getGt()) + "&challenge=" + encode(getChallenge()) + "&lang=" + encode(lang)
                + "&client_type=android&info=" + encode(phoneInfo) + "&track=" + encode(track) + "&touch=" + encode(touch);
        JSONObject json = vendor(request(apiServer() + "/ajax.php", body));
        ajaxData = json == null ? null : json.optJSONObject("data");
        return json;
    }

    public String getResult() {
        // The null fallback makes a missing result key return null, which callers can tell apart
        // from an empty result.
        return ajaxData == null ? null : ajaxData.optString("result", null);
    }

    public String getSlide() {
        // slide falls back to empty text rather than null, so callers can use contains() on it
        // whenever ajax data exists.
        return ajaxData == null ? null : ajaxData.optString("slide", "");
    }

    public String getValidate() {
        return ajaxData == null ? null : ajaxData.optString("validate", null);
    }

    /**
     * POSTs the form to api2 and returns the answer's body.
     */
    public String submitPostData(Map<String, String> params, String encoding) {
        // Pairs are joined with & in the map's iteration order, and String.valueOf turns a null
        // value into "null".
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(entry.getKey(), encoding)).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), encoding));
            }
        } catch (Exception e) {
            // An unsupported encoding name makes the whole submission return null without sending
            // any request.
            return null;
        }
        return request(api2Url, body.toString());
    }

    /**
     * The session cookie that get.php set.
     */
    public String getCookie() {
        return cookie;
    }

    /**
     * Text that is not JSON gives null with no notification. A status of "error" passes user_error
     * and error_code to the listener and also gives null.
     */
    private JSONObject vendor(String text) {
        if (text == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            if ("error".equals(json.optString("status"))) {
                if (listener != null) {
                    listener.onError(json.optString("user_error"), json.optString("error_code"));
                }
                return null;
            }
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    private JSONObject parseApi1(String text) {
        try {
            // Going through check2Server(JSONObject) means a parsed answer also replaces the bean.
            // Unparseable text leaves the bean unchanged and returns null, while a null text
            // clears the bean.
            return check2Server(text == null ? null : new JSONObject(text));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * value URL-encoded as UTF-8; null gives "null".
     */
    public static String encode(String value) {
        try {
            // For example, "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(String.valueOf(value), "utf-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * GET, or POST of a form when body is not null; the answer's text, or null on failure.
     */
    private String request(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Sends back the cookie from the latest answer that set one, so every step after
            // get.php shares its session.
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("utf-8"));
                out.close();
            }
            // Any status other than 200 returns null before the cookie or the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String setCookie = connection.getHeaderField("Set-Cookie");
            if (setCookie != null) {
                // Only the name=value part before the first semicolon is kept; for example,
                // "sid=1; Path=/" stores "sid=1".
                cookie = setCookie.split(";")[0];
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop stops as soon as read returns 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            in.close();
            return text.toString("utf-8");
        } catch (Exception e) {
            GT3Log.show("GT3Geetest", url + ": " + e);
            return null;
        } finally {
            // Disconnects on every path, including the early null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The api1 answer.
     */
    public static class GeetestBean {
        private final String gt;
        private final String challenge;
        private final boolean success;

        /**
         * success is true only for an integer 1; a missing key or any other value counts as
         * failure.
         */
        GeetestBean(JSONObject json) {
            gt = json.optString("gt", null);
            challenge = json.optString("challenge", null);
            success = json.optInt("success", 0) == 1;
        }

        public String getGt() {
            return gt;
        }
    }
}
