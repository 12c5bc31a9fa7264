package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The remote app config — branding (icon/name/tagline/wordmark), the home feature tiles, the TV
 * lists, the developer block and the minimum supported version — fetched from
 * {@code GET /app-config?platform=phone} and cached in prefs so it survives offline launches.
 */
final class AppConfig {
    private AppConfig() {}

    /**
     * Whole config object, loaded lazily from prefs. It is replaced wholesale under the class lock
     * and never mutated in place.
     */
    private static JSONObject mem;
    /**
     * One worker thread, so image downloads and config refreshes run one at a time, in submission
     * order.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The remote branding block ({@code name}/{@code tagline}/{@code icon}/{@code wordmark}), or null. */
    private static JSONObject branding(Context c) { return get(c).optJSONObject("branding"); }
    /** The active display name: a non-empty remote {@code name}, else "SyncWave". */
    public static String name(Context c) {
        JSONObject b = branding(c);
        String n = b != null ? b.optString("name", "") : "";
        return n.isEmpty() ? "SyncWave" : n;
    }
    /** The remote tagline, or {@code fallback} if none is set. */
    public static String tagline(Context c, String fallback) {
        JSONObject b = branding(c);
        String t = b != null ? b.optString("tagline", "") : "";
        return t.isEmpty() ? fallback : t;
    }
    /** The remote icon URL, or null. */
    public static String iconUrl(Context c) { JSONObject b = branding(c); return (b == null || b.isNull("icon")) ? null : b.optString("icon", null); }
    /** The remote wordmark URL, or null. */
    public static String wordmarkUrl(Context c) { JSONObject b = branding(c); return (b == null || b.isNull("wordmark")) ? null : b.optString("wordmark", null); }
    /** The remote {@code developer} block, or null. */
    public static JSONObject developer(Context c) { return get(c).optJSONObject("developer"); }

    public static boolean devMode(Context c) { return "1".equals(Prefs.get(c, "devmode", "0")); }
    public static void setDevMode(Context c, boolean on) { Prefs.put(c, "devmode", on ? "1" : "0"); }

