/*
 * PopupMenu item listener that forwards a picked item to one of three handlers and returns their
 * boolean result. PopupMenu reads that result as whether the click was handled. owner and view are
 * cast per case.
 */
package tech.bellevo.syncwave;

import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

public final class PopupItemRouter implements PopupMenu.OnMenuItemClickListener {
    public final int kind;
    public final Object owner;
    public final Object view;

    public PopupItemRouter(Object owner, Object view, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.view = view;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (kind) {
            case 0:
                return DjActivity.Deck.onPadSoundMenuItem((DjActivity.Deck) owner, (Runnable) view, item);
            case 1:
                // In this case owner holds an int array, not an object that owns the menu.
                return DjActivity.Deck.setLoopBarsItem((int[]) owner, (TextView) view, item);
            default:
                return SamplePackActivity.changeDemoStyle((SamplePackActivity) owner, (TextView) view, item);
        }
    }
}
