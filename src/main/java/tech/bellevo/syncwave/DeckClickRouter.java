/*
 * Click listener for one indexed slot on a Deck, such as a sample pad. deck and index are fixed
 * when the listener is attached, and the click passes both plus the view to one of five static
 * Deck handlers.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class DeckClickRouter implements View.OnClickListener {
    public final int kind;
    public final DjActivity.Deck deck;
    public final int index;

    public DeckClickRouter(DjActivity.Deck deck, int index, int kind) {
        this.kind = kind;
        this.deck = deck;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 3 are explicit. Any other value goes to samplePadClick, so a listener built
        // with kind 9, for example, behaves like kind 4.
        switch (kind) {
            case 0:
                DjActivity.Deck.onSamplePadSelected(deck, index, view);
                break;
            case 1:
                DjActivity.Deck.onPadSlotClick(deck, index, view);
                break;
            case 2:
                DjActivity.Deck.onSamplePadLongPress(deck, index, view);
                break;
            case 3:
                DjActivity.Deck.onSamplePadTap(deck, index, view);
                break;
            default:
                DjActivity.Deck.samplePadClick(deck, index, view);
                break;
        }
    }
}
