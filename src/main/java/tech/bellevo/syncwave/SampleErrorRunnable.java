/*
 * Hands a stored exception and a SampleLibrary.Done target to one of five static SampleLibrary
 * error methods, chosen by the selector.
 */
package tech.bellevo.syncwave;

public final class SampleErrorRunnable implements Runnable {
    /**
     * 0 calls notifyError, 1 notifyFailure, 2 reportError and 3 reportFailure; any other value
     * calls deliverError.
     */
    public final int selector;
    public final SampleLibrary.Done done;
    /**
     * Typed as Exception, so both checked and unchecked exceptions are accepted.
     */
    public final Exception error;

    public SampleErrorRunnable(SampleLibrary.Done done, Exception error, int selector) {
        this.selector = selector;
        this.done = done;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                SampleLibrary.notifyError(done, error);
                return;
            case 1:
                SampleLibrary.notifyFailure(done, error);
                return;
            case 2:
                SampleLibrary.reportError(done, error);
                return;
            case 3:
                SampleLibrary.reportFailure(done, error);
                return;
            default:
                SampleLibrary.deliverError(done, error);
        }
    }
}
