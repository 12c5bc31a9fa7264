package tech.bellevo.syncwave;

import java.util.HashSet;

/**
 * StoreActivity.load's step counter: the pack list and the skin list each run it once when they
 * arrive, and the second arrival redraws the store (StoreActivity.onLoadStep).
 */
final class LoadTracker implements Runnable {
    final StoreActivity activity;
    final int[] pending;
    final boolean[] complete;
    final HashSet<String> listed;

    LoadTracker(StoreActivity activity, int[] pending, boolean[] complete, HashSet<String> listed) {
        this.activity = activity;
        this.pending = pending;
        this.complete = complete;
        this.listed = listed;
    }

    @Override
    public void run() {
        StoreActivity.onLoadStep(activity, pending, complete, listed);
    }
}
