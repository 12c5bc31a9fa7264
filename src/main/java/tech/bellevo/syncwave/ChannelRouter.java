package tech.bellevo.syncwave;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Routes the decoded 16-bit stream to this speaker's channel role and applies,
 * in order: vocal presence, capture ring (loop / scratch playback), orbit gain,
 * EQ cascade, stereo image, one effect and the output gain. Output is always
 * 16-bit stereo.
 *
 * Setters only write volatile values; the audio thread picks them up at the
 * next buffer.
 */
public final class ChannelRouter extends BaseAudioProcessor {

    /**
     * A power of two lets frame numbers map into the ring with a mask. At 48 kHz it holds about
     * 21.8 s.
     */
    private static final int HIST = 1 << 20; // capture ring, power of two

    /** Oscilloscope ring of (L+R) samples, power of two. */
    public static final int SCOPE = 1 << 16;
    /** A requested loop: start and length in seconds. */
    public static final class LoopSpec {
        final double in;
        final double len;
        /** Keep the current loop phase when only the length changes. */
        final boolean keepPlace;
        public LoopSpec(double in, double len, boolean keepPlace) {
            this.in = in; this.len = len; this.keepPlace = keepPlace;
        }
    }

    /** The channel role this speaker plays. */
    private volatile String role = "stereo";

    /** The orbit runs while the period is above 0.1. */
    private volatile float orbitPeriod = 0, orbitPhase = 0;
    /** Orbit lobe width: 1 neutral, lower is tighter, higher is broader. */
    private volatile float orbitFlow = 1;

    private volatile float outGain = 1f;
    private double curGain = 1, gainGlide = 0.0026; // ~8ms, recomputed per rate

    private volatile EqSettings.Filters filters = null;
    private int inCh = 2, sampleRate = 48000;
    /** Filters last taken from setEq; {@link #built} is their copy at the current rate. */
    private EqSettings.Filters source;

    public volatile int scopeRate = 48000;
    private double[][] state = new double[0][];
    private EqSettings.Filters built;
    /** Precomputed 120 Hz 2nd-order lowpass (LFE): b0, b1, b2, a1, a2. */
    private final double[] lowpassCoef = new double[5];
    /** TDF-II memory of the two cascaded sections: z1, z2 of each. */
    private final double[] lowpassState = new double[4];
    /** Stream frame counter of the capture ring; -1 = not yet anchored. */
    private long inFrame = -1;

    /** Capture ring: stereo interleaved, HIST frames. */
    private volatile short[] hist;
    private long histStart, histEnd;
    private volatile long inputUs;
    private volatile boolean fed;

    /** Requested loop and its audio-thread view. */
    private volatile LoopSpec loopReq;
    private LoopSpec loopSeen;
    private long loopIn = -1, loopLen, loopPhase;

    // head modes: 0 direct, 1 loop, 2 scratch, -1 leaving a loop
    private int mode;
    private volatile boolean scratchOn;
    private volatile float scratchTarget = 1f;
    private double head, headV = 1, headK = 0.002;
    // two cascaded stylus poles of the scratch read
    private double stylusLeft, stylusRight, stylus2Left, stylus2Right;

    // crossfade state for mode changes
    private int fade, fadeLen = 288;
    private int oldMode;
    private long oldIn, oldLen, oldPhase;
    private double oldHead, oldV;
    private double curPre = 1; // preamp glide
    private double readLeft, readRight; // output of readHead/readLoop

    /** Frames written so far; also the scope write position. */
    public volatile long written;

