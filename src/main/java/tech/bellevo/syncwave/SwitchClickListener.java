/*
 * Click listener for a settings row that hands the row's switch, its BoolSet callback and the
 * clicked view to one of two DjActivity row handlers.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class SwitchClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final DjViews.Switch toggle;
    public final DjActivity.BoolSet boolSet;

    public SwitchClickListener(DjViews.Switch toggle, DjActivity.BoolSet boolSet, int kind) { this.kind = kind; this.toggle = toggle; this.boolSet = boolSet; }

    @Override
    public final void onClick(View v) {
        // Both branches get the same three arguments, so kind alone decides whether the click is
        // handled as a switch row or a number row.
        switch (kind) {
            case 0: DjActivity.switchRowClick(toggle, boolSet, v); break;
            default: DjActivity.numberRowClick(toggle, boolSet, v);
        }
    }
}
