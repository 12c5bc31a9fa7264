/*
 * Binds a menu tap to one of three activity handlers, passing the stored modal and the tapped
 * view.
 */
package tech.bellevo.syncwave;

import android.view.View;

/** Click listener that routes to one of the {@link RemoteActivity} menu handlers by kind. */
public final class RemoteActivityClick implements View.OnClickListener {
    public final int kind;
    public final RemoteActivity activity;
    public final Modal modal;

    public RemoteActivityClick(RemoteActivity activity, Modal modal, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.modal = modal;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 and 1 have their own branches. Every other value falls to runRbMenuItem, so an
        // unexpected kind still runs a handler rather than doing nothing.
        switch (kind) {
            case 0:
                RemoteActivity.rbMenuClick2(activity, modal, view);
                return;
            case 1:
                RemoteActivity.rbMenuClick(activity, modal, view);
                return;
            default:
                RemoteActivity.runRbMenuItem(activity, modal, view);
                return;
        }
    }
}
