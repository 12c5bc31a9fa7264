/*
 * Tests DjEngine's tempo rules by loading a 124 BPM click track onto deck A and driving
 * DjActivity's static tempo handlers, then reading the deck's fields. The deck is never started,
 * so each rate change applies at once instead of gliding. Holding the sync and manual flags up
 * against these rules shows that a tempo key ends sync, and that a reset returns to the home rate.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** DjEngine's tempo rules as the DJ screen's keys reach them. */
@RunWith(RobolectricTestRunner.class)
public class DjTempoTest {
    private ActivityController<DjActivity> screen;
    private DjActivity dj;

    @Before public void setUp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DjTestKit.openRoom(ctx, "Tempo");
        screen = Robolectric.buildActivity(DjActivity.class, new Intent(ctx, DjActivity.class)).setup();
        dj = screen.get();
        dj.loadDownloadToDeck(DjTestKit.clicks(ctx, "tempo.wav", 124), "Tempo", 0);
        assertEquals("Tempo", dj.engine.decks[0].track.title);
    }

    @After public void tearDown() {
        screen.pause().stop().destroy();
        RoomSession s = RoomSession.current();
        if (s != null) s.close();
    }

    @Test public void tempoKeysStopAtSixteenPercentAndEndTheSync() {
        DjEngine e = dj.engine;
        // Sync is set by hand so the test can see that a tempo key clears it.
        e.decks[0].synced = true;
        // 200 taps are far more than enough. The target stops at +16%, which is 1.16.
        for (int i = 0; i < 200; i++) DjActivity.onTempoPanelTap(dj, 0, null);
        assertEquals(1.16f, e.decks[0].target, 1e-6f);
        // A paused deck is not heard, so it jumps to the target instead of gliding.
        assertEquals(e.decks[0].target, e.decks[0].rate, 1e-6f);
        assertFalse(e.decks[0].synced);
        assertTrue(e.decks[0].manual);
        // This handler moves the other way, and 400 taps reach the −16% floor, which is 0.84.
        for (int i = 0; i < 400; i++) DjActivity.tempoPanelTap(dj, 0, null);
        assertEquals(0.84f, e.decks[0].target, 1e-6f);
    }

    @Test public void resetGoesBackToTheAutoTempoHome() {
        DjEngine e = dj.engine;
        // An argument of 3 sets the home rate to 1.03, that is +3%.
        DjActivity.applyAutoTempo2(dj, 3);
        assertEquals(1.03f, e.homeRate, 1e-6f);
        // One tap moves the deck off home, so the long press has something to reset. The long
        // press returns true when it is handled.
        DjActivity.onTempoPanelTap(dj, 0, null);
        assertTrue(DjActivity.Head.onTempoLongPress(dj, 0, null));
        assertEquals(1.03f, e.decks[0].target, 1e-6f);
        assertFalse(e.decks[0].manual);
        // With the home tempo switched off, home is the track's own tempo.
        DjActivity.onChooseXfTime(dj, false);
        assertEquals(1f, e.homeRate, 1e-6f);
    }
}
