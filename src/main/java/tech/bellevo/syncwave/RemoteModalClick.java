/*
 * Click listener that passes the activity, a Modal, a BtRemote and the clicked view to
 * RemoteActivity.runRbMenu for id 0, or to runRbSettings for any other id.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class RemoteModalClick implements View.OnClickListener {

    public final int id;
    public final RemoteActivity activity;
    public final Modal modal;
    public final BtRemote remote;

    /**
     * id is the last constructor parameter and the only value that changes which call runs.
     */
    public RemoteModalClick(RemoteActivity activity, Modal modal, BtRemote remote, int id) {
        this.id = id;
        this.activity = activity;
        this.modal = modal;
        this.remote = remote;
    }

    @Override
    public void onClick(View view) {
        switch (id) {
            case 0:
                RemoteActivity.runRbMenu(this.activity, this.modal, this.remote, view);
                return;
            default:
                RemoteActivity.runRbSettings(this.activity, this.modal, this.remote, view);
                return;
        }
    }
}
