/*
 * A click listener that holds two objects and an int id, and on each click passes them with the
 * clicked view to one of seven static handlers chosen by kind.
 */
package tech.bellevo.syncwave;

import android.view.View;

import java.util.function.IntConsumer;

import org.json.JSONObject;

// Click listener carrying two objects and an index; kind picks the handler.
public final class ClickRouter2 implements View.OnClickListener {
    public final int kind;
    public final Object first, second;
    public final int id;
    /**
     * This shortcut constructor fixes kind 5 and stores subs as first and session as second, the
     * same order case 5 casts them back in.
     */
    public ClickRouter2(int id, RoomSession session, Subs subs) { this.kind = 5; this.first = subs; this.id = id; this.second = session; }
    public ClickRouter2(Object first, Object second, int id, int kind) { this.kind = kind; this.first = first; this.second = second; this.id = id; }
    @Override
    public void onClick(View v) {
        // Case 5 is the only one that passes id before second; any kind outside 0 to 5 goes to the
        // chip paint handler.
        switch (kind) {
            case 0: DjActivity.Deck.padGridClick((DjActivity.Deck) first, (IntConsumer) second, id, v); break;
            case 1: DjActivity.FxControls.toggleFxLock((DjActivity.FxControls) first, (DjActivity) second, id, v); break;
            case 2: DjLibraryPane.openSongMenu((DjLibraryPane) first, (DjSessions.Session) second, id, v); break;
            case 3: Menus.confirmDeletePlaylist((Menus) first, (JSONObject) second, id, v); break;
            case 4: RemoteActivity.callBtRemotePad12((RemoteActivity) first, (BtRemote) second, id, v); break;
            case 5: Subs.setBlendSeconds((Subs) first, id, (RoomSession) second, v); break;
            default: RemoteActivity.paintChipsClick((RemoteActivity) first, (String) second, id, v); break;
        }
    }
}
