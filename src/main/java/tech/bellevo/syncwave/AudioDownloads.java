/*
 * Keeps one process-wide list of audio download jobs and merges it with the audio files in a
 * library folder, so callers see queued, running, failed and finished tracks in one list. Direct
 * URLs and YouTube links are queued on a two-thread pool, whose workers update the shared Item
 * objects and post change notices that run registered listeners on the main thread. Finished files
 * go to the media scanner, and their title, artist and source are saved as a JSON array in Prefs,
 * which later file listings read back. A request whose source already has a finished file returns
 * that file instead of downloading again.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AudioDownloads {
    /**
     * Mutable record shared between pool threads, which write it, and main-thread listeners, which
     * read it. In the shown code status is "queued", "running", "done" or "error"; for YouTube
     * jobs bytes and total hold a percent out of 100 while running, then real file sizes once
     * done.
     */
    public static final class Item {
        String id;
        String title;
        String status;
        String path;
        long bytes;
        long total;
        long createdAt;
        boolean fromYoutube;
        String sourceUrl;
        String artist;
        String error;

    }

    public interface Listener { void onChanged(); }
    public interface Done { void done(Item item); }

    /**
     * Listener passes and Done callbacks are posted here, so they always run on the UI thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * At most two downloads run at once; further jobs wait in the executor queue.
     */
    private static final ExecutorService io = Executors.newFixedThreadPool(2);
    private static final List<Listener> listeners = new ArrayList<>();
    /**
     * Newest job first, since new jobs are inserted at index 0; guarded by the class lock, like
     * listeners.
     */
    private static final List<Item> jobs = new ArrayList<>();

    private AudioDownloads(){}

    /**
     * Shaped as a FilenameFilter for listFiles, where the first argument is the directory; only
     * the lowercased extension decides, so "Mix.FLAC" passes and "notes.txt" does not.
     */
    static boolean isAudioFile(File file, String name) {
        String n = name.toLowerCase(Locale.US);
        return n.endsWith(".mp3") || n.endsWith(".m4a") || n.endsWith(".aac") || n.endsWith(".ogg")
                || n.endsWith(".opus") || n.endsWith(".flac") || n.endsWith(".wav");
    }

    /**
     * Prefers Music/SyncWave/Library in shared storage; only when that folder neither exists nor
     * can be created does it fall back to Library under the app's own Music folder, created on a
     * best-effort basis.
     */
    public static File dir(Context context) {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File d = new File(music, "SyncWave/Library");
        if (d.exists() || d.mkdirs()) return d;
        File p = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Library");
        if (!p.exists()) p.mkdirs();
        return p;
    }

    /**
     * Null and duplicate registrations are ignored, so each listener runs once per notice.
     */
    public static synchronized void watch(Listener l) {
        if (l == null) return;
        if (!listeners.contains(l)) listeners.add(l);
    }

    public static synchronized void unwatch(Listener l) { listeners.remove(l); }

    /**
     * The list is a copy, but its Item objects are the live ones that workers keep changing.
     */
    public static synchronized List<Item> jobs() { return new ArrayList<>(jobs); }

    /**
     * Jobs come first in their newest-first order, then the file listing in its own newest-first
     * order; the two parts are not interleaved by date. The disk listing runs outside the lock.
     */
    public static List<Item> all(Context context) {
        List<Item> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        synchronized (AudioDownloads.class) {
            for (Item job : jobs) {
                out.add(job);
                if (job.path != null) seen.add(job.path);
            }
        }
        // Files that already belong to a job are listed only once.
        for (Item f : files(context)) {
            if (f.path != null && seen.contains(f.path)) continue;
            out.add(f);
        }
        return out;
    }

    /**
     * Builds one "done" Item per audio file: the id is "file:" plus the file name, and the title
     * is the name minus its last extension ("Set (2).mp3" gives "Set (2)") unless saved metadata
     * holds a non-empty title.
     */
    public static List<Item> files(Context context) {
        File[] entries = dir(context).listFiles(AudioDownloads::isAudioFile);
        List<Item> out = new ArrayList<>();
        if (entries == null) return out;
        for (File f : entries) {
            Item it = new Item();
            it.id = "file:" + f.getName();
            it.title = f.getName().replaceAll("\\.[^.]+$", "");
            it.path = f.getAbsolutePath();
            JSONObject m = metaFor(context, it.path);
            if (m != null) {
                if (!m.optString("title").isEmpty()) it.title = m.optString("title");
                it.artist = m.optString("artist", "");
                // Entries written by rememberMeta store "" when there was no source, so this can
                // be an empty string rather than null.
                it.sourceUrl = m.optString("sourceUrl", null);
                it.fromYoutube = it.sourceUrl != null && LocalHub.youtubeId(it.sourceUrl) != null;
            }
            it.status = "done";
            it.bytes = f.length();
            it.total = f.length();
            it.createdAt = f.lastModified();
            out.add(it);
        }
        Collections.sort(out, AudioDownloads::compareCreatedDesc);
        return out;
    }

    /**
     * When a finished file for this source exists, a ready Item is returned and nothing is queued
     * or added to jobs. Otherwise the new job goes to the front, listeners are told, and the
     * caller gets the live Item while the pool downloads it.
     */
    public static Item enqueueUrl(Context context, String title, String sourceUrl, String mime) {
        Context app = context.getApplicationContext();
        // saved lists the library folder and reads Prefs on the calling thread.
        File already = saved(app, sourceUrl);
        if (already != null) return finished(title, null, sourceUrl, already);
        Item item = new Item();
        item.id = UUID.randomUUID().toString();
        item.title = title != null && !title.isEmpty() ? title : guessName(sourceUrl);
        item.sourceUrl = sourceUrl;
        item.status = "queued";
        item.createdAt = System.currentTimeMillis();
        synchronized (AudioDownloads.class) { jobs.add(0, item); }
        notifyChanged();
        io.execute(() -> runUrl(app, item, mime, sourceUrl));
        return item;
    }

    /**
     * Runs on a pool thread; notifies once on start, once per chunk read, and once at the end
     * whether it succeeded or failed.
     */
    private static void runUrl(Context context, Item item, String mime, String url) {
        item.status = "running";
        notifyChanged();
        try {
            String ext = extFor(mime, url);
            String title = item.title;
            // Appends the extension unless the title already ends with it, then turns each run of
            // path-unsafe characters into one underscore; a title "A/B: live" with ".mp3" becomes
            // "A_B_ live.mp3".
            String name = (!title.toLowerCase(Locale.US).endsWith(ext) ? title + ext : title)
                    .replaceAll("[\\\\/:*?\"<>|]+", "_");
            File out = unique(dir(context), name);
            // The path is set before connecting so the catch block can remove a partial file.
            item.path = out.getAbsolutePath();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(120000);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 SyncWave/1.0");
            int code = conn.getResponseCode();
            // Any 4xx or 5xx status becomes an IOException such as "HTTP 404", which ends up as
            // item.error.
            if (code >= 400) {
                conn.disconnect();
                throw new IOException("HTTP " + code);
            }
            // Is -1 when the server sends no length, so bytes can grow while total stays -1.
            item.total = conn.getContentLengthLong();
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 OutputStream fo = new FileOutputStream(out)) {
                byte[] buf = new byte[16384];
                long got = 0;
                int n;
                while ((n = in.read(buf)) >= 0) {
                    fo.write(buf, 0, n);
                    got += n;
                    item.bytes = got;
                    // One notice per chunk of up to 16 KiB, each posting its own listener pass to
                    // the main thread.
                    notifyChanged();
                }
            }
            item.status = "done";
            scan(context, out);
            rememberMeta(context, item);
        } catch (Exception e) {
            // On any failure the partly written file is removed from disk.
            if (item.path != null) new File(item.path).delete();
            item.status = "error";
            item.error = e.getMessage() == null ? "Download failed" : e.getMessage();
        }
        notifyChanged();
    }

    /**
     * MIME substrings are checked first, so "audio/mp4" gives ".m4a" and "audio/ogg; codecs=opus"
     * gives ".ogg"; then the first known extension found in the URL; ".mp3" when neither matches.
     */
    private static String extFor(String mime, String url) {
        if (mime != null) {
            String m = mime.toLowerCase(Locale.US);
            if (m.contains("mpeg") || m.contains("mp3")) return ".mp3";
            if (m.contains("mp4") || m.contains("m4a") || m.contains("aac")) return ".m4a";
            if (m.contains("ogg") || m.contains("opus")) return ".ogg";
            if (m.contains("flac")) return ".flac";
            if (m.contains("wav")) return ".wav";
        }
        String u = url == null ? "" : url.toLowerCase(Locale.US);
        for (String ext : new String[]{".mp3", ".m4a", ".aac", ".ogg", ".opus", ".flac", ".wav"}) {
            if (u.contains(ext)) return ext;
        }
        return ".mp3";
    }

    /**
     * Uses the last URL path segment, percent-decoded, so ".../My%20Song.mp3" gives "My Song.mp3";
     * an empty segment or an unparsable URL gives "download-" plus the current milliseconds.
     */
    private static String guessName(String url) {
        try {
            String path = new URL(url).getPath();
            int slash = path.lastIndexOf('/');
            if (slash >= 0) path = path.substring(slash + 1);
            if (!path.isEmpty()) return URLDecoder.decode(path, "UTF-8");
        } catch (Exception ignored) {}
        return "download-" + System.currentTimeMillis();
    }

    /**
     * Only YouTube items in the error state are retried, and for any other item done is never
     * called. The same Item and id are reused, so the scratch folder path repeats; progress and
     * error are reset before requeueing.
     */
    public static void retry(Context context, Item item, Done done) {
        if (item == null || !item.fromYoutube || !"error".equals(item.status)) return;
        Context app = context.getApplicationContext();
        item.status = "queued";
        item.error = null;
        item.bytes = 0;
        notifyChanged();
        io.execute(() -> runYoutubeAndPost(app, item, done));
    }

    static void runYoutubeAndPost(Context context, Item item, Done done) {
        runYoutube(context, item);
        // Posted after the worker returns, on success and on failure alike; the caller inspects
        // item.status.
        if (done != null) main.post(() -> done.done(item));
    }

    /** Pull audio out of a YouTube watch URL, keep it in the library. */
    public static Item enqueueYoutube(Context context, String title, String artist, String url) {
        // Same as the five-argument form with no completion callback.
        return enqueueYoutube(context, title, artist, url, null);
    }

    /**
     * A saved file returns a finished Item and still posts done; a queued or running job with the
     * same watch URL is returned as is, and the given Done is not called in that case.
     */
    public static Item enqueueYoutube(Context context, String title, String artist,
                                      String url, Done done) {
        Context app = context.getApplicationContext();
        String watch = YtAudioApi.watchUrl(url);
        // Falls back to the raw URL when watchUrl returns null.
        File already = saved(app, watch != null ? watch : url);
        if (already != null) {
            Item item = finished(title, artist, watch, already);
            if (done != null) main.post(() -> done.done(item));
            return item;
        }
        synchronized (AudioDownloads.class) {
            for (Item j : jobs) {
                // Only exact watch URL equality counts, and no job matches when watch is null.
                if (watch != null && watch.equals(j.sourceUrl)
                        && ("queued".equals(j.status) || "running".equals(j.status))) {
                    return j;
                }
            }
        }
        Item item = new Item();
        item.id = UUID.randomUUID().toString();
        item.title = title != null && !title.isEmpty() ? title : "YouTube track";
        item.artist = artist == null ? "" : artist;
        // May be null for an unrecognised URL; runYoutube then fails with "Not a YouTube URL".
        item.sourceUrl = watch;
        item.status = "queued";
        item.createdAt = System.currentTimeMillis();
        item.fromYoutube = true;
        synchronized (AudioDownloads.class) { jobs.add(0, item); }
        notifyChanged();
        io.execute(() -> runYoutubeAndPost(app, item, done));
        return item;
    }

    /**
     * The "file:" plus name id matches the ids that files() gives the same file; the Item is not
     * added to jobs.
     */
    private static Item finished(String title, String artist, String watch, File file) {
        Item item = new Item();
        item.id = "file:" + file.getName();
        item.title = title != null && !title.isEmpty() ? title : file.getName();
        item.artist = artist == null ? "" : artist;
        item.sourceUrl = watch;
        item.path = file.getAbsolutePath();
        item.status = "done";
        item.bytes = file.length();
        item.total = file.length();
        item.fromYoutube = LocalHub.youtubeId(watch) != null;
        item.createdAt = file.lastModified();
        return item;
    }

    /**
     * True for empty or generic titles, including "YouTube" followed by eleven id-like characters
     * such as "YouTube abcdefghijk"; only such titles get replaced by the extractor's title.
     */
    private static boolean isPlaceholder(String s) {
        return s == null || s.isEmpty()
                || "YouTube track".equals(s)
                || "YouTube video".equals(s)
                || "YouTube Music".equals(s)
                || s.matches("YouTube [A-Za-z0-9_-]{11}");
    }

    /**
     * Tries the local extractor first, keeping its error, then the conversion API when configured,
     * copies the result into the library folder and records its metadata. While running, bytes
     * counts percent against a total of 100.
     */
    private static void runYoutube(Context context, Item item) {
        item.status = "running";
        item.total = 100;
        notifyChanged();

        File base = context.getExternalFilesDir(null);
        // One scratch folder per item id, under the app's external files folder or under the cache
        // folder when that returns null.
        File scratch = new File(base == null ? context.getCacheDir() : base, "ytdl/" + item.id);
        Exception lastError = null;
        try {
            String watch = item.sourceUrl;
            if (watch == null) throw new IllegalArgumentException("Not a YouTube URL");

            File dl = null;
            try {
                if (YoutubeAudio.ensureInit(context)) {
                    YoutubeAudio.Download grabbed = YoutubeAudio
                            .downloadAudio(context, watch, scratch, percent -> {
                                // Clamped and rounded, so 101.7 shows 100, -3 shows 0 and 42.4
                                // shows 42.
                                item.bytes = Math.round(Math.max(0f, Math.min(100f, percent)));
                                notifyChanged();
                            });
                    dl = grabbed.file;
                    if (grabbed.title != null && isPlaceholder(item.title)) item.title = grabbed.title;
                    // The extractor's artist only fills an empty artist; a caller-given artist is
                    // kept.
                    if (grabbed.artist != null && (item.artist == null || item.artist.isEmpty()))
                        item.artist = grabbed.artist;
                }
            } catch (Exception e) { lastError = e; }

            // Fall back to the conversion API when the local extractor gave nothing.
            if (dl == null && YtAudioApi.configured(context)) {
                if (!scratch.exists()) scratch.mkdirs();
                File af = new File(scratch, "api.mp3");
                YtAudioApi.convert(context, watch, af, (read, length) -> {
                    // 3,000,000 of 6,000,000 bytes shows 50; with no known length it stays at 50.
                    item.bytes = length > 0 ? read * 100 / length : 50;
                    notifyChanged();
                });
                dl = af;
            }
            // Reached with no file only when the API is not configured, since a failing convert
            // throws straight to the outer catch.
            if (dl == null) throw lastError != null ? lastError
                    : new IllegalStateException("Could not start audio download");

            // Takes the downloaded file's own extension, including the dot, so an extractor file
            // ending ".m4a" keeps ".m4a"; names without a dot get ".mp3".
            String ext = dl.getName().contains(".") ? dl.getName().substring(dl.getName().lastIndexOf('.')) : ".mp3";
            // A trailing ".mp3" from the safe name is stripped before the real extension is added,
            // so the result never ends "x.mp3.m4a".
            String name = YtAudioApi.safeFileName(item.title, LocalHub.youtubeId(watch)).replaceAll("\\.mp3$", "") + ext;
            File out = unique(dir(context), name);
            try {
                copy(dl, out);
            } catch (IOException e) {
                // A partial copy is removed before the error is rethrown.
                out.delete();
                throw e;
            }
            item.path = out.getAbsolutePath();
            // From here bytes and total switch from percent to real file size.
            item.bytes = out.length();
            item.total = out.length();
            item.status = "done";
            scan(context, out);
            rememberMeta(context, item);
        } catch (Exception e) {
            item.status = "error";
            item.error = YoutubeAudio.shortErr(e);
        } finally {
            // The scratch folder is removed on success and on failure alike.
            deleteTree(scratch);
        }
        notifyChanged();
    }

    /**
     * Returns false only when a file that exists could not be deleted; the item leaves jobs and
     * listeners are told either way.
     */
    public static boolean delete(Context context, Item it) {
        boolean deleted = true;
        if (it.path != null) {
            File f = new File(it.path);
            if (f.exists()) deleted = f.delete();
        }
        synchronized (AudioDownloads.class) { jobs.remove(it); }
        notifyChanged();
        MusicLibrary.invalidate();
        return deleted;
    }

    /**
     * Depth-first: children are deleted before their folder, and failures are ignored; for a
     * missing folder listFiles returns null and nothing happens.
     */
    private static void deleteTree(File dir) {
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        dir.delete();
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    public static InputStream open(Item it) throws FileNotFoundException {
        if (it.path == null) throw new IllegalStateException("No file");
        return new FileInputStream(it.path);
    }

    /**
     * Null when no metadata was saved for the path; "" when it was saved without a source.
     */
    public static String sourceForPath(Context context, String path) {
        JSONObject m = metaFor(context, path);
        if (m == null) return null;
        return m.optString("sourceUrl", null);
    }

    /**
     * Null or empty values never match; otherwise equal strings match, as do two different URLs
     * that youtubeId maps to the same id.
     */
    private static boolean sameUrl(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return false;
        if (a.equals(b)) return true;
        String idA = LocalHub.youtubeId(a);
        String idB = LocalHub.youtubeId(b);
        return idA != null && idA.equals(idB);
    }

    /**
     * Goes through all(), so each call lists the library folder and reads Prefs. Each done item's
     * source is compared with both the raw URL and its watch form, and only an existing, non-empty
     * file is returned.
     */
    public static File saved(Context context, String sourceUrl) {
        if (sourceUrl == null || sourceUrl.isEmpty()) return null;
        String watch = YtAudioApi.watchUrl(sourceUrl);
        for (Item job : all(context)) {
            if (!"done".equals(job.status) || job.path == null) continue;
            if (!sameUrl(job.sourceUrl, sourceUrl)
                    && !sameUrl(job.sourceUrl, watch)) continue;
            File f = new File(job.path);
            if (f.isFile() && f.length() > 0) return f;
        }
        return null;
    }

    /**
     * MusicLibrary is invalidated at once and again when the scan completes, so it is refreshed
     * both before and after the scanner indexes the file.
     */
    private static void scan(Context context, File f) {
        MediaScannerConnection.scanFile(context, new String[]{f.getAbsolutePath()}, null,
                (path, uri) -> MusicLibrary.invalidate());
        MusicLibrary.invalidate();
    }

    /**
     * If "Song.mp3" is taken, tries "Song (2).mp3", "Song (3).mp3" and so on up to "(998)", then
     * falls back to the base name, a dash and the current milliseconds.
     */
    private static File unique(File dir, String name) {
        File f = new File(dir, name);
        if (!f.exists()) return f;
        String base = name.replaceAll("\\.[^.]+$", "");
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        for (int i = 2; i < 999; i++) {
            File candidate = new File(dir, base + " (" + i + ")" + ext);
            if (!candidate.exists()) return candidate;
        }
        return new File(dir, base + "-" + System.currentTimeMillis() + ext);
    }

    /**
     * The new entry is placed first, followed by up to 200 older ones, so the array holds at most
     * 201 entries; unreadable stored JSON starts a fresh array and every error is ignored.
     */
    private static void rememberMeta(Context context, Item it) {
        try {
            JSONArray arr;
            try { arr = new JSONArray(Prefs.get(context, "djLibMeta", "[]")); }
            catch (Exception e) { arr = new JSONArray(); }
            JSONObject m = new JSONObject()
                    .put("title", it.title)
                    .put("artist", it.artist == null ? "" : it.artist)
                    .put("path", it.path)
                    .put("sourceUrl", it.sourceUrl != null ? it.sourceUrl : "")
                    .put("at", it.createdAt);
            JSONArray out = new JSONArray();
            out.put(m);
            for (int i = 0; i < arr.length() && i < 200; i++) out.put(arr.get(i));
            Prefs.put(context, "djLibMeta", out.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Linear search returning the first match, which is the newest because rememberMeta prepends.
     */
    private static JSONObject metaFor(Context context, String path) {
        if (path == null) return null;
        try {
            JSONArray arr = new JSONArray(Prefs.get(context, "djLibMeta", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject m = arr.optJSONObject(i);
                if (m != null && path.equals(m.optString("path"))) return m;
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static int compareCreatedDesc(Item a, Item b) {
        return Long.compare(b.createdAt, a.createdAt);
    }

    /**
     * Callable from any thread; each call posts its own listener pass to the main looper.
     */
    static void notifyChanged() {
        main.post(AudioDownloads::drainListeners);
    }

    /**
     * Listeners are copied under the lock and called outside it, so a callback can watch or
     * unwatch without disturbing the loop.
     */
    static void drainListeners() {
        List<Listener> snap;
        synchronized (AudioDownloads.class) { snap = new ArrayList<>(listeners); }
        for (Listener l : snap) l.onChanged();
    }

    // Relays for the dispatchers (GenericDispatchRunnable, ItemComparator, ScanDispatch); each
    // runs the existing code of its job.
    static void downloadUrl(Item item, String mime, String url, Context context) { runUrl(context, item, mime, url); }

    static int compareNewest(Item a, Item b) { return compareCreatedDesc(a, b); }

    static void onScanned(String path, android.net.Uri uri) { MusicLibrary.invalidate(); }

    /**
     * Copies in 64 KiB chunks; both streams close even when a read or write throws.
     */
    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }
}
