/*
 * Maps each MainActivity button to its handler by a kind code fixed at construction, so one
 * listener class covers twenty-eight actions. Every handler receives the clicked view.
 */
package tech.bellevo.syncwave;

public final  class MainClickListener implements android.view.View.OnClickListener {
    /**
     * The activity is held for the listener's lifetime and is the receiver of every case.
     */
    public final int kind; public final MainActivity activity;
    public MainClickListener(MainActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override public final void onClick(android.view.View v) {
        switch (kind) {
            case 0: activity.dismissSheet(v); break;
            case 1: activity.openLiveTv(v); break;
            case 2: activity.openRemote(v); break;
            case 3: activity.openStore(v); break;
            case 4: activity.openSamples(v); break;
            case 5: activity.showGuide(v); break;
            case 6: activity.playerHostTap(v); break;
            case 7: activity.playerJoinTap(v); break;
            case 8: activity.playerServerTap(v); break;
            case 9: activity.startDjFromCard(v); break;
            case 10: activity.startDjFromButton(v); break;
            case 11: activity.openRadar(v); break;
            case 12: activity.hostRoomTap(v); break;
            case 13: activity.openPublicRooms(v); break;
            case 14: activity.openQrScan(v); break;
            case 15: activity.updateBadgeTap(v); break;
            case 16: activity.joinRoomTap(v); break;
            case 17: activity.allowPerms(v); break;
            case 18: activity.openWebsite(v); break;
            case 19: activity.reportBug(v); break;
            case 20: activity.openServerSheet(v); break;
            case 21: activity.useDefaultServer(v); break;
            case 22: activity.requestBattery(v); break;
            case 23: activity.footerUpdateTap(v); break;
            case 24: activity.checkUpdateTap(v); break;
            case 25: activity.openDeveloperSite(v); break;
            case 26: activity.openAccount(v); break;
            // Any kind above 26, and any negative kind, opens settings. A mismatched kind
            // therefore opens the settings screen instead of throwing.
            default: activity.openSettings(v); break;
        }
    }
}
