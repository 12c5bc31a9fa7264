/*
 * Lets TvActivity attach click behavior to many views with one listener class. Each instance
 * captures the activity and a kind, and onClick forwards the activity and the tapped view to the
 * static TvActivity handler for that kind. Kinds 0 to 28 map to named handlers, and any other
 * value falls to onHudTap. Nothing else is stored, so the handlers work only from the activity's
 * own state and the view.
 */
package tech.bellevo.syncwave;

import android.view.View;

/* Forwards a view click to a TvActivity handler; kind picks the handler. */
public final class TvActivityClickListener implements View.OnClickListener {

    /**
     * Set once at construction and never changed. The number alone selects the handler, so
     * renumbering cases changes what every existing call site does.
     */
    public final int kind;

    public final TvActivity activity;

    /**
     * There is no range check: an out-of-range kind such as 29 or -1 silently gets onHudTap
     * instead of failing.
     */
    public TvActivityClickListener(TvActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Handlers with similar names, such as the paint-chip, show-menu, settings, lean-build and
        // HUD ones, each have their own case, so two neighbouring kinds still run different
        // methods.
        switch (kind) {
        case 0:
                TvActivity.onPaintChipsClick1(activity, v);
                return;
        case 1:
                TvActivity.onPaintChipsClick3(activity, v);
                return;
        case 2:
                TvActivity.onShowMenuClick13(activity, v);
                return;
        case 3:
                TvActivity.onMyTvClick7(activity, v);
                return;
        case 4:
                TvActivity.onShowMenuClick14(activity, v);
                return;
        case 5:
                TvActivity.onSettingsClick10(activity, v);
                return;
        case 6:
                TvActivity.onShowMenuClick15(activity, v);
                return;
        case 7:
                TvActivity.forwardSettingsClick(activity, v);
                return;
        case 8:
                TvActivity.onSettingsClick8(activity, v);
                return;
        case 9:
                TvActivity.forwardSettingsPanel(activity, v);
                return;
        case 10:
                TvActivity.forwardMenuItemClick(activity, v);
                return;
        case 11:
                TvActivity.relaySidePanel(activity, v);
                return;
        case 12:
                TvActivity.onLeanBuildClick0(activity, v);
                return;
        case 13:
                TvActivity.onLeanBuildClick1(activity, v);
                return;
        case 14:
                TvActivity.relayBuildLeanTwo(activity, v);
                return;
        case 15:
                TvActivity.onLeanBuildClick3(activity, v);
                return;
        case 16:
                TvActivity.relayBuildLeanFour(activity, v);
                return;
        case 17:
                TvActivity.focusSearchFromMenu(activity, v);
                return;
        case 18:
                TvActivity.forwardMenuHeaderClick(activity, v);
                return;
        case 19:
                TvActivity.onShowMenuClick3(activity, v);
                return;
        case 20:
                TvActivity.onShowMenuClick4(activity, v);
                return;
        case 21:
                TvActivity.onShowMenuClick5(activity, v);
                return;
        case 22:
                TvActivity.relayMenuTap(activity, v);
                return;
        case 23:
                TvActivity.onShowMenuClick9(activity, v);
                return;
        case 24:
                TvActivity.onPanelClick(activity, v);
                return;
        case 25:
                TvActivity.forwardOnCreateClick(activity, v);
                return;
        case 26:
                TvActivity.onSearchBarClick2(activity, v);
                return;
        case 27:
                TvActivity.onPictureLayersClick(activity, v);
                return;
        case 28:
                TvActivity.onHudClick0(activity, v);
                return;
        default:
                TvActivity.onHudTap(activity, v);
        }
    }
}
