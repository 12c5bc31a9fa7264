/*
 * Forwards a click and its view to one of two RadarActivity instance methods, chosen by the
 * selector.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class RadarToggleClickListener implements View.OnClickListener {
    public final int selector;
    public final RadarActivity activity;

    public RadarToggleClickListener(RadarActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // 0 calls closeClick; any other value calls scanAgainClick.
        switch (selector) {
            case 0:
                activity.closeClick(view);
                return;
            default:
                activity.scanAgainClick(view);
        }
    }
}
