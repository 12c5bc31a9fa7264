/*
 * Gives a DjActivity per-frame animation callback: each tick of a ValueAnimator is sent, together
 * with the fixed activity, to one of two static DjActivity methods.
 */
package tech.bellevo.syncwave;

import android.animation.ValueAnimator;

// Animator update listener forwarding to the DjActivity callback picked by index.
public final class DjAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final int index; public final DjActivity activity;
    public DjAnimatorListener(DjActivity a, int i) { index = i; activity = a; }

    @Override
    public final void onAnimationUpdate(ValueAnimator v) {
        // Only 0 selects the first branch. Every other value, negatives included, drives
        // onGlideXfTo.
        switch (index) {
            case 0: DjActivity.animateXfOnlyTick(activity, v); break;
            default: DjActivity.onGlideXfTo(activity, v); break;
        }
    }
}
