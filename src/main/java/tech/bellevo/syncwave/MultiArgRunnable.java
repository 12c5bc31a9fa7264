/*
 * Bundles an owner, a count and three argument slots into one Runnable that calls one of four
 * static methods, chosen by the selector. The slots are typed Object or Serializable and are cast
 * in run to the types each case needs, so the same class serves track loading, room upload
 * completion, web results and API queries.
 */
package tech.bellevo.syncwave;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public final class MultiArgRunnable implements Runnable {
    public final int selector;
    public final int count;
    public final Object owner;
    public final Object payload;
    /**
     * The meaning and type of payload, options and data differ per selector; the casts in each
     * case show what is expected.
     */
    public final Object options;
    public final Serializable data;

    /**
     * General form: callers must supply slot values that match the casts of the chosen selector,
     * or run throws ClassCastException.
     */
    public MultiArgRunnable(Object owner, int count, Object payload, Object options, Serializable data, int selector) {
        this.selector = selector;
        this.owner = owner;
        this.count = count;
        this.payload = payload;
        this.options = options;
        this.data = data;
    }

    /**
     * Typed form that fixes the selector at 3, which lands in the default branch and calls
     * SongPicker.queryApi; here count is the last parameter, while in the general form it is the
     * second.
     */
    public MultiArgRunnable(SongPicker owner, Api payload, String[] options, String data, int count) {
        this.selector = 3;
        this.owner = owner;
        this.payload = payload;
        this.options = options;
        this.data = data;
        this.count = count;
    }

    @Override
    public final void run() {
        // count is passed to every method as the second argument, right after the owner.
        switch (selector) {
            case 0: {
                DjActivity owner = (DjActivity) this.owner;
                Track payload = (Track) this.payload;
                DjActivity.Deck options = (DjActivity.Deck) this.options;
                Runnable[] data = (Runnable[]) this.data;
                DjActivity.loadTrackOnDeck(owner, count, payload, options, data);
                return;
            }
            case 1: {
                DjLibraryPane owner = (DjLibraryPane) this.owner;
                RoomSession.Result payload = (RoomSession.Result) this.payload;
                JSONObject options = (JSONObject) this.options;
                String data = (String) this.data;
                DjLibraryPane.finishRoomUpload(owner, count, payload, options, data);
                return;
            }
            case 2: {
                LibraryPane owner = (LibraryPane) this.owner;
                ArrayList payload = (ArrayList) this.payload;
                String[] options = (String[]) this.options;
                String data = (String) this.data;
                LibraryPane.applyWebResults(owner, count, payload, options, data);
                return;
            }
            default:
                SongPicker.queryApi((SongPicker)this.owner,(Api)this.payload,(String[])this.options,(String)this.data, count);

        }
    }
}
