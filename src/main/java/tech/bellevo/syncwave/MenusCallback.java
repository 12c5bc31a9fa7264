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
        // There is no case 4, so kind 4 runs refreshAfterSuggest, like any value below 0 or above
        // 11. Adding a case 4 would change what existing kind-4 callbacks do.
        switch (kind) {
            case 0:
                Menus.refreshQueueAfterPlay(menus, result);
                return;
            case 1:
                Menus.refreshAfterReorder(menus, result);
                return;
            case 2:
                Menus.refreshQueue(menus, result);
                return;
            case 3:
                Menus.refreshPlaylists(menus, result);
                return;
            case 5:
                Menus.refreshAfterDeviceChange(menus, result);
                return;
            case 6:
                Menus.onRenamed(menus, result);
                return;
            case 7:
                Menus.onPlaylistLoaded(menus, result);
                return;
            case 8:
                Menus.onSessionDeleted(menus, result);
                return;
            case 9:
                Menus.onSessionRefreshed(menus, result);
                return;
            case 10:
                Menus.onRequeued(menus, result);
                return;
            case 11:
                Menus.refreshAfterClear(menus, result);
                return;
            default:
                Menus.refreshAfterSuggest(menus, result);
        }
    }

    /**
     * Device taps ignore kind. Every instance forwards to openDeviceSub the same way.
     */
    @Override
    public void open(JSONObject device) {
        Menus.openDeviceSub(menus, device);
    }
}
