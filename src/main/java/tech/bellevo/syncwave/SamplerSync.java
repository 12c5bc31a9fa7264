package tech.bellevo.syncwave;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.audio.AudioProcessor;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Pad sampler: the musical-time layer between DjSampler (pad data) and OboeEngine
 *  (the native sampler that voices pads in the mix).
 *
 *  Pads are rendered off the main thread (normalized, resampled or time-stretched to the
 *  current tempo), cached, and placed on the native clock quantized to the followed deck's
 *  beat grid, or to an own-tempo grid. Open loops are continuous native voices: a periodic
 *  tick phase-corrects them against the clock and swaps in a re-render when the tempo moves.
 *  The demo is a synthesized beat on its own reserved slot. */
final class SamplerSync {

    static final int    OUT       = 48_000;
    private static final int    DEMO_ID   = 63;   // reserved slot for the synthetic demo beat
    static final int    TEST_DECK = 2;

    /** Which clock the pads follow. */
    static final int FOLLOW_AIR = 0, FOLLOW_A = 1, FOLLOW_B = 2, FOLLOW_FREE = 3;
    static final String[] FOLLOW_NAMES = { "On-Air deck", "Deck A", "Deck B", "Own tempo" };

    public interface Master { int deck(); }

    /** quantize grids in beats. */
    static final double[] QUANT = { 0, 0.25, 0.5, 1, 4 };
    static final String[] QUANT_NAMES = { "Off", "¼ beat", "½ beat", "Beat", "Bar" };

    public static final class Rendered {
        final float[] pcm;
        final int frames;
        final double beats;     // audio length in beats (loops); 0 ⇒ one-shot
        final double bpm;       // bpm it was rendered to
        final double target;    // bpm it was aiming at — the staleness check compares to IT
        public Rendered(float[] pcm, double beats, double bpm, double target) {
            // Interleaved stereo, so frames are half the sample count.
            this.pcm = pcm; this.frames = pcm.length / 2; this.beats = beats; this.bpm = bpm; this.target = target;
        }
    }

    /** An open loop = a continuous native voice. Mutated in place (anchor/lastFix/rerendering) —
     *  the voice keeps playing, only the source underneath is swapped. */
    public static final class Loop {
        int deck, slot, pack;
        Rendered r;
        double anchor;            // source frame #0, in clock().now coordinates
        double beatFrames;        // this loop's beat length in rendered frames
        long lastFix;             // start frame of the last placement or swap (rate-limit)
        boolean rerendering;      // a re-render is in flight (one per loop at a time)
        boolean free;             // started unquantized — not phase-corrected
    }
    private static final Map<Integer, Loop> loops = new HashMap<>();
    private static final Set<Integer> pending = new HashSet<>();   // renders in flight, by deck*8+slot
    /** Own-tempo grid origin on the output clock. -1 ⇒ unset; the next free clock anchors at now. */
    private static long freeAnchor = -1;
    /** Last tempo the grid ran at; own-tempo beats continue at it. */
    static double lastBpm = 120;
    private static int lastMaster = -1;    // detects a change of the followed deck between ticks
    private static double gridAnchor;      // phase-lock: one held beat grid per deck and tempo
    private static double gridBeatFrames = 1;
    private static int    gridDeck = -1;
    private static int    packGen;         // bumped when packs are reordered

    /* --- render cache: LRU bounded by total sample count ---- */
    private static final Map<String, Rendered> CACHE = new LinkedHashMap<String, Rendered>(32, 0.75f, true) {
        @Override public boolean removeEldestEntry(Map.Entry<String, Rendered> e) {
            long b = 0; for (Rendered r : values()) b += (long) r.pcm.length;
            return size() > 1 && b > 12_000_000L;
        }
    };

    private static final ExecutorService RENDER = Executors.newSingleThreadExecutor();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static DjEngine engine;
    private static Master master;
    private static Context app;
    private static boolean ticking;
    private static boolean demo;
    /** Demo rhythm styles: name, then 16-step rows for kick, snare, clap and hat. */
    static final String[][] DEMO_STYLES = {
        { "Classic",         "x...x.x.........", "....x.......x...", "................", "x.x.x.x.x.x.x.x." },
        { "House 4/4",       "x...x...x...x...", "................", "....x.......x...", "..x...x...x...x." },
        { "Hip-hop",         "x......x..x.....", "....x.......x...", "................", "x.x.x.x.x.x.x.x." },
        { "Trap",            "x.........x.....", "........x.......", "........x.......", "xxxxx.xxxxxx.xxx" },
        { "TikTok dembow",   "x..x..x.x..x..x.", "...x..x....x..x.", "................", "x.x.x.x.x.x.x.x." },
        { "Bhangra / dhol",  "x..x..x...x..x..", "....x.......x..x", "................", "x.xxx.xxx.xxx.xx" },
        { "Pop / dance",     "x.......x.x.....", "....x.......x...", "....x.......x...", "x.x.x.x.x.x.x.x." },
        { "Drum & bass",     "x.........x.....", "....x.......x...", "................", "x.x.x.x.x.x.x.x." },
    };
    /** Which row of {@link #DEMO_STYLES} the demo beat plays. */
    static int demoStyle = 0;
    static float demoVolume = 1f;

