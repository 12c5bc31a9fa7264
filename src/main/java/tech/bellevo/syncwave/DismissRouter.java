package tech.bellevo.syncwave;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Dialog dismiss hook. owner is declared as AppCompatActivity, but each case casts it to a concrete screen and
 * casts primary and secondary to kind-specific types. A mismatched pairing throws
 * ClassCastException when the dialog closes.
 */
public final class DismissRouter implements DialogInterface.OnDismissListener {
    public final int kind;
    public final androidx.appcompat.app.AppCompatActivity owner;
    public final Object primary;
    public final Object secondary;

    public DismissRouter(androidx.appcompat.app.AppCompatActivity owner, Object primary, Object secondary, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0:
                RemoteActivity.chooseTvDismiss((RemoteActivity) owner, (Modal) primary, (BtRemote) secondary, dialog);
                break;
            case 1:
                DjActivity.onPadsDismiss((DjActivity) owner, (Runnable[]) primary, (Runnable[]) secondary, dialog);
                break;
            default:
                TvActivity.onGuideDismissed((TvActivity) owner, (Dialog) primary, (Runnable) secondary, dialog);
                break;
        }
    }
}
