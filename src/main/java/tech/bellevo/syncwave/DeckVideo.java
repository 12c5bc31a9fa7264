/*
 * Plays a track's video silently in a TextureView placed in the given holder, and keeps it in line
 * with a deck that makes the sound. set() loads and prepares a URL. follow() is called again and
 * again with the deck's position, play flag and rate. clear() and release() tear it down. The key
 * gates follow(), and the view is shown only once the player reports a rendered frame, so a video
 * that is loading or failing never shows an empty panel. A playback error clears everything, and
 * follow() then does nothing until set() is called again.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.util.Map;

/**
 * The video that plays on one deck, muted, following the deck's position,
 * play state and rate.
 */
final class DeckVideo {

    private final TextureView view;
    private final ExoPlayer player;
    /** Which track is loaded; null when nothing is. */
    private String key;
    /**
     * Uptime in ms of the last seek that follow() issued. It starts at 0, so the first drift
     * correction is never held back.
     */
    private long lastSeek;
    /**
     * Set by the first-frame callback and reset by clear() and set(); active() returns it.
     */
    private boolean frame;

    public DeckVideo(Context ctx, FrameLayout holder) {
        view = new TextureView(ctx);
        // Hidden until the first frame arrives.
        view.setVisibility(View.GONE);
        holder.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        player = new ExoPlayer.Builder(ctx.getApplicationContext()).build();
        // The video stays muted; the deck's sound comes from elsewhere.
        player.setVolume(0f);
        player.setVideoTextureView(view);
        player.addListener(new Player.Listener() {
            @Override public void onPlayerError(PlaybackException err) {
                // Log it and drop the video; the deck carries on without it.
                Log.w("sw-dj", "deck video failed: " + err.getErrorCodeName());
                clear();
            }
            @Override public void onRenderedFirstFrame() {
                frame = true;
                view.setVisibility(View.VISIBLE);
            }
        });
    }

    /** True once there's a frame to show. */
    public boolean active() { return frame; }

    /**
     * Returns to the unloaded state. Stopping puts the player back in idle, and with the null key
     * that makes follow() do nothing. Player errors here are swallowed so teardown always
     * finishes.
     */
    public void clear() {
        key = null;
        frame = false;
        view.setVisibility(View.GONE);
        try {
            player.stop();
            player.clearMediaItems();
        } catch (Throwable ignored) {}
    }

    /**
     * Keeps the video in step with the deck: play state, rate (clamped to
     * 0.5–2x) and position in seconds.
     */
    public void follow(double master, boolean play, float rate) {
        // Returns early before set(), after clear(), or after a playback error.
        if (key == null || player.getPlaybackState() == Player.STATE_IDLE) return;
        if (player.getPlayWhenReady() != play) player.setPlayWhenReady(play);

        // For example, a rate of 3.0 becomes 2.0 and a rate of 0.3 becomes 0.5.
        float bounded = Math.max(0.5f, Math.min(2f, rate));
        // The small tolerance stops float noise from rebuilding the playback parameters on every
        // call.
        if (Math.abs(player.getPlaybackParameters().speed - bounded) > 0.002f)
            player.setPlaybackParameters(new PlaybackParameters(bounded));

        // Converts the deck position from seconds to ms and floors negatives at 0, so 12.3456 s
        // gives 12346.
        long target = Math.max(0L, Math.round(master * 1000));
        long now = SystemClock.uptimeMillis();
        // Seek only when drifted far enough (looser while playing), and at
        // most once every 800 ms.
        boolean far = Math.abs(player.getCurrentPosition() - target) > (play ? 250 : 100);
        // Worked example with target 12346 while playing: a player at 12000 is 346 off, which is
        // over 250, so if more than 800 ms have passed since the last seek it jumps to 12466.
        // While paused, any gap over 100 seeks to exactly 12346.
        if (far && now - lastSeek > 800) {
            lastSeek = now;
            player.seekTo(target + (play ? 120 : 0)); // chase the moving head
        }
    }

    public String key() {
        return key;
    }

    public void release() {
        clear();
        try {
            player.release();
        } catch (Throwable ignored) {}
        // Detaches the view so the holder doesn't keep a surface whose player is gone.
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /** Loads a track's video from a URL, sending the given headers. */
    public void set(String trackKey, String url, java.util.Map<String, String> auth) {
        // Hiding the view and clearing the flag first means the old track's last frame is not
        // shown while the new one loads.
        this.key = trackKey;
        frame = false;
        view.setVisibility(View.GONE);

        // Follow redirects across protocols, with bounded timeouts.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);
        if (auth != null) {
            // Use the given User-Agent, and send every header with each request.
            String ua = auth.get("User-Agent");
            if (ua != null) http.setUserAgent(ua);
            // Every entry, the User-Agent included, is also sent as a header on each request.
            http.setDefaultRequestProperties(auth);
        }
        player.setMediaSource(new ProgressiveMediaSource.Factory(http)
                .createMediaSource(MediaItem.fromUri(Uri.parse(url))));
        player.prepare();
    }
}
