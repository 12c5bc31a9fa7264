/*
 * A long-click listener that keeps two objects and an id, and on a long press hands them with the
 * view to one of three handlers chosen by kind.
 */
package tech.bellevo.syncwave;

import android.view.View;

import java.util.function.IntConsumer;

// Long-click listener carrying two objects and an index; kind picks the handler.
public final class LongClickRouter implements View.OnLongClickListener {
    public final int kind;
    public final Object first, second;
    public final int id;
    public LongClickRouter(Object d, Object p, int id, int kind) {
        this.kind = kind; this.first = d; this.second = p; this.id = id;
    }
    @Override
    public boolean onLongClick(View v) {
        // Each handler's boolean is returned unchanged, so it decides whether the long click
        // counts as consumed; kinds other than 0 and 1 open the song menu.
        switch (kind) {
            case 0: return DjActivity.Deck.padGridLongClick((DjActivity.Deck) first, (IntConsumer) second, id, v);
            case 1: return DjActivity.Deck.onDeckLongPress((DjActivity.Deck) first, (DjActivity) second, id, v);
            default: return DjLibraryPane.openSongMenuLong((DjLibraryPane) first, (DjSessions.Session) second, id, v);
        }
    }
}
