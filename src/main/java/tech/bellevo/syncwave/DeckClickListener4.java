/*
 * Forwards a click on a sample editor preview to one of two static DjActivity.Deck handlers, along
 * with the preview and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class DeckClickListener4 implements View.OnClickListener {
    /**
     * 0 calls stopPreview; every other value calls sampleEditorPreviewClick.
     */
    public final int selector;
    public final SampleEditor.Preview preview;

    public DeckClickListener4(SampleEditor.Preview preview, int selector) {
        this.selector = selector;
        this.preview = preview;
    }

    @Override
    public final void onClick(View v) {
        switch (selector) {
            case 0:
                DjActivity.Deck.stopPreview(preview, v);
                return;
            default:
                DjActivity.Deck.sampleEditorPreviewClick(preview, v);
        }
    }
}
