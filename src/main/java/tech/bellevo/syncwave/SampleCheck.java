package tech.bellevo.syncwave;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * SampleCheck turns a decoded sample into audio a pad can use: one-shots come
 * out trimmed to their sound, and loops come out as a whole number of beats
 * with a blended loop point. Along the way it centres the waveform, raises
 * quiet recordings, and refuses unusable audio with a message that says why.
 * Pure logic over 16-bit mono PCM.
 */
final class SampleCheck {

    private static final double MIN_BPM = 60.0;
    private static final double MAX_BPM = 200.0;

    // Tempo range and limits for fitting the file's length to whole beats.
    private static final int MIN_LENGTH_BPM = 70;
    private static final int MAX_LENGTH_BPM = 180;
    private static final double EXACT_FILE_SEC = 0.003;
    private static final double EXACT_AFTER_LEAD_SEC = 0.006;
    private static final double LENGTH_SLACK_SEC = 0.06;
    private static final double MAX_LENGTH_DOUBT = 0.35;
    private static final double ODD_LENGTH_DOUBT = 0.3;
    private static final int MAX_WHOLE_BEATS = 64;
    private static final int MAX_LOOP_BARS = 8;

    // Beat confidence above which the detected tempo is trusted, and the
    // lower one above which it still guides a guess.
    private static final double CLEAR_BEAT_CONFIDENCE = 0.3;
    private static final double MIN_BEAT_CONFIDENCE = 0.08;

    // A tempo written in the file name next to "bpm", before or after it.
    private static final Pattern BPM_WITH_UNIT = Pattern.compile(
        "(?<![0-9.])(\\d{2,3}(?:\\.\\d+)?)\\s*[-_ ]?bpm");
    private static final Pattern UNIT_BEFORE = Pattern.compile(
        "bpm\\s*[-_ ]?(\\d{2,3}(?:\\.\\d+)?)");
    /**
     * Only letters count as word edges: "hit2" matches, "white" doesn't.
     */
    private static final Pattern NON_LOOP_NAME = Pattern.compile(
        "(?<![a-z])(one[-_ ]?shot|hit|stab)(?![a-z])");

    private SampleCheck() {}

    /**
     * The tempo written in a file name ("break-128bpm.mp3", "bpm_90.wav"),
     * or 0 when the name carries none in the 40-300 range.
     */
    public static double bpmInName(String name) {
        if (name == null) return 0;
        String lower = name.toLowerCase(Locale.US);
        Matcher m = BPM_WITH_UNIT.matcher(lower);
        // The number-then-"bpm" order is tried first. Once it matches, an out-of-range value gives
        // 0 without trying the other order. Its lookbehind stops the tail of a longer number
        // matching: "1128bpm" gives none.
        if (m.find()) return inRange(Double.parseDouble(m.group(1)));
        m = UNIT_BEFORE.matcher(lower);
        return m.find() ? inRange(Double.parseDouble(m.group(1))) : 0;
    }

    private static final int TARGET_PEAK = 29205;   // level quiet sounds are raised to
    private static final int SILENT_PEAK = 33;      // ~ -60 dB
    private static final double MIN_SEC = 0.02;
    private static final double MAX_SEC = 600;

    /**
     * What the caller knows about the sample: crop points in seconds, a tempo
     * (0 when unknown), the file name and the wanted mode.
     */
    public static final class Options {
        double inSec;
        double outSec;
        double bpm;
        String fileName = "";
        /** -1 = choose by the rules, 0 = one-shot, 1 = loop. */
        int mode = -1;
    }

    /**
     * The outcome: the PCM to load, plus a note of everything changed
     * ({@code fixes}) and of the caveats worth showing ({@code warnings}).
     */
    public static final class Result {
        short[] pcm;
        boolean loop;
        int beats;
        double bpm;            // 0 when unknown
        String bpmFrom = "";   // "set" | "file name" | "file length" | "detected" | "length" | ""
        final List<String> fixes = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();

        /** One-line summary of the result. */
        public String headline(int sampleRate) {
            String len = String.format(Locale.US, "%.2f s", pcm.length / (double) sampleRate);
            if (!loop) return "One-shot \u00b7 " + len;
            // Counts divisible by 4 show as bars: 8 beats reads "2 bars".
            String unit = beats % 4 == 0
                ? (beats / 4) + (beats == 4 ? " bar" : " bars")
                : beats + (beats == 1 ? " beat" : " beats");
            return "Loop \u00b7 " + bpmRounded() + " BPM \u00b7 " + unit + " \u00b7 " + len;
        }

        public int bpmRounded() { return (int) Math.round(bpm); }
    }

