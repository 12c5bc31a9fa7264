/*
 * Changes the tempo and pitch of 16-bit stereo PCM independently and always emits 48 kHz.
 * queueInput appends the decoded samples to the input arrays and calls emit. emit builds hop-long
 * frames by crossfading a continuation grain into a grain chosen by correlation, moving through
 * the input by speed/pitch per frame, and writes them to the intermediate arrays. resample then
 * reads those arrays at pitch times the rate ratio. Both stages keep only their unread tails and
 * rebase their indices after each pass, and until onConfigure sets hop, emit does nothing.
 */
package tech.bellevo.syncwave;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Time-stretch / pitch-shift, independently. Waveform-similarity overlap-add (WSOLA) into an
 * intermediate buffer, which is then resampled with a cubic (Hermite) kernel to 48 kHz output.
 * The overlap-add moves through the input at speed/pitch; the resample step scales with pitch,
 * so duration scales by 1/speed and the pitch shifts by the pitch factor.
 */
final class TempoProcessor extends BaseAudioProcessor {

    /**
     * Fixed output rate, used as the denominator of the resampler's step to convert from the
     * configured input rate.
     */
    static final int OUT_RATE = 48000;

    /**
     * Both are clamped to [0.5, 3] by set(). They are volatile, and emit copies them to locals
     * once per call, so one pass uses a single pair even if set() runs meanwhile.
     */
    private volatile float speed = 1f, pitch = 1f;
    private int rate = OUT_RATE;
    /**
     * hop is the grain and crossfade length and tolerance is the half-width of the lag search,
     * both in input frames; both stay 0 until configured.
     */
    private int hop, tolerance;
    /**
     * Crossfade gain curve of hop entries, rising from near 0 to near 1.
     */
    private float[] rise;

    /**
     * Buffered input frames as floats in 16-bit units; only indices below inLen hold data, and
     * grow() extends the capacity.
     */
    private float[] inLeft = new float[0], inRight = new float[0];
    private int inLen;
    private double anaPos; // offset, in input samples, where the next frame's input grain sits
    private int prev;      // previous frame's chosen input position (overlap anchor)

    /**
     * WSOLA output waiting to be resampled, with midLen valid frames; readPos is the fractional
     * position of the next output frame.
     */
    private float[] midLeft = new float[0], midRight = new float[0];
    private int midLen;
    private double readPos;

    public void set(float s, float p) {
        speed = Math.max(0.5f, Math.min(3f, s));
        pitch = Math.max(0.5f, Math.min(3f, p));
    }

    @Override
    public AudioFormat onConfigure(AudioFormat inputFormat)
            throws UnhandledAudioFormatException {
        if (inputFormat.encoding != C.ENCODING_PCM_16BIT || inputFormat.channelCount != 2) {
            throw new UnhandledAudioFormatException(inputFormat);
        }
        rate = inputFormat.sampleRate;
        // At 48 kHz hop is 960 frames and tolerance 384; the floors apply at low rates, e.g. 8 kHz
        // gives 256 and 64.
        hop = Math.max(256, Math.round(rate * 0.02f));        // 20 ms analysis window
        tolerance = Math.max(64, Math.round(rate * 0.008f));   // ±8 ms best-lag search
        rise = new float[hop];
        for (int i = 0; i < hop; i++) {
            // A squared quarter-sine sampled at half-sample centres, so the curve is symmetric:
            // rise[i] + rise[hop-1-i] equals 1.
            double w = Math.sin((i + 0.5) * (Math.PI / 2) / hop);
            rise[i] = (float) (w * w);
        }
        // The output is 48 kHz stereo 16-bit whatever the input rate; resample() does the
        // conversion.
        return new AudioFormat(OUT_RATE, 2, C.ENCODING_PCM_16BIT);
    }

    @Override
    public void queueInput(ByteBuffer buffer) {
        // Four bytes per interleaved stereo frame, left short then right, read in the buffer's own
        // byte order.
        int n = buffer.remaining() / 4;
        if (n > 0) {
            grow(inLen + n);
            for (int i = 0; i < n; i++) {
                inLeft[inLen] = buffer.getShort();
                inRight[inLen] = buffer.getShort();
                inLen++;
            }
        }
        // Marks the whole buffer consumed, including any trailing partial frame.
        buffer.position(buffer.limit());
        emit();
    }

    @Override
    public void onQueueEndOfStream() {
        // Pad with silence so the last real frame can find its analysis + search window and so
        // the final resample reaches the true end of what we were fed, then flush it through.
        int pad = 2 * hop + 2 * tolerance + 4;
        // At 48 kHz pad is 2*960 + 2*384 + 4 = 2692 silent frames, which emit consumes like real
        // input.
        grow(inLen + pad);
        for (int i = 0; i < pad; i++) {
            inLeft[inLen] = 0; inRight[inLen] = 0;
            inLen++;
        }
        emit();
    }

