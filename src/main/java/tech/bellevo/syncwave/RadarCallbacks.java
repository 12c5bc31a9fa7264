package tech.bellevo.syncwave;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class RadarCallbacks implements LanUdp.Found, LanBeacon.Found, BleBeacon.OnFound, ActivityResultCallback {
    public final int kind;
    public final RadarActivity activity;

    public RadarCallbacks(RadarActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public void onRoom(String name, String room, String address) {
        // Both discovery interfaces share onRoom, so kind alone decides: 0 is a UDP find (posted
        // to the UI thread), anything else an mDNS find (already on it).
        switch (kind) {
            case 0: activity.runOnUiThread(() -> activity.networkRoom(name, room, address)); break;
            default: activity.mdnsRoom(name, room, address);
        }
    }

    @Override
    public void found(BleBeacon.Found f) { activity.runOnUiThread(() -> activity.bleFound(f)); }

    /**
     * The permission result is cast to Map; any other type throws here.
     */
    @Override
    public void onActivityResult(Object result) { activity.permissionResult((Map<String, Boolean>) result); }
}