    /** A reason the sample can't be used, with the step and the measurement behind it. */
    public static final class Failure extends Exception {
        final String step;         // pipeline step that gave way
        final String reason;       // the refusal, one short sentence
        final String detail;       // the measurement or exact rule behind it
        /** True when the sound itself is fine and can still be played. */
        final boolean playable;

        public Failure(String step, String reason, String detail, boolean playable) {
            super(step + ": " + reason);
            this.step = step;
            this.reason = reason;
            this.detail = detail == null ? "" : detail;
            this.playable = playable;
        }

        public String describe() {
            return reason + "\nStep: " + step + (detail.isEmpty() ? "" : "\nDetails: " + detail);
        }
    }

    /**
     * Run the whole pipeline over decoded mono samples at {@code sampleRate}.
     *
     * @throws Failure when the audio is unusable, with the step and the numbers.
     */
    public static Result compose(short[] in, int sampleRate, Options opt) throws Failure {
        if (in == null || in.length == 0) {
            throw new Failure("Checking the audio", "The file has no audio in it.",
                "0 samples after decoding", false);
        }

        // Crop to the chosen in/out points first.
        short[] pcm = crop(in, sampleRate, opt);
        double secs = pcm.length / (double) sampleRate;
        if (secs < MIN_SEC) {
            throw new Failure("Checking the audio",
                "It's too short to use.",
                ms(secs) + " of audio; at least " + ms(MIN_SEC) + " is needed", true);
        }
        if (secs > MAX_SEC) {
            throw new Failure("Checking the audio",
                "It's too long for a pad.",
                clock(secs) + " of audio; the limit is " + clock(MAX_SEC), false);
        }
        if (peak(pcm) < SILENT_PEAK) {
            throw new Failure("Checking the audio", "The sound is silent.",
                "Its loudest point is below -60 dB", false);
        }

        Result out = new Result();
        pcm = removeDc(pcm, out);
        Tempo tempo = tempo(pcm, sampleRate);
        // The name is read only without a set tempo, and the length search runs only when neither
        // gives one. composeLoop relies on this, since a non-null fit overrides any tempo it
        // picked.
        double nameBpm = opt.bpm > 0 ? 0 : bpmInName(opt.fileName);
        LengthFit lengthFit = (opt.bpm > 0 || nameBpm > 0) ? null
            : lengthFit(pcm, sampleRate, tempo);

        out.loop = decideLoop(pcm, sampleRate, opt, tempo, nameBpm, lengthFit);
        if (out.loop) composeLoop(pcm, sampleRate, opt, tempo, nameBpm, lengthFit, out);
        else composeOneShot(pcm, sampleRate, opt, out);
        // Runs after cutting and blending, so the gain suits the final sound. The seam check below
        // sees the raised audio, where only the 600 floor of the click test doesn't scale with it.
        setLevel(out);

        if (out.loop) {
            Inspection seam = inspect(out.pcm, 0, out.pcm.length, sampleRate, out.bpm);
            if (seam.click) {
                throw new Failure("Smoothing the loop point",
                    "The loop point still clicks after smoothing.",
                    "Jump of " + Math.abs(out.pcm[0] - out.pcm[out.pcm.length - 1])
                        + " at the seam", true);
            }
            if (!seam.wholeBeats) {
                throw new Failure("Cutting the loop", "The loop didn't come out as whole beats.",
                    String.format(Locale.US, "%.3f beats at %.2f BPM", seam.beats, out.bpm), true);
            }
        }
        return out;
    }

