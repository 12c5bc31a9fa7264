package tech.bellevo.syncwave;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Detects each song's tempo, EDM "drop" and key locally and caches them to SharedPreferences.
 *   1. {@link #ensure}: starts a one-shot, gentle background pass over the device library.
 *   2. {@link #analysed}: the "this song has been read" flag (set even when the tempo was
 *      unknown), so the UI can show "drop only" instead of an endless spinner.
 *   3. {@link #pending}: whether a song is being analysed RIGHT NOW, so a "..." can show for it. */
final class BpmSync {
    private BpmSync() {}
    /**
     * A single worker means songs are analysed one at a time, at minimum thread priority.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor(BpmSync::newThread);

    static Thread newThread(Runnable r) {
        Thread t = new Thread(r, "sw-bpm-sync"); t.setPriority(Thread.MIN_PRIORITY); return t;
    }
    /** Songs currently being analysed. Lets the deck show "..." for a track that's in flight. */
    private static final Set<Long> pending = new HashSet<>();
    /**
     * Guards against overlapping passes; analyseAll clears it when it ends.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    // Progress of the background pass: songs in the library and songs already read.
    private static volatile int total = 0, done = 0;
    /**
     * Set by ensure before any pass is queued; analyseOne and finished read it.
     */
    private static android.content.Context app;

    /**
     * The set is touched by the worker and by UI callers, so every access locks on it.
     */
    public static boolean pending(MusicLibrary.Song s) { synchronized (pending) { return s != null && pending.contains(s.id); } }

    public static int total() { return total; }

    public static int done() { return done; }

    private static android.content.SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences("syncwave_bpm", Context.MODE_PRIVATE);
    }

    /** Has this song been read? Set even when no tempo was found, so the BPM slot can show
     *  "drop only" vs a "…". Kept separate from the bpm value. */
    public static boolean analysed(Context c, MusicLibrary.Song s) {
        return s != null && sp(c).getBoolean("read." + s.id, false);
    }

    /** The cached BPM for a song, 0 if unknown. */
    public static double bpm(Context c, MusicLibrary.Song s) {
        // Non-positive stored values read as unknown (0).
        if (s == null) return 0; float v = sp(c).getFloat("bpm." + s.id, 0f); return v > 0f ? v : 0;
    }

    /** The drop (EDM main-beat) time in seconds, 0 if it couldn't be detected. */
    public static double drop(Context c, MusicLibrary.Song s) {
        if (s == null) return 0; return sp(c).getFloat("drop." + s.id, 0f);
    }

    /** The cached key, or -1 if unknown. A read song without a stored key gets it from
     *  {@link TrackAnalysis}, which is then cached. */
    public static int key(Context c, MusicLibrary.Song s) {
        if (s == null) return -1;
        // -2 means nothing is stored yet, kept apart from -1 so a stored "unknown" is not looked
        // up again.
        int cur = sp(c).getInt("key." + s.id, -2);
        if (cur != -2) return cur;
        if (!analysed(c, s)) return -1;
        // Whatever savedKey returns, including -1, is cached.
        int k = TrackAnalysis.savedKey(s.uri.toString());
        sp(c).edit().putInt("key." + s.id, k).apply();
        return k;
    }

    /** Flags the song pending, decodes it once and stores the read flag plus any bpm, drop and key
     *  found. The song stays pending until those values have been applied. */
    private static void analyseOne(MusicLibrary.Song s) {
        synchronized (pending) { pending.add(s.id); }
        try {
            TrackAnalysis.Result r = TrackAnalysis.forLibrary(s.uri.toString());
            // If forLibrary throws, this edit is never applied, so the song stays unread and the
            // next pass retries it.
            android.content.SharedPreferences.Editor e = sp(app).edit().putBoolean("read." + s.id, true);
            if (r != null && r.bpm > 0) e.putFloat("bpm." + s.id, (float) r.bpm);
            if (r != null && r.drops != null && r.drops.length > 0)
                e.putFloat("drop." + s.id, (float) r.drops[0]);
            if (r != null && r.key >= 0) e.putInt("key." + s.id, r.key);
            e.apply();
        } catch (Throwable ignored) {
        } finally {
            synchronized (pending) { pending.remove(s.id); }
        }
    }

    /** Starts one background pass over the library on a low-priority thread, unless it is switched
     *  off, the library isn't permitted, or a pass is already running. */
    public static void ensure(Context c) {
        // Stored before the checks so the pass always has an application context.
        app = c.getApplicationContext();
        if (!Prefs.getBool(app, "bpm.bg", true) || !MusicLibrary.granted(app)) return;
        // Only the first caller starts a pass; later calls return until running is cleared.
        if (!running.compareAndSet(false, true)) return;
        io.execute(BpmSync::analyseAll);
    }

    /** Reads every song not yet analysed, in {@link MusicLibrary#byLength} order, 250 ms apart. */
    static void analyseAll() {
        try {
            List<MusicLibrary.Song> all = MusicLibrary.byLength(app, MusicLibrary.songs(app, false));
            total = all.size();
            // done starts at the songs already read, so done/total is whole-library progress: 40
            // read of 100 starts at 40.
            int preCount = 0; for (MusicLibrary.Song s : all) if (finished(s)) preCount++;
            done = preCount;
            for (MusicLibrary.Song s : all) {
                // Checked before every song, so turning the setting off stops the pass between
                // songs.
                if (!Prefs.getBool(app, "bpm.bg", true)) break;
                if (finished(s)) { continue; } // already read, skip
                analyseOne(s);
                done++;
                // An interrupt is swallowed and the pass carries on.
                try { Thread.sleep(250); } catch (InterruptedException ignored) {}
            }
        } catch (Throwable ignored) {}
        // Outside the try, so it resets even when listing the library fails; the next ensure then
        // starts a new pass that picks up songs added since.
        running.set(false);
    }

    /** True once the song has been read. */
    private static boolean finished(MusicLibrary.Song s) {
        return sp(app).getBoolean("read." + s.id, false);
    }
}
