/*
 * Dialog click listener that passes the dialog and chosen index, with the stored Menus and
 * RoomSession, to Menus.onSessionDialogClick for kind 0 or to Menus.onSessionDialogChoice for any
 * other kind.
 */
package tech.bellevo.syncwave;

import android.content.DialogInterface;

public final class MenuDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Menus menus;
    public final RoomSession session;

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                Menus.onSessionDialogClick(this.menus, this.session, dialogInterface, i);
                return;
            default:
                Menus.onSessionDialogChoice(this.menus, this.session, dialogInterface, i);
                return;
        }
    }

    /**
     * Kind is the last constructor argument.
     */
    public MenuDialogListener(Menus menus, RoomSession roomSession, int i) {
        this.kind = i;
        this.menus = menus;
        this.session = roomSession;
    }
}