    /**
     * Lets composeLoop throw the checked Failure without declaring it; the Failure leaves compose
     * as thrown.
     */
    @SneakyThrows
    private static void composeLoop(short[] pcm, int sr, Options opt, Tempo tempo,
                                     double nameBpm, LengthFit lengthFit, Result out) {
        int lead = leadIn(pcm, sr);              // silence before the first sound
        double loopSec = (pcm.length - lead) / (double) sr;
        // Tempo sources, best first: a set BPM, the file name, a length that
        // fits whole beats, a clearly detected tempo, and last a guess from
        // the length alone.
        double bpm = opt.bpm > 0 ? opt.bpm : nameBpm;
        String bpmFrom = opt.bpm > 0 ? "set" : (nameBpm > 0 ? "file name" : "detected");
        // Starts true only for a set or named tempo; a clear detected beat sets it below. The grid
        // cut needs it.
        boolean steady = bpm > 0;
        int cutAt = -1, beats = 0;
        if (lengthFit != null) {
            bpm = lengthFit.bpm;
            cutAt = lengthFit.start;
            beats = lengthFit.beats;
            bpmFrom = "file length";
        } else if (bpm <= 0) {
            if (tempo.confidence >= CLEAR_BEAT_CONFIDENCE) {
                bpm = Math.abs(tempo.bpm - Math.rint(tempo.bpm)) < 0.6
                    ? Math.rint(tempo.bpm) : tempo.bpm;
                steady = true;
            } else {
                // No clear beat: take the power-of-two beat count that gives
                // the length the most likely tempo.
                beats = beatsFromLength(loopSec, tempo);
                if (beats == 0) {
                    // beats the sound would hold at the fastest tempo
                    double minBpm = MAX_BPM * loopSec / 60.0;
                    throw new Failure("Finding the tempo",
                        minBpm < 1.0
                            ? "It's too short to loop: under one beat at any tempo."
                            : "There's no steady beat to loop on. Set the BPM by hand and try again.",
                        String.format(Locale.US, "%.2f s of sound, beat confidence %.0f%%",
                            loopSec, tempo.confidence * 100), true);
                }
                // Example: 4 beats over 2.0 s gives 120 BPM.
                bpm = beats * 60.0 / loopSec;
                bpmFrom = "length";
                cutAt = lead;
                out.warnings.add("No clear beat: the BPM is a guess from its length."
                    + " Check it by ear.");
            }
        }
        if (cutAt < 0) {
            // Keep the whole sound, or the part after the lead-in, when it
            // already holds a usual whole number of beats.
            int[] tries = {0, lead};
            // The whole sound is tried before the part after the lead-in. When lead is 0, both
            // tries are the same.
            for (int t : tries) {
                double len = (pcm.length - t) / (double) sr;
                int b = fitsBeats(len, bpm);
                if (b > 0) { cutAt = t; beats = b; break; }
            }
        }

        // Otherwise cut the best-looping run of whole bars on the beat grid.
        boolean grooveSnap = false;
        if (cutAt < 0 && steady) {
            double beatLen = 60.0 / bpm * sr;
            // The 0.02 lets a length just short of a beat count as that beat: 3.985 beats floors
            // to 4.
            beats = (int) Math.floor((pcm.length - lead) / beatLen + 0.02);
            if (beats < 1) {
                throw new Failure("Cutting the loop", "It's shorter than one beat at this tempo.",
                    String.format(Locale.US, "%.2f s at %.1f BPM: %.2f beats",
                        loopSec, bpm, (pcm.length - lead) / beatLen), true);
            }
            beats = loopBeats(beats);
            cutAt = bestSection(pcm, lead, (int) Math.round(beats * beatLen), beatLen);
            grooveSnap = true;
        }
        if (grooveSnap) {
            // A start time is named only when the chosen bar lies more than 250 ms past the
            // lead-in.
            if (cutAt > sr / 4 + lead) {
                out.fixes.add("Cut " + barsWord(beats) + " from " + clock(cutAt / (double) sr)
                    + ", the part that loops best");
            } else {
                out.fixes.add("Cut to " + barsWord(beats) + " on the beat");
            }
        }
        // Never reads past the sound. 4 beats at 120 BPM and 44100 Hz is 88200 samples, or fewer
        // if less remains.
        int len = Math.min(pcm.length - cutAt, (int) Math.round(beats * 60.0 / bpm * sr));
        // The lead-in is reported only when it is over 10 ms and the cut starts there, not at a
        // later bar picked by bestSection.
        if (cutAt > sr / 100 && (!grooveSnap || cutAt == lead)) {
            out.fixes.add(String.format(Locale.US, "Removed %.2f s before the first beat",
                cutAt / (double) sr));
        }

        // Checked on the raw cut, before blending, so the note says whether the seam clicked to
        // begin with.
        boolean seamClick = inspect(pcm, cutAt, cutAt + len, sr, bpm).click;
        out.pcm = seamless(pcm, cutAt, len, sr);
        out.loop = true;
        out.beats = beats;
        out.bpm = bpm;
        out.bpmFrom = bpmFrom;
        out.fixes.add(seamClick ? "Smoothed the loop point (it clicked)"
            : "Blended the loop point");
    }

    private static void composeOneShot(short[] pcm, int sr, Options opt, Result out) {
        // Trim the silence around the sound, keeping 1 ms before it and 20 ms
        // after it.
        int thr = threshold(pcm);
        // A peak between 33 and 164 passes the silence check but has no sample above the
        // threshold. Then firstAbove gives 0 and lastAbove the last index, so nothing is trimmed.
        int s = firstAbove(pcm, thr) - sr / 1000;
        int e = lastAbove(pcm, thr) + 1 + sr / 50;
        s = Math.max(0, s);
        e = Math.min(pcm.length, e);
        if (s > sr / 100) {
            out.fixes.add(String.format(Locale.US, "Removed %.2f s of silence at the start",
                s / (double) sr));
        }
        if (pcm.length - e > sr / 10) {
            out.fixes.add(String.format(Locale.US, "Removed %.2f s of silence at the end",
                (pcm.length - e) / (double) sr));
        }
        short[] cut = slice(pcm, s, e);
        // A five millisecond fade-out, no longer than a quarter of the sound,
        // so the end doesn't click.
        int fade = Math.min(cut.length / 4, sr * 5 / 1000);
        for (int i = 0; i < fade; i++) {
            int idx = cut.length - 1 - i;
            // Factors run from 1/(fade+1) on the last sample up to fade/(fade+1). At 44100 Hz,
            // fade is 220.
            cut[idx] = (short) (cut[idx] * ((double) (i + 1) / (fade + 1)));
        }
        out.pcm = cut;
        out.bpm = opt.bpm > 0 ? opt.bpm : 0;
        out.bpmFrom = opt.bpm > 0 ? "set" : "";
    }

