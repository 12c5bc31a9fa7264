/*
 * Touch listener that holds an activity, a float array, a boolean array, a MultiArgTask and a slot
 * number, and passes them with each touch's view and event to DjActivity.forwardMixerKey.
 */
package tech.bellevo.syncwave;

import android.view.MotionEvent;
import android.view.View;

/* Forwards touch events with the captured mixer state to DjActivity. */
public final class DjTouchListener implements View.OnTouchListener {

    public final DjActivity activity;

    public final float[] levels;

    public final boolean[] flags;

    public final MultiArgTask handler;

    public final int slot;

    public DjTouchListener(DjActivity activity, float[] levels, boolean[] flags, MultiArgTask handler, int slot) {
        this.activity = activity;
        this.levels = levels;
        this.flags = flags;
        this.handler = handler;
        this.slot = slot;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The helper's boolean is returned unchanged, so the helper alone decides whether the
        // touch is consumed.
        return DjActivity.forwardMixerKey(activity, levels, flags, handler, slot, view, event);
    }
}
