/*
 * Runs a two-deck DJ mixer on top of the room's players. Each deck plays through an ExoPlayer and
 * a ChannelRouter taken from PlayerHolder, or through an embedded YouTube player when no audio
 * stream could be resolved. start must come first: it claims the players, sets the static active
 * instance and schedules a 40 ms main-thread tick. On each tick, tickDeck runs per deck for tempo
 * glide, phase nudge, loop wrap and picture sync, then applyMix turns crossfader, gain, master and
 * headphone state into each deck's output level. YouTube stream and video resolution and the
 * finishing of a recording run on their own threads and post back to the handler; a YouTube result
 * is dropped if the deck's loadedKey changed meanwhile. Beat, bar, key and drop math all read
 * TrackAnalysis results, and a method that depends on them returns a neutral value while no result
 * exists.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The DJ engine: two decks, a crossfader, tempo and beat matching between
 * them, cues, loops, scratching and mix recording.
 */
final class DjEngine {

    /** Track seconds moved per jog-wheel turn while scratching a paused deck. */
    static final double SEC_PER_TURN = 1.8;
    /**
     * Glide speeds passed to setTempo. tempoTick moves rate toward target by glide * 0.04 per 40
     * ms tick. With GLIDE_SYNC (0.04) that is 0.0016 a tick, so a change from 1.00 to 1.05 takes
     * 32 ticks, about 1.3 s.
     */
    static final float GLIDE_BUTTON = 0.03f;
    static final float GLIDE_HOME = 0.025f;
    static final float GLIDE_MEET = 0.008f;
    static final float GLIDE_RESET = 0.08f;
    static final float GLIDE_SYNC = 0.04f;
    /** Hot cue pads per deck. */
    static final int HOTS = 7;

    /** MATCHES: {beatsFrom, beatsTo, tolerance, score penalty, name} — the
     *  lowest score (penalty + tempo drift) wins. */
    private static final Object[][] MATCHES = {
            {1, 1, 0.16, 0.0, "Same beat"},
            {1, 2, 0.16, 0.0, "Double time"},
            {2, 1, 0.16, 0.0, "Half time"},
            {1, 4, 0.12, 0.03, "Four to one"},
            {4, 1, 0.12, 0.03, "One to four"},
            {2, 3, 0.08, 0.04, "Triplet 2:3"},
            {3, 2, 0.08, 0.04, "Triplet 3:2"},
            {3, 4, 0.06, 0.05, "Cross rhythm 3:4"},
            {4, 3, 0.06, 0.05, "Cross rhythm 4:3"}};

    /**
     * Set by start and cleared by stop, so get() returns null while no engine is running.
     */
    private static DjEngine active;

    /**
     * decks[0] is shown in the left host view and decks[1] in the right one; idx always equals the
     * array position.
     */
    final Deck[] decks = {new Deck(0), new Deck(1)};

    /**
     * Per-deck state shared by the public control methods, the tick and the posted player
     * callbacks.
     */
    public static final class Deck {
        final int idx;
        Track track;
        /**
         * keylock starts on, so tempo changes keep pitch. manual stops tempoTick from gliding the
         * deck back to homeRate. ownSeek marks a seek made by loop handling, so seek does not
         * clear the loop.
         */
        boolean playing, loading, failed, autoCued, phones, keylock = true, synced, manual, ownSeek;
        /**
         * Set by mixPoint when the start point was timed to a drop; beatSync then aligns on the
         * beat instead of the bar, and barLock refuses to move the deck.
         */
        boolean dropTimed;
        float out;                 // this deck's level into the master
        float nudge;               // phase-correction offset on top of rate
        /**
         * ytAudio is true when a YouTube track's sound runs through the ExoPlayer (downloaded file
         * or resolved stream). ytRetried allows one re-resolve per error and is cleared again on
         * STATE_READY. scratchResume records that a scratch paused a playing deck, so release
         * restarts it.
         */
        boolean ytAudio, ytRetried, scratchResume;
        boolean braking;           // brake spin-down running
        boolean scratching;
        /**
         * While scratching, applyTempo uses this, clamped to 1..3, as both player speed and pitch.
         */
        float scratchSpeed = 1f;
        double scratchTurns;       // paused-scratch travel not yet turned into a seek
        /**
         * Wall-clock ms of the last scratch-driven seek; seeks are throttled to one per 120 ms
         * with the hand player and one per 60 ms without it.
         */
        long scratchSeek;
        // Scratching a paused deck plays through this separate small player.
        final PausedScratch hand = new PausedScratch();
        /**
         * Source for the paused-scratch player. It is null for YouTube tracks until
         * onStreamResolved supplies the stream link and its request headers.
         */
        String handUrl;
        Map<String, String> handHeaders;
        DeckVideo video;
        /**
         * Wall-clock ms of the last restart of a stalled embedded picture; tickDeck retries at
         * most every 2 s.
         */
        long ytKick;
        int keyShift;              // semitones
        /**
         * -1 means not scanned yet; onIntroScanned fills both from the analysis of the playing
         * link.
         */
        double introSec = -1, outroSec = -1;
        String audioLink = "";     // the link introSec was measured for
        YouTubeDeck youtube;       // the embedded player; null without a host view
        ExoPlayer player;
        /**
         * The deck's audio path from PlayerHolder. It receives EQ, output gain, loop bounds,
         * scratch speed and effects, and exposes the written frame counter and scope buffer.
         */
        ChannelRouter router;
        final EqSettings eq = new EqSettings();
        float gain = 1f, filter = 0.5f;           // gain 0..1.5 / filter 0 lowpass · .5 flat · 1 highpass
        /**
         * rate is the speed factor in use; target is where tempoTick glides it, at glide per step.
         * setTempo keeps target within 0.84..1.16.
         */
        float rate = 1f, target = 1f, glide = 0.04f;
        /**
         * Index of the leader deck, or -1; tempoTick only follows it while synced is set.
         */
        int follow = -1;
        /**
         * Hot cue positions in seconds, -1 for an empty pad. hotKind is 0 for a pad set by hand, 1
         * for a riser and 2 for a drop placed by autoCues. Both arrays hold HOTS entries.
         */
        final double[] hot = {-1, -1, -1, -1, -1, -1, -1};
        final int[] hotKind = new int[7];
        double cue;
        /**
         * -1 means unmarked. loopPhase is the offset resizeLoop adds so shownPosition keeps
         * wrapping smoothly after the loop length changes.
         */
        double loopIn = -1, loopOut = -1, loopPhase;
        boolean loopOn, loopSlip;
        /**
         * "yt:" plus the track link, or "f:" plus the played link. Async results compare against
         * it to drop stale work, and load skips reloading when it matches.
         */
        String loadedKey = "";
        /**
         * Every deck's own EQ starts enabled with tone and limiter on and the "DJ" preset name;
         * applyDeckEq later layers the master EQ and filter over it.
         */
        public Deck(int i) { idx = i; eq.on = true; eq.tone = true; eq.limit = true; eq.preset = "DJ"; }
    }

    /**
     * A chosen beat ratio. rate is the speed factor the following deck needs. Example: leader at
     * 140 BPM, own track at 70 BPM, ratio 1:2 gives 1 * 140 / (2 * 70) = 1.0.
     */
    public static final class Match {
        final int beatsFrom;
        final int beatsTo;
        final double rate;
        final String name;

        public Match(int beatsFrom, int beatsTo, double rate, String name) {
            this.beatsFrom = beatsFrom;
            this.beatsTo = beatsTo;
            this.rate = rate;
            this.name = name;
        }

        /**
         * True for a one-to-one beat ratio.
         */
        public boolean straight() {
            return beatsFrom == beatsTo;
        }
    }

    private final Context ctx;
    private final RoomSession session;
    private final PlayerHolder playerHolder;
    /**
     * Main-thread handler; the tick, the brake and spin-up frames, delayed scratch strokes and the
     * background threads' results all run through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final long BRAKE_MS = 750L;
    private static final long SPIN_UP_MS = 260L;
    /**
     * Tempo that tempoTick returns unsynced, non-manual playing decks to, and the target of
     * resetTempo.
     */
    volatile float homeRate = 1f;
    /**
     * Reschedules itself every 40 ms. A Throwable from one tick is swallowed so the loop keeps
     * running; stop removes it, and the alive check ends a run already queued.
     */
    private final Runnable loopTick = new Runnable() {
        @Override public void run() {
            if (!alive) return;
            try {
                for (Deck d : decks) tickDeck(d);
                applyMix();
            } catch (Throwable ignored) {}
            handler.postDelayed(this, 40);
        }
    };

    private boolean alive;
    /**
     * Last track added to trackList, so pressing play again on the same track adds no duplicate
     * row.
     */
    private Track lastListed;
    private DjRecorder recorder;
    boolean recording;
    /**
     * 0 gives deck 0 alone, 1 gives deck 1 alone; kept within 0..1 by setXfPos.
     */
    float xfPos;
    float master = 1f;
    boolean quickCutMode = false;
    /**
     * Layered over every deck's own EQ in applyDeckEq; replaced by setMasterEq and setMasterFx.
     */
    EqSettings masterFx = new EqSettings();
    String masterEq = "Flat";
    /**
     * Rows of {seconds into the recording (Double), title, artist}, written out by finishRecord.
     */
    private final List<Object[]> trackList = new ArrayList<>();

    /** Crossfader level per deck, recomputed by applyMix. */
    private float[] xfLevel = {1f, 0f};

    public DjEngine(Context context, RoomSession s) {
        ctx = context.getApplicationContext();
        session = s;
        // Only stores references; players and routers are taken from the holder in start.
        playerHolder = PlayerHolder.get(context);
    }

    public static DjEngine get() {
        return active;
    }

    /**
     * Level for the paused-scratch player. It matches the deck's crossfaded level, or with
     * headphones on at least 70% of gain times master, capped at 1. Example: gain 1, crossfader
     * side 0, master 1, phones on gives max(0, 0.7) = 0.7.
     */
    private float handLevel(Deck d) {
        float alone = d.gain * xfLevel[d.idx] * master;
        float lvl = d.phones ? Math.max(alone, d.gain * 0.7f * master) : alone;
        return Math.min(1f, lvl);
    }

