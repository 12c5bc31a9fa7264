package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the signal a pad should play back.
 *
 * <p>Audio comes either from the decks' output through {@link OboeEngine} (stereo, at the
 * engine's rate) or from the microphone (mono, 48&nbsp;kHz). It is written as 16-bit PCM after a
 * 44-byte header into a file in the cache directory, for at most {@link #MAX_SEC} seconds.</p>
 */
final class PadRecorder {
    static final int DECKS = 0;
    static final int MIC = 1;

    /** Longest recording, in seconds. */
    static final int MAX_SEC = 60;

    private static final int MIC_RATE = 48000;
    /** Peak level at or below which a recording counts as silent. */
    private static final int SILENT = 64;
    private final int source;
    private final File out;

    // writer-side state
    private RandomAccessFile file;
    private volatile long frames;
    private long bytes;
    private int rate;
    private int channels;

    private byte[] tmp = new byte[0];

    private volatile Exception failed;

    private AudioRecord mic;
    private int peak;

    public PadRecorder(Context ctx, int source) {
        this.source = source;
        this.out = new File(ctx.getCacheDir(), "pad_record.wav");
    }

    private void add(short[] pcm, int readFrames) throws IOException {
        int c = channels;
        int need = readFrames * c * 2;
        if (tmp.length < need) tmp = new byte[need];
        for (int i = 0, n = readFrames * c; i < n; i++) {
            peak = Math.max(peak, Math.abs(pcm[i]));
            tmp[2 * i] = (byte) pcm[i];
            tmp[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        file.write(tmp, 0, need);
        bytes += need;
        frames += readFrames;
    }

    private void close() throws IOException, InterruptedException {
        running = false;
        if (source == DECKS) OboeEngine.recStop();
        Thread t = worker;
        if (t != null) t.join(3000);
        worker = null;
        if (mic != null) {
            try {
                mic.stop();
            } catch (Exception ignored) {
            }
            mic.release();
            mic = null;
        }
        if (file != null) {
            file.seek(0);
            file.write(header(bytes));
            file.close();
            file = null;
        }
    }

    private byte[] header(long dataBytes) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'R', 'I', 'F', 'F'}).putInt((int) (36 + dataBytes));
        b.put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '}).putInt(16).putShort((short) 1)
                .putShort((short) channels);
        b.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        b.put(new byte[]{'d', 'a', 't', 'a'}).putInt((int) dataBytes);
        return b.array();
    }

    private volatile boolean running;

    private Thread worker;

    private void work() {
        short[] buf = new short[channels * 8192];
        long cap = rate * (long) MAX_SEC;
        try {
            while (running && frames < cap) {
                if (source == DECKS) {
                    int n;
                    while ((n = OboeEngine.recRead(buf, 8192)) > 0) add(buf, n);
                    // Drained; wait for more audio.
                    Thread.sleep(40);
                } else {
                    int n = mic.read(buf, 0, buf.length);
                    if (n < 0) throw new IllegalStateException("The microphone stopped");
                    if (n > 0) add(buf, n);
                }
            }
        } catch (Exception e) {
            failed = e;
        }
        running = false;
    }

    /** Stops the capture and finishes the file.
     *
     * @return the finished file, or {@code null} when nothing above {@link #SILENT} was recorded
     * @throws Exception the failure the worker thread ran into, if any
     */
    public File stop() throws Exception {
        close();
        if (failed != null) throw failed;
        if (frames <= 0 || peak <= SILENT) return null;
        return out;
    }

    /** Opens the source and the file and starts the worker thread. */
    @SuppressLint("MissingPermission")
    public void start() throws IOException {
        if (source == DECKS) {
            if (OboeEngine.available() && OboeEngine.isRunning()) {
                rate = OboeEngine.sampleRate();
                channels = 2;
            } else {
                throw new IllegalStateException("Play a song on a deck first");
            }
        } else {
            rate = MIC_RATE;
            channels = 1;
            int minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mic = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuf, rate));
            if (mic.getState() != AudioRecord.STATE_INITIALIZED) {
                mic.release();
                mic = null;
                throw new IllegalStateException("The microphone could not be opened");
            }
        }
        file = new RandomAccessFile(out, "rw");
        file.setLength(0);
        file.write(header(0));
        if (source == DECKS) OboeEngine.recStart();
        else mic.startRecording();
        running = true;
        worker = new Thread(new SwitchRunnable(this, 9), "sw-pad-rec");
        worker.start();
    }

    public void cancel() {
        try {
            close();
        } catch (Exception ignored) {
        }
        out.delete();
    }

    public boolean ended() {
        return !running;
    }

    public double seconds() {
        return rate > 0 ? frames / (double) rate : 0;
    }

    public static void runWorker(PadRecorder r) {
        r.work();
    }
}
