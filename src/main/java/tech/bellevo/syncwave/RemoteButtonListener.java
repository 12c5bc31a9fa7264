/*
 * Click listener that routes a tap, with the stored RemoteActivity and BtRemote, to one of five
 * static RemoteActivity handlers picked by kind.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class RemoteButtonListener implements View.OnClickListener {
    public final int kind;
    public final RemoteActivity activity;
    public final BtRemote remote;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kinds 0 to 3 select onRbMenuOpen, onChooseTvView, onMainClick and onShowMenuSeven in
        // that order; 4 and any other value, including negatives, reach onRbTabHeader.
        switch (this.kind) {
            case 0:
                RemoteActivity.onRbMenuOpen(this.activity, this.remote, view);
                return;
            case 1:
                RemoteActivity.onChooseTvView(this.activity, this.remote, view);
                return;
            case 2:
                RemoteActivity.onMainClick(this.activity, this.remote, view);
                return;
            case 3:
                RemoteActivity.onShowMenuSeven(this.activity, this.remote, view);
                return;
            default:
                RemoteActivity.onRbTabHeader(this.activity, this.remote, view);
                return;
        }
    }

    public RemoteButtonListener(RemoteActivity remoteActivity, BtRemote btRemote, int i) {
        this.kind = i;
        this.activity = remoteActivity;
        this.remote = btRemote;
    }
}
