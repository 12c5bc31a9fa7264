/*
 * Forwards a dialog dismissal to one of three handlers. Kind 0 goes to QuickCard.onDismiss, kind 1
 * to DjActivity.onSkinDialogDismiss with an ExecutorService target, and any other kind finishes
 * the ShareActivity target.
 */
package tech.bellevo.syncwave;

import android.content.DialogInterface;

import java.util.concurrent.ExecutorService;

/** One-method dismiss listeners that forward the dialog to a static
 * handler, chosen by {@code kind}. */
public final class DismissListener2 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissListener2(Object target, int kind) {
        this.target = target; this.kind = kind;
    }

    @Override public void onDismiss(DialogInterface d) {
        switch (kind) {
            case 0: DjActivity.QuickCard.onDismiss((DjActivity.QuickCard) target, d); return;
            case 1: DjActivity.onSkinDialogDismiss((ExecutorService) target, d); return;
            // The isFinishing check avoids calling finish again on an activity that is already
            // finishing.
            default: if (!((ShareActivity) target).isFinishing()) ((ShareActivity) target).finish(); return;
        }
    }
}
