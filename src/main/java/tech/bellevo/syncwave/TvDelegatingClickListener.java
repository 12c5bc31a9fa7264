/*
 * Wraps another click listener together with a TvActivity. Each click passes the wrapped listener
 * and the view to onHudButtonListener for kind 0 or onHudIconClick otherwise. The wrapped listener
 * is never called here, so whether it runs is left to that handler.
 */
package tech.bellevo.syncwave;

import android.view.View;

/* Click listener that hands a wrapped listener to a TvActivity handler;
   kind picks the handler. */
public final class TvDelegatingClickListener implements View.OnClickListener {

    public final int kind;

    public final TvActivity activity;

    public final View.OnClickListener listener;

    public TvDelegatingClickListener(TvActivity activity, View.OnClickListener listener, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                TvActivity.onHudButtonListener(activity, listener, v);
                return;
            default:
                TvActivity.onHudIconClick(activity, listener, v);
        }
    }
}
