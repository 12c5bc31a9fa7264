/*
 * Runnable that starts recording into the captured slot of a DjActivity.Deck when id is 0, and
 * stops recording that slot for any other id.
 */
package tech.bellevo.syncwave;

public final class DeckTask implements Runnable {

    public final int id;
    public final DjActivity.Deck deck;
    public final int slot;

    public DeckTask(DjActivity.Deck deck, int i, int value) {
        this.id = value;
        this.deck = deck;
        this.slot = i;
    }

    @Override
    public void run() {
        switch (id) {
            case 0:
                DjActivity.Deck.startRecordingSlot(this.deck, this.slot);
                return;
            default:
                DjActivity.Deck.stopRecordingSlot(this.deck, this.slot);
                return;
        }
    }
}
