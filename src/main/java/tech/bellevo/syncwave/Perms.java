package tech.bellevo.syncwave;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

// The runtime permissions the app asks for, with a label and a reason for each.
final class Perms {
    private Perms() { }

    public static boolean has(Context ctx, String perm) {
        return ActivityCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED;
    }

    // The permissions SyncWave asks for: { permission, label, reason }.
    public static List<String[]> list() {
        List<String[]> l = new ArrayList<>();
        // POST_NOTIFICATIONS exists only from API 33.
        if (Build.VERSION.SDK_INT >= 33)
            l.add(new String[]{ Manifest.permission.POST_NOTIFICATIONS,
                    "Notifications", "Lock-screen and notification controls" });
        l.add(new String[]{ Manifest.permission.RECORD_AUDIO,
                "Microphone", "Speaker calibration listens to each speaker's chirp" });
        l.add(new String[]{ MusicLibrary.permission(),
                "Music and audio", "Add songs from this phone's library" });
        l.add(new String[]{ Manifest.permission.CAMERA,
                "Camera", "Scan a room's QR code" });
        // The split Bluetooth permissions exist only from API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            l.add(new String[]{ Manifest.permission.BLUETOOTH_SCAN,
                    "Nearby devices: find", "See rooms nearby over Bluetooth" });
            l.add(new String[]{ Manifest.permission.BLUETOOTH_ADVERTISE,
                    "Nearby devices: announce", "Let nearby phones find your room over Bluetooth" });
        }
        if (Build.VERSION.SDK_INT >= 33) {
            l.add(new String[]{ Manifest.permission.NEARBY_WIFI_DEVICES,
                    "Nearby Wi\u2011Fi devices", "Start a hotspot for an offline room" });
        } else {
            // Before API 33, Bluetooth scanning and hotspots require location.
            l.add(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                    "Location",
                    "Android needs it to scan Bluetooth and start a hotspot (SyncWave never reads where you are)" });
        }
        return l;
    }

    // Whether the app is exempt from battery optimization.
    public static boolean batteryFree(Context ctx) {
        android.os.PowerManager pm = (android.os.PowerManager)
                ctx.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    // Asks to exempt the app from battery optimization: the system Settings app first,
    // then any handler, then the app info screen.
    public static void batteryRequest(Activity a) {
        Intent direct = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + a.getPackageName()));
        try {
            // Targeting the Settings package first; if no activity matches, the exception falls
            // through to any handler.
            a.startActivity(new Intent(direct).setPackage("com.android.settings"));
            return;
        } catch (Exception e) { /* fall through */ }
        try {
            a.startActivity(direct);
        } catch (Exception e2) {
            appSettings(a);            // generic app-info screen
        }
    }

    // Permissions still missing.
    public static List<String> missing(Context ctx) {
        List<String> m = new ArrayList<>();
        // The battery exemption is not a runtime permission, so it never appears here.
        for (String[] p : list()) if (!has(ctx, p[0])) m.add(p[0]);
        return m;
    }

    // "2 of 5 allowed"; the battery exemption counts as one.
    public static String summary(Context ctx) {
        // total starts at 1 for the battery exemption. With five list entries, total is 6.
        int total = 1, ok = batteryFree(ctx) ? 1 : 0;
        for (String[] p : list()) { total++; if (has(ctx, p[0])) ok++; }
        return ok + " of " + total + " allowed";
    }

    public static void appSettings(Activity a) {
        // Failure to open the screen is silently ignored.
        try {
            a.startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + a.getPackageName())));
        } catch (Exception ignored) { }
    }
}
