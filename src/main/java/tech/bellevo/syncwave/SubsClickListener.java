/*
 * Lets one listener class serve fifteen kind values for Subs buttons: kind picks the method, and
 * the clicked view is passed on.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click listener forwarding to the Subs handler selected by kind.
public final class SubsClickListener implements View.OnClickListener {
    public final int kind;
    public final Subs subs;
    public SubsClickListener(Subs s, int kind) { this.kind = kind; this.subs = s; }
    @Override
    public void onClick(View v) {
        // Every case passes the view to its handler; any kind above 13, or below 0, discards one.
        switch (kind) {
            case 0: subs.runOneAgain(v); break;
            case 1: subs.applyCalDelays(v); break;
            case 2: subs.startCal(v); break;
            case 3: subs.cancelCal(v); break;
            case 4: subs.autoAssignLayout(v); break;
            case 5: subs.runCalNow(v); break;
            case 6: subs.turnOffSleep(v); break;
            case 7: subs.startLiveCal(v); break;
            case 8: subs.runLatencyTest(v); break;
            case 9: subs.openCalSub(v); break;
            case 10: subs.applyOneDelay(v); break;
            case 11: subs.resyncAll(v); break;
            case 12: subs.resetDelays(v); break;
            // Kind 13 calls the same method as kind 0, so either number works for that button.
            case 13: subs.runOneAgain(v); break;
            default: subs.discardOne(v); break;
        }
    }
}
