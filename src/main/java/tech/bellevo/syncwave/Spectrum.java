package tech.bellevo.syncwave;

import android.os.SystemClock;

/**
 * Shared spectrum analyzer. Windows the recent time-domain
 * {@link ChannelRouter} samples through a 2048-point FFT and exposes
 * log-spaced band levels (30 Hz - 16 kHz).
 */
final class Spectrum {

    /** FFT size. */
    static final int N = 2048;

    /**
     * Scratch buffers reused by every fill call, so fill is not safe to run concurrently on one
     * instance.
     */
    private final double[] real = new double[N];
    private final double[] imag = new double[N];
    private final double[] win = new double[N];
    /**
     * Per-bin magnitudes kept between calls; each fill blends the new frame into them, so levels
     * decay over several frames.
     */
    private final float[] smooth = new float[N / 2];
    private long lastWritten = -1;
    private long staleSince = 0;

    public Spectrum() {
        for (int i = 0; i < N; i++) {
            // Hann window; dividing by N - 1 makes the first and last taps exactly zero.
            win[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (N - 1));
        }
    }

    /** In-place radix-2 FFT. {@code re}/{@code im} lengths must be a power of two. */
    @SuppressWarnings("PMD.AvoidReassigningLoopVariables")
    public static void fft(double[] re, double[] im) {
        int length = re.length;
        // j tracks the bit-reversed value of i; swapping only when i < j moves each pair exactly
        // once.
        for (int i = 1, j = 0; i < length; i++) {   // bit-reversal permutation
            int bit = length >> 1;
            while ((j & bit) != 0) {
                j ^= bit;
                bit >>= 1;
            }
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int len = 2; len <= length; len <<= 1) {
            double angle = -2 * Math.PI / len;
            double wCos = Math.cos(angle);
            double wSin = Math.sin(angle);
            int half = len >> 1;
            for (int start = 0; start < length; start += len) {
                double curCos = 1;
                double curSin = 0;
                for (int k = 0; k < half; k++) {
                    int u = start + k;
                    int v = u + half;
                    double tr = curCos * re[v] - curSin * im[v];
                    double ti = curCos * im[v] + curSin * re[v];
                    re[v] = re[u] - tr;
                    im[v] = im[u] - ti;
                    re[u] += tr;
                    im[u] += ti;
                    // Advances the twiddle by one complex rotation per k instead of calling cos
                    // and sin again.
                    double next = curCos * wCos - curSin * wSin;
                    curSin = curCos * wSin + curSin * wCos;
                    curCos = next;
                }
            }
        }
    }

    /**
     * Samples the analyzer window and fills {@code out} (length drives the
     * band count) and {@code waveOut}. Returns false (leaving both untouched)
     * while the ring has too little data or has stalled.
     */
    @SuppressWarnings("PMD.AvoidReassigningLoopVariables")
    public boolean fill(ChannelRouter r, float[] out, float[] waveOut) {
        long written = r.written;
        long now = SystemClock.elapsedRealtime();
        if (written != lastWritten) {
            lastWritten = written;
            staleSince = now;
        }
        // Go idle ~600 ms after the ring stalls.
        if (written < N || now - staleSince > 600) {
            return false;
        }
        // Analyze a window ending ~220 ms before the newest sample once enough history exists.
        long tail = (long) (0.22 * r.scopeRate);
        long anchor = written - tail;
        // Early on, when the delayed window would start before sample 0, analyze up to the newest
        // sample.
        if (anchor < N) {
            anchor = written;
        }
        float[] scope = r.scope;
        for (int i = 0; i < N; i++) {
            // The mask maps positions into a 65536-entry ring; it also wraps a negative position
            // onto the end of the ring.
            real[i] = scope[(int) ((anchor - N + i) & 65535)] * win[i];
            imag[i] = 0;
        }
        // Every 4th sample, ending at the same point, for the waveform views.
        int wl = waveOut.length;
        for (int i = 0; i < wl; i++) {
            waveOut[i] = scope[(int) ((anchor - 4L * wl + 4L * i) & 65535)];
        }
        fft(real, imag);
        for (int i = 0; i < N / 2; i++) {
            // Magnitude is scaled by N so it does not grow with the FFT size.
            double mag = Math.hypot(real[i], imag[i]) / N * 0.84;
            // Moving average: each frame contributes 20 % of a bin's level.
            smooth[i] = (float) (0.8 * smooth[i] + 0.2 * mag);
        }
        // Log-spaced bands, 30 Hz - 16 kHz; peak-held per band with a dB floor/ceiling.
        int nb = out.length;
        double ceil = 16000.0 / 30.0;
        for (int b = 0; b < nb; b++) {
            // Bands are equal ratios of 16000/30 (about 533); with 32 bands the first spans 30 Hz
            // to about 36.5 Hz.
            double f0 = 30.0 * Math.pow(ceil, b / (double) nb);
            double f1 = 30.0 * Math.pow(ceil, (b + 1) / (double) nb);
            // Converts a frequency to a bin: at 48000 Hz each bin covers 23.4375 Hz, so 30 Hz
            // lands in bin 1.
            int lo = (int) (f0 / (r.scopeRate / 2.0) * (N / 2));
            // Every band covers at least one bin, so narrow low bands never come out empty.
            int hi = Math.max(lo + 1, (int) (f1 / (r.scopeRate / 2.0) * (N / 2)));
            double peak = 0;
            for (int k = lo; k < hi && k < N / 2; k++) {
                peak = Math.max(peak, smooth[k]);
            }
            // Maps -100 dB to 0 and -30 dB to 1; the 1e-9 floor keeps log10 away from zero and
            // clamps to 0.
            out[b] = (float) Math.max(0, Math.min(1, (20 * Math.log10(Math.max(1e-9, peak)) + 100) / 70));
        }
        return true;
    }

    /**
     * Smoothed level (0..1) at {@code freq}, with the log 0..1 mapping
     * {@link #fill} applies to its bands.
     */
    public float levelAt(double freq, int scopeRate) {
        // Clamps the bin into 0..N/2-1, so out-of-range frequencies read the edge bins.
        int k = (int) Math.min(N / 2 - 1, Math.max(0.0, freq / (scopeRate / 2.0) * (N / 2)));
        return (float) Math.max(0, Math.min(1, (20 * Math.log10(Math.max(1e-9, smooth[k])) + 100) / 70));
    }
}
