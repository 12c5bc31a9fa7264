/*
 * Forwards a row click to the adapter's clickRow for the stored holder, and kind only decides the
 * boolean flag. Kinds 0 and 2 pass true, while kind 1 and any other value pass false. The adapter
 * and holder are captured at construction and never change.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class LibraryClickListener implements View.OnClickListener {
    public final int kind;
    public final LibraryPane.Adapter adapter;
    public final LibraryPane.Holder holderBinding;

    public @Override
    void onClick(View view) {
        switch (kind) {
            case 0:
                adapter.clickRow(holderBinding, true);
                return;
            case 1:
                adapter.clickRow(holderBinding, false);
                return;
            case 2:
                adapter.clickRow(holderBinding, true);
                return;
            default:
                adapter.clickRow(holderBinding, false);
        }
    }

    public LibraryClickListener(LibraryPane.Adapter adapter, LibraryPane.Holder holder, int i) {
        this.kind = i;
        this.adapter = adapter;
        this.holderBinding = holder;
    }
}
