/*
 * A deferred task that delivers one stored JSONObject to AddMenu. Kind 0 passes it to
 * postInspectedTrack and any other kind to openArchive, so one instance always replays the same
 * object to the same handler.
 */
package tech.bellevo.syncwave;

import org.json.JSONObject;

public final class AddMenuJsonTask implements Runnable {
    public final int kind;
    public final AddMenu menu;
    public final JSONObject json;

    public AddMenuJsonTask(AddMenu menu, JSONObject json, int kind) {
        this.kind = kind;
        this.menu = menu;
        this.json = json;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                menu.postInspectedTrack(json);
                break;
            default:
                menu.openArchive(json);
                break;
        }
    }
}