    // -- overlap-add -----------------------------------------------------------------------

    private void emit() {
        if (hop == 0) return;                                  // not yet configured
        float s = speed, p = pitch;
        // Input advance per hop is ratio * hop; the output of each frame is always one hop long.
        double ratio = s / p;
        int synHop = hop;
        for (;;) {
            // inPos is where the previous grain's natural continuation begins. For example, speed
            // 1.5 and pitch 1 give ratio 1.5, so at 48 kHz anaPos moves 1440 frames per 960-frame
            // output hop and duration shrinks by 1/1.5.
            int inPos = prev + synHop;
            long anaRounded = synHop;
            int chosen;
            // The shortcut needs a unity ratio and anaPos still within tolerance of inPos;
            // otherwise, e.g. right after the factors change, the search realigns.
            if (Math.abs(ratio - 1) < 1e-4 && Math.abs(anaPos - inPos) <= tolerance) {
                anaPos = inPos;                                // ratio 1: steady input (no search)
                chosen = inPos;
            } else {
                int floor = (int) Math.floor(anaPos);
                // The search spans floor(anaPos) ± tolerance, clipped at 0. The loop breaks and
                // waits for more input when either grain would run past inLen.
                int lo = Math.max(0, floor - tolerance);
                // Need room for the search grain (hop + 2*tolerance) AND the continuation grain
                // (hop starting at inPos).
                if (lo + 2 * hop + 2 * tolerance > inLen || inPos + 2 * anaRounded > inLen) break;
                chosen = best(inPos, lo, lo + 2 * tolerance);
            }
            // Shortcut frames reach this point without the earlier bounds check, so the grain ends
            // are checked again before reading.
            if (chosen + 2 * anaRounded > inLen || inPos + anaRounded > inLen) break;

            growMid(midLen + synHop);
            for (int i = 0; i < synHop; i++) {
                float a = rise[i], b = 1 - a;
                // Fades from the previous grain's continuation (weight 1-a) into the chosen grain
                // (weight a), so each frame joins the last without a step.
                midLeft[midLen] = inLeft[inPos + i] * b + inLeft[chosen + i] * a;
                midRight[midLen] = inRight[inPos + i] * b + inRight[chosen + i] * a;
                midLen++;
            }
            // The next continuation starts one hop past the grain just used, while anaPos advances
            // by the stretched amount.
            prev = chosen;
            anaPos += ratio * anaRounded;
        }
        // Drop input that's fully behind anchor - tolerance (no future frame can need it).
        int drop = prev;
        int safe = (int) Math.floor(anaPos) - tolerance;
        if (safe < drop) drop = safe;
        // Compacts only once more than a hop can be freed, then shifts prev and anaPos by the same
        // amount so all positions stay relative to index 0.
        if (drop > hop) {
            int tail = inLen - drop;
            System.arraycopy(inLeft, drop, inLeft, 0, tail);
            System.arraycopy(inRight, drop, inRight, 0, tail);
            inLen = tail;
            prev -= drop;
            anaPos -= drop;
        }
        // Runs even when no new frame was produced, so leftover intermediate frames can still be
        // output.
        resample(p);
    }

    /** Lag in [lo, hi] (float samples) maximising x(pos+t)·y(lag+t), normalised by energy. */
    private int best(int pos, int lo, int hi) {
        int step = 2;                                         // coarse stride, then refine ±1
        // Scores start at -2, below the -1 given to silent candidates, so some lag is always
        // picked.
        double bestScore = -2; int best = lo;
        for (int lag = lo; lag <= hi; lag += step) {
            double dot = 0, energy = 0;
            for (int i = 0; i < hop; i += 4) {                // sparse inner sum
                // Left and right are summed to mono. Only the candidate's energy normalises the
                // score, since the reference grain at pos is the same for every lag.
                float x = inLeft[pos + i] + inRight[pos + i];
                float y = inLeft[lag + i] + inRight[lag + i];
                dot += x * y; energy += y * y;
            }
            // A silent candidate has no energy to correlate with: it scores below any real match,
            // except the candidate at pos itself, which wins outright.
            double score = energy > 0.001 ? dot / Math.sqrt(energy) : (lag == pos ? 1e9 : -1);
            if (score > bestScore) { bestScore = score; best = lag; }
        }
        // The refinement re-tests lags one frame beside the coarse winner within [lo, hi], and it
        // does not apply the silent-at-pos bonus.
        int rlo = Math.max(lo, best - 1), rhi = Math.min(hi, best + 1);
        for (int lag = rlo; lag <= rhi; lag++) {
            if (lag == best) continue;
            double dot = 0, energy = 0;
            for (int i = 0; i < hop; i += 4) {
                float x = inLeft[pos + i] + inRight[pos + i];
                float y = inLeft[lag + i] + inRight[lag + i];
                dot += x * y; energy += y * y;
            }
            double score = energy > 0.001 ? dot / Math.sqrt(energy) : -1;
            if (score > bestScore) { bestScore = score; best = lag; }
        }
        return best;
    }

