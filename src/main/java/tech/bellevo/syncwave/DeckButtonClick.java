/*
 * Routes a click to one of two static DjActivity.Deck handlers, chosen by the type fixed at
 * construction, and passes along the deck, activity and position it was built with.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class DeckButtonClick implements View.OnClickListener {
    public DeckButtonClick(DjActivity.Deck deck, DjActivity activity, int position, int type) {
        this.type = type;
        this.deck = deck;
        this.activity = activity;
        this.position = position;
    }
    public final int position;
    public final int type;
    public final DjActivity.Deck deck;
    public final DjActivity activity;
    @Override
    public final void onClick(View view) {
        // Only type 0 reaches onDeckControlClick; every other value, negatives included, goes to
        // onDeckSlotAction.
        switch (type) {
            case 0:
                DjActivity.Deck.onDeckControlClick(deck, activity, position, view);
                break;
            default:
                DjActivity.Deck.onDeckSlotAction(deck, activity, position, view);
                break;
        }
    }
}
