/*
 * Finds a known sine sweep in a microphone recording to time each speaker's sound. analyze cuts a
 * window around every scheduled play of every speaker. analyzeWindow cross-correlates that window
 * with the sweep from chirp and returns a sub-sample lag and a peak-to-noise ratio. Each speaker's
 * median lag becomes its arrival, which is then compared with the median over all speakers.
 * chirpPcm gives the same sweep as 16-bit samples.
 */
package tech.bellevo.syncwave;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On-device audio alignment for calibration.
 */
final class Calib {
    private Calib() {}

    /**
     * Arrival, offset and spread are in milliseconds, and snr keeps the best ratio over all
     * repetitions, even ones too weak to count.
     */
    public static final class Row {
        String id;
        boolean ok;
        double arrival, offset, spread;
        double snr;
        double next;
    }

    /**
     * Finds the chirp of every speaker in the plan's order in the recording. A speaker is ok when at least
     * half of its repetitions were heard clearly enough; its offset is relative to the median arrival.
     */
    public static List<Row> analyze(MicRecorder rec, JSONObject plan, SyncClock clock, double minSnr) {
        Objects.requireNonNull(rec);
        float[] ref = chirp(48000);
        JSONArray order = plan.optJSONArray("order");
        int reps = plan.optInt("reps", 3);
        double slot = plan.optDouble("slot"), start = plan.optDouble("start");
        double pre = plan.optDouble("pre"), post = plan.optDouble("post");
        List<Row> rows = new ArrayList<>();
        for (int i = 0; order != null && i < order.length(); i++) {
            Row row = new Row();
            row.id = order.optString(i);
            List<Double> hits = new ArrayList<>();
            for (int r = 0; r < reps; r++) {
                // Speaker i's repetitions fill consecutive slots: with reps 3, speaker 1's second
                // repetition is slot 4, at start + 4·slot.
                double at = (i * reps + r) * slot + start;
                double[] res = analyzeWindow(rec.segment(clock.toLocal(at - pre), clock.toLocal(at + post)), 48000, ref);
                if (res != null) row.snr = Math.max(row.snr, res[1]);
                // The lag counts samples from the window start, which lies pre before the
                // scheduled time, so this gives milliseconds after that time.
                if (res != null && res[1] >= minSnr) hits.add(res[0] / 48000.0 * 1000.0 - pre);
            }
            Collections.sort(hits);
            // A rounded-up half: with reps 3, two clear hits are needed, and with reps 4, two also
            // suffice.
            row.ok = hits.size() >= Math.ceil(reps / 2.0);
            if (row.ok) {
                // Upper median for even counts: hits 4.1, 4.3, 9.0 give arrival 4.3 and spread
                // 4.9.
                row.arrival = hits.get(hits.size() / 2);
                row.spread = hits.get(hits.size() - 1) - hits.get(0);
            }
            rows.add(row);
        }
        List<Double> arrivals = new ArrayList<>();
        for (Row row : rows) if (row.ok) arrivals.add(row.arrival);
        Collections.sort(arrivals);
        // With no ok rows the median is 0.
        double median = arrivals.isEmpty() ? 0 : arrivals.get(arrivals.size() / 2);
        for (Row row : rows) row.offset = row.ok ? row.arrival - median : 0;
        return rows;
    }

