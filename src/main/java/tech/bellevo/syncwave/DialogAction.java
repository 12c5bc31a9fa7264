package tech.bellevo.syncwave;

import android.app.Dialog;

/** Runs one of two actions on a dialog, chosen by {@code kind}. */
public final class DialogAction implements Runnable {
    public final int kind;
    public final Dialog dialog;

    public DialogAction(Dialog d, int kind) {
        this.kind = kind;
        this.dialog = d;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> DialogDismisser.dismissIfShowing(dialog);
            default -> DjActivity.onTempoFullShown(dialog);
        }
    }
}
