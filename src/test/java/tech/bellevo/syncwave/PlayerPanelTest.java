package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** The room's player panel: transport, repeat, shuffle and skip for the host; mute for a listener. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPanelTest {
    @Rule public final RoomTestKit.Served served = new RoomTestKit.Served();
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        backend = served.backend;
        ctx = RuntimeEnvironment.getApplication();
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

    /** Forty seconds of silence, 16-bit mono 8000 Hz WAV: long enough that the room stays on a song. */
    private static byte[] longWav() {
        int n = 8000 * 40;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVE".getBytes()).put("fmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        return b.array();
    }

    /** The Skip button as the panel shows it now (a rebuilt screen makes new views). */
    private static View skip(RoomActivity a) { return RoomTestKit.findText(a.player.root, "Skip"); }

    private static SeekWaveView wave(View v) {
        if (v instanceof SeekWaveView w) return w;
        if (v instanceof android.view.ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) { SeekWaveView w = wave(g.getChildAt(i)); if (w != null) return w; }
        return null;
    }

    @Test public void hostSkipsTheSongUpNextAndSeeksOnTheWave() throws Exception {
        String id = PlayerKit.hostRoom(ctx, backend);
        Api api = new Api(backend.url(), Prefs.deviceId(ctx), "Host");
        api.setAdminToken(Prefs.adminToken(ctx, id));
        byte[] wav = longWav();
        for (String n : new String[]{"one", "two", "three"}) api.upload(id, new ByteArrayInputStream(wav), wav.length, n + ".wav", "mode=end");
        // The first upload started the room; the panel names "two" as up next, with Skip beside it.
        RoomActivity a = PlayerKit.open(ctx, id, 3);
        waitFor(() -> !a.s.isPaused() && RoomTestKit.findText(a.player.root, "Up next: two") != null);
        assertEquals(View.VISIBLE, skip(a).getVisibility());
        skip(a).performClick();
        waitFor(() -> a.s.queue().length() == 2);
        assertFalse(a.s.queue().toString().contains("\"two\""));
        assertEquals("one", a.s.track().title);
        // Letting go of the waveform halfway moves the room to the middle of the 40 s song.
        SeekWaveView w = wave(a.player.root);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            w.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, w.getWidth() / 2f, 1, 0));
        PlayerKit.waitLong(() -> Math.abs(a.s.position() - 20) < 2, 5000);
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
