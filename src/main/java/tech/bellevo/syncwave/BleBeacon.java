package tech.bellevo.syncwave;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Encode/decode the SyncWave BLE discovery beacon + a name reply. */
final class BleBeacon {
    /**
     * Manufacturer id that both advert parts are written under; the scan filter and mfrParts match
     * on it too.
     */
    private static final int MFR = 0xFFFF;
    /**
     * Written to byte 2 of the beacon; decode does not check it.
     */
    private static final byte VER = 1;

    private BleBeacon() {}

    /** Decoded discovery record, with the room-code server reconstructed relative to a LAN base. */
    public static final class Found {
        final String code, name, server; final boolean offline; final int rssi;
        public Found(String code, String name, String server, boolean offline, int rssi) {
            this.code = code; this.name = name; this.server = server; this.offline = offline; this.rssi = rssi;
        }
    }

    public interface OnFound { void found(Found f); }

    /** The powered-on adapter, or null. */
    private static BluetoothAdapter adapter(Context c) {
        // Any failure looking up the adapter, or a switched-off radio, gives null so callers give
        // up quietly.
        try {
            BluetoothManager m = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter a = m == null ? null : m.getAdapter();
            return a != null && a.isEnabled() ? a : null;
        } catch (Exception e) { return null; }
    }

    /** True if there is a Bluetooth adapter and its radio is on. */
    public static boolean available(Context c) {
        return adapter(c) != null;
    }

