/*
 * Runs yt-dlp through the YoutubeDL wrapper to turn a video URL into a playable stream URL or a
 * saved audio file. Every public entry point first calls ensureInit, which sets up yt-dlp and
 * FFmpeg once per process and may start a background binary update. Resolving and downloading both
 * loop over CLIENTS, passing each as the player_client extractor argument until one works, and
 * rethrow the last failure unchanged. Resolved streams live in one shared map. Each yt-dlp run
 * holds the read side of LOCK, so an update, which holds the write side, waits for running
 * extractions and holds off new ones.
 */
package tech.bellevo.syncwave;

import kotlin.Unit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

// YouTube audio through the bundled yt-dlp:
//   - Resolve: returns the audio (or video) stream URL.
//   - Download: saves the audio to a folder, optionally as MP3.
// Auto-updates yt-dlp on a 20h cadence.
final class YoutubeAudio {

    private static final String TAG = "sw-ytaudio";

    /**
     * Put in front of the line printed before the download so the title and artist fields can be
     * found among yt-dlp's progress output; the trailing tab separates the marker from the title.
     */
    private static final String META = "SWMETA\t"; // download-path title|artist marker

    /**
     * Set once init succeeds; it is checked first so later calls return at once without
     * initializing again.
     */
    private static final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Latched on the first init failure; ensureInit then returns false for the rest of the process
     * and never retries.
     */
    private static final AtomicBoolean initFailed = new AtomicBoolean(false);
    /**
     * maybeUpdateAsync starts an update thread only when it flips this from false to true;
     * runUpdate clears it when it finishes.
     */
    private static final AtomicBoolean updating = new AtomicBoolean(false);
    // Extractions hold the read lock; the yt-dlp update holds the write lock.
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();

    // Client fallback chain, tried in order.
    private static final String[] CLIENTS = {
            "android", "android_vr", "ios", "tv", "web_embedded",
    };

    /**
     * A resolved media URL, the HTTP headers yt-dlp reported for it, and an absolute expiry in
     * epoch milliseconds taken from expiry(). A cached Stream is reused only while more than a
     * minute of validity remains.
     */
    public static final class Stream {
        final String url;
        final Map<String, String> headers;
        final long expiresAt;