    private static short clip(double v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    /** Soft knee below full scale: levels up to 0.708 of full scale pass
     * unchanged, anything above eases into the ceiling with tanh. */
    private static double soft(double v) {
        // Example: an input at 0.9 of full scale (29491) comes out near 0.876 (about 28717). Since
        // tanh stays below 1, the output never reaches 32767.
        double a = v / 32768;
        double m = Math.abs(a);
        if (m <= 0.708) return v;
        final double knee = 0.708, span = 1 - knee;
        double y = knee + span * Math.tanh((m - knee) / span);
        return Math.signum(a) * y * 32767;
    }

    /** Resolve a role to its source channel for a layout of {@code ch}
     *  channels; -1 = no own channel (mix of the first two). */
    public static int index(String role, int ch) {
        // With mono input every role reads channel 0. lfe gets -1 here but falls back to o[0] in
        // queueInput as well.
        if (ch == 1) return "lfe".equals(role) ? -1 : 0;
        if (ch < 4)  return switch (role) {
            case "left", "surround-left", "rear-left" -> 0;
            case "right", "surround-right", "rear-right" -> 1;
            default -> -1; };
        if (ch < 6)  return switch (role) {
            case "left" -> 0;
            case "right" -> 1;
            case "surround-left", "rear-left" -> 2;
            case "surround-right", "rear-right" -> 3;
            default -> -1; };
        return switch (role) {
            case "left" -> 0;
            case "right" -> 1;
            case "center" -> 2;
            case "lfe" -> 3;
            // From 8 channels up, the surrounds move to 6 and 7, while the rear roles stay on 4
            // and 5.
            case "surround-left" -> ch >= 8 ? 6 : 4;
            case "surround-right" -> ch >= 8 ? 7 : 5;
            case "rear-left" -> 4;
            case "rear-right" -> 5;
            default -> -1; };
    }

    /** Two cascaded TDF-II sections of the 120 Hz lowpass (LFE role). */
    private double lowpass(double x) {
        // Both sections share the coefficients, giving a 4th-order slope. z[0..1] belong to the
        // first section and z[2..3] to the second.
        double[] b = lowpassCoef, z = lowpassState;
        double v = b[0] * x + z[0];
        z[0] = b[1] * x - b[3] * v + z[1];
        z[1] = b[2] * x - b[4] * v;
        double y = b[0] * v + z[2];
        z[2] = b[1] * v - b[3] * y + z[3];
        z[3] = b[2] * v - b[4] * y;
        return y;
    }

    /** Stage angle of a role in radians, 0 = front, growing toward the right;
     *  NaN for roles without a place on the stage. */
    public static double roleAngle(String r) {
        // Each left/right pair mirrors across the front: the two angles of a pair add up to 2π.
        return switch (r == null ? "" : r) {
        case "center"         -> 0.0;
        case "surround-right" -> 2.199114857512855;
        case "rear-left"      -> 3.2986722862692828;
        case "left"           -> 5.183627878423159;
        case "rear-right"     -> 2.9845130209103035;
        case "right"          -> 1.0995574287564276;
        case "surround-left"  -> 4.084070449666731;
        default -> Double.NaN; };
    }

    /** Stage gain of {@code role} with the orbit peak at {@code phase} (1 if unroled). */
    public static float orbitGainForRole(String r, float phase) {
        return orbitGainForRole(r, phase, 1f);
    }

    /** Stage gain of {@code role} with the orbit peak at {@code phase}, lobe
     *  widened by {@code flow}; never below 0.08, 1 if unroled. */
    public static float orbitGainForRole(String r, float phase, float flow) {
        double target = roleAngle(r);
        if (Double.isNaN(target)) return 1f;
        double a = target - phase * Math.PI * 2.0;
        while (a >  Math.PI) a -= 2.0 * Math.PI;
        while (a < -Math.PI) a += 2.0 * Math.PI;
        // The angle is wrapped to [-π, π]. Beyond π/2 · flow from the peak the cosine term is 0
        // and only the 0.08 floor remains. Example: right at phase 0 with flow 1 gives cos(1.0996)
        // ≈ 0.454, so 0.454 · 0.92 + 0.08 ≈ 0.498.
        return (float) (Math.max(0.0, Math.cos(a / Math.max(0.35, flow))) * 0.92 + 0.08);
    }

    public void setOrbit(float period, float phase) {
        setOrbit(period, phase, orbitFlow > 0 ? orbitFlow : 1f);
    }

    /** Phase is wrapped into [0,1); a flow of 0.05 or less means neutral,
     * otherwise it is clamped to 0.3–1.8. */
    public void setOrbit(float period, float phase, float flow) {
        orbitPeriod = period;
        // Negatives wrap too: -0.25 becomes 0.75.
        orbitPhase = phase - (float) Math.floor(phase);
        orbitFlow = flow <= 0.05f ? 1f : Math.max(0.3f, Math.min(1.8f, flow));
    }

    public void setOutGain(float g) {
        // Gain is kept in 0–1.5; above 1 the output also passes the soft ceiling.
        outGain = g <= 0 ? 0 : Math.min(1.5f, g);
    }

    public void setEq(EqSettings eq) { this.filters = eq.filters(); }

    /** Vocal presence: -1 = karaoke cut, +1 = centre vocal band alone. */
    private volatile float vocal;
    private float vocalNow;
    private double vocK = 0.001;

    public void setVocal(float v) {
        vocal = Math.max(-1f, Math.min(1f, v));
    }

    // Two one-pole lowpasses on the mid signal, at 200 Hz and 5 kHz; their
    // difference is the vocal band that the presence control cuts or keeps.
    private double vocalLow, vocalHigh;
    private double vLoK = 0.03, vHiK = 0.5;

    public void setRole(String r) { this.role = r != null ? r : "stereo"; }

    /** Scratch playback on the captured stream: the head glides toward
     * {@code target} speed while {@code on}. */
    public void scratch(boolean on, float target) {
        this.scratchTarget = target;
        this.scratchOn = on;
    }

    private volatile double headSec = -1, headLag;
    /** Scratch head position, seconds of stream time; -1 when not scratching. */
    public double headSeconds() { return headSec; }
    /** Scratch head lag behind the live edge, seconds. */
    public double headLag() { return headLag; }

    /** True when capture is on and input timing has been fed. */
    public boolean loopsHere() {
        return hist != null && fed;
    }

    /** Turns the capture ring on or off; off also drops the loop and scratch. */
    public void setHistory(boolean on) {
        if (on) {
            // This allocates 2 · HIST shorts, 4 MiB. The audio thread reads hist into a local once
            // per buffer, so clearing it takes effect at the next buffer.
            if (hist == null) hist = new short[2 * HIST];
            return;
        }
        hist = null;
        loopReq = null;
        scratchOn = false;
    }

    public void setLoop(double from, double to) {
        setLoop(from, to, false);
    }

    /** Loop from {@code from} to {@code to} seconds; an empty or negative range clears it. */
    public void setLoop(double from, double to, boolean keepPlace) {
        LoopSpec cur = loopReq;
        if (!(from < 0) && !(to <= from)) {
            double len = to - from;
            // Only a changed start or length replaces loopReq; a change of keepPlace alone is
            // ignored.
            if (cur == null || cur.in != from || cur.len != len) {
                loopReq = new LoopSpec(from, len, keepPlace);
            }
        } else if (cur != null) {
            loopReq = null;
        }
    }

    // ── FX bus: one effect in the signal path at a time. ──────────────────
    private volatile int fxType;
    public static final int FX_OFF = 0, FX_ECHO = 1, FX_DELAY = 2;
    public static final int FX_REVERB = 3, FX_FLANGER = 4, FX_PHASER = 5;
    private volatile float fxX = 0.5f, fxY = 0.5f;
    /** Delay lines, two seconds at the current rate. */
    private float[] delayLeft = new float[0], delayRight = new float[0];
    private int delayWrite;
    private double feedbackLeft, feedbackRight, dSmooth;
    private int fxRan;
    private double lfoPhase;
    /** Reverb: 8 damped combs (the right four 23 samples longer) feeding
     *  4 allpass diffusers. */
    private static final int[] COMB = {1116, 1188, 1277, 1356}, ALLPASS = {556, 441};
    private final float[][] comb = new float[8][], allpass = new float[4][];
    private final int[] combI = new int[8], apI = new int[4];
    private final double[] combLp = new double[8], phaserState = new double[8], fxOut = new double[2];

    public final float[] scope = new float[SCOPE];

    /** Selects the effect; both knobs are clamped to 0–1. */
    public void setFx(int type, float x, float y) {
        fxX = Math.max(0f, Math.min(1f, x));
        fxY = Math.max(0f, Math.min(1f, y));
        this.fxType = type;
    }

    /** Stylus smoothing coefficient: the pickup corner rises with head speed. */
    public static double stylusK(double v, int rate) {
        // The corner is 250 Hz at standstill and 16250 Hz at normal speed, capped at 18 kHz. At 48
        // kHz a speed of 1 gives k ≈ 0.881.
        double hz = Math.min(18000.0, Math.min(1.2, Math.abs(v)) * 16000.0 + 250.0);
        return 1.0 - Math.exp(hz * (-2 * Math.PI) / Math.max(8000, rate));
    }

    /** Linear-interpolated read {@code delay} frames behind the write position. */
    private float tapDelay(float[] buf, double delay) {
        int n = buf.length;
        double pos = delayWrite - delay;
        while (pos < 0) pos += n;
        int i = (int) pos;
        double frac = pos - i;
        return (float) (buf[(i + 1) % n] * frac + (1 - frac) * buf[i % n]);
    }

    private void applyEffect(int type, double l, double r) {
        float x = fxX, y = fxY;
        int n = delayLeft.length;
        switch (type) {
        case FX_DELAY:
        case FX_ECHO: {
            // 60 ms – 750 ms, time knob glides so a slam doesn't zipper.
            double target = (0.06 + x * 0.69) * sampleRate;
            // A zero dSmooth, as fxAlloc leaves it, jumps straight to the target instead of
            // sweeping up from no delay.
            dSmooth = dSmooth == 0 ? target : JsFormat.RowLayoutHelper.glide(target, dSmooth, 0.012, dSmooth);
            double mix = 0.15 + y * 0.65;
            double tl = tapDelay(delayLeft, dSmooth), tr = tapDelay(delayRight, dSmooth);
            if (type == FX_ECHO) {
                // Feedback runs through a one-pole smoother.
                feedbackLeft = JsFormat.RowLayoutHelper.glide(tl, feedbackLeft, 0.35, feedbackLeft);
                feedbackRight = JsFormat.RowLayoutHelper.glide(tr, feedbackRight, 0.35, feedbackRight);
                delayLeft[delayWrite] = (float) (l + mix * feedbackLeft);
                delayRight[delayWrite] = (float) (r + mix * feedbackRight);
            } else {
                // Ping-pong: each line is fed from the other line's tap.
                delayLeft[delayWrite] = (float) (tr * mix + 0.5 * (l + r));
                delayRight[delayWrite] = (float) (tl * mix);
            }
            double wet = 0.35 + y * 0.4;
            l += wet * tl; r += wet * tr;
            break;
        }
        case FX_REVERB: {
            // 8 parallel combs, one-pole damped, 4+4 into two allpass chains.
            double fb = 0.70 + x * 0.27, damp = 0.25;
            // All combs take the same mono feed; combs 0–3 make the left return and 4–7 the right.
            double in = 0.015 * (l + r);
            double wetA = 0, wetB = 0;
            for (int c = 0; c < 8; c++) {
                float[] d = comb[c];
                float o = d[combI[c]];
                combLp[c] = combLp[c] * damp + (1 - damp) * o;
                d[combI[c]] = (float) (in + fb * combLp[c]);
                combI[c] = ++combI[c] % d.length;
                if (c < 4) wetA += o; else wetB += o;
            }
            for (int a = 0; a < 4; a++) {
                double v = (a < 2 ? wetA : wetB);
                float[] d = allpass[a];
                float t = d[apI[a]], w = (float) (v + 0.5 * t);
                d[apI[a]] = w; apI[a] = ++apI[a] % d.length;
                double o = t - v;
                if (a < 2) wetA = o; else wetB = o;
            }
            double mix = y; // parallel wet return — dry never leaves
            l = (1 - mix * 0.5) * l + mix * 3.0 * wetA;
            r = (1 - mix * 0.5) * r + mix * 3.0 * wetB;
            break;
        }
        case FX_FLANGER: {
            // The LFO runs at 0.05–1.25 Hz. lfoPhase is shared with the phaser and fxAlloc does
            // not reset it.
            lfoPhase += (0.05 + x * 1.2) * 2 * Math.PI / sampleRate;
            if (lfoPhase > 2 * Math.PI) lfoPhase -= 2 * Math.PI;
            // The delay sweeps from 0.8 ms up to 6.8 ms at full y, about 38 to 326 frames at 48
            // kHz.
            double depth = ((0.3 + 0.7 * y) * (0.006 * (0.5 + 0.5 * Math.sin(lfoPhase))) + 0.0008) * sampleRate;
            double wl = tapDelay(delayLeft, depth), wr = tapDelay(delayRight, depth);
            delayLeft[delayWrite] = (float) (l + 0.55 * wl);
            delayRight[delayWrite] = (float) (r + 0.55 * wr);
            l = 0.7 * (l + wl); r = 0.7 * (r + wr);
            break;
        }
        case FX_PHASER: {
            lfoPhase += (0.1 + x * 2) * 2 * Math.PI / sampleRate;
            if (lfoPhase > 2 * Math.PI) lfoPhase -= 2 * Math.PI;
            // The allpass corner sweeps 300–2800 Hz, and the tan form turns it into a first-order
            // allpass coefficient. phaserState 0–3 belongs to the left chain and 4–7 to the right.
            // The feedback fields are shared with echo, and fxAlloc clears them when the type
            // changes.
            double a = (300 + 2500 * (0.5 + 0.5 * Math.sin(lfoPhase))) * Math.PI / sampleRate;
            double t = Math.tan(a), ap = (t - 1) / (t + 1), sl = l + 0.5 * feedbackLeft, sr = r + 0.5 * feedbackRight;
            for (int s = 0; s < 4; s++) {
                double v = sl * ap + phaserState[s]; phaserState[s] = sl - ap * v; sl = v;
                v = sr * ap + phaserState[s + 4]; phaserState[s + 4] = sr - ap * v; sr = v;
            }
            feedbackLeft = sl; feedbackRight = sr;
            double mix = 0.3 + 0.5 * y;
            l = mix * sl + (1 - mix * 0.5) * l;
            r = mix * sr + (1 - mix * 0.5) * r;
            break;
        }
        }
        // Reverb and phaser don't use the delay lines.
        if (type != FX_REVERB && type != FX_PHASER) delayWrite = ++delayWrite % n;
        fxOut[0] = l; fxOut[1] = r;
    }

    private void fxAlloc() {
        // This is two seconds of frames; the longest echo tap, 750 ms, stays inside it.
        int n = (int) (2 * sampleRate);
        if (delayLeft.length != n) { delayLeft = new float[n]; delayRight = new float[n]; }
        else { Arrays.fill(delayLeft, 0); Arrays.fill(delayRight, 0); }
        delayWrite = 0; dSmooth = 0; feedbackLeft = feedbackRight = 0;
        double s = sampleRate / 44100.0;
        // Lengths are given for 44.1 kHz and scaled to the rate. At 48 kHz comb 1116 becomes 1214
        // frames on the left and 1237 on the right.
        for (int c = 0; c < 8; c++) { comb[c] = new float[(int) (COMB[c % 4] * s) + (c >= 4 ? 23 : 0)]; combI[c] = 0; combLp[c] = 0; }
        for (int a = 0; a < 4; a++) { allpass[a] = new float[(int) (ALLPASS[a % 2] * s) + (a >= 2 ? 23 : 0)]; apI[a] = 0; }
        Arrays.fill(phaserState, 0);
    }

    @Override
    public AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat in)
            throws AudioProcessor.UnhandledAudioFormatException {
        if (in.encoding != C.ENCODING_PCM_16BIT)
            throw new AudioProcessor.UnhandledAudioFormatException(in);
        inCh = Math.max(1, in.channelCount);
        sampleRate = scopeRate = in.sampleRate;
        // The glide uses an 8 ms time constant: at 48 kHz, 1 - exp(-1/384) ≈ 0.0026. Rates below
        // 8000 are treated as 8000.
        gainGlide = 1 - Math.exp(-1 / (Math.max(8000, sampleRate) * 0.008));
        headK = 1 - Math.exp(-1 / (Math.max(8000, sampleRate) * 0.004));
        vocK = 1 - Math.exp(-1 / (Math.max(8000, sampleRate) * 0.025));
        vLoK = 1 - Math.exp(-2 * Math.PI * 200 / Math.max(8000, sampleRate));
        vHiK = 1 - Math.exp(-2 * Math.PI * 5000 / Math.max(8000, sampleRate));
        // 6 ms is 288 frames at 48 kHz, and never fewer than 32.
        fadeLen = Math.max(32, sampleRate * 6 / 1000);
        inFrame = -1;
        // ~120 Hz 2nd-order lowpass for the LFE role.
        System.arraycopy(Biquad.lowpass(120, 0.707, sampleRate), 0, lowpassCoef, 0, 5);
        Arrays.fill(lowpassState, 0);
        // Clearing source and built makes queueInput rebuild the EQ at the new rate.
        source = null;
        built = null;
        state = new double[0][];
        return new AudioProcessor.AudioFormat(in.sampleRate, 2, C.ENCODING_PCM_16BIT);
    }

