/*
 * Computes and caches a coarse loudness envelope of an audio file. load filters requests, marks
 * the path busy and hands decoding to a single background thread; decodeInBackground runs decode,
 * clears the busy mark, stores the result in the LRU cache and posts the Ready callback to the
 * main looper. get only reads the cache and never starts work. The busy set makes load skip a path
 * that is already queued for decoding.
 */
package tech.bellevo.syncwave;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A track's amplitude envelope: BINS peak bins decoded with MediaCodec,
 *  normalized to the loudest bin and cached in memory. */
final class Waveform {

    /**
     * Each bin covers durUs divided by BINS of the track, e.g. 1.5 s per bin for a 240 s track.
     */
    static final int BINS = 160;
    /**
     * LruCache counts each entry as size 1 by default, so at most 8 paths are kept and the least
     * recently used one is evicted on the ninth.
     */
    private static final LruCache<String, float[]> cache = new LruCache<>(8);
    /**
     * Paths queued or decoding; guarded by synchronizing on the set because load and the worker
     * thread both change it.
     */
    private static final Set<String> busy = new HashSet<>();
    /**
     * One worker thread, so decodes run one at a time in submission order.
     */
    private static final ExecutorService io =
            Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(
            Looper.getMainLooper());

    private Waveform() {}

    public static float[] get(String path) { return cache.get(path); }

    public interface Ready { void ready(String path, float[] bins); }

    /** Decode off the main thread and deliver on the main thread; nothing
     *  is delivered for a path that is already cached. */
    public static void load(final String path, double durationSec, final Ready ready) {
        // no path, already cached, or too long: skip
        if (path == null || cache.get(path) != null || durationSec > 1200) return;
        // add returns false for a path already present, so a repeated request is dropped and its
        // Ready is never called.
        synchronized (busy) { if (!busy.add(path)) return; } // already decoding
        io.execute(() -> decodeInBackground(path, ready));
    }

    static void decodeInBackground(String path, Ready ready) {
        // Any Throwable from extraction or decoding leaves b null, so nothing is cached or
        // delivered.
        float[] b = null; try { b = decode(path); } catch (Throwable ignored) {}
        // Cleared on failure too, so a later load can retry the same path.
        synchronized (busy) { busy.remove(path); }
        if (b != null) {
            final float[] bins = b;
            cache.put(path, bins);
            // The callback runs on the main thread and receives the same array that was cached.
            main.post(() -> notifyReady(ready, path, bins));
        }
    }

    static void notifyReady(Ready ready, String path, float[] bins) { ready.ready(path, bins); }

    /** Decode an audio file into BINS peak bins, or null when it has no
     *  readable audio track, no duration or only silence. */
    private static float[] decode(String path) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec codec = null;
        try {
            ex.setDataSource(path);
            int track = -1; MediaFormat fmt = null;
            // Takes the first track whose MIME type starts with audio/; other tracks are ignored.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    track = i; fmt = f; break;
                }
            }
            if (track < 0) return null;
            ex.selectTrack(track);
            // Duration is needed to map presentation times to bins, so a file without it is
            // rejected.
            long durUs = fmt.containsKey(MediaFormat.KEY_DURATION)
                    ? fmt.getLong(MediaFormat.KEY_DURATION) : 0L;
            if (durUs <= 0) return null;
            codec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            codec.configure(fmt, null, null, 0);
            codec.start();

            float[] bins = new float[BINS];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false, outputDone = false;
            // Wall-clock cap: after 60 s the loop stops and the bins filled so far are still
            // normalized and returned.
            long deadline = System.currentTimeMillis() + 60_000; // decode time cap
            while (!outputDone && System.currentTimeMillis() < deadline) {
                if (!inputDone) {
                    // Waits up to 10 ms (10,000 µs) for a free input buffer; a negative index
                    // means none was ready this round.
                    int i = codec.dequeueInputBuffer(10_000);
                    if (i >= 0) {
                        ByteBuffer in = codec.getInputBuffer(i);
                        // A negative size means no samples remain; an empty buffer flagged
                        // END_OF_STREAM then tells the codec to flush.
                        int n = ex.readSampleData(in, 0);
                        if (n < 0) {
                            codec.queueInputBuffer(i, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The sample timestamp travels through the decoder to the output's
                            // presentationTimeUs, which picks the bin below.
                            codec.queueInputBuffer(i, 0, n, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                // Output is polled every round, also after input ends, until the codec emits its
                // END_OF_STREAM buffer; negative status codes are skipped.
                int o = codec.dequeueOutputBuffer(info, 10_000);
                if (o >= 0) {
                    if (info.size > 0) {
                        ByteBuffer out = codec.getOutputBuffer(o);
                        ((Buffer) out).position(info.offset);
                        ((Buffer) out).limit(info.offset + info.size);
                        // Limits the view to the valid decoded bytes and reads them as 16-bit
                        // samples in native byte order.
                        ShortBuffer s = out.slice()
                                .order(ByteOrder.nativeOrder()).asShortBuffer();
                        // Bin from the buffer's start time: durUs 240,000,000 and a buffer at
                        // 90,000,000 give 90e6*160/240e6 = 60; times at or past the end clamp to
                        // 159.
                        int bin = (int) Math.min(BINS - 1,
                                info.presentationTimeUs * BINS / durUs);
                        // Starts from the bin's stored value so several buffers landing in one bin
                        // keep the largest peak.
                        float peak = bins[bin];
                        // Every 8th sample is enough for a peak envelope.
                        for (int i2 = 0; i2 < s.limit(); i2 += 8) {
                            // Absolute value over 32768 gives 0..1, with -32768 mapping exactly to
                            // 1.
                            peak = Math.max(peak, Math.abs(s.get(i2)) / 32768f);
                        }
                        bins[bin] = peak;
                    }
                    // Every dequeued buffer, empty or not, goes back to the codec so it does not
                    // run out of output buffers.
                    codec.releaseOutputBuffer(o, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        outputDone = true;
                }
            }
            float max = 0; for (float b : bins) max = Math.max(max, b);
            // All-zero bins mean silence or no decoded output; returning null also avoids dividing
            // by zero below.
            if (max <= 0) return null;
            // Scales so the loudest bin becomes 1.0, e.g. peaks 0.2 and 0.5 become 0.4 and 1.0.
            for (int k = 0; k < BINS; k++) bins[k] /= max;
            return bins;
        } finally {
            // codec stays null if decode returns before creating it; each step catches its own
            // exception so release still runs after a failed stop.
            if (codec != null) {
                try { codec.stop(); } catch (Exception ignored) {}
                try { codec.release(); } catch (Exception ignored) {}
            }
            // The extractor is released on every exit, including the early null returns.
            ex.release();
        }
    }
}