    /** A deck is heard when it plays with a noticeable level into the master. */
    private boolean heard(Deck d) {
        return d.playing && d.out > 0.02f;
    }

    /**
     * The larger of the "dj.ytSkip" preference (negative read as 0) and the scanned music start;
     * an unscanned introSec of -1 counts as 0.
     */
    private double introSkip(Deck d) {
        double m = Math.max(0.0, d.introSec);
        return Math.max(Math.max(0, Prefs.getInt(ctx, "dj.ytSkip", 0)), m);
    }

    /** True when the deck's audio runs through its ExoPlayer rather than the embedded YouTube player. */
    private boolean usePlayer(Deck d) {
        Track t = d.track;
        return t != null && (!t.isYouTube() || d.ytAudio);
    }

    /**
     * Returns the cached analysis or null. A miss starts a load with an empty callback, so callers
     * see the result on a later call. YouTube tracks are analysed only once a deck holds their
     * downloaded file (an audioLink starting with "/"); a streamed link returns null.
     */
    private TrackAnalysis.Result analysis(Track t) {
        if (t != null && t.isYouTube()) {
            // YouTube decks are analysed from their downloaded file, if any.
            for (Deck d : decks) {
                if (d.track == t && d.audioLink != null && d.audioLink.startsWith("/")) {
                    TrackAnalysis.Result ar = TrackAnalysis.get(d.audioLink);
                    if (ar == null && !TrackAnalysis.isBusy(d.audioLink)) {
                        TrackAnalysis.load(d.audioLink, (link, result) -> {});
                    }
                    return ar;
                }
            }
            return null;
        }
        if (t == null || !t.isReady() || t.url == null) return null;
        // Phone files are analysed where they are; room tracks by their full link.
        String url = t.url.startsWith("file:") ? Uri.parse(t.url).getPath()
                : t.url.startsWith("content:") ? t.url : session.api.abs(t.url);
        TrackAnalysis.Result ar = TrackAnalysis.get(url);
        if (ar == null) TrackAnalysis.load(url, (link, result) -> {});
        return ar;
    }

    /** Deck EQ composed with the master EQ and the filter knob. */
    private void applyDeckEq(Deck d) {
        if (d.router == null) return;
        // Works on a copy, so d.eq keeps only the deck's own settings and the master EQ and filter
        // never accumulate across calls.
        EqSettings eq = d.eq.copy();
        EqSettings fx = masterFx;
        // The preamp drops by 60% of the highest positive master boost (bass, treble or any band)
        // to leave headroom. Example: a +5 dB master band with no tone boost gives a preamp of -3
        // dB plus the master preamp.
        double peak = Math.max(0.0, Math.max(fx.bass, fx.treble));
        for (int i = 0; i < 10; i++) {
            eq.gains[i] = eq.gains[i] + fx.gains[i];
            peak = Math.max(peak, fx.gains[i]);
        }
        eq.preamp = -peak * 0.6 + fx.preamp;
        eq.on = true;
        if (fx.bass != 0.0 || fx.treble != 0.0) {
            eq.bass += fx.bass;
            eq.treble += fx.treble;
            eq.tone = true;
        }
        eq.balance = fx.balance;
        eq.width = fx.width;
        eq.limit = eq.limit || fx.limit;
        // 0.48..0.52 is a flat dead zone around the knob centre. Example: filter 0.24 gives k =
        // 0.5, so treble -6, band 8 -5 and band 9 -7 dB. Filter 1.0 gives k = 1, so bass -12, band
        // 0 -14 and band 1 -10 dB.
        float filter = d.filter;
        if (filter < 0.48f) {
            // lowpass: cut the top
            double k = 1.0 - filter / 0.48;
            eq.treble = -12.0 * k + eq.treble;
            eq.gains[8] = -10.0 * k + eq.gains[8];
            eq.gains[9] = k * -14.0 + eq.gains[9];
            eq.tone = true;
        } else if (filter > 0.52f) {
            // highpass: cut the bottom
            double k = (filter - 0.52) / 0.48;
            eq.bass = -12.0 * k + eq.bass;
            eq.gains[0] = k * -14.0 + eq.gains[0];
            eq.gains[1] = k * -10.0 + eq.gains[1];
            eq.tone = true;
        }
        d.router.setEq(eq);
    }

    /** Pushes speed and pitch to the deck's player. */
    private void applyTempo(Deck d) {
        Track t = d.track;
        if ((t != null && t.isYouTube() && !d.ytAudio) || d.player == null) return;
        float pitch = 1f;
        float speed;
        // A scratch sets speed and pitch together like a record, clamped to 1..3; the router
        // carries the remaining direction and speed.
        if (d.scratching) {
            speed = Math.max(1f, Math.min(3f, d.scratchSpeed));
            pitch = speed;
        } else {
            // Speed is rate plus the phase nudge, clamped to 0.8..1.2. Pitch stays at 1 unless
            // keepVoice is off and neither the deck keylock nor the "dj.keylock" preference is
            // set.
            speed = Math.max(0.8f, Math.min(1.2f, d.rate + d.nudge));
            boolean keepVoice = keepVoice();
            if (!keepVoice && !d.keylock && !Prefs.getBool(ctx, "dj.keylock", false)) pitch = speed;
            // Each semitone multiplies pitch by 2^(1/12); a shift of +2 gives about 1.1225.
            if (d.keyShift != 0 && !keepVoice) pitch *= (float) Math.pow(2.0, d.keyShift / 12.0);
        }
        PlaybackParameters now = d.player.getPlaybackParameters();
        // Parameters are only written when speed or pitch differs by 0.0001 or more, so the 40 ms
        // tick does not keep resetting the player.
        if (!(Math.abs(now.speed - speed) < 0.0001f) || !(Math.abs(now.pitch - pitch) < 0.0001f)) {
            d.player.setPlaybackParameters(new PlaybackParameters(speed, pitch));
        }
    }

    /**
     * Fractional beats since the first analysed beat at the current playhead; negative before it
     * and NaN without a tempo. Example: 120 BPM, first beat 0.5 s, playhead 2.5 s gives 4.0.
     */
    private double beatCount(int i) {
        TrackAnalysis.Result ar = analysis(decks[i].track);
        return ar == null || ar.bpm <= 0 ? Double.NaN : (position(i) - ar.firstBeat) * ar.bpm / 60.0;
    }

    /**
     * Analysed tempo times the current rate; the nudge is left out. 0 when no tempo is known.
     */
    public double bpm(int i) {
        TrackAnalysis.Result ar = analysis(decks[i].track);
        return ar == null || ar.bpm <= 0 ? 0 : ar.bpm * decks[i].rate;
    }

    public boolean alive() { return alive; }

    public TrackAnalysis.Result analysisOf(int dk) { return analysis(decks[dk].track); }

    /**
     * Player decks use ExoPlayer's ended state; embedded YouTube decks count as ended within 0.25
     * s of the duration.
     */
    public boolean atEnd(int dk) {
        Deck d = decks[dk];
        if (d.track == null) return false;
        if (usePlayer(d)) {
            ExoPlayer p = d.player;
            return p != null && p.getPlaybackState() == Player.STATE_ENDED;
        }
        double dur = duration(dk);
        return dur > 0 && position(dk) >= dur - 0.25;
    }

    /**
     * Player decks must also have written more than 2048 frames past since; embedded decks only
     * need to be sounding.
     */
    public boolean audioFlowing(int dk, long since) {
        if (!sounding(dk)) return false;
        return !usePlayer(decks[dk]) || audioFrames(dk) > since + 2048L;
    }

    /**
     * The router's running count of written samples, 0 without a router.
     */
    public long audioFrames(int dk) {
        ChannelRouter r = decks[dk].router;
        return r == null ? 0L : r.written;
    }

    /** Places hot cues ahead of the analysed risers and drops, once per load. */
    public boolean autoCues(int dk) {
        Deck d = decks[dk];
        if (d.autoCued || d.track == null) return false;
        TrackAnalysis.Result ar = analysis(d.track);
        if (ar == null || ar.drops == null || ar.risers == null) return false;
        // Marked done as soon as drops and risers exist, even when the "dj.autoCues" preference is
        // off, so the pads are not refilled on later calls.
        d.autoCued = true;
        if (!Prefs.getBool(ctx, "dj.autoCues", true)) return false;
        // Risers are kind 1, drops kind 2; taken in time order.
        List<double[]> spots = new ArrayList<>();
        for (double t : ar.risers) spots.add(new double[]{t, 1.0});
        for (double t : ar.drops) spots.add(new double[]{t, 2.0});
        Collections.sort(spots, (a, b) -> Double.compare(a[0], b[0]));
        // Each pad lands lead beats before its event and is then snapped down to a multiple of 4
        // beats. Example: 120 BPM, first beat 0.2, drop at 32.2 gives beat 64 - 4 = 60, already on
        // the phrase, so the pad is at 30.2. A drop at 33.2 gives 62, snapped to 60, again 30.2.
        int lead = Math.max(0, Prefs.getInt(ctx, "dj.cueLeadBeats", 4));
        boolean onGrid = ar.bpm > 0;
        double spb = onGrid ? 60.0 / ar.bpm : 0;
        // Fill only free pads; stop when all are taken.
        int s = 0;
        for (double[] c : spots) {
            while (s < HOTS && d.hot[s] >= 0) s++;
            if (s >= HOTS) break;
            double at = c[0];
            if (onGrid) {
                long beat = Math.round((c[0] - ar.firstBeat) / spb) - lead;
                // Snap back to the 4-beat phrase grid.
                long phrase = Math.floorDiv(beat, 4) * 4;
                at = Math.max(0, ar.firstBeat + phrase * spb);
            }
            d.hot[s] = at;
            d.hotKind[s] = (int) c[1];
        }
        return true;
    }

    public void autoMatchKey(int dk) {
        // Does nothing while keepVoice is on, since applyTempo ignores keyShift then. Keylock is
        // set so tempo changes afterwards do not move the key away from the match.
        if (dk < 0 || dk > 1 || keepVoice()) return;
        Deck d = decks[dk];
        if (d.track == null || decks[1 - dk].track == null) return;
        Integer shift = keyShiftFor(dk, 1 - dk);
        if (shift == null) return;
        d.keylock = true;
        d.keyShift = shift;
        applyTempo(d);
    }

