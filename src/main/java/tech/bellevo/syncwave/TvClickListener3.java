/*
 * Captures a TvActivity and a key string, and on click passes both with the view to relayPaintChip
 * for kind 0 or onPaintChipsClick4 for any other kind.
 */
package tech.bellevo.syncwave;

import android.view.View;

/* Forwards a keyed click to TvActivity; kind picks the handler. */
public final class TvClickListener3 implements View.OnClickListener {

    public final int kind;

    public final TvActivity activity;

    /**
     * The same key is sent with every click on this listener.
     */
    public final String key;

    public TvClickListener3(TvActivity activity, String key, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.key = key;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                TvActivity.relayPaintChip(activity, key, v);
                return;
            default:
                TvActivity.onPaintChipsClick4(activity, key, v);
        }
    }
}
