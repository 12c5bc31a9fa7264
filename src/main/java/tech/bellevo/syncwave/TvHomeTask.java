/*
 * Lets TvHomeActivity schedule one of its three static handlers as a Runnable that keeps only the
 * activity and a kind.
 */
package tech.bellevo.syncwave;

// Runs one of TvHomeActivity's handlers, chosen by kind.
public final class TvHomeTask implements Runnable {
    public final TvHomeActivity activity;
    public final int kind;

    public TvHomeTask(TvHomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TvHomeActivity.runShowRooms(activity);
                break;
            case 1:
                TvHomeActivity.runResumeMenu(activity);
                break;
            // Kind 2 and any unlisted value run runScanDone.
            default:
                TvHomeActivity.runScanDone(activity);
                break;
        }
    }
}
