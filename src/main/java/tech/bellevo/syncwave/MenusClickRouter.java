/*
 * Click listener for Menus that carries a key and a value string. Kind 0 transfers host from the
 * session, kind 1 transfers host to the target, and any other kind asks to confirm removing a
 * device. All three receive menus, key, value and the clicked view in that order.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class MenusClickRouter implements View.OnClickListener {
    public final int kind;
    public final Menus menus;
    public final String key;
    public final String value;

    public MenusClickRouter(Menus menus, String key, String value, int kind) {
        this.kind = kind;
        this.menus = menus;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                Menus.transferHostFromSession(menus, key, value, view);
                break;
            case 1:
                Menus.transferHostTo(menus, key, value, view);
                break;
            default:
                Menus.confirmRemoveDevice(menus, key, value, view);
                break;
        }
    }
}
