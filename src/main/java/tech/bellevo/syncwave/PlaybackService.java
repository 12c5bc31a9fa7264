package tech.bellevo.syncwave;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

// Exposes the room's single player from PlayerHolder through one MediaSession, for the
// lock screen and the notification. Media buttons are routed through RoomSession's
// user* methods.
public final class PlaybackService extends MediaSessionService {

    private MediaSession session;

    /** Start the service. */
    public static void start(Context c) {
        // The application context keeps the service start from holding an activity.
        Context app = c.getApplicationContext();
        try {
            app.startService(new Intent(app, PlaybackService.class));
        } catch (IllegalStateException ignored) {
            // Background starts can be refused.
        }
    }

    /** Stop the service. */
    public static void stop(Context c) {
        Context app = c.getApplicationContext();
        app.stopService(new Intent(app, PlaybackService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Tapping the notification / lock screen opens back into the room.
        Intent open = new Intent(this, RoomActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The session wraps the player current at creation; later swaps go through followDeck.
        session = new MediaSession.Builder(this, new RoomPlayer(PlayerHolder.get(this).player))
                .setSessionActivity(contentIntent)
                .build();
        // Re-wrap whenever the backing player is swapped.
        PlayerHolder.get(this).onSwap(followDeck);
    }

    /** Re-applies what can change while the service runs: the deck the session wraps. */
    static void applyDynamicFlags(PlaybackService svc) { svc.swapPlayer(); }

    /** The backing player was swapped — re-point the session at the new one. */
    private void swapPlayer() {
        MediaSession s = session;
        if (s != null) s.setPlayer(new RoomPlayer(PlayerHolder.get(this).player));
    }

    /**
     * One fixed instance, so offSwap() removes the same reference onSwap() registered. Field
     * initializers run before onCreate(), so it is non-null there.
     */
    private final Runnable followDeck = this::swapPlayer;

    @Override
    public void onDestroy() {
        // Unregistered before release, so a late swap cannot call setPlayer on a released session.
        PlayerHolder.get(this).offSwap(followDeck);
        session.release();
        session = null;
        super.onDestroy();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return session;
    }

    // When the app is swiped out of Recents and no room is still open, stop the
    // service with the task.
    @Override
    public void onTaskRemoved(Intent fromTask) {
        RoomSession s = RoomSession.current();
        // While a room is still open, the service keeps running without the task.
        if (s == null || s.isClosed()) stopSelf();
    }

    // Keep the notification in the foreground while a room is open, not only during
    // playback.
    @Override
    public void onUpdateNotification(MediaSession s, boolean startInForegroundRequired) {
        RoomSession room = RoomSession.current();
        // Forcing the foreground flag keeps the notification pinned while paused in an open room.
        super.onUpdateNotification(s, startInForegroundRequired
                || (room != null && !room.isClosed()));
    }

    /**
     * Wraps the room's single player. Transport commands go through RoomSession's user*
     * methods; everything else forwards to the inner player.
     */
    public static final class RoomPlayer extends ForwardingPlayer {

        public RoomPlayer(Player inner) { super(inner); }

        /**
         * Null when no room exists; every transport command is then dropped.
         */
        private static RoomSession rs() { return RoomSession.current(); }

        @Override
        public Player.Commands getAvailableCommands() {
            // These commands are advertised even when the inner player lacks them, so controllers
            // still show play, seek and skip buttons for the room.
            return super.getAvailableCommands().buildUpon().addAll(
                    COMMAND_PLAY_PAUSE,
                    COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM,
                    COMMAND_SEEK_TO_NEXT,
                    COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
                    COMMAND_SEEK_TO_PREVIOUS,
                    COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
                    COMMAND_SEEK_FORWARD,
                    COMMAND_SEEK_BACK).build();
        }

        // Answer from the full advertised set.
        @Override public boolean isCommandAvailable(int command) {
            // Must agree with getAvailableCommands(), or the session would treat the added
            // commands as unavailable.
            return getAvailableCommands().contains(command);
        }

        // ---- Transport → room ----------------------------------------------
        @Override public void play()  { RoomSession r = rs(); if (r != null) r.userPlay(); }
        @Override public void pause() { RoomSession r = rs(); if (r != null) r.userPause(); }
        /**
         * Stop never tears down the room; it only pauses.
         */
        @Override public void stop()  { pause(); }   // stop acts as pause

        @Override public void setPlayWhenReady(boolean playWhenReady) {
            if (playWhenReady) play(); else pause();
        }

        @Override public void seekTo(long positionMs) {
            RoomSession r = rs(); if (r != null) r.userSeek(positionMs / 1000.0);
        }
        /**
         * The item index is ignored; the seek stays within the current item.
         */
        @Override public void seekTo(int mediaItemIndex, long positionMs) { seekTo(positionMs); }

        /**
         * Forward and back step by a fixed 10 seconds.
         */
        @Override public void seekForward() { RoomSession r = rs(); if (r != null) r.userSeekBy(+10.0); }
        @Override public void seekBack()    { RoomSession r = rs(); if (r != null) r.userSeekBy(-10.0); }

        // Skip → next/previous in the queue.
        @Override public void seekToNext()              { RoomSession r = rs(); if (r != null) r.userNext(); }
        @Override public void seekToNextMediaItem()     { seekToNext(); }
        @Override public void seekToPrevious()          { RoomSession r = rs(); if (r != null) r.userPrev(); }
        @Override public void seekToPreviousMediaItem() { seekToPrevious(); }
    }
}