        public Stream(String url, Map<String, String> headers, long expiresAt) {
            this.url = url;
            this.headers = headers;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * The saved audio file plus the title and artist parsed from the META line. Either may be null
     * when yt-dlp printed nothing usable or printed "NA".
     */
    public static final class Download {
        final File file;
        final String title;
        final String artist;

        public Download(File file, String title, String artist) {
            this.file = file;
            this.title = title;
            this.artist = artist;
        }
    }

    /**
     * Shared across threads, hence a ConcurrentHashMap. Audio entries are keyed by video id, or by
     * the raw URL when no id is found; video entries use the same key with a "v:" prefix. Entries
     * are never evicted by age, only overwritten on success or removed when an audio resolve
     * fails.
     */
    private static final Map<String, Stream> CACHE = new ConcurrentHashMap<>();

    private YoutubeAudio() {
    }

    // Init + (maybe) update.
    public static synchronized boolean ensureInit(Context context) {
        // Because the method is synchronized, callers racing on the first call wait for a single
        // init attempt instead of initializing twice.
        if (ready.get()) return true;
        if (initFailed.get()) return false;
        try {
            // The application context outlives any activity passed in, and it is also the one
            // handed to the background update.
            Context app = context.getApplicationContext();
            YoutubeDL.getInstance().init(app);
            FFmpeg.getInstance().init(app);
            // Marked ready before the update is considered, so the update runs on its own thread
            // and never delays this return.
            ready.set(true);
            maybeUpdateAsync(app);
            return true;
        } catch (Throwable t) {
            // Throwable rather than Exception, so Errors such as a failed native library load also
            // become a false result instead of crashing the caller.
            Log.e(TAG, "yt-dlp init failed", t);
            initFailed.set(true);
            return false;
        }
    }

    /**
     * Returns the cached stream unless forceRefresh is set or the entry expires within 60 seconds.
     * Otherwise it asks yt-dlp for JSON with each client in turn and caches the first URL that
     * parses. Example: an entry with expiresAt = now + 30 000 fails the now + 60 000 test and is
     * resolved again.
     */
    public static Stream resolveStream(Context context, String youtubeUrl,
                                       boolean forceRefresh) {
        if (!ensureInit(context)) {
            throw new IllegalStateException("Audio engine not ready");
        }
        if (youtubeUrl == null || youtubeUrl.isEmpty()) {
            throw new IllegalArgumentException("Missing URL");
        }
        // Cache by video id, so different URL shapes of one video share an entry.
        String id = LocalHub.youtubeId(youtubeUrl);
        // With no extractable id, a URL caches only under its exact string.
        String cacheKey = id != null ? id : youtubeUrl;
        Stream cached = CACHE.get(cacheKey);
        if (!forceRefresh && cached != null
                && cached.expiresAt > System.currentTimeMillis() + 60_000) {
            return cached;
        }
        Exception last = null;
        for (String client : CLIENTS) {
            try {
                YoutubeDLRequest req = new YoutubeDLRequest(youtubeUrl);
                // Prefer m4a audio.
                req.addOption("-f", "bestaudio[ext=m4a]/bestaudio/best");
                // -j makes yt-dlp print the info JSON of the selected format without downloading,
                // and parseStream reads that JSON.
                req.addOption("-j");
                req.addOption("--no-playlist");
                req.addOption("--no-warnings");
                req.addOption("--force-ipv4");
                // Pins a single player client per attempt, so the loop really walks CLIENTS in
                // order.
                req.addOption("--extractor-args",
                        "youtube:player_client=" + client);
                String json = run(req, null);
                // A null result means the output held no http URL. That is not an exception, so
                // the loop moves on without setting last.
                Stream stream = parseStream(json);
                if (stream != null) {
                    Stream res = stream;
                    CACHE.put(cacheKey, res);
                    return res;
                }
            } catch (Exception e) {
                last = e;
                Log.w(TAG, "resolve client " + client + " failed: " + shortErr(last));
            }
        }
        // Drops any stale entry, so a later non-forced call can't return a URL that a forced
        // refresh just failed to renew.
        CACHE.remove(cacheKey);
        // sneakyThrow always throws; the throw keyword only satisfies the compiler. When every
        // client produced output but none held a URL, last is null and the generic exception is
        // thrown instead.
        throw sneakyThrow(last != null ? last
                : new IllegalStateException("No audio URL"));
    }

    // Resolves a small *video* (not audio) stream URL; cached apart from audio.
    public static Stream resolveVideo(Context context, String youtubeUrl) {
        if (!ensureInit(context)) {
            throw new IllegalStateException("Audio engine not ready");
        }
        String id = LocalHub.youtubeId(youtubeUrl);
        String key = "v:" + (id != null ? id : youtubeUrl); // not the audio cache
        Stream cached = CACHE.get(key);
        // There is no forceRefresh here: a cached video URL is reused until less than a minute of
        // validity remains.
        if (cached != null && cached.expiresAt > System.currentTimeMillis() + 60_000) {
            return cached;
        }
        Exception last = null;
        for (String client : CLIENTS) {
            try {
                YoutubeDLRequest req = new YoutubeDLRequest(youtubeUrl);
                // Smallest video formats first.
                req.addOption("-f",
                        "160/278/394/worstvideo[vcodec!=none]"
                                + "/18/worst[vcodec!=none]/worst");
                req.addOption("-j");
                req.addOption("--no-playlist");
                req.addOption("--no-warnings");
                req.addOption("--force-ipv4");
                req.addOption("--extractor-args",
                        "youtube:player_client=" + client);
                Stream stream = parseStream(run(req, null));
                if (stream != null) {
                    CACHE.put(key, stream);
                    return stream;
                }
            } catch (Exception e) {
                last = e;
                Log.w(TAG, "video client " + client + " failed: "
                        + shortErr(last));
            }
        }
        // Same fallback as resolveStream: the last client failure is rethrown unchanged, or a
        // generic error is thrown when no client produced a URL.
        throw sneakyThrow(last != null ? last
                : new IllegalStateException("No video URL"));
    }

    public static Download downloadAudio(Context context, String youtubeUrl,
                                         File destDir, Progress progress) {
        // Overload that defaults to MP3 transcoding.
        return downloadAudio(context, youtubeUrl, destDir, progress, true);
    }

    public static Download downloadAudio(Context context, String youtubeUrl,
                                         File destDir, Progress progress,
                                         boolean transcodeToMp3) {
        // Uses the same m4a-first format selector as streaming.
        return downloadAudio(context, youtubeUrl, destDir, progress,
                transcodeToMp3, "bestaudio[ext=m4a]/bestaudio/best");
    }

    /**
     * Downloads into destDir as audio.<ext> and returns the first non-empty audio file found, with
     * metadata parsed from the printed META line. Each client gets its own attempt, and the folder
     * is wiped before each one. destDir belongs to this call: every file directly in it is
     * deleted. yt-dlp percent values go to progress, which may be null.
     */
    public static Download downloadAudio(Context context, String youtubeUrl,
                                         File destDir, Progress progress,
                                         boolean transcodeToMp3, String audioFormat) {
        if (!ensureInit(context)) {
            throw new IllegalStateException("Audio engine not ready");
        }
        if (youtubeUrl == null || youtubeUrl.isEmpty()) {
            throw new IllegalArgumentException("Missing URL");
        }
        // A missing folder that mkdirs can't create is reported before any network work starts.
        if (!destDir.exists() && !destDir.mkdirs()) {
            throw new IllegalStateException("No room to download");
        }
        Exception last = null;
        for (String client : CLIENTS) {
            try {
                clearDir(destDir); // drop partials from a failed attempt
                YoutubeDLRequest req = new YoutubeDLRequest(youtubeUrl);
                req.addOption("-f", audioFormat);
                if (transcodeToMp3) {
                    // Extract to MP3 at best quality.
                    req.addOption("-x");
                    req.addOption("--audio-format", "mp3");
                    req.addOption("--audio-quality", "0");
                }
                req.addOption("--no-mtime");
                req.addOption("--no-playlist");
                req.addOption("--force-ipv4");
                req.addOption("--retries", "3");
                req.addOption("--fragment-retries", "3");
                // In the before_dl stage, --print writes one tab-separated line with the title and
                // then artist, falling back to uploader and then channel. yt-dlp writes NA for
                // missing fields, and clean() turns NA into null.
                req.addOption("--print",
                        "before_dl:" + META + "%(title)s\t"
                                + "%(artist,uploader,channel)s");
                // --print on its own implies simulation, so --no-simulate is needed for the file
                // to actually be saved.
                req.addOption("--no-simulate");
                req.addOption("--progress");
                // Puts each progress update on its own line, which keeps the output line-based for
                // parsing.
                req.addOption("--newline");
                req.addOption("--extractor-args",
                        "youtube:player_client=" + client);
                // The fixed base name audio.%(ext)s is what pickAudio and matchesAudioName look
                // for.
                req.addOption("-o",
                        new File(destDir, "audio.%(ext)s").getAbsolutePath());
                Log.i(TAG, "download client=" + client + " url=" + youtubeUrl);
                String out = run(req, progress);
                // The file on disk decides success: an attempt that saved nothing throws and falls
                // through to the next client.
                File audio = pickAudio(destDir);
                if (audio == null) {
                    throw new IllegalStateException("No audio was saved");
                }
                String title = null;
                String artist = null;
                if (out != null) {
                    // Scans every line, so if the marker appears more than once the last one wins.
                    // Example: "SWMETA\tSong\tBand" gives title Song and artist Band.
                    for (String raw : out.split("\n")) {
                        int i = raw.indexOf(META);
                        if (i >= 0) {
                            String[] parts = raw.substring(i + META.length())
                                    .split("\t", -1);
                            title = clean(parts[0]);
                            artist = parts.length > 1 ? clean(parts[1]) : null;
                        }
                    }
                }
                return new Download(audio, title, artist);
            } catch (Exception e) {
                last = e;
                Log.w(TAG, "client " + client + " failed: " + shortErr(last));
            }
        }
        throw sneakyThrow(last != null ? last
                : new IllegalStateException("Download failed"));
    }

    // Direct audio stream URL.
    public static String resolveAudioUrl(Context context, String youtubeUrl) {
        // Never forces a refresh, so the result may come from the cache.
        return resolveStream(context, youtubeUrl, false).url;
    }

    public static void checkUpdate(Context context) {
        // Updates synchronously on the calling thread and blocks until running extractions release
        // the read lock. Unlike maybeUpdateAsync, it ignores the stored timestamp and the updating
        // flag.
        runUpdate(context);
    }

    // Relays the yt-dlp progress percent to the listener.
    public static Unit reportProgress(Progress progress, Float percent,
                                   Long etaSeconds, String line) {
        // Returns Unit so it can serve as the Kotlin progress callback in run(). A null listener
        // or a null percent is ignored.
        if (progress != null && percent != null) progress.onProgress(percent);
        return Unit.INSTANCE;
    }

    public static boolean isAudioFile(File dir, String name) {
        // Public form of the name filter used by pickAudio; dir isn't consulted.
        return matchesAudioName(dir, name);
    }

    /**
     * Shortens a yt-dlp failure for logs and users. The last line starting with "ERROR:" wins,
     * without its prefix. Failing that, a message over 180 characters is cut. A null throwable
     * gives "error", and an empty message gives the class name.
     */
    public static String shortErr(Throwable t) {
        if (t == null) return "error";
        String msg = t.getMessage();
        if (msg == null || msg.isEmpty()) return t.getClass().getSimpleName();
        String[] lines = msg.split("\n");
        // Scanning backwards picks the final ERROR line when there are several.
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (line.startsWith("ERROR:")) {
                return line.substring("ERROR:".length()).trim();
            }
        }
        // Example: a 250-character message becomes its first 177 characters plus "…", 178
        // characters in all.
        if (msg.length() > 180) return msg.substring(0, 177) + "…";
        return msg.trim();
    }

