package tech.bellevo.syncwave;

import android.app.Dialog;
import android.view.View;

/**
 * Click listener that hands a click together with its dialog to one of
 * several handlers, chosen by index.
 */
public final class DialogClickListener2 implements View.OnClickListener {
    public final int action;
    public final Dialog dialog;

    public DialogClickListener2(Dialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Any action outside 0 to 3 goes to onShowGuideDismiss2. The dialog is passed through
        // unchanged.
        switch (action) {
            case 0 -> DjActivity.onTempoFullTap(dialog, v);
            case 1 -> TvActivity.relayMyTv(dialog, v);
            case 2 -> TvActivity.onGuideClick(dialog, v);
            case 3 -> TvActivity.onShowGuideDismiss1(dialog, v);
            default -> TvActivity.onShowGuideDismiss2(dialog, v);
        }
    }
}
