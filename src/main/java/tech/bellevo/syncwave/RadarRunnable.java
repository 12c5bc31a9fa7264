package tech.bellevo.syncwave;

/**
 * Runs a RadarActivity step. Selector 0 ends the scan (scanFinished); any other value runs
 * pulseIfActive.
 */
public final class RadarRunnable implements Runnable {
    public final int selector;
    public final RadarActivity activity;

    public RadarRunnable(RadarActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                activity.scanFinished();
                return;
            default:
                activity.pulseIfActive();
        }
    }
}