    private void resample(float pitch) {
        // step = intermediate frames consumed per output frame; scaling it by pitch shifts pitch.
        double step = pitch * (double) rate / OUT_RATE;
        // At 44.1 kHz and pitch 1, step is 0.91875; pitch 2 doubles it, halving the length that
        // WSOLA stretched by 2. n is counted so the last read index k+2 stays below midLen.
        int n = (int) Math.floor((midLen - 3 - readPos) / step);
        if (n <= 0) return;                                    // keep 3 guard samples for the kernel
        ByteBuffer out = replaceOutputBuffer(n * 4);
        double x = readPos;
        for (int i = 0; i < n; i++) {
            int k = (int) x;
            float t = (float) (x - k);
            // k0 is clamped to 0 only for a first read at readPos 0; after a compaction readPos is
            // at least 1.
            int k0 = Math.max(0, k - 1);
            out.putShort(clip(hermite(midLeft[k0], midLeft[k], midLeft[k + 1], midLeft[k + 2], t)));
            out.putShort(clip(hermite(midRight[k0], midRight[k], midRight[k + 1], midRight[k + 2], t)));
            x += step;
        }
        out.flip();
        // Keeps one frame before the next read index for p0. For example, midLen 960, readPos 0
        // and step 1 give n 957, x 957 and drop 956, leaving 4 frames and readPos 1.
        int drop = Math.max(0, (int) Math.floor(x) - 1);
        if (drop > 0) {
            int tail = midLen - drop;
            System.arraycopy(midLeft, drop, midLeft, 0, tail);
            System.arraycopy(midRight, drop, midRight, 0, tail);
            midLen = tail;
            x -= drop;
        }
        readPos = x;
    }

    /**
     * Catmull-Rom cubic passing through p1 at t=0 and p2 at t=1, with slopes taken from the outer
     * neighbours.
     */
    private static float hermite(float p0, float p1, float p2, float p3, float t) {
        float c1 = 0.5f * (p2 - p0);
        float c2 = p0 - 2.5f * p1 + 2 * p2 - 0.5f * p3;
        float c3 = 0.5f * (p3 - p0) + 1.5f * (p1 - p2);
        return ((c3 * t + c2) * t + c1) * t + p1;
    }

    private static short clip(float v) {
        // Rounds, then saturates to the 16-bit range so overshoot from the kernel cannot wrap
        // around.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    private void grow(int need) {
        if (inLeft.length >= need) return;
        // Keeps both channels at the same capacity, at least doubling so repeated appends stay
        // amortised.
        int to = Math.max(need, inLeft.length * 2);
        inLeft = Arrays.copyOf(inLeft, to);
        inRight = Arrays.copyOf(inRight, to);
    }

    private void growMid(int need) {
        if (midLeft.length >= need) return;
        int to = Math.max(need, Math.max(4096, midLeft.length * 2));
        midLeft = Arrays.copyOf(midLeft, to);
        midRight = Arrays.copyOf(midRight, to);
    }

    // -- lifecycle --------------------------------------------------------------------------

    // Reset to a clean ramp-up. Pre-fill the overlap with silence so the first real frame ramps in
    // instead of crossfading against leftover buffer contents, and sit the analysis position at the
    // frame start. Called on reset and on flush. Keeps the configured output format.
    private void reset0() {
        // Before configuration hop is 0, so pre falls back to 1.
        int pre = Math.max(1, hop);
        if (inLeft.length < 8 * pre) {
            inLeft = new float[8 * pre];
            inRight = new float[8 * pre];
        }
        Arrays.fill(inLeft, 0, pre, 0f);
        Arrays.fill(inRight, 0, pre, 0f);
        inLen = pre;
        prev = 0;
        // With prev 0, the first frame's inPos is hop, which equals anaPos, so at unity ratio the
        // shortcut applies from the first frame.
        anaPos = pre;
        midLen = 0;
        readPos = 0;
    }

    @Override public void onFlush() { reset0(); }
    @Override public void onReset() { reset0(); }
}
