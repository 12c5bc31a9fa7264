/*
 * Builds a 120 BPM BeatLearner.Pattern with a kick on step 0 and a hat on step 2, writes it with
 * writeMidi, and reads the file back. The bytes are checked at fixed offsets against the standard
 * MIDI file layout: header chunk, track chunk header and length, tempo event, first note-on and
 * end-of-track. It also checks that PART_NAMES is indexed by the part constants.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A learned beat exported as a standard MIDI file. */
@RunWith(RobolectricTestRunner.class)
public class DjBeatMidiTest {
    @Test public void writeMidiWritesHeaderTempoNotesAndEnd() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        BeatLearner.Pattern p = new BeatLearner.Pattern();
        p.bpm = 120;
        p.hit[BeatLearner.KICK][0] = true;
        p.vel[BeatLearner.KICK][0] = 1f;
        p.hit[BeatLearner.HAT][2] = true;
        p.vel[BeatLearner.HAT][2] = 0.5f;
        File f = new File(ctx.getCacheDir(), "beat.mid");
        BeatLearner.writeMidi(f, p, 1);
        byte[] b = Files.readAllBytes(f.toPath());
        // ByteBuffer reads big-endian by default, the byte order MIDI files use, so getInt and
        // getShort read the fields directly.
        ByteBuffer h = ByteBuffer.wrap(b);
        assertArrayEquals("MThd".getBytes(), Arrays.copyOfRange(b, 0, 4));
        assertEquals(6, h.getInt(4));
        assertEquals(0, h.getShort(8));   // format 0: one track
        assertEquals(1, h.getShort(10));  // track count
        assertEquals(96, h.getShort(12)); // 24 ticks per sixteenth
        assertArrayEquals("MTrk".getBytes(), Arrays.copyOfRange(b, 14, 18));
        // The track length counts only the data after the 22 bytes before it: the 14-byte header
        // chunk, the 4-byte MTrk tag and the 4-byte length itself.
        assertEquals(b.length - 22, h.getInt(18));
        // Tempo meta event: 500000 microseconds per quarter at 120 BPM.
        assertArrayEquals(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20}, Arrays.copyOfRange(b, 22, 29));
        // The first note: kick (36) on at tick 0 on the drum channel, full velocity.
        int notes = 22 + 7 + 8;
        // With the kick on step 0 its delta time is 0, and velocity 1f is written as 127.
        assertArrayEquals(new byte[]{0, (byte) 0x99, 36, 127}, Arrays.copyOfRange(b, notes, notes + 4));
        // The file must end with the end-of-track meta event FF 2F 00.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x2F, 0}, Arrays.copyOfRange(b, b.length - 3, b.length));
        assertEquals("Hat", BeatLearner.PART_NAMES[BeatLearner.HAT]);
    }
}
