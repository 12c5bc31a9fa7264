/*
 * Runs one of five deck steps for the stored deck, chosen by the selector; case 0 goes through
 * DjActivity, while the rest call static DjActivity.Deck methods.
 */
package tech.bellevo.syncwave;

public final class DeckRunnable implements Runnable {
    /**
     * 0 calls showCuesOnDiskDeck, 1 syncTempoFromEngine, 2 buildTempoColumn and 3 runInit; any
     * other value calls onDeckInit.
     */
    public final int selector;
    public final DjActivity.Deck deck;

    public DeckRunnable(DjActivity.Deck deck, int selector) {
        this.selector = selector;
        this.deck = deck;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                DjActivity.showCuesOnDiskDeck(deck);
                return;
            case 1:
                DjActivity.Deck.syncTempoFromEngine(deck);
                return;
            case 2:
                DjActivity.Deck.buildTempoColumn(deck);
                return;
            case 3:
                DjActivity.Deck.runInit(deck);
                return;
            default:
                DjActivity.Deck.onDeckInit(deck);
        }
    }
}
