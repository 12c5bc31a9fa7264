/*
 * Forwards a click to a MainActivity guide method, using an index fixed at construction.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class MainIndexClickListener implements View.OnClickListener {
    public final int selector;
    public final MainActivity activity;
    public final int index;

    public MainIndexClickListener(MainActivity activity, int index, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (selector) {
            case 0:
                // Steps back by one: a listener built with index 3 calls guideStep(2).
                activity.guideStep(index - 1);
                return;
            // Uses the index unchanged: index 3 calls guideNext(3).
            default:
                activity.guideNext(index);
        }
    }
}