    /**
     * Returns null when the window is no longer than the reference or the correlation is all zero.
     */
    public static double[] analyzeWindow(float[] w, int sr, float[] ref) {
        if (w.length <= ref.length) return null;
        int n = 1;
        while (n < w.length + ref.length) n <<= 1;
        double[] ar = new double[n], ai = new double[n], br = new double[n], bi = new double[n];
        for (int i = 0; i < w.length; i++) ar[i] = w[i];
        for (int i = 0; i < ref.length; i++) br[i] = ref[i];
        Spectrum.fft(ar, ai);
        Spectrum.fft(br, bi);
        for (int i = 0; i < n; i++) {
            // Window spectrum times the conjugate of the reference spectrum, which is
            // cross-correlation in the frequency domain.
            double real = ar[i] * br[i] + ai[i] * bi[i];
            double imag = ai[i] * br[i] - ar[i] * bi[i];
            // Keeping only positive frequencies, doubled, makes the result analytic, so its
            // magnitude is the correlation envelope.
            double gain = i == 0 || i == n / 2 ? 1 : (i < n / 2 ? 2 : 0);
            ar[i] = real * gain;
            ai[i] = -imag * gain;
        }
        // Conjugating before and after this forward transform and dividing by n inverts it.
        Spectrum.fft(ar, ai);
        for (int i = 0; i < n; i++) { ar[i] /= n; ai[i] = -ai[i] / n; }
        // Only lags where the whole reference fits inside the window are searched.
        int lags = w.length - ref.length + 1;
        double[] mag = new double[lags];
        int argmax = 0;
        double max = 0;
        for (int i = 0; i < lags; i++) {
            mag[i] = Math.hypot(ar[i], ai[i]);
            if (mag[i] > max) { max = mag[i]; argmax = i; }
        }
        if (max == 0) return null;
        ArrayList<Double> sample = new ArrayList<>();
        // The median of every seventh lag serves as the noise floor.
        for (int i = 0; i < lags; i += 7) sample.add(mag[i]);
        Collections.sort(sample);
        double noise = sample.get(sample.size() / 2);
        double snr = max / (noise > 0 ? noise : 1e-12);
        // Searches 30 ms (1440 samples at 48 kHz) before the strongest peak for one above 35% of
        // it, then takes the local maximum within the next 2 ms, so an earlier arrival beats a
        // louder later one. The snr still uses the strongest peak.
        int earliest = Math.max(0, argmax - (int) Math.round(0.03 * sr));
        for (int i = earliest; i < argmax; i++) {
            if (mag[i] > 0.35 * max) {
                int stop = Math.min(lags - 1, i + (int) Math.round(0.002 * sr));
                int best = i;
                for (int j = i; j <= stop; j++) if (mag[j] > mag[best]) best = j;
                argmax = best;
                break;
            }
        }
        double shift = 0;
        if (argmax > 0 && argmax < lags - 1) {
            double denom = mag[argmax - 1] - 2 * mag[argmax] + mag[argmax + 1];
            // Parabolic fit through the peak and its neighbours: a negative denominator means a
            // true maximum, and the shift stays within half a sample.
            if (denom < 0) shift = Math.max(-0.5, Math.min(0.5, 0.5 * (mag[argmax - 1] - mag[argmax + 1]) / denom));
        }
        return new double[] { argmax + shift, snr };
    }

    public static float[] chirp(int sr) {
        // 0.12 s sweep from 1 kHz to 8 kHz, giving 5760 samples at 48 kHz with 576-sample
        // raised-cosine fades at both ends.
        int n = (int) Math.round(0.12 * sr);
        int fade = (int) Math.round(n * 0.1);
        float[] out = new float[n];
        double f0 = 1000, f1 = 8000;
        for (int i = 0; i < n; i++) {
            double t = (double) i / sr;
            double k = (f1 - f0) / 0.12;
            double phase = 2 * Math.PI * (f0 * t + 0.5 * k * t * t);
            double window;
            if (i < fade) window = 0.5 - 0.5 * Math.cos(Math.PI * i / fade);
            else if (i > n - 1 - fade) window = 0.5 - 0.5 * Math.cos(Math.PI * (n - 1 - i) / fade);
            else window = 1;
            out[i] = (float) (window * Math.sin(phase));
        }
        return out;
    }

    public static short[] chirpPcm(int sr) {
        float[] f = chirp(sr);
        short[] s = new short[f.length];
        // Scaled to 80% of full scale, so peaks reach about 26214.
        for (int i = 0; i < f.length; i++) s[i] = (short) Math.round(f[i] * 0.8 * Short.MAX_VALUE);
        return s;
    }
}
