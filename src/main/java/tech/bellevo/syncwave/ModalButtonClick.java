/*
 * Holds the item list, selection set, adapter and dialog runnable that one Modal bulk-selection
 * button acts on, and on click hands all of them, with the clicked view, to a static Modal method.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/** Forwards clicks to Modal's select-all or deselect-all action by type. */
public final class ModalButtonClick implements View.OnClickListener {
    public final MultiCallRunnable dialog;
    public final LinkedHashSet selected;
    public final int type;
    public final BaseAdapter adapter;
    public final ArrayList items;

    public ModalButtonClick(ArrayList items, LinkedHashSet selected, BaseAdapter adapter, MultiCallRunnable dialog, int type) {
        this.type = type;
        this.items = items;
        this.selected = selected;
        this.adapter = adapter;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Type 0 deselects; any other type selects all, so a listener built with an unexpected
        // type still acts as select-all.
        switch (type) {
            case 0:
                Modal.deselectAll(items, selected, adapter, dialog, view);
                break;
            default:
                Modal.selectAll(items, selected, adapter, dialog, view);
                break;
        }
    }
}
