/*
 * Sends a click to a handler that acts on the TextView captured at construction, which need not be
 * the clicked view. Kind 0 toggles the BugReport stack, kinds 1 and 2 handle DjActivity help and
 * settings taps, and any other kind toggles the description lines in SamplePackActivity.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.TextView;

public final  class TextClickListener implements View.OnClickListener {
    public final int kind; public final TextView view;
    public TextClickListener(TextView view, int kind) { this.kind = kind; this.view = view; }
    @Override public final void onClick(android.view.View v) {
        switch (kind) {
            case 0: BugReport.toggleStack(view, v); break;
            case 1: DjActivity.onCardHeadHelp(view, v); break;
            case 2: DjActivity.onSettingsBaseTap(view, v); break;
            default: SamplePackActivity.toggleDescriptionLines(view, v); break;
        }
    }
}
