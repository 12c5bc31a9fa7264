package tech.bellevo.syncwave;

import java.util.Locale;

/**
 * Estimates musical key from a single mono PCM stream.
 *
 * Algorithm (Krumhansl–Schmuckler):
 *   1. Average groups of samples down to roughly 4 kHz and collect them into
 *      fixed-size FFT blocks.
 *   2. For each Hann-windowed block compute an in-place Cooley-Tukey FFT
 *      and fold the magnitude spectrum into 12 pitch-class chroma bins.
 *   3. Correlate the accumulated chroma profile with all 24 cyclic rotations
 *      of the major and minor Krumhansl-Kessler profiles and return the
 *      best-matching key as 0–11 (C…B) for major, 12–23 (C…B) for minor.
 *
 * Designed for incremental use: call add(sample) for every mono sample, then
 * key() once the full file has been fed.
 */
final class KeyFinder {

    private static final double[] MAJOR =
        {6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88};
    private static final double[] MINOR =
        {6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17};

    /**
     * N must stay a power of two for fft(). At 48000 Hz the analysis rate is 4000 Hz, so one block
     * spans about 1.02 s and bins are about 0.98 Hz apart.
     */
    private static final int N = 4096; // FFT size

    private static final String[] NOTES =
        {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    /**
     * A major key indexes this table directly. A minor key uses (key % 12 + 3) % 12, so C minor
     * (12) reads entry 3 and gives "5A".
     */
    private static final int[] CAMELOT =
        {8, 3, 10, 5, 12, 7, 2, 9, 4, 11, 6, 1};

    private final double[] chroma = new double[12];
    private final double[] re = new double[N];
    private final double[] im = new double[N];
    private final double[] hann = new double[N];
    // pitch class of every FFT bin between 65 Hz and 1.8 kHz; -1 outside that band
    private final int[] noteOf = new int[N / 2];

    private final double rate;
    private final int down; // decimate toward ~4 kHz analysis rate
    private double sum; private int count, fill, blocks;

    public KeyFinder(int sampleRate) {
        // 44100 Hz gives down 11 and a rate of about 4009 Hz. Any rate below 8000 gives down 1 and
        // keeps the input rate.
        down = Math.max(1, sampleRate / 4000);
        rate = (double) sampleRate / down;
        for (int i = 0; i < N; i++)
            hann[i] = 0.5 - 0.5 * Math.cos(2 * Math.PI * i / (N - 1));
        for (int b = 0; b < N / 2; b++) {
            double f = b * rate / N;
            // Each bin maps to the nearest semitone relative to 440 Hz, plus 9 so that C is 0. For
            // example, 440 Hz maps to 9 (A).
            noteOf[b] = f < 65 || f > 1800 ? -1
                : (int) Math.floorMod(
                    Math.round(12 * Math.log(f / 440.0) / Math.log(2)) + 9, 12);
        }
    }

    /** Feed one mono sample. */
    public void add(float s) {
        sum += s; count++;
        // Each group of down samples is averaged into one analysis sample. A partial group or
        // partial block left at the end is never analysed.
        if (count < down) return;
        re[fill++] = sum / count; sum = 0; count = 0;
        // block() overwrites re with the spectrum, and the next N averaged samples refill every
        // slot before the next call.
        if (fill == N) { block(); fill = 0; }
    }

    /** Best-matching key after all add() calls, or -1 if not enough data. */
    public int key() {
        // This needs 8 non-silent blocks with energy in the band, roughly 8 seconds at the 4 kHz
        // rate.
        if (blocks < 8) return -1;
        // -2 sits below any Pearson r, so a flat chroma leaves -1. On a tie the earlier key wins,
        // so major wins over minor.
        int best = -1; double bestR = -2;
        for (int k = 0; k < 24; k++) {
            double r = correlate(k % 12, k < 12 ? MAJOR : MINOR);
            if (r > bestR) { bestR = r; best = k; }
        }
        return best;
    }

    /** Letter name for key(): 0–11 major, 12–23 minor → "C".."B" / "Cm".."Bm". */
    public static String name(int key) {
        if (key < 0) return "";
        return NOTES[key % 12] + (key >= 12 ? "m" : "");
    }

    /** Camelot code for key(): major (0–11)C=8B … (11)B=1B; minor (12–23)C=5A … (23)B=10A. */
    public static String camelot(int key) {
        if (key < 0) return "";
        return key < 12
            ? CAMELOT[key] + "B"
            : CAMELOT[(key % 12 + 3) % 12] + "A";
    }

    /** {number,letter} of a key's Camelot code; null for a negative key. */
    public static int[] camelotParts(int key) {
        String s = camelot(key);
        if (s.isEmpty()) return null;
        // The second element is the char code of 'A' or 'B', not a letter index. compatible() only
        // compares it for equality.
        return new int[] {Integer.parseInt(s.substring(0, s.length() - 1)),
            s.charAt(s.length() - 1)};
    }

    /** Key for a Camelot code ("8B", "5A", …); -1 if none matches. */
    public static int parseCamelot(String name) {
        if (name == null) return -1;
        // Case and surrounding spaces are ignored, so "8b" matches, but "08B" matches nothing.
        String s = name.trim().toUpperCase(Locale.US);
        for (int k = 0; k < 24; k++) if (camelot(k).equals(s)) return k;
        return -1;
    }

    /** key() transposed by n semitones within its mode; -1 passes through. */
    public static int shifted(int key, int n) {
        if (key < 0) return -1;
        int mode = key < 12 ? 0 : 12;
        // floorMod keeps negative shifts in range. Bm (23) shifted by 2 gives C#m (13).
        return mode + (int) Math.floorMod(key % 12 + n, 12);
    }

    /** Harmonic mixing: same camelot number, or a ±1 number change at the
        same letter (wrapping 12 ↔ 1). */
    public static boolean compatible(int a, int b) {
        int[] x = camelotParts(a), y = camelotParts(b);
        if (x == null || y == null) return false;
        // Numbers run 1 to 12, so dn 11 means one step down or the 12→1 wrap: 12A against 1A gives
        // 11. Different letters match only with the same number, as in 8B and 8A.
        int dn = (int) Math.floorMod(x[0] - y[0], 12);
        return x[1] == y[1] ? (dn == 0 || dn == 1 || dn == 11) : dn == 0;
    }

    private void block() {
        double power = 0;
        for (int i = 0; i < N; i++) {
            // Power is measured on the averaged samples before windowing.
            power += re[i] * re[i];
            re[i] *= hann[i];
            im[i] = 0;
        }
        // Skipped blocks do not increment blocks, so silence does not count toward the minimum of
        // 8.
        if (power / N < 1e-5) return; // silence — don't pollute the chroma
        fft();
        // Fold FFT magnitudes inside the analysis band into 12 pitch classes.
        double[] bins = new double[12];
        double grand = 0;
        // Bin 0 (DC) is skipped, and noteOf is -1 for bins outside 65 to 1800 Hz.
        for (int b = 1; b < N / 2; b++) {
            // Class totals only grow, so the running max ends as the largest class total.
            if (noteOf[b] >= 0) grand = Math.max(grand, bins[noteOf[b]] += Math.sqrt(re[b] * re[b] + im[b] * im[b]));
        }
        if (grand <= 0) return; // nothing inside the band
        // Each block adds at most 1 per class, so loud and quiet passages weigh equally.
        for (int c = 0; c < 12; c++) chroma[c] += bins[c] / grand; // normalize per block by the strongest class
        blocks++;
    }

    /** Pearson r between chroma rotated by shift and the given profile. */
    private double correlate(int shift, double[] prof) {
        double mc = 0, mp = 0;
        for (int i = 0; i < 12; i++) { mc += chroma[i]; mp += prof[i]; }
        mc /= 12; mp /= 12;
        double num = 0, dc = 0, dp = 0;
        for (int i = 0; i < 12; i++) {
            // Rotating by shift puts the candidate tonic at profile index 0.
            double a = chroma[(i + shift) % 12] - mc;
            double b = prof[i] - mp;
            num += a * b; dc += a * a; dp += b * b;
        }
        // dc is zero only for a flat chroma. Neither profile is flat, so dp is never zero.
        return dc <= 0 ? -2 : num / Math.sqrt(dc * dp);
    }

    /** In-place iterative radix-2 FFT (data must be length N = power of 2). */
    private void fft() {
        // bit-reversal permutation
        int j = 0;
        for (int i = 1; i < N; i++) {
            int bit = N >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j ^= bit;
            if (i < j) {
                double t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        // butterfly
        for (int len = 2; len <= N; len <<= 1) {
            // The negative angle gives the forward transform. Only magnitudes are used, so the
            // sign does not change the result.
            double ang = -2 * Math.PI / len;
            double wlr = Math.cos(ang), wli = Math.sin(ang);
            for (int i = 0; i < N; i += len) {
                double wr = 1, wi = 0;
                for (int k = 0; k < len / 2; k++) {
                    int p = i + k, q = i + k + len / 2;
                    double tr = re[q] * wr - im[q] * wi;
                    double ti = re[q] * wi + im[q] * wr;
                    re[q] = re[p] - tr; im[q] = im[p] - ti;
                    re[p] += tr;        im[p] += ti;
                    // The twiddle factor advances by complex multiplication rather than a cos/sin
                    // call per k.
                    double nwr = wr * wlr - wi * wli;
                    wi = wr * wli + wi * wlr;
                    wr = nwr;
                }
            }
        }
    }
}
