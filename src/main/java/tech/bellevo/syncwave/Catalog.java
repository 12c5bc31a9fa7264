/*
 * Keeps a local copy of the server's TV channel catalog and turns it into channel objects plus
 * side data. load uses the cache file's age to decide whether to ask the server, sending the
 * cached stamp so the server can answer "unchanged". It writes a new list through a temporary
 * file, then parses whatever text it ends up with. parse builds a fresh Meta and publishes it
 * through the volatile meta field only after all parsing succeeded, so meta() returns a complete
 * set, either the previous one or the new one. The guide, report and watch-time calls go to the
 * same server and swallow their errors.
 */
package tech.bellevo.syncwave;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server copy of the TV list. It is cached only after it downloads completely, and the old cache keeps
 * serving when a new list can't be fetched.
 */
final class Catalog {
    /** how long a cached list counts as fresh */
    private static final long FRESH_MS = 5 * 60_000;

    /** extra data that comes along with the list */
    public static final class Meta {
        /**
         * Each list keeps the server's order, and the matching name maps translate ids to display
         * names.
         */
        final List<Item> countries = new ArrayList<>(), categories = new ArrayList<>(), languages = new ArrayList<>();
        final List<Banner> banners = new ArrayList<>();
        /**
         * Category ids the settings mark as locked, in server order without duplicates.
         */
        final Set<String> locked = new LinkedHashSet<>();
        final Map<String, String> categoryNames = new HashMap<>(),
            countryNames = new HashMap<>(), languageNames = new HashMap<>();
        /**
         * Stays true unless the settings object says otherwise, including when settings are
         * absent.
         */
        boolean autoSkip = true;
        String home = "";
        /** version of the list */
        long stamp;
    }
    public static final class Item {
        final String id, name, flag; final int count;
        public Item(String i, String n, String f, int c) { id = i; name = n; flag = f; count = c; }
    }
    public static final class Banner { String title, subtitle, image, url; int channel; }

    /**
     * Replaced as a whole by parse; volatile so other threads see the new object.
     */
    private static volatile Meta meta = new Meta();

    private Catalog() {}

    /**
     * Off unless the app config sets tvCatalog.
     */
    public static boolean available(Context c) {
        return AppConfig.get(c).optBoolean("tvCatalog", false);
    }

    public static boolean cached(Context c) {
        return file(c).isFile();
    }