    /**
     * Receives the yt-dlp percent values during a download.
     */
    public interface Progress {
        void onProgress(float percent);
    }

    /**
     * Runs one yt-dlp request under the shared read lock, so it never overlaps a binary update
     * while other extractions can run at the same time. Returns the process's standard output and
     * forwards each percent value to progress.
     */
    private static String run(YoutubeDLRequest req, Progress progress) throws Exception {
        LOCK.readLock().lock();
        try {
            return YoutubeDL.getInstance()
                    .execute(req, null, (percent, etaSeconds, line) ->
                            reportProgress(progress, percent, etaSeconds, line))
                    .getOut();
        } finally {
            LOCK.readLock().unlock();
        }
    }

    // Takes the first stream URL from yt-dlp's -j output (or a bare URL line).
    private static Stream parseStream(String out) {
        if (out == null) return null;
        for (String raw : out.split("\n")) {
            String line = raw.trim();
            // Lines that are neither JSON objects nor http(s) URLs, such as warnings, are skipped.
            if (!line.startsWith("{")) {
                // --get-url style: a bare URL line instead of JSON
                if (line.startsWith("http://") || line.startsWith("https://")) {
                    // A bare URL carries no headers, so the map is empty.
                    return new Stream(line, new HashMap<>(),
                            expiry(line));
                }
                continue;
            }
            // Malformed JSON throws, the exception is swallowed below, and parsing continues with
            // the next line.
            try {
                JSONObject o = new JSONObject(line);
                String url = o.optString("url", "");
                // A JSON line whose url is missing or not http is skipped, so a later line may
                // still match.
                if (!url.startsWith("http")) continue;
                Map<String, String> headers = new HashMap<>();
                JSONObject h = o.optJSONObject("http_headers");
                if (h != null) {
                    for (Iterator<String> k = h.keys(); k.hasNext(); ) {
                        String key = k.next();
                        headers.put(key, h.optString(key));
                    }
                }
                return new Stream(url, headers, expiry(url));
            } catch (Exception ignored) {
            }
        }
        // null tells the caller that this attempt produced no URL.
        return null;
    }

