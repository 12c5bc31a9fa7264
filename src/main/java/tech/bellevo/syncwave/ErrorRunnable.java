/*
 * Runs one of two RemoteActivity pairing error handlers with the stored activity and exception,
 * chosen by kind.
 */
package tech.bellevo.syncwave;

public final class ErrorRunnable implements Runnable {
    public final int kind;
    public final RemoteActivity activity;
    public final Exception error;

    public ErrorRunnable(RemoteActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        // Kind 0 goes to pairFail; every other kind value goes to callPairWebError.
        switch (kind) {
            case 0:
                RemoteActivity.pairFail(this.activity, this.error);
                break;
            default:
                RemoteActivity.callPairWebError(this.activity, this.error);
                break;
        }
    }
}
