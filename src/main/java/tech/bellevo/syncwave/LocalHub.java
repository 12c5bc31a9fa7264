/*
 * Serves offline listening rooms over plain HTTP/1.1 to phones on the same network. start() binds
 * the first free port in PORTS. One pooled thread accepts connections, and each connection gets
 * its own thread that parses requests with readRequest and answers from serveMedia, serveWeb or
 * route. Room state lives in Room objects keyed by a six-character code, and every room handler
 * runs inside synchronized(room). Clients stay in step by polling: each poll refreshes presence
 * and runs the timing checks before replying. All times are milliseconds on now().
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offline room server.
 * It serves the web bundle copied into assets/web, the uploaded media and the
 * local room API on every network interface, so phones on the same LAN can join.
 */
final class LocalHub {

    private static final String TAG = "LocalHub";

    /** Default port. */
    static final int PORT = 8787;
    /** Ports tried in order when starting. */
    static final int[] PORTS = {8787, 8788, 8789};
    /** The port actually bound, usable from any thread after start(). */
    private static volatile int bound = PORT;

    /** Largest request body kept in memory. */
    private static final int MAX_JSON = 2 * 1024 * 1024;
    /** Largest file accepted as an upload. */
    private static final long MAX_UPLOAD = 2L * 1024 * 1024 * 1024; // 2 GB

    /** A device with no poll for this long is gone. */
    private static final long ONLINE_MS = 9_000;
    /** A room with nobody online for this long is dropped from memory. */
    private static final long ABANDON_MS = 30 * 60_000;
    /** Room size from which new devices may be refused on a slow network. */
    private static final int MAX_DEVICES = 16;
    /** Median round trip above which a full room takes nobody new. */
    private static final double BUSY_RTT_MS = 40;

    /** The group waits this long before a new song so everyone can load it. */
    private static final long LEAD_NEW = 2000;
    /** A seek needs no loading, so it gets a shorter countdown. */
    private static final long LEAD_SEEK = 1500;
    /** Gap after one song ends before the next starts when there is no crossfade. */
    private static final long AUTO_GAP = 200;
    /** How long before a song's end the next one gets scheduled. */
    private static final long PREROLL = 3500;
    /** How long a pending action is pushed back, and how late it may run before it is forced. */
    private static final long ACTION_POSTPONE = 1200;
    /** Upper bound on the extra lead added for the slowest device's audio latency. */
    private static final long PREP_EXTRA_MAX = 0;

    /** Speaker roles the host assigns. Fixed list so there's no way to store junk. */
    static final String[] ROLES = {"stereo", "mono", "left", "right", "center", "lfe", "surround-left", "surround-right", "rear-left", "rear-right"};

    /** Channel layout to its auto-assign order. */
    static final java.util.Map<String, String[]> LAYOUTS = new java.util.LinkedHashMap<>();

    static {
        // Each array is the round-robin order in which POST /devices-auto hands out roles. Every
        // name in them also appears in ROLES, so auto-assigned roles are values a device PATCH
        // would accept. The LinkedHashMap keeps the layouts in the order written here.
        LAYOUTS.put("2.0", new String[]{"left", "right"});
        LAYOUTS.put("2.1", new String[]{"left", "right", "lfe"});
        LAYOUTS.put("3.1", new String[]{"left", "right", "center", "lfe"});
        LAYOUTS.put("5.1", new String[]{"left", "right", "center", "lfe", "surround-left", "surround-right"});
        LAYOUTS.put("7.1", new String[]{"left", "right", "center", "lfe", "surround-left", "surround-right", "rear-left", "rear-right"});
    }

    /**
     * One hub per process: get() creates it lazily and peek() returns it, or null before the first
     * get(). Both lock on the class.
     */
    private static LocalHub instance;

    /**
     * One shared source for room codes, admin tokens, pending-action ids, stored file names and
     * shuffle picks.
     */
    private static final SecureRandom RND = new SecureRandom();

    /** Wall-clock captured once so now() never jumps when the user changes the time. */
    private static final long WALL0 = System.currentTimeMillis();
    /**
     * now() adds the nanoTime elapsed since this reading to WALL0. For example, 2500 ms after
     * class load now() returns WALL0 + 2500, whatever the system clock says by then.
     */
    private static final long MONO0 = System.nanoTime();

    public static synchronized LocalHub get(Context c) {
        // Keeps the application context rather than the caller's, so the hub does not hold on to a
        // shorter-lived context such as an activity.
        if (instance == null) instance = new LocalHub(c.getApplicationContext());
        return instance;
    }

    public static synchronized LocalHub peek() { return instance; }

    private final Context ctx;
    /**
     * Cleared by stop(). The accept loop and every connection loop test it before taking more
     * work, and isRunning() reports it.
     */
    private final AtomicBoolean run = new AtomicBoolean();
    private ServerSocket server;
    /**
     * A cached pool runs the accept loop plus one task per open connection, so its thread count
     * follows the number of live keep-alive connections.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private WifiManager.WifiLock wifiLock;

    /**
     * A concurrent map lets route, purgeAbandoned, discover and serveWeb read and remove rooms
     * without a hub-wide lock. Fields inside a Room are guarded by that Room's own monitor.
     */
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();

    /**
     * Hub-wide, not per room: every room's snapshot lists all playlists. Loops over it hold
     * synchronized(playlists), as a synchronizedList needs for iteration, while add and remove are
     * locked by the wrapper itself.
     */
    private final List<Playlist> playlists = Collections.synchronizedList(new ArrayList<>());

    /**
     * One counter feeds ids for queue items, tracks, suggestions and playlists across all rooms,
     * so no two of them share an id. That lets a playlist's tracks be registered in another room
     * under their existing ids.
     */
    private final AtomicInteger seq = new AtomicInteger(1);
    /**
     * Time of the last purge on the now() clock. Starting at 0 lets the first routed request
     * purge.
     */
    private long lastPurge;

    private LocalHub(Context c) { this.ctx = c; }

    private int nextId() { return seq.getAndIncrement(); }


    /**
     * Reports the port start() actually bound, which is PORT until then.
     */
    public static int port() { return bound; }

    public static String loopbackUrl() { return "http://127.0.0.1:" + bound + "/"; }

    /**
     * True only for the three ports start() may bind.
     */
    public static boolean isHubPort(int port) {
        for (int candidate : PORTS) if (candidate == port) return true;
        return false;
    }

