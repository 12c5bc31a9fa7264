/*
 * Checks DjRecorder's WAV output in two ways: WavSink on its own, fed known PCM, and a full
 * recording from the native output tap when OboeEngine is loaded. A third test accepts both
 * results of starting an AAC recording: either it starts, in which case the engine must be
 * available, or it throws an IllegalStateException that tells the user to play a deck first.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mix recorder's WAV file, and what happens when the mixer output isn't there. */
@RunWith(RobolectricTestRunner.class)
public class DjRecordingTest {
    @Test public void wavSinkWritesARiffHeaderWithTheFinalSizes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File f = new File(ctx.getCacheDir(), "mix.wav");
        DjRecorder.WavSink sink = new DjRecorder.WavSink(f, 48000);
        // 480 stereo frames interleaved make 960 shorts. Sample i holds i × 31, so the first
        // right-channel sample is 31, which is read back at offset 46.
        short[] pcm = new short[2 * 480];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (i * 31);
        sink.write(pcm, 480);
        // Two writes give 960 frames, or 3840 data bytes, and the header must add them up across
        // calls.
        sink.write(pcm, 480);
        // Only after close do the header's size fields hold their final values: 36 + data at
        // offset 4, and data at offset 40.
        sink.close();
        byte[] b = Files.readAllBytes(f.toPath());
        assertEquals(44 + 960 * 4, b.length);
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals("RIFF".getBytes(), Arrays.copyOfRange(b, 0, 4));
        assertEquals(36 + 960 * 4, h.getInt(4));
        assertArrayEquals("WAVEfmt ".getBytes(), Arrays.copyOfRange(b, 8, 16));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));
        assertEquals(2, h.getShort(22));
        assertEquals(48000, h.getInt(24));
        // Byte rate is 48000 frames × 2 channels × 2 bytes.
        assertEquals(48000 * 4, h.getInt(28));
        assertArrayEquals("data".getBytes(), Arrays.copyOfRange(b, 36, 40));
        assertEquals(960 * 4, h.getInt(40));
        assertEquals(31, h.getShort(46));
    }

    @Test public void recordingWithoutTheMixerOutputSaysWhy() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DjRecorder r = new DjRecorder(ctx, DjRecorder.AAC);
        // Which branch runs depends on whether the native engine can be loaded here.
        try {
            r.start();
            // With the native engine present a recording starts; nothing else to check here.
            assertTrue(OboeEngine.available());
            r.stop();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("play a deck first"));
        }
    }

    /** Runs only where the native audio library (or its stand-in in stubs/oboe) is on java.library.path. */
    @Test public void aMixFromTheOutputTapIsSavedAsATimestampedWav() throws Exception {
        // Assume skips the test instead of failing it when the engine cannot load.
        Assume.assumeTrue(OboeEngine.available());
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(OboeEngine.start(48000, 2));
        DjRecorder r = new DjRecorder(ctx, DjRecorder.WAV);
        r.start();
        // 300 ms at 48 kHz is 14400 frames, and the check below only asks for more than 4800
        // frames (100 ms).
        Thread.sleep(300);
        File f = r.stop();
        OboeEngine.stop();
        // The name is "mix-", eight digits, "-", six digits, then ".wav".
        assertTrue(f.getName().matches("mix-\\d{8}-\\d{6}\\.wav"));
        byte[] b = Files.readAllBytes(f.toPath());
        assertArrayEquals("RIFF".getBytes(), Arrays.copyOfRange(b, 0, 4));
        assertEquals(b.length - 44, ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(40));
        assertTrue(b.length > 44 + 4800 * 4);
    }
}
