package tech.bellevo.syncwave;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks the relationship between this device's clock and the Server's CLOCK, so playback can go
 * lock-step across devices with different system times.
 *
 * It models offset(t) as  offset(t) = target + bias, with |bias| slewed linearly toward zero
 * at SLEW ms per ms since biasT.
 *
 *   - target is the median offset of the lowest-RTT quarter (at least three) of recent samples.
 *   - bias is the leftover difference to the previous estimate when that difference was small.
 *
 * A sample far from the target is held back as an outlier; only a run of such outliers replaces
 * the sample history, so a few stray samples do not drag the offset.
 *
 *   local(t) = local ticks, in ms.
 *   now()    = the Server's clock, as this device can best tell it = local(t) + offset(t).
 */
public final class SyncClock {
    /** One clock sample: local midpoint time, round-trip time and offset, all in ms. */
    public static final class Sample {
        /**
         * t is the local midpoint of the exchange. off is what gets added to local time to reach
         * Server time.
         */
        final double t;
        final double rtt;
        final double off;

        public Sample(double tLabel, double rttMs, double offsetMs) {
            t = tLabel;
            rtt = rttMs;
            off = offsetMs;
        }
    }

    /** A snapshot of the offset model ready for use. */
    public static final class Model {
        final double target;
        final double bias;
        final double biasT;

        public Model(double target, double bias, double biasT) {
            this.target = target;
            this.bias = bias;
            this.biasT = biasT;
        }

        /** The offset in ms at the given local time, with the bias slewed away. */
        public double at(double nowLocalMs) {
            // Example: bias -30, 2000 ms after biasT. 0.005 * 2000 = 10 has been slewed off, so
            // this returns target - 20. From 6000 ms on it returns target. Times before biasT
            // count as zero elapsed.
            double error = Math.abs(bias);
            double sign = Math.copySign(1.0, bias);
            double elapsed = Math.max(0.0, nowLocalMs - biasT);
            double remaining = Math.max(0.0, error - (SLEW * elapsed));
            remaining *= sign;
            return target + remaining;
        }
    }

    /** Maximum samples retained. */
    private static final int MAX_SAMPLES = 120;
    /** Bias removed per ms of elapsed local time. */
    private static final double SLEW = 0.005;
    /** A new target within this many ms of the current offset is slewed to rather than jumped to. */
    private static final double SNAP_MS = 40.0;
    /** The fit uses the last this-many ms of samples, unless fewer than 8 fall inside. */
    private static final double RECENT_MS = 60_000.0;
    /** Lock age of the first ready check and of the first countdown in syncLeftSec(). */
    public static final long MIN_LOCK_MS = 800L;
    /** Hard ceiling: never sit locking longer than this; go live on what we have. */
    public static final long LOCK_MS = 8_000L;
    /** Outliers in a row that replace the sample history. */
    private static final int OUTLIER_BURST = 3;

    private final List<Sample> samples = new ArrayList<>();
    private final List<Sample> outliers = new ArrayList<>();
    /** The current offset model. */
    private volatile Model model = new Model(0, 0, 0);
    private volatile double lockStartedAt = Double.NaN;

    /** The lowest RTT in the current fit window. */
    public volatile double rtt = Double.NaN;

    /**Median absolute deviation of recent offsets. */
    public volatile double jitter = Double.NaN;

    /**true once the estimate has settled.  */
    public volatile boolean ready = false;

    /**The current local tick in ms. */
    public static double local() {
        // nanoTime is monotonic, so wall-clock changes on the device do not move local().
        return System.nanoTime() / 1_000_000.0;
    }

    /**
     * c0/c3 are local send/receive times and s1/s2 are Server receive/send times, all in ms.
     */
    public synchronized void onPong(double c0, double s1, double s2, double c3) {
        if (Double.isNaN(lockStartedAt)) lockStartedAt = local();
        // Example: c0=0, s1=1050, s2=1060, c3=40. rtt = 40 - 10 = 30, which excludes the Server's
        // hold time. off = (1050 + 1020) / 2 = 1035.
        double rtt = (c3 - c0) - (s2 - s1);
        double off = ((s1 - c0) + (s2 - c3)) / 2.0;

        // !(rtt >= 0) also rejects NaN.
        if (!(rtt >= 0) || Double.isNaN(off) || Double.isInfinite(off)) return;
        // Once there are 6 samples, a pong slower than 3.5x the best RTT is dropped. With a best
        // RTT of 20, anything over 70 is dropped.
        if (!Double.isNaN(this.rtt) && this.rtt > 0
                && rtt > 3.5 * this.rtt && samples.size() >= 6) return;

        add(new Sample((c0 + c3) / 2.0, rtt, off));
    }

    public synchronized void onUniversalHint(double momentS, double recievedLocal) {
        if (Double.isNaN(lockStartedAt)) lockStartedAt = local();
        // Rejects zero, negative and NaN moments.
        if (!(momentS > 0)) return;

        // One-way delay is taken as half the best RTT, or 20 ms before any RTT is known. The
        // Server moment is assumed to be L ms before receipt.
        double L = !Double.isNaN(rtt) && rtt > 0 ? rtt / 2.0 : 20.0;
        add(new Sample(recievedLocal - L,
                L * 2.0, momentS - recievedLocal + L));
    }

    /** The current estimate of now_server (ms ticks). */
    public double now() {
        double nowLocal = local();
        return nowLocal + model.at(nowLocal);
    }

    public double offset() {
        return model.at(local());
    }

