package tech.bellevo.syncwave;

import java.util.Arrays;

/**
 * Small audio fixes for a sampled pad: trimming leading silence and folding the tail into
 * the head so the clip loops without a click.
 */
final class PadAudio {
    /** Sample level above which a sample counts as sound. */
    private static final int THRESHOLD = 328;
    /** Longest fold, in seconds ... */
    private static final double FOLD_SEC = 0.006;
    /** ...and as a share of the clip ... */
    private static final double FOLD_SHARE = 0.005;
    /** ...but at least this many seconds. */
    private static final double MIN_FOLD_SEC = 0.001;
    private PadAudio() {
    }

    /** Index of the first sample above {@link #THRESHOLD}, moved a millisecond earlier; 0 if there is none. */
    public static int firstSound(short[] pcm, int rate) {
        for (int i = 0; i < pcm.length; i++)
            if (Math.abs(pcm[i]) > THRESHOLD) return Math.max(0, i - rate / 1000);
        return 0;
    }

    /** Crossfades the tail into the start in place and returns the new length. */
    public static int fold(short[] pcm, int rate) {
        int frames = foldFrames(pcm.length, rate);
        int join = pcm.length - frames;
        if (frames < 1) return pcm.length;
        for (int i = 0; i < frames; i++) {
            double tail = fadeOut(i, frames);
            double head = fadeIn(i, frames);
            double v = pcm[i] * head + pcm[join + i] * tail;
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
        }
        return join;
    }

    /** Equal-power fade-in gain for step {@code i} of {@code frames}. */
    private static double fadeIn(int i, int frames) {
        return Math.sin(((i + 0.5) / frames) * Math.PI / 2.0);
    }

    /** Equal-power fade-out gain for step {@code i} of {@code frames}. */
    private static double fadeOut(int i, int frames) {
        return Math.cos(((i + 0.5) / frames) * Math.PI / 2.0);
    }

    /** Interleaved stereo version: returns a shortened copy with the tail folded into the start. */
    public static float[] fold(float[] stereo, int rate) {
        int frames = foldFrames(stereo.length / 2, rate);
        int join = stereo.length / 2 - frames;
        if (frames < 1) return stereo;
        float[] out = Arrays.copyOf(stereo, join * 2);
        for (int i = 0; i < frames; i++) {
            float tail = (float) fadeOut(i, frames);
            float head = (float) fadeIn(i, frames);
            out[2 * i] = stereo[2 * i] * head + stereo[2 * (join + i)] * tail;
            out[2 * i + 1] = stereo[2 * i + 1] * head + stereo[2 * (join + i) + 1] * tail;
        }
        return out;
    }

    /** Fold length in frames: up to 6 ms or 0.5% of the clip, at least 1 ms, never more than a quarter of it. */
    private static int foldFrames(int n, int rate) {
        return Math.min(n / 4, Math.max((int) Math.min(FOLD_SEC * rate, FOLD_SHARE * n), (int) (MIN_FOLD_SEC * rate)));
    }

    /**
     * Starts the clip at its first sound. With {@code wrap} the cut part moves to the end instead
     * of being dropped, unless it is more than a quarter of the clip.
     */
    public static short[] startOnSound(short[] pcm, int rate, boolean wrap) {
        int cut = firstSound(pcm, rate);
        if (cut == 0 || wrap && cut > pcm.length / 4) return pcm;
        short[] out = new short[wrap ? pcm.length : pcm.length - cut];
        System.arraycopy(pcm, cut, out, 0, pcm.length - cut);
        if (wrap) System.arraycopy(pcm, 0, out, pcm.length - cut, cut);
        return out;
    }
}
