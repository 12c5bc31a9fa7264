package tech.bellevo.syncwave;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Keeps audio-only copies of recently-seen YouTube tracks on disk so room
// playback can play from a file instead of streaming.
//
// - prepare the track playing now plus up to 2 upcoming queue tracks;
// - the only switch is "video mode" (yt.showVideo), because a track that
//   must render video can't play from an audio file.
// Storage is capped by trimming the oldest cache files, keeping 40 at most.

final class YtPrep {

    private static final String TAG = "sw-ytprep";

    /**
     * A failed id is not retried until this long after its failure, so a track that can't be
     * fetched isn't downloaded again on every queue refresh: 3 × 60 × 1000 = 180000 ms.
     */
    private static final long RETRY_MS = 3L * 60 * 1000;
    private static final int KEEP = 40;
    private static final int AHEAD = 2; // tracks prefetched beyond the current one

    /**
     * One worker thread, so downloads run one at a time in the order prepare() queued them.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(YtPrep::newThread);

    static Thread newThread(Runnable r) { return new Thread(r, TAG); }

    /**
     * Ids queued or downloading. An id is added before its task is queued and removed in that
     * task's finally, so the same id is never queued twice.
     */
    private static final Set<String> busy = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> failedAt = new ConcurrentHashMap<>();
    /**
     * Cache of id to finished file. ready() still checks the file exists, because trim() deletes
     * files without updating this map.
     */
    private static final Map<String, File> files = new ConcurrentHashMap<>();

    private YtPrep() {
    }

    /**
     * Uses external app storage when it is available, else internal storage. The mkdirs result is
     * ignored, so an existing directory is fine.
     */
    public static File dir(Context c) {
        File d = c.getExternalFilesDir(null);
        File out = new File(d != null ? d : c.getFilesDir(), "yt-audio");
        //noinspection ResultOfMethodCallIgnored
        out.mkdirs();
        return out;
    }

    public static boolean audioMode(Context c) {
        // Only video mode turns caching off.
        return !"1".equals(Prefs.get(c, "yt.showVideo", "0"));
    }

    // === Track helpers ==============================================

    private static String videoId(Track t) {
        if (t == null || !t.isYouTube() || t.url == null) return null;
        String id = LocalHub.youtubeId(t.url);
        // Accepts a bare 11-character id as the url when youtubeId finds none.
        return id != null ? id : (t.url.matches("[A-Za-z0-9_-]{11}") ? t.url : null);
    }

    public static boolean playsAsAudio(Context c, Track t) {
        return t != null && t.isYouTube() && audioMode(c) && ready(c, t) != null;
    }

    public static boolean preparing(Track t) {
        String id = videoId(t);
        return id != null && busy.contains(id);
    }

    // === The decided plan ===========================================

    public static File ready(Context c, Track t) {
        String id = videoId(t);
        if (id == null) return null;
        File f = files.get(id);
        if (f != null && f.exists()) return f;
        // Matches "<id>.<ext>", and the dot stops one id from matching a longer id that starts
        // with it. In-progress ".tmp" downloads are skipped, and an empty file doesn't count as
        // ready.
        File[] hit = dir(c).listFiles((d, name) -> name.startsWith(id + ".") && !name.contains(".tmp"));
        f = hit != null && hit.length > 0 && hit[0].length() > 0 ? hit[0] : null;
        if (f != null) {
            files.put(id, f);
        } else {
            files.remove(id);
        }
        return f;
    }

    public static void prepare(Context caller, Track t) {
        String id = videoId(t);
        // All checks run before busy.add, so a cached, in-flight or recently failed id queues
        // nothing.
        if (id == null || ready(caller, t) != null || busy.contains(id)) return;
        Long failed = failedAt.get(id);
        if (failed != null && System.currentTimeMillis() - failed < RETRY_MS) return;

        // The task holds the application context rather than the caller's, so a queued download
        // doesn't keep an activity alive.
        Context app = caller.getApplicationContext();
        busy.add(id);
        IO.execute(() -> prepareAudio(app, id));
    }

