package tech.bellevo.syncwave;

/** {@link java.lang.Runnable}s for {@code StreamServer}; {@code kind}
 * picks which server loop to run. */
public final class ServerRunnable implements Runnable {
    public final int kind;
    public final StreamServer owner;

    public ServerRunnable(StreamServer owner, int kind) {
        this.kind = kind; this.owner = owner;
    }

    @Override public void run() {
        // Kind 0 runs the accept loop and any other kind the decode loop, each on whatever thread
        // runs this.
        switch (kind) {
            case 0: owner.acceptPeers(); return;
            default: owner.decodeLoop(); return;
        }
    }
}
