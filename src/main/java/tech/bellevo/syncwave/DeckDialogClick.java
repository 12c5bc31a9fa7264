/*
 * Routes a dialog button press to one of three pad handlers on a deck, chosen by kind. It passes
 * along the pad index, an extra argument, the completion callback and the dialog's own button
 * code.
 */
package tech.bellevo.syncwave;

import android.content.DialogInterface;
import android.widget.EditText;

/** Dialog button listener that routes to one of the {@link DjActivity.Deck} handlers by kind. */
public final class DeckDialogClick implements DialogInterface.OnClickListener {
    public final int kind;
    public final DjActivity.Deck deck;
    /**
     * The pad index, fixed at construction; each of the three handlers receives it.
     */
    public final int index;
    /**
     * For kinds 0 and 1 this must be an EditText. For any other kind it is cast to String.
     */
    public final Object arg;
    public final Runnable onDone;

    public DeckDialogClick(DjActivity.Deck deck, int index, Object arg, Runnable onDone, int kind) {
        this.kind = kind;
        this.deck = deck;
        this.index = index;
        this.arg = arg;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The two EditText handlers take (index, which, dialog, input, onDone, deck). The default
        // handler takes deck first and the dialog pair last, so the argument order differs between
        // branches.
        switch (kind) {
            case 0:
                DjActivity.Deck.onPadBpmEntered(index, which, dialog, (EditText) arg, onDone, deck);
                return;
            case 1:
                DjActivity.Deck.savePadLabel(index, which, dialog, (EditText) arg, onDone, deck);
                return;
            default:
                DjActivity.Deck.onDeletePadConfirmed(deck, index, (String) arg, onDone, dialog, which);
                return;
        }
    }

    /**
     * A shorthand constructor for the first handler: it always sets kind to 0, so the input is
     * routed to onPadBpmEntered.
     */
    public DeckDialogClick(DjActivity.Deck deck, EditText input, int index, Runnable onDone) {
        this.kind = 0;
        this.deck = deck;
        this.arg = input;
        this.index = index;
        this.onDone = onDone;
    }
}
