/*
 * Adapts an int callback to one of two static DjActivity.Deck handlers for the captured deck,
 * chosen once by kind.
 */
package tech.bellevo.syncwave;

import java.util.function.IntConsumer;

/** Routes IntConsumer.accept to DjActivity.Deck.onLoopHoldFor or onLoopPad. */
public final class DeckIntConsumer2 implements IntConsumer {
    public final int kind;
    public final DjActivity.Deck deck;

    public DeckIntConsumer2(DjActivity.Deck deck, int kindOrdinal) {
        this.kind = kindOrdinal;
        this.deck = deck;
    }

    @Override public void accept(int i) {
        // Kind 0 selects onLoopHoldFor, and any other value selects onLoopPad. The int passes
        // through untouched in both cases.
        switch (kind) {
            case 0:
                DjActivity.Deck.onLoopHoldFor(deck, i);
                break;
            default:
                DjActivity.Deck.onLoopPad(deck, i);
                break;
        }
    }
}