    /** Eight alternating back-and-forth scratch strokes spread over {@code ms}, then release. */
    public void autoScratch(int dk, long ms) {
        Deck d = decks[dk];
        if (!d.playing || d.router == null) return;
        // Example: ms 1000 gives strokes every 125 ms at 0 to 875 and the release at 1000. ms 200
        // is raised to a 60 ms step, with the release at 480. Strokes alternate -2.2 and +2.2 with
        // 0.176 beats of wheel travel.
        long step = Math.max(60L, ms / 8);
        for (int k = 0; k < 8; k++) {
            double speed = k % 2 == 0 ? -2.2 : 2.2;
            handler.postDelayed(() -> {
                if (alive) scratch(dk, speed, speed * 0.08, false);
            }, k * step);
        }
        handler.postDelayed(() -> {
            if (alive) scratch(dk, 1.0, 0.0, true);
        }, 8 * step);
    }

    public double averageBpm() {
        double a = gridBpm(0);
        double b = gridBpm(1);
        // Deck 1's tempo is folded into the halving/doubling range of deck 0's before averaging.
        // Example: 128 and 64 fold to 128 and 128, averaging 128. Returns 0 unless both decks have
        // a tempo.
        if (!(a <= 0.0) && !(b <= 0.0)) return (a + fold(a == a ? b : b, a)) / 2.0;
        return 0.0;
    }

    public boolean averageClose() {
        double a = gridBpm(0);
        double b = gridBpm(1);
        // Example: 128 and 140 differ by 9.4% after folding, so the result is true.
        return !(a <= 0.0) && !(b <= 0.0) && Math.abs(fold(b, a) / a - 1.0) <= 0.1;
    }

    /**
     * Returns both decks to rate 1, not to homeRate, and clears sync and manual.
     */
    public void backToOriginal() {
        for (int i = 0; i < 2; i++) {
            Deck d = decks[i];
            d.synced = false;
            d.manual = false;
            setTempo(i, 1f, GLIDE_RESET);
        }
    }

    /** Seconds until the next bar starts (a whole bar more when it is too close). */
    public double barDelaySec(int dk) {
        double beats = beatCount(dk);
        double bpm = bpm(dk);
        if (Double.isNaN(beats) || bpm <= 0.0) return 0.0;
        // The double modulo keeps the beat position within 0..4 before the start as well. Example:
        // 120 BPM at beat 5.5 leaves 2.5 beats, 1.25 s. At beat 7.8 only 0.1 s is left, below 0.4,
        // so a whole bar (2 s) is added, giving 2.1 s.
        double d = (4.0 - (beats % 4.0 + 4.0) % 4.0) * 60.0 / bpm;
        return d < 0.4 ? 240.0 / bpm + d : d;
    }

    /** Moves an unheard deck so its next bar lands with the other deck's next bar. */
    public boolean barLock(int dk, int onto) {
        TrackAnalysis.Result ar = analysis(decks[dk].track);
        if (ar == null || ar.bpm <= 0.0 || gridBpm(onto) <= 0.0) return false;
        Deck d = decks[dk];
        if (!d.playing || !decks[onto].playing || heard(d) || d.dropTimed) return false;
        // lead is wall time until the other deck's next bar, scaled by this deck's rate into
        // seconds of its own track.
        double lead = barDelaySec(onto) * d.rate;
        double bar = 240.0 / ar.bpm;
        double at = position(dk) + lead;
        seek(dk, Math.max(0.0, Math.ceil((at - ar.firstBeat) / bar) * bar + ar.firstBeat - lead));
        return true;
    }

    /**
     * Phase difference measured over 4-beat cells.
     */
    public double barOffset(int dk, int onto) { return offset(dk, onto, 4); }

    public int beatOfBar(int dk) {
        double beats = beatCount(dk);
        if (Double.isNaN(beats)) return -1;
        // Beat within the bar, 0..3, wrapped for negative beat counts; -1 without a tempo.
        return (int) (((long) Math.floor(beats) % 4L + 4L) % 4L);
    }

    public double beatPhase(int dk) {
        double beats = beatCount(dk);
        if (Double.isNaN(beats)) return -1.0;
        // Fraction of the current beat, 0..1; -1 without a tempo.
        return beats - Math.floor(beats);
    }

    public void load(int dk, Track t, String url) {
        // Does nothing before start or for a deck index other than 0 or 1.
        if (!alive || dk < 0 || dk > 1) return;
        Deck d = decks[dk];
        d.track = t;
        // Cue, key shift, loop, scratch, hot pads and drop timing are reset before the same-source
        // check, so reloading the same source still clears them.
        d.cue = 0;
        d.keyShift = 0;
        clearLoop(dk);
        d.braking = false;
        d.scratching = false;
        if (d.router != null) d.router.scratch(false, 1f);
        for (int i = 0; i < HOTS; i++) {
            d.hot[i] = -1;
            d.hotKind[i] = 0;
        }
        d.autoCued = false;
        d.dropTimed = false;
        d.hand.clear();
        d.handUrl = (t == null || t.isYouTube()) ? null : url;
        d.handHeaders = null;
        // Paused through pause() first so the player or embedded video actually stops and the mix
        // drops the deck's level.
        if (d.playing) pause(dk);
        d.playing = false;
        d.loading = t != null;
        // "yt:" plus the track link for YouTube, otherwise "f:" plus the given link or the track
        // link; the empty key stands for an unloaded deck.
        String key = t == null ? "" : (t.isYouTube() ? "yt:" + t.url : "f:" + (url != null ? url : t.url));
        if (key.equals(d.loadedKey) && t != null) { d.loading = false; return; }   // same source already loaded
        d.loadedKey = key;
        d.ytAudio = false;
        d.failed = false;
        if (d.video != null) d.video.clear();
        if (d.youtube != null) d.youtube.suspend(false);
        d.outroSec = -1;
        d.introSec = -1;
        d.audioLink = "";
        d.manual = false;
        d.nudge = 0;

        // Unloading: stops and empties the player and blanks the embedded view, then refreshes the
        // mix.
        if (t == null) {
            if (d.player != null) { d.player.pause(); d.player.clearMediaItems(); }
            if (d.youtube != null) {
                d.youtube.clear();
                d.youtube.setPreview(false);
                d.youtube.setPictureOnly(false);
            }
            d.loading = false;
            applyMix();
            return;
        }
        if (!t.isYouTube()) {
            if (d.youtube != null) {
                d.youtube.clear();
                d.youtube.setPreview(false);
                d.youtube.setPictureOnly(false);
            }
            // The url argument takes priority; otherwise the track link is made absolute through
            // the session API. Without a link or a player the deck ends up loaded but silent.
            String localUrl = url != null ? url : (t.url != null ? session.api.abs(t.url) : null);
            if (localUrl == null) { d.loading = false; return; }
            if (d.player == null) { d.loading = false; return; }
            d.audioLink = localUrl;
            d.player.setMediaItem(MediaItem.fromUri(Uri.parse(localUrl)));
            d.player.prepare();
            d.player.seekTo(0);
            d.player.pause();
            // Reapplies the current rate to the new media; setTempo clamps it and jumps straight
            // to it because the deck is not heard.
            setTempo(dk, d.rate);
        } else {
            // YouTube tracks always start at rate 1 and unsynced.
            d.target = 1f; d.rate = 1f; d.synced = false;
            if (d.player != null) { d.player.pause(); d.player.clearMediaItems(); }
            // A bare video id becomes a watch link; a full http link is used as it is.
            String watch = t.url != null && t.url.startsWith("http") ? t.url
                    : "https://www.youtube.com/watch?v=" + (t.url != null ? t.url : "");
            d.ytRetried = false;
            String vid = LocalHub.youtubeId(watch);
            if (d.youtube != null) {
                d.youtube.load(vid != null ? vid : t.url);
                d.youtube.setPreview(true);
            }

            // A downloaded copy plays through the deck's own player at once.
            File local = YtPrep.ready(ctx, t);
            if (local != null && d.player != null) {
                d.ytAudio = true;
                d.audioLink = local.getAbsolutePath();
                if (d.youtube != null) d.youtube.setPictureOnly(true);
                d.player.setMediaItem(MediaItem.fromUri(Uri.fromFile(local)));
                d.player.prepare();
                d.player.seekTo(0);
                d.player.pause();
                setTempo(dk, d.rate);
                scanIntro(d, key, local.getAbsolutePath(), null);
                loadVideo(d, key, watch);
                d.loading = false;
                applyMix();
                return;
            }
            // Not downloaded yet: start the download and stream meanwhile.
            YtPrep.prepare(ctx, t);
            resolveYouTube(dk, key, t, watch, false, 0L);
            loadVideo(d, key, watch);
        }
        applyMix();
    }

    /** Resolves the YouTube audio stream off the UI thread; the loaded key guards against stale results. */
    private void resolveYouTube(int dk, String key, Track t, String watch, boolean retry, long startMs) {
        Deck d = decks[dk];
        d.loading = true;
        new Thread(() -> {
            try {
                YoutubeAudio.Stream st = YoutubeAudio.resolveStream(ctx, watch, retry);
                handler.post(() -> onStreamResolved(key, d, t, st, startMs, dk));
            } catch (Exception e) {
                Log.w("sw-dj", "YouTube audio failed: " + YoutubeAudio.shortErr(e));
                handler.post(() -> onStreamFailed(key, d, t, watch));
            }
        }, "sw-yt-deck").start();
    }

