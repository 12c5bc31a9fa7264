package tech.bellevo.syncwave;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps this phone's player on the room's shared playback timeline. The tick runs
 * every 80ms while {@code urgent} and every 250ms otherwise: it loads the current
 * track, starts or seeks it at the scheduled moment, and corrects drift with small
 * rate trims or fade-covered seeks.
 */
public final class SyncEngine implements Player.Listener {
    private final RoomSession S;
    private final Handler h = new Handler(Looper.getMainLooper());
    private ExoPlayer p;

    private long lastSeek = 0;
    private long settleUntil = 0; // sample (drift/seek-learn) only after this time

    private String armed = null;          // timeline key armed for a scheduled start
    private final Set<Integer> reported = new HashSet<>(); // tracks whose duration we've sent
    private String timelineSig = null;   // last timeline actually committed
    private double ema = Double.NaN;      // smoothed device drift
    // Audible readiness: set once the smoothed error stays within MUTE_OFF_MS for
    // MUTE_STABLE_MS, cleared as soon as it exceeds MUTE_ON_MS.
    private boolean syncAudible = false;
    private long syncGoodSince = 0;
    private static final double MUTE_ON_MS = 80.0, MUTE_OFF_MS = 35.0;
    private static final long MUTE_STABLE_MS = 700;
    private float speed = 1f;
    private boolean learnStart=false, learnSeek=false;
    private double lead;                  // learned seek lead (pref sync.lead)
    private double startLag;              // learned first-start lag (pref sync.startLag)
    public float duck = 1f;               // fade level (0 silent .. 1 full)
    private boolean localPause = false;

    private boolean nudging = false;
    private boolean urgent;               // tick fast until converged

    private int lastSyncVer = -1;
    private double lastDelayMs = Double.NaN;
    private boolean delaySnap = false;
    private long delayEditAt = 0;         // when the delay was last changed

    // Deck-swap crossfade: the previous deck keeps playing and is faded out on its own router.
    private ExoPlayer tail = null;
    private ChannelRouter tailPath = null;   // that deck's own router, faded independently
    private float tailFrom;
    private long tailMs = 0;
    private Runnable tailJob = null;
    private long tailWaitUntil = 0;   // give up waiting for the new deck after this

    private Runnable fadeJob = null;

