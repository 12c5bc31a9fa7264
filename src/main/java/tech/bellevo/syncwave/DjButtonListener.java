/*
 * Binds one DjActivity click handler and a fixed index to a view, and passes that same index back
 * on every click. kind picks one of sixteen targets. 0 goes to FxControls, 1 to 3 go to Head, 4 to
 * 14 go to static DjActivity methods, and any other value goes to onXfSideTap. Each handler
 * receives the activity, the stored index and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class DjButtonListener implements View.OnClickListener {
    public final int kind;
    public final DjActivity activity;
    public final int index;

    public @Override
    void onClick(View view) {
        switch (kind) {
            case 0:
                DjActivity.FxControls.openEffectPicker(activity, index, view);
                return;
            case 1:
                DjActivity.Head.onDeckClick(activity, index, view);
                return;
            case 2:
                DjActivity.Head.onPhonesClick(activity, index, view);
                return;
            case 3:
                DjActivity.Head.onKeylockClick(activity, index, view);
                return;
            case 4:
                DjActivity.onTempoPanelTap(activity, index, view);
                return;
            case 5:
                DjActivity.onSlotTap(activity, index, view);
                return;
            case 6:
                DjActivity.tempoPanelTap(activity, index, view);
                return;
            case 7:
                DjActivity.onBottomNav(activity, index, view);
                return;
            case 8:
                DjActivity.mixerKeyTap(activity, index, view);
                return;
            case 9:
                DjActivity.onAutoTagClick(activity, index, view);
                return;
            case 10:
                DjActivity.onCenterMixer(activity, index, view);
                return;
            case 11:
                DjActivity.onBpmCornerTap(activity, index, view);
                return;
            case 12:
                DjActivity.onDeckBarTap(activity, index, view);
                return;
            case 13:
                DjActivity.onPadsKeyTap(activity, index, view);
                return;
            case 14:
                DjActivity.invokeRebuildSettings(activity, index, view);
                return;
            default: {
                DjActivity.onXfSideTap(activity, index, view);
            }
        }
    }

    /**
     * The index comes second and the kind third, so new DjButtonListener(a, 1, 5) calls onSlotTap
     * with index 1. Swapping them would silently pick a different handler.
     */
    public DjButtonListener(DjActivity djActivity, int i, int i2) {
        this.kind = i2;
        this.activity = djActivity;
        this.index = i;
    }
}