    private void onStreamResolved(String key, Deck d, Track t, YoutubeAudio.Stream st, long startMs, int dk) {
        // Dropped if the engine stopped, the deck was reloaded, or another track with a different
        // id is on it.
        if (!alive || !key.equals(d.loadedKey)) return;
        if (d.track == null || d.track.id != t.id) return;
        if (d.player == null) {
            d.loading = false;
            applyMix();
            return;
        }
        d.ytAudio = true;
        // The stream link also feeds the hand player, with the same request headers.
        d.handUrl = d.audioLink = st.url;
        d.handHeaders = st.headers;
        if (d.youtube != null) {
            d.youtube.setPictureOnly(true);
            if (startMs > 0L) d.youtube.seek(startMs);
            if (d.playing) d.youtube.play(); else d.youtube.pause();
        }
        // Streams over HTTP with the resolved headers and their User-Agent, following
        // cross-protocol redirects, with 15 s connect and 20 s read timeouts.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true).setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
        String agent = st.headers.get("User-Agent");
        if (agent != null) http.setUserAgent(agent);
        http.setDefaultRequestProperties(st.headers);
        d.player.setMediaSource(new ProgressiveMediaSource.Factory(http)
                .createMediaSource(MediaItem.fromUri(Uri.parse(st.url))));
        d.player.prepare();
        // A retry resumes at startMs; a first resolve starts at 0.
        d.player.seekTo(Math.max(0L, startMs));
        setTempo(dk, d.rate);
        // Intro and outro are scanned only on a first resolve and only when not already known.
        if (startMs <= 0L && d.introSec < 0.0) scanIntro(d, key, st.url, st.headers);
        if (d.playing) d.player.play(); else d.player.pause();
        d.loading = false;
        applyMix();
    }

    /** No stream: the embedded YouTube player carries the sound instead. */
    private void onStreamFailed(String key, Deck d, Track t, String watch) {
        if (!alive || !key.equals(d.loadedKey)) return;
        if (d.track == null || d.track.id != t.id) return;
        d.ytAudio = false;
        if (d.youtube != null) {
            String vid = LocalHub.youtubeId(watch);
            d.youtube.setPictureOnly(false);
            d.youtube.load(vid == null ? t.url : vid);
            d.youtube.setPreview(true);
            // loading stays true until the embedded player reports ready.
            d.loading = !d.youtube.ready();
            if (d.playing) d.youtube.play();
        } else {
            d.loading = false;
        }
        applyMix();
    }

    /**
     * Only decks with a video surface fetch a separate video stream; on failure the embedded
     * player keeps showing the picture.
     */
    private void loadVideo(Deck d, String key, String watch) {
        if (d.video == null) return;
        new Thread(() -> {
            try {
                YoutubeAudio.Stream st = YoutubeAudio.resolveVideo(ctx, watch);
                handler.post(() -> onVideoResolved(d, key, st));
            } catch (Exception e) {
                Log.w("sw-dj", "deck video: " + YoutubeAudio.shortErr(e) + " \u2014 the YouTube player shows it");
            }
        }, "sw-yt-video").start();
    }

    private void onVideoResolved(Deck d, String key, YoutubeAudio.Stream st) {
        if (!alive || d.video == null || !key.equals(d.loadedKey)) return;
        // Hands the stream to the video surface and lines it up with the current playhead, play
        // state and player speed.
        d.video.set(key, st.url, st.headers);
        Player p = d.player;
        d.video.follow(position(d.idx), d.playing, p != null ? p.getPlaybackParameters().speed : 1f);
    }

    /** Measures where the music starts and ends; headers mean a remote stream. */
    private void scanIntro(Deck d, String key, String link, Map<String, String> headers) {
        // Without headers the link is a local file: a cached analysis is used at once, otherwise a
        // full analysis is loaded. With headers only the intro scan runs, over HTTP.
        if (headers == null) {
            TrackAnalysis.Result ar = TrackAnalysis.get(link);
            if (ar != null) {
                onIntroScanned(key, d, ar);
                return;
            }
            TrackAnalysis.load(link, (scanned, result) -> onIntroScanned(key, d, result));
            return;
        }
        TrackAnalysis.scanIntro(link, headers, (scanned, result) -> onIntroScanned(key, d, result));
    }

    private void onIntroScanned(String key, Deck d, TrackAnalysis.Result ar) {
        if (!alive || !key.equals(d.loadedKey) || ar == null) return;
        d.introSec = ar.musicStart;
        d.outroSec = ar.musicEnd;
        // A playing deck still inside the skipped intro (more than 0.25 s before the skip point
        // and under 25 s in) jumps to the music. Example: skip 8 s at playhead 3 s seeks to 8; at
        // 30 s it stays.
        double at = position(d.idx);
        double skip = introSkip(d);
        if (d.playing && at < skip - 0.25 && at < 25.0) seek(d.idx, skip);
    }

    /** One retry for a YouTube stream: re-resolve and resume where it failed. */
    private void onDeckError(Deck d, PlaybackException e) {
        if (!alive || d.track == null) return;
        if (d.track.isYouTube() && d.ytAudio && !d.ytRetried) {
            d.ytRetried = true;
            Player p = d.player;
            // The retry resumes where the player stopped, read before the stream is replaced.
            long at = p != null ? Math.max(0L, p.getCurrentPosition()) : 0L;
            String url = d.track.url;
            String watch = url != null && url.startsWith("http") ? url
                    : "https://www.youtube.com/watch?v=" + (url == null ? "" : url);
            Log.w("sw-dj", "deck " + d.idx + " stream error, re-resolving: " + e.getErrorCodeName());
            resolveYouTube(d.idx, d.loadedKey, d.track, watch, true, at);
            return;
        }
        Log.w("sw-dj", "deck " + d.idx + " can't play \"" + d.track.title + "\": " + e.getErrorCodeName());
        // An error on a YouTube deck that has not used its retry and is not playing through the
        // player is only logged.
        if (!d.track.isYouTube() || d.ytRetried) {
            d.failed = true;
            d.loading = false;
            d.playing = false;
            applyMix();
        }
    }

    /**
     * Uses 2.5 s when no duration is given.
     */
    public void applyEchoFadeout(int dk) { applyEchoFadeout(dk, 2500L); }

    /** Echo on, then cleared after {@code ms} unless the router changed meanwhile. */
    public void applyEchoFadeout(int dk, long ms) {
        Deck d = decks[dk];
        if (d.router == null || !d.playing) return;
        // Effect role 3 at wet 0.7 and depth 0.9; the delayed clear waits at least 500 ms and sets
        // role 0 with zero wet and depth.
        d.router.setFx(3, 0.7f, 0.9f);
        ChannelRouter r = d.router;
        handler.postDelayed(() -> {
            if (alive && d.router == r) r.setFx(0, 0f, 0f);
        }, Math.max(500L, ms));
    }

    /**
     * Prefers the track's own duration, then the embedded player's, then ExoPlayer's; an unknown
     * duration gives 0.
     */
    public double duration(int dk) {
        Deck d = decks[dk];
        if (d.track != null && d.track.duration > 0) return d.track.duration;
        if (d.track != null && d.track.isYouTube() && !d.ytAudio) {
            return d.youtube != null ? d.youtube.durationSec() : 0.0;
        }
        ExoPlayer p = d.player;
        if (p == null) return 0;
        long ms = p.getDuration();
        return ms < 0 ? 0 : ms / 1000.0;
    }

    /**
     * Leaves the loop. A non-slip loop lands where the wrapped playhead was
     * shown; a slip loop keeps the straight-time position.
     */
    public void exitLoop(int dk) {
        // Both positions are read before clearLoop, because shownPosition depends on the loop
        // state. Differences up to 0.01 s skip the seek.
        boolean wasSlip = decks[dk].loopSlip;
        double at = position(dk);
        double was = shownPosition(dk);
        clearLoop(dk);
        if (wasSlip || Math.abs(was - at) <= 0.01) return;
        seek(dk, was);
    }

    public void clearLoop(int dk) {
        Deck d = decks[dk];
        d.loopOn = false;
        d.loopSlip = false;
        d.loopPhase = 0;
        d.loopOut = -1;
        d.loopIn = -1;
        // Clears the in and out marks too, so reloop has nothing to restore afterwards.
        if (d.router != null) d.router.setLoop(-1.0, -1.0);
    }

    /** Sets the deck's tempo to the best beat ratio against {@code onto}. */
    public boolean followTempo(int dk, int onto) {
        if (dk == onto) return false;
        Match m = match(dk, onto);
        if (m == null) return false;
        // Only retargets when the new rate differs by more than 0.0005, so repeated calls do not
        // restart the glide. setTempo still clamps the rate to 0.84..1.16.
        if (Math.abs(m.rate - decks[dk].target) > 5e-4)
            setTempo(dk, (float) m.rate, GLIDE_SYNC);
        return true;
    }

    /** A deck's analysed tempo, or 0 when it has none. */
    public double gridBpm(int idx) {
        TrackAnalysis.Result ar = analysis(decks[idx].track);
        return (ar == null || ar.bpm <= 0) ? 0 : ar.bpm;
    }

    /** The hand deck leaves sync; the other deck takes over its sync state. */
    public void handSync(int hand, int slave) {
        Deck h = decks[hand];
        boolean adopt = decks[slave].synced || h.synced;
        h.synced = false;
        h.follow = -1;
        h.manual = false;
        Deck s = decks[slave];
        s.manual = false;
        s.synced = adopt || s.synced;
        // The slave's key shift is removed and its tempo reapplied.
        if (s.keyShift != 0) { s.keyShift = 0; applyTempo(s); }
    }

    /** Empty pad → set on the beat; set pad → jump there. */
    public void jumpHot(int dk, int slot) {
        if (slot < 0 || slot >= HOTS) return;
        double at = decks[dk].hot[slot];
        if (at < 0.0) {
            setHotOnBeat(dk, slot);
            return;
        }
        seek(dk, at);
        // Starts playing when the deck was playing or its crossfader side is open above 0.05.
        if (decks[dk].playing || xfLevel[dk] > 0.05f) play(dk);
    }

    /**
     * When on (the default), applyTempo, keyNow and autoMatchKey ignore pitch-with-speed and key
     * shifts.
     */
    public boolean keepVoice() {
        return Prefs.getBool(ctx, "dj.keepVoice", true);
    }

    /** The key the deck sounds in now, including tempo and key shift. */
    public int keyNow(int dk) {
        Deck d = decks[dk];
        TrackAnalysis.Result ar = analysis(d.track);
        if (ar == null || ar.key < 0) return -1;
        int shift = 0;
        if (!keepVoice()) {
            // Speed turns into semitones as 12 * log2(rate). Example: rate 1.06 gives 1.009,
            // rounded to 1 semitone.
            if (!d.keylock) shift = (int) Math.round(Math.log(d.rate) * 12.0 / Math.log(2.0));
            shift += d.keyShift;
        }
        return KeyFinder.shifted(ar.key, shift);
    }