    /**
     * Creates the cache subdirectory on each call; a failed mkdirs shows up only when the file is
     * opened.
     */
    private static File file(Context c) {
        File dir = new File(c.getCacheDir(), "tv");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, "catalog.json");
    }

    /**
     * Skips entries that are not objects. A repeated id adds a second item, while the name map
     * keeps the last name.
     */
    private static void fill(JSONArray arr, List<Item> target, Map<String, String> names) {
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Item item = new Item(o.optString("id"), o.optString("name"), o.optString("flag", ""), o.optInt("count"));
            target.add(item); names.put(item.id, item.name);
        }
    }

    /**
     * The channel list, refreshed from the server when the cache is old. Network failure still serves the
     * previous list if there is one.
     */
    public static List<IptvStore.Channel> load(Context c, boolean force) throws IOException {
        File file = file(c);
        String cached = file.isFile() ? read(file) : null;
        // Freshness comes from the file's modification time, which an unchanged reply also renews.
        boolean fresh = cached != null && System.currentTimeMillis() - file.lastModified() < FRESH_MS;
        if (force || !fresh) {
            long stamp = 0;
            // A forced reload sends no stamp, so the server must return the full list. An
            // unreadable cache also leaves the stamp at 0.
            if (cached != null && !force) try { stamp = new JSONObject(cached).optLong("stamp", 0); } catch (Exception ignored) {}
            try {
                JSONObject r = (JSONObject) new Api(Prefs.server(c), Prefs.deviceId(c), Prefs.name(c))
                    .call("GET", "/tv/catalog", stamp > 0 ? "stamp=" + stamp : null, null);
                // The server confirms the cached copy is current, so touching the file restarts
                // the five-minute window without rewriting it.
                if (r.optBoolean("unchanged") && cached != null) {
                    //noinspection ResultOfMethodCallIgnored
                    file.setLastModified(System.currentTimeMillis());
                } else {
                    cached = r.toString();
                    write(file, cached);
                }
            } catch (IOException e) {
                // Only IOException is caught here. With a cached copy, the stale list is parsed
                // instead, and other exceptions from the call propagate.
                if (cached == null) throw e;                // no network and no cache: nothing to show
            }
        }
        try {
            // At this point cached holds either the old file text or the new response that was
            // just written.
            return parse(new JSONObject(cached));
        } catch (Exception bad) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();                       // a damaged cache must not block every future start
            throw new IOException("The channel list was damaged: try again");
        }
    }

    public static Meta meta() {
        return meta;
    }

    /**
     * Now/next for the given guide ids. Failure gives an empty array, not an error.
     */
    public static JSONArray nowNext(Context c, String epgIds) {
        // Empty input returns an empty array without contacting the server.
        if (epgIds == null || epgIds.isEmpty()) return new JSONArray();
        try {
            JSONObject r = (JSONObject) new Api(Prefs.server(c), Prefs.deviceId(c), Prefs.name(c))
                .call("GET", "/tv/epg", "ids=" + Api.enc(epgIds), null);
            // The reply is looked up under the exact ids string that was sent.
            JSONArray a = r.optJSONArray(epgIds);
            return a == null ? new JSONArray() : a;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static List<IptvStore.Channel> parse(JSONObject root) {
        // Built locally and assigned to the shared field only at the end, so an exception partway
        // leaves the previous Meta in place.
        Meta meta = new Meta();
        meta.stamp = root.optLong("stamp");
        meta.home = root.optString("home", "");
        fill(root.optJSONArray("countries"), meta.countries, meta.countryNames);
        fill(root.optJSONArray("categories"), meta.categories, meta.categoryNames);
        fill(root.optJSONArray("languages"), meta.languages, meta.languageNames);
        JSONObject cfg = root.optJSONObject("settings");
        if (cfg != null) {
            meta.autoSkip = cfg.optBoolean("autoSkip", true);
            JSONArray lk = cfg.optJSONArray("lockedCategories");
            for (int i = 0; lk != null && i < lk.length(); i++) meta.locked.add(lk.optString(i));
        }
        JSONArray bn = root.optJSONArray("banners");
        for (int i = 0; bn != null && i < bn.length(); i++) {
            JSONObject o = bn.optJSONObject(i);
            if (o == null) continue;
            Banner b = new Banner();
            b.title = o.optString("title"); b.subtitle = o.optString("subtitle");
            b.image = o.optString("image", null); b.url = o.optString("url", null);
            b.channel = o.optInt("channel", 0);
            meta.banners.add(b);
        }
        JSONArray arr = root.optJSONArray("channels");
        List<IptvStore.Channel> channels = new ArrayList<>(arr == null ? 0 : arr.length());
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            JSONArray urls = o.optJSONArray("u");
            if (urls == null || urls.length() == 0) continue;       // a channel with no stream is no channel
            IptvStore.Channel ch = new IptvStore.Channel();
            // A missing "i" gives sid 0, which report and watched then ignore.
            ch.sid = o.optInt("i"); ch.name = o.optString("n"); ch.logo = o.optString("l", null);
            ch.category = o.optString("g", "general");
            // group is the category's display name when the categories list has one, otherwise the
            // raw id.
            ch.group = meta.categoryNames.containsKey(ch.category) ? meta.categoryNames.get(ch.category) : ch.category;
            ch.country = o.optString("c", null); ch.language = o.optString("lg", null);
            ch.epg = o.optString("e", null); ch.quality = o.optString("q", null);
            ch.featured = o.optInt("f") == 1; ch.nsfw = o.optInt("x") == 1;
            ch.status = o.optString("s", "u"); ch.err = o.optString("err", null);
            for (int j = 0; j < urls.length(); j++) {
                JSONObject s = urls.optJSONObject(j);
                // Each stream holds the url plus the ua and ref values, which may be null; entries
                // that are not objects are skipped.
                if (s != null) ch.streams.add(new String[] { s.optString("u"), s.optString("ua", null), s.optString("ref", null) });
            }
            // The first stream is the default url.
            ch.url = ch.streams.get(0)[0];
            channels.add(ch);
        }
        Catalog.meta = meta;
        return channels;
    }

    private static String read(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            // Sizes the buffer from the file length, stops early if the stream ends first, and
            // decodes only the bytes read.
            byte[] b = new byte[(int) f.length()];
            int got = 0;
            while (got < b.length) { int n = in.read(b, got, b.length - got); if (n <= 0) break; got += n; }
            return new String(b, 0, got, StandardCharsets.UTF_8);
        }
    }

    /**
     * Tell the server this channel works or doesn't. Best-effort and silent, never awaited: a lost report
     * must never be the reason a channel doesn't start.
     */
    public static void report(Context c, IptvStore.Channel ch, String url, boolean ok, String err) {
        if (ch == null || ch.sid <= 0) return;
        // The thread holds only the application context, not the caller's.
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                // One new thread per report, and nothing waits for it or retries it.
                new Api(Prefs.server(app), Prefs.deviceId(app), Prefs.name(app))
                    .post("/tv/report", new JSONObject().put("id", ch.sid).put("ok", ok).put("url", url).put("error", err));
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * The guide for one channel, fetched on demand. Empty array when there is none or the call fails.
     */
    public static JSONArray schedule(Context c, String id) {
        try {
            Object r = new Api(Prefs.server(c), Prefs.deviceId(c), Prefs.name(c))
                .call("GET", "/tv/epg/" + id, null, null);
            return r instanceof JSONArray ? (JSONArray) r : new JSONArray();
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Report time spent watching a channel. Anything under ten seconds is not reported.
     * Best-effort and silent like {@link #report}.
     */
    public static void watched(Context c, IptvStore.Channel ch, long secs) {
        // Returns without starting a thread when the time is under ten seconds or there is no
        // server id.
        if (ch == null || ch.sid <= 0 || secs < 10) return;
        Context app = c.getApplicationContext();
        new Thread(() -> {
            try {
                new Api(Prefs.server(app), Prefs.deviceId(app), Prefs.name(app))
                    .post("/tv/play", new JSONObject().put("id", ch.sid).put("secs", secs));
            } catch (Exception ignored) {}
        }).start();
    }

    private static void write(File f, String body) throws IOException {
        // Writing to a .part file first means a failed or partial write leaves the existing
        // catalog.json untouched.
        File tmp = new File(f.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // If the rename fails while the old file exists, the old file is deleted and the rename
        // retried once; a second failure throws.
        if (!tmp.renameTo(f)) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
            if (!tmp.renameTo(f)) throw new IOException("Couldn't save the channel list");
        }
    }
}
