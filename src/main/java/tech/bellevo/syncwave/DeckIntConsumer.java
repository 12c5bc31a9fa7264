/*
 * Adapts an IntConsumer to two static Deck handlers, passing the deck, the host activity and the
 * fixed slot along with each accepted value.
 */
package tech.bellevo.syncwave;

import java.util.function.IntConsumer;

/** Passes an int to one of two Deck handlers, chosen by {@code kind}. */
public final class DeckIntConsumer implements IntConsumer {
    public final DjActivity.Deck deck;
    public final DjActivity host;
    public final int slot;
    public final int kind;

    public DeckIntConsumer(DjActivity.Deck deck, DjActivity host, int slot, int kind) {
        this.deck = deck;
        this.host = host;
        this.slot = slot;
        this.kind = kind;
    }

    @Override public void accept(int value) {
        switch (kind) {
            case 0 -> DjActivity.Deck.setSlotValue(deck, host, slot, value);
            // Every kind other than 0 runs onSlotValue with the same arguments.
            default -> DjActivity.Deck.onSlotValue(deck, host, slot, value);
        }
    }
}