    private SamplerSync() {}

    public static Handler handler() { return HANDLER; }
    public static Map<Integer, Loop> loops() { return loops; }

    public static void attach(Context context, DjEngine engine, Master master) {
        app = context.getApplicationContext();
        SamplerSync.engine = engine;
        SamplerSync.master = master;
        pushVolumes();
    }
    public static void detach() {
        stopAll();
        engine = null;
        master = null;
    }

    /** Engine available; starts the stream at 48 kHz if it isn't running, pushes pad volumes,
     *  and reports whether the sampler can play. */
    public static boolean ready() {
        if (engine != null && OboeEngine.available()) {
            if (!OboeEngine.isRunning()) OboeEngine.start(OUT, 2);
            pushVolumes();
            return active();
        }
        return false;
    }
    public static boolean active() {
        // the demo runs without an engine; otherwise the stream must be running and reporting frames
        return (engine != null || demo) && OboeEngine.isRunning() && OboeEngine.outFrames() >= 0;
    }
    /** Sync is always on. */
    public static boolean enabled(Context a) { return true; }

    /** Which deck leads the click. */
    public static int follow(Context a) { return a == null ? FOLLOW_AIR : Math.max(0, Math.min(3, Prefs.getInt(a, "dj.smplFollow", FOLLOW_AIR))); }
    /**
     * Clearing both anchors makes the next clock re-anchor on the new source.
     */
    public static void setFollow(Context a, int f) { Prefs.putInt(a, "dj.smplFollow", f); freeAnchor = -1; gridDeck = -1; }
    /** Own-tempo BPM. */
    public static int freeBpm(Context a) { return a == null ? 120 : Math.max(60, Math.min(200, Prefs.getInt(a, "dj.smplFreeBpm", 120))); }
    public static void setFreeBpm(Context a, int v) { Prefs.putInt(a, "dj.smplFreeBpm", Math.max(60, Math.min(200, v))); freeAnchor = -1; }

    public static boolean stretch(Context a) { return Prefs.getBool(a, "dj.smplStretch", true); }

    public static int quantIndex(Context a, boolean loop) {
        // Loops default to Bar, one-shots to Beat.
        return Math.max(0, Math.min(QUANT.length - 1,
                Prefs.getInt(a, loop ? "dj.smplQuantLoop" : "dj.smplQuantShot", loop ? 4 : 3)));
    }

    public static float volume(Context a, int deck) { return Prefs.getFloat(a, "dj.smplVol." + deck, 1f); }
    public static void setVolume(Context a, int deck, float v) {
        float g = Math.max(0f, Math.min(1.5f, v));
        Prefs.putFloat(a, "dj.smplVol." + deck, g);
        for (int s = 0; s < 8; s++) OboeEngine.samplerPadGain(id(deck, s), g);
    }
    private static void pushVolumes() {
        if (app == null) return;
        // Only decks 0 and 1 get stored volumes.
        for (int d = 0; d < 2; d++) {
            float g = volume(app, d);
            for (int s = 0; s < 8; s++) OboeEngine.samplerPadGain(id(d, s), g);
        }
    }

    /**
     * Slots 0..7; decks 0..2 use ids 0..23, clear of the demo's 63.
     */
    public static int id(int deck, int slot) { return deck * 8 + slot; }

    /* --------- CLOCK --------- */

    /** Where we are in the musical grid at this moment on the output clock. deck=-1 ⇒ own tempo. */
    public static final class Clock {
        double beat0;     // output frame of the grid beat at or before now
        double beatFrames;// frames per beat
        long   beatIndex; // beat count at `now`
        double bpm;       // effective BPM = base bpm × rate
        long   now;       // outFrames at sample time
        int    deck = -1; // deck the grid follows; -1 = own tempo
    }

