/*
 * Sends a long click to PlayerPanel (kind 0), RemoteActivity (kind 1) or TvActivity (any other
 * kind) and returns the handler's boolean, which tells Android whether the long click was
 * consumed. target must match the type cast for its kind.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final  class LongClickDispatcher implements View.OnLongClickListener {
    public final int kind; public final Object target;
    public LongClickDispatcher(Object target, int kind) { this.kind = kind; this.target = target; }
    @Override public final boolean onLongClick(android.view.View v) {
        switch (kind) {
            case 0: return PlayerPanel.onStyleLongClick((PlayerPanel)target, v);
            case 1: return RemoteActivity.padTabLongClick((RemoteActivity)target, v);
            default: return TvActivity.onHudLongClick5((TvActivity)target, v);
        }
    }
}
