package tech.bellevo.syncwave;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Small client for the server's JSON API, built on URLConnection and org.json only. */
public final class Api {
    public final String base;

    /** A failed API call: carries the HTTP status and a usable human message. */
    public static final class ApiException extends IOException {
        /** HTTP status code. */
        public final int status;
        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
    private final String deviceId;
    private volatile String name;
    private volatile String adminToken;     // optional "x-admin-token"

    // Process-wide auth token and country, sent by every Api instance.
    private static volatile String authToken;   // "Authorization: Bearer <token>"
    private static volatile String country;     // "x-country"

    /**
     * An empty or null value clears it, so no header is sent.
     */
    public static void setAuthToken(String t) { authToken = (t == null || t.isEmpty()) ? null : t; }
    public static void setCountry(String c) { country = (c == null || c.isEmpty()) ? null : c; }

    /** Adds the bearer auth token to a connection, when one is set. */
    public static void authorize(HttpURLConnection c) {
        String tok = authToken;
        if (tok != null) c.setRequestProperty("Authorization", "Bearer " + tok);
    }

    public Api(String base, String deviceId, String name) {
        this.base = base;
        this.deviceId = deviceId;
        this.name = name;
    }

    /**
     * URLEncoder form-encodes a space as "+", and a literal "+" becomes "%2B" first, so only
     * spaces turn into "%20". For example, "a b" gives "a%20b" and null gives "".
     */
    public static String enc(String s) {
        try { return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20"); }
        catch (Exception e) { return ""; }
    }

    /** The server URL for an endpoint and its query string. */
    private String url(String p, String q) {
        // The base must end in "/". The path is encoded whole, so "/me" gives base +
        // "api.php?p=%2Fme". The query string q is appended as is, so callers must encode it.
        return base + "api.php?p=" + enc(p) + ((q != null && !q.isEmpty()) ? "&" + q : "");
    }

    /** Open a JSON GET/POST for {@code p}+{@code q}. Other verbs are sent as
     *  POST with the real verb in {@code _m}. */
    private HttpURLConnection open(String method, String p, String q) throws IOException {
        // HttpURLConnection accepts only a fixed set of verbs. For example, DELETE with q "x=1"
        // goes out as POST with "x=1&_m=DELETE".
        boolean tunnel = !method.equals("GET") && !method.equals("POST");
        if (q == null) q = "";
        if (tunnel) q = (q.isEmpty() ? "" : q + "&") + "_m=" + method;
        URL u = new URL(url(p, q));
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod(tunnel ? "POST" : method);
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("x-device-id", deviceId);
        // Header values must be plain ASCII, so the name is percent-encoded.
        c.setRequestProperty("x-name", enc(name));
        String at = adminToken;
        if (at != null) c.setRequestProperty("x-admin-token", at);
        // The volatile is read once, so the null check and the header use the same value.
        String tok = authToken;                     // the signed-in account's token
        if (tok != null) c.setRequestProperty("Authorization", "Bearer " + tok);
        String cc = country;
        if (cc != null) c.setRequestProperty("x-country", cc);
        return c;
    }

    private static Object read(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        // For error statuses the body is on the error stream, which can be null. A null stream
        // leaves text empty.
        InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
        String text = "";
        if (is != null) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            text = bo.toString("UTF-8");
        }
        Object out = null;
        // A body that is not JSON leaves out null instead of throwing.
        try { if (!text.isEmpty()) out = new org.json.JSONTokener(text).nextValue(); } catch (Exception ignore) {}
        if (code >= 400) {
            // Uses the server's "error" text when present, otherwise something like "Request
            // failed (500)".
            String msg = (out instanceof JSONObject) ? ((JSONObject) out).optString("error", "") : "";
            throw new ApiException(code, msg.isEmpty() ? ("Request failed (" + code + ")") : msg);
        }
        // A success status with an empty or non-JSON body is still an ApiException carrying that
        // status.
        if (out == null) throw new ApiException(code, "The server sent an empty reply");
        return out;
    }

