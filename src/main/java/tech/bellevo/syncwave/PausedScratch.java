package tech.bellevo.syncwave;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Map;

// Decodes a window of the track around a paused position with a standalone MediaCodec
// and plays it through its own AudioTrack at a variable speed, so the paused track can
// be scratched without the main player.
final class PausedScratch {
    /**
     * Window start is clamped at 0, so near the track start the window holds less than 30s before
     * the target.
     */
    private static final int SIDE_SEC = 30;      // decode starts 30s before the target, holds 60s
    private static final int EDGE_SEC = 8;        // re-decode before the loaded edge

    private volatile short[] pcm;                 // interleaved stereo, frame-indexed
    private volatile int rate = 44100;
    private volatile int filled;                  // frames valid
    private volatile double startSec;             // track time of frame 0
    /**
     * Fractional frame offset from the window start, not track time; headSec() converts it back.
     */
    private volatile double headFrames;           // playhead inside pcm
    private volatile float target, gain = 1f;
    private volatile boolean running, reachedEnd; // reachedEnd = pcm extends to track end
    private volatile int job;                     // bumped to cancel an in-flight decode
    private String url;
    private double lastCenter = -1;               // previous requested center
    private long settledAt;                       // when the cursor stopped moving (ms)
    private Thread player;
    private volatile AudioTrack track;

    // Entry point for the player thread.
    public static void runPlayer(PausedScratch scratch) {
        scratch.play();
    }

    public boolean running() { return running; }

