/*
 * Stores a Subs, a RoomSession and a flag, and on each click forwards them with the view to either
 * an auto-mix or a shuffle toggle.
 */
package tech.bellevo.syncwave;

import android.view.View;

// The constructor's argument order picks which toggle the click runs.
public final class SubsToggleListener implements View.OnClickListener {
    public final int kind;
    public final Subs subs;
    public final RoomSession session;
    public final boolean flag;
    /**
     * Putting the flag before the session gives kind 0, the auto-mix toggle.
     */
    public SubsToggleListener(Subs subs, boolean flag, RoomSession session) {
        this.kind = 0; this.subs = subs; this.flag = flag; this.session = session;
    }
    /**
     * Putting the session before the flag gives kind 1, the shuffle toggle, which also takes the
     * session first.
     */
    public SubsToggleListener(Subs subs, RoomSession session, boolean flag) {
        this.kind = 1; this.subs = subs; this.session = session; this.flag = flag;
    }
    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0: subs.toggleAutoMix(flag, session, v); break;
            default: subs.toggleShuffle(session, flag, v); break;
        }
    }
}
