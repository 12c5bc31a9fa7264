/*
 * Wraps one of six static DjActivity handlers as a Runnable that passes along an activity and an
 * index captured at construction. Kinds 0 to 4 pick specific handlers, and any other value runs
 * onFillFromLibraryDone.
 */
package tech.bellevo.syncwave;

/* Runs a DjActivity action for an index; kind picks the action. */
public final class DjIndexRunnable implements Runnable {

    public final int kind;

    public final DjActivity activity;

    public final int index;

    public DjIndexRunnable(DjActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void run() {
        // Kind is not range-checked, so 5, -1 and 99 all reach the default branch.
        switch (kind) {
            case 0:
                DjActivity.onQueueLinks(activity, index);
                return;
            case 1:
                DjActivity.invokeResumeHandoff(activity, index);
                return;
            case 2:
                DjActivity.onAudioDeckSwap(activity, index);
                return;
            case 3:
                DjActivity.onPlaySessionIndex(activity, index);
                return;
            case 4:
                DjActivity.handleDeckIndex(activity, index);
                return;
            default:
                DjActivity.onFillFromLibraryDone(activity, index);
        }
    }
}
