package tech.bellevo.syncwave;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Phone remote for the TV.
 *
 * <p>A plain {@link ServerSocket} on {@link #PORT}, speaking bare HTTP with JSON bodies, plus a
 * UDP beacon on {@link #BEACON_PORT} so phones on the same network can find the TV.
 *
 * <p>Pairing: the TV shows a short-lived four-digit code; the phone sends it once and gets a
 * token back. Every request except info and pairing needs that token.
 */
final class RemoteServer {

    /**
     * One generator for both pairing codes and tokens, so neither can be predicted from earlier
     * ones.
     */
    private static final SecureRandom rnd = new SecureRandom();

    /** A code is good for a minute; after that the TV makes a fresh one. */
    private static final long CODE_MS = 60_000;
    /**
     * A larger declared Content-Length is clipped to this many bytes.
     */
    private static final int MAX_BODY = 8192;
    /** UDP port phones listen on to find us. */
    static final int BEACON_PORT = 41237;
    /**
     * The HTTP port; also sent in the beacon, in info answers and in the pair URL.
     */
    static final int PORT = 8790;

    /** Bridges the phone to the Activity that actually owns the TV's player. */
    public interface Player {

        JSONObject state();

        boolean play(String remoteKey);

        void command(String name);

        JSONObject browse(JSONObject folder);
    }

    /** Told of pairing progress on the TV's own screen. Called on the main thread. */
    public interface CodeListener {

        void onCode(String code);

        /** A phone paired; screens override either form. */
        default void onPaired() {}

        default void onPaired(String token) { onPaired(); }
    }

    /**
     * Created once by get(), under the class lock.
     */
    private static RemoteServer instance;
    /**
     * Request threads copy this into a local once per request, so a clearPlayer() in between can't
     * turn a checked player into null.
     */
    private static volatile Player player;

    private final Context ctx;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Set by start(); loop() and announce() keep running while it stays true.
     */
    private final AtomicBoolean run = new AtomicBoolean();
    /** True while loop() owns the HTTP server; cleared when it gives up. */
    private final AtomicBoolean serving = new AtomicBoolean();

    private ServerSocket server;
    private DatagramSocket beacon;

    /**
     * The pairing state (code, expiry, wrong count, lockout, inline listener) is shared by request
     * threads and is only touched inside synchronized methods.
     */
    private String code;
    /**
     * elapsedRealtime() milliseconds, so changing the wall clock doesn't move the expiry.
     */
    private long codeUntil;
    private int wrong;
    /** After too many wrong codes in a row, no code is accepted before this time. */
    private long lockedUntil;
    /** Listener for the screen showing the code inline, if any. */
    private CodeListener inline;

    private RemoteServer(Context ctx) {
        // The application context, so this long-lived singleton never holds on to an Activity.
        this.ctx = ctx.getApplicationContext();
    }

    public static synchronized RemoteServer get(Context ctx) {
        if (instance == null) instance = new RemoteServer(ctx);
        return instance;
    }

    public static void setPlayer(Player p) {
        player = p;
    }

    public static void clearPlayer(Player p) {
        // Clears only if p is still the registered player, so an old screen going away can't
        // unhook a newer one that registered first.
        if (player == p) player = null;
    }

    /** Starts the HTTP server and the beacon, once. */
    public synchronized void start() {
        // A second call restarts only an HTTP server that gave up; the beacon starts once.
        boolean again = run.getAndSet(true);
        if (!serving.getAndSet(true)) pool.execute(this::loop);
        if (again) return;
        pool.execute(this::announce);
    }

    /** This TV's address, for phones that didn't hear the beacon. */
    public String localAddr() {
        String ip = LanScan.localIpv4Public();
        return ip == null ? null : ip + ":" + PORT;
    }

    private void loop() {
        try {
            server = new ServerSocket();
            // Reuse lets a new server bind the port while an old socket on it is still closing;
            // the backlog is 16 waiting connections.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(PORT), 16);
            while (run.get()) {
                Socket s = server.accept();
                // Each connection gets its own pool thread, so a slow phone never blocks accept().
                pool.execute(() -> serve(s));
            }
        } catch (IOException ignored) {
            // Port busy or no network yet.
            ServerSocket ss = server;
            if (ss != null) try { ss.close(); } catch (IOException e) { }
            serving.set(false);
        }
    }

    /** Answers one HTTP request with a JSON body, then closes the connection. */
    private void serve(Socket s) {
        try (Socket sock = s) {
            // A phone that stops sending frees its thread after 8 s.
            sock.setSoTimeout(8000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String requestLine = line(in);
            if (requestLine == null) return;
            // For example, "POST /remote/pair HTTP/1.1" gives method "POST" and path
            // "/remote/pair". A query string stays in the path, so only info, which matches by
            // prefix, still works with one.
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String path = parts.length > 1 ? parts[1] : "/";

            int length = 0;
            String h;
            // Headers end at the first empty line; only Content-Length is used.
            while ((h = line(in)) != null && !h.isEmpty()) {
                int colon = h.indexOf(':');
                // The header name matches in any case. "Content-Length: 20000" reads 8192 bytes.
                if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("content-length"))
                    length = Math.min(MAX_BODY, Integer.parseInt(h.substring(colon + 1).trim()));
            }
            byte[] body = new byte[length];
            // Stops at length bytes or when the phone closes, so read can be less than length.
            int read = 0, n;
            while (read < length && (n = in.read(body, read, length - read)) > 0) read += n;

            // An empty body becomes an empty object, so every optString default applies. A body
            // that isn't a JSON object throws, and the connection closes with no answer.
            JSONObject json = length == 0
                    ? new JSONObject()
                    : new JSONObject(new String(body, 0, read, StandardCharsets.UTF_8));
            // Only 200 and 403 are ever sent. Any other failure sends nothing.
            int status = 200;
            JSONObject out;
            try {
                out = route(method, path, json);
            }
            catch (SecurityException e) {
                // Refused requests answer 403 with the reason.
                status = 403;
                out = new JSONObject().put("error", e.getMessage());
            }

            byte[] answer = out.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = sock.getOutputStream();
            os.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Forbidden") + "\r\n"
                    + "Content-Type: application/json\r\n"
                    + "Content-Length: " + answer.length + "\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            os.write(answer);
            os.flush();
        }
        catch (Exception ignored) {
            // Malformed request or a phone that vanished mid-request.
        }
    }

    /**
     * One line up to '\n', without any '\r'. After about 4096 bytes it stops, and the rest is read
     * as the next line. Returns null only at end of stream with nothing read; a blank line gives
     * "".
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') b.write(c);
            if (b.size() > 4096) break;
        }
        if (c < 0 && b.size() == 0) return null;
        return b.toString("UTF-8");
    }

    private JSONObject route(String method, String path, JSONObject j) throws JSONException {
        // Open to any method and needs no token, so a phone can identify the TV before pairing.
        if (path.startsWith("/remote/info")) {
            JSONObject o = new JSONObject().put("service", "SyncWaveTV").put("id", id()).put("name", name());
            String addr = localAddr();
            if (addr != null) o.put("addr", addr);
            return o;
        }
        // Every other path, pairing included, must be POST.
        if (!"POST".equals(method)) throw new SecurityException("Use POST");
        switch (path) {
            case "/remote/pair":
                return pair(j.optString("code", ""));

            case "/remote/state": {
                auth(j);
                Player p = player;
                // If the state doesn't come back within 3 s, an empty object is reported.
                JSONObject state = p == null ? null : onMain(p::state);
                return new JSONObject()
                        .put("ok", true)
                        .put("tv", p != null)
                        .put("state", state == null ? new JSONObject() : state);
            }

            case "/remote/play": {
                auth(j);
                Player p = player;
                if (p == null) {
                    // With no player, the live screen is asked to open and the phone is told to
                    // retry.
                    open("live");
                    return new JSONObject().put("ok", false).put("opening", true);
                }
                final String key = j.optString("key");
                // A timed-out or null answer counts as false.
                return new JSONObject().put("ok",
                        Boolean.TRUE.equals(onMain(() -> p.play(key))));
            }

            case "/remote/do": {
                auth(j);
                Player p = player;
                if (p == null) {
                    open("live");
                    return new JSONObject().put("ok", false).put("opening", true);
                }
                final String what = j.optString("what");
                // Answered before the command runs; the phone never learns whether it worked.
                main.post(() -> p.command(what));
                return new JSONObject().put("ok", true);
            }

            case "/remote/channels": {
                auth(j);
                Player p = player;
                if (p == null) {
                    open("live");
                    return new JSONObject().put("ok", true).put("opening", true)
                            .put("channels", new JSONArray());
                }
                // The whole request, token included, is passed as the folder.
                JSONObject host = onMain(() -> p.browse(j));
                return (host == null ? new JSONObject().put("channels", new JSONArray()).put("total", 0) : host)
                        .put("ok", true);
            }

            case "/remote/key": {
                auth(j);
                // Drives the app through key events, not the player.
                press(j.optString("key"));
                return new JSONObject().put("ok", true);
            }

            case "/remote/text": {
                auth(j);
                type(j.optString("text", ""));
                return new JSONObject().put("ok", true);
            }

            case "/remote/open": {
                auth(j);
                open(j.optString("what"));
                return new JSONObject().put("ok", true);
            }

            default:
                throw new SecurityException("Unknown request");
        }
    }

    /** Runs something on the main thread and hands back what it returned. */
    private <T> T onMain(Callable<T> body) {
        FutureTask<T> task = new FutureTask<>(body);
        main.post(task);
        try {
            return task.get(3, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            // A slow or failed answer reads as null.
            return null;
        }
    }

    /** Brings a screen of the app to the front. */
    private void open(String what) {
        // Started from the application context, so NEW_TASK is required. CLEAR_TOP and SINGLE_TOP
        // reuse a screen already in the stack.
        main.post(() -> {
            Intent intent;
            switch (what) {
                case "player":
                    intent = new Intent(ctx, TvHomeActivity.class).putExtra("rooms", true);
                    break;
                case "live":
                    intent = new Intent(ctx, TvActivity.class);
                    break;
                default:
                    // Any other value, "home" included, opens App.home() and asks it to stay.
                    intent = new Intent(ctx, App.home()).putExtra("stay", true);
                    break;
            }
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        });
    }

    /** Turns a remote button into a key press on the front Activity. */
    private void press(String key) {
        final int code;
        // Several names share a key: "channels", "list" and "menu" all send MENU.
        switch (key) {
            case "up":
                code = KeyEvent.KEYCODE_DPAD_UP;
                break;
            case "down":
                code = KeyEvent.KEYCODE_DPAD_DOWN;
                break;
            case "left":
                code = KeyEvent.KEYCODE_DPAD_LEFT;
                break;
            case "right":
                code = KeyEvent.KEYCODE_DPAD_RIGHT;
                break;
            case "ok":
                code = KeyEvent.KEYCODE_DPAD_CENTER;
                break;
            case "enter":
                code = KeyEvent.KEYCODE_ENTER;
                break;
            case "space":
                code = KeyEvent.KEYCODE_SPACE;
                break;
            case "playpause":
                code = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case "back":
                code = KeyEvent.KEYCODE_BACK;
                break;
            case "home":
                // "home" isn't a key code; it opens the home screen instead.
                open("home");
                return;
            case "info":
                code = KeyEvent.KEYCODE_INFO;
                break;
            case "channels":
            case "list":
            case "menu":
                code = KeyEvent.KEYCODE_MENU;
                break;
            case "mute":
                code = KeyEvent.KEYCODE_VOLUME_MUTE;
                break;
            case "chup":
                code = KeyEvent.KEYCODE_CHANNEL_UP;
                break;
            case "chdown":
                code = KeyEvent.KEYCODE_CHANNEL_DOWN;
                break;
            case "volup":
                code = KeyEvent.KEYCODE_VOLUME_UP;
                break;
            case "voldown":
                code = KeyEvent.KEYCODE_VOLUME_DOWN;
                break;
            case "guide":
                code = KeyEvent.KEYCODE_GUIDE;
                break;
            case "delete":
            case "backspace":
            case "del":
                code = KeyEvent.KEYCODE_DEL;
                break;
            default:
                // Unknown button: ignore it.
                return;
        }
        inject(code);
    }

    /** A full key press (down and up) on the front Activity. */
    private void inject(int code) {
        main.post(() -> {
            Activity a = App.front();
            if (a == null) return;
            // Down and up share downTime t. The up event takes its time after the down event has
            // been dispatched.
            long t = SystemClock.uptimeMillis();
            a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
            a.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        });
    }

    /** Types into whatever has focus on the front Activity. */
    private void type(String s) {
        if (s == null || s.isEmpty()) return;
        main.post(() -> typeQuery(s));
    }

    static void typeQuery(String s) {
        {
            Activity a = App.front();
            if (a == null) return;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                int code = keyCodeFor(c);
                long t = SystemClock.uptimeMillis();
                if (code != KeyEvent.KEYCODE_UNKNOWN) {
                    // keyCodeFor lowercases, so 'A' becomes KEYCODE_A with shift held. Symbols
                    // such as '@' never get shift.
                    int meta = Character.isUpperCase(c) ? KeyEvent.META_SHIFT_ON : 0;
                    a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, meta));
                    a.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, meta));
                } else {
                    // No key code: sent as a text event (ACTION_MULTIPLE carrying the character),
                    // which a text field inserts as it is.
                    a.dispatchKeyEvent(new KeyEvent(t, String.valueOf(c), KeyCharacterMap.VIRTUAL_KEYBOARD, 0));
                }
            }
        }
    }

    /** The keys a filter box is likely to meet; enough, and nothing that needs a keymap file. */
    private static int keyCodeFor(char c) {
        // Latin letters only.
        c = Character.toLowerCase(c);
        // For example, 'c' maps to KEYCODE_A + 2, which is KEYCODE_C; this relies on A–Z and 0–9
        // having consecutive key codes.
        if (c >= 'a' && c <= 'z') return KeyEvent.KEYCODE_A + (c - 'a');
        if (c >= '0' && c <= '9') return KeyEvent.KEYCODE_0 + (c - '0');
        switch (c) {
            case ' ': {
                return KeyEvent.KEYCODE_SPACE;
            }
            case '.': {
                return KeyEvent.KEYCODE_PERIOD;
            }
            case ',': {
                return KeyEvent.KEYCODE_COMMA;
            }
            case '-': {
                return KeyEvent.KEYCODE_MINUS;
            }
            case '/': {
                return KeyEvent.KEYCODE_SLASH;
            }
            case '@': {
                return KeyEvent.KEYCODE_AT;
            }
            case '\n': {
                return KeyEvent.KEYCODE_ENTER;
            }
            default: {
                return KeyEvent.KEYCODE_UNKNOWN;
            }
        }
    }

    /** A phone is only allowed what was paired with it. */
    private void auth(JSONObject j) {
        String tok = j.optString("token", "");
        try {
            // The token list is read on every request, so a new pairing counts at once.
            JSONArray all = new JSONArray(Prefs.get(ctx, "remote.tokens", "[]"));
            for (int i = 0; i < all.length(); i++)
                if (!tok.isEmpty() && tok.equals(all.optString(i))) return;
        } catch (Exception ignored) {
            // corrupt list reads as: nothing paired.
        }
        throw new SecurityException("Not paired. Pair again with the code on the TV.");
    }

    /**
     * Synchronized because pair, showInline and stopInline share the pairing state across request
     * threads.
     */
    private synchronized JSONObject pair(String entered) throws JSONException {
        long now = SystemClock.elapsedRealtime();

        // A screen already shows the code inline: keep it alive, refresh it only once it ran out.
        if (entered.isEmpty() && inline != null) {
            if (code == null || now > codeUntil) {
                String fresh = code = newCode();
                CodeListener l = inline;
                main.post(() -> l.onCode(fresh));
            }
            // Every empty-code request gives the current code another full minute.
            codeUntil = now + CODE_MS;
            return new JSONObject().put("ok", true).put("name", name());
        }

        // Nothing shows a code: make a fresh one and show it as a card.
        if (entered.isEmpty()) {
            code = newCode();
            codeUntil = now + CODE_MS;
            showCode(code);
            return new JSONObject().put("ok", true).put("name", name());
        }

        // The lockout is checked first, so even the right code is refused until it ends.
        if (now < lockedUntil)
            throw new SecurityException("Too many wrong codes. Try again in a minute.");
        if (code == null || now > codeUntil)
            throw new SecurityException("The code ran out. Ask the TV for a new one.");
        if (!code.equals(entered)) {
            // Four digits and no lockout would be guessable.
            if (++wrong >= 5) {
                wrong = 0;
                lockedUntil = now + CODE_MS;
                code = null;
                hideCode();
                if (inline != null) {
                    String fresh = code = newCode();
                    codeUntil = now + CODE_MS;
                    CodeListener l = inline;
                    main.post(() -> l.onCode(fresh));
                }
                throw new SecurityException("Too many wrong codes. Ask the TV for a new one.");
            }
            throw new SecurityException("That's not the code on the TV.");
        }

        // Cleared on success, so one code can pair only one phone.
        code = null;
        wrong = 0;
        hideCode();
        // 24 random bytes make exactly 32 URL-safe Base64 characters, so there is no padding to
        // drop.
        byte[] raw = new byte[24];
        rnd.nextBytes(raw);
        String token = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // Read, append and write happen under this method's lock, so two pairings can't drop each
        // other's token.
        JSONArray all = new JSONArray(Prefs.get(ctx, "remote.tokens", "[]"));
        all.put(token);
        while (all.length() > 10) all.remove(0);   // keep only the ten newest tokens
        Prefs.put(ctx, "remote.tokens", all.toString());

        CodeListener l = inline;
        main.post(() -> {
            toast("Phone remote connected");
            if (l != null) l.onPaired(token);
        });
        return new JSONObject().put("token", token).put("name", name()).put("id", id());
    }

    private void toast(String s) {
        App.toast(ctx, s);
    }

    private void showCode(String code) {
        main.post(() -> showCodeCard(code));
    }

    /** Drawn over whatever is on screen. */
    private void showCodeCard(String code) {
        // Any earlier card is removed first, so at most one is attached.
        hideCodeNow();
        Activity a = App.front();
        if (a == null || a.isFinishing()) {
            // Nothing to draw on: bring the app to the front and try again shortly.
            ctx.startActivity(new Intent(ctx, App.home())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            // Retries every 700 ms while this code is still current and no screen shows it inline.
            main.postDelayed(() -> { if (stillShown(code)) showCode(code); }, 700);
            return;
        }

        try {
            a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ignored) {
        }

        Ui ui = new Ui(a);
        LinearLayout card = ui.col();
        card.setGravity(Gravity.CENTER);
        card.setPadding(ui.px(36), ui.px(28), ui.px(36), ui.px(28));
        card.setBackground(ui.round(0xF0101428, 24, 0xff8f7cff));
        card.setElevation(ui.px(28));

        TextView caption = ui.text("Phone remote \u00b7 enter this code on your phone", 16, 0xffe9ebff, true);
        caption.setGravity(Gravity.CENTER);
        card.addView(caption);

        // Needs exactly four characters, which newCode() gives. "0427" is shown as "0  4  2  7".
        String spaced = code.charAt(0) + "  " + code.charAt(1) + "  " + code.charAt(2) + "  " + code.charAt(3);
        TextView digits = ui.mono(spaced, 56, 0xffffffff);
        digits.setGravity(Gravity.CENTER);
        digits.setPadding(0, ui.px(10), 0, ui.px(4));
        card.addView(digits);

        TextView hint = ui.text("Valid for about a minute", 13, 0xaabbccdd, false);
        hint.setGravity(Gravity.CENTER);
        card.addView(hint);

        // Set and cleared only on the main thread.
        codeCard = card;
        ViewGroup root = (ViewGroup) a.getWindow().getDecorView();
        root.addView(card, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        card.bringToFront();

        // Restarts the one-minute auto-hide from now.
        main.removeCallbacks(hideCodeRun);
        main.postDelayed(hideCodeRun, CODE_MS);
    }

    private View codeCard;

    private synchronized boolean stillShown(String c) {
        return c.equals(code) && inline == null && SystemClock.elapsedRealtime() <= codeUntil;
    }

    private final Runnable hideCodeRun = () -> hideCodeNow();

    private void hideCode() {
        main.post(this::hideCodeNow);
    }

    /** Takes the code card off again, wherever it is; only the main thread ever builds it. */
    private void hideCodeNow() {
        main.removeCallbacks(hideCodeRun);
        View v = codeCard;
        if (v == null) return;
        // Removes the card from whatever parent it has, even if that Activity is no longer in
        // front.
        if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        codeCard = null;
    }

    /**
     * Returns the code for the caller's screen to show itself. Registers l so refreshes and a
     * successful pairing reach it. The wrong count resets only when a new code is made.
     */
    public synchronized String showInline(CodeListener l) {
        this.inline = l;
        long now = SystemClock.elapsedRealtime();
        if (code == null || now > codeUntil) {
            code = newCode();
            wrong = 0;
        }
        codeUntil = now + CODE_MS;
        // This screen is already showing it; a card over the top of it would just get in the way.
        hideCode();
        return code;
    }

    public synchronized void stopInline(CodeListener l) {
        if (inline == l) inline = null;
    }

    /** Drops whichever screen showed the code inline. */
    public synchronized void clearInlineCodeListener() {
        inline = null;
    }

    /** Asks for a pairing code the way a phone sending an empty code does. */
    public void requestPairCode() {
        // Runs off the caller's thread, since pair() may wait on its lock.
        pool.execute(() -> pairWithEmptyCode());
    }

    private void pairWithEmptyCode() {
        try {
            pair("");
        } catch (Exception ignored) {

        }
    }

    /** Broadcasts who we are every two seconds so phones on the network can find us. */
    private void announce() {
        try {
            beacon = new DatagramSocket();
            beacon.setBroadcast(true);
            while (run.get()) {
                byte[] packet = new JSONObject()
                        .put("service", "SyncWaveTV")
                        .put("id", id())
                        .put("name", name())
                        .put("port", PORT)
                        .toString().getBytes(StandardCharsets.UTF_8);
                // The global broadcast, then the directed broadcast of each local address.
                try {
                    beacon.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("255.255.255.255"), BEACON_PORT));
                } catch (IOException ignored) {
                }
                for (String ip : LanScan.allIpv4()) {
                    String[] o = ip.split("\\.");
                    if (o.length != 4) continue;
                    try {
                        beacon.send(new DatagramPacket(packet, packet.length,
                                InetAddress.getByName(o[0] + "." + o[1] + "." + o[2] + ".255"), BEACON_PORT));
                    } catch (IOException ignored) {
                    }
                }
                // An interrupt only cuts one wait short; the loop ends only when run goes false.
                try { Thread.sleep(2000); } catch (InterruptedException ignored) { }
            }
        } catch (Exception ignored) {
        } finally {
            // Closed when the loop ends or on any failure.
            if (beacon != null) beacon.close();
        }
    }

    /** Where a phone should send the user to pair; always the TV's own page. */
    public static String pairUrl(Context ctx) {
        String page = Prefs.server(ctx);
        String ip = LanScan.localIpv4Public();
        // With no LAN address, the page has no address; the phone must then find the TV by beacon.
        if (ip == null) return page + "remote.html";
        return page + "remote.html?a=" + ip + ":" + PORT;
    }

    private String id() {
        // The first 8 characters of the device id, so the id stays the same across restarts of one
        // device.
        return "tv-" + Prefs.deviceId(ctx).substring(0, 8);
    }

    private String name() {
        String n = Prefs.get(ctx, "name", "");
        if (n.isEmpty()) n = "TV \u00b7 " + Build.MODEL;
        return n;
    }

    // Relays the dispatchers call.
    static void requestPairCodeNow(RemoteServer s) { s.pairWithEmptyCode(); }
    static void runAnnounce(RemoteServer s) { s.announce(); }
    static void startServer(RemoteServer s) { s.loop(); }
    static void hideCodeNowFor(RemoteServer s) { s.hideCodeNow(); }
    static JSONObject browsePlayer(Player p, JSONObject j) { return p.browse(j); }
    static Boolean playRoute(Player p, String key) { return p.play(key); }
    static void openPage(RemoteServer s, String what) { s.open(what); }
    static void showCodeOn(RemoteServer s, String code) { s.showCodeCard(code); }
    static void showCodeInstance(RemoteServer s, String code) { s.showCode(code); }
    static void serveSocket(RemoteServer s, Socket sock) { s.serve(sock); }
    static void commandPlayer(Player p, String what) { p.command(what); }
    static void notifyPaired(RemoteServer s, CodeListener l) {
        s.toast("Phone remote connected");
        if (l != null) l.onPaired();
    }
    static void deliverCode(CodeListener l, String code) { l.onCode(code); }
    static void notifyCode(CodeListener l, String code) { l.onCode(code); }

    /** Four digits, 0000-9999. */
    private static String newCode() {
        // %04d keeps leading zeros, so 42 becomes "0042" and every code has four characters.
        return String.format(Locale.US, "%04d", rnd.nextInt(10000));
    }
}
