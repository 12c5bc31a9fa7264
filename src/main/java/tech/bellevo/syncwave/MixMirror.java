/*
 * Keeps two ExoPlayer decks in step with a mix received as JSON. update() stores the mix, starts a
 * self-reposting 120 ms tick on the main looper and calls apply(), which loads each deck's URL and
 * sets its speed, play state, EQ and volume. follow() runs after each apply and on every tick. It
 * compares each deck's position with a target taken from the shared clock, then re-seeks, does a
 * faded jump or nudges the speed. All delayed work goes through one Handler, so stop() cancels
 * pending ticks and fade steps before releasing players and equalizers.
 */
package tech.bellevo.syncwave;

import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mirrors the room's mix on two ExoPlayer decks: per-band EQ and filter via
 * android.media.audiofx.Equalizer (per ExoPlayer audio session), and a drift
 * loop that nudges playback speed or seeks to follow the shared clock.
 */
final class MixMirror {

    /**
     * err is the smoothed drift in ms, NaN until the first sample after a load or seek. speed is
     * the last speed handed to the player, and NaN forces the next setSpeed through. lastJump is
     * the elapsedRealtime of the last faded jump, and nudging holds the hysteresis state.
     */
    public static final class Deck {
        ExoPlayer player; String url = "";
        Equalizer eq; JSONObject settings; double err = Double.NaN;
        float speed = Float.NaN; long lastJump; boolean nudging;
        float duck = 1f; // fade multiplier (0..1) used around seeks
    }

    private final RoomSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Deck[] decks = { new Deck(), new Deck() };
    private JSONObject mix;
    private boolean running;

    public MixMirror(RoomSession session) { this.session = session; }

    /**
     * The running check lets a tick that is already queued end quietly after stop().
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            follow();
            handler.postDelayed(this, 120);
        }
    };

    public boolean active() { return running; }

    public void update(JSONObject m) {
        // A null mix, a missing decks array or a clock that is not ready tears down both decks and
        // clears the mix.
        if (m == null || m.optJSONArray("decks") == null || !session.clock.ready) {
            if (running) stop();
            mix = null;
            return;
        }
        mix = m;
        // Only the first update after a stop posts tick, so repeated updates never start parallel
        // tick loops.
        if (!running) { running = true; handler.post(tick); }
        apply();
    }

    public void stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        for (Deck d : decks) {
            if (d.eq != null) { try { d.eq.release(); } catch (Throwable ignored) {} d.eq = null; }
            if (d.player != null) { try { d.player.release(); } catch (Throwable ignored) {} d.player = null; }
            d.url = ""; d.settings = null;
        }
    }

    private void apply() {
        JSONArray decksArr = mix.optJSONArray("decks");
        for (int i = 0; i < 2; i++) {
            Deck dk = decks[i];
            JSONObject s = decksArr != null && i < decksArr.length()
                    ? decksArr.optJSONObject(i) : null;
            dk.settings = s;
            String url = s == null ? "" : s.optString("url", "");
            boolean yt = s != null && "youtube".equals(s.optString("kind"));
            // Decks with no URL or a YouTube source are only paused, so their player and equalizer
            // stay allocated.
            if (url.isEmpty() || yt) {
                if (dk.player != null) dk.player.pause();
                continue;
            }
            if (!url.equals(dk.url)) load(dk, url);
            if (dk.player == null) continue;
            float rate = (float) s.optDouble("rate", 1.0);
            boolean keep = s.optBoolean("keep", true);
            // The speed is reset only when it differs from the requested rate by more than 1.6%,
            // so follow()'s small nudges survive a re-apply. For example, speed 1.01 against rate
            // 1.0 is off by 0.01 and is kept. The 0.01 floor avoids dividing by a zero rate.
            if (Float.isNaN(dk.speed) || Math.abs(dk.speed / Math.max(0.01f, rate) - 1) > 0.016f) {
                setSpeed(dk, rate, keep);
            }
            dk.player.setPlayWhenReady(s.optBoolean("playing"));
            applyEq(dk, s);
        }
        applyLevels();
        follow();
    }

    private void applyEq(Deck dk, JSONObject s) {
        if (dk.eq == null) return;
        try {
            int bands = dk.eq.getNumberOfBands();
            short[] range = dk.eq.getBandLevelRange();
            double low = s.optDouble("low", 0), mid = s.optDouble("mid", 0), high = s.optDouble("high", 0);
            double f = s.optDouble("filter", 0.5);
            // Filter 0..1 has a dead zone from 0.48 to 0.52. Below it the high bands are cut, down
            // to -15 dB at f=0 (f=0.24 gives -7.5). Above it the low bands are cut, reaching -15
            // dB at f=1.
            double ftilt = f < 0.48 ? (1 - f / 0.48) * -15 : 0;
            double gtilt = f > 0.52 ? ((f - 0.52) / 0.48) * -15 : 0;
            for (short b = 0; b < bands; b++) {
                // getCenterFreq returns milliHertz, so this gives Hz: below 300 Hz takes low,
                // below 4 kHz takes mid, and the rest takes high.
                int freq = dk.eq.getCenterFreq(b) / 1000;
                double g = freq < 300 ? low + gtilt : freq < 4000 ? mid : high + ftilt;
                // dB becomes millibels clamped to the device range. For example, -20 dB gives
                // -2000 mB, which is raised to range[0] if that is higher.
                int cb = (int) Math.max(range[0], Math.min(range[1], Math.round(g * 100)));
                dk.eq.setBandLevel(b, (short) cb);
            }
        } catch (Throwable ignored) {}
    }

    private void applyLevels() {
        float x = (float) mix.optDouble("xf", 0.5);
        // Each side holds full gain up to the centre, then falls linearly. x=0.5 gives 1 and 1,
        // and x=0.75 gives g0=0.5 and g1=1.
        float g0 = Math.min(1, (1 - x) * 2), g1 = Math.min(1, x * 2);
        // Near an end the far deck is forced to zero rather than left at up to 0.02.
        if (x <= 0.01f) g1 = 0; if (x >= 0.99f) g0 = 0;
        float master = session.muted ? 0 : (float) session.volume;
        float[] xg = { g0, g1 };
        for (int i = 0; i < 2; i++) {
            Deck dk = decks[i];
            if (dk.player == null || dk.settings == null) continue;
            float lvl = (float) dk.settings.optDouble("level", 1.0);
            // The volume is the product of deck level, crossfade gain, master and duck, clamped to
            // 0..1.
            dk.player.setVolume(Math.max(0, Math.min(1, lvl * xg[i] * master * dk.duck)));
        }
    }

    /** Sets the deck's fade multiplier and reapplies the volumes. */
    static void setJumpDuck(MixMirror m, Deck dk, float gain) {
        dk.duck = gain;
        m.applyLevels();
    }

