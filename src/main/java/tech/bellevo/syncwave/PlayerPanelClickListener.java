package tech.bellevo.syncwave;

import android.view.View;

/**
 * One listener per PlayerPanel control; kind picks the handler and the view is passed through.
 * Handlers are matched only by number, so reordering cases rewires every listener built with those
 * numbers.
 */
public final class PlayerPanelClickListener implements View.OnClickListener {
    public final int kind;
    public final PlayerPanel panel;

    public @Override
    void onClick(View view) {
        // Kinds 0–23 are listed. Any other value, negatives included, runs onCoverFullscreen.
        switch (kind) {
            case 0:
                PlayerPanel.openPipe(panel, view);
                return;
            case 1:
                PlayerPanel.openSleepTimer(panel, view);
                return;
            case 2:
                PlayerPanel.toggleMute(panel, view);
                return;
            case 3:
                PlayerPanel.onStyleClick(panel, view);
                return;
            case 4:
                PlayerPanel.onFitClick(panel, view);
                return;
            case 5:
                PlayerPanel.onAutoMixClick(panel, view);
                return;
            case 6:
                PlayerPanel.openQueue(panel, view);
                return;
            case 7:
                PlayerPanel.onGuideClick(panel, view);
                return;
            case 8:
                PlayerPanel.toggleYouTubeVideo(panel, view);
                return;
            case 9:
                PlayerPanel.toggleTimeLeft(panel, view);
                return;
            case 10:
                PlayerPanel.showQualityPicker(panel, view);
                return;
            case 11:
                PlayerPanel.seekBackward(panel, view);
                return;
            case 12:
                PlayerPanel.togglePlayback(panel, view);
                return;
            case 13:
                PlayerPanel.seekForward(panel, view);
                return;
            case 14:
                PlayerPanel.toggleShuffle(panel, view);
                return;
            case 15:
                PlayerPanel.cycleRepeat(panel, view);
                return;
            case 16:
                PlayerPanel.openEqualizer(panel, view);
                return;
            case 17:
                PlayerPanel.onCloseAmOverlay(panel, view);
                return;
            case 18:
                PlayerPanel.onCoverTap(panel, view);
                return;
            case 19:
                PlayerPanel.onAmOverlayBackdrop(panel, view);
                return;
            case 20:
                PlayerPanel.toggleFullscreen(panel, view);
                return;
            case 21:
                PlayerPanel.removeNextFromQueue(panel, view);
                return;
            case 22:
                PlayerPanel.onToggleAmOverlay(panel, view);
                return;
            case 23:
                PlayerPanel.onSyncClick(panel, view);
                return;
            default:
                PlayerPanel.onCoverFullscreen(panel, view);
        }
    }

    /**
     * Argument order is (panel, kind).
     */
    public PlayerPanelClickListener(PlayerPanel playerPanel, int i) {
        this.kind = i;
        this.panel = playerPanel;
    }
}
