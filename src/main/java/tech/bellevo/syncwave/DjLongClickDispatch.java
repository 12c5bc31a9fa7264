/*
 * Routes long clicks from several DjActivity views through one listener class. The kind code fixed
 * at construction picks a static handler that receives the activity and the pressed view. Its
 * boolean result is returned to Android as the long-click result, where true marks the event
 * consumed.
 */
package tech.bellevo.syncwave;

import android.view.View;

/** Long-click listener that forwards to one of DjActivity's handlers, chosen by kind. */
public final class DjLongClickDispatch implements View.OnLongClickListener {
    public final DjActivity activity;

    public final int kind;

    public DjLongClickDispatch(DjActivity djActivity, int i) {
        this.kind = i;
        this.activity = djActivity;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Kinds 0 to 6 have named handlers, and any other value goes to invokeXfSideBtn.
        switch (this.kind) {
            case 0:
                return DjActivity.Deck.onDeckDoubleTap(this.activity, view);
            case 1:
                return DjActivity.onMixerFooterTouch(this.activity, view);
            case 2:
                return DjActivity.mixerFooterTouch(this.activity, view);
            case 3:
                return DjActivity.onSessionLongTap(this.activity, view);
            case 4:
                return DjActivity.onSamplerLongTap(this.activity, view);
            case 5:
                return DjActivity.onDeckHoldTap(this.activity, view);
            case 6:
                return DjActivity.onMixerFooter(this.activity, view);
            default:
                return DjActivity.invokeXfSideBtn(this.activity, view);
        }
    }
}
