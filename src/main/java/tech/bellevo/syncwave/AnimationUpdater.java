/*
 * Routes each frame update of a ValueAnimator to one of two view handlers chosen by kind, so one
 * listener class serves both animated views.
 */
package tech.bellevo.syncwave;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final View target;

    public AnimationUpdater(View target, int kind) { this.kind = kind; this.target = target; }

    @Override
    public final void onAnimationUpdate(ValueAnimator anim) {
        // kind 0 needs target to be a DjControls.TempoBand; any other kind casts it to
        // SyncRingView, and a mismatched view throws ClassCastException on the first frame.
        switch (kind) {
            case 0: DjControls.TempoBand.onTempoAnimation((DjControls.TempoBand) target, anim); break;
            default: ((SyncRingView) target).applySweep(anim);
        }
    }
}