    // Ensure a window is decoded (or decoding) around the requested position. Spawns a
    // background decode when: no PCM yet, a new song, or the position is near the
    // loaded edge. Async — callers check ready(sec) before playing.
    public void prepare(String u, Map<String, String> headers, double want) {
        // While the scratch player runs, its window is never replaced.
        if (running || u == null) return;
        boolean sameSong = u.equals(url);
        if (!sameSong) { clear(); url = u; }
        // Re-decode when the target is within 8s of either edge of the 60s window. With startSec =
        // 90 that is want < 98 or want > 142. The low edge is ignored when the window starts at 0,
        // and the high edge once the decode reached the track end.
        boolean needFirst = pcm == null || (want < startSec + EDGE_SEC && startSec > 0)
                || (want > startSec + SIDE_SEC * 2 - EDGE_SEC && !reachedEnd);
        if (sameSong && !needFirst) { lastCenter = want; return; }
        // Require the requested center to hold for ~300ms before decoding.
        long now = SystemClock.uptimeMillis();
        // A jump of more than 0.5s restarts the 300ms wait; small jitter does not.
        if (Math.abs(want - lastCenter) > 0.5) { lastCenter = want; settledAt = now; return; }
        if (now - settledAt < 300) return;
        // The next spawn is held off until the center moves by more than 0.5s again.
        settledAt = now + 60000;   // don't re-spawn while this window is in use
        // Bumping job makes any earlier decode loop exit and stops it publishing.
        int cancelled = ++job;
        final double center = want;
        double start = Math.max(0, center - SIDE_SEC);
        Thread t = new Thread(() -> decode(cancelled, u, headers, start), "sw-scratch-audio");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private void decode(int cancelled, String u, Map<String, String> headers, double start) {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec c = null;
        try {
            if (u.startsWith("content:") && App.get() != null) {
                ex.setDataSource(App.get(), Uri.parse(u), null);
            } else {
                ex.setDataSource(u, headers);
            }
            int ti = -1; MediaFormat mf = null;
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { ti = i; mf = f; break; }
            }
            // A source with no audio track publishes nothing, so ready() stays false.
            if (ti < 0) return;
            ex.selectTrack(ti);
            int sr = mf.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? mf.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            int ch = mf.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? mf.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 2;
            c = MediaCodec.createDecoderByType(mf.getString(MediaFormat.KEY_MIME));
            c.configure(mf, null, null, 0);
            c.start();
            // Seeking lands on an earlier sync sample, so frames before start are decoded and then
            // skipped below.
            ex.seekTo((long) (start * 1_000_000.0), MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

            // At 44100 Hz this is 44100 * 2 * 60 = 5,292,000 shorts.
            short[] buf = new short[sr * 2 * SIDE_SEC * 2];   // capacity: 60s of stereo
            int outFrames = 0;
            boolean placed = false, inDone = false, outDone = false;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!outDone && cancelled == job && outFrames < buf.length / 2) {
                if (!inDone) {
                    int bi = c.dequeueInputBuffer(10_000);
                    if (bi >= 0) {
                        ByteBuffer ib = c.getInputBuffer(bi);
                        int n = ex.readSampleData(ib, 0);
                        // A negative read means the extractor is exhausted; the end-of-stream flag
                        // lets the codec drain its remaining output.
                        if (n < 0) { c.queueInputBuffer(bi, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inDone = true; }
                        else { c.queueInputBuffer(bi, 0, n, ex.getSampleTime(), 0); ex.advance(); }
                    }
                }
                int di = c.dequeueOutputBuffer(info, 10_000);
                if (di == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = c.getOutputFormat();
                    if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) ch = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE) && of.getInteger(MediaFormat.KEY_SAMPLE_RATE) != sr) {
                        // Rate changed mid-stream: restart at the new rate.
                        sr = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        buf = new short[sr * 2 * SIDE_SEC * 2];
                        outFrames = 0;
                    }
                } else if (di >= 0) {
                    if (info.size > 0) {
                        ByteBuffer ob = c.getOutputBuffer(di);
                        ob.position(info.offset); ob.limit(info.offset + info.size);
                        // Decoder output is read as 16-bit PCM in native byte order.
                        ShortBuffer sb = ob.slice().order(ByteOrder.nativeOrder()).asShortBuffer();
                        int n = sb.limit();
                        // Guards the frame step against a channel count of 0.
                        int C = Math.max(1, ch);
                        double bufStart = info.presentationTimeUs / 1_000_000.0;
                        // Mono is copied to both sides, and channels past the second are dropped.
                        for (int i = 0; i + C - 1 < n && outFrames < buf.length / 2; i += C) {
                            double t = bufStart + (i / C) / (double) sr;
                            if (t < start) continue;
                            int d = outFrames * 2;
                            buf[d] = sb.get(i);
                            buf[d + 1] = sb.get(i + (C > 1 ? 1 : 0));
                            outFrames++;
                        }
                        // The window is published only after more than one second of frames
                        // exists, and only if this job is current and nothing is playing.
                        if (!placed && outFrames > sr && cancelled == job && !running) {
                            // filled is reset before pcm is swapped, so ready() never pairs the
                            // new buffer with the old count.
                            filled = 0;
                            startSec = start;
                            rate = sr;
                            reachedEnd = false;
                            pcm = buf;
                            placed = true;
                        }
                        // filled keeps growing after publication, so playback can start before the
                        // decode finishes.
                        if (placed && cancelled == job) filled = outFrames;
                    }
                    c.releaseOutputBuffer(di, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outDone = true;
                }
            }
            // reachedEnd is set only on end of stream, not when the buffer merely filled up.
            if (placed && cancelled == job && outDone) reachedEnd = true;
        } catch (Throwable ignored) {
        } finally {
            if (c != null) { try { c.stop(); } catch (Exception ignored2) { } try { c.release(); } catch (Exception ignored2) { } }
            ex.release();
        }
    }

    // Does the decoded window cover the requested position (with playable room ahead)?
    public boolean ready(double sec) {
        short[] p = pcm;
        if (p == null || sec < startSec) return false;
        double off = sec - startSec;
        // The target must sit at least half a second of frames before the filled end. At 44100 Hz
        // with off = 10s, filled must exceed 463,050.
        return off * rate < filled - rate / 2; // at least ~0.5s ahead to play
    }

    public void speed(float s) { target = s; }
    public void level(float s) { gain = s; AudioTrack t = track; if (t != null) try { t.setVolume(s); } catch (Exception ignored) { } }

    public void start(double fromSec, float startGain) {
        if (running) return;
        // Converts track time to a frame index inside the current window.
        headFrames = (fromSec - startSec) * rate;
        // Playback starts stopped; speed() sets the motion.
        target = 0;
        gain = startGain;
        running = true;
        player = new Thread(new SwitchRunnable(this, 10), "sw-scratch-play");
        player.setPriority(Thread.MAX_PRIORITY);
        player.start();
    }

    // Stop and return the track position (-1 if it wasn't running).
    public double stop() {
        if (!running) return -1;
        running = false;
        // The wait is bounded at 150ms, so the thread may still be writing its last chunk when the
        // head is read.
        if (player != null) { try { player.join(150); } catch (InterruptedException ignored) { } }
        return headSec();
    }

    public double headSec() { return startSec + headFrames / rate; }

    public void clear() {
        stop();
        // Cancels any in-flight decode.
        job++;
        pcm = null;
        filled = 0;
        url = null;
        lastCenter = -1;
        reachedEnd = false;
    }

    private void play() {
        // Snapshot of the rate; the track and filter coefficients stay fixed for this run.
        int rate2 = rate;
        int min = AudioTrack.getMinBufferSize(rate2, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(rate2)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                    .setTransferMode(AudioTrack.MODE_STREAM).setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .setBufferSizeInBytes(min)
                    .setSessionId(AudioManager.AUDIO_SESSION_ID_GENERATE).build();
        } catch (Exception e) { running = false; return; }
        AudioTrack t = track;
        final int CHUNK = 256;            // ~6 ms of stereo at 44.1k per write
        short[] outBuf = new short[CHUNK * 2];
        double speed = 0;                 // smoothed playback rate
        double lockL = 0, lockR = 0;      // stylus lowpass state (first and second stages)
        double s1L = 0, s1R = 0;
        // At 44100 Hz, rate2 * 0.004 = 176.4 frames, so k is about 0.0057 per frame.
        double k = 1 - Math.exp(-1.0 / (rate2 * 0.004)), ka = 1.0 - k;  // ~4 ms smoothing
        double hd = headFrames;
        try {
            t.setVolume(gain);
            t.play();
            // Snapshot of the buffer; prepare() and decode() do not replace pcm while running.
            short[] p = pcm;
            while (running && p != null) {
                // The decode may still be growing the window while this plays.
                final double end = filled - 2.0;
                for (int f = 0; f < CHUNK; f++) {
                    // One-pole slew of the speed toward the target.
                    speed = k * target + ka * speed;
                    // Speed is in source frames per output frame, so 1.0 is normal pitch because
                    // the track runs at the window's rate.
                    hd += speed;
                    // Hitting either window edge halts the platter instead of wrapping.
                    if (hd < 0) { hd = 0; speed = 0; }
                    else if (hd > end) { hd = Math.max(0, end); speed = 0; }
                    int f0 = (int) hd;
                    double fr = hd - f0;
                    // Linear interpolation between frames; level scales with speed so a
                    // stopped record is silent.
                    double duck = Math.min(1.0, Math.abs(speed) * 5.0);
                    int i = f0 * 2;
                    double sL = (p[i] * (1 - fr) + p[i + 2] * fr) * duck;
                    double sR = (p[i + 1] * (1 - fr) + p[i + 3] * fr) * duck;
                    // Two cascaded one-pole lowpasses, their coefficient set by the speed.
                    double kst = ChannelRouter.stylusK(speed, rate2);
                    lockL += kst * (sL - lockL); lockR += kst * (sR - lockR);
                    s1L += kst * (lockL - s1L); s1R += kst * (lockR - s1R);
                    sL = s1L; sR = s1R;
                    outBuf[f * 2] = (short) Math.max(-32768, Math.min(32767, sL));
                    outBuf[f * 2 + 1] = (short) Math.max(-32768, Math.min(32767, sR));
                }
                // The head is published once per chunk for stop() and headSec().
                headFrames = hd;
                // The blocking stream write paces the loop to real time.
                t.write(outBuf, 0, CHUNK * 2);
            }
        } catch (Exception ignored) {
        } finally {
            // Cleared before release, so level() no longer calls setVolume on a released track.
            track = null;
            try { t.pause(); t.flush(); t.stop(); t.release(); } catch (Exception ignored2) { }
        }
    }
}
