/*
 * Routes clicks to static DjActivity handlers. Each instance holds a host activity and a fixed
 * action code, and onClick passes the host and the clicked view to the handler that code selects.
 * One listener class thus serves many views, told apart only by the number given at construction.
 */
package tech.bellevo.syncwave;

import android.view.View;

/** Dispatches a view click to one of the DjActivity handlers, chosen by {@code action}. */
public final class ClickRouter implements View.OnClickListener {
    /**
     * Fixed at construction; codes 0 to 15 each pick a named handler.
     */
    public final int action;
    public final DjActivity host;

    public ClickRouter(DjActivity host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override public void onClick(View v) {
        switch (action) {
            case 0 -> DjActivity.onSamplerSettings(host, v);
            case 1 -> DjActivity.onSamplerSettingsTap(host, v);
            case 2 -> DjActivity.samplerSettingsTap(host, v);
            case 3 -> DjActivity.onControlTap(host, v);
            case 4 -> DjActivity.onLandMixerTap(host, v);
            case 5 -> DjActivity.buildLandMixerTap(host, v);
            case 6 -> DjActivity.forwardDeckBar(host, v);
            case 7 -> DjActivity.invokeDeckBar(host, v);
            case 8 -> DjActivity.onShowSessionCard(host, v);
            case 9 -> DjActivity.onEqPageTap(host, v);
            case 10 -> DjActivity.eqPageClick(host, v);
            case 11 -> DjActivity.onScanViewTap(host, v);
            case 12 -> DjActivity.onBuildPortMixer(host, v);
            case 13 -> DjActivity.onOpenHalfLibrary(host, v);
            case 14 -> DjActivity.onXfTimeTap(host, v);
            case 15 -> DjActivity.forwardChooseXfTime(host, v);
            // Any other code, negative or above 15, lands here, so an unknown code still runs
            // mixerFooterTap rather than doing nothing.
            default -> DjActivity.mixerFooterTap(host, v);
        }
    }
}
