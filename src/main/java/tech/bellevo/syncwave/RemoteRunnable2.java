/*
 * Runs one of two RemoteActivity handlers with the stored activity and modal: kind 0 runs
 * askWebCodeDone and every other kind runs askCodeCancel.
 */
package tech.bellevo.syncwave;

public final class RemoteRunnable2 implements Runnable {
    public final int kind;
    public final RemoteActivity activity;
    public final Modal modal;
    public RemoteRunnable2(RemoteActivity act, Modal m, int kind) {
        this.kind = kind;
        this.activity = act;
        this.modal = m;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                RemoteActivity.askWebCodeDone(activity, modal);
                break;
            default:
                RemoteActivity.askCodeCancel(activity, modal);
                break;
        }
    }
}