    /** The smallest semitone shift that makes deck {@code dk} compatible with {@code onto}. */
    public Integer keyShiftFor(int dk, int onto) {
        TrackAnalysis.Result ar = analysis(decks[dk].track);
        TrackAnalysis.Result other = analysis(decks[onto].track);
        if (ar == null || other == null || ar.key < 0 || other.key < 0) return null;
        int target = keyNow(onto);
        if (target < 0) return null;
        // Tried in the order 0, +1, -1, +2, -2, so the smallest shift wins and upward wins a tie.
        // The target is the other deck's key as it sounds now.
        int[] tries = {0, 1, -1, 2, -2};
        for (int shift : tries) {
            if (KeyFinder.compatible(KeyFinder.shifted(ar.key, shift), target)) return shift;
        }
        return null;
    }

    /**
     * Peak absolute sample over the last up to 4096 written samples of the router's scope ring,
     * whose index is masked to 65536 entries; 0 while paused or without a router.
     */
    public float level(int dk) {
        Deck d = decks[dk];
        ChannelRouter r = d.router;
        float peak = 0f;
        if (r != null && d.playing) {
            long w = r.written;
            // Before 4096 samples have been written, only the written ones are read.
            int win = Math.min(4096, (int) Math.min(w, 65536L));
            for (int j = 1; j <= win; j++) {
                float a = Math.abs(r.scope[(int) (w - j & 0xffffL)]);
                if (a > peak) peak = a;
            }
        }
        return peak;
    }

