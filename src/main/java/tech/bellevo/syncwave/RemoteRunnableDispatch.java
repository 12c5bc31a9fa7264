/*
 * Wraps four RemoteServer operations as Runnables so they can be posted or scheduled. The server
 * and a kind code are captured, and run() hands the server to the static method the kind selects.
 */
package tech.bellevo.syncwave;

/** Runnable that forwards to one of RemoteServer's tasks, chosen by kind. */
public final class RemoteRunnableDispatch implements Runnable {
    public final RemoteServer server;

    public final int kind;

    public RemoteRunnableDispatch(RemoteServer remoteServer, int i) {
        this.kind = i;
        this.server = remoteServer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 3, and any value outside 0 to 2, calls hideCodeNowFor.
        switch (this.kind) {
            case 0:
                RemoteServer.requestPairCodeNow(this.server);
                break;
            case 1:
                RemoteServer.runAnnounce(this.server);
                break;
            case 2:
                RemoteServer.startServer(this.server);
                break;
            default:
                RemoteServer.hideCodeNowFor(this.server);
                break;
        }
    }
}
