package tech.bellevo.syncwave;

import android.os.SystemClock;

/**
 * Turns the channel router's scope ring buffer into a waveform, log-spaced spectrum bands and an
 * overall level. pull() runs the FFT with peak-hold smoothing on the bands; decay() fades
 * everything out when there is no router or the feed has stalled.
 */
final class VizFeed {

  static final int FFT_SIZE = 1024;

  private final float[] wave = new float[FFT_SIZE];
  private final float[] bands = new float[128];
  private float level;
  private final double[] re = new double[FFT_SIZE];
  private final double[] im = new double[FFT_SIZE];
  private long lastWritten = -1;
  private long staleSince;

  public float[] wave() { return wave; }
  public float[] bands() { return bands; }
  public float level() { return level; }

  /** Poll the channel's ring buffer and refresh the analysis arrays. */
  public void pull(ChannelRouter router) {
    long w = router == null ? 0 : router.written;
    long now = SystemClock.elapsedRealtime();
    // A change in the write count restarts the stall timer, and a count unchanged for over 600 ms
    // counts as stalled.
    if (w != lastWritten) { lastWritten = w; staleSince = now; }
    // Analysis also needs one full FFT window written; until then the arrays only fade.
    boolean live = router != null && w >= FFT_SIZE && (now - staleSince) <= 600;
    if (!live) { decay(); return; }
    // Read 0.22 s behind the write head, e.g. 10560 samples at a scopeRate of 48000. Without that
    // much history the window ends at the head.
    long lag = (long) (router.scopeRate * 0.22);
    long end = w - lag >= FFT_SIZE ? w - lag : w;
    double energy = 0;
    for (int i = 0; i < FFT_SIZE; i++) {
      // The scope ring buffer holds 65536 samples.
      float s = Math.max(-1f, Math.min(1f, router.scope[(int) ((end - FFT_SIZE + i) & 65535)]));
      wave[i] = s; energy += (double) (s * s);
      // Hann window, zero at both ends, to limit leakage between bins.
      re[i] = s * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (FFT_SIZE - 1)));
      im[i] = 0;
    }
    fft();
    int half = FFT_SIZE / 2;
    for (int b = 0; b < bands.length; b++) {
      // Exponent 1.65 spreads the 128 bands over bins 1 to 511, narrowest at the low end; bin 0 is
      // never read.
      int lo = (int) Math.floor(Math.pow(b / (double) bands.length, 1.65) * (half - 2)) + 1;
      int hi = (int) Math.floor(Math.pow((b + 1) / (double) bands.length, 1.65) * (half - 2)) + 1;
      double mag = 0;
      for (int i = lo; i <= Math.max(lo, hi); i++) {
        mag = Math.max(mag, Math.hypot(re[Math.min(half - 1, i)], im[Math.min(half - 1, i)]));
      }
      float v = (float) Math.min(1, Math.sqrt(mag) / 5.5);
      // Peak hold: a band falls by at most 18% per pull.
      bands[b] = Math.max(v, bands[b] * 0.82f);
    }
    level = (float) Math.min(1, Math.sqrt(energy / FFT_SIZE) * 5);
  }

  private void decay() {
    for (int i = 0; i < FFT_SIZE; i++) wave[i] *= 0.85f;
    for (int i = 0; i < bands.length; i++) bands[i] *= 0.9f;
    level *= 0.9f;
  }

  /** Iterative radix-2 Cooley-Tukey, run in place over re/im (n is a power of two). */
  private void fft() {
    int n = FFT_SIZE;
    for (int i = 1, j = 0; i < n; i++) {
      int bit = n >> 1;
      for (; (j & bit) != 0; bit >>= 1) j ^= bit;
      j ^= bit;
      // Only re is permuted, since im is all zero on entry, as pull() sets it.
      if (i < j) { double t = re[i]; re[i] = re[j]; re[j] = t; }
    }
    for (int len = 2; len <= n; len <<= 1) {
      double ang = -2 * Math.PI / len, wr = Math.cos(ang), wi = Math.sin(ang);
      for (int i = 0; i < n; i += len) {
        double cr = 1, ci = 0;
        for (int k = 0; k < len / 2; k++) {
          double ur = re[i + k], ui = im[i + k];
          double vr = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci;
          double vi = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr;
          re[i + k] = ur + vr; im[i + k] = ui + vi;
          re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi;
          double ncr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = ncr;
        }
      }
    }
  }
}
