/*
 * Routes a tap to one of six handlers on the activity, selected by kind. Each handler receives the
 * stored dialog, so it can act on or close the dialog that holds the tapped view.
 */
package tech.bellevo.syncwave;

import android.app.Dialog;
import android.view.View;

/** Click listener that routes to one of the {@link TvActivity} dialog handlers by kind. */
public final class TvActivityClick implements View.OnClickListener {
    public final int kind;
    public final TvActivity activity;
    public final Dialog dialog;

    /**
     * The dialog is captured when the listener is built. It must be the dialog that holds the view
     * this listener is attached to.
     */
    public TvActivityClick(TvActivity activity, Dialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 4 are matched explicitly. Any other value reaches onAccountCardClick through
        // the default branch.
        switch (kind) {
            case 0:
                TvActivity.onMyTvClick(activity, dialog, view);
                return;
            case 1:
                TvActivity.forwardMyTvClick(activity, dialog, view);
                return;
            case 2:
                TvActivity.onMyTvClick6(activity, dialog, view);
                return;
            case 3:
                TvActivity.onAccountCardClick0(activity, dialog, view);
                return;
            case 4:
                TvActivity.onAccountCardClick1(activity, dialog, view);
                return;
            default:
                TvActivity.onAccountCardClick(activity, dialog, view);
                return;
        }
    }
}
