/*
 * Runnable that stores a RemoteServer, a string and a kind, then calls the matching static
 * RemoteServer method when run.
 */
package tech.bellevo.syncwave;

final public class RemoteServerTask implements Runnable {
    // Runs one of RemoteServer's deferred actions with a string argument.
    public final RemoteServer server;
    public final String name;
    public final int kind;

    public RemoteServerTask(RemoteServer server, String name, int kind) {
        this.kind = kind;
        this.server = server;
        this.name = name;
    }

    @Override public final void run() {
        // Kind 0 opens a page, kind 1 calls showCodeOn, any other value calls showCodeInstance;
        // each receives the server and the stored name.
        switch(kind) {
            case 0:
                RemoteServer.openPage(server, name);
                return;
            case 1:
                RemoteServer.showCodeOn(server, name);
                return;
            default:
                RemoteServer.showCodeInstance(server, name);
        }
    }
}
