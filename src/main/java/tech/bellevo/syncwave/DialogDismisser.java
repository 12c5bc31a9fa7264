/*
 * Shows the pairing code sent by the remote server in a dialog and, once a phone pairs, turns the
 * state label into a green connected badge and posts a DialogAction for the dialog to the
 * activity's handler to run 1.5 seconds later, so the success state stays visible briefly.
 */
package tech.bellevo.syncwave;

import android.app.Dialog;
import android.widget.TextView;

class DialogDismisser implements RemoteServer.CodeListener {
    final Dialog dialog;
    final TextView state;
    final TextView codeView;
    final TvActivity activity;

    public DialogDismisser(TvActivity activity, TextView codeView, TextView state, Dialog dialog) {
        this.codeView = codeView;
        this.state = state;
        this.dialog = dialog;
        this.activity = activity;
    }

    /**
     * Checks isShowing first so a dialog that has already closed is not dismissed again.
     */
    public static void dismissIfShowing(Dialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onCode(String code) {
        this.codeView.setText(code);
    }

    @Override
    public void onPaired() {
        this.state.setText("✓ Phone connected");
        this.state.setTextColor(TvActivity.getUi(this.activity).good);
        this.state.setBackground(TvActivity.getUi(this.activity).round(Ui.alpha(TvActivity.getUi(this.activity).good, 0.14f), 999.0f, Ui.alpha(TvActivity.getUi(this.activity).good, 0.35f)));
        TvActivity.getHandler(this.activity).postDelayed(new DialogAction(this.dialog, 0), 1500L);
    }
}
