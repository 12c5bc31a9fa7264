/*
 * Runs one BtRemote or RemoteActivity call later, chosen by an integer code fixed when the task is
 * built. Codes 0 to 5 call BtRemote's start, stop, connect, disconnect, register and reconnect
 * steps. Codes 6 to 28 call a RemoteActivity handler. Any other code runs onPadRemote. Both fields
 * are final, so one instance repeats the same call with the same remote each time run is invoked.
 */
package tech.bellevo.syncwave;

public final class BtRemoteTask implements Runnable {
    /**
     * Action code read by run; only 0 to 28 have their own branch, so negatives and values above
     * 28 all share the default.
     */
    public final int kind;
    public final BtRemote remote;

    public @Override
    void run() {
        // Each branch passes only the stored remote. A handler that needs more context must get it
        // from the remote itself.
        switch (kind) {
            case 0:
                BtRemote.startTask(remote);
                return;
            case 1:
                BtRemote.stopTask(remote);
                return;
            case 2:
                BtRemote.connectTask(remote);
                return;
            case 3:
                BtRemote.disconnectTask(remote);
                return;
            case 4:
                BtRemote.registerTask(remote);
                return;
            case 5: {
                BtRemote.reconnect(remote);
                return;
            }
            case 6:
                RemoteActivity.refreshRemoteState(remote);
                return;
            case 7:
                RemoteActivity.btRemotePadPress(remote);
                return;
            case 8:
                RemoteActivity.btAppsRun(remote);
                return;
            case 9:
                RemoteActivity.btKeyboardSide(remote);
                return;
            case 10:
                RemoteActivity.updateRemoteStatus(remote);
                return;
            case 11:
                RemoteActivity.btRemotePadSwipe(remote);
                return;
            case 12:
                RemoteActivity.btRemotePadSwipeTwo(remote);
                return;
            case 13:
                RemoteActivity.runRbVolume(remote);
                return;
            case 14:
                RemoteActivity.btKeyboardRunTen(remote);
                return;
            case 15:
                RemoteActivity.btRemotePadHoldFive(remote);
                return;
            case 16:
                RemoteActivity.runBtApps(remote);
                return;
            case 17:
                RemoteActivity.btRemotePadRunTwentyOne(remote);
                return;
            case 18:
                RemoteActivity.btTouchpadTap(remote);
                return;
            case 19:
                RemoteActivity.btTouchpadHold(remote);
                return;
            case 20:
                RemoteActivity.showRemoteStatus(remote);
                return;
            case 21:
                RemoteActivity.callBtTouchpad6(remote);
                return;
            case 22:
                RemoteActivity.btRemotePadHold(remote);
                return;
            case 23:
                RemoteActivity.onPadRemoteTap(remote);
                return;
            case 24:
                RemoteActivity.btKeyboardRelease(remote);
                return;
            case 25:
                RemoteActivity.btTouchpadMoveFour(remote);
                return;
            case 26:
                RemoteActivity.btKeyboardKeySix(remote);
                return;
            case 27:
                RemoteActivity.btRemotePadTap(remote);
                return;
            case 28:
                RemoteActivity.btRemotePadScroll(remote);
                return;
            // Catches every code outside 0 to 28, so a mistyped code runs onPadRemote rather than
            // failing.
            default: {
                RemoteActivity.onPadRemote(remote);
            }
        }
    }

    /**
     * The remote comes first and the code second, e.g. new BtRemoteTask(r, 2) connects r when run.
     */
    public BtRemoteTask(BtRemote remote, int i) {
        this.kind = i;
        this.remote = remote;
    }
}
