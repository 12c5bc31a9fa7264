/*
 * Handles clicks on RoomActivity controls. Kind selects going back, opening a named menu (share,
 * queue, library or speakers), opening the drawer, a playback command on the session s, or leaving
 * the room through menus.
 */
package tech.bellevo.syncwave;

import android.view.View;

/** {@code View.OnClickListener} for {@link RoomActivity} that delegates
 * to one static click handler, chosen by {@code kind}. */
public final class RoomClickListener implements View.OnClickListener {
    public final int kind;
    public final RoomActivity activity;

    public RoomClickListener(RoomActivity activity, int kind) { this.activity = activity; this.kind = kind; }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0: activity.back(); return;
            case 1: activity.openMenu("share"); return;
            // s and menus may be null, so the clicks that use them do nothing until they are set.
            case 2: if (activity.s != null) activity.s.userPlay(); return;
            case 3: if (activity.s != null) activity.s.userPause(); return;
            case 4: if (activity.s != null) activity.s.userNext(); return;
            case 5: activity.openMenu("queue"); return;
            case 6: activity.openMenu("library"); return;
            case 7: activity.openDrawer(); return;
            case 8: if (activity.menus != null) activity.menus.leaveRoom(); return;
            case 9: activity.openMenu("speakers"); return;
            case 10: if (activity.s != null) activity.s.syncAll(); return;
            // Kind 7 and any unlisted kind both open the drawer.
            default: activity.openDrawer(); return;
        }
    }
}
