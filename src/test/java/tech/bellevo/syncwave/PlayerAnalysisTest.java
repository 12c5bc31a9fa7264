package tech.bellevo.syncwave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.app.Application;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Track analysis, waveform, equalizer filters and calibration timing on audio made here. The
 * decoder is a pass-through for raw 16-bit PCM, so the app's own decode loops read real samples.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerAnalysisTest.TimedExtractor.class)
public class PlayerAnalysisTest {
    static final int RATE = 22050;

    /** The stock extractor shadow reports every sample at time 0; this one reports its position. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        @Implementation protected long getSampleTime() {
            try {
                Field f = ShadowMediaExtractor.class.getDeclaredField("trackSampleReadPositions");
                f.setAccessible(true);
                return ((int[]) f.get(this))[0] / 2 * 1_000_000L / RATE;
            } catch (Exception e) { throw new RuntimeException(e); }
        }
    }

    @Before public void setUp() {
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    /** Registers mono PCM under path: 2 s of silence, then clicks at bpm with a quiet tone between. */
    static String track(String path, double bpm, double seconds) { return track(path, bpm, seconds, 2); }

    /** As above with lead seconds of silence; music entering after 6 s or more is a drop. */
    static String track(String path, double bpm, double seconds, int lead) {
        int n = (int) (seconds * RATE);
        ByteBuffer b = ByteBuffer.allocate(n * 2).order(ByteOrder.nativeOrder());
        int period = (int) Math.round(RATE * 60 / bpm);
        for (int i = 0; i < n; i++) {
            double v = 0;
            if (i >= lead * RATE) {
                int k = (i - lead * RATE) % period;
                v = 0.1 * Math.sin(2 * Math.PI * 220 * i / RATE) + (k < 400 ? 0.8 * Math.sin(2 * Math.PI * 1000 * k / RATE) : 0);
            }
            b.putShort((short) (v * 32767));
        }
        MediaFormat f = MediaFormat.createAudioFormat("audio/raw", RATE, 1);
        f.setLong(MediaFormat.KEY_DURATION, (long) (seconds * 1e6));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), f, b.array());
        return path;
    }

    @Test public void analysisFindsTempoAndTheMusicStart() throws Exception {
        TrackAnalysis.Result r = TrackAnalysis.forLibrary(track("/sdcard/Music/clicks.raw", 120, 30));
        assertNotNull(r);
        assertEquals(30, r.duration, 0.01);
        assertEquals(120, r.bpm, 2);
        // The first two seconds are silent, so the music starts near 2 s.
        assertEquals(2, r.musicStart, 0.3);
        // Saved and read back: the same result comes from the analysis folder.
        TrackAnalysis.Result again = TrackAnalysis.forLibrary("/sdcard/Music/clicks.raw");
        assertEquals(r.bpm, again.bpm, 0.01);
    }

    @Test public void libraryScanStoresTempoDropAndKeyPerSong() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(MusicLibrary.permission());
        Robolectric.setupContentProvider(PlayerLibraryTest.FakeMedia.class, "media");
        MusicLibrary.invalidate();
        List<MusicLibrary.Song> songs = MusicLibrary.songs(app, true);
        // The first song has no decodable audio; the second is 10 s of silence, then the beat.
        MusicLibrary.Song bad = songs.get(0), good = songs.get(1);
        track(good.uri.toString(), 120, 40, 10);
        BpmSync.ensure(app);   // as the DJ song picker does once the phone's songs are listed
        waitFor(() -> BpmSync.analysed(app, good) && BpmSync.done() == 2);

        TrackAnalysis.Result r = TrackAnalysis.forLibrary(good.uri.toString());
        assertEquals(120, BpmSync.bpm(app, good), 2);
        assertEquals(r.bpm, BpmSync.bpm(app, good), 0.01);
        assertEquals(10, BpmSync.drop(app, good), 0.5);
        assertEquals(r.drops[0], BpmSync.drop(app, good), 0.01);
        assertTrue(r.key >= 0);
        assertEquals(r.key, BpmSync.key(app, good));
        // The undecodable song is read without values and did not stop the pass.
        assertTrue(BpmSync.analysed(app, bad));
        assertEquals(0, BpmSync.bpm(app, bad), 0);
        assertEquals(-1, BpmSync.key(app, bad));
    }

    @Test public void waveformHasPeaksAfterTheSilence() {
        String path = track("/sdcard/Music/wave.raw", 100, 20);
        float[][] got = new float[1][];
        Waveform.load(path, 20, (p, bins) -> got[0] = bins);
        waitFor(() -> got[0] != null);
        int n = got[0].length;
        assertEquals(0, got[0][n / 20], 0.01);          // 1 s in: silence
        assertTrue(got[0][n / 2] > 0.05);                // 10 s in: the tone under the clicks
        assertArrayEquals(got[0], Waveform.get(path), 0);
    }

    @Test public void unreadableTrackGivesNoAnalysis() throws Exception {
        assertNull(TrackAnalysis.forLibrary("/sdcard/Music/missing.mp3"));
    }

    @Test public void equalizerFiltersShapeTheResponse() {
        double[] low = Biquad.lowpass(1000, 0.707, 48000);
        assertEquals(0, Biquad.responseDb(low, 50, 48000), 0.1);
        assertEquals(-3, Biquad.responseDb(low, 1000, 48000), 0.2);
        assertTrue(Biquad.responseDb(low, 8000, 48000) < -30);
        double[] peak = Biquad.peaking(2000, 1.0, 6, 48000);
        assertEquals(6, Biquad.responseDb(peak, 2000, 48000), 0.1);
        assertEquals(0, Biquad.responseDb(peak, 20, 48000), 0.2);
    }

    @Test public void calibrationFindsTheChirpInANoisyRecording() {
        float[] ref = Calib.chirp(48000);
        float[] rec = new float[48000];
        java.util.Random noise = new java.util.Random(7);
        for (int i = 0; i < rec.length; i++) rec[i] = (float) (noise.nextGaussian() * 0.05);
        for (int i = 0; i < ref.length; i++) rec[12000 + i] += 0.3f * ref[i];
        double[] hit = Calib.analyzeWindow(rec, 48000, ref);
        assertEquals(12000, hit[0], 1);
        assertTrue("snr " + hit[1], hit[1] > 6);
        // A window shorter than the chirp has nothing to search.
        assertNull(Calib.analyzeWindow(new float[100], 48000, ref));
    }
}
