/*
 * Runnable that holds a MiniPlayerBar, two strings and an action code, and on run hands all three
 * stored values to one of two static MiniPlayerBar methods chosen by that code.
 */
package tech.bellevo.syncwave;

public final class BarActionRunnable implements Runnable {
    public final int action;
    public final MiniPlayerBar bar;
    public final String label;
    public final String detail;

    public BarActionRunnable(MiniPlayerBar bar, String label, String detail, int action) {
        this.action = action;
        this.bar = bar;
        this.label = label;
        this.detail = detail;
    }

    @Override
    public final void run() {
        // Only code 0 runs the room check; every other value, negatives included, runs the
        // thumbnail fetch.
        switch (action) {
            case 0:
                MiniPlayerBar.checkRoomExists(bar, label, detail);
                return;
            default:
                MiniPlayerBar.fetchThumbAndPost(bar, label, detail);
                return;
        }
    }
}
