/*
 * Records the microphone on a dedicated thread into a fixed 90-second float array, and keeps a
 * frame-to-clock reference so callers can cut out audio by millisecond times. start() must succeed
 * before segment(), peak() or hasAudio() return anything but silence or zero. stop() ends capture
 * but keeps the recorded samples.
 */
package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaRecorder;

/**
 * Captures the microphone at 48 kHz mono into a float buffer in RAM (up to 90 s) and can cut out a time
 * window by clock time, mapped to frames via AudioRecord.getTimestamp.
 */
final class MicRecorder {

    final int sr = 48000;
    /**
     * The array holds 48000 × 90 = 4,320,000 floats; nothing wraps around, so audio after it fills
     * is dropped.
     */
    private final float[] buf = new float[48000 * 90];
    /**
     * Only the capture thread writes this count, and it is volatile so readers on other threads
     * see the latest value.
     */
    private volatile int frames;
    private volatile boolean running;
    private AudioRecord rec;
    private Thread thread;
    private volatile long refFrame = -1;
    private volatile long refNano;

    @SuppressLint("MissingPermission")
    public void start(Context ctx) throws Exception {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        int src = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        if (am != null && "true".equals(am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED))) {
            src = MediaRecorder.AudioSource.UNPROCESSED;
        }
        int ch = AudioFormat.CHANNEL_IN_MONO;
        int enc = AudioFormat.ENCODING_PCM_16BIT;
        // sr / 5 * 2 is 9600 × 2 = 19,200 bytes, which is 9600 16-bit samples.
        int min = AudioRecord.getMinBufferSize(sr, ch, enc);
        // At least 200 ms of 16-bit samples.
        rec = new AudioRecord(src, sr, ch, enc, Math.max(min, sr / 5 * 2));
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new Exception("The microphone could not be opened.");
        }
        rec.startRecording();
        running = true;
        thread = new Thread(() -> runDeferred(this), "mic");
        thread.start();
    }

    static void runDeferred(MicRecorder rec) { rec.captureLoop(); }

    private void captureLoop() {
        // Each read takes 960 samples, which is 20 ms at 48 kHz.
        short[] tmp = new short[960];
        AudioTimestamp ts = new AudioTimestamp();
        while (running) {
            int n = rec.read(tmp, 0, tmp.length);
            if (n <= 0) {
                continue;
            }
            int f = frames;
            // Samples are scaled from 16-bit values to floats in [-1, 1), and samples past the end
            // of buf are discarded.
            for (int i = 0; i < n && f + i < buf.length; i++) {
                buf[f + i] = tmp[i] / 32768f;
            }
            frames = Math.min(buf.length, f + n);
            // Map frame positions to the clock; without a timestamp, seed once from the current frame count.
            if (rec.getTimestamp(ts, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS) {
                // A successful timestamp replaces the reference on every read, so frameAt follows
                // the latest device timing.
                refFrame = ts.framePosition;
                refNano = ts.nanoTime;
            } else if (refFrame < 0) {
                refFrame = frames;
                refNano = System.nanoTime();
            }
        }
    }

    public void stop() {
        running = false;
        try {
            if (thread != null) {
                // Waits at most 500 ms for the loop to finish its current read before the recorder
                // is stopped and released.
                thread.join(500);
            }
        } catch (InterruptedException ignored) {
        }
        try {
            if (rec != null) {
                rec.stop();
                rec.release();
            }
        } catch (Exception ignored) {
        }
    }

    public double frameAt(double timeMs) {
        // Example: with refFrame 48000 and refNano 2,000,000,000, a time of 2500 ms maps to 48000
        // + 0.5e9 × 48000 / 1e9 = 72000.
        return refFrame + (timeMs * 1e6 - refNano) * sr / 1e9;
    }

    /**
     * Copy of the frames covering [startMs, endMs), with times in ms on the System.nanoTime clock.
     */
    public float[] segment(double startMs, double endMs) {
        int a = (int) Math.round(frameAt(startMs));
        // 100 ms gives round(100 × 48) = 4800 frames, and a window that ends before it starts
        // yields an empty array.
        int n = Math.max(0, (int) Math.round((endMs - startMs) * sr / 1000.0));
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            int idx = a + i;
            // Frames not yet recorded, or before the start of the buffer, stay 0, so the result is
            // padded with silence.
            if (idx >= 0 && idx < frames) {
                out[i] = buf[idx];
            }
        }
        return out;
    }

    public boolean hasAudio() {
        return frames > 0;
    }

    public float peak() {
        float p = 0;
        int from = Math.max(0, frames - sr); // the most recent second
        // Returns 0 when nothing has been recorded yet.
        for (int i = from; i < frames; i++) {
            p = Math.max(p, Math.abs(buf[i]));
        }
        return p;
    }

}
