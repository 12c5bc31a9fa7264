/*
 * Wraps one TvActivity.Adapter click handler as a click listener for a row's views. The kind
 * passed to the constructor picks the row, favorite or lean handler, each given the adapter, the
 * holder and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click listener for a TvActivity.Adapter row; `kind` selects the row, favorite or lean handler.
public final class TvAdapterClick implements View.OnClickListener {
    public final int kind;
    public final TvActivity.Adapter adapter;
    public final TvActivity.Holder holder;

    public TvAdapterClick(TvActivity.Adapter adapter, TvActivity.Holder holder, int kind) {
        this.kind = kind;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                TvActivity.Adapter.onRowClick(this.adapter, this.holder, view);
                return;
            case 1:
                TvActivity.Adapter.onFavoriteClick(this.adapter, this.holder, view);
                return;
            // Any kind other than 0 or 1, including negative values, goes to the lean handler.
            default:
                TvActivity.Adapter.onLeanClick(this.adapter, this.holder, view);
                return;
        }
    }
}
