/*
 * Forwards a dialog's show event by kind: 0 goes to VizPicker.onSheetShow, and any other value
 * goes to MainActivity.styleSheetShown. target is cast to match, so a mismatched pair throws
 * ClassCastException.
 */
package tech.bellevo.syncwave;

import android.content.DialogInterface;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final Object target;

    public @Override
    void onShow(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                VizPicker.onSheetShow(((VizPicker) target), dialog);
                return;
            }
            default: {
                ((MainActivity) target).styleSheetShown(dialog);
            }
        }
    }

    public DialogShowListener(Object target, int i) {
        kind = i;
        this.target = target;
    }
}