    public static String[] permissions(boolean advertise) {
        if (Build.VERSION.SDK_INT >= 31) { // Android 12+: modern runtime perms
            return advertise ? new String[]{ Manifest.permission.BLUETOOTH_ADVERTISE }
                             : new String[]{ Manifest.permission.BLUETOOTH_SCAN };
        }
        // ≤ Android 11: advertising is no-permission; scanning is gated by location.
        return advertise ? new String[0] : new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
    }
    /**
     * On Android 11 and older advertising needs no permission, so the empty list makes this true.
     */
    public static boolean granted(Context c, boolean advertise) {
        for (String p : permissions(advertise))
            if (androidx.core.content.ContextCompat.checkSelfPermission(c, p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /** Pack the LAN-join URI into a manufacturer payload. {@code server} is {@code http://IP:PORT/} or
     *  {@code https://host}. {@code offline}=true (LAN/serverless) needs no internet. Null if not a
     *  room-code server or the code is too long. */
    public static byte[] encode(String code, String server) {
        // The code fills bytes 10..15, so at most six characters fit; shorter codes are
        // NUL-padded.
        if (code == null || code.length() > 6) return null;
        byte[] ip = new byte[4]; int port = 0; boolean offline, cloud = false;
        // Only a literal IPv4 address with an explicit port and trailing slash matches; anything
        // else must be https or is rejected.
        Matcher m = Pattern.compile("^http://(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+):(\\d+)/$")
                .matcher(server == null ? "" : server);
        if (m.find()) {
            for (int i = 0; i < 4; i++) ip[i] = (byte) Integer.parseInt(m.group(i + 1));
            port = Integer.parseInt(m.group(5)); offline = LocalHub.isHubPort(port);
        } else if (server != null && server.startsWith("https://")) {
            offline = false; cloud = true; // the real cloud — can't be reached over a LAN, so mark it
        } else {
            return null;
        }
        // Layout: 0-1 "SW", 2 version, 3 flags (0x02 cloud, 0x01 offline), 4-7 IPv4, 8-9 port
        // big-endian, 10-15 code.
        byte[] b = new byte[16];
        b[0] = 'S'; b[1] = 'W'; b[2] = VER; b[3] = (byte) (cloud ? 0x02 : offline ? 0x01 : 0x00);
        System.arraycopy(ip, 0, b, 4, 4);
        // Port 8080 is stored as 0x1F 0x90.
        b[8] = (byte) (port >> 8); b[9] = (byte) port;
        byte[] cc = code.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(cc, 0, b, 10, cc.length); // remaining bytes stay 0 (NUL-padded code)
        return b;
    }

    /** Every manufacturer-data part the SyncWave id appeared under, in order. The discoverable
     *  advert packs this as two 0xFFFF parts (beacon payload, then name payload). */
    public static java.util.List<byte[]> mfrParts(byte[] scanRecord) {
        java.util.List<byte[]> parts = new java.util.ArrayList<>();
        if (scanRecord == null) return parts;
        // A scan record is a run of length-prefixed structures; the length byte counts the type
        // byte plus its data.
        for (int i = 0; i < scanRecord.length; ) {
            int len = scanRecord[i] & 0xFF;
            // A zero length ends the meaningful data, and a structure running past the end stops
            // parsing; parts found before it are kept.
            if (len == 0 || i + len > scanRecord.length - 1) break;
            // Type 0xFF is manufacturer data; len >= 3 guarantees the two id bytes exist.
            if ((scanRecord[i + 1] & 0xFF) == 0xFF && len >= 3) {
                // The company id is little-endian.
                int id = (scanRecord[i + 2] & 0xFF) | ((scanRecord[i + 3] & 0xFF) << 8);
                // Dropping the type and id bytes leaves the payload that starts with "SW" or "SN".
                if (id == MFR) { byte[] d = new byte[len - 3]; System.arraycopy(scanRecord, i + 4, d, 0, len - 3); parts.add(d); }
            }
            i += len + 1;
        }
        return parts;
    }

    /** Low-latency active scanning for nearby SyncWave hosts. */
    public static final class Scanner {
        private final Context ctx;
        private BluetoothLeScanner sc;
        private ScanCallback cb;
        public Scanner(Context c) { ctx = c.getApplicationContext(); }

        @SuppressLint("MissingPermission")
        public boolean start(OnFound listener) {
            // Stopping first keeps only one scan callback registered when start is called again.
            stop();
            if (!granted(ctx, false)) return false;
            BluetoothAdapter a = adapter(ctx);
            if (a == null) return false;
            try {
                sc = a.getBluetoothLeScanner();
                if (sc == null) return false;
                // Read once per start, so a changed server setting applies only after the next
                // start.
                final String base = Prefs.server(ctx); // server used for beacons that point at the internet backend
                cb = new ScanCallback() {
                    private void handle(ScanResult r) {
                        android.bluetooth.le.ScanRecord rec = r.getScanRecord();
                        if (rec == null) return;
                        // The advert carries the beacon (0x53 0x57) + the host's name (0x53 0x4E) as two
                        // manufacturer-data parts; pick them apart and combine.
                        byte[] beacon = null, name = null;
                        for (byte[] d : mfrParts(rec.getBytes())) {
                            // The last part with each tag wins; with no "SW" part decode returns
                            // null, and with no "SN" part the name falls back.
                            if (d.length >= 2 && d[0] == 'S' && d[1] == 'W') beacon = d;
                            else if (d.length >= 2 && d[0] == 'S' && d[1] == 'N') name = d;
                        }
                        Found f = decode(beacon, name, base, r.getRssi());
                        if (f != null) listener.found(f);
                    }
                    @Override public void onScanResult(int t, ScanResult r) { handle(r); }
                    @Override public void onBatchScanResults(java.util.List<ScanResult> rs) { for (ScanResult r : rs) handle(r); }
                };
                ScanSettings ss = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // Hardware-filter to our manufacturer id + its first data byte.
                java.util.List<ScanFilter> filters = Collections.singletonList(
                        new ScanFilter.Builder().setManufacturerData(MFR, new byte[]{ 'S' }, new byte[]{ (byte) 0xFF }).build());
                sc.startScan(filters, ss, cb);
                return true;
            } catch (Exception e) { sc = null; cb = null; return false; }
        }

        @SuppressLint("MissingPermission")
        public void stop() {
            // stopScan is skipped without permission, but the references are dropped either way so
            // the next start begins fresh.
            try { if (sc != null && cb != null && granted(ctx, false)) sc.stopScan(cb); } catch (Exception e) { /* ignore */ }
            sc = null; cb = null;
        }
    }

    /** The host's discoverable advert: the beacon (code/server) plus a room name. */
    public static final class Advertiser {
        private final Context ctx;
        private BluetoothLeAdvertiser adv;
        private String key; // last advertised payload, to avoid restarting an identical session
        public Advertiser(Context c) { ctx = c.getApplicationContext(); }

        private final AdvertiseCallback cb = new AdvertiseCallback() {
            // Clearing the key makes the next update with the same values try again instead of
            // returning early.
            @Override public void onStartFailure(int errorCode) { key = null; }
        };

        @SuppressLint("MissingPermission")
        public void stop() {
            try { if (adv != null && granted(ctx, true)) adv.stopAdvertising(cb); } catch (Exception e) { /* ignore */ }
            adv = null; key = null;
        }

        /** Start/refresh advertising for the current host state, or stop if {@code share} is false or
         *  no room code is set. The payload doubles as the re-arm key. */
        @SuppressLint("MissingPermission")
        public void update(boolean share, String code, String roomName, String server) {
            // The key covers every advertised value and is null when not sharing. A null code
            // still gives a key, but encode then returns null and nothing is advertised.
            String k = share ? code + "|" + roomName + "|" + server : null;
            if (k != null && k.equals(key)) return; // already advertising exactly this
            // The previous advert always ends before a new one starts, and also when sharing is
            // switched off.
            stop();
            if (k == null || !granted(ctx, true)) return;
            BluetoothAdapter a = adapter(ctx);
            if (a == null) return;
            try {
                adv = a.getBluetoothLeAdvertiser();
                if (adv == null) return;
                byte[] beacon = encode(code, server);
                if (beacon == null) return;
                // The 31-byte legacy ADV is too small for code+ip+port+name, so split into two
                // manufacturer-data parts: the beacon (advert) and the room name (scan response). The build
                // sets NO service UUID or TX power, which guarantees the fit.
                byte[] nb = roomName == null ? new byte[0] : roomName.getBytes(StandardCharsets.UTF_8);
                // The name is capped at 23 bytes, so the scan-response part is 29 of its 31 bytes
                // (length, type, two id bytes, "SN", name).
                int n = Math.min(nb.length, 23);
                while (n > 0 && n < nb.length && (nb[n] & 0xC0) == 0x80) n--; // don't split a UTF-8 char
                byte[] nameRec = new byte[2 + n];
                nameRec[0] = 'S'; nameRec[1] = 'N'; System.arraycopy(nb, 0, nameRec, 2, n);
                AdvertiseSettings as = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                        .setConnectable(false).build();
                AdvertiseData data = new AdvertiseData.Builder()
                        .setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
                        .addManufacturerData(MFR, beacon).build();
                AdvertiseData scan = new AdvertiseData.Builder()
                        .setIncludeDeviceName(false).setIncludeTxPowerLevel(false)
                        .addManufacturerData(MFR, nameRec).build();
                adv.startAdvertising(as, data, scan, cb);
                // Set once startAdvertising returns; a later asynchronous onStartFailure clears it
                // again.
                key = k;
            } catch (Exception e) { key = null; }
        }
    }

    /** Decode the two optional manufacturer-data parts (beacon + room name) plus the LAN base. */
    public static Found decode(byte[] b, byte[] nameRec, String lanBase, int rssi) {
        // Anything shorter than the full 16-byte layout is ignored.
        if (b == null || b.length < 16 || b[0] != 'S' || b[1] != 'W') return null;
        int flags = b[3];
        // trim strips the NUL padding at the ends (it removes chars up to space); replace drops
        // any left inside, so "AB12\0\0" gives "AB12".
        String code = new String(b, 10, 6, StandardCharsets.US_ASCII).trim().replace("\0", "");
        if (code.isEmpty()) return null;
        String server;
        if ((flags & 0x02) != 0) {
            // Cloud beacons carry no usable address, so the scanning phone's own server setting is
            // used; it can be null.
            server = lanBase; // the real internet backend: join via the phone's own server config
        } else {
            // Masking with 0xFF keeps octets above 127 positive.
            String ip = (b[4] & 0xFF) + "." + (b[5] & 0xFF) + "." + (b[6] & 0xFF) + "." + (b[7] & 0xFF);
            int port = ((b[8] & 0xFF) << 8) | (b[9] & 0xFF);
            server = "http://" + ip + ":" + port + "/";
        }
        // Without a valid name part the room is shown as "Room " plus its code.
        String name = (nameRec != null && nameRec.length > 2 && nameRec[0] == 'S' && nameRec[1] == 'N')
                ? new String(nameRec, 2, nameRec.length - 2, StandardCharsets.UTF_8)
                : "Room " + code;
        return new Found(code, name, server, (flags & 0x01) != 0, rssi);
    }
}
