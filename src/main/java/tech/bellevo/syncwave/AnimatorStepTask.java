/*
 * Runnable that, when run, calls DjActivity.onBeginXf for id 0 or onEndXf for any other id,
 * passing the captured animator and index.
 */
package tech.bellevo.syncwave;

import android.animation.ValueAnimator;

public final class AnimatorStepTask implements Runnable {

    public final int id;
    public final DjActivity djActivity;
    public final ValueAnimator valueAnimator;
    /**
     * Index captured at construction and handed unchanged to whichever handler runs.
     */
    public final int index;

    public AnimatorStepTask(DjActivity djActivity, ValueAnimator valueAnimator, int i, int value) {
        this.id = value;
        this.djActivity = djActivity;
        this.valueAnimator = valueAnimator;
        this.index = i;
    }

    @Override
    public void run() {
        switch (id) {
            case 0:
                DjActivity.onBeginXf(this.djActivity, this.valueAnimator, this.index);
                return;
            default:
                DjActivity.onEndXf(this.djActivity, this.valueAnimator, this.index);
                return;
        }
    }
}
