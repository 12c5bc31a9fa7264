/*
 * Runnable that defers one of 28 no-argument DjActivity actions, selected by an id fixed at
 * construction, so that one class can be posted for any of them. The id-to-action table exists
 * only in run(). Ids 0 to 26 are listed, and any other value runs finishStartup.
 */
package tech.bellevo.syncwave;

public final class DjActivityTask2 implements Runnable {

    public final int id;
    /**
     * Activity held by the task. Every action receives it as its only argument.
     */
    public final DjActivity djActivity;

    /**
     * The constructor only stores its arguments; no action runs until run() is called.
     */
    public DjActivityTask2(DjActivity djActivity, int value) {
        this.id = value;
        this.djActivity = djActivity;
    }

    @Override
    public void run() {
        // The meaning of each id exists only in this switch. Renumbering or reusing a case changes
        // what every caller passing that number runs.
        switch (id) {
            case 0:
                DjActivity.autoBpmToggled(this.djActivity);
                return;
            case 1:
                DjActivity.refreshDeckViews(this.djActivity);
                return;
            case 2:
                DjActivity.updateTransport(this.djActivity);
                return;
            case 3:
                DjActivity.hideOverlay(this.djActivity);
                return;
            case 4:
                DjActivity.showSyncBadge(this.djActivity);
                return;
            case 5:
                DjActivity.refreshRoomState(this.djActivity);
                return;
            case 6:
                DjActivity.updateCrossfader(this.djActivity);
                return;
            case 7:
                DjActivity.refreshWaveforms(this.djActivity);
                return;
            case 8:
                DjActivity.updateClock(this.djActivity);
                return;
            case 9:
                DjActivity.applyTheme(this.djActivity);
                return;
            case 10:
                DjActivity.restoreSession(this.djActivity);
                return;
            case 11:
                DjActivity.updateLoopButtons(this.djActivity);
                return;
            case 12:
                DjActivity.refreshQueue(this.djActivity);
                return;
            case 13:
                DjActivity.updatePadGrid(this.djActivity);
                return;
            case 14:
                DjActivity.updateMeters(this.djActivity);
                return;
            case 15:
                DjActivity.hideToast(this.djActivity);
                return;
            case 16:
                DjActivity.refreshLibrary(this.djActivity);
                return;
            case 17:
                DjActivity.updateBpmLabels(this.djActivity);
                return;
            case 18:
                DjActivity.pulseBeatLed(this.djActivity);
                return;
            case 19:
                DjActivity.refreshCues(this.djActivity);
                return;
            case 20:
                DjActivity.updateRecordState(this.djActivity);
                return;
            case 21:
                DjActivity.refreshEffects(this.djActivity);
                return;
            case 22:
                DjActivity.showLatencyHint(this.djActivity);
                return;
            case 23:
                DjActivity.updateHeadphoneState(this.djActivity);
                return;
            case 24:
                DjActivity.refreshSamplerBank(this.djActivity);
                return;
            case 25:
                DjActivity.updateMasterLevel(this.djActivity);
                return;
            case 26:
                DjActivity.checkCastState(this.djActivity);
                return;
            // The default covers id 27 and also any out-of-range id, so values such as -1 or 40
            // run finishStartup too.
            default:
                DjActivity.finishStartup(this.djActivity);
                return;
        }
    }
}
