/*
 * Routes clicks from many TvActivity views through one listener class. Each instance keeps the
 * activity and a fixed index, and onClick() calls one of thirty static TvActivity methods with the
 * activity and the clicked view. The index is the only thing that differs between instances, so it
 * alone decides what a tap does.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click handler forwarding to the TvActivity action picked by index.
public final class TvClickListener2 implements View.OnClickListener {
    /**
     * Both fields are final. The listener keeps the activity reachable for as long as a view holds
     * it.
     */
    public final int index; public final TvActivity activity;
    /**
     * The constructor takes the activity first and the index second, the reverse of the field
     * declaration order.
     */
    public TvClickListener2(TvActivity a, int i) { index = i; activity = a; }

    @Override
    public final void onClick(View v) {
        // The order of cases is the contract with every creator. Shifting a case moves each
        // existing index onto a different action, so new handlers should take an unused number.
        switch (index) {
            case 0: TvActivity.relayBuildHudEleven(activity, v); break;
            case 1: TvActivity.onSearchBarClick3(activity, v); break;
            case 2: TvActivity.onHudClick12(activity, v); break;
            case 3: TvActivity.relayHudTapTwo(activity, v); break;
            case 4: TvActivity.forwardHudFourteenClick(activity, v); break;
            case 5: TvActivity.onHudSettingsClick(activity, v); break;
            case 6: TvActivity.onHudClick16(activity, v); break;
            case 7: TvActivity.forwardHudClick(activity, v); break;
            case 8: TvActivity.onHudClick2(activity, v); break;
            case 9: TvActivity.onHudClick3(activity, v); break;
            case 10: TvActivity.onHudClick4(activity, v); break;
            case 11: TvActivity.onHudButtonClick6(activity, v); break;
            case 12: TvActivity.relayHudTap(activity, v); break;
            case 13: TvActivity.onHudClick(activity, v); break;
            case 14: TvActivity.relayHudTapNine(activity, v); break;
            case 15: TvActivity.forwardBuildFirstClick(activity, v); break;
            case 16: TvActivity.onAccountClick(activity, v); break;
            case 17: TvActivity.onBuildClick2(activity, v); break;
            case 18: TvActivity.forwardBuildClick(activity, v); break;
            case 19: TvActivity.onBuildClick4(activity, v); break;
            case 20: TvActivity.relayBuild(activity, v); break;
            case 21: TvActivity.relayMenuOpen(activity, v); break;
            case 22: TvActivity.onBuildClick(activity, v); break;
            case 23: TvActivity.onBuildClick7(activity, v); break;
            case 24: TvActivity.onStepForwardClick(activity, v); break;
            case 25: TvActivity.onBuildClick9(activity, v); break;
            case 26: TvActivity.onAudioPanelClick1(activity, v); break;
            case 27: TvActivity.onShowMenuClick10(activity, v); break;
            case 28: TvActivity.onMenuClick(activity, v); break;
            // Index 29, and any negative or larger value, opens this menu. An index that was never
            // assigned still triggers an action rather than being skipped.
            default: TvActivity.onShowMenuClick12(activity, v); break;
        }
    }
}
