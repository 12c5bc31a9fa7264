/*
 * One object that can be registered as any of five callback types for a DjActivity.Deck, with each
 * callback forwarding to a static Deck handler. pulled, done and got ignore the id and always
 * reach the same handler. Only value() switches on the id.
 */
package tech.bellevo.syncwave;

public final class DeckCallbacks implements AudioDownloads.Done, DjControls.TempoBand.Pull, DjViews.OnValue, Modal.Picked, EqViews.OnValue {

    public final int id;
    public final DjActivity.Deck deck;

    public DeckCallbacks(DjActivity.Deck deck, int value) {
        this.id = value;
        this.deck = deck;
    }

    @Override
    public void pulled(float f, float f2) {

        DjActivity.Deck.onTempoBandPull(this.deck, f, f2);
    }

    @Override
    public void done(AudioDownloads.Item item) {

        DjActivity.Deck.onAudioDownloadStart(this.deck, item);
    }

    @Override
    public void got(String str) {

        DjActivity.Deck.onRateChanged(this.deck, str);
    }

    @Override
    public void value(double d, boolean z) {
        // Ids 2, 3, 5, 6 and 7 pick the fader, knob, runNewWithEngine, invokeDeferredWith and
        // tempo handlers. Ids 0, 1, 4 and any other value, such as 8, reach onDeckFilterChange.
        switch (id) {
            case 2:
                DjActivity.Deck.onFaderChange(this.deck, d, z);
                return;
            case 3:
                DjActivity.Deck.onDeckKnobChange(this.deck, d, z);
                return;
            case 5:
                DjActivity.Deck.runNewWithEngine(this.deck, d, z);
                return;
            case 6:
                DjActivity.Deck.invokeDeferredWith(this.deck, d, z);
                return;
            case 7:
                DjActivity.Deck.onDeckTempoChanged(this.deck, d, z);
                return;
            default:
                DjActivity.Deck.onDeckFilterChange(this.deck, d, z);
                return;
        }
    }
}