    /** Grid of the followed deck, from its analysis and playback position; without a playing,
     *  analysed deck it continues on the own-tempo grid. */
    public static Clock clock() {
        Clock c = new Clock();
        c.now = OboeEngine.outFrames();

        int mode = follow(app), d = -1;
        if (mode == FOLLOW_FREE) { lastBpm = freeBpm(app); gridDeck = -1; return freeClock(c); }
        else if (mode == FOLLOW_A) d = 0;
        else if (mode == FOLLOW_B) d = 1;
        else if (master != null) d = master.deck();
        // On-Air only: fall back to the other deck if the chosen one isn't playing
        if (mode == FOLLOW_AIR && engine != null && (d < 0 || !engine.decks[d].playing)) {
            // With no followed deck, deck 0 is tried; otherwise the other deck.
            int other = d < 0 ? 0 : 1 - d;
            if (engine.decks[other].playing) d = other;
        }

        TrackAnalysis.Result ar = (engine != null && d >= 0) ? engine.analysisOf(d) : null;
        if (engine != null && d >= 0) {
            DjEngine.Deck p = engine.decks[d];
            if (p.playing && ar != null && ar.bpm > 0) {
                double rate = p.rate;
                // Fractional beats since the first analysed beat, in deck time. For example,
                // position 10.5 s, first beat 0.25 s at 120 BPM gives 20.5: beat 20, half-way
                // through.
                double b = (engine.position(d) - ar.firstBeat) / (60.0 / ar.bpm);   // fractional beat
                c.bpm = ar.bpm * rate; c.beatFrames = OUT * 60.0 / c.bpm;
                c.beatIndex = (long) Math.floor(b);
                // Beat frames include the pitch rate, so the fraction maps onto output frames at
                // the played tempo.
                c.beat0 = c.now - (b - Math.floor(b)) * c.beatFrames;
                c.deck = d;
                // PHASE LOCK: while the same deck holds the same tempo keep one grid anchor;
                // readings within 12 ms pull it 15% of the way, larger jumps re-anchor.
                if (gridDeck == d && Math.abs(c.beatFrames / gridBeatFrames - 1) < 0.001) {
                    // Nearest line of the held grid to this reading.
                    double snapped = Math.rint((c.beat0 - gridAnchor) / c.beatFrames) * c.beatFrames + gridAnchor;
                    double err = c.beat0 - snapped;
                    // 576 frames is 12 ms at 48 kHz. For example, a 100-frame error moves the
                    // anchor 15 frames, so jitter is damped rather than followed.
                    if (Math.abs(err) < 576.0) {
                        gridAnchor = err * 0.15 + snapped;
                        // The reported beat start is snapped to the smoothed grid, not the raw
                        // reading.
                        c.beat0 = Math.rint((c.beat0 - gridAnchor) / c.beatFrames) * c.beatFrames + gridAnchor;
                    } else {
                        gridAnchor = c.beat0;
                    }
                } else {
                    gridAnchor = c.beat0;
                }
                gridDeck = d; gridBeatFrames = c.beatFrames;
                lastBpm = c.bpm;
                // Clearing the own-tempo anchor makes a later fall-back start its grid at that
                // moment instead of an old origin.
                freeAnchor = -1;
                return c;
            }
        }
        return freeClock(c);
    }

    /** Own-tempo beats: one anchor at the first count-in, then every beat lands on that grid. */
    private static Clock freeClock(Clock c) {
        double bpm = lastBpm > 0 ? lastBpm : 120.0;
        c.bpm = bpm; c.beatFrames = OUT * 60.0 / bpm;
        if (freeAnchor < 0) freeAnchor = c.now;     // first ever: NOW is the downbeat
        long f = (long) Math.floor((c.now - freeAnchor) / c.beatFrames);
        c.beatIndex = f; c.beat0 = freeAnchor + f * c.beatFrames;
        return c;
    }

    /** First grid point of `quant` beats at or after `at`; bar quantizing counts from the bar start. */
    public static long nextSlot(Clock c, double quant, long at) {
        if (quant <= 0) return at;
        double step = c.beatFrames * quant;
        double base = c.beat0;
        // A bar grid counts from the bar's first beat. With beat0 = 100000, beatIndex 6 and
        // 24000-frame beats, the base is 52000, and at = 110000 lands on 148000.
        if (quant >= 4.0) base -= (int) Math.floorMod(c.beatIndex, 4L) * c.beatFrames;
        // The 1e-6 keeps an `at` already on a grid line from being pushed a full step later by
        // rounding.
        return Math.round(Math.ceil((at - base) / step - 1e-6) * step + base);
    }

    /** Scheduling lead on the output clock: 12 ms at 48 kHz. */
    private static long lead() {
        return 576L;
    }

    public static String status(Context a) {
        if (active()) {
            if (!enabled(a)) return "SYNC OFF";
            Clock c = clock();
            return (c.deck < 0 ? "FREE" : c.deck == 0 ? "A" : "B") + " "
                + String.format(Locale.US, "%.1f", c.bpm);
        }
        return "SYNC";
    }

    /* --------------- TRIGGER / STOP --------------- */

    public static void trigger(Context a, int deck, int slot, boolean quantize) {
        DjSampler.ensure(a);
        triggerPack(a, deck, DjSampler.pack(deck), slot, quantize);
    }

