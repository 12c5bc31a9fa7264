package tech.bellevo.syncwave;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

/**
 * One instance answers QR scans, nearby-room discovery and the permission request for the same
 * activity.
 */
public final class MainActivityCallbacks implements QrJoin.OnCode, LanBeacon.Found, ActivityResultCallback {
    public final MainActivity activity;

    public MainActivityCallbacks(MainActivity activity) { this.activity = activity; }

    @Override
    public void onRoom(String name, String room, String address) {
        MainActivity.handleNearbyFound(activity, name, room, address);
    }

    @Override
    public void got(String scannedUri) { MainActivity.onScanned(activity, scannedUri); }

    /**
     * The result is cast to Map, so any other result type throws ClassCastException here.
     */
    @Override
    public void onActivityResult(Object result) { MainActivity.onPermsGranted(activity, (Map) result); }
}
