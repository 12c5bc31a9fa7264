/*
 * Bundles a RemoteActivity, a BtRemote and a kind into a Runnable, so work for one remote can be
 * queued and later handed to the matching static handler along with both objects.
 */
package tech.bellevo.syncwave;

// Runs one of RemoteActivity's handlers for a remote, chosen by kind.
public final class RemoteTask3 implements Runnable {
    public final BtRemote remote;
    public final RemoteActivity activity;
    public final int kind;

    public RemoteTask3(RemoteActivity activity, BtRemote remote, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.remote = remote;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                RemoteActivity.relayBtRemoteTap(activity, remote);
                break;
            case 1:
                RemoteActivity.btAppsClick(activity, remote);
                break;
            case 2:
                RemoteActivity.onAppsRemote(activity, remote);
                break;
            // Kind 3 and any other value not listed run callChooseTv5.
            default:
                RemoteActivity.callChooseTv5(activity, remote);
                break;
        }
    }
}
