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
            // The steps of RoomActivity.onIdentify's double flash, each starting the next.
            case 0: v.animate().alpha(0f).setDuration(240).withEndAction(new ViewActionRunnable(1, v, activity)).start(); return;
            case 1: v.animate().alpha(0.85f).setDuration(120).withEndAction(new ViewActionRunnable(2, v, activity)).start(); return;
            case 2: v.animate().alpha(0f).setDuration(400).withEndAction(new ViewActionRunnable(3, v, activity)).start(); return;
            default: if (v.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) v.getParent()).removeView(v); return;
        }
    }
}