    private static double correlation(short[] y, int a, int b, int n) {
        double cross = 0.0;
        // Both powers start at 1, so a silent window gives 0 instead of dividing by zero.
        double powA = 1.0;
        double powB = 1.0;
        for (int i = 0; i < n; i++) {
            short sa = y[a + i];
            short sb = y[b + i];
            cross += (double) sa * sb;
            powA += (double) sa * sa;
            powB += (double) sb * sb;
        }
        return cross / Math.sqrt(powA * powB);
    }

    private static short[] crop(short[] pcm, int sr, Options opt) throws Failure {
        // The crop applies when either point is above 0. An out point that isn't after the in
        // point means the end of the sound.
        if (opt.inSec <= 0 && opt.outSec <= 0) return pcm;
        int s = (int) Math.round(Math.max(0, opt.inSec) * sr);
        int e = opt.outSec > opt.inSec
            ? (int) Math.round(opt.outSec * sr) : pcm.length;
        e = Math.min(e, pcm.length);
        if (s >= e) {
            throw new Failure("Reading the crop", "The crop is outside the sound.",
                String.format(Locale.US, "Crop starts at %.2f s, the sound is %.2f s long",
                    opt.inSec, pcm.length / (double) sr), true);
        }
        return slice(pcm, s, e);
    }

    private static boolean decideLoop(short[] pcm, int sr, Options opt, Tempo tempo,
                                       double nameBpm, LengthFit lengthFit) {
        // An explicit mode overrides every rule below.
        if (opt.mode >= 0) return opt.mode == 1;
        // A set tempo with a chosen out point asks for a loop.
        if (opt.bpm > 0 && opt.outSec > opt.inSec) return true;
        // The file name decides when it says so.
        String name = opt.fileName == null ? "" : opt.fileName.toLowerCase(Locale.US);
        if (NON_LOOP_NAME.matcher(name).find()) return false;
        if (name.contains("loop") || nameBpm > 0) return true;
        // Otherwise a loop needs at least a second of sound and several onsets.
        int thr = threshold(pcm);
        double span = (lastAbove(pcm, thr) - firstAbove(pcm, thr)) / (double) sr;
        if (span < 1.0) return false;
        // A length that fits whole beats needs only two onsets. Otherwise the sound needs a clear
        // beat and three onsets.
        if (lengthFit != null) return onsets(pcm, sr) >= 2;
        return tempo.confidence >= CLEAR_BEAT_CONFIDENCE && onsets(pcm, sr) >= 3;
    }

    /** The result of the length search; see {@link #lengthFit}. */
    public static final class LengthFit {
        int beats;
        int bpm;
        double doubt;
        int start;

        private LengthFit() {}
    }

    /**
     * The best whole-beat fit for the file's length, or for the part after
     * its lead-in when that fits with less doubt; null when neither fits.
     */
    private static LengthFit lengthFit(short[] pcm, int sr, Tempo tempo) {
        // The whole file must match within 3 ms and the part after the lead-in within 6 ms. That
        // part wins only with strictly less doubt, so ties keep the whole file.
        LengthFit best = lengthFit(pcm.length / (double) sr, tempo, EXACT_FILE_SEC);
        int lead = leadIn(pcm, sr);
        if (lead != 0) {
            LengthFit trimmed = lengthFit((pcm.length - lead) / (double) sr, tempo, EXACT_AFTER_LEAD_SEC);
            if (trimmed != null) trimmed.start = lead;
            if (trimmed != null && (best == null || trimmed.doubt < best.doubt)) return trimmed;
        }
        return best;
    }

