/*
 * Defers a time report of two doubles and an index to YouTubeDeck.Bridge.dispatchTime or
 * YouTubeSync.Bridge.onTime. The two constructors take their arguments in different orders, so the
 * argument types pick the constructor, and it sets kind to 0 or 1 to match the bridge it stores.
 */
package tech.bellevo.syncwave;

public final  class BridgeDoubleRunnable implements Runnable {
    public final int kind; public final Object bridge; public final double x, y; public final int index;
    public BridgeDoubleRunnable(YouTubeDeck.Bridge bridge, double x, double y, int index) { kind = 0; this.bridge = bridge; this.x = x; this.y = y; this.index = index; }
    public BridgeDoubleRunnable(YouTubeSync.Bridge bridge, int index, double x, double y) { kind = 1; this.bridge = bridge; this.index = index; this.x = x; this.y = y; }
    @Override public final void run() {
        switch (kind) {
            case 0: YouTubeDeck.Bridge.dispatchTime((YouTubeDeck.Bridge)bridge, x, y, index); break;
            default: YouTubeSync.Bridge.onTime((YouTubeSync.Bridge)bridge, index, x, y); break;
        }
    }
}