    // Main loop: steps while running, every 80ms when urgent, else every 250ms.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            try { step(); } catch (Throwable ignored) {}
            // The next tick is rescheduled even if step() throws. Once running is false, the chain
            // ends.
            h.postDelayed(this, urgent ? 80L : 250L);
        }
    };

    public SyncEngine(RoomSession s) {
        S = s;
        this.p = PlayerHolder.get(s.ctx).player;
        lead = Prefs.getFloat(s.ctx, "sync.lead", 150f);
        startLag = Prefs.getFloat(s.ctx, "sync.startLag", 40f);
    }

    /** Output gain = room volume × fade duck × DJ blend, silent until the clock is ready.
     *  YouTube gets the same duck. */
    private void applyVolume() {
        // Output stays silent until the clock is calibrated.
        float syncDuck = S.clock.ready ? 1f : 0f;
        float v = S.outVolume() * duck * syncDuck;
        float host = Math.max(0f, Math.min(1f, S.djBlend));
        // Player volume is held at 1. All gain, including the DJ blend, goes through the router.
        p.setVolume(1f);
        PlayerHolder.get(S.ctx).router.setOutGain(v * host);
        YouTubeSync yt = S.youtube;
        if (yt != null) yt.applyDuck(duck);
    }
    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }

    private void endTail() {
        if (tailJob != null) h.removeCallbacks(tailJob);
        tailJob = null;
        ExoPlayer t = tail;
        tail = null;
        // After a swap the tail may be the same player as the current deck. In that case it must
        // keep playing.
        if (t != null && t != p) {     // never disturb the deck now in use
            try { t.pause(); t.stop(); t.clearMediaItems(); } catch (Exception ignored) {}
        }
    }

    private void fadeDuck(float from, float to, Runnable done) { fadeDuck(from, to, FADE_MS, done); }
    // Quick fade out, seek with 50ms look-ahead, then fade back in.
    private void fadeSeek(double targetMs) {
        // While a duck fade runs, the covered seek waits for the first sample after it ends.
        if (fading) { softSync(); return; }
        // The fade-out runs at 0, 12, 24 and 36ms, and the seek follows at 50ms, once the sound is
        // silent.
        final float[] out = {0.6f, 0.3f, 0.1f, 0f};
        for (int i=0;i<4;i++) {
            final float v = out[i];
            h.postDelayed(new Runnable() { public void run() { setDuckAndRefresh(v); } }, (long) (i * 12L));
        }
        h.postDelayed(() -> {
            seek(targetMs + 50);
            // This seek already re-aims, so the one-shot re-aim after a move is used up.
            movedFixed = true;
            final float[] in = {0.15f, 0.35f, 0.6f, 0.85f, 1f};
            for (int i=0;i<5;i++) {
                final float v = in[i];
                // The fade-in runs 60ms to 180ms after the seek, so it starts once the new
                // position has begun sounding.
                h.postDelayed(new Runnable() { public void run() { setDuckAndRefresh(v); } }, (long) (60 + i * 30L));
            }
        }, 50L);
    }

    /* ── deck handoff ─────────────────────────────────────────────────────── */
    // Swap to the standby deck; the old one keeps playing as the tail and is faded
    // out on its own router by maybeFadeTail.
    private void handOffDeck(long xfade) {
        endTail();
        PlayerHolder h = PlayerHolder.get(S.ctx);
        final ExoPlayer old = p;
        final ChannelRouter path = h.router;                                  // the carried stream's own
        // Capped at 1 because the tail fades on its own router gain.
        final float from = Math.min(1f, S.outVolume() * duck);                // level, fade from what it was
        // Player callbacks must come only from the deck in use.
        old.removeListener(this);
        h.swap();
        p = h.player;
        p.addListener(this);
        // The new deck has its own playback parameters, so the rate must be applied again.
        speed = -1f; setSpeed((float) S.rate());
        // The tail is faded once the new deck plays, or at the latest after 12s.
        tail = old; tailPath = path; tailFrom = from; tailMs = xfade; tailWaitUntil = now() + 12000; urgent = true;
    }

    private double heardNow() {
        return S.clock.now() - S.delayMs;
    }

    // True within 6s of a seek or start; gates the one-shot hard re-aim and trimming.
    private boolean justMoved() { return now() - movedAt < 6000; }

    private volatile double latMs;                  // measured audio output latency

    // ── public surface ──────────────────────────────────────────────────────
    public double latMs() { return latMs; }

    void setDuckAndRefresh(float v) { duck = v; applyVolume(); }

    // Audibly in sync: clock calibrated, past the settle window, and the sync gate open.
    public boolean syncedEnough() {
        if (!S.clock.ready) return false;             // clock must be calibrated
        if (now() < settleUntil) return false;        // just moved — let it settle
        return syncAudible;
    }

    public Double errMs() { return err; }           // smoothed drift: player position minus target
    private volatile Double err = null;

    private static long now() { return SystemClock.elapsedRealtime(); }

    private void fadeDuck(float from, float to, long ms, Runnable done) {
        // Only one fade may drive duck at a time, so a running fade is cancelled first.
        if (fadeJob != null) h.removeCallbacks(fadeJob);
        fading = true;
        duck = from;
        applyVolume();
        final long t0 = now();
        fadeJob = new Runnable() { public void run() {
            // Stopping the engine ends the fade, but fading is still cleared so later loads are
            // not blocked.
            if (!running) { fading = false; return; }
            // Guards against dividing by zero when ms is 0.
            float t = Math.min(1f, (float)(now() - t0) / Math.max(1, ms));
            // Fades longer than FADE_MS (crossfades) use a sine curve, short ones a smoothstep.
            float e = ms > FADE_MS ? (float) Math.sin(t * Math.PI / 2) : t * t * (3f - 2f * t);
            duck = from + (to - from) * e; applyVolume();
            if (t < 1f) h.postDelayed(this, 24);
            else { duck = to; applyVolume(); fadeJob = null; fading = false; if (done != null) done.run(); }
        } };
        h.post(fadeJob);
    }

    // Local DJ mode: the engine is paused and detached from the player.
    public boolean djPaused() { return djPaused; }

    void startArmed(String key) {
        if (!key.equals(armed) || !running) return;
        localPause = false; p.play();
        learnStart = true;
        // Drift is sampled only after 1.2s, once audio is actually coming out.
        settleUntil = now() + 1200;   // sample only after first audio
        movedAt = now(); movedFixed = false; ema = Double.NaN; urgent = false;
    }

    void prepareItem(MediaItem item) {
        p.setMediaItem(item);
        p.prepare();
        Player.Listener ready = new Player.Listener() {
            @Override public void onPlaybackStateChanged(int s) {
                // Either state means the new item is loading, so the fade-in can start.
                if (s != Player.STATE_READY && s != Player.STATE_BUFFERING) return;
                p.removeListener(this);
                fadeDuck(0f, 1f, null);
            }
        };
        p.addListener(ready);
        // If no ready state arrives within 1150ms, the listener is dropped and the volume is
        // restored.
        h.postDelayed(() -> removeListenerAndRestore(ready), 1150);
    }

    void removeListenerAndRestore(Player.Listener ready) {
        try { p.removeListener(ready); } catch (Exception ignored) {}
        // Only restores the level when no fade is running and the sound is still mostly ducked.
        if (!fading && duck < 0.5f) fadeDuck(duck, 1f, null);
    }

    void detachListener(Player.Listener l) {
        try { p.removeListener(l); } catch (Exception ignored) {}
        if (!fading && duck < 0.5f) fadeDuck(duck, 1f, null);
    }

    private void load(Track track, File cached) {
        setSpeed((float) S.rate());
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .setTitle(track.title)
                .setArtist(track.artist.isEmpty() ? S.roomName() : track.artist)
                .setAlbumTitle(S.roomName());
        String thumb = track.thumb();
        if (thumb != null) meta.setArtworkUri(Uri.parse(thumb));
        MediaItem item = new MediaItem.Builder()
                .setUri(cached != null ? Uri.fromFile(cached) : Uri.parse(S.api.abs(track.url)))
                .setMediaId(String.valueOf(track.id))
                .setMediaMetadata(meta.build())
                .build();
        // Reload after returning from DJ mode: load straight away at full volume, no fade.
        if (skipNextFade) {
            skipNextFade = false;
            if (fadeJob != null) h.removeCallbacks(fadeJob);
            fading = false; duck = 1f; applyVolume();
            p.setMediaItem(item);
            p.prepare();
            return;
        }
        // Crossfade: hand a playing real track off as the tail (not the "about:blank"
        // YouTube placeholder), then fade the new track in once it plays.
        long xfade = S.crossfadeMs();
        MediaItem cur = p.getCurrentMediaItem();
        // Crossfades shorter than 500ms are treated as no crossfade.
        if (xfade >= 500) {
            if (p.isPlaying() && cur != null && cur.localConfiguration != null
                    && !"about:blank".equals(String.valueOf(cur.localConfiguration.uri))) {
                handOffDeck(xfade);
            }
            if (fadeJob != null) h.removeCallbacks(fadeJob);
            duck = 0f; applyVolume();
            p.setMediaItem(item);
            p.prepare();
            Player.Listener live = new Player.Listener() {
                @Override public void onIsPlayingChanged(boolean playing) {
                    if (!playing) return;
                    p.removeListener(this);
                    fadeDuck(0f, 1f, xfade, null);
                }
            };
            p.addListener(live);
            // The listener is dropped if the new track has not played by xfade plus 4s.
            h.postDelayed(() -> detachListener(live), xfade + 4000);
            return;
        }
        // No crossfade: fade the current audio out, only THEN swap in the new track.
        float d = duck <= 0.01f ? 1f : duck;
        fadeDuck(d, 0f, () -> prepareItem(item));
    }

    // Fade the tail out once the new deck (or YouTube) plays, or after the wait deadline.
    private void maybeFadeTail() {
        if (tail == null || tailJob != null) return;
        // Waits until the new deck or YouTube is audible, unless the deadline has passed.
        if (!p.isPlaying() && !(S.youtube != null && S.youtube.playing()) && now() < tailWaitUntil) return;
        final ExoPlayer t = tail; final ChannelRouter tp = tailPath; final float from = tailFrom;
        final long dur = tailMs, t0 = now();
        tailJob = new Runnable() { public void run() {
            // A job left over from a replaced tail stops itself here.
            if (tail != t) return;
            float x = Math.min(1f, (float)(now() - t0) / Math.max(1L, dur));
            // Cosine fade-out. Example: halfway through, gain is 0.707 of the starting level.
            tp.setOutGain(from * (float) Math.cos(x * Math.PI / 2));        // THIS deck's bus, decaying to silence
            if (x < 1f) h.postDelayed(this, 30);
            else endTail();
        } };
        h.post(tailJob);
    }

    private void seek(double serverMs) {
        nudging = false;
        setSpeed((float) S.rate());
        // The learned lead is added to cover the time a seek takes to land. The target is kept at
        // 0 or above.
        p.seekTo((long) Math.max(0, serverMs + lead));
        lastSeek = now();
        learnSeek = true;
        // Any seek closes the audible gate until the error settles again.
        settleUntil = now() + 1200; movedAt = now(); movedFixed = false; ema = Double.NaN; syncAudible=false; syncGoodSince=0;
    }

    private void setSpeed(float r) {
        // Changes under 0.0005 are skipped. handOffDeck sets speed to -1 first so the new deck
        // always receives its parameters.
        if (Math.abs(r - speed) < 0.0005f) return;
        speed = r;
        // With key lock on, pitch stays at 1. Otherwise pitch follows the room rate, like a
        // turntable.
        float pitch = Prefs.getBool(S.ctx, "dj.keylock", false) ? 1f : (float) S.rate();
        p.setPlaybackParameters(new PlaybackParameters(r, pitch));
    }

    /**
     * Any change to the anchor, start, pause flag or pause moment changes this string. That makes
     * armedCurrent false, and the timeline is then handled as new.
     */
    private static String sig(JSONObject o, String key) {
        if (o == null) return "";
        return key + "|" + o.optDouble("anchor") + "|" + o.optDouble("startAt", 0) + "|"
                + o.optBoolean("paused", true) + "|" + o.optDouble("pauseAt", 0);
    }

    private double latency() {
        latMs = OutputLatency.estimateMs(S.ctx);
        return latMs;
    }

    // ── control ─────────────────────────────────────────────────────────────

    @Override public void onPlayWhenReadyChanged(boolean play, int reason) {
        // paused by audio focus loss or the output becoming noisy — surface it
        if (!play && (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS
                || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)) {
            localPause = true;
            S.notifyState();
        }
    }
    @Override public void onPlayerError(PlaybackException error) {
        S.toast("Couldn't play this track on this phone: " + error.getErrorCodeName(), true);
        // Reload on a later tick instead of staying silent
        curKey = null; timelineSig = null; lastSeek = now() + 3000;
    }

    public void onDelayChanged() {
        double prev = lastDelayMs;
        lastDelayMs = S.delayMs;
        delayEditAt = now();
        settleUntil = 0; ema = Double.NaN; nudging = true;
        // The first delay change has no earlier value and counts as a step of 0.
        double step = Double.isNaN(prev) ? 0 : Math.abs(S.delayMs - prev);
        // A large delay jump is corrected by a covered seek on the next sample.
        if (step >= 80) softSync();
    }

    private volatile boolean softSnap = false;
    private long movedAt = 0;       // when the position last jumped (seek/start)
    private boolean movedFixed = false; // hard-re-aimed since that jump yet?

    public void pauseForDj() {
        djPaused = true; endTail();
        try { p.removeListener(this); p.pause(); } catch (Throwable ignored) {}
        duck = 1f;
    }

    public void resumeLocal() { localPause = false; }

    /** Leave DJ mode: reattach to the current deck and force a reload without a fade. */
    public void resumeFromDj() {
        p = PlayerHolder.get(S.ctx).player;
        try { p.addListener(this); } catch (Throwable ignored) {}
        curKey = null; timelineSig = null; djPaused = false;
        skipNextFade = true;
        duck = 1f; applyVolume();
        // Steps at once instead of waiting for the next tick.
        if (running) step();
    }

    // Request a covered re-seek on the next drift sample, with fast ticks until then.
    public void softSync() {
        softSnap = true;
        urgent = true;
    }

    private void sampleDrift(double devMs) {
        // The first sample seeds the average, and later ones weigh 30%. Example: ema 10 and drift
        // 20 give 13. Callers reset ema to NaN after every move so stale drift is not carried
        // across a jump.
        ema = Double.isNaN(ema) ? devMs : 0.7 * ema + 0.3 * devMs;       // heavily smoothed
        err = ema;
        updateSyncGate(err);
        if (learnSeek) {              // adapt the seek lead
            learnSeek = false;
            if (Math.abs(devMs) < 3000) {
                // Positive drift means the seek landed ahead, so the lead shrinks. Example: lead
                // 150 and drift +40 give a new lead of 122. Samples of 3s or more are ignored, and
                // the lead stays within 0..3000.
                lead = clamp(lead - 0.7 * devMs, 0, 3000);
                Prefs.putFloat(S.ctx, "sync.lead", (float) lead);
            }
        } else if (learnStart) {      // adapt the first-start lag separately
            learnStart = false;
            if (Math.abs(devMs) < 1000) {
                // Same rule for the first start. Example: startLag 40 and drift +20 give 26.
                // Samples of 1s or more are ignored, and the lag stays within 0..1000.
                startLag = clamp(startLag - 0.7 * devMs, 0, 1000);
                Prefs.putFloat(S.ctx, "sync.startLag", (float) startLag);
            }
        }
    }

    public void start() {
        running = true;
        p.addListener(this);
        h.post(tick);
    }
    public void stop() {
        endTail();
        running = false; djPaused = false; h.removeCallbacks(tick); p.removeListener(this); p.stop(); p.clearMediaItems();
        curKey = null; timelineSig = null; err = null; syncAudible=false; syncGoodSince=0;
    }

    public String status = "";

    private boolean fading = false;       // a duck fade is running
    private boolean skipNextFade = false;  // next load is a reload after DJ mode
    private String curKey = null;         // last loaded item (item id + file/url)
    private void updateSyncGate(Double error) {
        if (error == null) { syncAudible=false; syncGoodSince=0; return; }
        double absError=Math.abs(error); long t=now();
        if(absError>MUTE_ON_MS){syncAudible=false;syncGoodSince=0;return;}
        // Example: an error that stays at or under 35ms for 700ms opens the gate. A 50ms error
        // only restarts the timer, and only errors over 80ms close the gate.
        if(absError<=MUTE_OFF_MS){if(syncGoodSince==0)syncGoodSince=t;if(t-syncGoodSince>=MUTE_STABLE_MS)syncAudible=true;}
        else syncGoodSince=0;
    }
    private static final double SOFT_ON_MS = 20, SOFT_OFF_MS = 6, SOFT_MAX_RATE = 0.015, SOFT_GAIN_MS = 4000;
    private static final double DELAY_GAIN_MS = 400;
    private static final long DELAY_FRESH_MS = 2500;
    private static final double MOVE_FIX_MS = 20;
    private static final double SNAP_DELAY_MS = 80;
    private boolean wasBuffering = false;
    private int trimming = 0;
    private static final double TRIM_ON_MS = 4, TRIM_OFF_MS = 1.5, TRIM_STEP = 0.005;
    private static final long FADE_MS = 750, CORRECT_GAP_MS = 3000;
    private static final double CORRECT_MS = 40;
    private static final double STALL_MS = 1500;

    private long lastPrep = 0;
    public void step() {
        if (!running || djPaused) return;
        maybeFadeTail();
        S.checkSleep();
        if (!fading) applyVolume();
        JSONObject pl = S.playback();
        PlayerHolder ph = PlayerHolder.get(S.ctx);
        if (pl != null && pl.optBoolean("orbit", false) && S.clock.ready) {
            // Period is kept within 2..60s. Phase is elapsed periods, for example 100s on the
            // clock with an 8s period gives 12.5.
            double period = pl.optDouble("orbitSec", 8); if (period < 2) period = 2; if (period > 60) period = 60;
            ph.setOrbit((float)period, (float)(S.clock.now() / 1000.0 / period), (float)pl.optDouble("orbitFlow", 1));
        } else ph.setOrbit(0f, 0f, 1f);
        if (!S.clock.ready) { if (p.getPlayWhenReady()) p.pause(); urgent = true; status = "syncing…"; err = null; return; }  // never play on a bad clock

        JSONObject live = S.playback();
        if (live != null) {
            // The first payload is always accepted, because lastSyncVer starts at -1. An older
            // version leaves everything as it is.
            int v = live.optInt("syncVer", 0);              // ignore older sync payloads
            if (lastSyncVer >= 0 && v < lastSyncVer) { status = "stale sync"; return; }
            if (v > lastSyncVer) { lastSyncVer = v; }
        }
        JSONObject pb = live;
        Track tr = pb == null ? null : Track.of(pb.optJSONObject("track"));
        // Every 2s: prepare YouTube audio, mix points and the host library
        long t = SystemClock.elapsedRealtime();
        if (t - lastPrep > 2000) { lastPrep = t; YtPrep.prepareFor(S); MixPoints.tick(S); HostLibraryFill.tick(S); }
        File cached = (tr != null && tr.isYouTube() && tr.isReady() && YtPrep.audioMode(S.ctx)) ? YtPrep.ready(S.ctx, tr) : null;
        if (tr == null || !tr.isReady() || (tr.isYouTube() && cached == null)) {
            // Nothing playable locally: show a YouTube placeholder item or clear the player
            String key = tr != null && tr.isYouTube()
                ? "yt|" + tr.id + "|" + (tr.thumb() == null ? "" : tr.thumb()) : null;
            if (key != null) {
                if (!key.equals(curKey)) {
                    curKey = key;
                    MediaItem current = p.getCurrentMediaItem();
                    long xfade = S.crossfadeMs();
                    if (xfade >= 500 && p.isPlaying() && current != null
                            && current.localConfiguration != null && !"about:blank".equals(String.valueOf(current.localConfiguration.uri)))
                        handOffDeck(xfade);
                    MediaMetadata.Builder meta =
                        new MediaMetadata.Builder().setTitle(tr.title)
                            .setArtist(tr.artist.isEmpty() ? S.roomName() : tr.artist)
                            .setAlbumTitle(S.roomName());
                    String th = tr.thumb();
                    if (th != null) meta.setArtworkUri(Uri.parse(th));
                    p.setMediaItem(new MediaItem.Builder()
                        .setUri(Uri.parse("about:blank")).setMediaId("yt-" + tr.id)
                        .setMediaMetadata(meta.build()).build());
                    // the placeholder stays paused
                    if (p.getPlayWhenReady()) p.pause();
                }
            } else if (curKey != null) { p.stop(); p.clearMediaItems(); curKey = null; }
            err = null; timelineSig = null; urgent = false;
            status = tr != null ? (tr.isYouTube() ? "youtube" : ("error".equals(tr.status) ? "failed" : "downloading…")) : "";
            return;
        }
        // A new item id, or a switch between cached file and URL, forces a reload.
        String key = pb.optInt("itemId") + "|" + (cached!=null?cached.getName():tr.url);
        if (!key.equals(curKey)) { curKey = key; armed = null; ema = Double.NaN; timelineSig = null; load(tr, cached); }
        // An idle player, after stop or an error, is prepared again on the next tick.
        if (p.getPlaybackState() == Player.STATE_IDLE) p.prepare();  // idle after stop or error — prepare again

        // Report the decoded duration once for tracks the server has none for.
        long durMs = p.getDuration();
        // add() is false for a track already reported, so each duration is sent at most once per
        // engine.
        if (durMs > 0 && tr.duration <= 0 && reported.add(tr.id)) S.sendMeta(tr.id, durMs / 1000.0);

        boolean paused = pb.optBoolean("paused", true);
        double pauseAt = pb.optDouble("pauseAt", 0);
        boolean pauseDue = paused || (pauseAt > 0 && S.clock.now() >= pauseAt);
        // A pending seek overrides the top-level pause state.
        JSONObject queued0 = pb.optJSONObject("pending");
        boolean queuedSeek0 = queued0 != null && "seek".equals(queued0.optString("op"))
            && queued0.has("startAt") && queued0.has("anchor");
        if (pauseDue && !queuedSeek0) {
            // Fast ticks only while a scheduled pause has been reached but not yet confirmed by
            // the server.
            urgent = pauseAt > 0 && !pb.optBoolean("paused", true);
            if (p.getPlayWhenReady()) p.pause();
            // pausedPos is in seconds. The player is re-seeked only when it is more than 400ms
            // off, and not within 800ms of the last seek.
            long at = (long) (pb.optDouble("pausedPos", 0) * 1000);
            if (Math.abs(p.getCurrentPosition() - at) > 400 && now() - lastSeek > 800) { p.seekTo(at); lastSeek = now(); }
            setSpeed((float) S.rate());
            armed = null; err = null; localPause = false; status = "paused";
            timelineSig = sig(pb, key); return;
        }

        // Scheduled pause: stop once its moment is within CORRECT_MS of what we hear.
        if (pauseAt > 0 && !queuedSeek0) {
            urgent = true;
            // The pause is compared against what is heard now, after the delay, not against the
            // raw clock.
            if (pauseAt - (S.clock.now() - S.delayMs) <= CORRECT_MS) {
                if (p.getPlayWhenReady()) p.pause();
                status = "pausing"; return;
            }
        }

        // React to a delay change made elsewhere.
        if (!Double.isNaN(lastDelayMs) && Math.abs(S.delayMs - lastDelayMs) > 0.5) onDelayChanged();
        lastDelayMs = S.delayMs;

        double lat = latency();
        double anchor = queuedSeek0
            ? queued0.optDouble("anchor")
            : pb.optDouble("anchor");
        double startAt = queuedSeek0 ? queued0.optDouble("startAt")
            : Math.max(pb.optDouble("startAt", 0), anchor);   // start is never before the anchor
        double heard = heardNow();
        // Example: startAt 12000, latency 60 and heard 11800 leave 140ms before the start. Any
        // value above 0 means the start is still ahead.
        double startsInMs = startAt - lat - heard;
        // A pending seek includes its own id, so each pending op counts as a distinct timeline
        // even when its times repeat.
        String audible = queuedSeek0 ? key + "|" + anchor + "|" + startAt + "|pend|" + queued0.optString("id") : sig(pb, key);
        boolean armedCurrent=audible.equals(timelineSig);
        if (startsInMs > 0) {
            // Start is still ahead: position the player and arm the start.
            urgent = true; err = null;
            String k = key + "|" + anchor + "|" + startAt;
            // Track position at the scheduled start. Example: rate 1.0, startAt 12000 and anchor
            // 10000 give 2000ms into the track.
            long posMs = (long)(S.rate() * (startAt - anchor));
            // The start is posted startLag early to cover the player's own start-up lag. Example:
            // 200ms to go with a startLag of 40ms posts startArmed after 160ms.
            double leadDue = startsInMs - startLag;
            boolean alreadyPlaying = key.equals(curKey) && p.getPlayWhenReady()
                && p.getPlaybackState()==Player.STATE_READY;
            // Stopped or paused: pre-position while paused and arm the start. Already playing:
            // jump straight to the new position once it is near.
            if ((!queuedSeek0 && !alreadyPlaying) || pb.optBoolean("paused", true)) {
                // Seeks only when more than 30ms off, at most every 600ms. The start is armed only
                // once the player is READY and within 250ms of starting.
                status = "starting"; if(!k.equals(armed)||!armedCurrent){if(p.getPlayWhenReady())p.pause();setSpeed((float)S.rate());if(Math.abs(p.getCurrentPosition()-posMs)>30&&now()-lastSeek>600){p.seekTo(posMs);lastSeek=now();}if(leadDue<250&&p.getPlaybackState()==Player.STATE_READY){armed=k;timelineSig=audible;h.postDelayed(new Runnable(){public void run(){startArmed(k);}},(long)Math.max(0,leadDue));}}
            } else {
                status = "seeking";
                if(!k.equals(armed)||!armedCurrent){
                    setSpeed((float)S.rate());
                    // Within 120ms of the start the player seeks when more than 40ms off and plays
                    // at once. learnStart then tunes startLag from the first sample.
                    if(leadDue<120){
                        armed=k;timelineSig=audible;
                        if(Math.abs(p.getCurrentPosition()-posMs)>40){p.seekTo(Math.max(0,posMs));lastSeek=now();}
                        localPause=false;if(!p.getPlayWhenReady())p.play();learnStart=true;settleUntil=now()+900;movedAt=now();movedFixed=false;urgent=false;
                    }
                    if(!p.getPlayWhenReady())p.play();
                }
            }
            return;
        }

        urgent = false;
        // Target player position. Example: rate 1.0, heard 10000ms, anchor 4000ms and latency 60ms
        // give an aim of 6060ms. The latency is added so the sound leaving the speaker lines up
        // with the shared timeline.
        double aim = S.rate() * (heard - anchor + lat);       // target player position
        if (durMs > 0 && aim >= durMs) { status = "ended"; err = null; return; }
        if (localPause) { status = "paused on this phone"; err = null; return; }
        int state = p.getPlaybackState();
        if (!p.getPlayWhenReady()) {
            // not playing yet — start mid-track
            if (now() - lastSeek > 1500) { seek(aim); p.play(); timelineSig = audible; }
            status = "loading"; urgent = true;
            return;
        }
        if (state == Player.STATE_BUFFERING) {
            // Buffering keeps the settle window at least 500ms long and discards drift measured
            // before the stall.
            settleUntil = Math.max(settleUntil, now() + 500);
            ema = Double.NaN; status = "buffering"; urgent = true; wasBuffering = true;
            return;
        }
        if (state == Player.STATE_READY) {
            // Leaving buffering counts as a move, so the one-shot re-aim can run.
            status = "playing"; if (wasBuffering) { wasBuffering = false; movedAt = now(); movedFixed = false; }
            if (armedCurrent && !delaySnap) {
                if (now() >= settleUntil) {                      // while settling, sample nothing
                    double devMs = p.getCurrentPosition() - aim;
                    if (softSnap) {
                        softSnap = false;
                        // A requested soft sync seeks only when drift is over 6ms. Otherwise the
                        // sample feeds the average as usual.
                        if (Math.abs(devMs) > SOFT_OFF_MS) { fadeSeek(aim); return; }
                    }
                    sampleDrift(devMs);
                    double abs = Math.abs(ema);
                    // Drift over 1.5s is treated as a stall and corrected by a seek, at most every
                    // 2s.
                    if (abs > STALL_MS && now() - lastSeek > 2000) {
                        trimming = 0; setSpeed((float) S.rate());
                        lastSeek = now(); ema = Double.NaN; fadeSeek(aim);
                        return;
                    }
                    // One re-aim per move: within 6s of the move, when off by more than 20ms and
                    // at least 1.5s after the last seek.
                    if (justMoved() && !movedFixed && abs > MOVE_FIX_MS && now() - lastSeek >= 1500) {
                        // One-shot hard re-aim after a move settles (covered by a fade).
                        movedFixed = true; trimming = 0; setSpeed((float) S.rate());
                        lastSeek = now(); ema = Double.NaN; fadeSeek(aim);
                        return;
                    }
                    // Drift over 40ms is corrected by a fade-covered seek, at most once every 3s.
                    // Smaller drift is left to rate trims.
                    if (abs > CORRECT_MS && now() - lastSeek >= CORRECT_GAP_MS) {
                        trimming = 0; setSpeed((float) S.rate());
                        lastSeek = now(); ema = Double.NaN; fadeSeek(aim);
                        return;
                    }
                    if (trimming != 0) {       // hysteresis: hold a trim until it has
                        // Hysteresis: a trim starts at 4ms but is held until the error falls to
                        // 1.5ms or changes sign, so the speed does not flap around one threshold.
                        if (abs <= TRIM_OFF_MS || Math.signum(ema) != Math.signum(trimming)) { trimming = 0; setSpeed((float) S.rate()); }
                                                       // converged or overshot — resume normal speed
                    } else if (abs >= TRIM_ON_MS && !justMoved()) {
                        trimming = ema > 0 ? 1 : -1;   // small steady offset — gentle rate trim
                        // A positive ema means the player is ahead, so it slows down. Example: at
                        // rate 1.0 a trim of +1 gives speed 0.995, which closes about 5ms of drift
                        // per second played.
                        setSpeed((float) ((1.0 - trimming * TRIM_STEP) * S.rate()));
                    } else { if (speed != (float) S.rate()) setSpeed((float) S.rate()); }
                }
            } else {
                // new timeline while playing — hard seek once if off, then settle
                timelineSig = audible; movedAt = now(); movedFixed = false;
                // Seeks only when more than 80ms off, or when a delay snap is pending.
                if (delaySnap || Math.abs(p.getCurrentPosition() - aim) > SNAP_DELAY_MS) { delaySnap = false; fadeSeek(aim); }
            }
        }
    }
    private boolean running = false;      // start/stop
    private boolean djPaused=false;
}
