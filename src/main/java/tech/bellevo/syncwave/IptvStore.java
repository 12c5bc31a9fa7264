package tech.bellevo.syncwave;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/** Reads, caches and parses IPTV playlists. */
final class IptvStore {

    /**
     * Keys that are not URLs, stored in the same preference as real URLs, so each branch checks
     * them before treating a key as a link.
     */
    static final String CATALOG = "catalog:server";
    static final String ALL_LISTS = "lists:all";

    // Former built-in playlist; skipped when it is still in the user list.
    private static final String OLD_BUILT_IN = "https://iptv-org.github.io/iptv/index.m3u";

    /** One channel parsed from a playlist or loaded from the catalogue. */
    public static final class Channel {
        String name;
        String group;
        String url;
        String id;
        String logo;
        String country;
        String language;
        /** Name of the AppConfig list this channel came from; set when all
         *  lists are loaded together. */
        String list;
        /** Positive when the channel has a stable numeric identity. */
        int sid;
        String category;
        String quality;
        final List<String[]> streams = new ArrayList<>();
        String epg;
        boolean featured;
        /** "b" means the server flagged the channel as not playing. */
        String status = "u";
        String err;
        boolean nsfw;

        /** Stable key: "id:" plus the sid when there is one, else the URL. */
        public String key() { return sid > 0 ? "id:" + sid : url; }
        /** True if the server already flagged this channel as not playing. */
        public boolean serverBroken() { return "b".equals(status); }
    }

    private IptvStore() {}

