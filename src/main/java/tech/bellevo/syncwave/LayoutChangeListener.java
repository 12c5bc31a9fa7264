/*
 * Passes every layout change of the attached view, with its new and old bounds, to PlayerPanel:
 * kind 0 to onPortraitLayout, any other kind to onLandscapeLayout.
 */
package tech.bellevo.syncwave;

import android.view.View;

/** {@code View.OnLayoutChangeListener} for {@code PlayerPanel}; {@code kind}
 * picks the layout handler. */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int kind;
    public final PlayerPanel panel;

    public LayoutChangeListener(PlayerPanel panel, int kind) {
        this.kind = kind; this.panel = panel;
    }

    /**
     * l, t, r and b are the new bounds and ol, ot, or and ob the previous ones, as
     * View.OnLayoutChangeListener defines.
     */
    @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                          int ol, int ot, int or, int ob) {
        switch (kind) {
            case 0: PlayerPanel.onPortraitLayout(panel, v, l, t, r, b, ol, ot, or, ob); return;
            default: PlayerPanel.onLandscapeLayout(panel, v, l, t, r, b, ol, ot, or, ob); return;
        }
    }
}