    @Override
    public void onFlush() { Arrays.fill(lowpassState, 0); for (double[] row : state) Arrays.fill(row, 0); inFrame = -1; }

    /** Stream position of the input, microseconds; a jump re-anchors the capture ring. */
    public void setInputTime(long inputUs) { this.inputUs = inputUs; this.fed = true; }

    @Override
    public void queueInput(ByteBuffer in) {
        int bytesPerFrame = 2 * inCh;
        int frames = in.remaining() / bytesPerFrame;
        if (frames == 0) return;
        // Each output frame is 4 bytes: two 16-bit channels.
        ByteBuffer out = replaceOutputBuffer(frames * 4);
        // The settings are read once, so a setter call cannot split one buffer between two
        // settings.
        String role = this.role;
        int pick = index(role, inCh);
        EqSettings.Filters filters = this.filters;
        // The second test rebuilds after onConfigure cleared built, even with the same filters
        // object. state is resized only when the stage count changes; otherwise filter memory
        // carries over.
        if (filters != source || (built == null && filters != null)) {
            source = filters;
            built = filters == null ? null : (filters.rate == sampleRate ? filters : filters.at(sampleRate));
            int n = built == null ? 0 : built.coef.length;
            if (state.length != n) state = new double[n][4];
        }
        short[] hist = this.hist;
        // The ring follows its own frame counter; inputUs only re-anchors it
        // when the two drift apart by more than 100 ms (a seek).
        if (hist != null) {
            long inputFrame = Math.round(inputUs * (double) sampleRate / 1_000_000);
            // Example at 48 kHz: inputUs 2000000 gives frame 96000, and a gap above 4800 frames
            // re-anchors. Re-anchoring empties the ring by its bounds without zeroing it, and
            // drops the loop and any fade.
            if (inFrame < 0 || Math.abs(inputFrame - inFrame) > sampleRate / 10) {
                inFrame = inputFrame;
                histEnd = histStart = inputFrame;
                loopIn = -1;
                loopPhase = 0;
                // Clearing loopSeen makes a pending loop request apply again against the new
                // anchor.
                loopSeen = null;
                mode = 0;
                fade = 0;
            }
            // keepPlace with an unchanged start only swaps the length and keeps
            // the loop-relative phase; any other change fades the old loop out.
            LoopSpec r = loopReq;
            // This is a reference comparison. setLoop only makes a new LoopSpec when the start or
            // length changes, so repeating a request does not restart the loop.
            if (r != loopSeen) {
                loopSeen = r;
                long in0 = r != null ? Math.round(r.in * sampleRate) : -1;
                long len = r != null ? Math.max(32, Math.round(r.len * sampleRate)) : 0;
                if (r != null && r.keepPlace && loopIn >= 0 && in0 == loopIn
                        && len < HIST - 2L * sampleRate) {
                    long along = inFrame - loopIn;
                    // While the loop is playing, the new phase makes (inFrame - loopIn + phase)
                    // land on the frame now being heard, so playback continues without a jump;
                    // otherwise the phase becomes 0. Example: loopIn 0, inFrame 10000, length 4000
                    // and phase 0 give position 2000 and a new phase of -8000.
                    loopPhase = (mode == 1 ? (loopPhase + along) % loopLen : along) - along;
                    loopLen = len;
                } else {
                if (mode == 1) {
                    oldMode = 1; oldIn = loopIn; oldLen = loopLen; oldPhase = loopPhase;
                    // Mode -1 matches no computed mode, so the next frame switches modes. Because
                    // -1 is negative, that switch does not overwrite the old loop saved here, and
                    // the fade keeps playing it.
                    fade = fadeLen; mode = -1;
                }
                loopIn = -1; loopPhase = 0;
                if (r != null) {
                    // A start older than the ring is moved forward by whole
                    // loop lengths; loops that don't fit the ring are ignored.
                    long start = Math.round(r.in * sampleRate);
                    long span = Math.max(32, Math.round(r.len * sampleRate));
                    if (start < histStart)
                        start += (long) Math.ceil((double) (histStart - start) / span) * span;
                    // At 48 kHz the limit is 1048576 - 96000 = 952576 frames, about 19.8 s.
                    if (span < HIST - 2L * sampleRate) {
                        this.loopIn = start;
                        loopLen = span;
                    }
                }
                }
            }
        }
        double[][] coef = built == null ? null : built.coef;
        short[] o = new short[inCh];
        double preLevel = built == null ? 1 : built.preamp;
        boolean limitHere = built != null && built.limit;
        long now = written;
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < inCh; c++) o[c] = in.getShort();
            // ── Vocal presence: -1 = karaoke cut, +1 = centre vocal band alone.
            float v = vocal;
            if (inCh >= 2 && (v != 0 || vocalNow != 0)) {
                vocalNow += (v - vocalNow) * (float) vocK;
                // Once the control is back at 0 and settled, the stage stops running and the band
                // filters restart from zero next time.
                if (v == 0 && Math.abs(vocalNow) < 0.002f) { vocalNow = 0; vocalLow = vocalHigh = 0; }
                double mid = (o[0] + o[1]) * 0.5, side = (o[0] - o[1]) * 0.5;
                vocalLow += (mid - vocalLow) * vLoK;
                vocalHigh += (mid - vocalHigh) * vHiK;
                double band = vocalHigh - vocalLow; // 200 Hz – 5 kHz of the mid
                if (vocalNow < 0) {
                    // Karaoke: cut the vocal band from the mid and widen the side.
                    double pV = -vocalNow;
                    mid -= pV * band;
                    side *= 1 + 0.4 * pV;
                } else {
                    // Presence: drop everything but the vocal band, and the side.
                    mid -= (mid - band) * vocalNow;
                    side *= (1 - vocalNow);
                }
                // Only the first two channels are rewritten, each clipped to 16 bits.
                o[0] = clip(mid + side);
                o[1] = clip(mid - side);
            }
            double l, r;
            if ("stereo".equals(role)) {
                if (inCh == 1)
                    l = r = o[0];
                else if (inCh >= 6) {
                    // Surround downmix: fronts, centre and surrounds at -3 dB.
                    double sl = o[inCh >= 8 ? 6 : 4], sr = o[inCh >= 8 ? 7 : 5];
                    // The LFE channel 3 is left out. The sum can exceed 16 bits and is clipped
                    // only where it is stored or output.
                    l = o[0] + 0.707 * o[2] + 0.707 * sl;
                    r = o[1] + 0.707 * o[2] + 0.707 * sr;
                } else {
                    l = o[0];
                    r = o[1];
                }
            } else if ("mono".equals(role)) {
                double sum = 0;
                for (int c = 0; c < inCh; c++) sum += o[c];
                // The average includes every channel, LFE too.
                l = r = sum / inCh;
            } else {
                l = r = pick >= 0 ? o[pick] : (inCh >= 2 ? (o[0] + o[1]) / 2.0 : o[0]);
                if ("lfe".equals(role)) l = r = lowpass(l);
            }
            // ── Capture + head ───────────────────────────────────────────────
            if (hist != null) {
                long fr = inFrame; inFrame++;
                // While a loop is held, stop writing before the ring would
                // overwrite the loop start.
                if (loopIn < 0 || fr < loopIn + (HIST - 2)) {
                    // Masking with HIST - 1 gives an index in range even for negative frame
                    // numbers, which % would not.
                    int w = (int) ((fr & (HIST - 1)) * 2);
                    hist[w] = clip(l); hist[w + 1] = clip(r);
                    histEnd = fr + 1;
                    // This keeps histEnd - histStart at most HIST, the frames the ring can still
                    // read back.
                    if (fr + 1 - histStart > HIST) histStart = fr - (HIST - 1);
                }
                int newMode = scratchOn ? 2
                        : (loopIn >= 0 && (fr >= loopIn + loopLen || loopPhase != 0)) ? 1 : 0;
                if (newMode != mode) {
                    // Start the new mode from the position the old one was playing.
                    double playHead = mode == 1 ? loopIn + ((fr - loopIn + loopPhase) % loopLen) : fr;
                    // Only a non-negative mode snapshots its state. Coming from direct mode, the
                    // fade starts from the unprocessed signal.
                    if (mode >= 0) { oldMode = mode; oldIn = loopIn; oldLen = loopLen; oldPhase = loopPhase; oldHead = head; oldV = headV; fade = fadeLen; }
                    if (newMode == 2) { head = playHead; headV = 1; stylusLeft = stylus2Left = l; stylusRight = stylus2Right = r; }
                    else headSec = -1;
                    mode = newMode;
                }
                double newL, newR;
                if (mode == 1) { readLoop(hist, loopIn, loopLen, fr, loopPhase); newL = readLeft; newR = readRight; }
                else if (mode == 2) {
                    // Speed is in frames per output frame: 1 plays at the normal rate, 0 stops,
                    // and negative runs backwards. It eases toward the target with the 4 ms headK.
                    headV += (scratchTarget - headV) * headK;
                    head += headV;
                    // lo keeps the head inside frames the ring still holds. hi keeps the
                    // interpolated read's second frame at or before the last written frame.
                    double lo = Math.max(histStart, histEnd - (HIST - 8));
                    double hi = histEnd - 2;
                    if (head < lo) head = lo; else if (head > hi) head = hi;
                    readHead(hist, head, headV);
                    // Two cascaded pickup poles smooth the scratch read.
                    double k = stylusK(headV, sampleRate);
                    stylusLeft = JsFormat.RowLayoutHelper.glide(readLeft, stylusLeft, k, stylusLeft);
                    stylusRight = JsFormat.RowLayoutHelper.glide(readRight, stylusRight, k, stylusRight);
                    stylus2Left = JsFormat.RowLayoutHelper.glide(stylusLeft, stylus2Left, k, stylus2Left);
                    stylus2Right = JsFormat.RowLayoutHelper.glide(stylusRight, stylus2Right, k, stylus2Right);
                    newL = stylus2Left; newR = stylus2Right;
                } else { newL = l; newR = r; }
                if (fade > 0) {
                    // Crossfade from the old mode (or the direct signal) to the new one.
                    double t = 1 - fade / (double) fadeLen;
                    // The old scratch head keeps moving at its last speed and is clamped like the
                    // live head.
                    if (oldMode == 1 && oldLen > 0) { readLoop(hist, oldIn, oldLen, fr, oldPhase); l = readLeft; r = readRight; }
                    else if (oldMode == 2) {
                        oldHead += oldV;
                        double hi = histEnd - 2, lo = Math.max(histStart, histEnd - (HIST - 8));
                        double dh = Math.min(hi, oldHead);
                        double h = Math.max(lo, dh);
                        readHead(hist, h, oldV); l = readLeft; r = readRight;
                    }
                    l = l * (1 - t) + newL * t;
                    r = r * (1 - t) + newR * t;
                    fade--;
                } else { l = newL; r = newR; }
            }
            scope[(int) ((now + f) & (SCOPE - 1))] = (float) ((l + r) / 65536.0);
            // ── Orbit: the gain rides the travelling peak ──
            if (orbitPeriod > 0.1f) {
                float ph = orbitPhase;
                float flow = orbitFlow;
                // lfe is never orbited. orbitPhase changes only through setOrbit, not here.
                if ("stereo".equals(role) || "mono".equals(role)) {
                    // Left follows the cosine, right the sine of the orbit phase.
                    double q = Math.PI * ph * 2 / Math.max(0.35, flow);
                    // Each gain stays within 0.15–1. At phase 0 with flow 1, left is 1 and right
                    // 0.575.
                    double gl = 0.15 + 0.85 * (0.5 + 0.5 * Math.cos(q));
                    double gr = 0.15 + 0.85 * (0.5 + 0.5 * Math.sin(q));
                    l *= gl; r *= gr;
                } else if (!"lfe".equals(role)) {
                    double g = orbitGainForRole(role, ph, flow);
                    l *= g; r *= g;
                }
            }
            if (coef != null) {
                // The preamp glides only while an EQ is active; curPre keeps its value when the EQ
                // goes away.
                curPre += (preLevel - curPre) * gainGlide;
                l *= curPre; r *= curPre;
                for (int s = 0; s < coef.length; s++) {
                    double[] k = coef[s], z = state[s];
                    // Only stages that are the shared PASS array itself are skipped.
                    if (k == EqSettings.PASS) continue;
                    // Transposed Direct Form II: stable, 4 numbers per stage.
                    double x = l; l = x * k[0] + z[0]; z[0] = x * k[1] + z[1] - k[3] * l; z[1] = x * k[2] - k[4] * l;
                    x = r; r = x * k[0] + z[2]; z[2] = x * k[1] + z[3] - k[3] * r; z[3] = x * k[2] - k[4] * r;
                }
                if (limitHere) { l = soft(l); r = soft(r); }
            }
            // ── Stereo image: side scales the width, gl/gr the level of each side.
            if (built != null) {
                double s = built.side;
                // This is skipped when neutral; s of 0 makes the output mono.
                if (s != 1 || built.gl != 1 || built.gr != 1) {
                    double m = (l + r) / 2, sd = (l - r) / 2 * s;
                    l = (m + sd) * built.gl;
                    r = (m - sd) * built.gr;
                }
            }
            // ── FX ──────────────────────────────────────────────────────────
            int type = fxType;
            if (type != FX_OFF) {
                // Any effect change reallocates or zeroes the buffers, so no tail of the previous
                // effect bleeds in. Resetting fxRan while off makes re-enabling the same effect
                // start clean too.
                if (type != fxRan) { fxAlloc(); fxRan = type; }
                applyEffect(type, l, r);
                l = soft(fxOut[0]); r = soft(fxOut[1]);
            } else fxRan = FX_OFF;
            // ── Output gain: glide to the target ────────────────────────────
            double g = outGain;
            if (curGain != g) {
                curGain += (g - curGain) * gainGlide;
                // Snapping ends the glide, so the multiply can be skipped once the target is
                // reached.
                if (Math.abs(g - curGain) < 1e-4) curGain = g;
            }
            if (curGain != 1) { l *= curGain; r *= curGain; }
            // Ceiling only above unity or with the EQ limiter on.
            if (curGain > 1 || limitHere) { l = soft(l); r = soft(r); }
            out.putShort(clip(l)); out.putShort(clip(r));
        }
        written = now + frames;
        // Frames are stream-absolute, so head / rate is stream time in seconds.
        if (hist != null && mode == 2) { headSec = head / sampleRate; headLag = (histEnd - head) / sampleRate; }
        else { headSec = -1; headLag = 0; }
        ((Buffer) in).position(in.limit());
        ((Buffer) out).flip();
    }

    /** Linear-interpolated read at {@code pos} (stream-absolute) into
     * {@link #readLeft}, muted as the speed {@code v} nears zero. */
    private void readHead(short[] hist, double pos, double v) {
        long base = (long) Math.floor(pos);
        // Speeds of 0.2 or more play at full level and 0.1 gives half, so a stopped head is
        // silent.
        double f = pos - base, gain = Math.min(1, Math.abs(v) * 5);
        int i = (int) (base & (HIST - 1)) * 2, n = (int) ((base + 1) & (HIST - 1)) * 2;
        readLeft = (hist[i] * (1 - f) + hist[n] * f) * gain;
        readRight = (hist[i + 1] * (1 - f) + hist[n + 1] * f) * gain;
    }

    /** Sample of the looping audio at stream frame {@code fr} (phase-shifted by
     *  {@code phase}) into {@link #readLeft}, with a crossfade at the seam. */
    private void readLoop(short[] hist, long in, long len, long fr, long phase) {
        long p = (fr - in + phase) % len;
        long pos = in + p;
        int r = (int) ((pos & (HIST - 1)) * 2);
        readLeft = hist[r]; readRight = hist[r + 1];
        // At the start of each pass the loop fades in from the audio that followed its end in the
        // stream (pos + len). At p 0, t is 0.5 / fadeLen, almost all continuation.
        if (p < fadeLen && len > fadeLen) {
            long d = pos + len;
            if (d < histEnd) { // only blend what the ring already holds
                double t = (p + 0.5) / fadeLen;
                int b = (int) ((d & (HIST - 1)) * 2);
                readLeft = readLeft * t + hist[b] * (1 - t);
                readRight = readRight * t + hist[b + 1] * (1 - t);
            }
        }
    }

}
