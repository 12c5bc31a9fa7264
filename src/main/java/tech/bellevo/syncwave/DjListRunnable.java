/*
 * Hands the stored activity, list and callback array to one of two static DjActivity methods,
 * chosen by the selector, so either call can be posted as a Runnable.
 */
package tech.bellevo.syncwave;

import java.util.ArrayList;

public final class DjListRunnable implements Runnable {
    public final int selector;
    public final DjActivity activity;
    /**
     * The list and the callback array are kept by reference, so the called method sees any changes
     * made to them after construction.
     */
    public final ArrayList list;
    public final Runnable[] callbacks;

    public DjListRunnable(DjActivity activity, ArrayList list, Runnable[] callbacks, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.list = list;
        this.callbacks = callbacks;
    }

    @Override
    public final void run() {
        // 0 calls onShowTempoCard; any other value calls showTempoFullDone with the same
        // arguments.
        switch (selector) {
            case 0: {
                ArrayList list = this.list;
                Runnable[] callbacks = this.callbacks;
                DjActivity.onShowTempoCard(activity, list, callbacks);
                return;
            }
            default: {
                ArrayList list = this.list;
                Runnable[] callbacks = this.callbacks;
                DjActivity.showTempoFullDone(activity, list, callbacks);
            }
        }
    }
}
