/*
 * Runnable that calls RemoteActivity.renderZap or openAppRemote with the stored activity, string
 * and BtRemote. Which one it calls is fixed by the constructor used, since kind is never passed
 * in.
 */
package tech.bellevo.syncwave;

public final class RemoteTask implements Runnable {
    public final int kind;
    public final RemoteActivity activity;
    public final String value;
    public final BtRemote remote;

    /**
     * The activity, string, remote argument order sets kind 1, which runs openAppRemote.
     */
    public RemoteTask(RemoteActivity remoteActivity, String str, BtRemote btRemote) {
        this.kind = 1;
        this.activity = remoteActivity;
        this.value = str;
        this.remote = btRemote;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    // Both branches pass the string before the remote, whatever order the
                    // constructor took them in.
                    BtRemote remote = this.remote;
                    String value = this.value;
                    RemoteActivity.renderZap(this.activity, value, remote);
                    return;
                }
            default:
                {
                    String value = this.value;
                    BtRemote remote = this.remote;
                    RemoteActivity.openAppRemote(this.activity, value, remote);
                    return;
                }
        }
    }

    /**
     * The activity, remote, string argument order sets kind 0, which runs renderZap.
     */
    public RemoteTask(RemoteActivity remoteActivity, BtRemote btRemote, String str) {
        this.kind = 0;
        this.activity = remoteActivity;
        this.remote = btRemote;
        this.value = str;
    }
}
