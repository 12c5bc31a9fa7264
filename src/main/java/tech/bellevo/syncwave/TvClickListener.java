/*
 * Forwards a click to one of three TvActivity handlers, passing the stored activity, catalog meta,
 * dialog and the clicked view. Kinds 0 and 1 pick the first two handlers, and any other kind,
 * negative included, picks the third.
 */
package tech.bellevo.syncwave;

import android.app.Dialog;
import android.view.View;

public final class TvClickListener implements View.OnClickListener {
    public final int kind;
    public final TvActivity activity;
    public final Catalog.Meta meta;
    public final Dialog dialog;
    public TvClickListener(TvActivity a, Catalog.Meta m, Dialog d, int kind) {
        this.kind = kind;
        this.activity = a;
        this.meta = m;
        this.dialog = d;
    }
    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                TvActivity.onMyTvMetaClick2(activity, meta, dialog, v);
                break;
            case 1:
                TvActivity.onMyTvMetaClick3(activity, meta, dialog, v);
                break;
            default:
                TvActivity.onMyTvMetaClick4(activity, meta, dialog, v);
                break;
        }
    }
}
