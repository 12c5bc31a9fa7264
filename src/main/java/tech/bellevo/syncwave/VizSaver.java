package tech.bellevo.syncwave;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;

/** Full-screen visualizer shown after IDLE_MS without input while music
 *  plays. Left/right keys and swipes switch presets, other non-media keys
 *  and taps dismiss it. Presets rotate every NEXT_PRESET_MS unless the
 *  session picked one. YouTube tracks only count as music when they play
 *  as audio. */
final class VizSaver {

    /**
     * Input-free time, measured against lastInput on the uptime clock, before the visualizer may
     * appear; only idleMs() reads it.
     */
    private static final long IDLE_MS = 30_000;
    private static final long NEXT_PRESET_MS = 40_000;
    private static long idleMs() { return IDLE_MS; }

    private final FrameLayout root;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VizPresetView view;
    private long lastInput = SystemClock.uptimeMillis();
    /**
     * Starts at a random value in 0..45, the same range that setStyle wraps into.
     */
    private int style = (int) (Math.random() * 46);
    private boolean running;
    private float downX;
    private boolean ownGesture;

    /**
     * Polls once a second while running and reposts itself each time; stop() is the only thing
     * that ends the chain.
     */
    private final Runnable check = new Runnable() {
        @Override public void run() {
            if (!running) return;
            // Drop a view whose host layout has been detached.
            if (view != null && view.getParent() == null) view = null;
            // Showing needs both conditions: the idle time has passed and musicPlaying() is true.
            if (!showing() && SystemClock.uptimeMillis() - lastInput >= idleMs()
                    && musicPlaying()) show();
            // Music stopping ends the show.
            else if (showing() && !musicPlaying()) hide();
            handler.postDelayed(this, 1000);
        }
    };

    private final Runnable nextPreset = new Runnable() {
        @Override public void run() {
            if (!showing()) return;
            // Skips ahead by 1 to 5 presets and wraps. For example, 44 + 3 = 47 becomes 1.
            setStyle(style + 1 + (int) (Math.random() * 5));
            handler.postDelayed(this, NEXT_PRESET_MS);
        }
    };

    public VizSaver(FrameLayout root) { this.root = root; }

    public boolean showing() { return view != null; }

    public void start() {
        // Without this guard a second start() would post check twice, and the poll would run twice
        // as often.
        if (running) return;
        running = true;
        lastInput = SystemClock.uptimeMillis();
        handler.post(check);
    }

    public void stop() {
        running = false;
        // Clears check, nextPreset and any other pending messages on this handler before hiding.
        handler.removeCallbacksAndMessages(null);
        hide();
    }

