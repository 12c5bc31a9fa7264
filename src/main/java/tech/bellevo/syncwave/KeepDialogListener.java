package tech.bellevo.syncwave;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Relays a dialog item or button click to one of two SampleComposer handlers, each given the
 * clicked position, the dialog, the item list and the keep object.
 */
public final class KeepDialogListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final SampleComposer.Keep keep;
    public final ArrayList items;

    /**
     * Keep first and list second selects onKeepChoice (selector 0).
     */
    public KeepDialogListener(SampleComposer.Keep keep, ArrayList items) {
        this.selector = 0;
        this.keep = keep;
        this.items = items;
    }

    /**
     * List first and keep second selects onListChoice (selector 1); swapping the two arguments
     * silently changes which handler runs.
     */
    public KeepDialogListener(ArrayList items, SampleComposer.Keep keep) {
        this.selector = 1;
        this.items = items;
        this.keep = keep;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (selector) {
            case 0: {
                SampleComposer.Keep keep = this.keep;
                SampleComposer.onKeepChoice(which, dialog, items, keep);
                return;
            }
            default:
                SampleComposer.onListChoice(which, dialog, items, this.keep);
        }
    }
}
