package tech.bellevo.syncwave;

import androidx.activity.result.ActivityResultCallback;

import java.util.List;
import java.util.Map;

/** Activity-result callback for {@link RoomActivity}, routed by {@code kind}. */
public final class RoomResultCallback implements ActivityResultCallback {
    public final int kind;
    public final RoomActivity activity;

    public RoomResultCallback(RoomActivity a, int k) { activity = a; kind = k; }

    /**
     * The result's type follows the launcher: a List for picked files, a Boolean for one
     * permission, a Map for several. A mismatched shape throws here.
     */
    @Override public void onActivityResult(Object result) {
        switch (kind) {
            case 0: RoomActivity.onFilesPicked(activity, (List) result); return;
            case 1: RoomActivity.onPermissionResult(activity, (Boolean) result); return;
            default: RoomActivity.onPermissionsResult(activity, (Map) result); return;
        }
    }
}
