package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** The DJ screen on an offline room: two generated songs loaded, played, synced and crossfaded. */
@RunWith(RobolectricTestRunner.class)
public class DjScreenTest {
    private Context ctx;
    private RoomSession room;
    private ActivityController<DjActivity> screen;

    @Before public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        room = DjTestKit.openRoom(ctx, "DJ night");
    }

    private DjActivity open() {
        screen = Robolectric.buildActivity(DjActivity.class, new Intent(ctx, DjActivity.class)).setup();
        return screen.get();
    }

    @After public void tearDown() {
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        RoomSession s = RoomSession.current();
        if (s != null) s.close();
    }

    @Test public void loadPlaySyncAndCrossfadeTwoDecks() throws Exception {
        File a = DjTestKit.clicks(ctx, "alpha.wav", 120), b = DjTestKit.clicks(ctx, "beta.wav", 126);
        DjActivity dj = open();
        DjEngine e = dj.engine;
        assertSame(e, DjEngine.get());

        dj.loadDownloadToDeck(a, "Alpha", 0);
        dj.loadDownloadToDeck(b, "Beta", 1);
        assertEquals("Alpha", e.decks[0].track.title);
        assertEquals("Beta", e.decks[1].track.title);
        // Each deck's player holds its file.
        assertEquals(Uri.fromFile(b).toString(), e.decks[1].player.getCurrentMediaItem().localConfiguration.uri.toString());

        DjActivity.Deck.onPrimaryClick(dj.decks[0], null);
        assertTrue(e.decks[0].playing);
        assertEquals(0, DjActivity.state(room.roomId).live);

        // Deck B starts in step with deck A and follows its tempo.
        DjActivity.onSyncDeck(dj, 1, 0);
        assertTrue(e.decks[1].playing);
        assertTrue(e.decks[1].synced);
        assertEquals(0, e.decks[1].follow);

        // The B side key glides the crossfader over and puts deck B on air.
        DjActivity.onXfSideTap(dj, 1, null);
        waitFor(() -> e.xfPos >= 1f);
        assertEquals(1, DjActivity.state(room.roomId).live);

        screen.pause().stop().destroy();
        assertFalse(e.decks[0].playing);
        // The session history kept both songs in the order they went on air.
        List<DjSessions.Session> all = DjSessions.all(ctx);
        assertFalse(all.isEmpty());
        DjSessions.Session s = all.get(0);
        assertEquals(room.roomId, s.roomId);
        assertEquals(2, s.songs.size());
        assertEquals("Alpha", s.songs.get(0).title);
        assertEquals("Beta", s.songs.get(1).title);
        assertTrue(s.end > 0);
    }

    @Test public void aHandOnTheCrossfaderStopsTheAutoCrossfadeWhereItIs() throws Exception {
        DjActivity dj = open();
        DjEngine e = dj.engine;
        dj.loadDownloadToDeck(DjTestKit.clicks(ctx, "alpha.wav", 120), "Alpha", 0);
        dj.loadDownloadToDeck(DjTestKit.clicks(ctx, "beta.wav", 126), "Beta", 1);
        DjActivity.Deck.onPrimaryClick(dj.decks[0], null);
        ShadowChoreographer.setPaused(true);   // frames wait for the clock, so the crossfade stays under way
        DjActivity.startCross(dj, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dj.xfRunning);
        // The user takes the crossfader back: the mix stops there, deck A stays on air and playing.
        DjActivity.crossfadeByHand(dj, 0.2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(e.decks[0].playing);
        assertEquals(0, dj.live);
    }

    @Test public void loadingThePlayingSongAgainPausesItsPlayer() throws Exception {
        File a = DjTestKit.clicks(ctx, "alpha.wav", 120);
        DjActivity dj = open();
        DjEngine e = dj.engine;
        dj.loadDownloadToDeck(a, "Alpha", 0);
        DjActivity.Deck.onPrimaryClick(dj.decks[0], null);
        assertTrue(e.decks[0].player.getPlayWhenReady());
        // The same file again: the deck shows stopped and its player stops with it.
        dj.loadDownloadToDeck(a, "Alpha", 0);
        assertFalse(e.decks[0].playing);
        assertFalse(e.decks[0].player.getPlayWhenReady());
    }

    @Test public void reloopKeepsTheLoopItSeeksTo() throws Exception {
        File a = DjTestKit.clicks(ctx, "loop.wav", 120);
        DjActivity dj = open();
        DjEngine e = dj.engine;
        dj.loadDownloadToDeck(a, "Loop", 0);
        e.setBeatLoop(0, 4, 1.0, false);
        // Off, keeping its in and out points; reloop jumps back in and plays.
        e.toggleLoop(0);
        assertFalse(e.decks[0].loopOn);
        e.reloop(0);
        assertTrue(e.decks[0].loopOn);
        assertTrue(e.decks[0].playing);
        // A jump the user makes still ends the loop.
        e.seek(0, 6.0);
        assertFalse(e.decks[0].loopOn);
    }

    @Test public void theClockInsideALoopShowsThePlayheadHeard() throws Exception {
        DjActivity dj = open();
        dj.loadDownloadToDeck(DjTestKit.clicks(ctx, "loop.wav", 120), "Loop", 0);
        waitFor(() -> dj.engine.duration(0) > 0);
        dj.engine.seek(0, 3.2);
        // A one-beat loop at 1.0-1.5 s: the player reads 3.2 s, the playhead heard wraps to 1.2 s.
        dj.engine.setBeatLoop(0, 1, 1.0, false);
        DjActivity.updateClock(dj);
        String shown = dj.clock.getText().toString();
        assertTrue(shown, shown.startsWith("A 0:01 -0:06"));
    }

    @Test public void theScreenWearsTheDefaultSkin() throws Exception {
        DjActivity dj = open();
        assertEquals(DjSkin.DEFAULT, DjSkin.currentId(dj));
        DjSkin.Theme t = DjSkin.theme(dj);
        assertNotNull("the built-in neon-chrome skin names its colours", t);
        assertEquals(0xFF0B0D12, t.bg);
        // While the screen is open the skin's art is on; closing it turns skins off again.
        assertTrue(DjSkin.cur() != DjSkin.none());
        screen.pause().stop().destroy();
        assertSame(DjSkin.none(), DjSkin.cur());
    }

    @Test public void aRunWithoutSongsLeavesNoSession() {
        open();
        screen.pause().stop().destroy();
        for (DjSessions.Session s : DjSessions.all(ctx)) assertFalse(room.roomId.equals(s.roomId));
    }

    @Test public void withoutARoomTheScreenCloses() {
        room.close();
        DjActivity dj = open();
        assertTrue(dj.isFinishing());
        assertEquals(null, DjEngine.get());
    }
}