    /**
     * Among the usual beat counts whose rounded tempo fits the length within
     * the tolerance, the one with the least doubt: with a clear beat, how far
     * the tempo sits from the detected one's octaves; without one, how far it
     * sits from 120 BPM, more so for counts that aren't powers of two.
     */
    private static LengthFit lengthFit(double secs, Tempo tempo, double tolerance) {
        boolean steady = tempo.confidence >= CLEAR_BEAT_CONFIDENCE;
        LengthFit best = null;
        // Tries 1, 2, 4, then steps of 4 up to 64. usualBeats drops 36 to 60.
        for (int b = 1; b <= MAX_WHOLE_BEATS; b = b < 4 ? b * 2 : b + 4) {
            if (!usualBeats(b)) continue;
            double bpm = b * 60.0 / secs;
            int rbpm = (int) Math.round(bpm);
            if (rbpm < MIN_LENGTH_BPM || rbpm > MAX_LENGTH_BPM) continue;
            // The rounded tempo must give back the length: 8 beats over 3.75 s is exactly 128 BPM.
            if (Math.abs(secs - b * 60.0 / rbpm) > tolerance) continue;
            double doubt;
            if (steady) {
                double log = Math.log(rbpm / (double) tempo.bpm) / Math.log(2);
                log = Math.abs(log - Math.rint(log));
                // Fits more than 0.03 octave off an octave of the detected tempo are dropped.
                // Example: detected 64, fit 128 is one octave off, so doubt is 0 + 0.1 = 0.1.
                if (log > 0.03) continue;
                // each octave away from the detected tempo adds doubt
                doubt = log + 0.1 * Math.abs(Math.rint(Math.log(rbpm / (double) tempo.bpm) / Math.log(2)));
            } else {
                doubt = Math.abs(Math.log(rbpm / 120.0) / Math.log(2))
                    + (Integer.bitCount(b) == 1 ? 0.0 : ODD_LENGTH_DOUBT);
                // Power-of-two counts may lie within 0.35 octave of 120, about 94 to 153 BPM.
                // Other counts carry 0.3 extra, which leaves about 116 to 124.
                if (doubt > MAX_LENGTH_DOUBT) continue;
            }
            if (best == null || doubt < best.doubt) {
                best = new LengthFit();
                best.beats = b;
                best.bpm = rbpm;
                best.doubt = doubt;
            }
        }
        return best;
    }

    /** A beat count a loop usually has: 1, 2, or whole bars (up to 32 beats, or a power of two). */
    private static boolean usualBeats(int b) {
        // Allows 1, 2, every multiple of 4 up to 32, and 64.
        return b == 1 || b == 2 || (b % 4 == 0 && (b <= 32 || Integer.bitCount(b) == 1));
    }

    /**
     * The power-of-two beat count that puts the length's tempo in range and
     * closest to the detected tempo (or 120 BPM when the beat is too weak),
     * or 0 when none does.
     */
    private static int beatsFromLength(double secs, Tempo tempo) {
        if (secs > 32.0) return 0;
        // The detected tempo guides the choice from a confidence of 0.08, well below the
        // clear-beat level.
        double ref = tempo.confidence >= MIN_BEAT_CONFIDENCE ? tempo.bpm : 120;
        int best = 0;
        double bestDiff = Double.MAX_VALUE;
        for (int b = 1; b <= MAX_WHOLE_BEATS; b *= 2) {
            double bpm = b * 60.0 / secs;
            if (bpm < MIN_BPM || bpm > MAX_BPM) continue;
            // Distance is a log ratio, so 60 and 240 are equally far from 120.
            double diff = Math.abs(Math.log(bpm / ref));
            if (diff < bestDiff) { bestDiff = diff; best = b; }
        }
        return best;
    }

    private static int firstAbove(short[] pcm, int thr) {
        for (int i = 0; i < pcm.length; i++) if (Math.abs(pcm[i]) > thr) return i;
        return 0;
    }

    private static int lastAbove(short[] pcm, int thr) {
        for (int i = pcm.length - 1; i >= 0; i--) if (Math.abs(pcm[i]) > thr) return i;
        return pcm.length - 1;
    }

    /**
     * Where the sound starts (1 ms before the first sample above the
     * threshold), or 0 when that is more than a quarter of the way in.
     */
    private static int leadIn(short[] pcm, int sr) {
        int start = Math.max(0, firstAbove(pcm, threshold(pcm)) - sr / 1000);
        // A lead-in over a quarter of the sound is kept as sound, not removed.
        return start > pcm.length / 4 ? 0 : start;
    }

    /**
     * The whole number of beats a length represents at a rate, or 0 when it
     * isn't one of the usual counts or doesn't fit the tolerance.
     */
    private static int fitsBeats(double secs, double bpm) {
        int beats = (int) Math.round(secs * bpm / 60.0);
        if (beats < 1 || beats > MAX_WHOLE_BEATS) return 0;
        // The slack is 60 ms: 2.03 s at 120 BPM rounds to 4 beats, is 30 ms off, and fits.
        if (Math.abs(secs - beats * 60.0 / bpm) > LENGTH_SLACK_SEC) return 0;
        return usualBeats(beats) ? beats : 0;
    }

