package tech.bellevo.syncwave;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the hosts of a LanScan sweep still to answer, and runs whenDone after the last one. */
public final class ScanBatch {
    private final AtomicInteger left;
    private final Runnable whenDone;

    public ScanBatch(int hosts, Runnable whenDone) {
        this.left = new AtomicInteger(Math.max(1, hosts));
        this.whenDone = whenDone;
    }

    /** One host answered (or failed). */
    public void one() {
        if (left.decrementAndGet() == 0) whenDone.run();
    }
}
