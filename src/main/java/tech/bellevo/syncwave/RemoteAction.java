/*
 * Wraps one BtRemote action as a Runnable so it can be posted and run later. The kind passed to
 * the constructor picks which of eleven branches run takes; ten call a static RemoteActivity or
 * Touchpad method with the remote, and one calls the remote directly.
 */
package tech.bellevo.syncwave;

// Runnable for one of RemoteActivity's BtRemote actions, selected by `kind`.
public final class RemoteAction implements Runnable {
    public final int kind;
    public final BtRemote remote;

    public RemoteAction(BtRemote remote, int kind) {
        this.kind = kind;
        this.remote = remote;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                RemoteActivity.rbOpenAppClick(this.remote);
                return;
            case 1:
                RemoteActivity.btRemotePadRunSeventeen(this.remote);
                return;
            case 2:
                RemoteActivity.btTouchpadEnd(this.remote);
                return;
            case 3:
                // The only branch that calls a method on the remote itself rather than passing it
                // to a static helper.
                this.remote.autoConnect();
                return;
            case 4:
                RemoteActivity.runBtRemotePad(this.remote);
                return;
            case 5:
                RemoteActivity.callBtTouchpad2(this.remote);
                return;
            case 6:
                RemoteActivity.btKeyboardOpen(this.remote);
                return;
            case 7:
                RemoteActivity.callBtTouchpad12(this.remote);
                return;
            case 8:
                RemoteActivity.onRemoteEvent(this.remote);
                return;
            case 9:
                RemoteActivity.btRemotePadRunTwentySeven(this.remote);
                return;
            // Every kind outside 0 to 9, including negative values, ends here.
            default:
                RemoteActivity.Touchpad.sendEnter(this.remote);
                return;
        }
    }
}
