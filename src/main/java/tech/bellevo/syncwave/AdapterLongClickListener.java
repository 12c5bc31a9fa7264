/*
 * Binds a TvActivity adapter and view holder to one View so that a long press there calls back
 * with all three. The kind value, fixed at construction, picks which handler runs.
 */
package tech.bellevo.syncwave;

import android.view.View;

/** Routes View.OnLongClickListener.onLongClick to Adapter.onRowLongClick or Adapter.onLeanLongClick. */
public final class AdapterLongClickListener implements View.OnLongClickListener {
    public final int kind;
    public final TvActivity.Adapter adapter;
    public final TvActivity.Holder holder;

    public AdapterLongClickListener(TvActivity.Adapter adapter, TvActivity.Holder holder, int kindOrdinal) {
        this.kind = kindOrdinal;
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override public boolean onLongClick(View v) {
        // Kind 0 selects the row handler, and every other value, negatives included, takes the
        // default branch. The handler's boolean is returned unchanged, and Android treats true as
        // the long click being consumed.
        switch (kind) {
            case 0:
                return TvActivity.Adapter.onRowLongClick(adapter, holder, v);
            default:
                return TvActivity.Adapter.onLeanLongClick(adapter, holder, v);
        }
    }
}
