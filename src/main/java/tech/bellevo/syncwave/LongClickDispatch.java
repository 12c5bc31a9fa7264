/*
 * Routes a long click to one of three static handlers chosen by kind, casting target and extra to
 * that handler's types: kind 0 calls DjActivity.Deck.onDeckHold, kind 1
 * DjLibraryPane.openSessionMenuLong, any other DjLibraryPane.toggleSelectItem.
 */
package tech.bellevo.syncwave;

import android.view.View;

/** Long-click listener that forwards to a static handler chosen by [kind]. */
public final class LongClickDispatch implements View.OnLongClickListener {
    public final int kind;
    public final Object target;
    public final Object extra;

    public LongClickDispatch(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final boolean onLongClick(View view) {
        // The handler's boolean is the long-click result; arguments of the wrong type for the kind
        // throw ClassCastException.
        switch (kind) {
            case 0: return DjActivity.Deck.onDeckHold((DjActivity.Deck) target, (DjActivity) extra, view);
            case 1: return DjLibraryPane.openSessionMenuLong((DjLibraryPane) target, (DjSessions.Session) extra, view);
            default: return DjLibraryPane.toggleSelectItem((DjLibraryPane) target, (AudioDownloads.Item) extra, view);
        }
    }
}
