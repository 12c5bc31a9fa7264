/*
 * Forwards each layout change of a view to a static handler on one of several owner types. The new
 * bounds and the old bounds are passed in the same order the platform delivers them. `target`
 * holds the owner and is cast according to kind, so the two must agree.
 */
package tech.bellevo.syncwave;

// One layout-change listener, discriminated by a `kind` tag.
public final class LayoutChangeDispatcher implements android.view.View.OnLayoutChangeListener {
    // 0 deck, 1 library pane, 2 song picker, 3 YouTube deck, 4 YouTube sync.
    public final int kind;
    public final Object target;

    public LayoutChangeDispatcher(Object iface, int kind) { this.kind = kind; this.target = iface; }

    @Override public void onLayoutChange(android.view.View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
        switch (kind) {
            case 0: DjActivity.Deck.onDeckLayoutChanged((DjActivity.Deck) target, v, l, t, r, b, ol, ot, orr, ob); break;
            case 1: LibraryPane.onListLayoutChange((LibraryPane) target, v, l, t, r, b, ol, ot, orr, ob); break;
            case 2: SongPicker.onListLayoutChange((SongPicker) target, v, l, t, r, b, ol, ot, orr, ob); break;
            case 3: YouTubeDeck.onLayoutChange((YouTubeDeck) target, v, l, t, r, b, ol, ot, orr, ob); break;
            // Every kind of 4 or higher reaches the YouTube sync handler.
            default: YouTubeSync.onLayoutChange((YouTubeSync) target, v, l, t, r, b, ol, ot, orr, ob); break;
        }
    }
}