    public static int portOf(String url) {
        Matcher m = Pattern.compile("^http://[^/]+:(\\d+)/").matcher(url == null ? "" : url);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    public static boolean isHubUrl(String url) { return url != null && url.startsWith("http://") && isHubPort(portOf(url)); }

    public static boolean isLoopbackHub(String url) {
        return url != null && url.startsWith("http://127.0.0.1:") && isHubPort(portOf(url));
    }



    /**
     * Created on every call if missing. Upload temp files are made in this same directory, which
     * is what lets upload() move them into place with a plain renameTo.
     */
    public File mediaDir() {
        File dir = new File(ctx.getFilesDir(), "lan-media");
        dir.mkdirs();
        return dir;
    }

    public boolean isRunning() { return run.get(); }

    public Room room(String id) { return rooms.get(id); }

    /**
     * Idempotent while running: the synchronized early return means createRoom can call it on
     * every room creation. On success the socket is listening, the Wi-Fi lock is held, bound names
     * the port and the accept loop is running.
     */
    public synchronized void start() throws IOException {
        if (run.get()) return;

        IOException last = null;
        // Ports are tried in order, and a failed bind closes its socket before the next try. If
        // 8787 is taken by another app, for example, the hub ends up on 8788.
        for (int tryPort : PORTS) {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            try {
                // An InetSocketAddress with only a port binds the wildcard address, so the server
                // answers on every interface, with a backlog of 64 pending connections.
                s.bind(new InetSocketAddress(tryPort), 64);
                server = s;
                wifiAwake(true);
                bound = tryPort;
                break;
            } catch (IOException e) {
                last = e;
                try {

                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only when all three binds failed. The last bind error is kept as the cause.
        if (server == null) {
            throw new IOException("Every local room port is busy. Close other SyncWave apps and try again.", last);
        }
        // run must be true before the accept loop starts, since acceptLoop leaves at once when it
        // reads false. The socket is passed in as a local, so the loop keeps using it even after
        // stop() nulls the field.
        run.set(true);
        ServerSocket s = server;
        pool.execute(() -> acceptLoop(s));

        Log.i(TAG, "listening on " + baseUrl());
    }

    /**
     * Closing the socket makes a blocked accept() throw, and acceptLoop then sees run false and
     * returns. Connections already open finish the request in hand and then leave their loop.
     * Rooms, media files and playlists stay in memory, so a later start() serves them again.
     */
    public synchronized void stop() {
        run.set(false);
        try {
            ServerSocket s = server;
            if (s != null) s.close();
        } catch (Exception ignored) {
        }
        server = null;
        wifiAwake(false);
    }

    /**
     * Exceptions while run is still true are dropped and the loop accepts again. TCP_NODELAY sends
     * each small JSON reply without waiting to coalesce packets.
     */
    void acceptLoop(ServerSocket s) {
        while (run.get()) {
            try {
                final Socket sock = s.accept();
                sock.setTcpNoDelay(true);
                pool.execute(() -> serve(sock));
            } catch (Exception e) {
                if (!run.get()) return;
            }
        }
    }

    /**
     * Holds a Wi-Fi lock while the server is up so the radio stays responsive to polls. Every
     * failure is swallowed, so start() and stop() never fail because of the lock.
     */
    private void wifiAwake(boolean on) {
        try {
            if (on) {
                if (wifiLock == null) {
                    WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wm == null) return;
                    // WIFI_MODE_FULL_LOW_LATENCY exists from API 29; older releases fall back to
                    // WIFI_MODE_FULL_HIGH_PERF.
                    int lockType = Build.VERSION.SDK_INT >= 29
                            ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                            : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                    wifiLock = wm.createWifiLock(lockType, "syncwave-hub");
                    // Not reference counted, so the isHeld checks make repeated acquires harmless
                    // and a single release frees the lock.
                    wifiLock.setReferenceCounted(false);
                }
                if (!wifiLock.isHeld()) wifiLock.acquire();
            } else if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Handles one keep-alive connection. Requests are read and answered one after another until
     * the client asks to close, sends something unreadable, stays silent for 20 seconds or stop()
     * clears run. The try-with-resources closes the socket on every exit.
     */
    void serve(Socket sock) {
        try (Socket s = sock) {
            s.setSoTimeout(20_000);
            BufferedInputStream in = new BufferedInputStream(s.getInputStream(), 16384);
            OutputStream out = s.getOutputStream();
            while (run.get()) {
                Req req;
                try {
                    req = readRequest(in);
                } catch (SocketTimeoutException e) {
                    return;
                } catch (IOException e) {
                    Log.w(TAG, "bad request: " + e.getMessage());
                    return;
                }
                if (req == null) return;
                // Connections stay open unless the client sends Connection: close, and the reply
                // echoes the choice.
                boolean keep = !"close".equalsIgnoreCase(req.hdr("connection"));
                try {
                    // CORS preflights get an empty 204; write adds the Access-Control headers to
                    // every reply.
                    if ("OPTIONS".equals(req.method)) {
                        write(out, 204, "text/plain", new byte[0], keep);
                    } else if (req.path.startsWith("/media/")) {
                        serveMedia(req, out, keep);
                    } else if ("GET".equals(req.method) && serveWeb(req, out, keep)) {
                        // Served from the bundled web assets.
                    } else {
                        // Anything not served as a file ends here: route returns a JSONObject or
                        // JSONArray, and toString gives the JSON text.
                        write(out, 200, "application/json", route(req).toString().getBytes(StandardCharsets.UTF_8), keep);
                    }
                } catch (HubException e) {
                    // Expected failures carry their own status and message. Any other exception
                    // becomes a 500 with the exception message, or a generic one when it has none.
                    write(out, e.status, "application/json", err(e.getMessage()), keep);
                } catch (Exception e) {
                    Log.w(TAG, "request failed: " + req.method + " " + req.path + req.apiPath, e);
                    write(out, 500, "application/json", err(e.getMessage() == null ? "Server error" : e.getMessage()), keep);
                } finally {
                    // An upload temp file still attached after handling is deleted here. upload()
                    // detaches the file it keeps by setting req.upload to null, so a stored track
                    // is not removed.
                    if (req.upload != null) req.upload.delete();
                }
                if (!keep) return;
            }
        } catch (Throwable e) {
            Log.w(TAG, "connection dropped", e);
        }
    }

    /**
     * One parsed request. Header names are stored lower-cased, so hdr takes lower-case names.
     */
    public static final class Req {
        /**
         * path is the request target without the query. apiPath is the key route switches on:
         * taken from the p parameter for api.php targets, from path otherwise, and left empty for
         * /media/ targets.
         */
        String method, path, query = "", apiPath = "";
        final Map<String, String> h = new HashMap<>();
        byte[] body = new byte[0];

        /**
         * Temp file in mediaDir holding an upload body; null for every other request.
         */
        File upload;

        /**
         * Declared Content-Length, replaced by the decoded total for chunked bodies.
         */
        long length;

        public String hdr(String name) { return h.get(name); }

        /**
         * The x-name header is URL-decoded, keeping the raw value if decoding fails, and then
         * trimmed. A missing or blank name becomes Device.
         */
        public String name() {
            String n = hdr("x-name");
            if (n != null) try { n = URLDecoder.decode(n, "UTF-8"); } catch (Exception ignored) {}
            return n == null || n.trim().isEmpty() ? "Device" : n.trim();
        }

        /**
         * Device id from x-device-id, cut to 64 characters. A missing header gives an empty
         * string, which handlers treat as no device.
         */
        public String device() { String d = hdr("x-device-id"); return d == null ? "" : d.substring(0, Math.min(64, d.length())); }

        public String admin() { return hdr("x-admin-token"); }

        public String arg(String k) { return param(query, k); }

        /**
         * An empty body and unparsable JSON both yield an empty object, so handlers read defaults
         * through optString and its siblings instead of failing.
         */
        public JSONObject json() {
            try { return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)); }
            catch (Exception e) { return new JSONObject(); }
        }
    }

    /**
     * Returns the URL-decoded value of the first pair whose raw key matches. A key with no '='
     * gives an empty string and an absent key gives null. For a=1&b=x%20y, asking for b returns x
     * y.
     */
    private static String param(String query, String key) {
        if (query == null || query.isEmpty()) return null;
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            if (!k.equals(key)) continue;
            String v = i < 0 ? "" : pair.substring(i + 1);
            try { v = URLDecoder.decode(v, "UTF-8"); } catch (Exception ignored) {}
            return v;
        }
        return null;
    }

    /**
     * Reads one request: the request line, the headers, then the body in one of three shapes. A
     * chunked body goes to memory or a temp file, a declared-length upload to a temp file, and any
     * other declared-length body to memory. Returns null at end of stream or when the request line
     * has fewer than two parts, which ends the connection.
     */
    private Req readRequest(InputStream in) throws IOException {
        // Blank lines before the request line are skipped.
        String first = readLine(in);
        while (first != null && first.isEmpty()) first = readLine(in);
        if (first == null) return null;
        String[] parts = first.split(" ");
        if (parts.length < 2) return null;
        Req r = new Req();
        // The method is upper-cased and may be replaced below by the _m query parameter.
        r.method = parts[0].toUpperCase(Locale.US);
        String target = parts[1];
        int q = target.indexOf('?');
        r.path = q < 0 ? target : target.substring(0, q);
        r.query = q < 0 ? "" : target.substring(q + 1);
        String line;
        int hdrs = 0;
        // Headers end at the first empty line. Names are trimmed and lower-cased, a repeated
        // header keeps its last value, lines without a colon are ignored, and more than 100
        // headers fail the request.
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            if (++hdrs > 100) throw new IOException("Too many headers");
            int colon = line.indexOf(':');
            if (colon > 0) r.h.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
        }
        String cl = r.hdr("content-length");

        // No Content-Length means an empty body unless the request is chunked.
        r.length = cl == null ? 0 : Long.parseLong(cl.trim());
        boolean chunked = r.hdr("transfer-encoding") != null
                && r.hdr("transfer-encoding").toLowerCase(Locale.US).contains("chunked");

        // A non-empty _m parameter overrides the request method, so a client limited to GET or
        // POST can reach PATCH or DELETE handlers, e.g. POST /rooms/x/devices/y?_m=PATCH.
        String asM = param(r.query, "_m");
        if (asM != null && !asM.isEmpty()) r.method = asM.toUpperCase(Locale.US);
        // Paths ending in api.php carry the API route in the p parameter, so
        // /api.php?p=/rooms/abc234/poll gives apiPath /rooms/abc234/poll.
        if (r.path.endsWith("api.php")) {
            String p = param(r.query, "p");
            r.apiPath = p == null ? "" : p;
        } else if (!r.path.startsWith("/media/")) {
            r.apiPath = r.path;
        }
        // Chunked bodies are decoded here, and the route picks the sink. A path ending in /upload
        // streams to a temp file under MAX_UPLOAD; anything else buffers in memory under MAX_JSON.
        if (chunked) {
            boolean toDisk = r.apiPath.endsWith("/upload");
            File tmp = toDisk ? File.createTempFile("upload", ".part", mediaDir()) : null;
            ByteArrayOutputStream bufStream = toDisk ? null : new ByteArrayOutputStream();
            long total = 0;
            try (OutputStream sink = toDisk ? new FileOutputStream(tmp) : bufStream) {
                while (true) {
                    String sizeLine = readLine(in);
                    if (sizeLine == null) throw new IOException("Upload cut short");
                    // Chunk extensions after ';' are dropped and the size is read as hex, so a
                    // size line of 1a;name=x means 26 bytes.
                    int semi = sizeLine.indexOf(';');
                    if (semi >= 0) sizeLine = sizeLine.substring(0, semi);
                    long chunk = Long.parseLong(sizeLine.trim(), 16);
                    // A zero-size chunk ends the body; trailer lines up to the blank line are read
                    // and discarded.
                    if (chunk == 0) {
                        String trailer;
                        while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {}
                        break;
                    }
                    total += chunk;
                    // The running total is checked before each chunk is copied, so an oversized
                    // chunked body fails without writing past the limit.
                    if (total > (toDisk ? MAX_UPLOAD : MAX_JSON)) throw new IOException("Body too large");
                    copy(in, sink, chunk);
                    // Consumes the CRLF that follows each chunk's data.
                    readLine(in);
                }
            } catch (IOException e) {
                // Any read failure removes the partial temp file before the error reaches serve,
                // which logs it and closes the connection.
                if (tmp != null) tmp.delete();
                throw e;
            }
            r.length = total;
            if (toDisk) {
                r.upload = tmp;
            } else {
                r.body = bufStream.toByteArray();
            }
        } else if (r.apiPath.endsWith("/upload") && r.length > 0) {
            if (r.length > MAX_UPLOAD) {
                drain(in, r.length);
                r.body = new byte[0];
                r.h.put("x-too-big", "1");
            } else {
                File tmp = File.createTempFile("upload", ".part", mediaDir());
                try (FileOutputStream sink = new FileOutputStream(tmp)) { copy(in, sink, r.length); }
                catch (IOException e) { tmp.delete(); throw e; }
                r.upload = tmp;
            }
        } else if (r.length > 0) {
            // A declared body over 2 MB is drained and then fails, which closes the connection.
            // Smaller ones are read fully, looping because one read may return fewer bytes than
            // asked.
            if (r.length > MAX_JSON) { drain(in, r.length); throw new IOException("Body too large"); }
            r.body = new byte[(int) r.length];
            int got = 0;
            while (got < r.body.length) {
                int n = in.read(r.body, got, r.body.length - got);
                if (n < 0) throw new IOException("Body cut short");
                got += n;
            }
        }
        return r;
    }

    /**
     * Copies exactly len bytes in 64 KB steps. An early end of stream throws, so a short body
     * never passes as complete.
     */
    private static void copy(InputStream in, OutputStream out, long len) throws IOException {
        byte[] buf = new byte[65536];
        long left = len;
        while (left > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, left));
            if (n < 0) throw new IOException("Upload cut short");
            out.write(buf, 0, n);
            left -= n;
        }
    }

    /**
     * Discards len bytes. When skip makes no progress a single read is tried, and end of stream
     * stops early instead of looping.
     */
    private static void drain(InputStream in, long len) throws IOException {
        long left = len;
        while (left > 0) { long n = in.skip(left); if (n <= 0) { if (in.read() < 0) break; n = 1; } left -= n; }
    }

    /**
     * Reads bytes up to LF, dropping CR, and decodes them as UTF-8. Returns null only when the
     * stream ended before any byte; an empty string means a blank line. Lines over 16 KB throw.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream(128);
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') b.write(c);
            if (b.size() > 16 * 1024) throw new IOException("Line too long");
        }
        if (c < 0 && b.size() == 0) return null;
        return b.toString("UTF-8");
    }

    /**
     * Carries the HTTP status that serve writes along with a JSON error body.
     */
    public static final class HubException extends Exception {
        final int status;
        public HubException(int status, String msg) { super(msg); this.status = status; }
    }

    /**
     * Host-only gate: throws 403 when the caller's token did not match the room's admin token.
     */
    private static void need(boolean admin) throws HubException {
        if (!admin) throw new HubException(403, "Only the session host can do that");
    }

    /**
     * JSONObject.quote escapes the message, so quotes or newlines in it still give valid JSON.
     */
    private static byte[] err(String msg) {
        return ("{\"error\":" + JSONObject.quote(msg) + "}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Dispatches API requests. Hub-level paths are answered here, and anything under /rooms/<code>
     * is handed to that room's route while holding the room's monitor. Unknown paths end as 404.
     */
    private Object route(Req req) throws IOException, JSONException, HubException {
        String path = req.apiPath, m = req.method;
        // Runs on every API request but purges at most once every 15 seconds.
        purgeAbandoned();

        // Client configuration: the hub always reports itself offline, gives its upload cap in MB
        // (2048) and lists every LAN origin it can be reached on.
        if (path.equals("/config") && m.equals("GET")) {
            JSONArray origins = new JSONArray();
            for (String o : lanOrigins()) origins.put(o);
            return new JSONObject()
                    .put("offline", true)
                    .put("maxUploadMb", MAX_UPLOAD / 1024 / 1024)
                    .put("jamendo", false)
                    .put("youtubeApi", false)
                    .put("lanOrigins", origins);
        }

        if (path.equals("/app-version") && m.equals("GET")) {
            return new JSONObject()
                    .put("versionCode", 0)
                    .put("versionName", AppUpdate.installedName(ctx));
        }

        // Lists the rooms other devices can find: only LAN-visible rooms with at least one device
        // online.
        if (path.equals("/discover") && m.equals("GET")) {
            JSONArray rooms = new JSONArray();
            for (Room room : this.rooms.values()) synchronized (room) {
                if (room.lanVisible && !room.online().isEmpty()) rooms.put(room.listRow());
            }

            String host = req.hdr("host");
            // The origin echoes the Host header the caller used. Loopback hosts are replaced by
            // baseUrl(), which gives the LAN address.
            String origin = host == null || host.startsWith("127.") || host.startsWith("localhost")
                    ? baseUrl() : "http://" + host + "/";
            return new JSONObject().put("service", "SyncWave").put("origin", origin)
                    .put("offline", true).put("rooms", rooms);
        }

        // Offline rooms are never public, so this list is always empty.
        if (path.equals("/public-rooms") && m.equals("GET")) {

            return new JSONArray();
        }

        // Routes that need internet content answer 503 with an explanation instead of 404.
        if (path.startsWith("/search/") || path.equals("/inspect")
                || path.equals("/podcast") || path.startsWith("/archive/")) {
            throw new HubException(503, "This is an offline room: there's no internet search. "
                    + "Add songs that are on a phone.");
        }

        if (path.equals("/rooms") && m.equals("POST")) {
            JSONObject b = req.json();
            // lanVisible defaults to true when the body omits it.
            return createRoom(b.optString("name"), b.optBoolean("lanVisible", true));
        }

        if (path.equals("/rooms") && m.equals("GET")) {
            JSONArray out = new JSONArray();
            // Looks up rooms by a comma-separated ids parameter, such as ids=abc234,xyz789.
            // Unknown ids are skipped, and a missing ids parameter gives an empty array.
            String want = req.arg("ids");
            if (want != null) {
                for (String id : want.split(",")) {
                    Room r = rooms.get(id.trim());
                    if (r == null) continue;
                    synchronized (r) { out.put(r.listRow()); }
                }
            }
            return out;
        }

        if (!path.startsWith("/rooms/")) throw new HubException(404, "Not found");
        // For /rooms/abc234/queue/17/move, p is [rooms, abc234, queue, 17, move] and rest is
        // /queue/17/move; Room.route uses both.
        String[] p = path.substring(1).split("/");
        Room room = rooms.get(p[1]);
        if (room == null) throw new HubException(404, "Session not found");
        String rest = path.substring(("/rooms/" + p[1]).length());
        // Every room operation holds the room's monitor, so polls and commands for one room run
        // one at a time while different rooms proceed in parallel.
        synchronized (room) { return room.route(this, req, m, rest, p); }
    }

    /**
     * Drops rooms whose devices have all been silent for ABANDON_MS, along with their uploaded
     * files.
     */
    private void purgeAbandoned() {
        long now = (long) now();
        // Throttles the scan to once per 15 seconds of now() time.
        if (now - lastPurge < 15_000) return;
        lastPurge = now;
        // Iterates a copy and checks each room under its own monitor, so rooms can be removed
        // during the loop.
        for (Room r : new ArrayList<>(rooms.values())) {
            boolean dead;
            synchronized (r) {
                dead = r.online().isEmpty() && now - r.lastPresence() > ABANDON_MS;
            }
            if (dead) {
                rooms.remove(r.id);
                r.deleteMedia(mediaDir());
                Log.i(TAG, "dropped abandoned room " + r.id);
            }
        }
    }

    /**
     * One listening session. Handlers, polls and snapshots run while holding this Room's monitor,
     * which serializes every change to the fields below.
     */
    public final class Room {
        final String id;
        String name, adminToken, ownerDevice;
        String layout = "2.0";

        boolean lanVisible = true;
        final long created = (long) now();

        /**
         * Every device that has ever polled, in join order, until it is kicked; online() filters
         * it by lastSeen.
         */
        final Map<String, Device> devices = new LinkedHashMap<>();
        final Map<Integer, Track> tracks = new HashMap<>();
        final List<QItem> queue = new ArrayList<>();
        final List<Sugg> suggestions = new ArrayList<>();

        /**
         * Play history as [sequence, trackId] pairs, parallel to playTimes. startItem appends to
         * both and trims both together to the last 80, so index i in one matches index i in the
         * other.
         */
        final List<int[]> plays = new ArrayList<>();

        final List<Long> playTimes = new ArrayList<>();

        /**
         * Per-device messages handed out by poll, pruned to the last two minutes on each postMsg.
         * msgSeq is the id the next message receives.
         */
        final List<Msg> msgs = new ArrayList<>();
        int msgSeq = 1;

        /**
         * Queue item id of the current song, or null when nothing is loaded.
         */
        Integer itemId;
        /**
         * Timing model: anchor is the now() time at which track position 0 would have played at
         * the current rate, and startAt is the time playback begins. pausedPos is the position
         * held while paused. posOf turns these into a position.
         */
        double anchor, startAt, pausedPos;
        boolean paused = true;
        /**
         * Time at which a requested pause takes effect; resolveTiming applies it and clears it.
         */
        Double pauseAt;
        /**
         * A timed track change waiting for devices to confirm with action-ready; advance creates
         * it and resolveTiming decides when it runs.
         */
        Pending pending;
        boolean shuffle;
        String repeat = "off";      // off, all, one
        String view = "cover";      // cover, viz
        String viz = "bars";
        boolean eqShared, orbit;
        double orbitSec = 8, orbitFlow = 1, xfade = 4, clip = 0;
        boolean drops, stream;
        JSONObject eq, mix;
        /**
         * Per-track cue points in seconds: in, out and drop, each clamped to at least 0. songIn
         * and songLen read them.
         */
        final java.util.Map<Integer, double[]> points = new java.util.LinkedHashMap<>(); // trackId -> [in, out, drop]
        boolean test;
        double rate = 1.0;
        /**
         * rev changes on any state change a client should redraw, syncVer when the playback
         * timeline moves, and resyncVer when the host asks all devices to resync.
         */
        int rev = 1, syncVer = 1, resyncVer;

        public Room(String id, String name, String adminToken) {
            this.id = id;
            this.name = name;
            this.adminToken = adminToken;
        }

        // Presence

        public List<Device> online() {
            // A device counts as online when it polled within the last ONLINE_MS. A poll at
            // t=100000 keeps it online until now() passes 109000.
            long cutoff = (long) now() - ONLINE_MS;
            List<Device> out = new ArrayList<>();
            for (Device d : devices.values()) if (d.lastSeen >= cutoff) out.add(d);
            return out;
        }

        /**
         * Host means a device whose last poll carried the admin token and which is still online.
         */
        public boolean hostOnline() {
            for (Device d : online()) if (d.host) return true;
            return false;
        }

        public String hostName() {
            for (Device d : online()) if (d.host) return d.name;
            return "";
        }

        /**
         * Latest poll time of any device, never earlier than the room's creation, so a room nobody
         * has joined ages from its creation time.
         */
        public long lastPresence() {
            long last = created;
            for (Device d : devices.values()) last = Math.max(last, d.lastSeen);

            return last;
        }

        /**
         * Deletes each uploaded file by its stored name. Link and YouTube tracks have no file and
         * are skipped.
         */
        public void deleteMedia(File dir) {
            for (Track t : tracks.values()) {
                if (t.file != null) new File(dir, t.file).delete();
            }
        }

        // Queue

        public QItem q(Integer qid) {
            // Linear scan by queue item id; a null id gives null.
            if (qid == null) return null;
            for (QItem i : queue) if (i.id == qid) return i;
            return null;
        }

        /**
         * Track of the current queue item, or null when there is no current item or its track is
         * unknown.
         */
        public Track cur() {
            QItem q = q(itemId);
            return q == null ? null : tracks.get(q.trackId);
        }

        /**
         * Queue order is the pos value, not list order. This returns a sorted copy so callers can
         * index neighbours without changing queue.
         */
        public List<QItem> sortedQueue() {
            List<QItem> s = new ArrayList<>(queue);
            Collections.sort(s, Room::compareByPos);
            return s;
        }

        static int compareByPos(QItem a, QItem b) { return Double.compare(a.pos, b.pos); }

        /** Pending requests first, then the newest first. */
        static int compareSuggestions(Sugg a, Sugg b) {
                // Pending suggestions sort before decided ones. Within a group the higher id,
                // which was created later, comes first.
                int ao = "pending".equals(a.status) ? 0 : 1, bo = "pending".equals(b.status) ? 0 : 1;
                return ao != bo ? ao - bo : b.id - a.id;
        }

        // Timing

        public double posOf(double at) {
            // While paused the stored position is returned. Otherwise the time elapsed since
            // anchor is scaled by rate, and times before startAt count as startAt, so the position
            // holds still during a countdown. With rate 1, startAt 10000 and anchor -20000,
            // posOf(9000) is 30 s and posOf(12000) is 32 s.
            if (paused) return pausedPos;
            return (Math.max(at, startAt) - anchor) / 1000.0 * rate;
        }

        /**
         * Keeps a position at 0 or above and, when the duration is known, at most 0.25 s before
         * the end: for a 180 s track, 200 becomes 179.75.
         */
        public double clampPos(double pos) {
            Track t = cur();
            double v = Math.max(0, pos);
            if (t != null && t.duration > 0) v = Math.min(v, Math.max(0, t.duration - 0.25));
            return v;
        }

        /**
         * Start position of a track in seconds: its in point, or, when drops is on and the drop
         * lies at least xfade after the in point, xfade seconds before the drop. With in 10, drop
         * 60 and xfade 4 the song starts at 56.
         */
        public double songIn(int tid) {
            double[] mk = points.get(tid);
            if (mk == null) return 0;
            double in = Math.max(0, mk[0]);
            if (drops && mk[2] > 0 && mk[2] - xfade >= in) return mk[2] - xfade;
            return in;
        }

        /**
         * End position used for auto-advance. It starts as the duration, is shortened to the out
         * point when that lies between 1 s and the duration, then to songIn + clip when clip is
         * set. Duration 240, out 200, in 56 and clip 60 give 116.
         */
        public double songLen(Track t, int tid) {
            double len = t.duration;
            double[] mk = points.get(tid);
            if (mk != null && mk[1] > 1 && mk[1] < len) len = mk[1];
            double in = songIn(tid);
            if (clip > 0 && in + clip < len) len = in + clip;
            return len;
        }

        // Scheduling

        public long prepLead(long base) {
            // Countdown before a start: base plus the worst reported audioLat (falling back to
            // lat) among online devices. That extra is clamped between 0 and PREP_EXTRA_MAX.
            double worst = 0;
            for (Device d : online()) {
                if (d.stats == null) continue;
                double o = d.stats.optDouble("audioLat", d.stats.optDouble("lat", 0));
                if (o > worst) worst = o;
            }
            return base + (long) Math.min(PREP_EXTRA_MAX, Math.max(0, worst));
        }

        /**
         * Median round trip from devices that report rtt. With an even count it takes the upper
         * middle value, so [10, 20, 30, 50] gives 30. No reports give 0, which never counts as
         * busy.
         */
        private double medianRtt(java.util.List<Device> in) {
            java.util.ArrayList<Double> r = new java.util.ArrayList<>();
            for (Device d : in) if (d.stats != null && !d.stats.isNull("rtt")) r.add(d.stats.optDouble("rtt", 0));
            if (r.isEmpty()) return 0;
            Collections.sort(r);
            return r.get(r.size() / 2);
        }

        /**
         * Makes a queue item current and starts it at at, or after the new-song lead when at is
         * null. The track must exist and be ready, otherwise 409. Speed resets to 1, and any
         * pending action or scheduled pause is dropped.
         */
        public void startItem(int qid, Double at) throws HubException {
            QItem q = q(qid);
            if (q == null) throw new HubException(404, "Queue item not found");
            Track t = tracks.get(q.trackId);
            if (t == null || !"ready".equals(t.status)) throw new HubException(409, "That track isn't ready");
            double start = at != null ? at : now() + prepLead(LEAD_NEW);
            itemId = qid;
            // anchor equals startAt, so the track starts from position 0. Callers that start
            // mid-track shift anchor back afterwards.
            anchor = start;
            startAt = start;
            rate = 1;
            paused = false;
            pausedPos = 0;
            pauseAt = null;
            pending = null;
            // A history entry and its time are appended together, and both are trimmed together
            // past 80.
            plays.add(new int[]{plays.size() + 1, t.id});
            playTimes.add((long) now());
            if (plays.size() > 80) {
                plays.remove(0);
                playTimes.remove(0);
            }

            // bump moves syncVer, so clients reload their timeline.
            bump();
        }

        /**
         * Adds a track to the queue and returns the new item id. With next or now and a current
         * item, the new pos lies halfway to the following item (current 2 and following 3 give
         * 2.5), or one past the current. Otherwise it goes one past the largest pos, so an empty
         * queue starts at 1.
         */
        public int enqueue(int trackId, String where, String addedBy) throws HubException {
            QItem cur = q(itemId);
            double pos;
            if (("next".equals(where) || "now".equals(where)) && cur != null) {
                QItem after = null;
                for (QItem q : sortedQueue()) if (q.pos > cur.pos) {
                    after = q;
                    break;
                }
                pos = after != null ? (cur.pos + after.pos) / 2 : cur.pos + 1;
            } else {
                double max = 0;
                for (QItem q : queue) max = Math.max(max, q.pos);
                pos = max + 1;
            }
            QItem qi = new QItem();
            qi.id = nextId();
            qi.trackId = trackId;
            qi.pos = pos;
            qi.addedBy = addedBy;
            queue.add(qi);
            rev++;
            Track t = tracks.get(trackId);
            // Starts the new item at once for now, or when nothing is loaded and playback is
            // paused, provided the track is ready.
            if (t != null && "ready".equals(t.status) && ("now".equals(where) || (paused && cur == null))) {
                startItem(qi.id, null);
            }
            return qi.id;
        }

        /**
         * Replaces any pending action and scheduled pause. A seek resumes at pos after the seek
         * lead; any other op starts the given item after the new-song lead.
         */
        public void schedule(String op, Double pos, Integer item, String label) throws HubException {
            pending = null;
            pauseAt = null;
            if ("seek".equals(op)) {
                resumeAt(pos == null ? 0 : pos, null);
            } else if (item != null) {
                startItem(item, null);
            }
        }

        /**
         * Restarts playback at pos seconds from at, or after the seek lead. anchor is placed so
         * posOf(startAt) returns pos: with pos 30, rate 1 and start 10000, anchor is -20000.
         */
        public void resumeAt(double pos, Double at) {
            double start = at != null ? at : now() + prepLead(LEAD_SEEK);
            startAt = start;
            anchor = start - pos * 1000.0 / rate;
            paused = false;
            pausedPos = pos;
            bump();
        }

        /**
         * Timeline changes move both counters; other edits move only rev.
         */
        public void bump() { syncVer++; rev++; }

        /**
         * NaN gives 1. Otherwise the rate is rounded to three decimals and held between 0.84 and
         * 1.16, so 0.98765 becomes 0.988 and 1.3 becomes 1.16.
         */
        public double clampRate(double v) {
            if (Double.isNaN(v)) return 1.0;
            return Math.max(0.84, Math.min(1.16, Math.round(v * 1000.0) / 1000.0));
        }

        /**
         * Called on each poll. When the current song nears its end, it prepares a pending next so
         * devices can load that item. When nothing follows, it pauses at position 0 once the full
         * duration has played. It does nothing while paused, with no current item, with a pending
         * action or with an unknown duration.
         */
        public void advance() {
            if (paused || itemId == null || pending != null) return;
            Track t = cur();
            if (t == null || t.duration <= 0) return;
            QItem q = q(itemId);
            double len = q != null ? songLen(t, q.trackId) : t.duration;
            double end = anchor + len * 1000.0 / rate;
            double now = now();

            // Waits until PREROLL plus the crossfade remain. For a 200 s song anchored at 0 with
            // xfade 4, the end is 200000 and scheduling begins at 192500.
            if (now < end - PREROLL - xfade * 1000) return;

            QItem next = nextItem(true);
            if (next != null) {
                Pending p = new Pending();
                p.id = hex(6);
                p.op = "next";
                p.itemId = next.id;
                p.label = "Next track";
                // The next start overlaps by the crossfade, or follows a 200 ms gap without one,
                // but is never sooner than 1.5 s from now. In the example above startAt is 196000.
                p.startAt = Math.max(xfade > 0 ? end - xfade * 1000 : end + AUTO_GAP, now + 1500);
                // The switch is applied 200 ms before the start, at least 120 ms from now and no
                // later than 350 ms before the current end. Here that is max(192620, min(199650,
                // 195800)) = 195800.
                p.applyAt = Math.max(now + 120, Math.min(end - 350, p.startAt - 200));
                // anchor puts position songIn at startAt, so a track with an in point starts there
                // instead of at 0.
                p.anchor = p.startAt - songIn(next.trackId) * 1000.0 / rate;
                // Tells clients the syncVer the room will have once this is applied; applyPending
                // raises syncVer to at least this value.
                p.syncVer = syncVer + 1;
                pending = p;
                bump();
            } else if (now >= anchor + t.duration * 1000.0 / rate) {
                paused = true;
                pausedPos = 0;
                rev++;
            }
        }

        /**
         * Applies a due pause and decides when the pending action runs. Devices that went offline
         * are dropped from the ready set. If not everyone is ready within 500 ms of applyAt, the
         * action is pushed to now + ACTION_POSTPONE once, with startAt and anchor shifted by the
         * same amount. It runs at applyAt when all online devices are ready, when at most one
         * device is online, or when it is ACTION_POSTPONE late.
         */
        public void resolveTiming() {
            double now = now();
            if (pauseAt != null && now >= pauseAt) {
                paused = true;
                pausedPos = clampPos(pausedPos);
                pauseAt = null;
                rev++;
            }
            Pending p = pending;
            if (p == null) return;
            Set<String> alive = new LinkedHashSet<>();
            for (Device d : online()) alive.add(d.id);
            p.ready.retainAll(alive);
            // An empty room never counts as all ready; the alive.size() <= 1 test below covers it.
            boolean all = !alive.isEmpty();
            int have = 0;
            for (String id : alive) if (p.ready.contains(id)) have++;
            all = all && have >= alive.size();

            // late uses applyAt as it stood before any postponement in this call.
            boolean late = now >= p.applyAt + ACTION_POSTPONE;

            // Only one postponement per action. With applyAt 195800, now 195400 and one device not
            // ready, applyAt moves to 196600 and startAt and anchor move 800 ms later.
            if (!all && !late && !p.postponed && now >= p.applyAt - 500) {
                p.postponed = true;
                double next = now + ACTION_POSTPONE;
                double shift = next - p.applyAt;
                p.applyAt = next;
                p.startAt += shift;
                p.anchor += shift;
                rev++;
            }
            if (now >= p.applyAt && (all || late || alive.size() <= 1)) applyPending();
        }

        /**
         * Runs the pending action now. A seek takes the precomputed start and anchor; other ops
         * start their item at the precomputed startAt. If the item vanished or is not ready, the
         * action is dropped and rev moves so clients drop it too.
         */
        public void applyPending() {
            Pending p = pending;
            if (p == null) return;
            pending = null;
            syncVer = Math.max(syncVer, p.syncVer);
            if ("seek".equals(p.op)) {
                startAt = p.startAt;
                anchor = p.anchor;
                paused = false;
                pausedPos = clampPos(p.pos == null ? 0 : p.pos);
                rev++;
            } else if (p.itemId != null) {
                try {
                    startItem(p.itemId, p.startAt);
                    // startItem sets anchor to startAt; subtracting songIn times 1000/rate makes
                    // posOf(startAt) equal songIn.
                    anchor = startAt - songIn(q(p.itemId).trackId) * 1000.0 / rate;
                } catch (HubException e) {
                    rev++;
                }
            }
        }

        /**
         * JSON form of the pending action, or JSON null. ready lists confirmed device ids, and
         * readyCount and onlineCount let clients show progress.
         */
        public Object pendingJson() throws JSONException {
            Pending p = pending;
            if (p == null) return JSONObject.NULL;
            JSONObject ready = new JSONObject();
            for (String id : p.ready) ready.put(id, true);
            return new JSONObject().put("id", p.id).put("op", p.op)
                    .put("applyAt", p.applyAt).put("pos", p.pos == null ? JSONObject.NULL : p.pos)
                    .put("itemId", p.itemId == null ? JSONObject.NULL : p.itemId)
                    .put("startAt", p.startAt).put("anchor", p.anchor).put("label", p.label)
                    .put("ready", ready).put("readyCount", p.ready.size())
                    .put("onlineCount", online().size()).put("syncVer", p.syncVer);
        }

        /**
         * Keys are track ids as strings, and values are [in, out, drop].
         */
        public JSONObject pointsJson() {
            JSONObject out = new JSONObject();
            try {
                for (Map.Entry<Integer, double[]> e : points.entrySet()) {
                    double[] mk = e.getValue();
                    out.put(String.valueOf(e.getKey()), new JSONArray().put(mk[0]).put(mk[1]).put(mk[2]));
                }
            } catch (Exception ignored) {}
            return out;
        }

        // Shared player

        public QItem neighbor(Integer fromItemId, int dir) {
            // Steps from an item in direction dir (+1 or -1) through the sorted queue, skipping
            // items whose track is missing or not ready. An unknown or null start gives the first
            // ready item going forward and null going back.
            List<QItem> order = sortedQueue();
            if (order.isEmpty()) return null;
            QItem cur = q(fromItemId);
            if (cur == null) return dir > 0 ? first(order) : null;
            int i = order.indexOf(cur);
            while ((i += dir) >= 0 && i < order.size()) {
                Track t = tracks.get(order.get(i).trackId);
                if (t != null && "ready".equals(t.status)) return order.get(i);
            }
            return null;
        }

        private QItem first(List<QItem> order) {
            for (QItem q : order) {
                Track t = tracks.get(q.trackId);
                if (t != null && "ready".equals(t.status)) return q;
            }
            return null;
        }

        /**
         * Chooses the next item. auto is true for automatic advance, where repeat one replays the
         * current item. Shuffle picks at random among all other items, falling back to the current
         * one when it is alone and repeat is on. Otherwise it takes the next ready item, wrapping
         * to the first ready one when repeat is all or one.
         */
        public QItem nextItem(boolean auto) {
            QItem cur = q(itemId);
            if (auto && cur != null && "one".equals(repeat)) return cur;
            if (shuffle) {
                List<QItem> rest = new ArrayList<>();
                for (QItem q : queue) if (cur == null || q.id != cur.id) rest.add(q);
                if (rest.isEmpty()) return cur != null && !"off".equals(repeat) ? cur : null;
                return rest.get(RND.nextInt(rest.size()));
            }
            QItem n = neighbor(itemId, +1);
            if (n == null && !"off".equals(repeat)) return neighbor(null, +1);
            return n;
        }

        // Suggestions

        public int suggest(int trackId, String byName, String byDevice, String note) {
            // Records a suggestion as pending. The note is cut to 200 characters, and an empty
            // note is stored as null.
            Sugg s = new Sugg();
            s.id = nextId();
            s.trackId = trackId;
            s.byName = byName;
            s.byDevice = byDevice;
            s.note = note == null || note.isEmpty() ? null : note.substring(0, Math.min(200, note.length()));
            // The suggester counts as the first vote.
            if (byDevice != null && !byDevice.isEmpty()) s.voters.add(byDevice);
            s.created = (long) now();
            suggestions.add(s);
            rev++;
            return s.id;
        }

        // Admin + routing

        public boolean isAdmin(String t) { return t != null && t.equals(adminToken); }

        /**
         * Creates and registers a track under a hub-wide id. An empty title becomes Track, and the
         * status starts as ready.
         */
        public Track newTrack(String title, String url, String addedBy) {
            Track t = new Track();
            t.id = nextId();
            t.title = title == null || title.isEmpty() ? "Track" : title;
            t.url = url;
            t.addedBy = addedBy;
            tracks.put(t.id, t);
            return t;
        }

        /**
         * Queues a message for a device; poll delivers messages addressed to the polling device or
         * to nobody (null). Messages older than two minutes are pruned from the front, since ids
         * and times rise together.
         */
        public void postMsg(String device, JSONObject body) {
            msgs.add(new Msg(msgSeq++, device, body));
            long cutoff = (long) now() - 120_000;
            while (!msgs.isEmpty() && msgs.get(0).at < cutoff) msgs.remove(0);
        }

        /**
         * One client heartbeat. It registers or refreshes the device, applies due timing, and
         * replies with state, new messages, host-only device stats and timestamps for clock sync.
         * The device id and name come from the body, falling back to the headers.
         */
        private JSONObject poll(Req req, JSONObject body, boolean admin) throws JSONException, HubException {
            double serverAt = now();
            String id = body.optString("device", req.device());
            if (id.isEmpty()) throw new HubException(400, "Missing device");
            String name = body.optString("name", req.name()).trim();
            Device self = devices.get(id);

            // The full-room check applies only to a device that is new or was offline, so devices
            // already in the room keep polling even when it is full.
            if (self == null || self.lastSeen < now() - ONLINE_MS) {
                List<Device> live = online();
                if (live.size() >= MAX_DEVICES && !admin && medianRtt(live) > BUSY_RTT_MS)
                    // A full room on a slow network refuses newcomers; the host always gets in.
                    throw new HubException(409, "This room is full: " + live.size() + " devices "
                            + "are connected and the network is too slow for more to stay in sync.");
            }
            if (self == null) {
                self = new Device(id, name.isEmpty() ? "Device" : name.substring(0, Math.min(40, name.length())));
                devices.put(id, self);
            }
            self.lastSeen = (long) now();
            // The host flag follows the token on every poll, so a device that stops sending the
            // token loses host status on its next poll.
            self.host = admin;
            if (body.optJSONObject("stats") != null) self.stats = body.optJSONObject("stats");
            // The first device to poll with the admin token is recorded as owner and is not
            // replaced later.
            if (admin && ownerDevice == null) ownerDevice = id;

            // Timing is resolved before the snapshot, so the returned state already includes due
            // pauses and any newly scheduled next track.
            resolveTiming();
            advance();

            JSONObject state = snapshot(id, admin);
            // The hash is always returned, but state is sent only when it differs from the hash
            // the client sent, so an unchanged room costs a small reply.
            String hash = md5(state.toString());
            JSONObject res = new JSONObject().put("hash", hash).put("auth", admin);
            if (!hash.equals(body.optString("hash"))) res.put("state", state);

            // Messages (latency bursts, host handover, kicks, identify)
            JSONArray outMsgs = new JSONArray();
            // lastMsg is the id of the last message the client received. The reply returns the
            // newest id delivered, so the next poll starts after it.
            long lastMsg = body.has("lastMsg") && !body.isNull("lastMsg") ? body.optLong("lastMsg") : 0;
            long newest = lastMsg;

            if (body.has("lastMsg") && !body.isNull("lastMsg")) {
                for (Msg msg : msgs) {
                    if (msg.id <= lastMsg) continue;
                    if (msg.device != null && !msg.device.equals(id)) continue;
                    outMsgs.put(msg.body);
                    newest = msg.id;
                }
                res.put("lastMsg", newest);
            } else {
                // first poll: don't replay history
                res.put("lastMsg", msgSeq - 1);
            }
            res.put("msgs", outMsgs);


            // Only the host gets every online device's latest stats, keyed by device id.
            if (admin) {

                JSONObject ds = new JSONObject();
                for (Device d : online()) if (d.stats != null) ds.put(d.id, d.stats);
                res.put("devstats", ds);
            }

            // ut and s2 carry the time handling finished. When the client sent its own send time
            // c0, pong echoes it with s1 (handling began) and s2, the server half of a round-trip
            // timing exchange.
            double serverAtEnd = now();
            res.put("ut", serverAtEnd);
            if (body.has("c0") && !body.isNull("c0")) {
                res.put("pong", new JSONObject().put("c0", body.optDouble("c0"))
                        .put("s1", serverAt).put("s2", serverAtEnd));
            }
            res.put("s2", serverAtEnd);
            return res;
        }

        /**
         * Acts on one suggestion by id. vote toggles the caller's vote, withdraw removes the
         * suggestion (author or host only), reject and approve are host-only, and approve also
         * queues the track at the body's mode, default end.
         */
        private Object suggestion(int id, String action, JSONObject b, String device, boolean admin)
                throws JSONException, HubException {
            Sugg s = null;
            for (Sugg x : suggestions) if (x.id == id) {
                s = x;
                break;
            }
            if (s == null) throw new HubException(404, "Suggestion not found");
            switch (action) {
                case "vote": {
                    if (device.isEmpty()) throw new HubException(400, "Missing device");
                    // Set semantics make voting a toggle: a second vote from the same device
                    // removes the first.
                    if (!s.voters.remove(device)) s.voters.add(device);
                    rev++;
                    return new JSONObject().put("votes", s.voters.size());
                }
                case "withdraw":
                    if (!admin && !device.equals(s.byDevice)) throw new HubException(403, "Not your suggestion");
                    suggestions.remove(s);
                    rev++;
                    return ok();
                case "reject":
                    need(admin);
                    s.status = "rejected";
                    rev++;
                    return ok();
                case "approve":
                    need(admin);
                    s.status = "approved";
                    rev++;
                    return new JSONObject().put("queued", enqueue(s.trackId, b.optString("mode", "end"), s.byName));
            }
            throw new HubException(404, "Unknown action");
        }

        /**
         * Per-room API. rest is the path after /rooms/<code>, p is the split path, and the switch
         * key is the method plus rest, e.g. POST /poll. Fixed paths are handled in the switch, and
         * paths with ids (devices, suggestions, queue, playlists) are matched after it; anything
         * else is 404.
         */
        public Object route(LocalHub hub, Req req, String m, String rest, String[] p) throws JSONException, HubException {
            String device = req.device();
            // Admin rights come only from the x-admin-token header matching this room's token.
            boolean admin = isAdmin(req.admin());
            JSONObject body = req.json();

            if (rest.isEmpty() && m.equals("GET")) return snapshot(device, admin);
            // Deleting the room removes it from the hub and deletes its uploaded files; playlists
            // that reference its tracks stay.
            if (rest.isEmpty() && m.equals("DELETE")) {
                need(admin);
                rooms.remove(id);
                deleteMedia(hub.mediaDir());
                return ok();
            }

            switch (m + " " + rest) {
                case "POST /poll":
                    return poll(req, body, admin);
                case "POST /send": {
                    // Clients report metadata they measured for a track. Each field is set only
                    // while still unknown and within range: duration above 0 and below one day,
                    // channels 1 to 32.
                    if ("meta".equals(body.optString("t"))) {
                        Track t = tracks.get(body.optInt("trackId"));
                        double dur = body.optDouble("duration", 0);
                        if (t != null && t.duration <= 0 && dur > 0 && dur < 86400) {
                            t.duration = dur;
                            rev++;
                        }
                        int ch = body.optInt("channels", 0);
                        if (t != null && t.channels <= 0 && ch >= 1 && ch <= 32) {
                            t.channels = ch;
                            rev++;
                        }
                    }
                    return ok();
                }

                // Answers ok without changing room state.
                case "POST /work":
                    return ok();
                case "POST /control":
                    need(admin);
                    // The reply carries rev as it stands after the change.
                    control(body.optString("op"), body);
                    return ok().put("rev", rev);
                case "POST /layout": {
                    need(admin);
                    String layout = body.optString("layout");
                    // Only names in LAYOUTS are accepted.
                    if (!LAYOUTS.containsKey(layout)) throw new HubException(400, "Unknown layout");
                    this.layout = layout;
                    rev++;
                    return ok();
                }
                // Hands out roles round-robin, in the layout's order, to online devices, skipping
                // the host unless includeHost is true. Five devices on 2.1 get left, right, lfe,
                // left, right. An unknown layout in the body falls back to the room's, and the
                // chosen one becomes the room's.
                case "POST /devices-auto": {
                    need(admin);
                    String layout = LAYOUTS.containsKey(body.optString("layout")) ? body.optString("layout") : this.layout;
                    String[] order = LAYOUTS.get(layout);
                    boolean incHost = body.optBoolean("includeHost");
                    int n = 0;
                    for (Device dv : online()) {
                        if (dv.host && !incHost) continue;
                        dv.role = order[n++ % order.length];
                    }
                    this.layout = layout;
                    rev++;
                    return new JSONObject().put("assigned", n);
                }

                case "POST /reset-delays": {
                    need(admin);
                    // Resets every known device, online or not.
                    for (Device dv : devices.values()) dv.delayMs = 0;
                    rev++;
                    return ok();
                }

                case "POST /latency-test": {
                    need(admin);

                    // Each online device is sent a latency message asking for 12 bursts 80 ms
                    // apart.
                    for (Device dv : online()) {
                        postMsg(dv.id, new JSONObject().put("t", "latency")
                                .put("bursts", 12).put("gap", 80));
                    }
                    return ok().put("devices", online().size());
                }
                // Increments resyncVer and both sync counters.
                case "POST /resync":
                    need(admin);
                    resyncVer++;
                    bump();
                    return ok();

                // The current item always stays. Any which value other than played acts like
                // upcoming. With no current item, played removes nothing and any other value
                // empties the queue.
                case "POST /queue/clear": {
                    need(admin);
                    QItem cur = q(itemId);
                    // "played" drops what came before the current item, "upcoming" what follows it.
                    boolean played = "played".equals(body.optString("which"));
                    queue.removeIf(q -> cur == null ? !played : (played ? q.pos < cur.pos : q.pos > cur.pos));
                    rev++;
                    return ok();
                }

                // Adds a track by link; only http or https URLs pass. YouTube URLs become youtube
                // tracks whose url field holds just the 11-character video id. The host's request
                // is queued directly unless suggest=1; everyone else's becomes a suggestion.
                case "POST /tracks": {
                    String url = body.optString("url", "").trim();
                    if (url.isEmpty()) throw new HubException(400, "Paste a link to an audio file");
                    if (!url.matches("(?i)^https?://.+")) throw new HubException(400, "That doesn't look like a link");
                    String title = body.optString("title", "");
                    if (title.isEmpty()) {
                        // Without a title the file name is used. A link ending
                        // /a/My%20Song.mp3?dl=1 loses its query, keeps My%20Song.mp3, decodes to
                        // My Song.mp3 and drops the 2 to 4 character extension, giving My Song.
                        String clean = url.replaceAll("[?#].*$", "");
                        String leaf = clean.substring(clean.lastIndexOf('/') + 1);
                        try { leaf = URLDecoder.decode(leaf, "UTF-8"); } catch (Exception ignored) {}
                        title = leaf.replaceAll("\\.[A-Za-z0-9]{2,4}$", "");
                    }
                    // YouTube links are recognised locally, without any lookup.
                    String yt = youtubeId(url);
                    Track track;

                    // kind youtube with a non-YouTube URL is refused, and a YouTube URL is treated
                    // as YouTube whatever kind says.
                    if ("youtube".equals(body.optString("kind")) || yt != null) {
                        if (yt == null) throw new HubException(400, "That doesn't look like a YouTube link");
                        boolean music = url.toLowerCase(Locale.US).contains("music.youtube")
                                || "ytmusic".equals(body.optString("source"));
                        track = newTrack(body.optString("title", "").isEmpty() ? (music ? "YouTube Music" : "YouTube video") : body.optString("title"),
                                yt, req.name());
                        track.kind = "youtube";
                        track.source = music ? "ytmusic" : "youtube";
                    } else {
                        track = newTrack(title, url, req.name());
                        String source = body.optString("source", "");
                        track.source = source.isEmpty() ? "link" : source;
                    }
                    String artist = body.optString("artist", "");
                    // The literal string null is treated as absent.
                    if (!artist.isEmpty() && !"null".equals(artist)) track.artist = artist;
                    if (body.has("duration")) track.duration = body.optDouble("duration", 0);
                    String image = body.optString("image", "");
                    if (!image.isEmpty() && !"null".equals(image)) track.image = image;
                    else if ("youtube".equals(track.kind) && track.url != null)
                        track.image = "https://i.ytimg.com/vi/" + track.url + "/hqdefault.jpg";

                    // Host requests queue at the body's mode (default end) unless suggest=1 asks
                    // for a suggestion instead.
                    if (admin && !"1".equals(req.arg("suggest"))) {
                        return new JSONObject().put("queued", enqueue(track.id, body.optString("mode", "end"), req.name()))
                                .put("trackId", track.id);
                    }
                    return new JSONObject()
                            .put("suggestion", suggest(track.id, req.name(), device, body.optString("note", null)))
                            .put("trackId", track.id);
                }
                case "POST /upload":
                    return upload(hub, req, admin, device);

                // Saves the queue as a hub-wide playlist, placed first in the list. which=upcoming
                // skips items before the current one but keeps the current one; otherwise the
                // whole queue is saved. The playlist keeps references to the Track objects
                // themselves.
                case "POST /playlists": {
                    need(admin);
                    String pname = body.optString("name", "").trim();
                    if (pname.isEmpty()) throw new HubException(400, "Name the playlist");
                    Playlist pl = new Playlist();
                    pl.id = nextId();
                    pl.name = pname;
                    pl.roomId = id;
                    pl.created = (long) now();
                    QItem cur = q(itemId);
                    boolean upcoming = "upcoming".equals(body.optString("which"));
                    for (QItem q : sortedQueue()) {
                        if (upcoming && cur != null && q.pos < cur.pos) continue;
                        Track t = tracks.get(q.trackId);
                        if (t != null) pl.tracks.add(t);
                    }
                    playlists.add(0, pl);
                    rev++;
                    return new JSONObject().put("id", pl.id);
                }

                case "POST /rename": {
                    need(admin);
                    String nm = body.optString("name", "").trim();
                    if (nm.isEmpty()) throw new HubException(400, "Give the session a name");
                    // Room names are trimmed and cut to 60 characters.
                    name = nm.substring(0, Math.min(60, nm.length()));
                    rev++;
                    return ok();
                }
                case "POST /requeue": {
                    need(admin);
                    Track t = tracks.get(body.optInt("trackId"));
                    if (t == null) throw new HubException(404, "Track not found");
                    // Re-adds a known track as a new queue item.
                    return new JSONObject().put("queued", enqueue(t.id, body.optString("mode", "end"), req.name()));
                }

                case "POST /transfer-host": {
                    // Hands host rights to an online device. A fresh admin token replaces the old
                    // one, so the previous host's token stops matching. Only the new host receives
                    // it, through a host message on its next poll.
                    need(admin);
                    String dev = body.optString("deviceId", "");
                    Device t = devices.get(dev);
                    if (t == null || t.lastSeen < now() - ONLINE_MS) throw new HubException(404, "That device is not in the room right now");
                    adminToken = token();
                    for (Device dv : devices.values()) dv.host = dv.id.equals(dev);
                    postMsg(dev, new JSONObject().put("t", "host").put("adminToken", adminToken));
                    rev++;
                    return ok();
                }

                // Any recently seen device may take over once no host is online.
                case "POST /claim-host": {
                    // Recently seen means polled within 27 s (three times ONLINE_MS). The claimant
                    // receives a fresh token in the reply, and every other device loses its host
                    // flag.
                    if (device.isEmpty()) throw new HubException(400, "Missing device");
                    if (hostOnline()) throw new HubException(409, "The host is still connected. "
                            + "Ask them to transfer control, or wait until they leave.");
                    Device claiming = devices.get(device);
                    if (claiming == null || claiming.lastSeen < now() - 3 * ONLINE_MS)
                        throw new HubException(403, "Join the room with sound first, then try again.");
                    adminToken = token();
                    for (Device dv : devices.values()) dv.host = dv.id.equals(device);
                    rev++;
                    return ok().put("adminToken", adminToken);
                }
                case "POST /lan-visibility":
                    need(admin);
                    lanVisible = body.optBoolean("visible", true);
                    rev++;
                    return ok().put("lanVisible", lanVisible);
                case "POST /privacy":
                    return ok().put("public", false);
                case "POST /action-ready": {
                    // A device confirms it is ready for the pending action with that id, and a
                    // stale id is ignored. resolveTiming runs right away, so the last confirmation
                    // can apply the action within this request.
                    if (device.isEmpty()) throw new HubException(400, "Missing device");
                    String pid = body.optString("pendingId", "");
                    if (pending != null && pending.id.equals(pid)) {
                        pending.ready.add(device);
                        rev++;
                    }
                    resolveTiming();
                    return ok().put("rev", rev);
                }

                default:
                    break;
            }

            if (rest.startsWith("/calibrate")) {
                throw new HubException(503, "Speaker calibration needs the online server. "
                        + "Set each device's delay by ear in Speakers.");
            }

            // Device routes: PATCH /devices/<id> edits settings (the device itself or the host).
            // DELETE kicks the device and /devices/<id>/identify sends an identify message; both
            // are host-only.
            if (rest.startsWith("/devices/") && p.length >= 4) {
                String did;
                // The id segment is URL-decoded, keeping the raw text if that fails.
                try { did = java.net.URLDecoder.decode(p[3], "UTF-8"); } catch (Exception e) { did = p[3]; }
                Device dev = devices.get(did);
                if (dev == null) throw new HubException(404, "Device not found");
                if (p.length == 4 && m.equals("PATCH")) {
                    if (!admin && !did.equals(device)) throw new HubException(403, "You can only change your own device");
                    if (body.has("role")) {
                        String role = body.optString("role");
                        boolean ok = false;
                        for (String r : ROLES) ok |= r.equals(role);
                        if (!ok) throw new HubException(400, "Unknown role");
                        dev.role = role;
                    }
                    // delayMs is clamped to ±2000 ms and volume to 0 to 1.5; a non-number keeps
                    // the current value. Each PATCH bumps rev even when nothing changed.
                    if (body.has("delayMs")) dev.delayMs = Math.max(-2000, Math.min(2000, body.optDouble("delayMs", dev.delayMs)));
                    if (body.has("volume")) dev.volume = Math.max(0, Math.min(1.5, body.optDouble("volume", dev.volume)));
                    if (body.has("name")) {
                        String nm = body.optString("name", "").trim();
                        if (!nm.isEmpty()) dev.name = nm.substring(0, Math.min(40, nm.length()));
                    }
                    if (body.has("play")) dev.play = body.optBoolean("play", true);
                    rev++;
                    return ok();
                }

                need(admin);
                if (p.length == 4 && m.equals("DELETE")) {
                    // The kicked message is queued before removal. The device gets it only if it
                    // polls again, and that poll registers it anew.
                    postMsg(did, new JSONObject().put("t", "kicked"));
                    devices.remove(did);
                    rev++;
                    return ok();
                }
                if (p.length == 5 && "identify".equals(p[4])) {
                    postMsg(did, new JSONObject().put("t", "identify"));
                    return ok();
                }
            }

            // Suggestion routes have the form /suggestions/<id>/<action>. A non-numeric id throws
            // NumberFormatException, which serve answers with 500.
            if (rest.startsWith("/suggestions/") && p.length == 5) {
                return suggestion(Integer.parseInt(p[3]), p[4], body, device, admin);
            }

            // Queue routes are host-only: DELETE /queue/<id>, /queue/<id>/retry and
            // /queue/<id>/move.
            if (rest.startsWith("/queue/") && p.length >= 4) {
                need(admin);
                QItem q = q(Integer.valueOf(p[3]));
                if (q == null) throw new HubException(404, "Not in the queue");
                if (p.length == 4 && m.equals("DELETE")) {
                    // Removing the current item chooses the next one first, while the item is
                    // still in the queue. If something follows and playback is running, that item
                    // starts after the lead; otherwise playback stops with nothing loaded.
                    if (itemId != null && itemId == q.id) {
                        QItem next = nextItem(false);
                        queue.remove(q);
                        if (next != null && next != q && !paused) {
                            startItem(next.id, null);
                        } else {
                            itemId = null;
                            paused = true;
                            pausedPos = 0;
                            pending = null;
                            bump();
                        }
                    } else {
                        queue.remove(q);
                    }
                    rev++;
                    return ok();
                }
                // Retry answers ok without changing anything.
                if (p.length == 5 && "retry".equals(p[4])) {

                    return ok();
                } else if (p.length == 5 && "move".equals(p[4])) {
                    move(q, body);
                    return ok();
                }
            }

            // Playlist routes are host-only. DELETE removes a playlist. /load queues all its
            // tracks at the end, first clearing the queue except the current item when mode is
            // replace.
            if (rest.startsWith("/playlists/") && p.length >= 4) {
                need(admin);
                int pid = Integer.parseInt(p[3]);
                Playlist pl = null;
                synchronized (playlists) {
                    for (Playlist x : playlists) if (x.id == pid) pl = x;
                }
                if (pl == null) throw new HubException(404, "Playlist not found");
                if (p.length == 4 && m.equals("DELETE")) {
                    playlists.remove(pl);
                    rev++;
                    return ok();
                }
                if (p.length == 5 && "load".equals(p[4])) {
                    if ("replace".equals(body.optString("mode"))) {
                        QItem cur = q(itemId);
                        queue.clear();
                        if (cur != null) queue.add(cur);
                    }
                    int added = 0;
                    for (Track t : pl.tracks) {
                        // Tracks saved from another room are registered here under their hub-wide
                        // id before queueing.
                        if (!tracks.containsKey(t.id)) tracks.put(t.id, t);
                        enqueue(t.id, "end", req.name());
                        added++;
                    }
                    return new JSONObject().put("added", added);
                }
            }

            throw new HubException(404, "Not available in offline rooms");
        }

        /**
         * Runs one host playback command. Ops that move the timeline call bump so clients
         * reschedule, while setting changes only move rev. Unknown ops give 400.
         */
        private void control(String op, JSONObject b) throws HubException {
            double now = now();
            switch (op) {
                case "play":
                    pending = null;
                    pauseAt = null;
                    // With no current item, play starts the first ready item, and an empty or
                    // unplayable queue gives 409. A paused item resumes from pausedPos after the
                    // seek lead.
                    if (q(itemId) == null) {
                        QItem q = neighbor(null, +1);
                        if (q == null) throw new HubException(409, "The queue is empty");
                        startItem(q.id, null);
                    } else if (paused) resumeAt(pausedPos, null);
                    break;
                case "toggle":
                    // A pause that is scheduled but not yet applied counts as paused, so toggle
                    // then plays.
                    control(paused || pauseAt != null ? "play" : "pause", b);
                    break;
                case "pause":
                    // The position is frozen now and pauseAt is set to now, so the next
                    // resolveTiming call sets paused.
                    if (!paused && pauseAt == null) {
                        pauseAt = now;
                        pausedPos = clampPos(posOf(now));
                        pending = null;
                        bump();
                    }
                    break;
                case "seek":
                    schedule("seek", clampPos(b.optDouble("pos", 0)), null, "Seek");
                    break;
                case "seekBy": {
                    // Relative seeks use the live position while playing and pausedPos otherwise.
                    // A delta of -10 at 35 s targets 25 s, clamped to the track.
                    double p = !paused && pauseAt == null ? posOf(now) : pausedPos;
                    double d = b.optDouble("delta", 0);
                    schedule("seek", clampPos(p + d), null, d >= 0 ? "Forward" : "Back");
                    break;
                }
                case "next": {
                    QItem n = nextItem(false);
                    if (n == null) throw new HubException(409, "Nothing queued after this track");
                    schedule("next", null, n.id, "Next track");
                    break;
                }
                case "prev": {
                    QItem prev = neighbor(itemId, -1);
                    // Past 3 s into the song, or with no earlier ready item, prev restarts the
                    // current one.
                    if (posOf(now) > 3 || prev == null) schedule("seek", 0.0, null, "Restart");
                    else schedule("prev", null, prev.id, "Previous track");
                    break;
                }
                case "playItem": {
                    // Starts the item first, then applies the optional rate; the order matters
                    // because startItem resets rate to 1. For a pos above 0, anchor then moves
                    // back by pos/rate seconds.
                    schedule("playItem", null, b.optInt("itemId"), "Play track");
                    if (b.has("rate")) rate = clampRate(b.optDouble("rate", 1));
                    double at = clampPos(b.optDouble("pos", 0));
                    if (at > 0 && Integer.valueOf(b.optInt("itemId")).equals(itemId)) {
                        // Start partway into the track, scaled by the playback rate.
                        anchor -= at * 1000.0 / rate;
                        pausedPos = at;
                    }
                    break;
                }
                case "stop":
                    pending = null;
                    pauseAt = null;
                    paused = true;
                    pausedPos = 0;
                    bump();
                    break;
                case "shuffle":
                    shuffle = b.optBoolean("on");
                    rev++;
                    break;
                case "repeat": {
                    String r = b.optString("mode", "off");
                    repeat = r.equals("all") || r.equals("one") ? r : "off";
                    rev++;
                    break;
                }
                case "cancelPending":
                    pending = null;
                    rev++;
                    break;
                case "view":
                    String v = b.optString("view", "");
                    if (v.equals("cover") || v.equals("viz")) view = v;
                    if (!b.optString("viz", "").isEmpty()) viz = b.optString("viz");
                    rev++;
                    break;
                case "test":
                    test = b.optBoolean("on");
                    rev++;
                    break;
                case "resync":
                    resyncVer++;
                    rev++;
                    break;
                case "eq":
                    if (b.has("shared")) eqShared = b.optBoolean("shared");
                    if (b.optJSONObject("eq") != null) eq = b.optJSONObject("eq");
                    rev++;
                    break;
                case "mix": {

                    mix = b.optJSONObject("mix");
                    // The mix timestamp is replaced with server time when it is missing or more
                    // than 10 s away from it.
                    if (mix != null && (!mix.has("at") || Math.abs(mix.optDouble("at") - now) > 10000))
                        try { mix.put("at", now); } catch (Exception ignored) {}
                    rev++;
                    break;
                }
                case "orbit": {
                    // Without on the flag toggles. The period is held to 2 to 60 s and flow to 0.3
                    // to 1.8.
                    orbit = b.has("on") ? b.optBoolean("on") : !orbit;
                    if (b.has("sec")) orbitSec = Math.max(2, Math.min(60, b.optDouble("sec", 8)));
                    if (b.has("flow")) orbitFlow = Math.max(0.3, Math.min(1.8, b.optDouble("flow", 1)));
                    rev++;
                    break;
                }
                case "points": {
                    // Each entry is [trackId, in, out, drop].
                    JSONArray list = b.optJSONArray("list");
                    // Each entry needs at least three values, and a missing drop becomes 0.
                    // Re-sending a track's points replaces them in place. After the new entries
                    // are added, the map is cut to 300 tracks by evicting the oldest inserted
                    // first.
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONArray a = list.optJSONArray(i);
                        if (a == null || a.length() < 3) continue;
                        points.put(a.optInt(0), new double[]{
                                Math.max(0, a.optDouble(1, 0)),
                                Math.max(0, a.optDouble(2, 0)),
                                Math.max(0, a.optDouble(3, 0))});
                    }
                    while (points.size() > 300) points.remove(points.keySet().iterator().next());
                    rev++;
                    break;
                }
                case "xfade":
                    // The crossfade is rounded to half seconds and held to 0 to 12 s, so 3.3
                    // becomes 3.5.
                    xfade = Math.max(0, Math.min(12, Math.round(b.optDouble("sec", 0) * 2) / 2.0));
                    rev++;
                    break;
                case "clip":
                    if (b.has("drops")) drops = b.optBoolean("drops");
                    // clip is a maximum song length in seconds (0 for none, up to 3600) used by
                    // songLen.
                    clip = Math.max(0, Math.min(3600, b.optDouble("sec", 0)));
                    rev++;
                    break;
                case "stream":
                    stream = b.optBoolean("on");
                    rev++;
                    break;
                case "rate": {
                    double nr = clampRate(b.optDouble("rate", 1));
                    // A rate change while playing restarts from the current position at the same
                    // moment, so the position does not jump. pos is read with the old rate, then
                    // resumeAt rebuilds anchor with the new one.
                    if (!paused && pauseAt == null) {
                        double pos = posOf(now);
                        rate = nr;
                        resumeAt(pos, now);
                    } else rate = nr;
                    bump();
                    break;
                }
                default:
                    throw new HubException(400, "Unknown command");
            }
        }

        /**
         * Reorders by changing pos only. before: null sends the item to the end. before: <id>
         * places it halfway between that item and the one preceding it, or 1 before it when it is
         * first. Without before, dir swaps pos with the neighbour above (negative) or below.
         */
        private void move(QItem item, JSONObject b) {
            List<QItem> order = sortedQueue();
            if (b.has("before")) {
                if (b.isNull("before")) {

                    double max = 0;
                    for (QItem q : queue) if (q != item) max = Math.max(max, q.pos);
                    item.pos = max + 1;
                } else {
                    QItem before = q(b.optInt("before"));
                    if (before == null || before == item) return;
                    double prev = Double.NaN;
                    for (QItem q : order) {
                        if (q == item) continue;
                        if (q.pos < before.pos) prev = q.pos;
                    }
                    // With pos values 1, 2 and 3, moving the item at 3 before the one at 2 gives
                    // (1 + 2) / 2 = 1.5.
                    item.pos = Double.isNaN(prev) ? before.pos - 1 : (prev + before.pos) / 2;
                }
            } else {
                // A move past either end is ignored.
                int i = order.indexOf(item) + (b.optInt("dir", 1) < 0 ? -1 : 1);
                if (i < 0 || i >= order.size()) return;
                double swap = order.get(i).pos;
                order.get(i).pos = item.pos;
                item.pos = swap;
            }
            rev++;
        }

        /**
         * Turns a received upload into a track. Oversized uploads (413), empty ones (400) and
         * unknown extensions (415) are refused. Otherwise the temp file is moved to a random name,
         * probed for duration, title and artist, and queued or suggested like a link.
         */
        private JSONObject upload(LocalHub hub, Req req, boolean admin, String device) throws JSONException, HubException {
            if (req.hdr("x-too-big") != null)
                throw new HubException(413, "Files are limited to " + (MAX_UPLOAD / 1024 / 1024) + " MB");
            File tmp = req.upload;
            if (tmp == null || tmp.length() == 0) throw new HubException(400, "The upload arrived empty");
            String name = req.hdr("x-filename");
            try { name = name == null ? "upload" : java.net.URLDecoder.decode(name, "UTF-8"); } catch (Exception ignored) {}
            String lower = name.toLowerCase(Locale.US);
            // The extension is taken from the lower-cased x-filename header. Without the header
            // the name is upload, which has no extension and fails this check.
            Matcher m = Pattern.compile("\\.(mp3|m4a|aac|3gp|3ga|ogg|oga|opus|flac|wav|webm|mp4|m4v)$").matcher(lower);
            if (!m.find()) throw new HubException(415, "Unsupported file type. Use mp3, mp4, m4a, aac, 3gp, ogg, opus, flac, wav or webm.");

            // The stored name is 24 random hex characters plus the original extension, so client
            // file names never reach the file system.
            String stored = hex(12) + "." + m.group(1);
            File dest = new File(hub.mediaDir(), stored);
            if (!tmp.renameTo(dest)) throw new HubException(500, "Couldn't store the file");
            // Detaching the file keeps serve's cleanup from deleting the stored media.
            req.upload = null;

            // The title is the file name without its last extension, replaced by embedded metadata
            // when probe finds a title.
            Track t = newTrack(name.replaceAll("\\.[^.]+$", ""), "media/" + stored, req.name());
            t.file = stored;
            t.size = dest.length();
            probe(dest, t);
            if (admin && !"1".equals(req.arg("suggest"))) {
                // For uploads the mode and note come from the query string, since the body is the
                // file.
                String pos = req.arg("mode");
                return new JSONObject().put("queued", enqueue(t.id, pos == null || pos.isEmpty() ? "end" : pos, req.name()))
                        .put("trackId", t.id);
            }
            return new JSONObject().put("suggestion", suggest(t.id, req.name(), device, req.arg("note")))
                    .put("trackId", t.id);
        }

        /**
         * Summary row used by discovery and room lookups.
         */
        public JSONObject listRow() throws JSONException {
            Track t = cur();
            return new JSONObject().put("id", id).put("name", name)
                    .put("listeners", online().size()).put("playing", !paused && t != null)
                    .put("nowPlaying", t == null ? JSONObject.NULL : new JSONObject().put("title", t.title).put("artist", t.artist == null ? "" : t.artist))
                    .put("lastActive", lastPresence()).put("createdAt", created).put("public", false)
                    .put("lanVisible", lanVisible).put("hostOnline", hostOnline()).put("hostName", hostName())
                    .put("offline", true);
        }

        /**
         * Full state a client renders. Non-hosts see only their own suggestions and no voter
         * lists, and queue or suggestion entries whose track is unknown are left out. The whole
         * object is what poll hashes, so any field change here reaches clients on their next poll.
         */
        public JSONObject snapshot(String device, boolean admin) throws JSONException {
            JSONObject playback = new JSONObject()
                    .put("itemId", itemId == null ? JSONObject.NULL : itemId)
                    .put("anchor", anchor).put("startAt", startAt).put("paused", paused).put("pausedPos", pausedPos)
                    .put("pauseAt", pauseAt == null ? JSONObject.NULL : pauseAt)
                    .put("pending", pendingJson()).put("test", test).put("rev", rev).put("syncVer", syncVer)
                    .put("track", cur() == null ? JSONObject.NULL : cur().json())
                    .put("shuffle", shuffle).put("repeat", repeat).put("view", view).put("viz", viz)
                    .put("eqShared", eqShared).put("eq", eq == null ? JSONObject.NULL : eq)
                    .put("orbit", orbit).put("orbitSec", orbitSec).put("orbitFlow", orbitFlow)
                    .put("xfade", xfade).put("clip", clip).put("drops", drops).put("resyncVer", resyncVer)
                    .put("stream", stream ? new JSONObject().put("port", StreamServer.PORT) : JSONObject.NULL)
                    .put("points", pointsJson())
                    .put("rate", rate).put("mix", mix == null ? JSONObject.NULL : mix);
            JSONArray q = new JSONArray();
            for (QItem item : sortedQueue()) {
                Track t = tracks.get(item.trackId);
                if (t == null) continue;
                q.put(new JSONObject().put("id", item.id).put("pos", item.pos)
                        .put("addedBy", item.addedBy == null ? JSONObject.NULL : item.addedBy).put("track", t.json()));
            }
            JSONArray sug = new JSONArray();
            List<Sugg> sortedSugg = new ArrayList<>(suggestions);
            Collections.sort(sortedSugg, Room::compareSuggestions);
            for (Sugg s : sortedSugg) {
                if (!admin && (device == null || !device.equals(s.byDevice))) continue;
                Track t = tracks.get(s.trackId);
                if (t == null) continue;
                JSONObject o = new JSONObject().put("id", s.id).put("by", s.byName).put("byDevice", s.byDevice)
                        .put("note", s.note == null ? JSONObject.NULL : s.note).put("status", s.status)
                        .put("votes", s.voters.size()).put("createdAt", s.created).put("track", t.json());
                if (admin) o.put("voters", new JSONArray(s.voters));
                sug.put(o);
            }
            JSONArray devList = new JSONArray();
            long cutoff = (long) now() - ONLINE_MS;
            List<Device> ds = new ArrayList<>(devices.values());
            // Online devices come first; the sort is stable, so each group keeps join order.
            Collections.sort(ds, (a, b) ->
                    Boolean.compare(b.lastSeen >= cutoff, a.lastSeen >= cutoff));

            for (Device d : ds) {
                boolean on = d.lastSeen >= cutoff;
                devList.put(new JSONObject().put("id", d.id).put("name", d.name).put("role", d.role)
                        .put("delayMs", d.delayMs).put("volume", d.volume)
                        .put("online", on).put("isAdmin", on && d.host).put("play", d.play));
            }
            JSONArray hist = new JSONArray();
            // History is listed newest first.
            for (int i = plays.size() - 1; i >= 0; i--) {
                Track t = tracks.get(plays.get(i)[1]);
                if (t != null) hist.put(new JSONObject().put("id", plays.get(i)[0]).put("at", playTimes.get(i)).put("track", t.json()));
            }
            JSONArray pls = new JSONArray();
            synchronized (playlists) {
                for (Playlist pl : playlists) {
                    pls.put(new JSONObject().put("id", pl.id).put("name", pl.name)
                            .put("count", pl.tracks.size()).put("createdAt", pl.created)
                            .put("roomId", pl.roomId));
                }
            }
            return new JSONObject().put("t", "state")
                    .put("room", new JSONObject().put("id", id).put("name", name).put("layout", layout)
                            .put("createdAt", created).put("public", false)
                            .put("lanVisible", lanVisible).put("hostOnline", hostOnline())
                            .put("ownerDevice", ownerDevice == null ? JSONObject.NULL : ownerDevice)
                            .put("offline", true))
                    .put("playback", playback).put("queue", q).put("suggestions", sug)
                    .put("devices", devList).put("history", hist).put("playlists", pls);
        }

    }

    /**
     * A playable item: an uploaded file (url media/<name>, file set), a web link, or a YouTube
     * video whose url holds the video id.
     */
    public static final class Track {
        int id;
        String kind = "audio", source = "file", title, artist, url, file, addedBy, image, status = "ready", error;
        double duration;
        long size;
        int channels;

        public JSONObject json() throws JSONException {
            String img = image;
            // YouTube tracks without an image get a thumbnail URL built from the video id.
            if ((img == null || img.isEmpty()) && "youtube".equals(kind) && url != null && !url.isEmpty())
                img = "https://i.ytimg.com/vi/" + url + "/hqdefault.jpg";
            return new JSONObject().put("id", id).put("kind", kind).put("source", source)
                    .put("title", title).put("artist", artist == null ? JSONObject.NULL : artist)
                    .put("url", url).put("origUrl", JSONObject.NULL)
                    .put("duration", duration > 0 ? duration : JSONObject.NULL)
                    .put("channels", channels > 0 ? channels : JSONObject.NULL)
                    .put("size", size > 0 ? size : JSONObject.NULL)
                    .put("status", status).put("error", error == null ? JSONObject.NULL : error)
                    .put("addedBy", addedBy == null ? JSONObject.NULL : addedBy)
                    .put("image", img == null || img.isEmpty() ? JSONObject.NULL : img);
        }
    }

    /**
     * A queue entry. pos is a fractional sort key, so inserting between two items needs no
     * renumbering.
     */
    public static final class QItem {
        int id, trackId;
        double pos;
        String addedBy;
    }

    /**
     * voters holds device ids, and the set makes each device count once.
     */
    public static final class Sugg {
        int id, trackId;
        String byName, byDevice, note, status = "pending";
        final Set<String> voters = new LinkedHashSet<>();
        long created;
    }

    /**
     * ready holds the device ids that confirmed, and postponed limits resolveTiming to one delay.
     */
    public static final class Pending {
        String id, op, label;
        Integer itemId;

        Double pos;
        double applyAt, startAt, anchor;
        boolean postponed;
        int syncVer;
        final Set<String> ready = new LinkedHashSet<>();
    }

    /**
     * role is one of ROLES, delayMs a playback offset of ±2000 ms and volume 0 to 1.5 once set
     * through PATCH. stats is the latest object the device reported in its poll.
     */
    public static final class Device {
        final String id;
        String name, role = "stereo";
        double delayMs, volume = 1.0;

        boolean play = true;
        long lastSeen;
        boolean host;

        JSONObject stats;
        public Device(String id, String name) { this.id = id; this.name = name; }
    }

    /**
     * at is taken when the message is created and drives the two-minute pruning in postMsg.
     */
    public static final class Msg {
        final int id;
        final String device;
        final JSONObject body;
        final long at;
        public Msg(int id, String device, JSONObject body) { this.id = id; this.device = device; this.body = body; this.at = (long) now(); }
    }

    /**
     * The Track objects are shared with the room they came from, not copied.
     */
    public static final class Playlist {
        int id;
        String name, roomId;
        long created;
        final java.util.List<Track> tracks = new java.util.ArrayList<>();
    }

    // Primitives

    /** Milliseconds on a clock that never goes backwards. Every timestamp this room sends is measured on THIS clock. */
    public static double now() { return WALL0 + (System.nanoTime() - MONO0) / 1e6; }

    private static byte[] bytes(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

    /**
     * Two lower-case hex digits per byte, so hex(6) is 12 characters.
     */
    private static String hex(int n) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes(n)) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    /**
     * 18 random bytes give a 24-character URL-safe token with no padding or line breaks.
     */
    private static String token() { return Base64.encodeToString(bytes(18), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); }

    /**
     * Room codes are six characters from this alphabet, which leaves out i, l, o, 0 and 1;
     * createRoom retries until the code is unused.
     */
    private static final String ROOM_ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";
    private static String code() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(ROOM_ALPHABET.charAt(RND.nextInt(ROOM_ALPHABET.length())));
        return sb.toString();
    }

    /**
     * Hex MD5 digest of the snapshot text, used as its change hash; if MD5 is unavailable it falls
     * back to the string's hashCode.
     */
    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(s.hashCode());
        }
    }

    private static JSONObject ok() throws JSONException { return new JSONObject().put("ok", true); }

    // Media

    private static void probe(File file, Track t) {
        // Reads the duration in milliseconds, converting it to seconds, plus title and artist from
        // the stored file. Any failure leaves the track as it was, and the retriever is released
        // either way.
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        try {
            mmr.setDataSource(file.getAbsolutePath());
            String dur = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (dur != null) t.duration = Long.parseLong(dur) / 1000.0;

            String title = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (title != null && !title.trim().isEmpty()) t.title = title.trim();
            if (artist != null && !artist.trim().isEmpty()) t.artist = artist.trim();
        } catch (Exception ignored) {
        } finally {
            try { mmr.release(); } catch (Exception ignored) {}
        }
    }


    /**
     * Finds an 11-character video id after watch?v= (also when v is not the first parameter),
     * embed/, shorts/, live/ or the short youtu.be/ form. A youtu.be/ path followed by abcdefghijk
     * gives abcdefghijk.
     */
    public static String youtubeId(String url) {
        if (url == null) return null;
        Matcher m = Pattern.compile("(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|embed/|shorts/|live/)|youtu\\.be/)"
                + "([A-Za-z0-9_-]{11})").matcher(url);
        return m.find() ? m.group(1) : null;
    }

    // HTTP

    private static void write(OutputStream out, int status, String type, byte[] body, boolean keep) throws IOException {
        // Writes a complete response with a fixed Content-Length, so the body needs no chunking
        // and the connection can carry the next request. Every reply allows any origin, any header
        // and the listed methods.
        out.write(("HTTP/1.1 " + status + " " + reason(status) + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Access-Control-Allow-Headers: *\r\n"
                // Lets a browser on a public page reach this private address.
                + "Access-Control-Allow-Private-Network: true\r\n"
                + "Access-Control-Allow-Methods: GET, POST, PATCH, DELETE, OPTIONS\r\n"
                + "Connection: " + (keep ? "keep-alive" : "close") + "\r\n"
                + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /**
     * Serves a stored media file with byte-range support for seeking. The name is URL-decoded and
     * must be a plain file name inside mediaDir.
     */
    private void serveMedia(Req req, OutputStream out, boolean keep) throws IOException {
        String name = req.path.substring("/media/".length());
        try { name = URLDecoder.decode(name, "UTF-8"); } catch (Exception ignored) {}

        // Any slash, backslash or .. gets a 404, so no path outside mediaDir is opened.
        if (name.contains("/") || name.contains("\\") || name.contains("..")) {
            write(out, 404, "text/plain", err("Not found"), keep);
            return;
        }
        File f = new File(mediaDir(), name);
        if (!f.isFile()) {
            write(out, 404, "text/plain", err("Not found"), keep);
            return;
        }

        // Without a Range header the whole file goes out as 200, from start 0 to end total - 1.
        long total = f.length(), start = 0, end = total - 1;
        boolean partial = false;
        String range = req.hdr("range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the first range of a list is honoured. On a 1000-byte file, bytes=100-199 gives
            // bytes 100 to 199, bytes=100- runs to 999, and an end past the file is cut to 999.
            String r = range.substring(6).split(",")[0].trim();
            int dash = r.indexOf('-');
            try {
                // A suffix range counts from the end: bytes=-300 of 1000 bytes starts at 700.
                if (dash == 0) start = Math.max(0, total - Long.parseLong(r.substring(1)));
                else {
                    start = Long.parseLong(r.substring(0, dash));
                    if (dash < r.length() - 1) end = Math.min(end, Long.parseLong(r.substring(dash + 1)));
                }
                partial = true;
            } catch (NumberFormatException e) {
                partial = false;
            }
            // A start at or past the end, including any range on an empty file, gets 416 with the
            // file size.
            if (start >= total || start > end) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + total
                        + "\r\nContent-Length: 0\r\nConnection: " + (keep ? "keep-alive" : "close")
                        + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            }
        }
        long len = end - start + 1;

        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK").append("\r\n")
                .append("Content-Type: ").append(mime(name)).append("\r\n")
                .append("Content-Length: ").append(len).append("\r\n")
                .append("Accept-Ranges: bytes\r\n")
                .append("Access-Control-Allow-Origin: *\r\n");
        if (partial) h.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(total).append("\r\n");
        h.append("Connection: ").append(keep ? "keep-alive" : "close").append("\r\n\r\n");
        out.write(h.toString().getBytes(StandardCharsets.UTF_8));
        // HEAD gets the same headers without the body.
        if (!"HEAD".equals(req.method)) {
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                raf.seek(start);
                byte[] buf = new byte[65536];
                long left = len;
                while (left > 0) {
                    int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                    // Stops early if the file turns out shorter than its length said.
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        }
        out.flush();
    }

    /**
     * Content type from the extension. Every extension upload accepts maps to a media type; others
     * get application/octet-stream.
     */
    public static String mime(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4a") || n.endsWith(".aac")) return "audio/mp4";
        if (n.endsWith(".mp4") || n.endsWith(".m4v")) return "video/mp4";
        if (n.endsWith(".ogg") || n.endsWith(".oga")) return "audio/ogg";
        if (n.endsWith(".opus")) return "audio/opus";
        if (n.endsWith(".flac")) return "audio/flac";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".3gp") || n.endsWith(".3ga")) return "audio/3gpp";
        return "application/octet-stream";
    }

    /**
     * Status text for the status line. Unlisted codes read Server Error from 500 up and OK below.
     */
    private static String reason(int s) {
        switch (s) {
            case 200:
                return "OK";
            case 204:
                return "No Content";
            case 206:
                return "Partial Content";
            case 400:
                return "Bad Request";
            case 403:
                return "Forbidden";
            case 404:
                return "Not Found";
            case 409:
                return "Conflict";
            case 413:
                return "Payload Too Large";
            case 416:
                return "Range Not Satisfiable";
            case 503:
                return "Service Unavailable";
            default:
                return s >= 500 ? "Server Error" : "OK";
        }
    }

    /**
     * Serves the bundled web client from assets/web for GET requests. Returns false to let route
     * handle the request, and true once a response has been written.
     */
    private boolean serveWeb(Req req, OutputStream out, boolean keep) throws IOException {
        String path = req.path;
        // The root redirects to a room page. With no rooms it serves a small page that reloads
        // itself every 4 seconds.
        if (path.equals("/") || path.equals("/index.html")) {

            Room best = null;
            for (Room r : rooms.values()) {
                // The first room seen is taken, then replaced by every later LAN-visible room. The
                // result is the last LAN-visible room after the first, or the first room when no
                // later one is visible, in the map's iteration order.
                if (best == null || r.lanVisible) best = r;
            }
            String loc = best != null ? "/room.html?r=" + best.id : null;
            if (loc == null) {
                write(out, 200, "text/html; charset=utf-8", (
                        "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'>"
                        + "<title>SyncWave</title><body style='font:16px system-ui;background:#0b0d12;"
                        + "color:#eee;padding:24px'><h2>SyncWave</h2><p>No room is open on this phone yet. "
                        + "Start one in the app, then reload this page.</p>"
                        + "<script>setTimeout(()=>location.reload(),4000)</script>").getBytes(StandardCharsets.UTF_8), keep);

                return true;
            }

            out.write(("HTTP/1.1 302 Found\r\nLocation: " + loc + "\r\n"
                    + "Content-Length: 0\r\nCache-Control: no-store\r\n"
                    + "Connection: " + (keep ? "keep-alive" : "close") + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        }
        // API paths and any path containing .. are left to route.
        if (path.endsWith("api.php") || path.contains("..")) return false;
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        // Only paths whose last segment has an extension from the list below are treated as files.
        // /config, for example, has none and goes to route.
        if (dot < 0 || dot < slash) return false;
        String ext = path.substring(dot + 1).toLowerCase(Locale.US);
        String type;
        switch (ext) {
            case "html": type = "text/html; charset=utf-8"; break;
            case "js": type = "text/javascript; charset=utf-8"; break;
            case "css": type = "text/css; charset=utf-8"; break;
            case "svg": type = "image/svg+xml"; break;
            case "png": type = "image/png"; break;
            case "jpg": case "jpeg": type = "image/jpeg"; break;
            case "webp": type = "image/webp"; break;
            case "woff2": type = "font/woff2"; break;
            case "json": case "webmanifest": type = "application/json"; break;
            case "ico": type = "image/x-icon"; break;
            default: return false;
        }
        byte[] content;
        // The asset is read fully into memory so write can send a Content-Length. A missing asset
        // gives 404 without reaching route.
        try (InputStream in = ctx.getAssets().open("web" + path)) {
            ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) bufStream.write(buf, 0, n);
            content = bufStream.toByteArray();
        } catch (IOException missing) {
            write(out, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), keep);
            return true;
        }
        write(out, 200, type, content, keep);
        return true;
    }

    /**
     * Address this phone is reached at on the LAN, from LanScan.localIpv4Public(), or loopback
     * when that returns null, followed by the bound port.
     */
    public String baseUrl() {
        String ip = LanScan.localIpv4Public();
        StringBuilder sb = new StringBuilder();
        sb.append("http://").append(ip == null ? "127.0.0.1" : ip).append(':').append(bound).append('/');
        return sb.toString();
    }

    /**
     * Starts the server if needed, then registers a room under a fresh code with a new admin
     * token. The reply carries the token the creator needs for host actions. A blank name becomes
     * Offline session.
     */
    public JSONObject createRoom(String name, boolean lanVisible) throws IOException, JSONException {
        start();
        String id;
        do { id = code(); } while (rooms.containsKey(id));
        Room r = new Room(id, name == null || name.trim().isEmpty() ? "Offline session" : name.trim(), token());
        r.lanVisible = lanVisible;
        rooms.put(id, r);
        return new JSONObject()
                .put("id", id).put("name", r.name).put("adminToken", r.adminToken)
                .put("public", false).put("lanVisible", lanVisible).put("offline", true);
    }

    /**
     * One origin per address LanScan.allIpv4() returns, each with the bound port, as listed by
     * /config.
     */
    public List<String> lanOrigins() {
        ArrayList<String> out = new ArrayList<>();
        for (String ip : LanScan.allIpv4()) {
            out.add(new StringBuilder().append("http://").append(ip).append(':').append(bound).append("/").toString());
        }
        return out;
    }

}
