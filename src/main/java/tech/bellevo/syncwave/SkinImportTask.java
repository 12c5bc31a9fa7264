package tech.bellevo.syncwave;

import android.content.Context;

// Runnable reporting a skin import result to SkinImportActivity; the outcome is picked by index.
public final class SkinImportTask implements Runnable {
    public final SkinImportActivity activity; public final Context context;
    public final String name; public final int index;
    public SkinImportTask(SkinImportActivity a, Context c, String n, int i) {
        activity = a; context = c; name = n; index = i;
    }
    @Override public void run() {
        // Only index 0 calls finishWithSuccess. Every other value, including negatives, calls
        // finishWithFailure with the same context and name.
        switch (index) {
            case 0: SkinImportActivity.finishWithSuccess(activity, context, name); break;
            default: SkinImportActivity.finishWithFailure(activity, context, name); break;
        }
    }
}
