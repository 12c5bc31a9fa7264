/*
 * Wires a copy-code button to one of three session handlers. It keeps the menu and session fixed
 * at construction and picks the handler by kind.
 */
package tech.bellevo.syncwave;

import android.view.View;

/** Click listener that routes to one of the {@link Menus} session handlers by kind. */
public final class MenusClick2 implements View.OnClickListener {
    public final int kind;
    public final Menus menus;
    public final RoomSession session;

    public MenusClick2(Menus menus, RoomSession session, int kind) {
        this.kind = kind;
        this.menus = menus;
        this.session = session;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 copies from the share card and kind 1 from the share view. Any other kind,
        // negative ones included, calls copySessionCode.
        switch (kind) {
            case 0:
                Menus.copyCodeFromShareCard(menus, session, view);
                return;
            case 1:
                Menus.copyCodeFromShare(menus, session, view);
                return;
            default:
                Menus.copySessionCode(menus, session, view);
                return;
        }
    }
}
