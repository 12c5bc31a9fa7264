/*
 * Packs a DjActivity reference and an integer selector into one View.OnClickListener type, so a
 * view given new DjClickListener(activity, k) sends its clicks to the k-th static handler of
 * DjActivity or its nested Deck class. Each handler receives both the activity and the clicked
 * view. The listener keeps no other state and returns nothing, so every effect of a click lives in
 * the handler.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Forwards a click to one of DjActivity's handlers, chosen by kind.
public final class DjClickListener implements View.OnClickListener {
    /**
     * Held for the listener's lifetime and passed unchanged to whichever handler runs; the
     * listener never checks it for null.
     */
    public final DjActivity activity;
    /**
     * Fixed at construction, so one listener instance always routes to the same handler; a view
     * that needs a different handler needs a new listener.
     */
    public final int kind;

    public DjClickListener(DjActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // Only this kind goes to the nested Deck class rather than to DjActivity itself.
                DjActivity.Deck.onActivityTap(activity, view);
                break;
            case 1:
                DjActivity.pingViewClick(activity, view);
                break;
            case 2:
                DjActivity.onMixerFooterClick2(activity, view);
                break;
            case 3:
                DjActivity.onDeckSettingsTapTwo(activity, view);
                break;
            case 4:
                DjActivity.deckSettingsTap(activity, view);
                break;
            case 5:
                DjActivity.onDeckSettingsClick(activity, view);
                break;
            case 6:
                DjActivity.onDeckSettingsTap(activity, view);
                break;
            case 7:
                DjActivity.onMixerFooterClick(activity, view);
                break;
            case 8:
                DjActivity.onAveragePanelTap(activity, view);
                break;
            case 9:
                DjActivity.averagePanelTap(activity, view);
                break;
            case 10:
                DjActivity.onMasterSettingsClick(activity, view);
                break;
            case 11:
                DjActivity.onMasterSettingsTap(activity, view);
                break;
            case 12:
                DjActivity.onMasterSettingsPick(activity, view);
                break;
            case 13:
                DjActivity.onMasterSettingsClick2(activity, view);
                break;
            case 14:
                DjActivity.onMasterSettingsTap2(activity, view);
                break;
            case 15:
                DjActivity.onMasterSettingsReset(activity, view);
                break;
            case 16:
                DjActivity.onGeneralSettingsClick2(activity, view);
                break;
            case 17:
                DjActivity.onGeneralSettingsToggle(activity, view);
                break;
            case 18:
                DjActivity.onGeneralSettingsTapSix(activity, view);
                break;
            case 19:
                DjActivity.onGeneralSettingsTapSeven(activity, view);
                break;
            case 20:
                DjActivity.onMixerFooterTap(activity, view);
                break;
            case 21:
                DjActivity.onGeneralSettings(activity, view);
                break;
            case 22:
                DjActivity.onDeckSettingsDoneTap(activity, view);
                break;
            case 23:
                DjActivity.onGeneralSettingsTapFive(activity, view);
                break;
            case 24:
                DjActivity.onGeneralSettingsTap(activity, view);
                break;
            case 25:
                DjActivity.onGeneralSettingsClick(activity, view);
                break;
            case 26:
                DjActivity.onGeneralSettingsTapEight(activity, view);
                break;
            case 27:
                DjActivity.onSamplerSettingsTap(activity, view);
                break;
            case 28:
                DjActivity.onMasterSettingsTap3(activity, view);
                break;
            // Kinds 0 to 28 each have their own case; 29 and every other value, negative ones
            // included, fall through to onSamplerSettingsClick, so an out-of-range kind triggers
            // that handler instead of failing.
            default:
                DjActivity.onSamplerSettingsClick(activity, view);
                break;
        }
    }
}
