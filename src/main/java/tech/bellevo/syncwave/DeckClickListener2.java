/*
 * Click listener that forwards a tap, together with the stored deck, slot index, task and clicked
 * view, to one of three static slot handlers on DjActivity.Deck chosen by kind.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class DeckClickListener2 implements View.OnClickListener {
    public final int kind;
    public final DjActivity.Deck deck;
    public final int index;
    public final MultiArgTask task;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kind 0 selects the primary handler and 1 the secondary one; any other value, negatives
        // included, reaches the extra handler.
        switch (this.kind) {
            case 0:
                DjActivity.Deck.onSlotPrimaryClick(this.deck, this.index, this.task, view);
                return;
            case 1:
                DjActivity.Deck.onSlotSecondaryClick(this.deck, this.index, this.task, view);
                return;
            default:
                DjActivity.Deck.onSlotExtraClick(this.deck, this.index, this.task, view);
                return;
        }
    }

    /**
     * Kind is the last constructor argument, after the deck, index and task.
     */
    public DeckClickListener2(DjActivity.Deck deck, int i, MultiArgTask multiArgTask, int i2) {
        this.kind = i2;
        this.deck = deck;
        this.index = i;
        this.task = multiArgTask;
    }
}
