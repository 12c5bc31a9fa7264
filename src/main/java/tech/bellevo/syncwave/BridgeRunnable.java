/*
 * Packages a dispatch for one index on a YouTubeDeck.Bridge as a Runnable: kind 0 dispatches
 * state, and any other kind dispatches an error.
 */
package tech.bellevo.syncwave;

public final  class BridgeRunnable implements Runnable {
    public final int kind; public final YouTubeDeck.Bridge bridge; public final int index;
    public BridgeRunnable(YouTubeDeck.Bridge bridge, int index, int kind) { this.kind = kind; this.bridge = bridge; this.index = index; }
    @Override public final void run() {
        switch (kind) {
            case 0: YouTubeDeck.Bridge.dispatchState(bridge, index); break;
            default: YouTubeDeck.Bridge.dispatchError(bridge, index); break;
        }
    }
}
