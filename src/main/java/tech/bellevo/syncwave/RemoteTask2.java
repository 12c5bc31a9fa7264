/*
 * Runnable that performs one action on an AtvRemote when it runs: kind 0 calls closePairFor, kind
 * 1 calls disconnectFor, and any other kind calls fireChanged.
 */
package tech.bellevo.syncwave;

public final class RemoteTask2 implements Runnable {
    public final int kind;
    public final AtvRemote remote;

    public RemoteTask2(AtvRemote remote, int kind) {
        this.kind = kind;
        this.remote = remote;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AtvRemote.closePairFor(remote);
                break;
            case 1:
                AtvRemote.disconnectFor(remote);
                break;
            default:
                AtvRemote.fireChanged(remote);
                break;
        }
    }

}
