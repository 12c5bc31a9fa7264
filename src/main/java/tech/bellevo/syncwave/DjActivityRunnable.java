/*
 * Defers one of two activity callbacks, picked by kind, and passes it the stored string.
 */
package tech.bellevo.syncwave;

/** Runnable that routes to one of the {@link DjActivity} callbacks by kind. */
public final class DjActivityRunnable implements Runnable {
    public final int kind;
    public final DjActivity activity;
    public final String value;

    public DjActivityRunnable(DjActivity activity, int kind, String value) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        // Kind 0 goes to lambdaOnActivityResult. Every other value, negative ones included, goes
        // to onImportResult.
        switch (kind) {
            case 0:
                DjActivity.lambdaOnActivityResult(activity, value);
                return;
            default:
                DjActivity.onImportResult(activity, value);
                return;
        }
    }
}
