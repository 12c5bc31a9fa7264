package tech.bellevo.syncwave;

/** Task that runs one of two {@link DjViews.Crossfader} callbacks, chosen by mode. */
public final class CrossfaderTask implements Runnable {
    public final DjViews.Crossfader cf;
    public final int mode;

    public CrossfaderTask(DjViews.Crossfader cf, int mode) {
        this.cf = cf;
        this.mode = mode;
    }

    @Override
    public void run() {
        // Mode 0 fires the hold callback; any other value fires taps-done.
        switch (mode) {
            case 0 -> cf.checkHold();
            default -> cf.countTaps();
        }
    }
}
