/*
 * Defers work on a StoreActivity: kind 0 reloads it and any other kind fills its shelf, each
 * through a static StoreActivity method.
 */
package tech.bellevo.syncwave;

public final  class StoreRunnable implements Runnable {
    public final int kind; public final StoreActivity activity;
    public StoreRunnable(StoreActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void run() {
        switch (kind) {
            case 0: StoreActivity.reload(activity); break;
            default: StoreActivity.fillShelf(activity); break;
        }
    }
}
