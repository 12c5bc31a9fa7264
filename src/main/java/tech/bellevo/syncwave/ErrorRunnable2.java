package tech.bellevo.syncwave;

/** {@link Runnable}s in {@code MainActivity} that hand an error to the
 * method chosen by {@code kind}. */
public final class ErrorRunnable2 implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Exception e;

    public ErrorRunnable2(MainActivity a, Exception err, int kind) {
        this.activity = a; this.e = err; this.kind = kind;
    }

    @Override public void run() {
        // Kind 0 shows the DJ error and any other kind the create error, both with the same
        // exception.
        switch (kind) {
            case 0: activity.onDjRoomFailed(e); return;
            default: activity.toastCreateError(e); return;
        }
    }
}