    /** Media3 setVolume has no custom ramp: fade out in steps, seek, then fade back in. */
    private void fadeJump(Deck dk, double target, float rate) {
        // Steps run 12 ms apart, reaching 0 at 36 ms, before the seek posted at 50 ms.
        float[] steps = { 0.6f, 0.3f, 0.1f, 0f };
        for (int i = 0; i < steps.length; i++) {
            final float v = steps[i];
            handler.postDelayed(new Runnable() {
                @Override public void run() { setJumpDuck(MixMirror.this, dk, v); }
            }, i * 12L);
        }
        handler.postDelayed(() -> {
            if (dk.player == null) return;
            // The seek adds 0.05 s times rate to the target. Clearing err and nudging restarts
            // drift smoothing from the new position.
            dk.player.seekTo(Math.round((target + rate * 0.05) * 1000));
            dk.err = Double.NaN; dk.nudging = false;
            // The fade back in runs 60 to 180 ms after the seek.
            float[] up = { 0.15f, 0.35f, 0.6f, 0.85f, 1f };
            for (int i = 0; i < up.length; i++) {
                final float v = up[i];
                handler.postDelayed(new Runnable() {
                    @Override public void run() { setJumpDuck(MixMirror.this, dk, v); }
                }, 60 + i * 30L);
            }
        }, 50);
    }

    /**
     * The smoothed error in ms is divided by NUDGE_GAIN: 25 ms gives a 1% speed change, capped at
     * 1.5% from 37.5 ms. Nudging starts at 5 ms and stops at 2 ms. Drift beyond 60 ms while
     * playing triggers a faded jump, at most once per 1500 ms.
     */
    private static final double NUDGE_GAIN = 2500;
    private static final double NUDGE_MAX = 0.015;
    private static final double DEAD_ON_MS = 5;
    private static final double DEAD_OFF_MS = 2;
    private static final double SEEK_MS = 60;
    private static final long JUMP_GAP_MS = 1500;
    private static final float SPEED_STEP = 0.002f;

