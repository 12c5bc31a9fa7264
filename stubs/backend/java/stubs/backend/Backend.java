/*
 * Every request runs on a daemon pool thread through handle(). For api.php calls, the p path is
 * decoded into a Req and route() picks a handler by method and path. A byte array the handler
 * returns is sent with the content type that handler set on the exchange, anything else is sent as
 * JSON, and a thrown Fail becomes its status with an error object. Account, code and relay state
 * is used under the instance lock, the pack and skin lists under their own locks, and config and
 * versions are volatile, so tests can replace them between requests.
 */
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend: the JSON API the app reaches at
 * {@code <server>api.php?p=<path>} (rooms, accounts, app config and update, bug reports,
 * search, the sample and skin store, the TV catalogue and the relay for a computer's TV page),
 * plus the files beside it ({@code media/...}, the update APK, privacy.html, an M3U list).
 * It binds 127.0.0.1 only; the app reaches it as http://sw-backend.test:PORT/, a name the
 * build maps to 127.0.0.1. All state is in memory; the starting data is read from
 * stubs/backend/data/ and the audio it serves is sine tones made in code. Paid items stay
 * unpaid unless a test calls {@link #grant}.
 */
public final class Backend {
    static final SecureRandom RND = new SecureRandom();
    private static final long WALL0 = System.currentTimeMillis(), MONO0 = System.nanoTime();
    private static final long MAX_UPLOAD = 2L << 30;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path data, media;
    private final Rooms rooms = new Rooms(this);
    private volatile JSONObject config, versions;
    private final JSONObject catalogue, tv, epg;
    private final List<JSONObject> packs = new ArrayList<>(), skins = new ArrayList<>();
    private final JSONArray removed;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();   // email -> account
    private final Map<String, String> tokens = new HashMap<>();               // bearer -> email
    private final Map<String, String> codes = new HashMap<>();                // purpose:email -> code
    private final Map<String, String> lastCodes = new HashMap<>();            // email -> last code
    private final Map<String, JSONObject> signups = new HashMap<>();          // email -> pending signup
    private final Map<String, Set<String>> grants = new HashMap<>();          // email -> bought ids
    private final List<JSONObject> bugReports = Collections.synchronizedList(new ArrayList<>());
    private final List<JSONObject> tvReports = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Page> pages = new LinkedHashMap<>();            // rc page secret -> page

    /** A computer's TV page on the relay: its pairing code, paired phone tokens and commands. */
    static final class Page {
        String secret, code, name; long seen; JSONObject state = new JSONObject();
        final Set<String> tokens = new HashSet<>(); final List<JSONObject> cmds = new ArrayList<>(), sent = new ArrayList<>();
    }

    /** An error reply: HTTP status and {"error": message}. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    /** One request: method (after _m), decoded api path, query, headers and body. */
    static final class Req {
        final HttpExchange ex; final String method, path, base; final Map<String, String> q = new HashMap<>();
        private byte[] body; private JSONObject json;
        Req(HttpExchange ex, String method, String path, String rawQuery) {
            this.ex = ex;
            for (String kv : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.putIfAbsent(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
            String m = q.get("_m");
            this.method = "POST".equals(method) && m != null ? m.toUpperCase(Locale.ROOT) : method;
            this.path = path;
            this.base = base(ex);
        }
        static String base(HttpExchange ex) {
            String host = ex.getRequestHeaders().getFirst("Host");
            return "http://" + (host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host) + "/";
        }
        String arg(String k) { return q.get(k); }
        String header(String k) { return ex.getRequestHeaders().getFirst(k); }
        String device() { String d = header("x-device-id"); return d == null ? "" : decode(d); }
        String name() { String n = header("x-name"); return n == null || n.isEmpty() ? "Guest" : decode(n); }
        String bearer() { String a = header("Authorization"); return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : null; }
        byte[] bytes() throws IOException { if (body == null) body = ex.getRequestBody().readAllBytes(); return body; }
        JSONObject json() throws Exception {
            if (json == null) {
                String s = new String(bytes(), StandardCharsets.UTF_8).trim();
                try { json = s.isEmpty() ? new JSONObject() : new JSONObject(s); } catch (Exception e) { throw new Fail(400, "The request body isn't JSON"); }
            }
            return json;
        }
    }

    private Backend(int port) throws Exception {
        data = findData();
        media = Files.createTempDirectory("sw-backend-media");
        config = readJson("app-config.json");
        versions = readJson("app-version.json");
        catalogue = readJson("catalogue.json");
        tv = readJson("tv-catalog.json");
        epg = readJson("tv-epg.json");
        JSONObject store = readJson("store.json");
        for (int i = 0; i < store.getJSONArray("packs").length(); i++) packs.add(store.getJSONArray("packs").getJSONObject(i));
        for (int i = 0; i < store.getJSONArray("skins").length(); i++) skins.add(store.getJSONArray("skins").getJSONObject(i));
        removed = store.optJSONArray("removed") == null ? new JSONArray() : store.getJSONArray("removed");
        JSONArray ts = catalogue.getJSONArray("tracks");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject t = ts.getJSONObject(i);
            Files.write(media.resolve(t.getString("id") + ".wav"), wav(t.optDouble("hz", 440), t.optDouble("seconds", 30), 0));
        }
        JSONArray chs = tv.getJSONArray("channels");
        for (int i = 0; i < chs.length(); i++) {
            JSONObject c = chs.getJSONObject(i);
            Files.write(media.resolve("tv-" + c.getInt("i") + ".wav"), wav(c.optDouble("hz", 500), c.optDouble("seconds", 60), 0));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "sw-backend"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- public API (for tests and the start command) ----

    /** Starts a backend on 127.0.0.1:port (0 = any free port). */
    public static Backend start(int port) {
        try { return new Backend(port); } catch (Exception e) { throw new IllegalStateException("Backend stand-in failed to start: " + e, e); }
    }
    public int port() { return http.getAddress().getPort(); }
    /** The base URL the app is pointed at (its host name maps to 127.0.0.1). */
    public String url() { return "http://sw-backend.test:" + port() + "/"; }
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (var s = Files.list(media)) { s.forEach(f -> f.toFile().delete()); } catch (IOException ignored) {}
        media.toFile().delete();
    }
    /** Replaces the /app-config answer (a test can set maintenance, paid features, ...). */
    public void config(JSONObject c) { config = c; }
    public JSONObject config() { return config; }
    /** Replaces the /app-version table ({platform: {channel: {versionCode, versionName, url, notes}}}). */
    public void versions(JSONObject v) { versions = v; }
    /** The last code sent to this email (sign-up, reset or email change), or null. */
    public synchronized String lastCode(String email) { return lastCodes.get(norm(email)); }
    /** Marks an item (pack, skin or paid feature key) as bought by this account. Tests only. */
    public synchronized void grant(String email, String itemId) { grants.computeIfAbsent(norm(email), k -> new HashSet<>()).add(itemId); }
    public List<JSONObject> bugReports() { synchronized (bugReports) { return new ArrayList<>(bugReports); } }
    public List<JSONObject> tvReports() { synchronized (tvReports) { return new ArrayList<>(tvReports); } }
    /** Opens a computer TV page on the relay (as its browser would) and returns its pairing code. */
    public synchronized String rcPage(String name) { return openPage(name).code; }

    private synchronized Page openPage(String name) {
        Page p = new Page();
        p.secret = token(); p.name = name; p.seen = System.currentTimeMillis();
        do { p.code = String.format(Locale.ROOT, "%04d", RND.nextInt(10000)); } while (pageByCode(p.code) != null);
        pages.put(p.secret, p);
        return p;
    }
    /** Commands phones sent to the page with this code (oldest first). */
    public synchronized List<JSONObject> rcCommands(String code) { Page p = pageByCode(code); return p == null ? List.of() : new ArrayList<>(p.sent); }
    /** Sets what the page with this code is playing; the page counts as online. */
    public synchronized void rcState(String code, JSONObject state) { Page p = pageByCode(code); if (p != null) { p.state = state; p.seen = System.currentTimeMillis(); } }

    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on " + b.url() + " (127.0.0.1:" + b.port() + ")");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI u = ex.getRequestURI();
            String path = u.getPath();
            if (path.endsWith("/api.php")) {
                String raw = u.getRawQuery(), p = null;
                for (String kv : raw == null ? new String[0] : raw.split("&")) if (kv.startsWith("p=")) p = decode(kv.substring(2));
                if (p == null || !p.startsWith("/")) throw new Fail(404, "Not found");
                Req req = new Req(ex, ex.getRequestMethod(), p, raw);
                Object out = route(req);
                if (out instanceof byte[]) send(ex, 200, (String) ex.getAttribute("type"), (byte[]) out);
                else send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/")) {
                serveFile(ex, media.resolve(decode(path.substring(7)).replaceAll("[/\\\\]", "_")));
            } else if (path.startsWith("/download/") && path.endsWith(".apk")) {
                send(ex, 200, "application/vnd.android.package-archive", zip("AndroidManifest.xml", new byte[64], "classes.dex", new byte[128]));
            } else if (path.equals("/tv-list.m3u")) {
                send(ex, 200, "audio/x-mpegurl", m3u(Req.base(ex)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/") || path.endsWith(".html")) {
                String title = path.contains("privacy") ? "Privacy" : "SyncWave";
                send(ex, 200, "text/html; charset=utf-8", ("<!doctype html><title>" + title + "</title><h1>" + title
                        + "</h1><p>Stand-in page of the test backend.</p>").getBytes(StandardCharsets.UTF_8));
            } else throw new Fail(404, "Not found");
        } catch (Fail f) {
            send(ex, f.status, "application/json", ("{\"error\":" + JSONObject.quote(f.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ex.close();
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", ("{\"error\":" + JSONObject.quote("Server error: " + e) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        try { ex.getRequestBody().readAllBytes(); } catch (IOException ignored) {}
        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { if (!"HEAD".equals(ex.getRequestMethod())) o.write(body); }
    }

    /** Serves a media file with Range support (206 / 416), as the app's players ask. */
    private void serveFile(HttpExchange ex, Path f) throws IOException {
        if (!Files.isRegularFile(f)) throw new Fail(404, "Not found");
        long total = Files.size(f), start = 0, end = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            String r = range.substring(6).split(",")[0].trim();
            int dash = r.indexOf('-');
            try {
                if (dash == 0) start = Math.max(0, total - Long.parseLong(r.substring(1)));
                else { start = Long.parseLong(r.substring(0, dash)); if (dash < r.length() - 1) end = Math.min(end, Long.parseLong(r.substring(dash + 1))); }
                partial = true;
            } catch (NumberFormatException ignored) {}
            if (partial && (start >= total || start > end)) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
        }
        long len = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", mime(f.getFileName().toString()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (partial) ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : len);
        try (OutputStream o = ex.getResponseBody(); RandomAccessFile raf = new RandomAccessFile(f.toFile(), "r")) {
            if (head) return;
            raf.seek(start);
            byte[] buf = new byte[65536];
            for (long left = len; left > 0; ) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                o.write(buf, 0, n);
                left -= n;
            }
        }
    }

    // ---- routing ----

    private Object route(Req req) throws Exception {
        String p = req.path, m = req.method;
        switch (m + " " + p) {
            case "GET /app-config": return withBase(ownedFeatures(new JSONObject(config.toString()), account(req)), req.base);
            case "GET /app-version": {
                JSONObject plat = versions.optJSONObject(req.arg("platform") == null ? "phone" : req.arg("platform"));
                if (plat == null) plat = versions.optJSONObject("phone");
                JSONObject v = plat == null ? null : plat.optJSONObject(req.arg("channel") == null ? "stable" : req.arg("channel"));
                if (v == null && plat != null) v = plat.optJSONObject("stable");
                return v == null ? new JSONObject().put("versionCode", 0).put("versionName", "") : v;
            }
            case "POST /bug-report": {
                JSONObject b = req.json();
                b.put("_device", req.device()).put("_at", (long) now());
                bugReports.add(b);
                return new JSONObject().put("ok", true).put("id", bugReports.size());
            }
            case "GET /config": return new JSONObject().put("offline", false).put("maxUploadMb", MAX_UPLOAD >> 20).put("jamendo", true).put("youtubeApi", false);
            case "POST /rooms": return rooms.create(req);
            case "GET /rooms": return rooms.list(req.arg("ids"));
            case "GET /public-rooms": return rooms.publicRooms();
            case "GET /inspect": return new JSONObject().put("kind", inspect(req.arg("url")));
            case "GET /podcast": return podcast(req);
            case "GET /samples": return store(req, packs, "packs");
            case "GET /skins": return store(req, skins, "skins");
            case "POST /samples": return share(req, packs);
            case "POST /skins": return share(req, skins);
            case "GET /tv/catalog": {
                if (req.arg("stamp") != null && req.arg("stamp").equals(String.valueOf(tv.optLong("stamp")))) return new JSONObject().put("unchanged", true);
                return tvCatalog(req.base, req.header("x-country"));
            }
            case "GET /tv/epg": {
                String ids = req.arg("ids") == null ? "" : req.arg("ids");
                JSONArray all = new JSONArray();
                for (String id : ids.split(",")) { JSONArray a = guide(id.trim()); for (int i = 0; i < a.length(); i++) all.put(a.get(i)); }
                return new JSONObject().put(ids, all);
            }
            case "POST /tv/report": case "POST /tv/play": {
                JSONObject b = req.json().put("_kind", p.substring(4)).put("_device", req.device());
                tvReports.add(b);
                return new JSONObject().put("ok", true);
            }
            default: break;
        }
        if (p.startsWith("/rooms/")) return rooms.route(req, p);
        if (p.startsWith("/auth/") || p.equals("/me") || p.startsWith("/me/")) { synchronized (this) { return account(req, p, m); } }
        if (p.startsWith("/search/") && m.equals("GET")) return search(req, p.substring(8));
        if (p.startsWith("/archive/") && m.equals("GET")) return archive(req, decode(p.substring(9)));
        if (p.startsWith("/tv/epg/") && m.equals("GET")) return guide(decode(p.substring(8)));
        if (p.startsWith("/samples/") || p.startsWith("/skins/")) return storeFile(req, p, m);
        if (p.startsWith("/rc/") && m.equals("POST")) { synchronized (this) { return relay(req, p.substring(4)); } }
        throw new Fail(404, "Not found");
    }

    // ---- accounts ----

    private synchronized JSONObject account(Req req) {
        String t = req.bearer();
        return t == null || tokens.get(t) == null ? null : accounts.get(tokens.get(t));
    }

    private JSONObject user(JSONObject a) throws Exception {
        return new JSONObject().put("id", a.getString("id")).put("name", a.optString("name")).put("email", a.getString("email"))
                .put("phone", a.optString("phone")).put("picture", a.has("picture") ? a.get("picture") : JSONObject.NULL)
                .put("emailVerified", true).put("hasPassword", !a.optString("password").isEmpty())
                .put("google", a.optBoolean("google")).put("country", a.optString("country"))
                .put("complete", !a.optString("name").isEmpty());
    }

    private JSONObject signedIn(JSONObject a) throws Exception {
        String t = token();
        tokens.put(t, a.getString("email"));
        return new JSONObject().put("token", t).put("user", user(a));
    }

    private String sendCode(String purpose, String email) {
        String c = String.format(Locale.ROOT, "%06d", RND.nextInt(1_000_000));
        codes.put(purpose + ":" + email, c);
        lastCodes.put(email, c);
        return c;
    }

    private void checkCode(String purpose, String email, String code) {
        if (code == null || !code.trim().equals(codes.get(purpose + ":" + email))) throw new Fail(400, "That code isn't right");
        codes.remove(purpose + ":" + email);
    }

    private JSONObject byLogin(String login) {
        String l = norm(login);
        if (accounts.containsKey(l)) return accounts.get(l);
        for (JSONObject a : accounts.values()) if (!l.isEmpty() && l.equals(a.optString("phone").replaceAll("\\s", ""))) return a;
        return null;
    }

    private Object account(Req req, String p, String m) throws Exception {
        JSONObject b = p.equals("/me/picture") ? new JSONObject() : req.json(), auth = config.optJSONObject("auth") == null ? new JSONObject() : config.optJSONObject("auth");
        String email = norm(b.optString("email"));
        switch (p) {
            case "/auth/signup": {
                if (!auth.optBoolean("signupOpen", true)) throw new Fail(403, "New accounts can't be made right now");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Enter a valid email address");
                if (accounts.containsKey(email)) throw new Fail(409, "That email already has an account");
                if (b.optString("password").length() < 6) throw new Fail(400, "Use at least 6 characters for the password");
                signups.put(email, b);
                sendCode("signup", email);
                return new JSONObject().put("codeSent", true).put("email", email);
            }
            case "/auth/signup/verify": {
                JSONObject s = signups.get(email);
                if (s == null) throw new Fail(404, "Start the sign-up again");
                checkCode("signup", email, b.optString("code"));
                signups.remove(email);
                JSONObject a = new JSONObject().put("id", hex(8)).put("email", email).put("name", s.optString("name").trim())
                        .put("phone", s.optString("phone")).put("password", s.optString("password"));
                accounts.put(email, a);
                return signedIn(a);
            }
            case "/auth/login": {
                if (!auth.optBoolean("signinOpen", true)) throw new Fail(403, "Sign-in is closed right now");
                JSONObject a = byLogin(b.optString("login"));
                if (a == null || a.optString("password").isEmpty() || !a.optString("password").equals(b.optString("password")))
                    throw new Fail(401, "Wrong email or password");
                return signedIn(a);
            }
            case "/auth/google": {
                JSONObject claims = googleClaims(b.optString("idToken"));
                String e = norm(claims.optString("email"));
                if (!e.contains("@")) throw new Fail(401, "Google sign-in didn't work. Try again.");
                JSONObject a = accounts.get(e);
                if (a == null) accounts.put(e, a = new JSONObject().put("id", hex(8)).put("email", e).put("name", claims.optString("name")).put("phone", ""));
                a.put("google", true);
                if (!claims.optString("picture").isEmpty() && !a.has("picture")) a.put("picture", claims.optString("picture"));
                return signedIn(a);
            }
            case "/auth/check": {
                JSONObject taken = new JSONObject();
                if (!email.isEmpty() && accounts.containsKey(email)) taken.put("email", "That email already has an account");
                String ph = b.optString("phone").replaceAll("\\s", "");
                if (!ph.isEmpty() && byLogin(ph) != null) taken.put("phone", "That phone number already has an account");
                return new JSONObject().put("taken", taken);
            }
            case "/auth/reset":
                if (accounts.containsKey(email)) sendCode("reset", email);
                return new JSONObject().put("ok", true);
            case "/auth/reset/verify": {
                JSONObject a = accounts.get(email);
                if (a == null) throw new Fail(404, "No account uses that email");
                if (b.optString("password").length() < 6) throw new Fail(400, "Use at least 6 characters for the password");
                checkCode("reset", email, b.optString("code"));
                a.put("password", b.optString("password"));
                return signedIn(a);
            }
            case "/auth/logout":
                if (req.bearer() != null) tokens.remove(req.bearer());
                return new JSONObject().put("ok", true);
            default: break;
        }
        JSONObject a = account(req);
        if (a == null) throw new Fail(401, "Please sign in again");
        switch (m + " " + p) {
            case "GET /me": return user(a);
            case "POST /me": {
                if (b.has("password")) {
                    if (!a.optString("password").isEmpty() && !a.optString("password").equals(b.optString("currentPassword")))
                        throw new Fail(403, "Your current password is wrong");
                    if (b.optString("password").length() < 6) throw new Fail(400, "Use at least 6 characters for the password");
                    a.put("password", b.optString("password"));
                }
                for (String k : new String[]{"name", "phone", "country"}) if (b.has(k)) a.put(k, b.optString(k).trim());
                return user(a);
            }
            case "POST /me/email": {
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(400, "Enter a valid email address");
                if (accounts.containsKey(email)) throw new Fail(409, "That email already has an account");
                sendCode("email", email);
                return new JSONObject().put("codeSent", true);
            }
            case "POST /me/email/verify": {
                checkCode("email", email, b.optString("code"));
                String old = a.getString("email");
                accounts.remove(old);
                accounts.put(email, a.put("email", email));
                tokens.replaceAll((t, e) -> e.equals(old) ? email : e);
                Set<String> g = grants.remove(old);
                if (g != null) grants.put(email, g);
                return user(a);
            }
            case "POST /me/picture": {
                byte[] img = multipartFile(req);
                if (img.length == 0) throw new Fail(400, "The picture arrived empty");
                String f = "pic-" + hex(8) + ".jpg";
                Files.write(media.resolve(f), img);
                a.put("picture", req.base + "media/" + f);
                return user(a);
            }
            case "GET /me/prefs":
                return new JSONObject().put("prefs", a.optJSONObject("prefs") == null ? new JSONObject() : a.optJSONObject("prefs")).put("updatedAt", a.optLong("prefsAt"));
            case "POST /me/prefs": {
                long at = b.optLong("updatedAt");
                boolean conflict = a.optLong("prefsAt") > at;
                if (!conflict) a.put("prefs", b.optJSONObject("prefs") == null ? new JSONObject() : b.optJSONObject("prefs")).put("prefsAt", at);
                return new JSONObject().put("conflict", conflict).put("prefs", a.optJSONObject("prefs") == null ? new JSONObject() : a.optJSONObject("prefs"))
                        .put("updatedAt", a.optLong("prefsAt"));
            }
            case "POST /me/delete": {
                if (!"DELETE".equals(b.optString("confirm"))) throw new Fail(400, "Type DELETE to confirm");
                if (!a.optString("password").isEmpty() && !a.optString("password").equals(b.optString("password"))) throw new Fail(403, "Wrong password");
                String e = a.getString("email");
                accounts.remove(e);
                tokens.values().removeIf(e::equals);
                grants.remove(e);
                return new JSONObject().put("ok", true);
            }
            default: throw new Fail(404, "Not found");
        }
    }

    /** A Google id token's claims: the JWT payload when it has one, else the token text as email. */
    private static JSONObject googleClaims(String idToken) {
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
        if (parts.length == 3) {
            try { return new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)); } catch (Exception ignored) {}
        }
        JSONObject o = new JSONObject();
        try { if (idToken != null && idToken.contains("@")) o.put("email", idToken.trim()); } catch (Exception ignored) {}
        return o;
    }

    /** The first file part of a multipart/form-data body. */
    private static byte[] multipartFile(Req req) throws IOException {
        String ct = req.header("Content-Type");
        int bi = ct == null ? -1 : ct.indexOf("boundary=");
        if (bi < 0) throw new Fail(400, "Send the picture as multipart/form-data");
        byte[] body = req.bytes(), sep = ("\r\n--" + ct.substring(bi + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (start < 0) return new byte[0];
        start += 4;
        int end = indexOf(body, sep, start);
        return java.util.Arrays.copyOfRange(body, start, end < 0 ? body.length : end);
    }

    private static int indexOf(byte[] a, byte[] n, int from) {
        outer:
        for (int i = from; i <= a.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (a[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Fills "owned" in access.features / access.skins rules from the caller's purchases. */
    private JSONObject ownedFeatures(JSONObject cfg, JSONObject acct) throws Exception {
        JSONObject access = cfg.optJSONObject("access");
        for (String sec : new String[]{"features", "skins"}) {
            JSONObject rules = access == null ? null : access.optJSONObject(sec);
            for (Iterator<String> it = rules == null ? Collections.emptyIterator() : rules.keys(); it.hasNext(); ) {
                String k = it.next();
                JSONObject r = rules.optJSONObject(k);
                if (r != null && ("paid".equals(r.optString("mode")) || r.optBoolean("paid"))) r.put("owned", owns(acct, k));
            }
        }
        return cfg;
    }

    private synchronized boolean owns(JSONObject acct, String id) throws Exception {
        return acct != null && grants.getOrDefault(acct.getString("email"), Set.of()).contains(id);
    }

    // ---- search and catalogue (answers from the tones this server holds) ----

    private JSONObject hit(JSONObject t, String source, String base) throws Exception {
        return new JSONObject().put("kind", "audio").put("source", source).put("title", t.getString("title"))
                .put("artist", t.optString("artist")).put("url", base + "media/" + t.getString("id") + ".wav")
                .put("duration", t.optDouble("seconds", 30)).put("image", JSONObject.NULL).put("id", t.getString("id"));
    }

    private JSONArray search(Req req, String provider) throws Exception {
        if (!List.of("youtube", "audius", "jamendo", "archive").contains(provider)) throw new Fail(404, "Unknown search");
        String q = req.arg("q") == null ? "" : req.arg("q").toLowerCase(Locale.ROOT).trim();
        JSONArray out = new JSONArray();
        if (provider.equals("archive")) {
            JSONArray as = catalogue.getJSONArray("archives");
            for (int i = 0; i < as.length(); i++) {
                JSONObject a = as.getJSONObject(i);
                if ((a.optString("title") + " " + a.optString("artist")).toLowerCase(Locale.ROOT).contains(q))
                    out.put(new JSONObject().put("kind", "archive-item").put("source", "archive").put("id", a.getString("id"))
                            .put("title", a.optString("title")).put("artist", a.optString("artist")).put("image", JSONObject.NULL));
            }
            return out;
        }
        JSONArray ts = catalogue.getJSONArray("tracks");
        for (int i = 0; i < ts.length(); i++) {
            JSONObject t = ts.getJSONObject(i);
            if ((t.optString("title") + " " + t.optString("artist")).toLowerCase(Locale.ROOT).contains(q)) out.put(hit(t, provider, req.base));
        }
        return out;
    }

    private JSONObject archive(Req req, String id) throws Exception {
        JSONArray as = catalogue.getJSONArray("archives"), ts = catalogue.getJSONArray("tracks");
        for (int i = 0; i < as.length(); i++) {
            if (!as.getJSONObject(i).getString("id").equals(id)) continue;
            JSONArray files = new JSONArray();
            for (int j = 0; j < ts.length(); j++) if (id.equals(ts.getJSONObject(j).optString("archive"))) files.put(hit(ts.getJSONObject(j), "archive", req.base));
            return new JSONObject().put("id", id).put("title", as.getJSONObject(i).optString("title")).put("files", files);
        }
        throw new Fail(404, "That item isn't on the archive");
    }

    private String inspect(String url) throws Exception {
        if (url == null || !url.matches("(?i)^https?://.+")) throw new Fail(400, "That doesn't look like a link");
        if (youtubeId(url) != null) return "youtube";
        if (url.contains("spotify.com/")) return "spotify";
        JSONArray ps = catalogue.getJSONArray("podcasts");
        for (int i = 0; i < ps.length(); i++) if (url.endsWith(ps.getJSONObject(i).getString("feed"))) return "podcast";
        if (url.matches("(?i).*\\.(rss|xml)([?#].*)?$") || url.contains("/feed")) return "podcast";
        return url.matches("(?i).*\\.(mp3|m4a|aac|ogg|opus|flac|wav|webm)([?#].*)?$") ? "audio" : "link";
    }

    private JSONObject podcast(Req req) throws Exception {
        String url = req.arg("url") == null ? "" : req.arg("url");
        JSONArray ps = catalogue.getJSONArray("podcasts"), ts = catalogue.getJSONArray("tracks");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject pc = ps.getJSONObject(i);
            if (!url.endsWith(pc.getString("feed"))) continue;
            JSONArray eps = new JSONArray();
            for (int j = 0; j < ts.length(); j++) if (pc.getString("id").equals(ts.getJSONObject(j).optString("podcast"))) eps.put(hit(ts.getJSONObject(j), "podcast", req.base));
            return new JSONObject().put("show", pc.optString("show")).put("episodes", eps);
        }
        throw new Fail(404, "Couldn't read that podcast feed");
    }

    /** A media file of this server named by an absolute link, or null. */
    Path ownMedia(String url) {
        Matcher m = Pattern.compile("^https?://[^/]+:" + port() + "/media/([^/?#]+)").matcher(url);
        if (!m.find()) return null;
        Path f = media.resolve(decode(m.group(1)));
        return Files.isRegularFile(f) ? f : null;
    }

    /** Stores a room upload as media/<hex>.<ext> and makes its track. */
    Rooms.Track upload(Req req, Rooms.Room room) throws Exception {
        String len = req.header("Content-Length");
        if (len != null && Long.parseLong(len) > MAX_UPLOAD) throw new Fail(413, "Files are limited to " + (MAX_UPLOAD >> 20) + " MB");
        String name = req.header("x-filename") == null ? "upload" : decode(req.header("x-filename"));
        Matcher m = Pattern.compile("\\.(mp3|m4a|aac|3gp|3ga|ogg|oga|opus|flac|wav|webm|mp4|m4v)$").matcher(name.toLowerCase(Locale.ROOT));
        if (!m.find()) throw new Fail(415, "Unsupported file type. Use mp3, mp4, m4a, aac, 3gp, ogg, opus, flac, wav or webm.");
        Path f = media.resolve(hex(12) + "." + m.group(1));
        long n;
        n = Files.copy(req.ex.getRequestBody(), f);
        if (n == 0) { Files.delete(f); throw new Fail(400, "The upload arrived empty"); }
        Rooms.Track t = room.newTrack(name.replaceAll("\\.[^.]+$", ""), "media/" + f.getFileName(), req.name());
        t.size = n;
        t.duration = wavSeconds(f);
        return t;
    }

    // ---- store: packs and skins ----

    private JSONObject item(List<JSONObject> list, String id) {
        synchronized (list) { for (JSONObject o : list) if (o.optString("id").equals(id)) return o; }
        return null;
    }

    private boolean visible(JSONObject it, Req req, JSONObject acct) {
        if (!"pending".equals(it.optString("status"))) return true;
        return req.device().equals(it.optString("_device")) || (acct != null && acct.optString("email").equals(it.optString("_email")));
    }

    private JSONObject store(Req req, List<JSONObject> list, String key) throws Exception {
        JSONObject acct = account(req);
        JSONArray out = new JSONArray();
        synchronized (list) {
            for (JSONObject it : list) {
                if (!visible(it, req, acct)) continue;
                JSONObject o = withBase(new JSONObject(it.toString()), req.base);
                o.remove("_device");
                o.remove("_email");
                boolean paid = o.optBoolean("paid");
                o.put("owned", !paid || owns(acct, o.getString("id")));
                if (!o.has("priceLabel")) o.put("priceLabel", paid ? String.format(Locale.US, "$%.2f", o.optDouble("price")) : "Free");
                if (!o.has("status")) o.put("status", "ready");
                if (!o.has("version")) o.put("version", 1);
                o.put("cover", JSONObject.NULL);
                if (key.equals("skins")) o.put("file", req.base + "api.php?p=" + enc("/skins/" + o.getString("id") + "/file")).put("size", 4096);
                JSONArray pads = o.optJSONArray("pads");
                for (int i = 0; pads != null && i < pads.length(); i++) pads.getJSONObject(i).put("url", req.base + "api.php?p=" + enc("/samples/" + o.getString("id") + "/pads/" + i));
                if (pads != null) o.put("size", pads.length() * 48_000L);
                out.put(o);
            }
        }
        return new JSONObject().put(key, out).put("removed", removed);
    }

    /** GET pad sounds and skin files (403 for paid items not bought); POST a shared pack's sounds. */
    private Object storeFile(Req req, String p, String m) throws Exception {
        String[] s = p.substring(1).split("/");
        boolean pack = s[0].equals("samples");
        JSONObject it = item(pack ? packs : skins, s.length > 1 ? decode(s[1]) : "");
        JSONObject acct = account(req);
        if (it == null || !visible(it, req, acct)) throw new Fail(404, "That item isn't in the store");
        if (pack && s.length == 4 && s[2].equals("pads")) {
            int n = num(s[3]);
            JSONArray pads = it.optJSONArray("pads");
            if (pads == null || n < 0 || n >= pads.length()) throw new Fail(404, "No such pad");
            Path own = media.resolve("pad-" + it.getString("id").replaceAll("\\W", "_") + "-" + n + ".wav");
            if (m.equals("POST")) {
                if (!req.device().equals(it.optString("_device"))) throw new Fail(403, "Only the uploader can add sounds to this pack");
                Files.write(own, req.bytes());
                return new JSONObject().put("ok", true).put("size", Files.size(own));
            }
            if (it.optBoolean("paid") && !owns(acct, it.getString("id"))) throw new Fail(403, "Buy this pack first");
            req.ex.setAttribute("type", "audio/wav");
            if (Files.isRegularFile(own)) return Files.readAllBytes(own);
            JSONObject pad = pads.getJSONObject(n);
            double beat = 60.0 / Math.max(40, pad.optDouble("bpm", 120));
            return pad.optInt("mode") == 1 ? wav(220 + 55 * n, 4 * beat, beat) : wav(110 + 110 * n, 0.5, 0);
        }
        if (!pack && s.length == 3 && s[2].equals("file") && m.equals("GET")) {
            if (it.optBoolean("paid") && !owns(acct, it.getString("id"))) throw new Fail(403, "Buy this skin first");
            req.ex.setAttribute("type", "application/zip");
            if (it.has("_file")) return Files.readAllBytes(media.resolve(it.getString("_file")));
            return zip("skin.json", new JSONObject().put("name", it.optString("name")).put("id", it.getString("id")).put("version", it.optInt("version", 1))
                    .toString().getBytes(StandardCharsets.UTF_8), "background.png", png(it.optString("id").hashCode()));
        }
        throw new Fail(404, "Not found");
    }

    /** A shared pack (JSON with pads, then its sounds posted one by one) or skin (raw zip, ?name=); listed as pending. */
    private JSONObject share(Req req, List<JSONObject> list) throws Exception {
        JSONObject acct = account(req), it;
        String id = (list == packs ? "p-" : "s-") + hex(5);
        if (list == packs) {
            JSONObject b = req.json();
            if (b.optString("name").trim().isEmpty()) throw new Fail(400, "Name the pack");
            JSONArray pads = b.optJSONArray("pads");
            if (pads == null || pads.length() == 0) throw new Fail(400, "The pack has no sounds");
            it = new JSONObject(b.toString());
        } else {
            byte[] zip = req.bytes();
            if (zip.length < 4 || zip[0] != 'P' || zip[1] != 'K') throw new Fail(400, "It isn't a skin file");
            Files.write(media.resolve(id + ".swskin"), zip);
            it = new JSONObject().put("name", req.arg("name") == null ? "Shared skin" : req.arg("name")).put("_file", id + ".swskin").put("size", zip.length);
        }
        it.put("id", id).put("status", "pending").put("paid", false).put("version", 1).put("downloads", 0)
                .put("author", it.optString("author", req.name())).put("_device", req.device());
        if (acct != null) it.put("_email", acct.getString("email"));
        synchronized (list) { list.add(it); }
        return new JSONObject().put("id", id).put("status", "pending");
    }

    // ---- Live TV ----

    private JSONObject tvCatalog(String base, String cc) throws Exception {
        JSONObject o = withBase(new JSONObject(tv.toString()), base);
        if (cc != null && !cc.isEmpty()) o.put("home", cc.toLowerCase(Locale.ROOT));
        JSONArray chs = o.getJSONArray("channels");
        for (int i = 0; i < chs.length(); i++) {
            JSONObject c = chs.getJSONObject(i);
            c.remove("hz");
            c.remove("seconds");
            c.put("s", "ok").put("u", new JSONArray().put(new JSONObject().put("u", base + "media/tv-" + c.getInt("i") + ".wav")));
        }
        return o;
    }

    /** Half-hour slots around now, cycling the titles data/tv-epg.json gives for this guide id. */
    private JSONArray guide(String id) throws Exception {
        JSONArray titles = epg.optJSONArray(id), out = new JSONArray();
        if (titles == null || titles.length() == 0) return out;
        long slot = 1800, first = System.currentTimeMillis() / 1000 / slot * slot - slot;
        for (int i = 0; i < 6; i++) {
            long start = first + i * slot, k = start / slot;
            out.put(new JSONObject().put("id", id).put("start", start).put("stop", start + slot)
                    .put("title", titles.optString((int) (k % titles.length()))).put("desc", "Stand-in guide entry"));
        }
        return out;
    }

    private String m3u(String base) throws Exception {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        JSONArray chs = tv.getJSONArray("channels");
        for (int i = 0; i < chs.length(); i++) {
            JSONObject c = chs.getJSONObject(i);
            sb.append("#EXTINF:-1 tvg-id=\"").append(c.optString("e")).append("\" tvg-country=\"").append(c.optString("c"))
                    .append("\" group-title=\"").append(c.optString("g")).append("\",").append(c.optString("n")).append('\n')
                    .append(base).append("media/tv-").append(c.getInt("i")).append(".wav\n");
        }
        return sb.toString();
    }

    // ---- relay for a computer's TV page (/rc/*) ----

    private Page pageByCode(String code) { for (Page p : pages.values()) if (p.code != null && p.code.equals(code)) return p; return null; }

    private Page pageByToken(String token) {
        for (Page p : pages.values()) if (token != null && p.tokens.contains(token)) return p;
        throw new Fail(403, "Not paired. Pair again with the code on the computer.");
    }

    private Object relay(Req req, String what) throws Exception {
        JSONObject b = req.json();
        boolean online;
        switch (what) {
            case "open": { Page p = openPage(b.optString("name", "Computer")); return new JSONObject().put("code", p.code).put("page", p.secret); }
            case "poll": {
                Page p = pages.get(b.optString("page"));
                if (p == null) throw new Fail(404, "Open the page again");
                p.seen = System.currentTimeMillis();
                if (b.optJSONObject("state") != null) p.state = b.optJSONObject("state");
                JSONArray cmds = new JSONArray();
                for (JSONObject c : p.cmds) cmds.put(c);
                p.cmds.clear();
                return new JSONObject().put("cmds", cmds).put("paired", !p.tokens.isEmpty()).put("code", p.code);
            }
            case "pair": {
                Page p = pageByCode(b.optString("code").replaceAll("\\D", ""));
                if (p == null) throw new Fail(403, "That's not the code on the computer.");
                String t = token();
                p.tokens.add(t);
                return new JSONObject().put("token", t).put("name", p.name);
            }
            case "status": case "state": {
                Page p = pageByToken(b.optString("token"));
                online = System.currentTimeMillis() - p.seen < 10_000;
                return new JSONObject().put("ok", true).put("online", online).put("state", online ? p.state : new JSONObject());
            }
            case "send": {
                Page p = pageByToken(b.optString("token"));
                JSONObject cmd = b.optJSONObject("cmd");
                if (cmd == null) throw new Fail(400, "Missing command");
                p.cmds.add(cmd);
                p.sent.add(cmd);
                return new JSONObject().put("ok", true);
            }
            case "channels": pageByToken(b.optString("token")); return channels(b, req.base);
            default: throw new Fail(404, "Not found");
        }
    }

    /** The TV catalogue's channels in the /remote/channels reply shape, filtered and paged. */
    private JSONObject channels(JSONObject b, String base) throws Exception {
        JSONObject cat = tvCatalog(base, null);
        Map<String, String> groups = names(cat.getJSONArray("categories")), countries = names(cat.getJSONArray("countries")), langs = names(cat.getJSONArray("languages"));
        String g = b.optString("g"), c = b.optString("c"), lg = b.optString("lg"), q = b.optString("q").toLowerCase(Locale.ROOT);
        JSONArray all = cat.getJSONArray("channels"), page = new JSONArray();
        Map<String, Integer> gc = new LinkedHashMap<>(), cc = new LinkedHashMap<>(), lc = new LinkedHashMap<>();
        int total = 0, offset = Math.max(0, b.optInt("offset")), limit = Math.max(1, Math.min(100, b.optInt("limit", 40)));
        for (int i = 0; i < all.length(); i++) {
            JSONObject ch = all.getJSONObject(i);
            String grp = groups.getOrDefault(ch.optString("g"), ch.optString("g")), cn = countries.getOrDefault(ch.optString("c"), "");
            if (!c.isEmpty() && !c.equals(ch.optString("c"))) continue;
            if (!lg.isEmpty() && !ch.optString("lg").startsWith(lg)) continue;
            if (!q.isEmpty() && !(ch.optString("n") + " " + grp + " " + cn).toLowerCase(Locale.ROOT).contains(q)) continue;
            gc.merge(ch.optString("g"), 1, Integer::sum);
            cc.merge(ch.optString("c"), 1, Integer::sum);
            lc.merge(ch.optString("lg"), 1, Integer::sum);
            if (!g.isEmpty() && !g.equals(grp) && !g.equals(ch.optString("g"))) continue;
            if (total++ >= offset && page.length() < limit)
                page.put(new JSONObject().put("k", String.valueOf(ch.getInt("i"))).put("n", ch.optString("n")).put("g", grp)
                        .put("gid", ch.optString("g")).put("c", cn).put("l", ch.optString("l", "")));
        }
        JSONObject out = new JSONObject().put("ok", true).put("channels", page).put("total", total).put("offset", offset);
        if (b.optBoolean("facets") || b.optInt("facets") == 1)
            out.put("groups", facet(gc, groups, null)).put("countries", facet(cc, countries, cat.getJSONArray("countries"))).put("languages", facet(lc, langs, null));
        return out;
    }

    private static Map<String, String> names(JSONArray a) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < a.length(); i++) m.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i).optString("name"));
        return m;
    }

    private static JSONArray facet(Map<String, Integer> counts, Map<String, String> names, JSONArray src) throws Exception {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            JSONObject o = new JSONObject().put("id", e.getKey()).put("name", names.getOrDefault(e.getKey(), e.getKey())).put("count", e.getValue());
            for (int i = 0; src != null && i < src.length(); i++) if (src.getJSONObject(i).optString("id").equals(e.getKey())) o.put("flag", src.getJSONObject(i).optString("flag"));
            out.put(o);
        }
        return out;
    }

    // ---- helpers ----

    static double now() { return WALL0 + (System.nanoTime() - MONO0) / 1e6; }

    private Path findData() {
        String prop = System.getProperty("sw.backend.data");
        for (String d : new String[]{prop, "stubs/backend/data", "../stubs/backend/data", "main/stubs/backend/data"}) {
            if (d != null && Files.isRegularFile(Paths.get(d, "app-config.json"))) return Paths.get(d);
        }
        throw new IllegalStateException("stubs/backend/data not found (set -Dsw.backend.data)");
    }

    private JSONObject readJson(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(data.resolve(name)), StandardCharsets.UTF_8));
    }

    /** Replaces "{base}" in every string value with this server's base URL as the caller reached it. */
    private static JSONObject withBase(JSONObject o, String base) throws Exception {
        return new JSONObject(o.toString().replace("{base}", base.replace("/", "\\/")));
    }

    static String norm(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }
    static String decode(String s) { try { return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"); } catch (Exception e) { return s; } }
    static String enc(String s) { try { return java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20"); } catch (Exception e) { return s; } }
    static int num(String s) { try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new Fail(404, "Not found"); } }
    static String hex(int n) { StringBuilder sb = new StringBuilder(); for (int i = 0; i < n; i++) sb.append(String.format("%02x", RND.nextInt(256))); return sb.toString(); }
    static String token() { byte[] b = new byte[18]; RND.nextBytes(b); return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    static String code(int n) {
        String abc = "abcdefghjkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(abc.charAt(RND.nextInt(abc.length())));
        return sb.toString();
    }
    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return String.valueOf(s.hashCode()); }
    }
    static String youtubeId(String url) {
        Matcher m = Pattern.compile("(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/|live/)|youtu\\.be/)([A-Za-z0-9_-]{11})").matcher(url == null ? "" : url);
        return m.find() ? m.group(1) : null;
    }
    static String mime(String n) {
        n = n.toLowerCase(Locale.ROOT);
        return n.endsWith(".wav") ? "audio/wav" : n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".m4a") || n.endsWith(".aac") ? "audio/mp4"
                : n.endsWith(".ogg") || n.endsWith(".oga") ? "audio/ogg" : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    /** 16-bit mono 22050 Hz PCM WAV of a sine tone; with a beat > 0 it clicks on every beat (a loop). */
    static byte[] wav(double hz, double seconds, double beat) {
        int rate = 22050, n = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            double t = (double) i / rate, env = beat > 0 ? Math.exp(-8 * (t % beat)) : Math.min(1, Math.min(t, seconds - t) * 50);
            b.putShort((short) (Math.sin(2 * Math.PI * hz * t) * 12000 * env));
        }
        return b.array();
    }

    /** Seconds of a PCM WAV file from its header, or 0 when it isn't one. */
    static double wavSeconds(Path f) {
        try (RandomAccessFile r = new RandomAccessFile(f.toFile(), "r")) {
            byte[] h = new byte[44];
            if (r.read(h) < 44 || h[0] != 'R' || h[8] != 'W') return 0;
            ByteBuffer b = ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN);
            int byteRate = b.getInt(28);
            return byteRate > 0 ? (r.length() - 44) / (double) byteRate : 0;
        } catch (IOException e) { return 0; }
    }

    private static byte[] zip(Object... nameThenBytes) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(bo)) {
            for (int i = 0; i < nameThenBytes.length; i += 2) {
                z.putNextEntry(new java.util.zip.ZipEntry((String) nameThenBytes[i]));
                z.write((byte[]) nameThenBytes[i + 1]);
                z.closeEntry();
            }
        }
        return bo.toByteArray();
    }

    private static byte[] png(int seed) throws IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, (seed ^ (x * 0x0F0F0F + y * 0x101010)) & 0xFFFFFF);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }
}