    // The decided plan, in one call: the room's current track and the next
    // couple of queue tracks, gated by the video-mode switch.
    public static void prepareFor(RoomSession session) {
        if (session == null || session.isClosed() || !audioMode(session.ctx)) return;
        JSONObject pb = session.playback();
        int currentId = pb != null ? pb.optInt("itemId", -1) : -1;
        Track current = pb == null ? null : Track.of(pb.optJSONObject("track"));
        if (current != null && current.isYouTube()) prepare(session.ctx, current);
        JSONArray queue = session.queue();
        if (queue == null) return;
        int ahead = 0;
        // With no itemId (-1) or 0, the queue is taken from its first item. Otherwise items up to
        // and including the current one are skipped.
        boolean past = currentId <= 0; // unknown current → start counting from the top
        for (int i = 0; i < queue.length() && ahead < AHEAD; i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item == null) continue;
            if (!past) {
                // If currentId never matches, no queue track is prepared; only the current track
                // is.
                past = item.optInt("id") == currentId; // skip up through the current item
                continue;
            }
            Track t = Track.of(item.optJSONObject("track"));
            if (t == null || !t.isYouTube()) continue;
            prepare(session.ctx, t);
            ahead++;
        }
    }

    // === Work ========================================================

    static boolean isNotTemp(File d, String name) { return !name.contains(".tmp"); }

    static int compareByModified(File a, File b) { return Long.compare(b.lastModified(), a.lastModified()); }

    static void fetchAudio(Context c, String id) { prepareAudio(c, id); }

    private static void prepareAudio(Context c, String id) {
        File tmp = new File(dir(c), id + ".tmp");
        try {
            String url = "https://www.youtube.com/watch?v=" + id;
            YoutubeAudio.Download dl;
            try {
                dl = YoutubeAudio.downloadAudio(c, url, tmp, null, false,
                        "bestaudio[ext=m4a]/bestaudio");
            } catch (Exception e) {
                // No audio-only stream: fall back to the smallest video file
                // that has audio.
                Log.w(TAG, "no audio-only stream for " + id + ", taking the smallest video file");
                dl = YoutubeAudio.downloadAudio(c, url, tmp, null, false, "18/worst[acodec!=none]");
            }
            // The extension keeps its dot: "abc.m4a" gives ".m4a". A name without a dot throws
            // here and is recorded as a failure.
            String ext = dl.file.getName().substring(dl.file.getName().lastIndexOf('.'));
            File out = new File(dir(c), id + ext);
            // A failed rename goes through the failure path, and tmp is still removed in finally.
            if (!dl.file.renameTo(out)) throw new IllegalStateException("Couldn't keep the audio");
            files.put(id, out);
            failedAt.remove(id);
            Log.i(TAG, "ready " + id + " (" + (out.length() / 1024) + " KB)");
            trim(c);
            // Let the deck there-in-fact start instead of streaming.
            RoomSession s = RoomSession.current();
            // Re-render on the main thread so the deck can switch from streaming to the file.
            if (s != null) s.main.post(s::notifyState);
        } catch (Exception e) {
            failedAt.put(id, System.currentTimeMillis());
            Log.w(TAG, "couldn't prepare " + id + ": " + YoutubeAudio.shortErr(e));
        } finally {
            // tmp may be a plain file or a directory left by the downloader, and deleteTree
            // handles both.
            deleteTree(tmp);
            busy.remove(id);
        }
    }

    // Removes a file, or a directory with everything in it.
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) deleteTree(k);
        }
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    private static void trim(Context c) {
        // Newest first by lastModified, and everything past the first KEEP is deleted. For
        // example, 43 files means the 3 oldest go.
        File[] all = dir(c).listFiles(YtPrep::isNotTemp);
        if (all == null || all.length <= KEEP) return;
        Arrays.sort(all, YtPrep::compareByModified);
        for (int i = KEEP; i < all.length; i++) {
            //noinspection ResultOfMethodCallIgnored
            all[i].delete();
        }
    }

}
