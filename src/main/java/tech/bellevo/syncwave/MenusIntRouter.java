/*
 * IntConsumer that routes an integer selection to one of three handlers. target and payload are
 * Object and cast per case, so a mismatched pair throws ClassCastException when accept runs. Kinds
 * 0 and 1 set public or LAN visibility for the JSONObject given as payload.
 */
package tech.bellevo.syncwave;

import java.util.function.IntConsumer;

import org.json.JSONObject;

public final class MenusIntRouter implements IntConsumer {
    public final int kind;
    public final Object target;
    public final Object payload;

    public MenusIntRouter(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void accept(int selection) {
        switch (kind) {
            case 0:
                Menus.setPublicVisibility((Menus) target, (JSONObject) payload, selection);
                break;
            case 1:
                Menus.setLanVisibility((Menus) target, (JSONObject) payload, selection);
                break;
            default:
                // The default case passes selection first, then payload as a RoomSession, then
                // target as Subs. This order is the reverse of kinds 0 and 1.
                Subs.setAutoClip(selection, (RoomSession) payload, (Subs) target);
                break;
        }
    }
}
