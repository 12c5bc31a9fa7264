/*
 * Forwards QR scans, nearby-room finds and the permission-request result to MainActivity. One
 * instance serves all three interfaces and needs no selector.
 */
package tech.bellevo.syncwave;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class MainActivityCallbacks implements QrJoin.OnCode, LanBeacon.Found, ActivityResultCallback {
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity) { this.activity = activity; }

    @Override
    public void onRoom(String server, String code, String name) {
        activity.foundNearby(server, code, name);
    }

    @Override
    public void got(String scannedUri) { activity.scanned(scannedUri); }

    /**
     * The result is passed on as a raw Map, so its key and value types are not checked here.
     */
    @Override
    public void onActivityResult(Object result) { activity.runPermsThen((Map) result); }
}
