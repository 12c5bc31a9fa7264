package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** The room's player panel: transport, repeat and shuffle for the host; mute for a listener. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPanelTest {
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() {
        RoomSession s = RoomSession.current();
        if (s != null) s.close();
        backend.stop();
    }

    @Test public void hostControlsThePlaybackOfTheRoom() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "one", "two", "three"), 3);
        PlayerPanel p = a.player;
        // The first upload may already have started the room; play makes sure it runs.
        if (a.s.isPaused()) p.playPauseAction(null);
        waitFor(() -> !a.s.isPaused());
        assertEquals("one", a.s.track().title);

        p.nextAction();
        waitFor(() -> "two".equals(a.s.track().title));

        p.repeatAction(null);
        waitFor(() -> "all".equals(a.s.playback().optString("repeat")));
        p.repeatAction(null);
        waitFor(() -> "one".equals(a.s.playback().optString("repeat")));

        p.shuffleAction(null);
        waitFor(() -> a.s.playback().optBoolean("shuffle"));

        p.playPauseAction(null);
        waitFor(() -> a.s.isPaused());
    }

    @Test public void aListenerPlayButtonOnlyMutesThisPhone() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "one"), 1);
        boolean paused = a.s.isPaused();
        a.s.isAdmin = false;
        assertFalse(a.s.muted);
        a.player.muteAction(null);
        assertTrue(a.s.muted);
        // The room itself is untouched: nothing was sent to it.
        assertEquals(paused, a.s.isPaused());
    }
}
