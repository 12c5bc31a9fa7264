/*
 * Completion callback for StoreActivity loads. It hands the shared cancelled flag, set and
 * LoadTracker, plus the JSON array result and error text, to onPacksLoaded for kind 0 or to
 * onSkinsLoaded otherwise.
 */
package tech.bellevo.syncwave;

import java.util.HashSet;

import org.json.JSONArray;

/** {@link SampleLibrary.Done} callbacks in {@code StoreActivity} that share
 * the same captures; {@code kind} picks the handler. */
public final class StoreDoneCallback implements SampleLibrary.Done {
    public final int kind;
    public final StoreActivity activity;
    /**
     * An array reference shared with the creator, so a cancel written there is visible to the
     * handler.
     */
    public final boolean[] cancelled;
    public final HashSet set;
    public final LoadTracker state;

    public StoreDoneCallback(StoreActivity a, boolean[] cancelled, HashSet set,
                             LoadTracker pane, int kind) {
        this.kind = kind; this.activity = a; this.cancelled = cancelled;
        this.set = set; this.state = pane;
    }

    /**
     * result is cast to JSONArray before the handler sees err, so a non-null result that is not a
     * JSONArray throws even when err is set.
     */
    @Override public void done(Object result, String err) {
        switch (kind) {
            case 0: StoreActivity.onPacksLoaded(activity, cancelled, set, state, (JSONArray) result, err); return;
            default: StoreActivity.onSkinsLoaded(activity, cancelled, set, state, (JSONArray) result, err); return;
        }
    }
}
