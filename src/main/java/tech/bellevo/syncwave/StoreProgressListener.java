/*
 * Acts as both the progress and the completion callback for one store item. Progress calls go to
 * onActionProgress for kind 0 and to onSkinProgress for any other kind. done ignores kind and
 * always reports through onPackInstalled.
 */
package tech.bellevo.syncwave;

public final class StoreProgressListener implements SampleLibrary.Progress,
        SampleLibrary.Done {
    public final int kind;
    public final StoreActivity activity;
    public final StoreActivity.Item item;

    public @Override
    void at(int percent, String message) {
        switch (kind) {
            case 0:
                StoreActivity.onActionProgress(activity, item, percent, message);
                return;
            default: {
                StoreActivity.onSkinProgress(activity, item, percent, message);
            }
        }
    }

    public @Override
    void done(Object result, String message) {
        // The result is cast to Integer, so a done call with any other type throws
        // ClassCastException. A null result passes the cast.
        StoreActivity.onPackInstalled(activity, item, (Integer) result, message);
    }

    public StoreProgressListener(StoreActivity activity, StoreActivity.Item item, int i) {
        this.kind = i;
        this.activity = activity;
        this.item = item;
    }
}
