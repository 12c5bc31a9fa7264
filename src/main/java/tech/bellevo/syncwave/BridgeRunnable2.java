package tech.bellevo.syncwave;

/** {@link Runnable}s that pass an int to a static method of
 * {@code YouTubeSync.Bridge}, chosen by {@code kind}. */
public final class BridgeRunnable2 implements Runnable {
    public final YouTubeSync.Bridge bridge;
    public final int extra;
    public final int kind;

    public BridgeRunnable2(YouTubeSync.Bridge b, int extra, int kind) {
        this.bridge = b; this.extra = extra; this.kind = kind;
    }

    /**
     * extra goes to onError for kind 0 and to onState for any other kind. The bridge is passed in
     * as the first argument.
     */
    @Override public void run() {
        switch (kind) {
            case 0: YouTubeSync.Bridge.onError(bridge, extra); return;
            default: YouTubeSync.Bridge.onState(bridge, extra); return;
        }
    }
}
