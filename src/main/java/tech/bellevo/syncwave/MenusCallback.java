/*
 * Serves Menus as both a RoomSession result callback and a speaker-map device callback. Depending
 * on kind, ok ignores its result and then either calls kick on menus.s(), shows a toast before
 * that kick, handles a room deletion, or re-renders the menu. open forwards the tapped device's id
 * to openSub and does not look at kind.
 */
package tech.bellevo.syncwave;

import org.json.JSONObject;

/* Forwards room results and speaker-map device taps to Menus; kind picks the
   result handler (kind 4 falls through to the default one). */
public final class MenusCallback implements RoomSession.Result, SpeakerMapView.OnDevice {

    public final int kind;

    public final Menus menus;

    public MenusCallback(Menus menus, int kind) {
        this.kind = kind;
        this.menus = menus;
    }

    @Override
    public void ok(Object result) {
        // Kinds 0 to 3, 5, 11 and every unlisted value behave alike and only call kick. Only 6, 7,
        // 8, 9 and 10 do something different.
        switch (kind) {
            case 0:
                menus.s().kick();
                return;
            case 1:
                menus.s().kick();
                return;
            case 2:
                menus.s().kick();
                return;
            case 3:
                menus.s().kick();
                return;
            case 5:
                menus.s().kick();
                return;
            case 6:
                menus.act.toast("Renamed"); menus.s().kick();
                return;
            case 7:
                menus.act.toast("Playlist added"); menus.s().kick();
                return;
            case 8:
                menus.onRoomDeleted(menus.s());
                return;
            case 9:
                menus.act.renderMenu(true);
                return;
            case 10:
                menus.act.toast("Added to the queue"); menus.s().kick();
                return;
            case 11:
                menus.s().kick();
                return;
            default:
                menus.s().kick();
        }
    }

    @Override
    public void open(JSONObject device) {
        // optString returns an empty string when the device has no id key, so openSub still
        // receives a non-null value.
        menus.act.openSub("device", device.optString("id"));
    }
}
