/*
 * Routes a deck click to one of three handlers, and the constructor overload picks which one. The
 * DjActivity overload sets kind 0 for onLedToggle, the List overload sets kind 1 for
 * onBeatGridClick, and the Preview/Edit overload sets kind 2 for runShowSampleEditor. The four
 * Object fields are untyped slots whose meaning depends on kind. onClick casts them back to the
 * types that overload stored, so a kind must only ever be paired with its own field layout.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.TextView;

import java.util.List;

public final class DeckClickListener3 implements View.OnClickListener {
    public final int kind;
    public final int index;
    /**
     * Slot roles shift with kind. For kind 1, state holds the int[] and extra the TextView. For
     * kind 2, state holds the Modal and extra the Edit.
     */
    public final Object owner;
    public final Object items;
    public final Object state;
    public final Object extra;

    public @Override
    void onClick(View view) {
        switch (kind) {
            case 0:
                DjActivity.onLedToggle(((DjActivity) owner), ((boolean[]) items), ((TextView) extra), index, ((DjActivity.BoolSet) state), view);
                return;
            case 1:
                DjActivity.Deck.onBeatGridClick(((DjActivity.Deck) owner), ((List) items), ((int[]) state), index, ((TextView) extra), view);
                return;
            // Kind 2 and any other value reach this branch, but only the third constructor sets
            // the Preview, Edit and Modal that the casts expect.
            default: {
                DjActivity.Deck.runShowSampleEditor(
                        ((DjActivity.Deck) owner), ((SampleEditor.Preview) items),
                        ((SampleEditor.Edit) extra), ((Modal) state), index, view);
            }
        }
    }

    public DeckClickListener3(DjActivity activity, boolean[] flags, TextView textView, int i, DjActivity.BoolSet boolSet) {
        this.kind = 0;
        this.owner = activity;
        this.items = flags;
        this.extra = textView;
        this.index = i;
        this.state = boolSet;
    }

    public DeckClickListener3(DjActivity.Deck deck, List list, int[] values, int i, TextView textView) {
        this.kind = 1;
        this.owner = deck;
        this.items = list;
        this.index = i;
        this.state = values;
        this.extra = textView;
    }

    public DeckClickListener3(DjActivity.Deck deck, SampleEditor.Preview preview, SampleEditor.Edit edit, Modal modal, int i) {
        this.kind = 2;
        this.owner = deck;
        this.items = preview;
        this.extra = edit;
        this.state = modal;
        this.index = i;
    }
}