    /** Convert a server tick (ms) -> this device's local tick (ms). */
    public double toLocal(double serverMs) {
        return serverMs - offset();
    }

    /** Convert this device's local tick (ms) -> a server tick (ms). */
    public double toUniversal(double nowLocal) {
        return nowLocal + model.at(nowLocal);
    }

    /** Restart the lock-in, dropping all samples. */
    public synchronized void beginLock() {
        samples.clear();
        outliers.clear();
        ready = false;
        rtt = Double.NaN;
        jitter = Double.NaN;
        lockStartedAt = local();
    }

    /** Milliseconds the current lock-in window has been open, or NaN before it started. */
    public double lockAgeMs() {
        return Double.isNaN(lockStartedAt) ? Double.NaN : local() - lockStartedAt;
    }

    /** Number of samples currently held. */
    public synchronized int sampleCount() {
        return samples.size();
    }

    /**
     * True until the estimate is ready or the lock-in window has passed.
     */
    public boolean locking() {
        if (ready) return false;
        // Also true before any lock has started.
        return Double.isNaN(lockStartedAt) || lockAgeMs() < LOCK_MS;
    }

    /** True while the lock-in is young enough to keep refining, even after ready. */
    public boolean refining() {
        if (Double.isNaN(lockStartedAt)) return true;
        // Refining lasts 15 s past LOCK_MS, which is 23 s from lock start.
        return lockAgeMs() < LOCK_MS + 15_000L;
    }

    /**
     * whole seconds left on the lock-in window.
     */
    public int syncLeftSec() {
        double age = lockAgeMs();
        // Before the lock starts, a fixed 2 s is shown.
        if (Double.isNaN(age)) return 2;
        if (ready) return 0;
        // Example: at age 500 this gives ceil(0.3) = 1. At age 3200 it gives ceil(4.8) = 5.
        long window = age < MIN_LOCK_MS ? MIN_LOCK_MS : LOCK_MS;
        int secs = (int) Math.ceil((window - age) / 1000.0);
        return Math.max(0, secs);
    }

    /**
     * Adds a sample; a run of outliers far from the target replaces the history.
     */
    private void add(Sample s) {
        // Outliers are only judged after ready with 6+ samples. The tolerance is rtt/2 + 50, so a
        // sample with RTT 40 may sit 70 ms from target.
        if (ready && samples.size() >= 6 && Math.abs(s.off - model.target) > s.rtt / 2.0 + 50.0) {
            outliers.add(s);
            // On the third outlier in a row, the history becomes the earlier outliers and this one
            // is appended below. Any in-range sample resets the run.
            if (outliers.size() < OUTLIER_BURST) return;
            samples.clear();
            samples.addAll(outliers.subList(0, outliers.size() - 1));
        }
        outliers.clear();
        samples.add(s);
        // Drops the oldest sample to stay at MAX_SAMPLES.
        if (samples.size() > MAX_SAMPLES) samples.remove(0);
        recompute(s.t);
    }

    /**
     * now is the newest sample's midpoint and anchors the recent window. The bias timing uses
     * local().
     */
    private void recompute(double now) {
        if (samples.isEmpty()) return;

        List<Sample> window = new ArrayList<>();
        double cutoff = now - RECENT_MS;
        for (Sample s : samples) if (s.t >= cutoff) window.add(s);
        // Fewer than 8 recent samples means the whole history is used.
        if (window.size() < 8) window = new ArrayList<>(samples);

        Collections.sort(window, SyncClock::compareRttValues);
        // Takes the lowest-RTT quarter, at least 3, capped at the sample count. 20 samples give 5,
        // and 2 samples give 2.
        int take = Math.min(window.size(), Math.max(3, (int) Math.ceil(window.size() * 0.25)));
        double bestRtt = window.get(0).rtt;

        List<Double> offs = new ArrayList<>();
        for (int i = 0; i < take; i++) offs.add(window.get(i).off);
        Collections.sort(offs);
        // For an even count this picks the upper of the two middle values.
        double target = offs.get(offs.size() / 2);

        List<Double> devs = new ArrayList<>();
        for (double o : offs) devs.add(Math.abs(o - target));
        Collections.sort(devs);
        double jit = devs.get(devs.size() / 2);

        double nowK = local();
        // If ready and the estimate moves by at most 40 ms, the difference is kept as bias and
        // slewed out. A 30 ms residual fades in 6000 ms. Otherwise the offset jumps.
        double residual = model.at(nowK) - target;

        if (ready && Math.abs(residual) <= SNAP_MS) {
            model = new Model(target, residual, nowK);
        } else {
            model = new Model(target, 0, nowK);
        }

        rtt = bestRtt;
        jitter = jit;

        double wall = lockAgeMs();
        boolean longQuiet = wall >= 600 && samples.size() >= 4 && !Double.isNaN(jitter)
                && jitter <= 12 && !Double.isNaN(rtt) && rtt < 100;
        boolean longRefined = wall >= MIN_LOCK_MS && samples.size() >= 6 && !Double.isNaN(jitter)
                && jitter <= 8 && !Double.isNaN(rtt) && rtt < 150;
        boolean refined = wall >= 1500 && samples.size() >= 10 && !Double.isNaN(jitter)
                && jitter <= 10;
        boolean hintClock = samples.size() >= 8 && wall >= LOCK_MS;
        if (longQuiet || longRefined || refined || hintClock) ready = true;
    }

    static int compareRttValues(Sample a, Sample b) {
        return Double.compare(a.rtt, b.rtt);
    }
}
