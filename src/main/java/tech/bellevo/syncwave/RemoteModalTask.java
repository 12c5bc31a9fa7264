package tech.bellevo.syncwave;

/**
 * A deferred task pairing a BtRemote with a Modal. Which constructor is used sets kind: (remote,
 * modal) gives kind 1 and runChooseTv, and (modal, remote) gives kind 0 and rbSettingsOpen.
 * Swapping the argument order therefore swaps the handler that runs.
 */
public final class RemoteModalTask implements Runnable {
    public final int kind;
    public final BtRemote remote;
    public final Modal modal;

    public RemoteModalTask(BtRemote remote, Modal modal) {
        kind = 1;
        this.remote = remote;
        this.modal = modal;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                RemoteActivity.rbSettingsOpen(remote, modal);
                break;
            default:
                RemoteActivity.runChooseTv(remote, modal);
                break;
        }
    }

    public RemoteModalTask(Modal modal, BtRemote remote) {
        kind = 0;
        this.modal = modal;
        this.remote = remote;
    }
}
