package tech.bellevo.syncwave;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

/** Tiny SharedPreferences wrapper for the settings screen + identity. */
public final class Prefs {
    private Prefs() {}
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("syncwave", Context.MODE_PRIVATE);
    }

    public static final String MODE_ONLINE = "online";
    public static final String MODE_LOCAL  = "local";
    public static final String MODE_BOTH   = "both";

    public static String server(Context c) {
        String s = normalizeServer(sp(c).getString("server", DEFAULT_SERVER));
        if (isLoopback(s)) return DEFAULT_SERVER; // a loopback address never stands as the server
        return s;
    }
    public static void setServer(Context c, String s) {
        String out = normalizeServer(s); // absorb paste junk at write time too
        if (isLoopback(out)) out = DEFAULT_SERVER;
        sp(c).edit().putString("server", out).apply();
    }

    /** The default server, and the value that replaces stored loopback addresses. */
    public static final String DEFAULT_SERVER = "https://sync-server.example/";

    /** True for an http(s) loopback URL. Used to scrub loopback addresses;
     *  a room's own hub choice is judged by {@link LocalHub#isHubUrl}. */
    public static boolean isLoopback(String url) {
        return url != null && url.matches("(?i)^https?://(localhost|127\\.[0-9.]+|\\[::1\\])(:\\d+)?/.*");
    }

    /** Coerce user-typed server input into a URL ending in a slash.
     *  Trims whitespace (empty input gives the default server), adds https:// when no
     *  scheme is present, strips a query, cuts a trailing *.html page back to its
     *  directory, and guarantees a trailing slash. */
    public static String normalizeServer(String s) {
        String t = s == null ? "" : s.trim();
        if (t.isEmpty()) return DEFAULT_SERVER;
        if (!t.startsWith("http://") && !t.startsWith("https://")) t = "https://" + t;
        int q = t.indexOf('?'); if (q >= 0) t = t.substring(0, q);
        // The query is gone by now, so "page.html?x" is seen as a page and cut back to its
        // directory.
        if (t.endsWith(".html")) t = t.substring(0, t.lastIndexOf('/') + 1);
        if (!t.endsWith("/")) t = t + "/";
        return t;
    }

    /** The saved connection mode; defaults to online. */
    public static String mode(Context c) { return sp(c).getString("mode", MODE_ONLINE); }
    public static void setMode(Context c, String m) { sp(c).edit().putString("mode", m).apply(); }

    /** Recent rooms for the room-code picker (newest first). */
    private static final int MAX_RECENT = 30;
    public static List<String> recentRooms(Context c) {
        List<String> out = new ArrayList<>();
        try {
            // Malformed stored JSON is caught. The entries read before the failure are kept, so
            // the result is empty or partial.
            JSONArray a = new JSONArray(sp(c).getString("rooms", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {}
        return out;
    }
    /** Put `room` at the top of the recent list (deduped). */
    public static void addRecentRoom(Context c, String room) {
        List<String> r = recentRooms(c);
        // remove drops the first match. The list is kept free of duplicates, so this moves the
        // room to the front.
        r.remove(room); r.add(0, room);
        JSONArray a = new JSONArray();
        // Caps the list at MAX_RECENT (30) entries, dropping the oldest. Only this path enforces
        // the cap.
        for (int i = 0; i < r.size() && i < MAX_RECENT; i++) a.put(r.get(i));
        sp(c).edit().putString("rooms", a.toString()).apply();
    }
    public static void removeRecentRoom(Context c, String room) {
        List<String> l = recentRooms(c); l.remove(room);
        sp(c).edit().putString("rooms", new JSONArray(l).toString()).apply();
        // Uses a separate edit, so the list and token writes are two applies.
        setAdminToken(c, room, null); // its token dies with it
    }

    /** Prune recent rooms the server no longer lists; each pruned room's admin token
     *  is removed as well. */
    public static void pruneGoneRooms(Context c, Collection<String> serverRooms) {
        Set<String> keep = new HashSet<>(serverRooms);
        List<String> l = recentRooms(c);
        List<String> kept = new ArrayList<>();
        boolean changed = false;
        for (String r : l) {
            if (keep.contains(r)) kept.add(r);
            else { changed = true; setAdminToken(c, r, null); } // its stale token dies with it
        }
        // Writes only when a room was dropped. Tokens for dropped rooms are cleared above, even
        // though the list write happens once.
        if (changed)
            sp(c).edit().putString("rooms", new JSONArray(kept).toString()).apply();
    }

    /** Admin (owner) capability token for a room; null if not owner. */
    public static String adminToken(Context c, String room) {
        return sp(c).getString("admin." + room, null);
    }
    public static void setAdminToken(Context c, String room, String token) {
        SharedPreferences.Editor e = sp(c).edit();
        if (token == null) e.remove("admin." + room); else e.putString("admin." + room, token);
        e.apply();
    }

    /** Which server a room rides on. Falls back to {@link #server} when none is stored. */
    public static String roomServer(Context c, String room) {
        String s = sp(c).getString("room.server." + room, null);
        if (s == null) return server(c);
        s = normalizeServer(s);
        // A loopback address is replaced unless it is a local hub URL.
        if (isLoopback(s) && !LocalHub.isHubUrl(s)) return server(c);
        return s;
    }
    public static void setRoomServer(Context c, String room, String server) {
        SharedPreferences.Editor e = sp(c).edit();
        if (server == null) e.remove("room.server." + room);
        else e.putString("room.server." + room, normalizeServer(server));
        e.apply();
    }

    /** Device identity: name shown in the roster + a stable random id. */
    public static String name(Context c) {
        String n = sp(c).getString("name", "");
        // Blank or unset names fall back to the device model. setName trims its input, so
        // whitespace-only names also fall back.
        return n.isEmpty() ? Build.MODEL : n;
    }
    public static void setName(Context c, String n) { sp(c).edit().putString("name", n == null ? "" : n.trim()).apply(); }
    public static String deviceId(Context c) {
        String id = sp(c).getString("device", null);
        // Generated once and then persisted. apply() is asynchronous, but later reads in this
        // process see the value at once.
        if (id == null) { id = UUID.randomUUID().toString(); sp(c).edit().putString("device", id).apply(); }
        return id;
    }

    // Generic get/set helpers.
    public static String get(Context c, String k, String def) { return sp(c).getString(k, def); }
    public static void put(Context c, String k, String v) { sp(c).edit().putString(k, v).apply(); }
    public static boolean getBool(Context c, String k, boolean def) { return sp(c).getBoolean(k, def); }
    public static void putBool(Context c, String k, boolean v) { sp(c).edit().putBoolean(k, v).apply(); }
    public static int getInt(Context c, String k, int def) { return sp(c).getInt(k, def); }
    public static void putInt(Context c, String k, int v) { sp(c).edit().putInt(k, v).apply(); }
    public static float getFloat(Context c, String k, float def) { return sp(c).getFloat(k, def); }
    public static void putFloat(Context c, String k, float v) { sp(c).edit().putFloat(k, v).apply(); }
}
