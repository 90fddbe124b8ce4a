/*
 * CaptchaServer: a stand-in, for the tests and the example, for both the app's own server (api1 "register",
 * api2 "validate") and the captcha vendor's HTTP API (gettype.php, get.php, ajax.php, puzzle.php).
 * It does the real work: it issues gt, challenges and validates, remembers them, and checks what it is sent.
 *
 * Runnable alone:        java stubs/CaptchaServer.java PORT [down]
 * Started in process by the example and the tests:  new CaptchaServer(0, false) ... base() ... stop()
 *
 * JDK only (com.sun.net.httpserver): JSON is written by hand and form bodies are parsed by hand.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CaptchaServer {
    private static final Random RANDOM = new SecureRandom();
    private static final String ERROR_21 =
            "{\"status\":\"error\",\"user_error\":\"Unknown captcha id\",\"error_code\":\"error_21\"}";

    private final HttpServer server;
    private final ExecutorService executor;
    private final boolean down;
    private final String gt = hex(32);

    private final Set<String> challenges = new HashSet<String>();        // every challenge api1 issued
    private final Set<String> downtime = new HashSet<String>();          // those issued while down
    private final Set<String> analysed = new HashSet<String>();          // challenges ajax already analysed
    private final Map<String, String> validates = new HashMap<String, String>();  // challenge -> validate
    private final Map<String, Integer> targets = new HashMap<String, Integer>();  // challenge -> puzzle x
    private final Map<String, Map<String, String>> lastRequests = new HashMap<String, Map<String, String>>();
    private final Map<String, Integer> hits = new HashMap<String, Integer>();

    public CaptchaServer(int port, boolean down) throws IOException {
        this.down = down;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The parameters (query + form body, URL-decoded) of the latest request to path, or null if none. */
    public synchronized Map<String, String> lastRequest(String path) {
        Map<String, String> params = lastRequests.get(path);
        return params == null ? null : new LinkedHashMap<String, String>(params);
    }

    /** How many requests path has received. */
    public synchronized int hits(String path) {
        Integer n = hits.get(path);
        return n == null ? 0 : n;
    }

    public static void main(String[] args) throws IOException {
        CaptchaServer s = new CaptchaServer(Integer.parseInt(args[0]), args.length > 1 && "down".equals(args[1]));
        System.out.println(s.base());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
            }
            String[] reply = route(path, params, ex.getResponseHeaders());  // {code, body}
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(Integer.parseInt(reply[0]), body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }

    /** Parses "a=1&b=x%20y" into params (later values of a name win). */
    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    // ---- the protocol ----

    private synchronized String[] route(String path, Map<String, String> p, Headers out) {
        lastRequests.put(path, p);
        hits.put(path, hits(path) + 1);

        if (path.equals("/api1")) return ok(register());
        if (path.equals("/api2")) return ok(validate(p));
        if (path.equals("/puzzle.php")) return ok("{\"x\":" + target(p.get("challenge")) + "}");

        boolean vendor = path.equals("/gettype.php") || path.equals("/get.php") || path.equals("/ajax.php");
        if (!vendor) return new String[] {"404", "{\"status\":\"error\"}"};
        if (!gt.equals(p.get("gt"))) return ok(ERROR_21);

        if (path.equals("/gettype.php")) {
            return ok(success("{\"aspect_radio\":{\"slide\":103,\"click\":128}}"));
        }
        if (path.equals("/get.php")) {
            out.add("Set-Cookie", "GTSESSION=" + hex(32) + "; Path=/");
            String host = "\"127.0.0.1:" + port() + "\"";
            return ok(success("{\"api_server\":" + host + ",\"static_servers\":[" + host + "],\"logo\":true}"));
        }
        return ok(ajax(p));
    }

    /** api1: a new challenge for the one gt; remembered, and marked downtime when down. */
    private String register() {
        String challenge = hex(32);
        challenges.add(challenge);
        if (down) downtime.add(challenge);
        return "{\"success\":" + (down ? 0 : 1) + ",\"gt\":\"" + gt + "\",\"challenge\":\"" + challenge + "\"}";
    }

    /** ajax.php: analyses the track once per challenge, or checks the page's answer. */
    private String ajax(Map<String, String> p) {
        String challenge = p.get("challenge");
        if (challenge == null || !challenges.contains(challenge)) return ERROR_21;
        String answer = p.get("answer");
        if (answer != null) {
            int x;
            try {
                x = (int) Math.round(Double.parseDouble(answer.trim()));
            } catch (NumberFormatException e) {
                return success("{\"result\":\"fail\"}");
            }
            if (Math.abs(x - target(challenge)) <= 3) return passed(challenge);
            return success("{\"result\":\"fail\"}");
        }
        if (!analysed.add(challenge)) return success("{\"result\":\"forbidden\"}");
        if (hasNonZeroRow(p.get("track"))) return passed(challenge);
        return success("{\"result\":\"slide\",\"slide\":\"/static/slide.js\"}");
    }

    private String passed(String challenge) {
        String validate = hex(32);
        validates.put(challenge, validate);
        return success("{\"result\":\"success\",\"validate\":\"" + validate + "\"}");
    }

    /** api2: the validate must be the one issued (or md5(challenge) when downtime), seccode = validate|jordan. */
    private String validate(Map<String, String> p) {
        String challenge = p.get("geetest_challenge");
        String validate = p.get("geetest_validate");
        String seccode = p.get("geetest_seccode");
        boolean known = challenge != null && validate != null
                && (validate.equals(validates.get(challenge))
                    || (downtime.contains(challenge) && validate.equals(md5(challenge))));
        boolean ok = known && (validate + "|jordan").equals(seccode);
        return ok ? "{\"status\":\"success\"}" : "{\"status\":\"fail\"}";
    }

    /** The puzzle's x for a challenge: random 40..220, made when first needed, then kept. */
    private int target(String challenge) {
        String key = challenge == null ? "" : challenge;
        Integer x = targets.get(key);
        if (x == null) {
            x = 40 + RANDOM.nextInt(181);
            targets.put(key, x);
        }
        return x;
    }

    /** True when any row of a track like "[[12, -3, 5, 20], [0, 0, 0, 16]]" has a non-zero among its first three fields. */
    static boolean hasNonZeroRow(String track) {
        if (track == null) return false;
        String t = track.replace(" ", "");
        if (t.isEmpty() || t.equals("null")) return false;
        for (String row : t.split("\\],")) {
            String[] fields = row.replace("[", "").replace("]", "").split(",");
            for (int i = 0; i < fields.length && i < 3; i++) {
                try {
                    if (Double.parseDouble(fields[i]) != 0) return true;
                } catch (NumberFormatException e) {
                    // not a number: counts as zero
                }
            }
        }
        return false;
    }

    // ---- small helpers ----

    private static String[] ok(String body) {
        return new String[] {"200", body};
    }

    private static String success(String data) {
        return "{\"status\":\"success\",\"data\":" + data + "}";
    }

    private static String hex(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) sb.append(Character.forDigit(RANDOM.nextInt(16), 16));
        return sb.toString();
    }

    static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