    /** The best-scoring beat ratio between the two decks, or null when none fits. */
    public Match match(int dk, int onto) {
        TrackAnalysis.Result ar = analysis(decks[dk].track);
        TrackAnalysis.Result other = analysis(decks[onto].track);
        if (ar == null || other == null || ar.bpm <= 0.0 || other.bpm <= 0.0) return null;
        // The leader's tempo includes its rate but not its nudge.
        double leaderBpm = other.bpm * decks[onto].rate;
        Match best = null;
        double bestScore = Double.MAX_VALUE;
        for (Object[] m : MATCHES) {
            int from = (Integer) m[0];
            int to = (Integer) m[1];
            // Example: leader 128 BPM, own 65 BPM. 1:1 needs 1.97 and is skipped. 1:2 needs 128 /
            // 130 = 0.985, a drift of 0.015 with no penalty. The other ratios exceed their
            // tolerance, so "Double time" wins.
            double rate = from * leaderBpm / (to * ar.bpm);
            double drift = Math.abs(rate - 1.0);
            if (drift > (Double) m[2]) continue;
            double score = (Double) m[3] + drift;
            if (score < bestScore) {
                best = new Match(from, to, rate, (String) m[4]);
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * BPM difference between the ratio-scaled leader and this deck, 0 when matched; NaN without a
     * match. Example: a 128 BPM leader with 1:2 against 64 BPM gives 64 - 64 = 0.
     */
    public double matchGap(int dk, int onto) {
        Match m = match(dk, onto);
        if (m == null) return Double.NaN;
        return bpm(onto) * m.beatsFrom / m.beatsTo - bpm(dk);
    }

    /** Both decks glide to the average tempo when it is close enough for both. */
    public boolean meetAtAverage(int dk) {
        double avg = averageBpm();
        if (avg <= 0.0) return false;
        int other = 1 - dk;
        double mine = gridBpm(dk);
        double theirs = fold(gridBpm(other), mine);
        // Each deck's rate is the average over its own folded tempo, and both must lie within
        // 0.84..1.16. Example: 124 and 128 average 126, giving rates 1.016 and 0.984. This deck
        // becomes manual and unsynced; the other becomes synced.
        float a = (float) (avg / mine);
        float b = (float) (avg / theirs);
        if (a < 0.84f || a > 1.16f || b < 0.84f || b > 1.16f) return false;
        if (!averageClose()) return false;
        Deck d = decks[dk];
        d.manual = true;
        d.synced = false;
        setTempo(dk, a, GLIDE_MEET);
        Deck o = decks[other];
        o.manual = false;
        o.synced = true;
        setTempo(other, b, GLIDE_MEET);
        return true;
    }

    /** Where to start the deck so that its first usable drop arrives after {@code lead} seconds; else the music start. */
    public double mixPoint(int dk, double lead) {
        Deck d = decks[dk];
        d.dropTimed = false;
        double start = musicStart(dk);
        TrackAnalysis.Result ar = Prefs.getBool(ctx, "dj.autoDrop", true) ? analysis(d.track) : null;
        if (ar != null && ar.drops != null) {
            // Drops are taken in stored order. The first whose start point is not before the music
            // start and that leaves more than 45 s after it wins. Example: lead 16, start 2, drops
            // at 10 and 64: 10 is too early, 64 gives 48 if the track is longer than 109 s.
            for (double drop : ar.drops) {
                double at = drop - lead;
                if (at >= start && ar.duration - drop > 45.0) {
                    d.dropTimed = true;
                    return at;
                }
            }
        }
        return start;
    }

    public void setHot(int dk, int slot) {
        if (slot >= 0 && slot < HOTS) {
            // Stores the exact playhead, not snapped to the grid, as a manual pad.
            decks[dk].hot[slot] = position(dk);
            decks[dk].hotKind[slot] = 0;
        }
    }

    /** Sets the pad on the nearest beat. */
    public void setHotOnBeat(int dk, int slot) {
        if (slot < 0 || slot >= HOTS) return;
        double at = position(dk);
        TrackAnalysis.Result ar = analysis(decks[dk].track);
        if (ar != null && ar.bpm > 0) {
            double spb = 60.0 / ar.bpm;
            // Example: 120 BPM, first beat 0.1, playhead 3.37 gives 6.54 beats, rounded to 7, so
            // the pad is at 3.6.
            at = Math.max(0, ar.firstBeat + Math.round((at - ar.firstBeat) / spb) * spb);
        }
        decks[dk].hot[slot] = at;
        decks[dk].hotKind[slot] = 0;
    }

    /**
     * Compares each deck's place within its cell of round times its ratio beats and wraps the
     * difference into half a cell either way. It converts that to seconds with fromDk's effective
     * BPM; callers seek by position minus drift times rate.
     */
    private double offset(int fromDk, int toDk, int round) {
        double pf = beatCount(fromDk), pt = beatCount(toDk), spb = bpm(fromDk);
        Match m = match(fromDk, toDk);
        if (m == null || Double.isNaN(pf) || Double.isNaN(pt) || spb <= 0) return Double.NaN;
        int beatsF = m.beatsFrom * round, beatsT = m.beatsTo * round;
        double rf = pf / beatsF, rt = pt / beatsT;
        // Example: round 4, ratio 1:1, 120 BPM, this deck at beat 10.5 and the other at 12. The
        // fractions 0.625 and 0 differ by 0.625, which wraps to -0.375, i.e. -0.75 s. Callers then
        // move forward 1.5 beats to beat 12.
        double d = (rf - Math.floor(rf)) - (rt - Math.floor(rt));
        if (d > .5) d -= 1;
        else if (d < -.5) d += 1;
        return d * beatsF * 60.0 / spb;      // seconds fromDk must move to land on the cell
    }

    public double musicEnd(int dk) {
        Deck d = decks[dk];
        double dur = duration(dk);
        if (d.track != null && d.track.isYouTube()) {
            // An end not above 1 s or not before the duration is ignored and the duration used
            // instead.
            return d.outroSec > 1 && d.outroSec < dur ? d.outroSec : dur;
        }
        TrackAnalysis.Result ar = analysis(d.track);
        return ar != null && ar.musicEnd > 1 && ar.musicEnd < dur ? ar.musicEnd : dur;
    }

    /** The track's musical start in seconds; YouTube decks use the intro skip. */
    public double musicStart(int dk) {
        Deck d = decks[dk];
        if (d.track != null && d.track.isYouTube()) return introSkip(d);
        TrackAnalysis.Result ar = analysis(d.track);
        return ar != null ? Math.max(0.0, ar.musicStart) : 0.0;
    }

    public void pause(int dk) {
        Deck d = decks[dk];
        d.playing = false;
        // Pausing stops any brake and returns the router to normal speed.
        if (d.braking) { d.braking = false; if (d.router != null) d.router.scratch(false, 1f); }
        if (usePlayer(d)) {
            ExoPlayer p = d.player;
            if (p != null) p.pause();
            // A player-backed YouTube deck also pauses its picture.
            if (d.ytAudio && d.youtube != null) d.youtube.pause();
        } else if (d.youtube != null) d.youtube.pause();
        applyMix();
    }

    /**
     * Phase difference within single beats.
     */
    public double phaseOffset(int dk, int leaderDk) { return offset(dk, leaderDk, 1); }

    public boolean canFollow(int dk, int leaderDk) { return match(dk, leaderDk) != null; }

    public void clearHot(int dk, int slot) {
        if (slot >= 0 && slot < HOTS) decks[dk].hot[slot] = -1;
    }

    /**
     * The seek comes before the pause.
     */
    public void cue(int dk) { seek(dk, decks[dk].cue); pause(dk); }

    public void toggle(int dk) { if (decks[dk].playing) pause(dk); else play(dk); }

    public void toggleLoop(int dk) {
        Deck d = decks[dk];
        if (d.loopIn >= 0 && d.loopOut > d.loopIn) d.loopOn = !d.loopOn;
        else {                                          // nothing marked → a 4-second loop from here
            double p = position(dk);
            d.loopIn = Math.max(0, p);
            d.loopOut = p + 4;
            d.loopOn = true;
        }
        // A loop that already exists is only switched on or off, without moving the playhead.
        if (d.router != null) d.router.setLoop(d.loopOn ? d.loopIn : -1.0, d.loopOn ? d.loopOut : -1.0);
    }

    public void togglePhones(int dk) { setPhones(dk, !decks[dk].phones); }

    public void setBeatLoop(int dk, double beats) {
        setBeatLoop(dk, beats, position(dk), false);
    }

    /** A beat-grid loop of {@code beats} beats starting at the grid point near {@code from}. */
    public void setBeatLoop(int dk, double beats, double from, boolean slip) {
        Deck d = decks[dk];
        TrackAnalysis.Result ar = analysis(d.track);
        double bpm = ar != null && ar.bpm > 0 ? ar.bpm : 120;
        double spb = 60.0 / bpm;
        double len = Math.max(0.03, beats * spb);
        double origin = ar != null && ar.bpm > 0 ? ar.firstBeat : 0;
        // Sub-beat loops start on their own length; longer ones on the beat.
        double quant = beats < 1 ? len : spb;
        // The 0.08 lets a press just before a grid point snap forward to it. Example: 120 BPM,
        // half a beat, from 3.24 gives 12.96 + 0.08, floored to 13, so 3.25 to 3.5. Four beats
        // from 3.24 give 6.48 + 0.08, floored to 6, so 3.0 to 5.0. Without analysis a 120 BPM grid
        // from 0 is used.
        double in = Math.max(0, Math.floor((from - origin) / quant + 0.08) * quant + origin);
        d.loopIn = in;
        d.loopOut = in + len;
        d.loopOn = true;
        d.loopSlip = slip;
        d.loopPhase = 0;
        if (d.router != null) d.router.setLoop(d.loopIn, d.loopOut);
    }

    public void setCue(int dk) { decks[dk].cue = position(dk); }

    /** Resizes the active loop around its in-point; without one, starts a beat loop. */
    public void resizeLoop(int dk, double beats) {
        Deck d = decks[dk];
        if (!d.loopOn || d.loopIn < 0) { setBeatLoop(dk, beats); return; }
        TrackAnalysis.Result ar = analysis(d.track);
        double bpm = ar != null && ar.bpm > 0 ? ar.bpm : 120;
        double reading = position(dk);
        double held = shownPosition(dk);
        // loopPhase is chosen so that shownPosition, right after the resize, still reports the
        // position the listener heard.
        d.loopPhase = held - d.loopIn - (reading - d.loopIn);
        d.loopOut = d.loopIn + Math.max(0.03, beats * 60.0 / bpm);
        if (d.router != null) d.router.setLoop(d.loopIn, d.loopOut, true);
    }

    /**
     * One scratch motion: {@code speed} is the relative platter speed,
     * {@code beats} the wheel travel of this slice. {@code release} ends the
     * scratch and resumes play if the scratch paused the deck.
     */
    public void scratch(int dk, double speed, double beats, boolean release) {
        Deck d = decks[dk];
        // Only player-backed decks with a router can scratch.
        if (!usePlayer(d) || d.player == null || d.router == null) return;
        if (!release) {
            // A playing deck is paused first and marked to resume on release.
            if (d.playing) {
                d.scratchResume = true;
                pause(dk);
            }
            if (!d.playing) {
                long now = System.currentTimeMillis();
                // When the hand player can start at the playhead, it plays the scratch at up to 6
                // times speed either way, and the main player follows its head every 120 ms.
                if (!d.hand.running() && d.hand.ready(position(dk))) {
                    d.braking = false;
                    d.hand.start(position(dk), handLevel(d));
                    d.scratchTurns = 0;
                }
                if (d.hand.running()) {
                    d.hand.speed((float) Math.max(-6.0, Math.min(6.0, speed)));
                    if (now - d.scratchSeek >= 120) {
                        d.scratchSeek = now;
                        seek(dk, d.hand.headSec());
                    }
                    return;
                }
                // No hand player ready: move the playhead by the wheel travel.
                d.scratchTurns += beats;
                if (now - d.scratchSeek >= 60) {
                    d.scratchSeek = now;
                    double dur = Math.max(1, duration(dk));
                    double at = position(dk);
                    seek(dk, Math.max(0, Math.min(dur, d.scratchTurns * SEC_PER_TURN + at)));
                    d.scratchTurns = 0;
                }
                return;
            }
            d.braking = false;
            d.scratching = true;
            float v = (float) Math.max(-6.0, Math.min(6.0, speed));
            float rounded = 1f;
            if (!(d.router.headLag() > 0.05)) {
                rounded = Math.round(Math.max(1f, Math.min(3f, v)) * 10f) / 10f;
            }
            d.scratchSpeed = rounded;
            d.router.scratch(true, v / rounded);
            applyTempo(d);
        } else {
            d.scratching = false;
            d.scratchSpeed = 1f;
            d.router.scratch(false, 1f);
            if (d.hand.running()) {
                // A negative head means the hand player had no position to hand back.
                double head = d.hand.stop();
                if (!d.playing && head >= 0) seek(dk, head);
            }
            if (d.scratchTurns != 0 && !d.playing) {
                double dur = Math.max(1, duration(dk));
                double at = position(dk);
                seek(dk, Math.max(0, Math.min(dur, d.scratchTurns * SEC_PER_TURN + at)));
                d.scratchTurns = 0;
            }
            applyTempo(d);
            applyMix();
            // Resumes only a deck that the scratch itself paused.
            if (d.scratchResume) { d.scratchResume = false; play(dk); }
        }
    }

    public void seek(int dk, double sec) {
        Deck d = decks[dk];
        if (d.loopOn && !d.ownSeek) clearLoop(dk);   // a deliberate move ends the loop; the loop's own wrap does not
        // Rounded to whole ms with negatives raised to 0; 12.3456 s becomes 12346 ms.
        long ms = Math.max(0, Math.round(sec * 1000));
        if (usePlayer(d)) {
            ExoPlayer p = d.player;
            if (p != null) p.seekTo(ms);
            if (d.ytAudio && d.youtube != null) d.youtube.seek(ms);   // keep the picture in step
        } else if (d.youtube != null) d.youtube.seek(ms);
    }

    /**
     * All ten bands are zeroed and band 5 carries the mid value; low and high go to the bass and
     * treble shelves.
     */
    public void setBand(int dk, float low, float mid, float high) {
        Deck d = decks[dk];
        d.eq.bass = low;
        d.eq.treble = high;
        for (int i = 0; i < d.eq.gains.length; i++) d.eq.gains[i] = 0;
        d.eq.gains[5] = mid;
        d.eq.on = true;
        d.eq.tone = true;
        applyDeckEq(d);
    }

    public void setFilter(int dk, float v) {
        decks[dk].filter = Math.max(0, Math.min(1, v));
        applyDeckEq(decks[dk]);
    }

    public void setFollow(int dk, int leaderDk) { decks[dk].follow = leaderDk; }

    public void setFx(int dk, int role, float wet, float depth) {
        ChannelRouter r = decks[dk].router;
        if (r != null) r.setFx(role, wet, depth);
    }

    public void setGain(int dk, float v) {
        decks[dk].gain = Math.max(0, Math.min(1.5f, v));
        applyMix();
    }

    /**
     * Setting the in point does not start a loop; setLoopOut starts one only once out is after in.
     */
    public void setLoopIn(int dk) {
        decks[dk].loopIn = position(dk);
    }

    public void setLoopOut(int dk) {
        Deck d = decks[dk];
        d.loopOut = position(dk);
        if (d.loopIn >= 0.0 && d.loopOut > d.loopIn) d.loopOn = true;
    }

    public void setMaster(float v) {
        master = Math.max(0f, Math.min(1.5f, v));
        applyMix();
    }

    /**
     * An unknown name falls back to all-zero bands named "Flat". The preset gains are cloned so
     * later edits leave the preset table alone.
     */
    public void setMasterEq(String name) {
        double[] gains = EqSettings.PRESETS.get(name);
        masterEq = gains == null ? "Flat" : name;
        masterFx.gains = gains == null ? new double[10] : gains.clone();
        masterFx.preset = masterEq;
        for (Deck d : decks) applyDeckEq(d);
    }

    public void setMasterFx(EqSettings settings) {
        masterFx = settings.copy();
        // A missing or empty preset name is shown as "Custom".
        masterEq = settings.preset != null && !settings.preset.isEmpty() ? settings.preset : "Custom";
        for (Deck d : decks) applyDeckEq(d);
    }

    public void setPhones(int dk, boolean phones) {
        decks[dk].phones = phones;
        applyMix();
    }

    public void setQuickCutMode(boolean quickCutMode) {
        this.quickCutMode = quickCutMode;
    }

    public void setTempo(int dk, float rate) {
        setTempo(dk, rate, GLIDE_SYNC);
    }

    /** Sets the target tempo; an unheard deck jumps there, a heard one glides. */
    public void setTempo(int dk, float rate, float glide) {
        Deck d = decks[dk];
        // Example: asking for 1.2 sets target 1.16; an unheard deck takes it at once, a heard one
        // glides there in tempoTick.
        d.target = Math.max(0.84f, Math.min(1.16f, rate));
        d.glide = glide;
        if (!heard(d)) d.rate = d.target;
        applyTempo(d);
    }

    public void setVocal(int dk, float v) {
        ChannelRouter r = decks[dk].router;
        if (r != null) r.setVocal(v);
    }

    public void setXfPos(float v) {
        xfPos = Math.max(0f, Math.min(1f, v));
        applyMix();
    }

    /**
     * Does nothing for an empty deck. Before starting it records the track for the mix list, ends
     * any brake and hand scratch, and skips leading silence.
     */
    public void play(int dk) {
        Deck d = decks[dk];
        if (d.track == null) return;
        noteForTrackList(d);
        d.braking = false;
        d.hand.stop();
        if (d.router != null && !d.scratching) d.router.scratch(false, 1f);
        skipLeadingSilence(dk, false);
        d.playing = true;
        if (usePlayer(d)) {
            ExoPlayer p = d.player;
            if (p != null) p.play();
            if (d.ytAudio && d.youtube != null) d.youtube.play();
        } else if (d.youtube != null) d.youtube.play();
        applyMix();
    }

    /**
     * Raw playhead in seconds, without loop wrapping; embedded YouTube decks report the embedded
     * player's position.
     */
    public double position(int dk) {
        Deck d = decks[dk];
        if (d.track != null && d.track.isYouTube() && !d.ytAudio) {
            return d.youtube != null ? d.youtube.positionSec() : 0.0;
        }
        ExoPlayer p = d.player;
        if (p == null) return 0;
        long ms = p.getCurrentPosition();
        return ms < 0 ? 0 : ms / 1000.0;
    }

    /** The playhead as shown: inside an active loop it wraps within the loop. */
    public double shownPosition(int dk) {
        Deck d = decks[dk];
        double rawSec = position(dk);
        if (!d.loopOn || d.loopOut <= d.loopIn) return rawSec;
        if (rawSec < d.loopOut && d.loopPhase == 0) return rawSec;   // still inside the first pass
        double span = d.loopOut - d.loopIn;
        // Example: loop 10..12, no phase, raw 13.5 gives 10 + 3.5 % 2 = 11.5.
        return d.loopIn + (Math.max(0, rawSec - d.loopIn + d.loopPhase) % span);
    }

    public void skipLeadingSilence(int dk, boolean force) {
        double first = musicStart(dk);
        // Example: music at 6 s jumps only from before 5.1 s unless forced.
        if (first <= 0.15) return;               // already at the music
        double at = position(dk);
        if (force || at < first * 0.85) seek(dk, first);
    }

    /**
     * True only when the player itself reports playing, not just when play was pressed.
     */
    public boolean sounding(int dk) {
        Deck d = decks[dk];
        if (d.track == null || !d.playing || d.loading || d.failed) return false;
        if (usePlayer(d)) return d.player != null && d.player.isPlaying();
        return d.youtube != null && d.youtube.isPlaying();
    }

    public boolean spectrum(int dk, Spectrum sp, float[] tlo, float[] thi) {
        Deck d = decks[dk];
        ChannelRouter r = d.router;
        return r != null && d.playing && sp.fill(r, tlo, thi);
    }

    public void setKeylock(int dk, boolean on) { decks[dk].keylock = on; applyTempo(decks[dk]); }

    /** Matches tempo, then moves an unheard deck onto the other's bar (or beat, for drop-timed starts). */
    public boolean beatSync(int dk, int onto) {
        if (!followTempo(dk, onto)) return false;
        Deck slave = decks[dk];
        Deck leader = decks[onto];
        if (slave.playing && leader.playing && !heard(slave)) {
            double drift = slave.dropTimed ? phaseOffset(dk, onto) : barOffset(dk, onto);
            // Moves only for more than 15 ms of drift, and only a deck that plays unheard next to
            // a playing leader.
            if (!Double.isNaN(drift) && Math.abs(drift) > 0.015) {
                seek(dk, Math.max(0, position(dk) - drift * slave.rate));
            }
        }
        return true;
    }

    public void brake(int dk) {
        Deck d = decks[dk];
        // The brake effect needs a player deck whose router loops locally, is heard and has no
        // loop on; otherwise it is a plain pause.
        if (usePlayer(d) && d.player != null && d.router != null && d.router.loopsHere()
                && heard(d) && !d.loopOn) {
            // playing goes false at once, while braking keeps applyMix from silencing the deck
            // during the spin-down.
            d.playing = false;
            d.braking = true;
            if (d.ytAudio && d.youtube != null) d.youtube.pause();
            long startMs = System.currentTimeMillis();
            d.router.scratch(true, 1f);
            Runnable[] step = new Runnable[1];
            step[0] = () -> brakeStep(d, startMs, step, dk);
            handler.post(step[0]);
            applyMix();
            return;
        }
        pause(dk);
    }

    /** One frame of the brake: speed falls off quadratically over BRAKE_MS. */
    private void brakeStep(Deck d, long startMs, Runnable[] step, int dk) {
        if (!alive || !d.braking) return;
        // Example: at 375 ms f is 0.5 and the speed 0.25. Frames follow every 16 ms.
        float f = (System.currentTimeMillis() - startMs) / (float) BRAKE_MS;
        if (f < 1f) {
            float left = 1f - f;
            d.router.scratch(true, left * left);
            handler.postDelayed(step[0], 16L);
            return;
        }
        d.braking = false;
        // At the end the player is paused at the router's head, so play resumes where the sound
        // stopped.
        double head = d.router.headSeconds();
        d.router.scratch(false, 1f);
        d.player.pause();
        if (head >= 0.0) seek(dk, head);
        applyMix();
    }

    public void spinUp(int dk) {
        Deck d = decks[dk];
        play(dk);
        // Like the brake, the ramp needs a locally looping router, an audible deck and no loop.
        if (usePlayer(d) && d.router != null && d.router.loopsHere() && heard(d) && !d.loopOn) {
            long startMs = System.currentTimeMillis();
            d.router.scratch(true, 0f);
            Runnable[] step = new Runnable[1];
            step[0] = () -> spinUpStep(d, startMs, step);
            handler.post(step[0]);
        }
    }

    /** One frame of the spin-up: speed rises linearly over SPIN_UP_MS. */
    private void spinUpStep(Deck d, long startMs, Runnable[] step) {
        if (!alive || !d.playing || d.scratching) return;
        // Example: at 130 ms the speed is 0.5. The ramp stops early if the deck is paused or
        // scratched.
        float f = (System.currentTimeMillis() - startMs) / (float) SPIN_UP_MS;
        if (f < 1f) {
            d.router.scratch(true, f);
            handler.postDelayed(step[0], 16L);
            return;
        }
        d.router.scratch(false, 1f);
    }

    /**
     * Example: target 1.00 with step 0.01 glides to 1.01 at button speed; the deck becomes manual,
     * so it is not pulled home.
     */
    public void bumpTempo(int dk, float step) {
        Deck d = decks[dk];
        if (d.track == null) return;
        d.manual = true;
        d.synced = false;
        setTempo(dk, d.target + step, GLIDE_BUTTON);
    }

    public void quickCut(int side) {
        // A side other than 0 or 1 leaves the crossfader where it is and only reapplies the mix.
        if (side == 0) xfPos = 0f;
        else if (side == 1) xfPos = 1f;
        applyMix();
    }

    public void quickCutToggle() {
        // Below the middle it cuts to deck 1, otherwise to deck 0.
        quickCut(xfPos < 0.5f ? 1 : 0);
    }

    public double recordSeconds() {
        DjRecorder r = recorder;
        return recording && r != null ? r.seconds() : 0.0;
    }

    public void reloop(int dk) {
        Deck d = decks[dk];
        if (d.loopIn >= 0.0 && d.loopOut > d.loopIn) {
            d.loopOn = true;
            if (d.router != null) d.router.setLoop(d.loopIn, d.loopOut);
            // ownSeek keeps this seek from clearing the loop just switched on.
            d.ownSeek = true;
            seek(dk, d.loopIn);
            d.ownSeek = false;
            play(dk);
        }
    }

    public void resetTempo(int dk) {
        Deck d = decks[dk];
        d.manual = false;
        d.synced = false;
        setTempo(dk, homeRate, GLIDE_RESET);
    }

    /**
     * Plays even when no beat ratio fits and the bar alignment is skipped.
     */
    public void startSynced(int dk, int onto) {
        followTempo(dk, onto);
        double drift = barOffset(dk, onto);
        if (!Double.isNaN(drift)) seek(dk, Math.max(0.0, position(dk) - drift * decks[dk].rate));
        play(dk);
    }

    /** Crossfader law and per-deck output levels. */
    public void applyMix() {
        if (!alive) return;
        // Each side stays full up to the middle and then fades linearly. Example: crossfader 0.25
        // gives 1 and 0.5; 0.75 gives 0.5 and 1. Within 0.01 of an end the far side is cut to 0.
        float a = Math.min(1f, (1f - xfPos) * 2f);
        float b = Math.min(1f, xfPos * 2f);
        float x = xfPos;
        float[] lv = xfLevel = new float[]{x >= 0.99f ? 0f : a, x <= 0.01f ? 0f : b};
        for (int i = 0; i < 2; i++) {
            Deck d = decks[i];
            d.hand.level(handLevel(d));
            float out = lv[i] * d.gain * master;
            // Headphones raise a playing deck to at least 70% of gain times master in the main
            // output too.
            if (d.phones && d.playing) out = Math.max(out, d.gain * 0.7f * master);
            if (!d.playing && !d.braking) out = 0f;
            d.out = out;
            if (d.router != null) d.router.setOutGain(out);
            if (d.track != null && d.track.isYouTube() && d.youtube != null) {
                // the embedded player stays muted while the deck's own player carries the audio
                d.youtube.setVolume(d.ytAudio ? 0 : Math.round(Math.max(0f, Math.min(1f, out)) * 100f));
            }
        }
    }

    /** Glides rate toward target and nudges a following deck into phase. */
    private void tempoTick(Deck d) {
        // Following needs sync, a different leader that is playing, this deck playing and not
        // scratching, and a fitting beat ratio.
        boolean following = d.synced && d.follow >= 0 && d.follow != d.idx && decks[d.follow].playing
                && d.playing && !d.scratching && canFollow(d.idx, d.follow);
        float home = homeRate;
        // Unfollowed, non-manual playing decks glide back to homeRate; at a homeRate of 1 only
        // when the "dj.bpmHome" preference allows it.
        if (!following && !d.manual && d.playing && Math.abs(d.target - home) > 0.0005f
                && (home != 1f || Prefs.getBool(ctx, "dj.bpmHome", true))) {
            d.target = home;
            d.glide = GLIDE_HOME;
        }
        if (d.rate != d.target) {
            float step = d.glide * 0.04f;
            float gap = d.target - d.rate;
            d.rate = Math.abs(gap) <= step ? d.target : d.rate + Math.signum(gap) * step;
        }
        float want = 0f;
        if (following) {
            double drift = phaseOffset(d.idx, d.follow);
            if (!Double.isNaN(drift) && Math.abs(drift) > 0.004) {
                // Aims to close half the phase drift, limited to ±0.02 speed and ignored below 4
                // ms. The nudge moves 25% of the way there each tick. Example: drift +0.01 s wants
                // -0.005, and one tick gives -0.00125.
                want = (float) Math.max(-0.02, Math.min(0.02, -drift / 2.0));
            }
        }
        d.nudge = (want - d.nudge) * 0.25f + d.nudge;
        if (want == 0f && Math.abs(d.nudge) < 0.0001f) d.nudge = 0f;
        applyTempo(d);
    }

    private void tickDeck(Deck d) {
        tempoTick(d);
        // While paused, the hand player is prepared at the playhead so a scratch can start without
        // delay.
        if (!d.playing && !d.braking && !d.loading && d.handUrl != null && usePlayer(d)) {
            d.hand.prepare(d.handUrl, d.handHeaders, position(d.idx));
        }
        // The separate video surface follows the audio. Once it is active, the embedded player is
        // suspended.
        if (d.ytAudio && d.video != null && d.video.key() != null && d.video.key().equals(d.loadedKey)) {
            Player p = d.player;
            d.video.follow(position(d.idx), d.playing && usePlayer(d),
                    p != null ? p.getPlaybackParameters().speed : 1f);
            if (d.video.active() && d.youtube != null && !d.youtube.suspended()) d.youtube.suspend(true);
        }
        if (d.ytAudio && d.youtube != null && d.playing && d.player != null && !d.youtube.suspended()) {
            // keep the embedded picture in step with the audio
            long now = System.currentTimeMillis();
            // A stalled embedded picture is reseeked and restarted at most every 2 s; a running
            // one is reseeked when more than 0.85 s away from the audio.
            if (!d.youtube.isPlaying()) {
                if (now - d.ytKick > 2000L) {
                    d.ytKick = now;
                    d.youtube.seek(Math.max(0L, Math.round(position(d.idx) * 1000.0)));
                    d.youtube.play();
                }
            } else if (Math.abs(d.youtube.positionSec() - position(d.idx)) > 0.85) {
                d.youtube.seek(Math.max(0L, Math.round(position(d.idx) * 1000.0)));
            }
        }
        if (d.loopOn && !(d.loopIn < 0.0) && !(d.loopOut <= d.loopIn) && d.playing) {
            double at = position(d.idx);
            if (d.router != null && d.router.loopsHere()) {
                // the router loops by itself; just leave the loop near the end of the track
                double dur = duration(d.idx);
                if (dur > 0.0 && at > dur - 1.5) exitLoop(d.idx);
            } else {
                // Without router looping the tick wraps the loop itself, a little early to cover
                // the 40 ms tick. The lead is the smaller of 35 ms and 6% of the loop. Example:
                // loop 10..10.25 has a 15 ms lead, so at 10.24 it seeks to 10.005.
                double lead = Math.min(0.035, (d.loopOut - d.loopIn) * 0.06);
                double out = d.loopOut;
                if (at >= out - lead) {
                    d.ownSeek = true;
                    seek(d.idx, Math.max(0.0, at - (out - lead)) + d.loopIn);
                    d.ownSeek = false;
                }
            }
        }
    }

    /**
     * A second call while running does nothing. The room's sync and YouTube playback pause, and
     * deck players and routers come from PlayerHolder. YouTube and video views are made only for
     * non-null host layouts. STATE_READY clears loading and re-arms the YouTube retry.
     */
    public void start(FrameLayout leftHost, FrameLayout rightHost) {
        if (alive) return;
        alive = true;
        active = this;
        SyncEngine engine = session.engine;
        if (engine != null) engine.pauseForDj();
        YouTubeSync yt = session.youtube;
        if (yt != null) yt.pauseForDj();
        playerHolder.enterDjMode();
        for (int i = 0; i < 2; i++) {
            Deck d = decks[i];
            d.player = playerHolder.deck(i);
            d.router = playerHolder.router(i);
            d.player.setVolume(1f);
            d.router.setOrbit(0f, 0f, 1f);
            d.router.setHistory(true);
            applyDeckEq(d);
            FrameLayout host = i == 0 ? leftHost : rightHost;
            if (host != null) {
                d.youtube = new YouTubeDeck(host);
                d.video = new DeckVideo(ctx, host);
            }
            d.player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY) {
                        d.loading = false;
                        d.ytRetried = false;
                    }
                }

                @Override
                public void onPlayerError(PlaybackException e) {
                    onDeckError(d, e);
                }
            });
        }
        applyMix();
        handler.post(loopTick);
        PlaybackService.start(ctx);
    }

    /**
     * Hand players are cleared even when not running. A running recording finishes on its own
     * thread, and the decks are emptied before the room's playback resumes.
     */
    public void stop() {
        for (Deck d : decks) {
            if (d != null) d.hand.clear();
        }
        if (!alive) return;
        alive = false;
        handler.removeCallbacks(loopTick);
        if (recording) stopRecord();
        for (Deck d : decks) {
            if (d.router != null) {
                d.router.setFx(0, 0.5f, 0.5f);
                d.router.setHistory(false);
            }
            try {
                ExoPlayer p = d.player;
                if (p != null) { p.pause(); p.stop(); p.clearMediaItems(); }
            } catch (Throwable ignored) {}
            if (d.video != null) { d.video.release(); d.video = null; }
            if (d.youtube != null) { d.youtube.destroy(); d.youtube = null; }
            d.playing = false;
            d.track = null;
            d.loadedKey = "";
        }
        playerHolder.exitDjMode();
        YouTubeSync yt = session.youtube;
        if (yt != null) yt.resumeFromDj();
        SyncEngine engine = session.engine;
        if (engine != null) engine.resumeFromDj();
        if (active == this) active = null;
    }

    /**
     * The format comes from "dj.recFormat", "wav" by default. The track list starts over and notes
     * the decks already playing; a failure leaves no recorder and shows a toast.
     */
    public void startRecord() {
        if (recording) return;
        try {
            recorder = new DjRecorder(ctx, Prefs.get(ctx, "dj.recFormat", "wav"));
            recorder.start();
            recording = true;
            trackList.clear();
            lastListed = null;
            for (Deck d : decks) {
                if (d.playing) noteForTrackList(d);
            }
        } catch (Throwable e) {
            recording = false;
            recorder = null;
            App.toast(ctx, "Couldn't start recording: " + (e.getMessage() == null ? "error" : e.getMessage()));
        }
    }

    /** Remembers a newly playing track, with its time in the recording, for the mix's track list. */
    private void noteForTrackList(Deck d) {
        DjRecorder r = recorder;
        if (!recording || r == null) return;
        if (d.track == null || d.track == lastListed) return;
        lastListed = d.track;
        trackList.add(new Object[]{r.seconds(), d.track.title, d.track.artist});
    }

    /**
     * The list is copied so the background finish does not see later changes.
     */
    public void stopRecord() {
        if(!recording)return;recording=false;DjRecorder r=recorder;recorder=null;if(r==null)return;
        ArrayList<Object[]>share=new ArrayList<>(trackList);
        new Thread(()->finishRecord(r,share),"sw-dj-rec-stop").start();
    }

    /** Stops the recorder, writes the track list next to the mix and reports the result. */
    private void finishRecord(DjRecorder r, List<Object[]> tracks) {
        String msg;
        try {
            File file = r.stop();
            long dropped = r.dropped();
            if (file != null && !tracks.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Object[] row : tracks) {
                    // Times are written as minutes and seconds; 75 s gives "01:15  Title —
                    // Artist", with the dash part left out without an artist.
                    int sec = (int) Math.round((Double) row[0]);
                    String artist = row[2] == null ? "" : row[2].toString();
                    sb.append(String.format(Locale.US, "%02d:%02d  ", sec / 60, sec % 60));
                    sb.append(row[1]);
                    sb.append(artist.isEmpty() ? "" : " \u2014 " + artist);
                    sb.append('\n');
                }
                // The list goes next to the mix under the same base name; "mix.wav" gives
                // "mix.txt".
                String base = file.getName().replaceAll("\\.[^.]+$", "");
                // the track list is optional; the mix itself is already saved
                try (FileOutputStream out = new FileOutputStream(new File(file.getParentFile(), base + ".txt"))) {
                    out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                } catch (Throwable ignored) {}
            }
            msg = file == null ? "Recording stopped \u2014 nothing was recorded"
                    : "Mix saved: Music/SyncWave/Mixes/" + file.getName()
                    + (dropped > 0L ? " (" + dropped + " frames lost)" : "");
        } catch (Throwable e) {
            msg = "Recording failed: " + (e.getMessage() == null ? "error" : e.getMessage());
        }
        String text = msg;
        // The result toast is posted to the main thread, since this runs on the stop thread.
        handler.post(() -> App.toast(ctx, text));
    }

    /** True when both decks have a tempo but no beat ratio fits them together. */
    public boolean tempoFar(int dk, int onto) {
        return gridBpm(dk) > 0 && gridBpm(onto) > 0 && !canFollow(dk, onto);
    }

    // Static relays for the dispatcher classes; each runs the body of the lambda it names.
    static void autoScratchTick(DjEngine e, int dk, double speed) { if (e.alive) e.scratch(dk, speed, speed * 0.08, false); }
    static void autoScratchEnd(DjEngine e, int dk) { if (e.alive) e.scratch(dk, 1.0, 0.0, true); }
    /**
     * Orders cue spots by time, as the sort in autoCues does.
     */
    static int compareCues(double[] a, double[] b) { return Double.compare(a[0], b[0]); }
    static void echoFadeoutDone(DjEngine e, Deck d, ChannelRouter r) { if (e.alive && d.router == r) r.setFx(0, 0f, 0f); }
    /**
     * Both do nothing, matching the empty callbacks passed to TrackAnalysis.load.
     */
    static void onAnalysisLoaded(String link, TrackAnalysis.Result result) {}
    static void onAnalysisCached(String link, TrackAnalysis.Result result) {}
    /**
     * Falls back to the embedded player through onStreamFailed.
     */
    static void onYouTubeReady(DjEngine e, String key, Deck d, Track t, String watch) { e.onStreamFailed(key, d, t, watch); }
    static void resolveVideo(DjEngine e, String key, Deck d, String watch) { e.loadVideo(d, key, watch); }
    static void onVideoResolved(DjEngine e, Deck d, String key, YoutubeAudio.Stream st) { e.onVideoResolved(d, key, st); }
    static void onIntroScanned(DjEngine e, String key, Deck d, String link, TrackAnalysis.Result ar) { e.onIntroScanned(key, d, ar); }
    static void finishRecord(DjEngine e, DjRecorder r, ArrayList<Object[]> tracks) { e.finishRecord(r, tracks); }
    static void showRecordToast(DjEngine e, String text) { App.toast(e.ctx, text); }

    /** Halves or doubles {@code bpm} until it lies near {@code ref}. */
    private static double fold(double bpm, double ref) {
        while (bpm / ref > 1.5) bpm /= 2.0;
        while (bpm / ref < 0.66) bpm *= 2.0;
        // Keeps the tempo between 0.66 and 1.5 times ref. Example: against 128, 64 doubles to 128,
        // 190 stays, and 200 halves to 100.
        return bpm;
    }
}
