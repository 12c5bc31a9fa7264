/*
 * Runnable that captures crossfade arguments for a DjActivity and later calls one of two static
 * wait-then-cross routines. Which routine runs depends only on which constructor built the task.
 */
package tech.bellevo.syncwave;

final public class DjActivityTask implements Runnable {
    public final DjActivity activity;
    public final int indexA;
    public final int indexB;
    public final double rate;
    public final long time;
    public final int level;
    public final int count;
    public final int mode;

    /**
     * Parameter order (int, int, long, double, int, int) selects mode 0, so callers pick the
     * routine through argument types alone.
     */
    public DjActivityTask(DjActivity activity, int indexA, int indexB, long time, double rate, int level, int count) {
        this.mode=0;
        this.activity = activity;
        this.indexA = indexA;
        this.indexB = indexB;
        this.time = time;
        this.rate = rate;
        this.level = level;
        this.count = count;
    }
    /**
     * Order (int, int, int, double, long, int) selects mode 1; swapping time and level here
     * changes the routine, not the stored values.
     */
    public DjActivityTask(DjActivity activity, int indexA, int indexB, int level, double rate, long time, int count) {
        this.mode=1;
        this.activity = activity;
        this.indexA = indexA;
        this.indexB = indexB;
        this.level = level;
        this.rate = rate;
        this.time = time;
        this.count = count;
    }
    @Override public final void run() {
        switch(mode) {
            // Both branches pass the same fields in the same order, whichever constructor set
            // them.
            case 0: DjActivity.onWaitAudioThenCross(activity, indexA, indexB, level, rate, time, count); return;
            default: DjActivity.waitAudioThenCross2(activity, indexA, indexB, level, rate, time, count); return;
        }
    }
}