    // ------------------------------------------------------------------ loop

    /**
     * Picks the bar-aligned start from {@code lo} whose {@code len} samples
     * loop most cleanly: the end must match what follows the start, quiet
     * sections are skipped, and later starts cost slightly more.
     */
    private static int bestSection(short[] y, int lo, int len, double beatLen) {
        double stride = beatLen * 4;              // one bar of window starts
        // Counts the bar-aligned starts whose whole loop fits. Example: 10 s at 44100 Hz, 120 BPM,
        // a 4-beat loop from 0 gives a stride of 88200 and hi = 352800 / 88200 + 1 = 5.
        int hi = (int) Math.floor((y.length - lo - len) / stride) + 1;
        if (hi <= 1) return lo;
        int span = Math.min(4096, len / 4);       // matching window
        double refRms = rms(y, 0, y.length);
        // At most about 128 to 255 starts are scored, however long the file.
        int step = Math.max(1, hi / 128);
        double bestCost = Double.MAX_VALUE;
        int bestLo = lo;
        for (int w = 0; w < hi; w += step) {
            int loop = lo + (int) Math.round(w * stride);
            int end = loop + len;
            if (end > y.length) break;
            if (rms(y, loop, end) < refRms * 0.5) continue;  // skip quiet sections
            // match just before the start when there is no room after the end
            int tail = end + span <= y.length ? loop : Math.max(loop - span, 0);
            // Compares the samples at the loop start with those one loop length later, just past
            // the end. When they match, the wrap sounds like the recording carrying on. With no
            // room after the end, the window moves back to before the start.
            double diff = 0;
            double pow = 1.0;
            for (int i = 0; i < span; i++) {
                int a = tail + i, b = tail + len + i;
                if (b >= y.length) break;
                double d = y[a] - y[b];
                diff += d * d;
                pow += (double) y[a] * y[a];
            }
            // Each bar further in adds 0.002, so a later start must loop clearly better to win.
            // The strict comparison keeps the earliest start on ties.
            double cost = Math.sqrt(diff / pow) + w * 0.002;
            if (cost < bestCost) { bestCost = cost; bestLo = loop; }
        }
        return bestLo;
    }

    /**
     * Rounds a beat count down to 1, 2, or a power-of-two number of bars, at
     * most {@link #MAX_LOOP_BARS}.
     */
    private static int loopBeats(int beats) {
        if (beats < 2) return 1;
        if (beats < 4) return 2;
        // Example: 11 beats give 8, and 40 beats give 32, the 8-bar cap.
        int b = 1;
        while (b * 2 <= MAX_LOOP_BARS && b * 8 <= beats) b *= 2;   // b counts bars
        return b * 4;
    }

    /** "2 bars" / "3 beats" style count. */
    private static String barsWord(int beats) {
        return beats % 4 == 0
            ? (beats / 4) + (beats == 4 ? " bar" : " bars")
            : beats + (beats == 1 ? " beat" : " beats");
    }

    private static double rms(short[] y, int from, int to) {
        double pow = 0;
        for (int i = from; i < to; i++) pow += (double) y[i] * y[i];
        return Math.sqrt(pow / Math.max(1, to - from));
    }

    /**
     * Cuts [lo, lo+len) and blends its loop point: the start crossfades in
     * from the sound that follows the cut (linear when the two correlate,
     * equal-power otherwise), then the tail eases towards the first sample.
     */
    private static short[] seamless(short[] y, int lo, int len, int sr) {
        int end = lo + len;
        short[] out = slice(y, lo, end);
        int fade = Math.min(len / 8, sr * 8 / 1000);     // up to 8 ms
        // The crossfade reads fade samples past the cut. Without room for them, only the easing of
        // the tail runs.
        if (end + fade <= y.length && fade > 0) {
            boolean linear = correlation(y, lo, end, fade) > 0.5;
            for (int i = 0; i < fade; i++) {
                double t = (i + 0.5) / fade;
                double fadeIn = linear ? t : Math.sin(t * Math.PI / 2.0);
                double fadeOut = linear ? 1.0 - t : Math.cos(t * Math.PI / 2.0);
                // The start is blended in from the audio that followed the cut, so going from the
                // last sample back to the first carries on the way the recording did.
                out[i] = clip(y[end + i] * fadeOut + y[lo + i] * fadeIn);
            }
        }
        int ease = Math.min(len / 16, sr * 3 / 1000);    // up to 3 ms
        if (ease > 0) {
            // Measured after the crossfade, because the crossfade rewrites the first samples.
            double jump = out[0] - out[len - 1];
            for (int i = 0; i < ease; i++) {
                double t = (double) (i + 1) / ease;
                int idx = len - ease + i;
                // The curve 3t² − 2t³ reaches 1 on the last sample, so the whole jump is added
                // there and the last sample ends equal to the first, unless clip limits it.
                out[idx] = clip((3.0 - t * 2.0) * (t * t) * jump + out[idx]);
            }
        }
        return out;
    }