    /** Press a pad: a sounding loop is stopped, otherwise the cached render is placed or one is
     *  rendered on the worker and placed when it arrives. */
    public static void triggerPack(Context a, int deck, int pack, int slot, boolean quantize) {
        if (!active() || !DjSampler.enabledIn(pack, slot)) return;
        int id = id(deck, slot);
        boolean loop = DjSampler.modeIn(pack, slot) == 1;
        boolean onGrid = quantize && enabled(a);
        if (loop && (loops.containsKey(id) || OboeEngine.samplerActive(id))) {
            stop(a, deck, slot, onGrid);
            return;
        }
        // One render per pad at a time; repeated presses while it is in flight are ignored.
        if (pending.contains(id)) return;
        Clock c = clock();
        double bpm = onGrid && stretch(a) ? c.bpm : 0.0;
        // Key is pack, slot, kind and tempo in tenths of a BPM, so 128 BPM is 1280 and an
        // unstretched render is 0. Pack indices are in the key, which is why reordering clears the
        // cache.
        String ck = pack + ":" + slot + ":" + (loop ? "L" : "S") + ":" + Math.round(10.0 * bpm);
        Rendered cached;
        // The cache is locked because the worker thread also reads it during re-renders.
        synchronized (CACHE) { cached = CACHE.get(ck); }
        if (cached != null) {
            place(a, deck, slot, pack, cached, loop, onGrid);
            return;
        }
        pending.add(id);
        int gen = packGen;
        RENDER.execute(() -> {
            Rendered r = render(a, deck, slot, pack, loop, bpm);
            HANDLER.post(() -> {
                // Cleared even when the render failed, so the pad can be pressed again.
                if (pending.remove(id) && r != null && active() && gen == packGen) {
                    synchronized (CACHE) { CACHE.put(ck, r); }
                    place(a, deck, slot, pack, r, loop, onGrid);
                }
            });
        });
    }

    private static void place(Context a, int deck, int slot, int pack, Rendered r, boolean loop, boolean quantize) {
        if (active()) {
            int id = id(deck, slot);
            Clock c = clock();
            long at = c.now + lead();
            long start = quantize ? nextSlot(c, QUANT[quantIndex(a, loop)], at) : at;
            // A loop is tracked and ticked only if the native voice actually started.
            if (OboeEngine.samplerPlay(id, r.pcm, start, 0, loop, 0.9f, true) && loop) {
                Loop l = new Loop();
                l.deck = deck; l.slot = slot; l.pack = pack;
                l.r = r;
                l.anchor = start;
                // One-shot renders carry no beat count, so the clock's beat length is used.
                l.beatFrames = r.beats > 0 ? r.frames / r.beats : c.beatFrames;
                l.free = !quantize;
                l.lastFix = start;
                loops.put(id, l);
                startTicking();
            }
        }
    }

    public static boolean looping(int deck, int slot) {
        int id = id(deck, slot);
        // && binds tighter than ||. A pending render counts only for pads in loop mode.
        return loops.containsKey(id) || pending.contains(id) && DjSampler.mode(deck, slot) == 1;
    }

    /** Stop a pad; quantized stops land on the next beat (or quarter beat when quantizing is off). */
    public static void stop(Context a, int deck, int slot, boolean quantize) {
        int id = id(deck, slot);
        loops.remove(id);
        pending.remove(id);
        long at;
        if (quantize && active() && a != null && enabled(a)) {
            Clock c = clock();
            // One beat when the loop quantize setting is on, a quarter beat when it is Off.
            at = nextSlot(c, Math.max(0.25, QUANT[quantIndex(a, true)] > 0 ? 1.0 : 0.0), c.now + lead());
        } else {
            at = -1;
        }
        OboeEngine.samplerStop(id, at);
    }

    public static void stopAll() {
        stopDemo();
        loops.clear();
        pending.clear();
        OboeEngine.samplerStopAll();
    }

    public static void stopDeck(int deck) {
        for (int s = 0; s < 8; s++) {
            loops.remove(id(deck, s));
            pending.remove(id(deck, s));
            OboeEngine.samplerStop(id(deck, s), -1);
        }
    }

    /** Drop cached renders of a pack. */
    public static void forgetPack(int pack) {
        synchronized (CACHE) {
            CACHE.keySet().removeIf(k -> k.startsWith(pack + ":"));
        }
    }