    private void follow() {
        if (mix == null) return;
        double now = session.clock.now();
        // A missing "at" defaults to now, so no elapsed time is added to pos.
        double at = mix.optDouble("at", now);
        for (Deck dk : decks) {
            if (dk.player == null || dk.settings == null || dk.url.isEmpty()) continue;
            JSONObject s = dk.settings;
            int st = dk.player.getPlaybackState();
            // Positions from idle or buffering players are skipped as unreliable.
            if (st == Player.STATE_IDLE || st == Player.STATE_BUFFERING) continue;
            float rate = (float) s.optDouble("rate", 1);
            boolean playing = s.optBoolean("playing");
            double pos = s.optDouble("pos", 0) + (playing ? (now - at) / 1000.0 * rate : 0);
            // For example, pos 10 s, 2000 ms elapsed at rate 1 and delayMs 100 give a target of
            // 11.9 s. Positive drift means the player is behind.
            double target = pos - session.delayMs / 1000.0 * rate;
            if (target < 0) target = 0;
            double actual = dk.player.getCurrentPosition() / 1000.0;
            double drift = (target - actual) * 1000.0;
            boolean keep = s.optBoolean("keep", true);
            long now2 = SystemClock.elapsedRealtime();
            if (!playing) {
                // A paused deck is seeked directly, with no fade, once it is more than 30 ms off,
                // and its speed drops back to the base rate.
                if (Math.abs(drift) > SEEK_MS * 0.5) {
                    dk.player.seekTo(Math.round(target * 1000));
                    dk.err = Double.NaN;
                }
                setSpeed(dk, rate, keep);
            } else if (Math.abs(drift) > SEEK_MS) {
                // hard correction, at most once per JUMP_GAP_MS
                if (now2 - dk.lastJump >= JUMP_GAP_MS) {
                    dk.lastJump = now2;
                    fadeJump(dk, target, rate);
                }
            } else {
                // Exponential smoothing gives each new sample a weight of 0.3.
                dk.err = Double.isNaN(dk.err) ? drift : dk.err * 0.7 + drift * 0.3;
                if (Math.abs(dk.err) >= DEAD_ON_MS) dk.nudging = true;
                else if (Math.abs(dk.err) <= DEAD_OFF_MS) dk.nudging = false;
                double corr = dk.nudging
                        ? Math.max(-NUDGE_MAX, Math.min(NUDGE_MAX, dk.err / NUDGE_GAIN)) : 0;
                // A deck that is behind speeds up. For example, err 10 ms gives corr 0.004 and
                // speed rate×1.004.
                setSpeed(dk, rate * (1 + (float) corr), keep);
            }
        }
    }

    private void load(Deck dk, String url) {
        dk.url = url;
        // NaN speed and err make the new track's first setSpeed apply and start fresh smoothing,
        // and the duck is reset to full.
        dk.speed = Float.NaN;
        dk.err = Double.NaN;
        dk.duck = 1f;
        if (dk.player == null) {
            dk.player = new ExoPlayer.Builder(session.ctx).build();
            try {
                // If the equalizer cannot attach to the player's audio session, the deck plays
                // without EQ and applyEq returns early.
                dk.eq = new Equalizer(0, dk.player.getAudioSessionId());
                dk.eq.setEnabled(true);
            } catch (Throwable ignored) {
                dk.eq = null;
            }
        }
        // relative paths are resolved through the API
        String src = !url.startsWith("http") && !url.startsWith("content:") && !url.startsWith("file:")
                ? session.api.abs(url) : url;
        dk.player.setMediaItem(MediaItem.fromUri(Uri.parse(src)));
        dk.player.prepare();
    }

    private void setSpeed(Deck dk, float speed, boolean keep) {
        // Changes under SPEED_STEP from the last applied speed are dropped, so tiny nudges do not
        // reissue parameters.
        if (!Float.isNaN(dk.speed) && Math.abs(speed - dk.speed) < SPEED_STEP && speed != 0) return;
        dk.speed = speed;
        // With keep, pitch stays at 1 while the speed changes. Without it, pitch follows speed.
        dk.player.setPlaybackParameters(
                new PlaybackParameters(speed, keep ? 1f : speed));
    }
}