    // ------------------------------------------------------------- analysis

    /**
     * Measures a section as a loop: its length in beats at {@code bpm} and
     * whether the jump across its loop point stands out as a click.
     */
    public static Inspection inspect(short[] pcm, int from, int to, int sr, double bpm) {
        Inspection inspection = new Inspection();
        int n = to - from;
        if (pcm == null || n < 2 || from < 0 || to > pcm.length) return inspection;
        if (bpm > 0) {
            double beats = (double) n / sr * bpm / 60.0;
            inspection.beats = beats;
            // A loop needs at least 0.9 beats and must lie within 0.06 of a whole number.
            inspection.wholeBeats = beats >= 0.9 && Math.abs(beats - Math.rint(beats)) < 0.06;
        }
        // average sample-to-sample step over about 5 ms at each end
        int edge = Math.min(n / 2, sr * 5 / 1000);
        double steps = 0.0;
        for (int k = 1; k < edge; k++) {
            steps += Math.abs(pcm[from + k] - pcm[from + k - 1]);
            steps += Math.abs(pcm[to - k] - pcm[to - k - 1]);
        }
        double avgStep = steps / Math.max(1, (edge - 1) * 2);
        // A jump is a click above 600 or six times the average step near the edges, whichever is
        // larger. An average step of 200 sets the bar at 1200.
        inspection.click = Math.abs(pcm[from] - pcm[to - 1]) > Math.max(600.0, avgStep * 6.0);
        return inspection;
    }

    /**
     * Onset strength per 5 ms frame over at most the first two minutes: the
     * rise in loudness of the signal plus that of its low end, minus the mean.
     */
    private static double[] onsetCurve(short[] pcm, int sr) {
        int hop = Math.max(1, sr / 200);
        // Frames past two minutes and a trailing partial hop are left out.
        int frames = Math.min(pcm.length, sr * 120) / hop;
        double[] curve = new double[Math.max(0, frames)];
        // one-pole low-pass at 200 Hz (2 * pi * 200)
        double alpha = 1.0 - Math.exp(-1256.6370614359173 / sr);
        double total = 0.0;
        double low = 0.0;
        double prevRms = 0.0;
        double prevLowRms = 0.0;
        for (int f = 0; f < frames; f++) {
            double pow = 0.0;
            double lowPow = 0.0;
            for (int i = f * hop; i < (f + 1) * hop; i++) {
                double x = pcm[i] / 32768.0;
                // The filter state carries across frames, so a frame doesn't restart from zero.
                low = (x - low) * alpha + low;
                pow = x * x + pow;
                lowPow = low * low + lowPow;
            }
            double frameRms = Math.sqrt(pow / hop);
            double lowRms = Math.sqrt(lowPow / hop);
            double rise = Math.max(0.0, frameRms - prevRms);
            curve[f] = Math.max(0.0, lowRms - prevLowRms) + rise;
            total += curve[f];
            prevLowRms = lowRms;
            prevRms = frameRms;
        }
        double mean = frames == 0 ? 0.0 : total / frames;
        // Subtracting the mean lets the autocorrelation peak on repeating onsets, not on overall
        // level.
        for (int f = 0; f < frames; f++) curve[f] -= mean;
        return curve;
    }

    /** Counts strong onsets, at least 16 frames (80 ms) apart. */
    private static int onsets(short[] pcm, int sr) {
        double[] curve = onsetCurve(pcm, sr);
        double max = 0.0;
        for (double v : curve) max = Math.max(max, v);
        // Starting at -16 lets the first frame count.
        int last = -16;
        int count = 0;
        for (int i = 0; i < curve.length; i++) {
            if (curve[i] > 0.25 * max && i - last >= 16) {
                count++;
                last = i;
            }
        }
        return count;
    }

