package tech.bellevo.syncwave;

import android.net.Uri;

import java.util.function.Consumer;

// Receives a picked file Uri for one pad slot of a deck's custom pack.
public final class DeckUriConsumer implements Consumer {
    public final DjActivity.Deck deck;
    public final DjSampler.CustomPack pack;
    public final int slot;
    public DeckUriConsumer(DjActivity.Deck deck, DjSampler.CustomPack pack, int slot) { this.deck = deck; this.pack = pack; this.slot = slot; }
    /**
     * The Consumer is raw, so a non-Uri argument fails the cast at runtime, not at compile time.
     */
    @Override
    public void accept(Object uri) { DjActivity.Deck.onPadFilePicked(slot, (Uri) uri, deck, pack); }
}
