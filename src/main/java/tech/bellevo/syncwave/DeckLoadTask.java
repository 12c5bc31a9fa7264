/*
 * Runnable that carries a pad spec, a custom pack, an index and a follow-up Runnable for a
 * DjActivity.Deck. Running it passes all four values to onSoundCopiedToPad for id 0, or to
 * onPadSampleReady for any other id.
 */
package tech.bellevo.syncwave;

public final class DeckLoadTask implements Runnable {

    public final int id;
    public final DjActivity.Deck deck;
    public final DjSampler.PadSpec padSpec;
    public final DjSampler.CustomPack customPack;
    public final int index;
    /**
     * The follow-up is passed on untouched; whether and when it runs is decided by the Deck
     * handler.
     */
    public final Runnable runnable;

    public DeckLoadTask(DjActivity.Deck deck, DjSampler.PadSpec padSpec, DjSampler.CustomPack customPack, int i, Runnable runnable, int value) {
        this.id = value;
        this.deck = deck;
        this.padSpec = padSpec;
        this.customPack = customPack;
        this.index = i;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        switch (id) {
            case 0:
                DjActivity.Deck.onSoundCopiedToPad(this.deck, this.padSpec, this.customPack, this.index, this.runnable);
                return;
            default:
                DjActivity.Deck.onPadSampleReady(this.deck, this.padSpec, this.customPack, this.index, this.runnable);
                return;
        }
    }
}
