/*
 * Popup-menu click listener that forwards the chosen item to a sort handler on one of two targets,
 * selected by kind.
 */
package tech.bellevo.syncwave;

import android.view.MenuItem;
import android.widget.PopupMenu;

final public class MenuClickListener2 implements PopupMenu.OnMenuItemClickListener {
    public final Object target;
    public final int kind;

    public MenuClickListener2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final boolean onMenuItemClick(MenuItem item) {
        // Kind 0 casts the target to LibraryPane and any other kind to SongPicker, so a mismatched
        // target throws ClassCastException on click.
        switch (this.kind) {
            case 0: return LibraryPane.onSortPicked((LibraryPane) this.target, item);
            default: return ((SongPicker) this.target).onSortSelected(item);
        }
    }
}
