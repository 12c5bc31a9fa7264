/*
 * Receives the result of a RoomActivity activity-result launch and casts it to the type that
 * launch yields: a Uri list for kind 0, a Boolean for 1, and a permission-to-granted map
 * otherwise.
 */
package tech.bellevo.syncwave;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import java.util.List;
import java.util.Map;

/** Activity-result callback for {@link RoomActivity}, routed by {@code kind}. */
public final class RoomResultCallback implements ActivityResultCallback {
    public final int kind;
    public final RoomActivity activity;

    public RoomResultCallback(RoomActivity a, int k) { activity = a; kind = k; }

    /**
     * A kind paired with the wrong launcher throws ClassCastException at the cast.
     */
    @Override public void onActivityResult(Object result) {
        switch (kind) {
            case 0: activity.onFilesPicked((List<Uri>) result); return;
            case 1: activity.onMicResult((Boolean) result); return;
            default: activity.onPermsResult((Map<String, Boolean>) result); return;
        }
    }
}
