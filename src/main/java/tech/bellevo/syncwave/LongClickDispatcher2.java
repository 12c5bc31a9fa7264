/*
 * Routes a long click, with a stored int and the clicked view, to a DjActivity handler for kinds 0
 * to 2, or to Deck.onSamplePadLongPress2 for others. The handler's boolean return tells Android
 * whether the long click was consumed.
 */
package tech.bellevo.syncwave;

import android.view.View;

/** Long-click listener that forwards to a DJ activity or deck handler,
 * chosen by {@code kind}. */
public final class LongClickDispatcher2 implements View.OnLongClickListener {
    public final Object target;
    public final int arg;
    public final int kind;

    public LongClickDispatcher2(Object target, int arg, int kind) {
        this.kind = kind; this.target = target; this.arg = arg;
    }

    @Override public boolean onLongClick(View v) {
        switch (kind) {
            case 0: return DjActivity.Head.onTempoLongPress((DjActivity) target, arg, v);
            case 1: return DjActivity.mixerKeyLongTap((DjActivity) target, arg, v);
            case 2: return DjActivity.centerMixerTap((DjActivity) target, arg, v);
            // Here target must be a Deck, not a DjActivity.
            default: return DjActivity.Deck.onSamplePadLongPress2((DjActivity.Deck) target, arg, v);
        }
    }
}
