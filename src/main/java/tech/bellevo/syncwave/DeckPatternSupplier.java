/*
 * Defers a call to DjActivity.Deck.collectEditedBeat until get() runs, holding the deck, both
 * arrays, the index and the pattern it will pass.
 */
package tech.bellevo.syncwave;

import java.util.function.Supplier;

public final class DeckPatternSupplier implements Supplier {
    public final DjActivity.Deck deck;
    public final int[] values;
    public final int index;
    public final BeatLearner.Pattern pattern;
    public final int[] result;

    public DeckPatternSupplier(DjActivity.Deck deck, int[] values, int index, BeatLearner.Pattern pattern, int[] result) {
        this.deck = deck; this.values = values; this.index = index; this.pattern = pattern; this.result = result;
    }

    @Override
    public final Object get() {
        // The arrays are held by reference, so any change made to values or result before get()
        // runs is what the call sees.
        return DjActivity.Deck.collectEditedBeat(deck, values, index, pattern, result);
    }
}
