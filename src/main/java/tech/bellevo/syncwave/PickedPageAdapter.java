/*
 * Implements both Modal.Picked and RemoteActivity.Page around one owner and slot: a picked uri
 * goes to the owner as a DjActivity.Deck, a picked track to the owner as a RemoteActivity.
 */
package tech.bellevo.syncwave;

import org.json.JSONObject;

public final class PickedPageAdapter implements Modal.Picked, RemoteActivity.Page {
    public final Object owner;
    public final int slot;

    public PickedPageAdapter(Object owner, int slot) {
        this.owner = owner;
        this.slot = slot;
    }

    @Override
    public void got(String uri) {
        DjActivity.Deck.runDropSongLoop((DjActivity.Deck) this.owner, this.slot, uri);
    }

    @Override
    public void got(JSONObject track, String title) {
        RemoteActivity.restartChannelsRow(this.slot, title, track, (RemoteActivity) this.owner);
    }
}
