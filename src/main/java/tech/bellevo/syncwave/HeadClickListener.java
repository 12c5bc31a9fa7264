/*
 * Handles clicks on a DjActivity.Head: kind 0 handles a wave tap, 1 zooms out, and any other kind
 * zooms in. Each handler gets the head and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final  class HeadClickListener implements View.OnClickListener {
    public final int kind; public final DjActivity.Head head;
    public HeadClickListener(DjActivity.Head head, int kind) { this.kind = kind; this.head = head; }
    @Override public final void onClick(android.view.View v) {
        switch (kind) {
            case 0: DjActivity.Head.onWaveTap(head, v); break;
            case 1: DjActivity.Head.onZoomOut(head, v); break;
            default: DjActivity.Head.onZoomIn(head, v); break;
        }
    }
}
