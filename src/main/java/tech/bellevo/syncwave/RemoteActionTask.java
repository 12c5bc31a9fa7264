/*
 * Runnable that defers one of 26 no-argument RemoteActivity actions, picked by the stored id, so
 * that one class covers connection, discovery, transport, pad and status calls. Ids 0 to 24 are
 * listed, and any other value runs pollStateFor.
 */
package tech.bellevo.syncwave;

public final class RemoteActionTask implements Runnable {

    public final int id;
    /**
     * Activity passed as the only argument to whichever action runs. The task keeps the reference
     * until it is run.
     */
    public final RemoteActivity remoteActivity;

    public RemoteActionTask(RemoteActivity remoteActivity, int value) {
        this.id = value;
        this.remoteActivity = remoteActivity;
    }

    @Override
    public void run() {
        // The meaning of each id exists only in this switch. Renumbering a case changes the action
        // for every caller that passes that number.
        switch (id) {
            case 0:
                RemoteActivity.runOnInit(this.remoteActivity);
                return;
            case 1:
                RemoteActivity.connectRemote(this.remoteActivity);
                return;
            case 2:
                RemoteActivity.refreshStatus(this.remoteActivity);
                return;
            case 3:
                RemoteActivity.showConnected(this.remoteActivity);
                return;
            case 4:
                RemoteActivity.padTabInit(this.remoteActivity);
                return;
            case 5:
                RemoteActivity.showDisconnected(this.remoteActivity);
                return;
            case 6:
                RemoteActivity.runPadTab(this.remoteActivity);
                return;
            case 7:
                // Ids 7, 8 and 9 send play/pause, next and previous.
                RemoteActivity.sendPlayPause(this.remoteActivity);
                return;
            case 8:
                RemoteActivity.sendNext(this.remoteActivity);
                return;
            case 9:
                RemoteActivity.sendPrevious(this.remoteActivity);
                return;
            case 10:
                RemoteActivity.padTabShow(this.remoteActivity);
                return;
            case 11:
                RemoteActivity.updateVolume(this.remoteActivity);
                return;
            case 12:
                RemoteActivity.hideKeyboard(this.remoteActivity);
                return;
            case 13:
                RemoteActivity.padTabRefresh(this.remoteActivity);
                return;
            case 14:
                RemoteActivity.refreshDeviceList(this.remoteActivity);
                return;
            case 15:
                // Ids 15 and 16 start and stop discovery as separate tasks. Nothing here links
                // them, so their order depends on when each task is run.
                RemoteActivity.startDiscovery(this.remoteActivity);
                return;
            case 16:
                RemoteActivity.stopDiscovery(this.remoteActivity);
                return;
            case 17:
                RemoteActivity.updateNowPlaying(this.remoteActivity);
                return;
            case 18:
                RemoteActivity.showPairHint(this.remoteActivity);
                return;
            case 19:
                RemoteActivity.onTouchpadTick(this.remoteActivity);
                return;
            case 20:
                RemoteActivity.retryConnect(this.remoteActivity);
                return;
            case 21:
                RemoteActivity.updateSearchResults(this.remoteActivity);
                return;
            case 22:
                RemoteActivity.lanRun(this.remoteActivity);
                return;
            case 23:
                RemoteActivity.showPadHelp(this.remoteActivity);
                return;
            case 24:
                RemoteActivity.closeRemote(this.remoteActivity);
                return;
            // Id 25 and any out-of-range id, such as -1, run pollStateFor.
            default:
                RemoteActivity.pollStateFor(this.remoteActivity);
                return;
        }
    }
}
