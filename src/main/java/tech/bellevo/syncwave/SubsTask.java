/*
 * Posts one of two Subs methods to run later, with no arguments.
 */
package tech.bellevo.syncwave;

// Posted Subs task, chosen by kind.
public final class SubsTask implements Runnable {
    public final int kind;
    public final Subs subs;
    public SubsTask(Subs s, int kind) { this.kind = kind; this.subs = s; }
    @Override
    public void run() {
        // Kind 0 runs one; any other kind redraws.
        switch (kind) {
            case 0: subs.runOne(); break;
            default: subs.amRedraw(); break;
        }
    }
}
