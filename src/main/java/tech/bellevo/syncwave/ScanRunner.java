package tech.bellevo.syncwave;

/** Runs one of two LanScan steps for a communicator, chosen by {@code kind}. */
public final class ScanRunner implements Runnable {
    public final int kind;
    public final MultiCallRunnable communicator;

    public ScanRunner(MultiCallRunnable communicator, int kind) {
        this.kind = kind;
        this.communicator = communicator;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> LanScan.invokeThenPost(communicator);
            default -> LanScan.startMilliSeconds(communicator);
        }
    }
}
