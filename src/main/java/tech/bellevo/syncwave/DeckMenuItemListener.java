/*
 * Routes popup menu clicks on a deck to one of two DjActivity.Deck handlers, using the kind that
 * each constructor fixes. The first constructor stores a deck and a Modal array, and its clicks go
 * to dropSongLoopMenuItem. The second stores an int array and a TextView, and its clicks go to
 * onBeatMenuItem. Because target and extra are typed Object, onMenuItemClick casts them back
 * according to kind, so the fields only match the branch their constructor chose.
 */
package tech.bellevo.syncwave;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/* Popup menu listener for deck menus; the constructor used decides the kind
   and how target and extra are cast. */
public final class DeckMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    public final int kind;

    public final Object target;

    public final List items;

    public final Object extra;

    public final int position;

    public DeckMenuItemListener(DjActivity.Deck target, List items, Modal[] extra, int position) {
        kind = 0;
        this.target = target;
        this.items = items;
        this.extra = extra;
        this.position = position;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem mi) {
        switch (kind) {
            case 0:
                {
                    DjActivity.Deck deck = (DjActivity.Deck) target;
                    Modal[] modals = (Modal[]) extra;
                    return DjActivity.Deck.dropSongLoopMenuItem(deck, items, modals, position, mi);
                }
            // Every kind other than 0 takes this branch, and a listener built by the second
            // constructor always has kind 1, so these casts match what was stored.
            default:
                {
                    int[] beats = (int[]) target;
                    TextView label = (TextView) extra;
                    List list = items;
                    return DjActivity.Deck.onBeatMenuItem(beats, position, label, list, mi);
                }
        }
    }

    public DeckMenuItemListener(int[] target, int position, TextView extra, List items) {
        kind = 1;
        this.target = target;
        this.position = position;
        this.extra = extra;
        this.items = items;
    }
}
