/*
 * Starts, tracks and stops a local-only Wi‑Fi hotspot, keeping its reservation, network name and
 * password in static fields. These fields are set in the start callback and cleared by stop or
 * when the system stops the hotspot. start reuses a held reservation; otherwise it asks
 * WifiManager for a hotspot and reports success or a readable failure through Listener on the main
 * looper. Helpers build a Wi‑Fi QR payload, name the runtime permission this SDK level needs and
 * open the tethering settings.
 */
package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

final class Hotspot {
    private static String password;
    private static WifiManager.LocalOnlyHotspotReservation reservation;
    private static String ssid;

    public interface Listener {
        void onFailed(String str);

        void onStarted(String str, String str2);
    }

    private Hotspot() {
    }

    public static String getPassword() {
        return password;
    }

    public static String getSsid() {
        return ssid;
    }

    public static void setPassword(String str) {
        password = str;
    }

    public static void setReservation(WifiManager.LocalOnlyHotspotReservation localOnlyHotspotReservation) {
        reservation = localOnlyHotspotReservation;
    }

    public static void setSsid(String str) {
        ssid = str;
    }

    public static boolean on() {
        return reservation != null;
    }

    public static String ssid() {
        return ssid;
    }

    public static String password() {
        return password;
    }

    @SuppressLint("MissingPermission")
    public static void start(Context context, final Listener listener) {
        // A held reservation is reported back at once with the stored name and password, without
        // asking the system again.
        if (reservation != null) {
            listener.onStarted(ssid, password);
            return;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        // startLocalOnlyHotspot exists only from API 26; older phones and a missing WifiManager
        // fall through to the failure at the end.
        if (wifiManager != null && Build.VERSION.SDK_INT >= 26) {
            try {
                wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                    @Override // android.net.wifi.WifiManager.LocalOnlyHotspotCallback
                    public void onStarted(WifiManager.LocalOnlyHotspotReservation localOnlyHotspotReservation) {
                        Hotspot.setReservation(localOnlyHotspotReservation);
                        // From API 30 the details come from SoftApConfiguration; before that they
                        // come from WifiConfiguration, which may be null and then leaves both
                        // fields null.
                        if (Build.VERSION.SDK_INT >= 30) {
                            SoftApConfiguration softApConfiguration = localOnlyHotspotReservation.getSoftApConfiguration();
                            Hotspot.setSsid(softApConfiguration.getSsid());
                            Hotspot.setPassword(softApConfiguration.getPassphrase());
                        } else {
                            WifiConfiguration wifiConfiguration = localOnlyHotspotReservation.getWifiConfiguration();
                            Hotspot.setSsid(wifiConfiguration == null ? null : wifiConfiguration.SSID);
                            Hotspot.setPassword(wifiConfiguration == null ? null : wifiConfiguration.preSharedKey);
                        }
                        if (Hotspot.getSsid() != null) {
                            // Strips one leading and one trailing double quote, since
                            // WifiConfiguration SSIDs can come back quoted.
                            Hotspot.setSsid(Hotspot.getSsid().replaceAll("^\"|\"$", ""));
                        }
                        listener.onStarted(Hotspot.getSsid(), Hotspot.getPassword());
                    }

                    @Override // android.net.wifi.WifiManager.LocalOnlyHotspotCallback
                    public void onStopped() {
                        // The system ended the hotspot, so all three fields are cleared and on()
                        // turns false; the listener is not told.
                        Hotspot.setReservation(null);
                        Hotspot.setSsid(null);
                        Hotspot.setPassword(null);
                    }

                    @Override // android.net.wifi.WifiManager.LocalOnlyHotspotCallback
                    public void onFailed(int i) {
                        Hotspot.setReservation(null);
                        // Codes 4 and 3 get their own messages; any other code is passed to
                        // withCode with a generic prefix and suffix.
                        listener.onFailed(i == 4 ? "Hotspots are turned off on this phone" : i == 3 ? "Turn off the phone's own hotspot (or Wi‑Fi Direct) first, or use it instead" : JsFormat.RowLayoutHelper.withCode(i, "The phone couldn't start a hotspot (", ")"));
                    }
                }, new Handler(Looper.getMainLooper()));
                return;
            } catch (SecurityException e) {
                listener.onFailed("Allow nearby Wi‑Fi devices (or location) for SyncWave first");
                return;
            } catch (Exception e) {
                listener.onFailed(e.getMessage() == null ? "Couldn't start the hotspot" : e.getMessage());
                return;
            }
        }
        listener.onFailed("This phone can't start a hotspot from apps");
    }

    public static void stop() {
        // Any error from close is ignored and the fields are cleared regardless, so stop also
        // works when no hotspot is on.
        try {
            if (reservation != null) {
                reservation.close();
            }
        } catch (Exception e) {
        }
        reservation = null;
        ssid = null;
        password = null;
    }

    private static String esc(String str) {
        // Backslash-escapes backslash, semicolon, comma, colon and double quote, which have
        // special meaning in a WIFI: QR string; null becomes empty. Example: a;b becomes a\;b.
        if (str == null) {
            return "";
        }
        return str.replaceAll("([\\\\;,:\"])", "\\\\$1");
    }

    public static String wifiQr(String str, String str2) {
        // Passes the escaped name and password to joinParts, along with the ;; terminator.
        return JsFormat.RowLayoutHelper.joinParts(new StringBuilder("WIFI:T:WPA;S:").append(esc(str)).append(";P:"), esc(str2), ";;");
    }

    public static String permission() {
        // API 33 and later need NEARBY_WIFI_DEVICES for local hotspots; earlier versions need fine
        // location.
        return Build.VERSION.SDK_INT >= 33 ? "android.permission.NEARBY_WIFI_DEVICES" : "android.permission.ACCESS_FINE_LOCATION";
    }

    public static void openSettings(Context context) {
        // Tries the tether settings component, then the tether settings action, then the wireless
        // settings, stopping at the first that starts; if all fail nothing happens. NEW_TASK lets
        // a non-activity context start them.
        for (Intent intent : new Intent[]{new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings")), new Intent("android.settings.TETHER_SETTINGS"), new Intent("android.settings.WIRELESS_SETTINGS")}) {
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception e) {
            }
        }
    }
}