    /** M3U URLs the user added. */
    public static List<String> userPlaylists(Context ctx) {
        List<String> out = new ArrayList<>();
        // Malformed JSON keeps whatever was collected before the failure. Blanks, the reserved
        // keys, the old built-in list, managed URLs and duplicates are dropped.
        try {
            JSONArray a = new JSONArray(Prefs.get(ctx, "tv.lists", "[]"));
            // Playlists owned by an AppConfig managed source are left out.
            java.util.Set<String> managed = managedUrls(ctx);
            for (int i = 0; i < a.length(); i++) {
                String u = a.getString(i);
                if (u != null && !u.isEmpty() && !ALL_LISTS.equals(u)
                        && !OLD_BUILT_IN.equals(u)
                        && !managed.contains(u) && !out.contains(u)) out.add(u);
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static java.util.Set<String> managedUrls(Context ctx) {
        java.util.Set<String> urls = new java.util.LinkedHashSet<>();
        // Index 1 of each AppConfig source is its URL and index 0 is its display name.
        for (String[] source : AppConfig.tvLists(ctx)) urls.add(source[1]);
        return urls;
    }

    /** True when the playlist is owned by AppConfig rather than the user list. */
    public static boolean managed(Context ctx, String playlist) {
        // The reserved keys count as managed, so they can never be added to or removed from the
        // user list.
        if (ALL_LISTS.equals(playlist) || CATALOG.equals(playlist)) return true;
        for (String[] source : AppConfig.tvLists(ctx)) {
            if (source[1].equals(playlist)) return true;
        }
        return false;
    }

    /** All playlist keys shown by the source selector: the server catalog
     *  when available, otherwise the AppConfig lists in order; user extras
     *  follow in both cases. */
    public static List<String> playlists(Context ctx) {
        List<String> out = new ArrayList<>();
        // While the catalog is available, AppConfig lists are not offered; only the catalog and
        // user extras are.
        if (Catalog.available(ctx)) {
            out.add(CATALOG);
            for (String url : userPlaylists(ctx)) if (!out.contains(url)) out.add(url);
        } else {
            for (String[] source : AppConfig.tvLists(ctx)) {
                if (!out.contains(source[1])) out.add(source[1]);
            }
            for (String url : userPlaylists(ctx)) if (!out.contains(url)) out.add(url);
        }
        return out;
    }

    public static void addPlaylist(Context ctx, String url) {
        if (url == null || url.isEmpty() || ALL_LISTS.equals(url)
                || CATALOG.equals(url) || managed(ctx, url)) return;
        List<String> urls = userPlaylists(ctx);
        if (!urls.contains(url)) urls.add(url);
        // The whole list is rewritten from userPlaylists, which also drops any stale or managed
        // entries stored earlier.
        Prefs.put(ctx, "tv.lists", new JSONArray(urls).toString());
    }

    public static void removePlaylist(Context ctx, String url) {
        if (managed(ctx, url)) return;
        List<String> urls = userPlaylists(ctx);
        urls.remove(url);
        Prefs.put(ctx, "tv.lists", new JSONArray(urls).toString());
        // The cached copy goes with the list, and the selection is cleared if it pointed here, so
        // current() falls back.
        cacheFile(ctx, url).delete();
        if (url.equals(Prefs.get(ctx, "tv.current", ""))) setCurrent(ctx, "");
    }

    /** Return the selected playlist, falling back to the combined lists or
     *  the first user playlist when the saved one is no longer available. */
    public static String current(Context ctx) {
        boolean hasAppLists = !AppConfig.tvLists(ctx).isEmpty();
        String saved = Prefs.get(ctx, "tv.current", "");
        // With the catalog available, only a user playlist survives as the saved choice. An
        // AppConfig URL or ALL_LISTS falls back to CATALOG.
        if (Catalog.available(ctx)) {
            if (userPlaylists(ctx).contains(saved)) return saved;
            return CATALOG;
        }
        // ALL_LISTS stays valid only while AppConfig still has lists.
        if (ALL_LISTS.equals(saved) && hasAppLists) return saved;
        if (!saved.isEmpty() && !ALL_LISTS.equals(saved)
                && playlists(ctx).contains(saved)) return saved;
        if (hasAppLists) return ALL_LISTS;
        List<String> users = userPlaylists(ctx);
        // An empty string means there is no source at all; load returns no channels and cached
        // reports true.
        return users.isEmpty() ? "" : users.get(0);
    }

    public static void setCurrent(Context ctx, String url) {
        Prefs.put(ctx, "tv.current", url);
    }

    public static boolean cached(Context ctx, String playlist) {
        // An empty key has nothing to download, so it counts as cached.
        if (playlist.isEmpty()) return true;
        if (CATALOG.equals(playlist)) return Catalog.cached(ctx);
        if (ALL_LISTS.equals(playlist)) {
            for (String[] source : AppConfig.tvLists(ctx)) {
                if (!cacheFile(ctx, source[1]).isFile()) return false;
            }
            // Every configured list must be cached, and at least one must exist; with no lists
            // this is false.
            return !AppConfig.tvLists(ctx).isEmpty();
        }
        return cacheFile(ctx, playlist).isFile();
    }

    public static String name(Context ctx, String playlist) {
        if (ALL_LISTS.equals(playlist)) return "All lists";
        if (CATALOG.equals(playlist)) return "All channels";
        for (String[] source : AppConfig.tvLists(ctx)) {
            if (source[1].equals(playlist)) return source[0];
        }
        if (playlist.isEmpty()) return "No channels yet";
        return playlist.replaceAll("^https?://", "");
    }

    private static File cacheFile(Context ctx, String url) {
        File dir = new File(ctx.getCacheDir(), "tv");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The file name is the URL's hashCode in hex, e.g. a hash of 255 gives "ff.m3u".
        return new File(dir, Integer.toHexString(url.hashCode()) + ".m3u");
    }

    /** Load a playlist, downloading first when asked to or when nothing is cached. */
    public static List<Channel> load(Context ctx, String playlist, boolean refresh)
            throws IOException {
        if (playlist.isEmpty()) return new ArrayList<>();
        if (CATALOG.equals(playlist)) return Catalog.load(ctx, refresh);
        if (ALL_LISTS.equals(playlist)) {
            ArrayList<Channel> out = new ArrayList<>();
            // Channels are deduplicated by URL across lists; the first list to supply a URL keeps
            // it and names it.
            java.util.HashSet<String> seen = new java.util.HashSet<>();
            IOException lastFailure = null;
            for (String[] source : AppConfig.tvLists(ctx)) {
                try {
                    for (Channel channel : load(ctx, source[1], refresh)) {
                        if (seen.add(channel.url)) {
                            channel.list = source[0];
                            out.add(channel);
                        }
                    }
                } catch (IOException failure) {
                    // One broken configured list must not empty the
                    // otherwise usable combined view.
                    lastFailure = failure;
                }
            }
            // Fails only when no list yielded a channel, reporting the last failure seen.
            if (out.isEmpty() && lastFailure != null) throw lastFailure;
            return out;
        }
        File file = cacheFile(ctx, playlist);
        if (refresh || !file.isFile()) {
            try {
                download(playlist, file);
            } catch (IOException error) {
                // A failed refresh leaves the previous cached copy in use;
                // only a missing cache makes the failure visible.
                if (!file.isFile()) throw error;
            }
        }
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        }
    }

    private static void download(String listUrl, File out) throws IOException {
        // Data is written to a ".part" file and renamed over the cache only when complete, so a
        // failed download never replaces a good copy.
        File partial = new File(out.getPath() + ".part");
        String target = listUrl;
        HttpURLConnection connection = null;
        try {
            // Follow redirects manually, at most five of them.
            for (int redirect = 0; ; redirect++) {
                // At most five requests are made. A chain of four redirects is followed, and a
                // fifth redirect throws.
                if (redirect >= 5) throw new IOException("Too many redirects");
                connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "SyncWave/Android");
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null) {
                    target = new java.net.URL(new java.net.URL(target), location).toString();
                    connection.disconnect();
                    connection = null;
                    continue;
                }
                break;
            }
            // Status 400 and above fails here, leaving any cached copy as it was.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("The playlist link answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream o = new FileOutputStream(partial)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
            }
            if (!partial.renameTo(out)) throw new IOException("Couldn't save the playlist");
            connection.disconnect();
            connection = null;
            partial.delete();
        } finally {
            if (connection != null) connection.disconnect();
            // Runs on every exit. After a successful rename the ".part" file no longer exists, so
            // only leftovers are removed.
            partial.delete();
        }
    }

    /**
     * Matches key="value" pairs; a value cannot contain a double quote.
     */
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z0-9-]+)=\"([^\"]*)\"");

    /** Index of the first comma OUTSIDE a quoted attribute value -- the one
     *  separating the attribute block from the display name. Quoted
     *  attributes may contain commas, so "," alone is ambiguous. */
    private static int firstTopLevelComma(String extinf) {
        boolean inQuotes = false;
        for (int i = 0; i < extinf.length(); i++) {
            char c = extinf.charAt(i);
            if (c == '"') inQuotes = !inQuotes;
            else if (c == ',' && !inQuotes) return i;
        }
        return -1;
    }

    public static List<Channel> parse(InputStream in) throws IOException {
        List<Channel> out = new ArrayList<>();
        BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8), 65536);
        String line;
        Channel current = null;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            // A byte order mark at the start of the file is not trimmed by trim().
            if (line.startsWith("\uFEFF")) line = line.substring(1).trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXTINF")) {
                current = new Channel();
                int comma = firstTopLevelComma(line);
                // With no top-level comma the name is "Channel" and the whole line is scanned for
                // attributes.
                current.name = comma >= 0 ? line.substring(comma + 1).trim() : "Channel";
                Matcher m = ATTR.matcher(comma >= 0 ? line.substring(0, comma) : line);
                while (m.find()) {
                    String key = m.group(1).toLowerCase(Locale.ROOT);
                    String value = m.group(2).trim();
                    switch (key) {
                        case "group-title": current.group = value; break;
                        case "tvg-logo":
                            // An empty logo is stored as null rather than "".
                            current.logo = value.isEmpty() ? null : value; break;
                        case "tvg-country": current.country = value; break;
                        case "tvg-language": current.language = value; break;
                        case "tvg-id": current.id = value; break;
                    }
                }
            } else if (line.startsWith("#EXTGRP:") && current != null
                    && (current.group == null || current.group.isEmpty())) {
                current.group = line.substring(8).trim();
            } else if (line.startsWith("#")) {
                // Other directives are skipped so they never become a channel URL.
                continue;
            } else if (current != null) {
                current.url = line;
                if (current.group == null || current.group.isEmpty()) {
                    current.group = "Other";
                }
                // The group is cut at its first ';', e.g. "News;Sports" becomes "News". A leading
                // ';' leaves it unchanged.
                int semi = current.group.indexOf(';');
                if (semi > 0) current.group = current.group.substring(0, semi);
                if (current.name.isEmpty()) current.name = "Channel";
                out.add(current);
                current = null;
            }
        }
        return out;
    }

    public static Set<String> favorites(Context ctx) { return set(ctx, "tv.fav"); }
    public static Set<String> broken(Context ctx) { return set(ctx, "tv.broken"); }

    public static Set<String> set(Context ctx, String pref) {
        Set<String> out = new LinkedHashSet<>();
        try {
            JSONArray a = new JSONArray(Prefs.get(ctx, pref, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {}
        return out;
    }

    /** Group names, the group with the most channels first. */
    public static List<String> groups(List<Channel> channels) {
        HashMap<String, Integer> counts = new HashMap<>();
        for (Channel ch : channels) {
            Integer n = counts.get(ch.group);
            counts.put(ch.group, n == null ? 1 : n + 1);
        }
        ArrayList<String> out = new ArrayList<>(counts.keySet());
        // Larger counts come first; groups with equal counts keep the map's iteration order.
        Collections.sort(out, (first, second) -> counts.get(second) - counts.get(first));
        return out;
    }

    /** Larger counts first; both keys must be in the map. */
    public static int compareCounts(HashMap counts, String first, String second) {
        return (Integer) counts.get(second) - (Integer) counts.get(first);
    }

    public static void mark(Context ctx, String pref, String url, boolean add) {
        Set<String> s = set(ctx, pref);
        // Preferences are written only when the set actually changed.
        if (add ? s.add(url) : s.remove(url)) saveSet(ctx, pref, s);
    }

    public static boolean toggle(Context ctx, String pref, String url) {
        Set<String> s = set(ctx, pref);
        // A successful remove means the URL was present, so the new state is off; otherwise it is
        // added and on.
        boolean now = !s.remove(url);
        if (now) s.add(url);
        saveSet(ctx, pref, s);
        return now;
    }

    public static void saveSet(Context ctx, String pref, Set<String> s) {
        Prefs.put(ctx, pref, new JSONArray(s).toString());
    }

}
