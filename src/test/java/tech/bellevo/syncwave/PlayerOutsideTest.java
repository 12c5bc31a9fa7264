/*
 * Tests the ways the room is reached from outside `RoomActivity`: the media session of
 * `PlaybackService`, the `FloatingPlayer` bubble added to the window manager, and `MiniPlayerBar`
 * in another activity. Each test hosts a room on the served backend and opens a `RoomSession` on
 * it. It then drives a control and waits until the session reports the room's new state. The
 * bubble test counts the views the shadowed `WindowManager` holds. `tearDown` hides the bubble so
 * a view left by one test cannot shift the counts of the next.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import stubs.backend.Backend;

/** The room outside its screen: the mini player, the floating bubble and the media session. */
@RunWith(RobolectricTestRunner.class)
public class PlayerOutsideTest {
    @Rule public final RoomTestKit.Served served = new RoomTestKit.Served();
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        backend = served.backend;
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * `FloatingPlayer` is used through static calls, so a bubble shown here would stay in the
     * window manager for the next test.
     */
    @After public void tearDown() {
        FloatingPlayer.hide();
    }

    @Test public void mediaSessionControlsTheRoom() throws Exception {
        String id = PlayerKit.hostRoom(ctx, backend, "one", "two");
        RoomSession s = RoomSession.open(ctx, id);
        // Transport commands are only meaningful once this phone is host, both songs are queued
        // and the sync clock is ready.
        waitFor(() -> s.isAdmin && s.queue().length() == 2 && s.clock.ready);
        PlaybackService svc = PlayerKit.service(ctx);
        // A null controller is passed; the test only needs the session object and its player.
        MediaSession session = svc.onGetSession(null);
        assertNotNull(session);
        Player p = session.getPlayer();
        // Next must be offered for the lock screen to show the button at all.
        assertTrue(p.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT));
        // The lock screen's play and next buttons act on the room, not on this phone's player.
        p.play();
        waitFor(() -> !s.isPaused());
        p.seekToNext();
        waitFor(() -> "two".equals(s.track().title));
        p.stop();
        waitFor(s::isPaused);
        assertFalse(s.isClosed());
    }

    @Test public void bubbleFloatsOnlyWithARoomAndThePermission() throws Exception {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        // The permission is granted, but with no room open, `show` adds nothing.
        ShadowSettings.setCanDrawOverlays(true);
        FloatingPlayer.show(ctx);
        assertEquals(0, views(wm).size());   // no room open

        String id = PlayerKit.hostRoom(ctx, backend, "one");
        RoomSession s = RoomSession.open(ctx, id);
        waitFor(() -> s.isAdmin && s.queue().length() == 1);
        // With a room open but the overlay permission withdrawn, `show` again adds nothing.
        ShadowSettings.setCanDrawOverlays(false);
        FloatingPlayer.show(ctx);
        assertEquals(0, views(wm).size());   // not allowed over other apps

        // The app going to the background with the room open floats the bubble; coming back hides it.
        ShadowSettings.setCanDrawOverlays(true);
        // A plain activity run through its lifecycle stands for the app; pausing and stopping it
        // is what sends the app to the background.
        org.robolectric.android.controller.ActivityController<Activity> home = Robolectric.buildActivity(Activity.class).setup();
        // Baseline count, taken after the activity is set up so its own window is already counted.
        int shown = views(wm).size();
        home.pause().stop();
        // Exactly one view more: the bubble.
        assertEquals(shown + 1, views(wm).size());
        home.start();
        // Starting the activity again removes the bubble, back to the baseline.
        assertEquals(shown, views(wm).size());
    }

    /**
     * Robolectric's `ShadowWindowManagerImpl` keeps the list of views added through the window
     * manager; this reads it.
     */
    private static java.util.List<android.view.View> views(WindowManager wm) {
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
    }

    @Test public void miniPlayerOpensTheLiveRoom() throws Exception {
        String id = PlayerKit.hostRoom(ctx, backend, "one");
        RoomSession s = RoomSession.open(ctx, id);
        waitFor(() -> s.isAdmin && s.queue().length() == 1 && s.clock.ready);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The bar is hosted by a plain activity, not by `RoomActivity`, as it would be on another
        // screen.
        MiniPlayerBar bar = new MiniPlayerBar(home);
        bar.build();
        // The bar's play tap starts the room itself, seen as the session leaving pause.
        bar.playTap();
        waitFor(() -> !s.isPaused());
        bar.expand();
        // Robolectric records started intents instead of launching them, so the intent from
        // `expand` can be inspected.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), next.getComponent().getClassName());
        // The room id travels in the "room" extra.
        assertEquals(id, next.getStringExtra("room"));
    }
}