    /** Packs were reordered: `oldIds` is the previous pack order. Loops follow their pack to its new
     *  index; loops whose pack is gone are stopped. */
    public static void packsMoved(String[] oldIds) {
        synchronized (CACHE) { CACHE.clear(); }
        packGen++;
        String[] ids = DjSampler.packIds();
        Iterator<Map.Entry<Integer, Loop>> it = loops.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Loop> e = it.next();
            Loop l = e.getValue();
            String packId = l.pack >= 0 && l.pack < oldIds.length ? oldIds[l.pack] : null;
            int idx = -1;
            // The last matching id wins; a loop whose old index is out of range or whose id is
            // gone is stopped.
            for (int j = 0; j < ids.length; j++) if (ids[j].equals(packId)) idx = j;
            if (idx < 0) {
                OboeEngine.samplerStop(e.getKey(), -1);
                it.remove();
                continue;
            }
            l.pack = idx;
        }
    }

    /* --------------- BEATS  (synthetic demo rhythm) --------------
     *  One bar of 16 steps from the chosen style, stereo, at the given tempo. */

    private static float[] demoBeat(double bpm) {
        String[] sp = DEMO_STYLES[Math.max(0, Math.min(DEMO_STYLES.length - 1, demoStyle))];
        // At 120 BPM a beat is 24000 frames, a bar 96000 and a sixteenth 6000. The buffer, beat*8
        // floats, is one stereo bar.
        int beat = (int) Math.round(OUT * 60.0 / bpm);
        int f = beat * 4, f0 = beat / 4;   // bar length, one sixteenth
        float[] o = new float[beat * 8];
        // Fixed seed, so every render of a style has identical noise.
        Random n = new Random(7);
        for (int s = 0; s < 16; s++) {
            int off = s * f0;
            boolean k = sp[1].charAt(s) == 'x', sn = sp[2].charAt(s) == 'x', hh = sp[3].charAt(s) == 'x', cl = sp[4].charAt(s) == 'x';
            for (int i = 0; i < 16000; i++) {
                // Hits are up to 16000 frames (about 0.33 s) long but cut at the bar end; nothing
                // wraps into the next bar.
                int dst = off + i; if (dst >= f) break;
                double t = i / (double) OUT, v = 0;
                if (k) v += 0.9 * Math.sin(2 * Math.PI * (55 + 90 * Math.exp(-30 * t)) * t) * Math.exp(-9 * t);
                if (sn) v += 0.45 * (2 * n.nextDouble() - 1) * Math.exp(-22 * t) + 0.25 * Math.sin(2 * Math.PI * 190 * t) * Math.exp(-30 * t);
                if (hh) { double g = 0; for (int h = 0; h < 3; h++) { double th = t - h * 0.011; if (th >= 0) g += Math.exp(-th * (h == 2 ? 28 : 90)); } v += 0.32 * (2 * n.nextDouble() - 1) * g; }
                if (cl && i < 2400) v += (2 * n.nextDouble() - 1) * Math.exp(-90 * t) * (s % 4 == 0 ? 0.18 : 0.12);
                float fv = (float) v;
                o[dst * 2] += fv; o[dst * 2 + 1] += fv;
            }
        }
        return o;
    }

    /** Start the looping demo beat; its first beat anchors the own-tempo grid. */
    public static boolean startDemo(Context ctx, double bpm) {
        app = ctx.getApplicationContext();
        if (!OboeEngine.available()) return false;
        if (!OboeEngine.isRunning() && !OboeEngine.start(OUT, 2)) return false;
        OboeEngine.samplerStop(DEMO_ID, -1);
        demo = true;
        lastBpm = Math.max(60, Math.min(200, bpm));

        // Two leads (24 ms) ahead, so the first beat is still in the future when scheduled, and it
        // is the own-tempo downbeat.
        freeAnchor = OboeEngine.outFrames() + 2 * lead();
        float[] pcm = demoBeat(lastBpm);
        OboeEngine.samplerPadGain(DEMO_ID, demoVolume);
        OboeEngine.samplerPlay(DEMO_ID, pcm, freeAnchor, 0, true, 0.75f, true);
        return true;
    }
    public static void stopDemo() {
        if (!demo) return;
        demo = false;
        OboeEngine.samplerStop(DEMO_ID, -1);
        for (int s = 0; s < 8; s++) {
            loops.remove(id(TEST_DECK, s));
            OboeEngine.samplerStop(id(TEST_DECK, s), -1);
        }
        freeAnchor = -1;
    }
    public static boolean demoPlaying() { return demo; }

    /** Demo level. */
    public static void setDemoVolume(float v) {
        demoVolume = Math.max(0f, Math.min(1.5f, v));
        if (demo) OboeEngine.samplerPadGain(DEMO_ID, demoVolume);
    }

    /* --------------- TICK  (loop upkeep) --------------- */

    private static void startTicking() {
        if (ticking) return;
        ticking = true;
        // The flag keeps repeated loop starts from posting more than one tick chain.
        HANDLER.postDelayed(TICK, 120);
    }

    /** Every 0.12 s while loops are open: keep them in phase and at tempo. */
    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            // The chain ends by itself once no loop is open or the stream stops.
            if (!active() || loops.isEmpty()) { ticking = false; return; }
            runTick();
            HANDLER.postDelayed(this, 120);
        }
    };
    public static void runTick() { tick(); }
    public static void stopTicking() { ticking = false; }

    private static void tick() {
        if (!active() || app == null) return;
        // forget loops whose voice has ended
        Iterator<Map.Entry<Integer, Loop>> it = loops.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Loop> e = it.next();
            // A loop is forgotten only 24000 frames (0.5 s) past its anchor, so a voice scheduled
            // ahead but not yet sounding is kept.
            if (!OboeEngine.samplerActive(e.getKey()) && OboeEngine.outFrames() > e.getValue().anchor + 24000.0) it.remove();
        }
        if (!enabled(app)) return;
        Clock c = clock();
        // A change of followed deck forces one realignment of every quantized loop, whatever its
        // drift.
        boolean switched = c.deck != lastMaster;
        lastMaster = c.deck;
        for (Map.Entry<Integer, Loop> e : loops.entrySet()) {
            Loop l = e.getValue();
            if (l.free || l.rerendering) continue;
            int key = e.getKey();
            if (stretch(app)) {
                double target = l.r.target;
                // The check compares against the aimed-at tempo, not the rendered one, because
                // fold and quarter-beat fitting can leave those apart. Target 0 marks an
                // unstretched render, which is never re-rendered.
                if (target > 0 && Math.abs(c.bpm / target - 1) > 0.001) {
                    // tempo moved: re-render from source on the worker and swap it in on a beat
                    l.rerendering = true;
                    double bpm = c.bpm;
                    String ck = l.pack + ":" + l.slot + ":L:" + Math.round(10.0 * bpm);
                    RENDER.execute(() -> {
                        Rendered cached;
                        synchronized (CACHE) { cached = CACHE.get(ck); }
                        Rendered r = cached != null ? cached : render(app, l.deck, l.slot, l.pack, true, bpm);
                        HANDLER.post(() -> onRendered(l, r, key, ck));
                    });
                    continue;
                }
            }
            // phase-correct when drifted more than 4 ms or the followed deck changed, at most every 0.5 s
            double d = (l.anchor - c.beat0) / c.beatFrames;
            double drift = (d - Math.rint(d)) * c.beatFrames;
            long since = c.now - l.lastFix;
            // 24000 frames is 0.5 s, the minimum spacing between corrections of one loop.
            if ((Math.abs(drift) > 192.0 || switched) && since > 24000L) swapOnBeat(key, l, l.r, c);
        }
    }

    private static double fold(double r) {
        // Non-positive or NaN ratios mean no stretch.
        if (!(r > 0)) return 1;
        double s2 = Math.sqrt(2);
        while (r > s2) r /= 2;
        while (r < 1 / s2) r *= 2;
        // Within 0.2% the stretch is skipped and plain resampling is used.
        return Math.abs(r - 1) < 0.002 ? 1 : r;
    }
    public static void onRendered(Loop l, Rendered r, int key, String ck) {
        finishRender(l, r, key, ck);
    }
    private static void finishRender(Loop l, Rendered r, int key, String ck) {
        l.rerendering = false;
        // The loop may have been stopped or replaced while rendering. The identity check drops a
        // result that no longer belongs to it.
        if (r != null && loops.get(key) == l && active()) {
            if (ck.startsWith(l.pack + ":")) { synchronized (CACHE) { CACHE.put(ck, r); } }
            swapOnBeat(key, l, r, clock());
        }
    }
    /** Swap a loop's source on the next beat, entering the new audio at the same beat phase. */
    private static void swapOnBeat(int key, Loop l, Rendered r, Clock c) {
        long slot = nextSlot(c, 1.0, c.now + lead());
        double beats = r.beats;
        // One-shot renders carry 0 beats. Their length is counted in whole beats at the current
        // tempo, at least 1.
        if (!(beats > 0)) beats = Math.max(1, Math.round(r.frames / c.beatFrames));
        double frames = r.frames / beats;
        double at = slot;
        // Beats elapsed since the loop's anchor, counted at the old beat length and rounded, so
        // the swap also pulls a drifted loop back onto whole beats. For example, with anchor 0, an
        // old beat of 22500 frames and slot at 247500, n is 11.
        double n = Math.round((at - l.anchor) / l.beatFrames);
        // Position within the new render's bar, taken with floor so it stays in 0..beats-1 even
        // when n is negative. With 8 beats and n = 11 this gives 3, so the new audio is entered 3
        // beats in.
        double b = n - Math.floor(n / beats) * beats;
        double off = b * frames;
        // Clamped to the last frame so rounding can never point past the buffer.
        int wrap = (int) Math.min(r.frames - 1, Math.round(off));
        OboeEngine.samplerSwap(key, r.pcm, slot, wrap);
        l.r = r; l.beatFrames = frames;
        // The anchor is moved back by the entry offset, so source frame 0 stays on the grid for
        // later drift checks.
        l.anchor = at - off; l.lastFix = slot;
    }

    /* --------------- RENDER  (content + tempo, cached) --------------- */

    /** Render a pad at 48 kHz stereo. Loops get a beat count (from the pad's bpm or the nearest
     *  power of two at the target tempo), are stretched to `bpm` and fitted to a whole quarter
     *  beat when close; one-shots are only stretched when their bpm is known, then faded out. */
    public static Rendered render(Context a, int deck, int slot, int pack, boolean loop, double bpm) {
        short[] src = DjSampler.pcmFor(a, pack, slot);
        if (src == null || src.length < 32) return null;
        short[] norm = normalize(src, 44100);
        double secs = norm.length / 44100.0;
        int bpmIn = DjSampler.bpmIn(pack, slot);
        double beats, srcBpm, ratio;
        if (loop) {
            if (bpmIn > 0) {
                // Beat count from the pad's own tempo. For example, 4.1 s at 120 BPM gives 8.2,
                // rounded to 8, and never less than 1.
                beats = Math.max(1L, Math.round(bpmIn * secs / 60.0));
            } else {
                // Without a pad tempo, the loop is assumed to span a power of two of beats at the
                // target tempo. For example, 3 s at 128 BPM is 6.4 beats, so 8 beats; the max
                // keeps it at 1 or more.
                beats = Math.pow(2.0,
                        Math.max(0L, Math.round(Math.log((bpm > 0 ? bpm : lastBpm) * secs / 60.0) / Math.log(2.0))));
            }
            srcBpm = beats * 60.0 / secs;
            ratio = bpm > 0 ? fold(bpm / srcBpm) : 1.0;
        } else {
            ratio = bpmIn > 0 && bpm > 0 ? fold(bpm / bpmIn) : 1.0;
            beats = 0;
            srcBpm = 0;
        }
        float[] pcm = ratio == 1.0 ? resample(norm) : stretch(norm, ratio);
        if (pcm == null) return null;
        double renderedBpm = loop ? srcBpm : ratio != 1.0 ? bpm : 0.0;
        if (loop && bpm > 0) {
            // Beats the rendered audio spans at the target tempo. For example, 4 beats at source
            // tempo 64 with target 128 and ratio 1 gives 8.
            double want = beats * bpm / (srcBpm * ratio);
            double snapped = Math.max(0.25, Math.rint(want * 4.0) / 4.0);
            // Snaps only when within 3% of a quarter beat. The audio is then resized to exactly
            // that many beats (8 beats at 128 BPM is 180000 frames) and marked as at target tempo.
            if (Math.abs(want / snapped - 1.0) < 0.03) {
                pcm = fit(pcm, (int) Math.max(64L, Math.round(OUT * snapped * 60.0 / bpm)));
                renderedBpm = bpm;
                beats = snapped;
            }
        }
        // The loop keeps its frame count through PadAudio.fold.
        if (loop) pcm = fit(PadAudio.fold(pcm, OUT), pcm.length / 2);
        else fadeEnd(pcm);
        // target records the requested tempo, 0 when unstretched, and is what tick compares
        // against.
        return new Rendered(pcm, loop ? beats : 0.0, renderedBpm, bpm);
    }

    private static double bandGain(double share, double target) {
        // A band with almost no energy is left at unit gain.
        if (share < 1e-6) return 1.0;
        // Square root because energy scales with gain squared. The gain stays within 0.5..1.41;
        // for example, lows holding 20% want 1.58 and get 1.41.
        return Math.max(0.5, Math.min(1.41, Math.sqrt(target / share)));
    }

    /** Balance the energy of lows (<200 Hz), mids and highs (>4 kHz) towards 50/38/12 %, then level
     *  to an RMS of 0.18 with the peak capped at 0.89. */
    public static short[] normalize(short[] pcm, int rate) {
        int n = pcm.length;
        float[] low = new float[n], mid = new float[n], high = new float[n];
        // One-pole low-passes at 200 Hz and 4 kHz. Bands are differences between them, so low +
        // mid + high equals the input.
        double aLow = 1.0 - Math.exp(-2 * Math.PI * 200 / rate);
        double aMid = 1.0 - Math.exp(-2 * Math.PI * 4000 / rate);
        double lp1 = 0, lp2 = 0, eLow = 0, eMid = 0, eHigh = 0;
        for (int i = 0; i < n; i++) {
            double x = pcm[i] / 32768.0;
            lp1 = (x - lp1) * aLow + lp1;
            lp2 = (x - lp2) * aMid + lp2;
            low[i] = (float) lp1;
            mid[i] = (float) (lp2 - lp1);
            float h = (float) (x - lp2);
            high[i] = h;
            eLow = lp1 * lp1 + eLow;
            float m = mid[i];
            eMid += m * m;
            eHigh += h * h;
        }
        double total = eLow + eMid + eHigh;
        // Near-silent input is returned unchanged, as the same array.
        if (total < 1e-9) return pcm;
        double gLow = bandGain(eLow / total, 0.5);
        double gMid = bandGain(eMid / total, 0.38);
        double gHigh = bandGain(eHigh / total, 0.12);
        float[] mix = new float[n];
        double peak = 0, sum = 0;
        for (int i = 0; i < n; i++) {
            double v = high[i] * gHigh + (mid[i] * gMid + low[i] * gLow);
            mix[i] = (float) v;
            sum = v * v + sum;
            peak = Math.max(peak, Math.abs(v));
        }
        double rms = Math.sqrt(sum / n);
        double gain = rms > 1e-6 ? 0.18 / rms : 1.0;
        // For example, RMS 0.05 and peak 0.4 want gain 3.6; the peak would reach 1.44, so gain
        // drops to 2.225.
        if (peak * gain > 0.89) gain = 0.89 / peak;
        short[] out = new short[n];
        for (int i = 0; i < n; i++) {
            out[i] = (short) Math.max(-32767L, Math.min(32767L, Math.round(mix[i] * gain * 32767.0)));
        }
        return out;
    }

    /** Resample mono 44.1 kHz to stereo 48 kHz with Catmull-Rom interpolation. */
    private static float[] resample(short[] s) {
        // Output frames step 0.91875 source samples each. For example, 44101 samples give 48000
        // frames.
        int n = (int) Math.floor((s.length - 1) / 0.91875);   // 0.91875 = 44100 / 48000
        float[] o = new float[n * 2];
        for (int i = 0; i < n; i++) {
            double x = i * 0.91875, t = x - (int) x; int k = (int) x;
            // Catmull-rom — cheap, and better than linear for transient audio.
            float y0 = sampleAt(s, k - 1), y1 = sampleAt(s, k), y2 = sampleAt(s, k + 1), y3 = sampleAt(s, k + 2);
            float a = -0.5f * y0 + 1.5f * y1 - 1.5f * y2 + 0.5f * y3, b = y0 - 2.5f * y1 + 2f * y2 - 0.5f * y3;
            float cf = -0.5f * y0 + 0.5f * y2, d = y1;
            float v = ((a * (float) t + b) * (float) t + cf) * (float) t + d;
            o[i * 2] = v; o[i * 2 + 1] = v;   // mono source → both sides
        }
        return o;
    }
    /**
     * Samples outside the source read as 0, so the first and last points interpolate towards
     * silence.
     */
    private static float sampleAt(short[] s, int i) { return i < 0 || i >= s.length ? 0 : s[i] / 32768f; }

    /** Linearly stretch stereo audio to exactly `frames` frames. */
    private static float[] fit(float[] pcm, int frames) {
        int src = pcm.length / 2;
        // Returns the same array when the length already matches or there are too few frames to
        // interpolate.
        if (src == frames || src < 2) return pcm;
        float[] o = new float[frames * 2];
        int last = src - 1;
        // The step maps the first and last source frames exactly onto the first and last output
        // frames.
        double step = (double) last / Math.max(1, frames - 1);
        for (int i = 0; i < frames; i++) {
            double x = i * step;
            int k = (int) x;
            float t = (float) (x - k);
            int k1 = Math.min(last, k + 1);
            float l0 = pcm[k * 2];
            o[i * 2] = (pcm[k1 * 2] - l0) * t + l0;
            float r0 = pcm[k * 2 + 1];
            o[i * 2 + 1] = (pcm[k1 * 2 + 1] - r0) * t + r0;
        }
        return o;
    }

    /** Short linear fade over the last frames (at most 48, a quarter of the length). */
    private static void fadeEnd(float[] pcm) {
        int frames = pcm.length / 2;
        // Up to 48 frames (1 ms). The last frame is scaled by 1/n, not to 0. Fewer than 4 frames
        // get no fade.
        int n = Math.min(frames / 4, 48);
        for (int i = 0; i < n; i++) {
            float g = (float) (i + 1) / n;
            int k = (frames - 1 - i) * 2;
            pcm[k] *= g;
            pcm[k + 1] *= g;
        }
    }

    private static int firstSound(short[] pcm) {
        for (int i = 0; i < pcm.length; i++) if (Math.abs(pcm[i]) > 64) return i;
        return 0;
    }

    private static int firstSound(float[] pcm) {
        // 0.002 matches the 64 of the short version (64/32768 ≈ 0.00195).
        for (int i = 0; i < pcm.length / 2; i++) if (Math.abs(pcm[i * 2]) > 0.002f) return i;
        return 0;
    }

    private static void drain(TempoProcessor p, ByteArrayOutputStream out) {
        ByteBuffer b = p.getOutput();
        while (b.hasRemaining()) out.write(b.get());
    }

    /** Tempo-stretch mono audio by `ratio`, keeping the pitch; falls back to plain resampling. */
    private static float[] stretch(short[] src, double ratio) {
        try {
            TempoProcessor p = new TempoProcessor();
            p.set((float) ratio, 1f);
            p.configure(new AudioProcessor.AudioFormat(44100, 2, 2));
            p.flush();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < src.length; i += 4096) {
                int n = Math.min(4096, src.length - i);
                // The mono source is written as both channels of 16-bit stereo, 4 bytes per frame,
                // in 4096-frame chunks.
                ByteBuffer in = ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder());
                for (int j = 0; j < n; j++) {
                    in.putShort(src[i + j]);
                    in.putShort(src[i + j]);
                }
                ((Buffer) in).flip();
                p.queueInput(in);
                drain(p, out);
            }
            p.queueEndOfStream();
            // Drains are bounded so an end that never arrives cannot loop forever.
            for (int i = 0; i < 64 && !p.isEnded(); i++) drain(p, out);
            drain(p, out);
            byte[] bytes = out.toByteArray();
            ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
            int frames = bytes.length / 4;
            int n = frames * 2;
            float[] pcm = new float[n];
            for (int k = 0; k < n; k++) pcm[k] = buf.getShort() / 32768f;
            // trim extra leading silence the stretcher added before the first sound
            int expected = (int) Math.round(firstSound(src) / ratio * 48000.0 / 44100.0);
            int trim = Math.max(0, firstSound(pcm) - expected);
            if (trim > 0 && trim < frames) return Arrays.copyOfRange(pcm, trim * 2, n);
            return pcm;
        } catch (Exception e) {
            Log.w("sw-sampler", "stretch failed: " + e);
            // On any failure the pad is resampled without a tempo change.
            return resample(src);
        }
    }
}
