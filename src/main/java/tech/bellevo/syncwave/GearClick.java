/*
 * Binds a RemoteActivity and a BtRemote to one of thirty static RemoteActivity methods. The
 * creator fixes the index when building the Runnable, and each run() makes the same two-argument
 * call with the same pair. No other state is kept, so firing it again simply repeats that call.
 */
package tech.bellevo.syncwave;

// Runnable that forwards a BtRemote to the RemoteActivity callback picked by index.
public final class GearClick implements Runnable {
    /**
     * Holding these references keeps the activity and remote reachable for as long as the Runnable
     * itself is held, for example while it waits in a message queue.
     */
    public final RemoteActivity activity; public final BtRemote remote; public final int index;
    public GearClick(RemoteActivity a, BtRemote r, int i) { activity = a; remote = r; index = i; }
    @Override public void run() {
        // The mapping is positional: inserting or renumbering a case changes which method every
        // existing creator's index reaches. A new action therefore needs a new number rather than
        // a reused one.
        switch (index) {
            case 0: RemoteActivity.btRemotePadInit(activity, remote); break;
            case 1: RemoteActivity.btRemotePadStart(activity, remote); break;
            case 2: RemoteActivity.btRemotePadRunTwenty(activity, remote); break;
            case 3: RemoteActivity.runBtTouchpad(activity, remote); break;
            case 4: RemoteActivity.btTouchpadDown(activity, remote); break;
            case 5: RemoteActivity.onTouchpadRemote(activity, remote); break;
            case 6: RemoteActivity.onTouchpadPad(activity, remote); break;
            case 7: RemoteActivity.btTouchpadMove(activity, remote); break;
            case 8: RemoteActivity.btTouchpadLift(activity, remote); break;
            case 9: RemoteActivity.onPadRemoteReady(activity, remote); break;
            case 10: RemoteActivity.btTouchpadMove2(activity, remote); break;
            case 11: RemoteActivity.btRemotePadCancel(activity, remote); break;
            case 12: RemoteActivity.btRemotePadRun26(activity, remote); break;
            case 13: RemoteActivity.runRemotePadBt(activity, remote); break;
            case 14: RemoteActivity.btRemotePadSwitch(activity, remote); break;
            case 15: RemoteActivity.btRemotePadPress(activity, remote); break;
            case 16: RemoteActivity.btRemotePadFlick(activity, remote); break;
            case 17: RemoteActivity.btRemotePadSide(activity, remote); break;
            case 18: RemoteActivity.runBtRemotePad(activity, remote); break;
            case 19: RemoteActivity.btRemotePadRelease(activity, remote); break;
            case 20: RemoteActivity.btRemotePadDrag(activity, remote); break;
            case 21: RemoteActivity.btRemotePadLift(activity, remote); break;
            case 22: RemoteActivity.onMainHeaderTap(activity, remote); break;
            case 23: RemoteActivity.rbVolumeStep(activity, remote); break;
            case 24: RemoteActivity.rbVolumeChange(activity, remote); break;
            case 25: RemoteActivity.callBtKeyboard3(activity, remote); break;
            case 26: RemoteActivity.btKeyboardKey(activity, remote); break;
            case 27: RemoteActivity.runBtKeyboard(activity, remote); break;
            case 28: RemoteActivity.btKeyboardSideNine(activity, remote); break;
            // Index 29, and any negative or larger value, lands here, so a wrong index calls
            // btKeyboardSend instead of failing.
            default: RemoteActivity.btKeyboardSend(activity, remote); break;
        }
    }
}
