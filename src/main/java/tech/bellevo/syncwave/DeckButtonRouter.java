/*
 * Click listener bound to one Deck. kind selects one of eight static Deck handlers, and each
 * receives the deck and the clicked view. No casts happen here, so any kind value is accepted
 * without error.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class DeckButtonRouter implements View.OnClickListener {
    public final int kind;
    public final DjActivity.Deck deck;

    public DeckButtonRouter(DjActivity.Deck deck, int kind) {
        this.kind = kind;
        this.deck = deck;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 6 each have their own case, and the list order is the only mapping from
        // number to handler, so inserting a case shifts every kind that callers already pass.
        switch (kind) {
            case 0:
                DjActivity.Deck.onSamplePadClick(deck, view);
                break;
            case 1:
                DjActivity.Deck.runSamplePadGrid(deck, view);
                break;
            case 2:
                DjActivity.Deck.runSamplePadGridTap(deck, view);
                break;
            case 3:
                DjActivity.Deck.onYtCoverClick(deck, view);
                break;
            case 4:
                DjActivity.Deck.onPrimaryClick(deck, view);
                break;
            case 5:
                DjActivity.Deck.onSecondaryClick(deck, view);
                break;
            case 6:
                DjActivity.Deck.onDeckTapped(deck, view);
                break;
            // Takes kind 7 and every unlisted value.
            default:
                DjActivity.Deck.onDeckViewClick(deck, view);
                break;
        }
    }
}
