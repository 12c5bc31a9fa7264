/*
 * Lets one listener class serve two kinds of DjActivity tap. The activity, a kind code and a
 * string are captured at construction, and each click passes them, with the clicked view, to a
 * static handler.
 */
package tech.bellevo.syncwave;

import android.view.View;

/** Click listener that forwards to one of DjActivity's tap handlers, chosen by kind. */
public final class DjClickDispatch implements View.OnClickListener {
    public final DjActivity activity;

    public final int kind;

    public final String arg;

    public DjClickDispatch(DjActivity djActivity, int i, String str) {
        this.kind = i;
        this.activity = djActivity;
        this.arg = str;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kind 0 goes to the session-card handler, and every other value, not only 1, goes to the
        // preset-pad handler.
        switch (this.kind) {
            case 0:
                DjActivity.onSessionCardTap(this.activity, this.arg, view);
                break;
            default:
                DjActivity.onPresetPadTap(this.activity, this.arg, view);
                break;
        }
    }
}
