/*
 * Passes every frame of a ValueAnimator to the static DjActivity.onStartAutoXf, together with the
 * activity, the drag flag and the from/to values fixed at construction. The activity method
 * therefore receives both the captured range and the animator's current state.
 */
package tech.bellevo.syncwave;

import android.animation.ValueAnimator;

// Forwards each animation frame to DjActivity with the captured range.
public final class DjActivityAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final DjActivity activity;
    public final boolean drag;
    public final int from;
    public final int to;
    public DjActivityAnimationListener(int from, int to, DjActivity activity, boolean drag) { this.activity = activity; this.drag = drag; this.from = from; this.to = to; }
    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        DjActivity.onStartAutoXf(this.activity, this.drag, this.from, this.to, animator);
    }
}
