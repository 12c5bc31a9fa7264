/*
 * Each row listener stores the room name it was built for, so a click always acts on that room.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click listener for a room row; kind picks the action.
public final class PublicRoomsClickListener implements View.OnClickListener {
    public final int kind;
    public final PublicRoomsActivity activity;
    public final String roomName;
    public PublicRoomsClickListener(PublicRoomsActivity a, String name, int kind) { this.kind = kind; this.activity = a; this.roomName = name; }
    @Override
    public void onClick(View v) {
        // Kind 0 removes the room from recents; kind 1 and every other kind open it, so both of
        // those branches reach the same call.
        switch (kind) {
            case 0: activity.removeRecent(roomName); break;
            case 1: activity.openRoom(roomName); break;
            default: activity.openRoom(roomName); break;
        }
    }
}
