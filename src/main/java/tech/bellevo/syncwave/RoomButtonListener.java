/*
 * Listener tied to one item index; a click either hides a request or sends a suggestion decision
 * for that index through the activity's menus.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click listener for an indexed RoomActivity button; kind picks the handler.
public final class RoomButtonListener implements View.OnClickListener {
    public final int kind;
    public final RoomActivity activity;
    public final int index;
    public RoomButtonListener(RoomActivity a, int i, int kind) { this.kind = kind; this.activity = a; this.index = i; }
    @Override
    public void onClick(View v) {
        // Kind 1 rejects with no follow-up, kind 2 approves with next, and any other kind approves
        // with end.
        switch (kind) {
            case 0: activity.hideRequest(index); break;
            case 1: activity.menus.sug(index, "reject", null); break;
            case 2: activity.menus.sug(index, "approve", "next"); break;
            default: activity.menus.sug(index, "approve", "end"); break;
        }
    }
}