    /**
     * Estimates the tempo from the autocorrelation of the onset curve,
     * weighing in the double and quadruple lags and favouring tempos near
     * 120 BPM.
     */
    public static Tempo tempo(short[] pcm, int sr) {
        Tempo tempo = new Tempo();
        double[] curve = onsetCurve(pcm, sr);
        int n = curve.length;
        // Matches the hop of sr/200 in onsetCurve.
        double fps = 200;                          // onset frames per second
        // Lags of 60 to 200 frames, since 12000 / lag gives 200 down to 60 BPM.
        int minLag = (int) Math.floor(0.3 * fps);
        int maxLag = (int) Math.ceil(fps * 1.0);
        // Needs at least 180 frames, 0.9 s, of onset curve.
        if (n < minLag * 3) return tempo;
        // Leaves room for four times the longest lag, plus one neighbour.
        int size = Math.min(maxLag * 4 + 2, n);
        double[] ac = new double[size];
        // Starts above 0 so a flat curve doesn't divide by zero.
        double energy = 1e-09;
        for (int i = 0; i < n; i++) energy += curve[i] * curve[i];
        double norm = energy / n;
        for (int lag = minLag; lag < size; lag++) {
            double sum = 0.0;
            for (int i = lag; i < n; i++) sum = curve[i] * curve[i - lag] + sum;
            ac[lag] = sum / (n - lag) / norm;
        }
        double bestScore = 0.0;
        int bestLag = 0;
        for (int lag = minLag; lag <= maxLag && lag + 1 < size; lag++) {
            double v = ac[lag];
            if (v < ac[lag - 1] || v < ac[lag + 1]) continue;   // local peaks only
            double score = Math.max(0.0, v);
            if (lag * 2 < size) score += Math.max(0.0, ac[lag * 2]) * 0.5;
            if (lag * 4 < size) score += Math.max(0.0, ac[lag * 4]) * 0.25;
            double octaves = Math.log(fps * 60.0 / lag / 120.0) / Math.log(2.0);
            // A Gaussian in octaves from 120 BPM: tempos of 60 or 240 BPM keep about 0.61 of their
            // score.
            double weighted = Math.exp(-0.5 * octaves * octaves) * score;
            if (weighted > bestScore) {
                bestScore = weighted;
                bestLag = lag;
            }
        }
        if (bestLag == 0) return tempo;
        // parabolic interpolation around the peak
        double a = ac[bestLag - 1];
        double b = ac[bestLag];
        double c = ac[bestLag + 1];
        double bend = a - b * 2.0 + c;
        // Shifts the peak by a parabola through its neighbours. Lag 100 with no bend is 120 BPM.
        tempo.bpm = fps * 60.0 / (bestLag + (Math.abs(bend) < 1e-12 ? 0.0 : (a - c) * 0.5 / bend));
        tempo.confidence = Math.max(0.0, Math.min(1.0, ac[bestLag]));
        return tempo;
    }

    // -------------------------------------------------------------- helpers

    private static short clip(double v) {
        // Saturates at the 16-bit limits instead of wrapping on overflow.
        return (short) Math.max(-32768L, Math.min(32767L, Math.round(v)));
    }

    private static String clock(double secs) {
        // Rounded to whole seconds: 90.4 reads "1:30".
        int s = (int) Math.round(secs);
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    private static String ms(double secs) {
        return Math.round(secs * 1000.0) + " ms";
    }

    private static int peak(short[] pcm) {
        int peak = 0;
        for (short s : pcm) peak = Math.max(peak, Math.abs(s));
        return peak;
    }

    private static int threshold(short[] pcm) {
        // A fiftieth of the peak, never below 164.
        return Math.max(164, peak(pcm) / 50);
    }

    private static short[] removeDc(short[] pcm, Result out) {
        long sum = 0L;
        for (short s : pcm) sum += s;
        // Integer division truncates toward zero. Offsets under 64 are left alone.
        int offset = (int) (sum / pcm.length);
        if (Math.abs(offset) < 64) return pcm;
        short[] centred = new short[pcm.length];
        for (int i = 0; i < pcm.length; i++) centred[i] = clip(pcm[i] - offset);
        out.fixes.add("Centred the waveform (it sat off zero)");
        return centred;
    }

    private static void setLevel(Result out) {
        int peak = peak(out.pcm);
        if (peak >= 32700) {
            out.warnings.add("The recording is clipped: its loudest parts were already cut off.");
        }
        // Only peaks under 16422 are raised; louder sounds keep their level. Example: a peak of
        // 8000 gets a gain of 3.65, reported as 11.2 dB.
        if (peak != 0 && peak < 16422) {
            double gain = (double) TARGET_PEAK / peak;
            for (int i = 0; i < out.pcm.length; i++) out.pcm[i] = clip(out.pcm[i] * gain);
            out.fixes.add(String.format(Locale.US, "Raised the level by %.1f dB",
                Math.log10(gain) * 20.0));
        }
    }

    private static short[] slice(short[] pcm, int from, int to) {
        int n = to - from;
        short[] out = new short[n];
        System.arraycopy(pcm, from, out, 0, n);
        return out;
    }

    private static double inRange(double bpm) {
        // A wider range than the 60-200 BPM the length guess uses.
        return bpm >= 40.0 && bpm <= 300.0 ? bpm : 0.0;
    }

    public static final class Tempo {
        double bpm;
        double confidence;   // 0..1
    }

    public static final class Inspection {
        double beats;
        boolean click;
        boolean wholeBeats;
    }
}