    /** Perform a JSON call; returns the parsed reply (a JSONObject or JSONArray).
     *  Throws IOException, and disconnects, on failure. */
    public Object call(String method, String p, String q, JSONObject body) throws IOException {
        byte[] data = null;
        // Every non-GET sends a body, "{}" when none is given. A GET sends one only if a body is
        // given.
        if (body != null || !method.equals("GET")) {
            data = (body != null ? body : new JSONObject()).toString().getBytes(StandardCharsets.UTF_8);
        }
        HttpURLConnection c = open(method, p, q);
        try {
            if (data != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // Not streamed: a streamed body makes some HttpURLConnections drop the body of a
                // 401 reply, and with it the server's "error" text.
                try (OutputStream o = c.getOutputStream()) { o.write(data); }
            }
            return read(c);
        } catch (Throwable e) {
            c.disconnect();
            throw e;
        }
    }

    public JSONObject get(String p) throws IOException {
        // A JSON array reply throws ClassCastException here.
        return (JSONObject) call("GET", p, null, null);
    }

    public JSONObject post(String p, JSONObject body) throws IOException {
        return (JSONObject) call("POST", p, null, body);
    }

    /** Sets the token sent as "x-admin-token" on each request. */
    public void setAdminToken(String t) { adminToken = t; }
    public String adminToken() { return adminToken; }

    public void setName(String n) { name = n; }

    /** Resolve a server-relative url against {@link #base}; absolute http(s) urls are returned as is. */
    public String abs(String url) {
        if (url == null) return null;
        // Example: "/x" and "x" both give base + "x", which relies on base ending in "/".
        return (url.startsWith("http://") || url.startsWith("https://"))
                ? url : base + (url.startsWith("/") ? url.substring(1) : url);
    }

    /** Stream a body to the /rooms/{id}/upload endpoint. */
    public JSONObject upload(String id, java.io.InputStream in, long length, String filename,
                             String query) throws IOException {
        // The id is not encoded itself. The whole path is encoded later by url(), and query is
        // appended raw.
        HttpURLConnection c = open("POST", "/rooms/" + id + "/upload", query);
        c.setReadTimeout(10 * 60 * 1000);  // uploads can be slow
        try {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            c.setRequestProperty("x-filename", enc(filename));
            // A length of 0 or less is treated as unknown, so the body is sent chunked in 64 KiB
            // pieces.
            if (length > 0) c.setFixedLengthStreamingMode(length);
            else c.setChunkedStreamingMode(64 * 1024);
            try (OutputStream o = c.getOutputStream()) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
            }
            return (JSONObject) read(c);
        } finally { c.disconnect(); }
    }

    /** Multipart upload of one file field. */
    public JSONObject uploadForm(String p, String field, String filename, String mime,
                                 byte[] data) throws IOException {
        HttpURLConnection c = open("POST", p, null);
        c.setReadTimeout(2 * 60 * 1000);
        // The boundary is "sw" plus the hex of nanoTime. It is not checked against the file bytes.
        final String b = "sw" + Long.toHexString(System.nanoTime());
        // The field and filename are inserted unescaped, so they must not contain quotes or CR/LF.
        final String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"" + field
                + "\"; filename=\"" + filename + "\"\r\nContent-Type: " + mime + "\r\n\r\n";
        final byte[] headB = head.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        final byte[] footB = ("\r\n--" + b + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        try {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
            // The declared length must equal exactly the bytes written below, or the stream
            // throws.
            c.setFixedLengthStreamingMode(headB.length + data.length + footB.length);
            try (OutputStream o = c.getOutputStream()) {
                o.write(headB);
                o.write(data);
                o.write(footB);
            }
            return (JSONObject) read(c);
        } finally { c.disconnect(); }
    }

    /** Upload a file as the raw request body. */
    public JSONObject uploadRaw(String p, String q, java.io.File file) throws IOException {
        HttpURLConnection c = open("POST", p, q);
        c.setReadTimeout(5 * 60 * 1000);
        try (java.io.InputStream in = new java.io.FileInputStream(file)) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            // The length is taken once up front. If the file changes size while streaming, it no
            // longer matches what is sent.
            c.setFixedLengthStreamingMode(file.length());
            try (OutputStream o = c.getOutputStream()) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
            }
            return (JSONObject) read(c);
        } finally { c.disconnect(); }
    }
}
