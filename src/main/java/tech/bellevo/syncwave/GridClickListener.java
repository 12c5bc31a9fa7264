/*
 * Forwards a click to one of two static DjActivity.Deck handlers with the stored beat pattern and
 * grid array plus the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class GridClickListener implements View.OnClickListener {
    public final int selector;
    public final BeatLearner.Pattern pattern;
    /**
     * Held by reference, so the handler sees the array's current elements at click time.
     */
    public final BeatLearner.Grid[] grids;

    public GridClickListener(BeatLearner.Pattern pattern, BeatLearner.Grid[] grids, int selector) {
        this.selector = selector;
        this.pattern = pattern;
        this.grids = grids;
    }

    @Override
    public final void onClick(View view) {
        // 0 calls onBeatGridTap; any other value calls beatPatternClick.
        switch (selector) {
            case 0:
                DjActivity.Deck.onBeatGridTap(pattern, grids, view);
                return;
            default:
                DjActivity.Deck.beatPatternClick(pattern, grids, view);
        }
    }
}
