/*
 * Forwards a click to one of six static DjActivity.Deck handlers, each given the stored index, the
 * clicked view, the deck and the modal, in that order.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class DeckModalClickListener implements View.OnClickListener {
    public final int selector;
    public final DjActivity.Deck deck;
    public final Modal modal;
    /**
     * Passed unchanged to every handler as its first argument.
     */
    public final int index;

    /**
     * General form: the selector is the last argument and chooses the handler.
     */
    public DeckModalClickListener(DjActivity.Deck deck, Modal modal, int index, int selector) {
        this.selector = selector;
        this.deck = deck;
        this.modal = modal;
        this.index = index;
    }

    /**
     * Fixes the selector at 1, so clicks reach onPadCardClose; it takes the index before the modal
     * and no selector, unlike the four-argument form.
     */
    public DeckModalClickListener(DjActivity.Deck deck, int index, Modal modal) {
        this.selector = 1;
        this.deck = deck;
        this.index = index;
        this.modal = modal;
    }

    @Override
    public final void onClick(View view) {
        // Values 0 to 4 pick showBeatModalClick, onPadCardClose, runBuildPadCard, onPadCardSample
        // and pickPadFileClick; any other value calls onPadCardCopy.
        switch (selector) {
            case 0: {
                Modal modal = this.modal;
                DjActivity.Deck.showBeatModalClick(index, view, deck, modal);
                return;
            }
            case 1: {
                int index = this.index;
                Modal modal = this.modal;
                DjActivity.Deck.onPadCardClose(index, view, deck, modal);
                return;
            }
            case 2: {
                Modal modal = this.modal;
                DjActivity.Deck.runBuildPadCard(index, view, deck, modal);
                return;
            }
            case 3: {
                Modal modal = this.modal;
                DjActivity.Deck.onPadCardSample(index, view, deck, modal);
                return;
            }
            case 4: {
                Modal modal = this.modal;
                DjActivity.Deck.pickPadFileClick(index, view, deck, modal);
                return;
            }
            default: {
                Modal modal = this.modal;
                DjActivity.Deck.onPadCardCopy(index, view, deck, modal);
            }
        }
    }
}
