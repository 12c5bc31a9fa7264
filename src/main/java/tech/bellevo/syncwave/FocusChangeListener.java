/*
 * Relays focus changes to one of two handlers, passing the view and whether it gained or lost
 * focus.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;

public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final int selector;
    /**
     * Selector 0 needs a Runnable[] owner and a ListPopupWindow input; any other selector needs a
     * MainActivity owner and an EditText input, since both are cast when focus changes.
     */
    public final Object owner;
    public final Object input;

    public FocusChangeListener(Object owner, Object input, int selector) {
        this.selector = selector;
        this.owner = owner;
        this.input = input;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (selector) {
            case 0:
                RecentSearches.onFocusChange((Runnable[]) owner, (ListPopupWindow) input, view, hasFocus);
                return;
            default:
                ((MainActivity) owner).saveNameOnFocusLoss((EditText) input, view, hasFocus);
        }
    }
}
