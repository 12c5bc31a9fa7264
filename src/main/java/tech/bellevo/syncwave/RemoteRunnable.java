/*
 * Carries the activity and three strings so a RemoteActivity code handler can run later, whenever
 * this is run or posted.
 */
package tech.bellevo.syncwave;

// Runnable carrying three strings into RemoteActivity, dispatching on kind.
public final class RemoteRunnable implements Runnable {
    public final int kind;
    public final RemoteActivity activity;
    public final String k, code, url;

    public RemoteRunnable(RemoteActivity activity, String k, String code, String url, int kind) {
        this.kind = kind;
        this.activity = activity; this.k = k; this.code = code; this.url = url;
    }

    @Override
    public final void run() {
        // Only kind 0 reaches askCodeResult. Every other value, including negatives, goes to
        // askCodeSubmit with the same arguments.
        switch (kind) {
            case 0: RemoteActivity.askCodeResult(activity, k, code, url); return;
            default: RemoteActivity.askCodeSubmit(activity, k, code, url); return;
        }
    }
}
