/*
 * Click listener that holds a DjActivity, a Modal and an action code, and on each click passes
 * both together with the clicked view to one of two static DjActivity methods chosen by that code.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class ModalClickListener implements View.OnClickListener {
    public final int action;
    public final DjActivity activity;
    public final Modal modal;

    public ModalClickListener(DjActivity activity, Modal modal, int action) {
        this.action = action;
        this.activity = activity;
        this.modal = modal;
    }

    @Override
    public final void onClick(View view) {
        // Only code 0 goes to the more-skins handler; any other value goes to the skin-choice
        // handler.
        switch (action) {
            case 0:
                DjActivity.onMoreSkinsCard(activity, modal, view);
                return;
            default:
                DjActivity.chooseSkinTap(activity, modal, view);
                return;
        }
    }
}