    /** The server-declared home feature tiles ({type,title,subtitle,icon} from {@code features}).
     *  When the config has no {@code features} list, bundled Live and Player tiles are returned. */
    public static List<JSONObject> features(Context c) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = get(c).optJSONArray("features");
        for (int i = 0; a != null && i < a.length(); i++) { JSONObject f = a.optJSONObject(i); if (f != null) out.add(f); }
        // The bundled tiles apply only when the key is missing or not an array. An empty list
        // stays empty, which means no tiles.
        if (a == null) {
            try {
                out.add(new JSONObject().put("type","live").put("title","Live").put("subtitle","TV channels").put("icon","tv"));
                out.add(new JSONObject().put("type","player").put("title","Player").put("subtitle","Rooms available now").put("icon","music"));
            } catch (Exception ignored) {}
        }
        return out;
    }

    /** The live-TV lists from {@code tvLists}, each as {name, url}; entries without a url are skipped. */
    public static List<String[]> tvLists(Context c) {
        List<String[]> out = new ArrayList<>();
        JSONArray a = get(c).optJSONArray("tvLists");
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject l = a.optJSONObject(i);
            if (l == null) continue;
            // A missing url reads as "", which skips the entry.
            String url = l.optString("url");
            if (!url.isEmpty()) out.add(new String[]{ l.optString("name", "List"), url });
        }
        return out;
    }

    public static synchronized JSONObject get(Context c) {
        // An unparsable cached copy becomes an empty object, so every accessor falls back to its
        // defaults.
        if (mem == null) { try { mem = new JSONObject(Prefs.get(c, "appcfg", "{}")); } catch (Exception e) { mem = new JSONObject(); } }
        return mem;
    }

    /** True when the backend's {@code api.minVersionCode} is above this install's version code. */
    public static boolean tooOld(Context c) {
        JSONObject api = get(c).optJSONObject("api");
        // A missing api block or minVersionCode counts as 0, so the app is never too old.
        return api != null && api.optInt("minVersionCode", 0) > AppUpdate.installedCode(c);
    }

    /** Android drawable for a server icon name (the field is a free string, so unknown names fall back). */
    public static int iconRes(String name) {
        // Switching on a null string throws, hence the empty-string substitute.
        if (name == null) name = "";
        switch (name) {
            case "music":  return R.drawable.ic_music;
            case "tv":     return R.drawable.ic_tv;
            case "radio":  return R.drawable.ic_radar;
            case "sports": return R.drawable.ic_star;
            case "news":   return R.drawable.ic_list;
            case "kids":   return R.drawable.ic_star;
            case "movie":   return R.drawable.ic_movie;
            case "star":   return R.drawable.ic_star;
            default:       return R.drawable.ic_web;
        }
    }

    /** Load a remote image URL into a view: a copy cached under files/brand is shown at once,
     *  otherwise the image is downloaded, cached and shown on the main thread. */
    public static void image(ImageView v, String url) {
        if (url == null || url.isEmpty()) return;
        Context app = v.getContext().getApplicationContext();
        // The file name is the URL's hashCode in hex, which String defines the same on every
        // launch. An image cached once is reused without refetching.
        File file = new File(new File(app.getFilesDir(), "brand"), Integer.toHexString(url.hashCode()) + ".img");
        if (file.isFile()) {
            Bitmap bm = BitmapFactory.decodeFile(file.getPath());
            // A cached file that won't decode falls through to a fresh download that overwrites
            // it.
            if (bm != null) { v.setImageBitmap(bm); return; }
        }
        EXEC.execute(() -> download(file, url, v));
    }

    /** Download {@code url} into {@code file}, then show it in {@code v}; silent on failure. */
    static void download(File file, String url, ImageView v) {
        HttpURLConnection conn = null;
        try {
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // Decoded only after both streams are closed, so the file is complete.
            Bitmap bm = BitmapFactory.decodeFile(file.getPath());
            // Views may only be touched on the main thread.
            if (bm != null) MAIN.post(() -> v.setImageBitmap(bm));
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Download the config off the UI thread into the cache; silent on failure (the cached copy still
     *  applies). {@code onChanged} fires on the main thread when the new config's {@code stamp}
     *  differs from the cached one. */
    public static void refresh(final Context c, final Runnable onChanged) {
        final Context app = c.getApplicationContext();
        EXEC.execute(new Runnable() { public void run() {
            try {
                JSONObject j = fetch(app);
                // The old stamp is read before the swap. A first fetch against the empty cache
                // compares -1 to 0 when neither has a stamp, so onChanged still fires.
                long oldStamp = get(app).optLong("stamp", -1L);
                // The class lock matches the synchronized get(), so readers see either the old
                // config or the new one, never half of each. Prefs keep it for offline launches.
                synchronized (AppConfig.class) { mem = j; Prefs.put(app, "appcfg", j.toString()); }
                if (j.optLong("stamp", 0L) != oldStamp && onChanged != null) MAIN.post(onChanged);
            } catch (Exception ignored) {}
        }});
    }

    /** Fetch and cache the config on a background thread, then report on the main thread whether
     *  the backend was reached. */
    public static void reach(Context c, final Consumer<Boolean> onComplete) {
        final Context app = c.getApplicationContext();
        // Runs on its own thread rather than EXEC, so the callback does not queue behind image
        // downloads.
        new Thread(new Runnable() { public void run() {
            boolean ok = false;
            try {
                JSONObject j = fetch(app);
                synchronized (AppConfig.class) { mem = j; Prefs.put(app, "appcfg", j.toString()); ok = true; }
            } catch (Exception ignored) {}
            final boolean reached = ok;
            // Always reports back, false on any fetch or parse failure.
            MAIN.post(new Runnable() { public void run() { onComplete.accept(reached); } });
        }}, "sw-reach").start();
    }

    /** GET /app-config?platform=phone, returned as the parsed JSON object. */
    private static JSONObject fetch(Context c) throws IOException {
        return (JSONObject) new Api(Prefs.server(c), Prefs.deviceId(c), Prefs.name(c)).call("GET", "/app-config", "platform=phone", null);
    }
}
