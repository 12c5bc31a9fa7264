package tech.bellevo.syncwave;

/**
 * Kind 0 plays previous, 1 plays next, 2 refreshes auto mix, and any other value toggles
 * play/pause.
 */
public final  class PanelRunnable implements Runnable {
    public final int kind; public final PlayerPanel panel;
    public PanelRunnable(PlayerPanel panel, int kind) { this.kind = kind; this.panel = panel; }
    @Override public final void run() {
        switch (kind) {
            case 0: PlayerPanel.playPrevious(panel); break;
            case 1: PlayerPanel.playNext(panel); break;
            case 2: PlayerPanel.refreshAutoMix(panel); break;
            default: PlayerPanel.togglePlayPause(panel); break;
        }
    }
}
