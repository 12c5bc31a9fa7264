/*
 * Forwards a click to one of two RadarActivity instance methods, passing the two strings stored at
 * construction; the clicked view is not passed on.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class RadarTextClickListener implements View.OnClickListener {
    public final int selector;
    public final RadarActivity radarActivity;
    public final String firstText;
    public final String secondText;

    /**
     * The strings reach the handler in the order given here, first then second.
     */
    public RadarTextClickListener(RadarActivity radarActivity, String firstText, String secondText, int selector) {
        this.selector = selector;
        this.radarActivity = radarActivity;
        this.firstText = firstText;
        this.secondText = secondText;
    }

    @Override
    public final void onClick(View view) {
        // 0 calls joinClick; any other value calls roomRowClick.
        switch (selector) {
            case 0: {
                String firstText = this.firstText;
                String secondText = this.secondText;
                radarActivity.joinClick(firstText, secondText);
                return;
            }
            default: {
                String firstText = this.firstText;
                String secondText = this.secondText;
                radarActivity.roomRowClick(firstText, secondText);
            }
        }
    }
}
