package tech.bellevo.syncwave;

import android.view.View;

/**
 * Listener for one library song row, with adapter and holder fixed at construction. 0 plays the
 * row, 1 queues by button, 2 plays by button, and any other kind queues the row.
 */
public final class LibraryClickListener implements View.OnClickListener {
    public final int kind;
    public final LibraryPane.Adapter adapter;
    public final LibraryPane.Holder holderBinding;

    public @Override
    void onClick(View view) {
        switch (kind) {
            case 0:
                LibraryPane.Adapter.playSongRow(adapter, holderBinding, view);
                return;
            case 1:
                LibraryPane.Adapter.queueSongButton(adapter, holderBinding, view);
                return;
            case 2:
                LibraryPane.Adapter.playSongButton(adapter, holderBinding, view);
                return;
            default:
                LibraryPane.Adapter.queueSongRow(adapter, holderBinding, view);
        }
    }

    public LibraryClickListener(LibraryPane.Adapter adapter, LibraryPane.Holder holder, int i) {
        this.kind = i;
        this.adapter = adapter;
        this.holderBinding = holder;
    }
}
