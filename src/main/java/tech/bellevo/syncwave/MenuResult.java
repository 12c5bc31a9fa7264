/*
 * Forwards a RoomSession reply to a Menus handler along with the stored payload and flag; kind
 * decides which handler receives it.
 */
package tech.bellevo.syncwave;

import org.json.JSONObject;

public final class MenuResult implements RoomSession.Result {
    public final int kind;
    public final Menus menus;
    public final JSONObject payload;
    public final boolean flag;

    public MenuResult(Menus menus, JSONObject payload, boolean flag, int kind) {
        this.kind = kind;
        this.menus = menus;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public final void ok(Object reply) {
        // Kind 0 passes the reply to onWhoResult and any other value to onMenuResult; the payload
        // and flag reach both unchanged.
        switch (kind) {
            case 0:
                JSONObject payload = this.payload;
                boolean public0 = this.flag;
                Menus.onWhoResult(this.menus, payload, public0, reply);
                break;
            default:
                JSONObject payload1 = this.payload;
                boolean public1 = this.flag;
                Menus.onMenuResult(this.menus, payload1, public1, reply);
                break;
        }
    }
}