    /**
     * Returns audio.mp3 when it has content, since MP3 extraction produces that file. Otherwise it
     * returns the first listed file that passes matchesAudioName, if that file is non-empty.
     * File.length() is 0 for an absent file, so no exists() check is needed.
     */
    private static File pickAudio(File dir) {
        File prefer = new File(dir, "audio.mp3");
        if (prefer.length() > 0) return prefer;
        File[] files = dir.listFiles((folder, name) -> matchesAudioName(folder, name));
        if (files != null && files.length > 0 && files[0].length() > 0) {
            return files[0];
        }
        return null;
    }

    private static boolean matchesAudioName(File dir, String n) {
        // Accepts the fixed audio.* base name with the container extensions listed. .part and
        // .ytdl are in-progress files. .mp3 isn't listed because pickAudio checks audio.mp3 by
        // name.
        return n.startsWith("audio.")
                && !n.endsWith(".part")
                && !n.endsWith(".ytdl")
                && (n.endsWith(".m4a") || n.endsWith(".webm")
                || n.endsWith(".opus") || n.endsWith(".ogg")
                || n.endsWith(".mp4"));
    }

    private static void clearDir(File dir) {
        // Deletes only direct children and ignores delete results, so a non-empty subfolder
        // survives.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }

    private static String clean(String value) {
        if (value == null) return null;
        String v = value.trim();
        // Maps blank values and yt-dlp's NA placeholder to null.
        if (v.isEmpty() || v.equals("NA")) return null;
        return v;
    }

    private static void maybeUpdateAsync(Context context) {
        long last = 0;
        try {
            // The last successful update time in epoch milliseconds. A missing or unparsable value
            // counts as 0, which is always outside the window, so an update follows.
            last = Long.parseLong(Prefs.get(context, "ytdl.updatedAt", "0"));
        } catch (NumberFormatException ignored) {
        }
        // Example: an update 19 hours ago gives 68 400 000 ms, below 72 000 000, so nothing
        // happens.
        if (System.currentTimeMillis() - last < 20L * 3_600_000L) return;
        if (!updating.compareAndSet(false, true)) return;
        new Thread(() -> runUpdate(context), "sw-ytdl-update").start();
    }

    private static void runUpdate(Context context) {
        // The write lock waits for running extractions to finish and holds off new ones until the
        // nightly-channel update returns. The timestamp is stored only when the update call
        // doesn't throw, so after a failure the next process's first successful init tries again.
        LOCK.writeLock().lock();
        try {
            YoutubeDL.UpdateStatus st = YoutubeDL.getInstance()
                    .updateYoutubeDL(context, YoutubeDL.UpdateChannel._NIGHTLY);
            Prefs.put(context, "ytdl.updatedAt",
                    String.valueOf(System.currentTimeMillis()));
            Log.i(TAG, "yt-dlp update: " + st
                    + " ver=" + YoutubeDL.getInstance().versionName(context));
        } catch (Throwable t) {
            Log.w(TAG, "yt-dlp update skipped", t);
        } finally {
            // updating is cleared only after the lock is released, so a new async update can't
            // start while this one still holds it.
            LOCK.writeLock().unlock();
            updating.set(false);
        }
    }

    // Uses the URL's "expire" parameter; otherwise assumes 5 hours.
    private static long expiry(String url) {
        try {
            // expire is read as Unix seconds and turned into milliseconds; example: expire=100
            // gives 100 000. A non-numeric value throws, the exception is caught, and the 5-hour
            // default applies.
            String exp = Uri.parse(url).getQueryParameter("expire");
            if (exp != null) return Long.parseLong(exp) * 1000L;
        } catch (Exception ignored) {
        }
        return System.currentTimeMillis() + 5 * 3_600_000L;
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so checked exceptions get through
        // without a throws clause; the cast is erased and the original object is thrown.
        throw (T) thrown;
    }
}
