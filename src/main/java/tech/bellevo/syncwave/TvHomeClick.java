/*
 * Dispatches a click to one of six static TvHomeActivity handlers, chosen by the kind fixed at
 * construction, each receiving the activity and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

/**
 * Forwards clicks to TvHomeActivity's handlers by kind.
 */
public final class TvHomeClick implements View.OnClickListener {
    public final TvHomeActivity activity;
    public final int kind;

    public TvHomeClick(TvHomeActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 4 map to one handler each; 5 and any other value, negatives included, fall
        // through to runBackRowClick.
        switch (kind) {
            case 0:
                TvHomeActivity.runDevModeToggle(activity, view);
                break;
            case 1:
                TvHomeActivity.runBackToMenu(activity, view);
                break;
            case 2:
                TvHomeActivity.runRefreshAction(activity, view);
                break;
            case 3:
                TvHomeActivity.runUpdateDialogClick(activity, view);
                break;
            case 4:
                TvHomeActivity.runCheckUpdate(activity, view);
                break;
            default:
                TvHomeActivity.runBackRowClick(activity, view);
                break;
        }
    }
}
