/*
 * Keeps a RemoteActivity and a Runnable, and on click passes both with the view to rbPillClick for
 * kind 0 or rbRoundClick for any other kind. The Runnable is not run here, only handed over.
 */
package tech.bellevo.syncwave;

import android.view.View;

/* Click listener that hands a captured Runnable to a RemoteActivity handler;
   kind picks the handler. */
public final class RemoteRunnableClickListener implements View.OnClickListener {

    public final int kind;

    public final RemoteActivity activity;

    public final Runnable runnable;

    public RemoteRunnableClickListener(RemoteActivity activity, Runnable runnable, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                RemoteActivity.rbPillClick(activity, runnable, v);
                return;
            default:
                RemoteActivity.rbRoundClick(activity, runnable, v);
        }
    }
}
