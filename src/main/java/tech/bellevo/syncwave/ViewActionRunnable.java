package tech.bellevo.syncwave;

import android.view.View;

/** Runnables in {@code RoomActivity} that hold a single View and call
 * back into the activity's helper chosen by {@code kind}. */
public final class ViewActionRunnable implements Runnable {
    public final int kind;
    public final RoomActivity activity;
    public final View v;

    /**
     * Takes kind first, unlike the other dispatchers here.
     */
    public ViewActionRunnable(int kind, View v, RoomActivity a) {
        this.kind = kind; this.activity = a; this.v = v;
    }

    @Override public void run() {
        // Any kind other than 0 to 2 scrolls to the view.
        switch (kind) {
            case 0: RoomActivity.revealView(activity, v); return;
            case 1: RoomActivity.hideView(activity, v); return;
            case 2: RoomActivity.pulseView(activity, v); return;
            default: RoomActivity.scrollToView(activity, v); return;
        }
    }
}
