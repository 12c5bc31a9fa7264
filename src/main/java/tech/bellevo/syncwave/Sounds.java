package tech.bellevo.syncwave;

import org.json.JSONArray;
import org.json.JSONObject;

/** Plays room calibration chirps and identify sounds. */
final class Sounds {
    private Sounds() {}

    /** Schedules this device's calibration chirps: {@code reps} chirps in
     * consecutive slots, after those of the devices before it in {@code order}. */
    public static void calibration(RoomSession s, JSONObject cmd) {
        JSONArray order = cmd.optJSONArray("order");
        if (order == null) return;
        int pos = -1;
        // If the id appears more than once, the last match wins. If it is absent, pos stays -1.
        for (int i = 0; i < order.length(); i++) if (s.deviceId.equals(order.optString(i))) pos = i;
        // Every device but the sender gets told what the chirps are.
        boolean one = cmd.optBoolean("one", false);
        if (!s.deviceId.equals(cmd.optString("by"))) {
            s.toast(one ? (pos == 0 ? "A device is lining up with this speaker (a few chirps)"
                                    : "Lining up this device (a few chirps)")
                        : "Calibrating speakers, please keep quiet", false);
        }
        // Devices missing from the order still get the notice but schedule no chirps.
        if (pos < 0) return;
        int reps = cmd.optInt("reps", 3);
        double slot = cmd.optDouble("slot", 1200);
        double start = cmd.optDouble("start");
        for (int k = 0; k < reps; k++) {
            // Each device owns reps consecutive slots. For example, pos 1, reps 3, k 0 falls at
            // start + 3 * 1200 with the default slot.
            TimedSound.get().schedule(s, start + (pos * reps + k) * slot, chirp());
        }
    }

    private static short[] chirp;
    private static synchronized short[] chirp() {
        // Built lazily on first use. The synchronized modifier makes concurrent callers share one
        // buffer.
        if (chirp == null) chirp = Calib.chirpPcm(48000);
        return chirp;
    }

    /** Identify: plays this device's identify sound. */
    public static void identify(RoomSession s) {
        TimedSound.get().identify(s);
    }
}
