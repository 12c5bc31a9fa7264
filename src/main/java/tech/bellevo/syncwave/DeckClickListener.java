/*
 * Sends a click on a deck pad card to one of three static DjActivity.Deck methods, passing the
 * clicked view along with the card index, task, deck and flag captured at construction. The
 * four-argument constructor always sets which to 0, which calls onPadCardStop. The five-argument
 * constructor takes any value: 1 calls onPadCardLoopToggle, and every other value calls
 * runPadCardAction.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click handler for a deck pad card; which picks the action (0 by default).
public final class DeckClickListener implements View.OnClickListener {
    public final int which;
    public final DjActivity.Deck deck;
    public final int index;
    public final boolean flag;
    public final MultiArgTask listener;
    public DeckClickListener(DjActivity.Deck deck, boolean flag, int index, MultiArgTask listener) {
        this.which = 0;
        this.deck = deck;
        this.flag = flag;
        this.index = index;
        this.listener = listener;
    }
    /**
     * This constructor takes index before flag, the reverse of the other constructor, and adds the
     * selector as the last argument.
     */
    public DeckClickListener(DjActivity.Deck deck, int index, boolean flag, MultiArgTask listener, int which) {
        this.which = which;
        this.deck = deck;
        this.index = index;
        this.flag = flag;
        this.listener = listener;
    }
    @Override
    public void onClick(View v) {
        switch (this.which) {
            case 0: DjActivity.Deck.onPadCardStop(this.index, v, this.listener, this.deck, this.flag); return;
            case 1: DjActivity.Deck.onPadCardLoopToggle(this.index, v, this.listener, this.deck, this.flag); return;
            default: DjActivity.Deck.runPadCardAction(this.index, v, this.listener, this.deck, this.flag); return;
        }
    }
}
