/*
 * Checks that pads on the DJ screen play on a 100 BPM grid, by recording the decks' output with
 * PadRecorder and reading the WAV it produces. The test sets the sampler to free follow at 100 BPM
 * and fires pad 0 of bank 0 twice, 1.7 s apart. It then checks a 44-byte stereo 48 kHz header
 * whose data size matches the file, and finds two onsets that must lie a whole number of beats
 * apart. tearDown also stops OboeEngine after closing the room.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Pads on the DJ screen land on the beat grid, and a pad recorded from the decks' output is a WAV. */
@RunWith(RobolectricTestRunner.class)
public class DjPadsTest {
    /**
     * This stays null if the test fails before building the screen, which is why tearDown checks
     * for null.
     */
    private ActivityController<DjActivity> screen;

    @After public void tearDown() {
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        RoomSession s = RoomSession.current();
        if (s != null) s.close();
        OboeEngine.stop();
    }

    @Test public void padsPlayOnTheBeatAndARecordedPadIsAWav() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DjTestKit.openRoom(ctx, "Pads");
        screen = Robolectric.buildActivity(DjActivity.class, new Intent(ctx, DjActivity.class)).setup();
        DjActivity dj = screen.get();
        // The fixed 100 BPM grid set here is what the beat length of 28800 frames in the onset
        // check is based on.
        SamplerSync.setFollow(dj, SamplerSync.FOLLOW_FREE);
        SamplerSync.setFreeBpm(dj, 100);
        // The screen joined the sampler to its engine, so pads go to the native mix.
        assertTrue(SamplerSync.ready());
        int pad = 0;
        assertEquals(0, DjSampler.mode(0, pad));

        PadRecorder rec = new PadRecorder(dj, PadRecorder.DECKS);
        rec.start();
        // The first tap fires at once and the second after 1700 ms. That is 2.83 beats of 600 ms,
        // so only a pad held to the grid lands a whole number of beats after the first.
        for (long gap : new long[] {0, 1700}) {
            // until is declared inside the loop so the lambda captures an effectively final value.
            long until = System.currentTimeMillis() + gap;
            waitFor(() -> System.currentTimeMillis() >= until);
            DjSampler.playPad(dj, 0, pad);
            // Waits until the engine reports that pad's voice playing before moving on.
            waitFor(() -> OboeEngine.samplerActive(SamplerSync.id(0, pad)));
        }
        // A 1200 ms tail lets the second hit reach the recording before it stops.
        long until = System.currentTimeMillis() + 1200;
        waitFor(() -> System.currentTimeMillis() >= until);
        // The message marks a null result as nothing heard in the output.
        File f = rec.stop();
        assertNotNull("the pads were heard in the output", f);

        byte[] b = Files.readAllBytes(f.toPath());
        // WAV header fields are little-endian, so the buffer is read that way.
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals("RIFF".getBytes(), Arrays.copyOfRange(b, 0, 4));
        assertArrayEquals("WAVEfmt ".getBytes(), Arrays.copyOfRange(b, 8, 16));
        assertEquals(2, h.getShort(22));
        assertEquals(48000, h.getInt(24));
        assertArrayEquals("data".getBytes(), Arrays.copyOfRange(b, 36, 40));
        assertEquals(b.length - 44, h.getInt(40));

        // Two onsets (a loud frame after 50 ms of quiet) a whole number of 100 BPM beats apart.
        long[] on = new long[2];
        int n = 0, quiet = 0;
        // Steps one stereo frame (4 bytes) at a time and reads only the left sample. A sample
        // above 800 counts as an onset only after at least 2400 quiet frames (50 ms at 48 kHz), so
        // the tail of one hit is never counted twice. on[] stores frame indices.
        for (int i = 44; i + 4 <= b.length && n < 2; i += 4) {
            if (Math.abs(h.getShort(i)) > 800) { if (quiet >= 2400) on[n++] = (i - 44) / 4; quiet = 0; }
            else quiet++;
        }
        assertEquals(2, n);
        // One beat at 100 BPM is 48000 × 60 / 100 = 28800 frames. For example, onsets at frames 0
        // and 86400 give 3.0 beats, and the tolerance of 48 frames is 1 ms.
        double beats = (on[1] - on[0]) / 28800.0;
        assertTrue("onsets " + Arrays.toString(on), beats >= 1 && Math.abs(beats - Math.rint(beats)) * 28800 < 48);
    }
}