    /** Any key input. Returns true when consumed (while showing, arrows
     *  browse presets instead of leaving). */
    public boolean onKey(KeyEvent e) {
        // Every key resets the idle timer, even while hidden and even for media keys.
        lastInput = SystemClock.uptimeMillis();
        if (!showing()) return false;
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            int k = e.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_LEFT) { setStyle(style - 1); restartRotation(); }
            else if (k == KeyEvent.KEYCODE_DPAD_RIGHT) { setStyle(style + 1); restartRotation(); }
            else if (!isMediaKey(k)) hide();
        }
        // Media and volume keys return false even while showing. All other keys, both down and up,
        // are consumed while showing.
        return !isMediaKey(e.getKeyCode()); // media and volume keys always pass through
    }

    /** DOWN starts tracking; a swipe rotates presets, a tap just leaves.
     *  Consumes everything while showing so taps can't steer the music. */
    public boolean onTouch(MotionEvent e) {
        lastInput = SystemClock.uptimeMillis();
        // Clearing this means an UP from a gesture that began before the visualizer appeared is
        // neither a swipe nor a tap.
        if (!showing()) { ownGesture = false; return false; }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = e.getX();
                ownGesture = true;
                break;
            case MotionEvent.ACTION_UP:
                if (ownGesture) {
                    float dx = e.getX() - downX;
                    // The swipe threshold is 60dp. At density 2.0 that is 120 px.
                    float thr = 60 * root.getResources().getDisplayMetrics().density;
                    if (Math.abs(dx) > thr) {
                        // Swiping left (dx < 0) moves forward one preset, and swiping right moves
                        // back one.
                        setStyle(style + (dx < 0 ? 1 : -1));
                        restartRotation();
                    } else {
                        hide();
                    }
                }
                break;
        }
        // Every action while showing is consumed, including MOVE and multi-touch events.
        return true;
    }

    private boolean musicPlaying() {
        RoomSession r = RoomSession.current();
        // With no session, or a closed or paused one, music does not count as playing.
        if (r == null || r.isClosed() || r.isPaused()) return false;
        JSONObject p = r.playback();
        Track t = p == null ? null : Track.of(p.optJSONObject("track"));
        if (t == null) return false;
        // YouTube tracks only count when they play as audio.
        return !(t.isYouTube() && !YtPrep.audioMode(r.ctx)
                && !YtPrep.playsAsAudio(r.ctx, t));
    }

    private void show() {
        // A preset picked in the session's playback overrides the local style.
        int picked = pickedPreset();
        // A picked preset replaces the local style only at show time.
        if (picked >= 0) style = picked;
        view = new VizPresetView(root.getContext());
        view.setStyle(style);
        view.setAlpha(0f);
        view.setClickable(true); // swallow stray taps
        view.setKeepScreenOn(true); // the art owns the screen; don't doze
        // -1 is MATCH_PARENT in both directions, so the view covers the host.
        host().addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.animate().alpha(1f).setDuration(900).start();
        // A picked preset stays put. Only an arrow key or swipe starts rotation later.
        if (picked < 0) restartRotation(); // a picked preset doesn't rotate
    }

    /** The preset picked in the session's playback.viz when
     *  playback.view is "viz"; -1 otherwise. */
    private static int pickedPreset() {
        RoomSession r = RoomSession.current();
        JSONObject p = r == null ? null : r.playback();
        if (p == null || !"viz".equals(p.optString("view"))) return -1;
        return VizPresetView.index(p.optString("viz"));
    }

    private void hide() {
        handler.removeCallbacks(nextPreset);
        // view is cleared at once, so showing() is false during the 250 ms fade. The view is
        // removed when the fade ends.
        final View v = view;
        view = null;
        if (v != null) v.animate().alpha(0f).setDuration(250)
                .withEndAction(() -> removeFromParent(v)).start();
    }

    private FrameLayout host() {
        // Float above the whole window when its root view is a FrameLayout.
        View above = root.getRootView();
        // Otherwise it falls back to the layout passed to the constructor.
        return above instanceof FrameLayout ? (FrameLayout) above : root;
    }

    static void removeFromParent(View v) {
        // The parent may already be gone if the host was detached during the fade.
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    private void setStyle(int s) {
        // The double modulo keeps negative values in range. For example, -1 becomes 45 and 46
        // becomes 0.
        style = ((s % 46) + 46) % 46;
        if (view != null) view.setStyle(style);
    }

    /** Restarts the automatic preset rotation timer. */
    private void restartRotation() {
        // Removing first keeps at most one rotation pending.
        handler.removeCallbacks(nextPreset);
        handler.postDelayed(nextPreset, NEXT_PRESET_MS);
    }

    private static boolean isMediaKey(int k) {
        return k == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || k == KeyEvent.KEYCODE_MEDIA_PLAY
                || k == KeyEvent.KEYCODE_MEDIA_PAUSE
                || k == KeyEvent.KEYCODE_MEDIA_NEXT
                || k == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || k == KeyEvent.KEYCODE_VOLUME_UP
                || k == KeyEvent.KEYCODE_VOLUME_DOWN
                || k == KeyEvent.KEYCODE_VOLUME_MUTE;
    }
}
