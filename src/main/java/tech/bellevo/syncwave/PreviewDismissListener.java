/*
 * Forwards a dialog's dismissal, together with the preview it belongs to, to one of two static
 * DjActivity.Deck handlers chosen by kind.
 */
package tech.bellevo.syncwave;

import android.content.DialogInterface;

public final class PreviewDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;
    public final SampleEditor.Preview preview;

    public PreviewDismissListener(SampleEditor.Preview preview, int kind) { this.kind = kind; this.preview = preview; }

    @Override
    public final void onDismiss(DialogInterface d) {
        // Both branches receive the same preview and dialog, so only kind decides which handler
        // reacts to the dismissal.
        switch (kind) {
            case 0: DjActivity.Deck.beatPreviewDismiss(preview, d); break;
            default: DjActivity.Deck.onSampleEditorDismiss(preview, d);
        }
    }
}
