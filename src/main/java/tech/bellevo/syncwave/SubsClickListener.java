package tech.bellevo.syncwave;

import android.view.View;

// Click listener forwarding to the Subs handler selected by kind.
public final class SubsClickListener implements View.OnClickListener {
    public final int kind;
    public final Subs subs;
    public SubsClickListener(Subs s, int kind) { this.kind = kind; this.subs = s; }
    @Override
    public void onClick(View v) {
        // Kinds 0 to 13 each map to one handler. Any other value, including 14 or a negative, runs
        // discardOne, so renumbering a case changes behavior without any error.
        switch (kind) {
            case 0: Subs.retryOne(subs, v); break;
            case 1: Subs.applyCalDelays(subs, v); break;
            case 2: Subs.startCal(subs, v); break;
            case 3: Subs.cancelCal(subs, v); break;
            case 4: Subs.autoAssignLayout(subs, v); break;
            case 5: Subs.runCalNow(subs, v); break;
            case 6: Subs.turnOffSleep(subs, v); break;
            case 7: Subs.startLiveCal(subs, v); break;
            case 8: Subs.runLatencyTest(subs, v); break;
            case 9: Subs.openCalSub(subs, v); break;
            case 10: Subs.applyOneDelay(subs, v); break;
            case 11: Subs.resyncAll(subs, v); break;
            case 12: Subs.resetDelays(subs, v); break;
            case 13: Subs.runOneAgain(subs, v); break;
            default: Subs.discardOne(subs, v); break;
        }
    }
}
