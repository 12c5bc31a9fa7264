package tech.bellevo.syncwave;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records the DJ mixer's output to a file in the SyncWave music folder. Tapped off the
 * mix bus via {@link OboeEngine#recStart()}; a background thread drains it and encodes
 * live.
 *
 * <p>Two formats: WAV (the default — PCM16 stereo) and AAC in an MP4 container.
 */
final class DjRecorder {
    /** Recording formats accepted by the constructor. */
    static final String WAV = "wav", AAC = ".m4a";

    private final Context ctx;
    private final String format;
    private volatile boolean running;
    private Thread worker;
    private volatile long frames;
    private int rate;
    private File out;
    private Exception failed;

    public DjRecorder(Context ctx, String format) {
        this.ctx = ctx.getApplicationContext();
        // Anything we don't recognize quietly records lossless.
        this.format = AAC.equals(format) ? AAC : WAV;
    }

    /**
     * Where mixes are saved; falls back to app-specific storage when the public music
     * folder can't be created.
     */
    public static File dir(Context ctx) {
        File d = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "SyncWave/Mixes");
        if (d.exists() || d.mkdirs()) return d;
        d = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "Mixes");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** The saved mix was scanned — invalidate the library so it picks it up. */
    static void onMediaStopped(String path, Uri uri) {
        MusicLibrary.invalidate();
    }

    /**
     * Output encoder. Implementations own their file and encoder/muxer lifecycle.
     */
    public interface Sink {
        void write(short[] pcm, int frames) throws IOException;

        void close() throws IOException;
    }

    /** Recording loop: drain the tap and hand whatever's available to the sink. */
    void writeLoop(Sink sink) {
        short[] buf = new short[8192 * 2];
        try {
            while (true) {
                // Read the flag before draining so the last drain happens after the stop.
                boolean alive = running;
                int got;
                while ((got = OboeEngine.recRead(buf, buf.length / 2)) > 0) {
                    sink.write(buf, got);
                    frames += got;
                }
                if (!alive) {
                    sink.close();
                    return;
                }
                Thread.sleep(40);
            }
        } catch (Exception e) {
            failed = e;
            try {
                sink.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Frames dropped by the engine's recording tap. */
    public long dropped() {
        return OboeEngine.recDropped();
    }

    /** Seconds recorded so far. */
    public double seconds() {
        return rate > 0 ? frames / (double) rate : 0;
    }

    /**
     * Begins recording; throws if the mixer output isn't running yet.
     */
    public void start() throws IOException {
        if (!OboeEngine.available() || !OboeEngine.isRunning()) {
            throw new IllegalStateException("The mixer output isn't running yet — play a deck first");
        }
        rate = OboeEngine.sampleRate();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        out = new File(dir(ctx), "mix-" + stamp + (WAV.equals(format) ? ".wav" : AAC));
        Sink sink = WAV.equals(format)
                ? new DjRecorder.WavSink(out, rate)
                : new DjRecorder.AacSink(out, rate);
        OboeEngine.recStart();
        running = true;
        worker = new Thread(() -> writeLoop(sink), "sw-dj-rec");
        worker.start();
    }

    /**
     * Stops, finalizes the file, and makes it findable. Returns null if nothing was
     * captured.
     */
    public File stop() {
        try {
            if (worker == null) {
                return null;
            }
            OboeEngine.recStop();
            running = false;
            worker.join(5000);
            worker = null;
            if (failed != null) {
                throw failed;
            }
            if (out != null && out.exists() && frames != 0) {
                MediaScannerConnection.scanFile(ctx, new String[]{out.getAbsolutePath()}, null,
                        (path, uri) -> onMediaStopped(path, uri));
                return out;
            }
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Writes a streaming WAV: 44-byte header rewritten with the final size on close.
     */
    public static final class WavSink implements DjRecorder.Sink {
        private final RandomAccessFile f;
        private final int rate;
        private long bytes;
        private byte[] tmp = new byte[0];

        public WavSink(File out, int rate) throws IOException {
            this.rate = rate;
            this.f = new RandomAccessFile(out, "rw");
            this.f.setLength(0);
            this.f.write(header(0));
        }

        /** Header for {@code dataBytes} of PCM16 stereo at the recording rate. */
        private byte[] header(long dataBytes) {
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) Math.min(0xFFFFFFFFL, 36 + dataBytes));
            h.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) 2);
            h.putInt(rate).putInt(rate * 4).putShort((short) 4).putShort((short) 16);
            h.put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) Math.min(0xFFFFFFFFL, dataBytes));
            return h.array();
        }

        @Override
        public void write(short[] pcm, int frames) throws IOException {
            int bytes2 = frames * 4;
            if (tmp.length < bytes2) {
                tmp = new byte[bytes2];
            }
            for (int i = 0; i < frames * 2; i++) {
                tmp[i * 2] = (byte) pcm[i];
                tmp[i * 2 + 1] = (byte) (pcm[i] >> 8);
            }
            f.write(tmp, 0, bytes2);
            bytes += bytes2;
        }

        @Override
        public void close() throws IOException {
            f.seek(0);
            f.write(header(bytes));
            f.close();
        }
    }

    /**
     * Streams AAC-LC (256 kbps) into an MP4 container via MediaMuxer.
     */
    public static final class AacSink implements DjRecorder.Sink {
        private final android.media.MediaCodec codec;
        private final android.media.MediaMuxer mux;
        private final int rate;
        private final android.media.MediaCodec.BufferInfo info =
                new android.media.MediaCodec.BufferInfo();
        private long inFrames;
        private int trackIdx = -1;
        private boolean closed;

        public AacSink(File out, int rate) throws IOException {
            this.rate = rate;
            android.media.MediaFormat f =
                    android.media.MediaFormat.createAudioFormat("audio/mp4a-latm", rate, 2);
            f.setInteger(android.media.MediaFormat.KEY_AAC_PROFILE, 2); // AAC-LC
            f.setInteger(android.media.MediaFormat.KEY_BIT_RATE, 256000);
            f.setInteger(android.media.MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);
            codec = android.media.MediaCodec.createEncoderByType("audio/mp4a-latm");
            codec.configure(f, null, null, android.media.MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            mux = new android.media.MediaMuxer(out.getAbsolutePath(),
                    android.media.MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }

        /** Moves any available encoded output into the muxer; blocks briefly on final drain. */
        private void drain(boolean endOfStream) {
            long deadline = System.currentTimeMillis() + 3000;
            while (true) {
                int i = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
                if (i == android.media.MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream || System.currentTimeMillis() > deadline) {
                        break;
                    } // ~3 s cap on flush
                } else if (i == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    trackIdx = mux.addTrack(codec.getOutputFormat());
                    mux.start();
                } else if (i >= 0) {
                    java.nio.ByteBuffer data = codec.getOutputBuffer(i);
                    boolean config = (info.flags & android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (data != null && info.size > 0 && trackIdx >= 0 && !config) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        mux.writeSampleData(trackIdx, data, info);
                    }
                    codec.releaseOutputBuffer(i, false);
                    if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        }

        @Override
        public void write(short[] pcm, int frames) {
            int off = 0;
            while (off < frames) {
                int in = codec.dequeueInputBuffer(10000);
                if (in < 0) {
                    drain(false);
                    continue;
                }
                java.nio.ByteBuffer buf = codec.getInputBuffer(in);
                buf.clear();
                int n = Math.min(frames - off, buf.remaining() / 4); // 2 ch × 16-bit
                buf.order(java.nio.ByteOrder.nativeOrder())
                        .asShortBuffer()
                        .put(pcm, off * 2, n * 2);
                codec.queueInputBuffer(in, 0, n * 4, inFrames * 1000000L / rate, 0);
                inFrames += n;
                off += n;
                drain(false);
            }
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            try {
                int in = codec.dequeueInputBuffer(50000); // EOS must reach the encoder
                if (in >= 0)
                    codec.queueInputBuffer(in, 0, 0, inFrames * 1000000L / rate,
                            android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            } finally {
                try {
                    codec.stop();
                } catch (Exception ignored) {
                }
                codec.release();
                try {
                    if (trackIdx >= 0) mux.stop();
                } catch (Exception ignored) {
                }
                mux.release();
            }
        }
    }
}
