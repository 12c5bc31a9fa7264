/*
 * RoomSession.Result callback that passes the result object from ok, with the stored Menus and
 * string value, to onConfirmMakeHost for kind 0, onForgetDevice for kind 1 and
 * onConfirmMakeHostDevice for any other kind.
 */
package tech.bellevo.syncwave;

public final class MenuResultCallback implements RoomSession.Result {
    public final int kind;
    public final Menus menus;
    public final String value;

    @Override // tech.bellevo.syncwave.RoomSession.Result
    public final void ok(Object obj) {
        switch (this.kind) {
            case 0:
                Menus.onConfirmMakeHost(this.menus, this.value, obj);
                return;
            case 1:
                Menus.onForgetDevice(this.menus, this.value, obj);
                return;
            default:
                Menus.onConfirmMakeHostDevice(this.menus, this.value, obj);
                return;
        }
    }

    public MenuResultCallback(Menus menus, String str, int i) {
        this.kind = i;
        this.menus = menus;
        this.value = str;
    }
}
