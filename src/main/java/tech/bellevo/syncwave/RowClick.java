/*
 * Binds a row position and an untyped target to a click, casting target to the class that kind
 * picks before calling that class's static handler.
 */
package tech.bellevo.syncwave;

import android.view.View;

/**
 * Forwards row clicks to SongPicker, StoreActivity or TvActivity by kind.
 */
public final class RowClick implements View.OnClickListener {
    public final int kind;
    public final int position;
    public final Object target;

    public RowClick(Object target, int position, int kind) {
        this.kind = kind;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // A target that doesn't match kind throws ClassCastException only when clicked; any kind
        // besides 0 and 1 goes to TvActivity.onSettingsClick5.
        switch (kind) {
            case 0:
                SongPicker.onRowTapped(((SongPicker) target), position, view);
                break;
            case 1:
                StoreActivity.onShelfSelected((StoreActivity) target, position, view);
                break;
            default:
                TvActivity.onSettingsClick5((TvActivity) target, position, view);
                break;
        }
    }
}
