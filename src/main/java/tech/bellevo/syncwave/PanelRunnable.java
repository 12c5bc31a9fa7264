/*
 * Runs a deferred PlayerPanel action: 0 goes to the previous item, 1 to the next, 2 fills the
 * auto-mix overlay and then paints it, and any other kind runs the cover play action.
 */
package tech.bellevo.syncwave;

public final  class PanelRunnable implements Runnable {
    public final int kind; public final PlayerPanel panel;
    public PanelRunnable(PlayerPanel panel, int kind) { this.kind = kind; this.panel = panel; }
    @Override public final void run() {
        switch (kind) {
            case 0: panel.prevAction(); break;
            case 1: panel.nextAction(); break;
            case 2: { panel.fillAmOverlay(); panel.paintAutoMix(); } break;
            default: panel.coverPlayAction(); break;
        }
    }
}
