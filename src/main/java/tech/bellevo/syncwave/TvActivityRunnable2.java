/*
 * Runs a TvActivity call with an int value: which 0 calls focusCategoryTile, 1 calls relayReveal,
 * and any other value calls onFocusTile. Each static method receives the activity and the value
 * held since construction.
 */
package tech.bellevo.syncwave;

// Runs one of three TvActivity actions for a position, picked by which.
public final class TvActivityRunnable2 implements Runnable {
    public final int which;
    public final TvActivity activity;
    public final int value;
    public TvActivityRunnable2(TvActivity activity, int value, int which) { this.value = value; this.activity = activity; this.which = which; }
    @Override
    public void run() {
        switch (which) {
            case 0: TvActivity.focusCategoryTile(this.activity, this.value); return;
            case 1: TvActivity.relayReveal(this.activity, this.value); return;
            default: TvActivity.onFocusTile(this.activity, this.value); return;
        }
    }
}
