/*
 * Static helpers that turn timestamps, decibel and millisecond values, counts and channel-role
 * names into short display strings; the role lookups share one index into three parallel arrays.
 */
package tech.bellevo.syncwave;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

final class RoomUi {
    private RoomUi() {}

    /**
     * Takes epoch milliseconds; zero or negative means unknown and yields an empty string. A
     * future time gives negative seconds and shows "just now". Rounding makes 150 minutes read "3
     * h ago".
     */
    public static String ago(long then) {
        if (then <= 0) return "";
        double s = (System.currentTimeMillis() - then) / 1000.0;
        if (s < 90) return "just now";
        if (s < 3600) return Math.round(s / 60) + " min ago";
        if (s < 86400) return Math.round(s / 3600) + " h ago";
        if (s < 86400 * 14) return Math.round(s / 86400) + " d ago";
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(then));
    }

    public static String createdAgo(long then) {
        String a = ago(then);
        return a.isEmpty() ? "" : "Created " + a;
    }

    public static String db(double v) {
        // Rounds to one decimal first, so 0.04 becomes 0 and gets no plus sign, while 2.96 prints
        // as "+3".
        double r = Math.round(v * 10) / 10.0;
        return (r > 0 ? "+" : "") + num(r);
    }

    public static String ms(double v) {
        // Negatives get a true minus sign, and only magnitudes below 10 keep a decimal: -3.24
        // gives "−3.2", 12.6 gives "+13".
        return (v >= 0 ? "+" : "\u2212")
                + String.format(Locale.US, Math.abs(v) < 10 ? "%.1f" : "%.0f", Math.abs(v));
    }

    public static String num(double v) {
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%.1f", v);
    }

    public static String plural(int n, String one, String many) {
        return n + " " + (n == 1 ? one : many);
    }

    /**
     * Parallel arrays: index i in ROLES, LABELS and SHORT describes the same channel, so entries
     * must be added or reordered in all three together.
     */
    static final String[] ROLES = {"stereo", "mono", "left", "right", "center", "lfe",
            "surround-left", "surround-right", "rear-left", "rear-right"};
    static final String[] LABELS = {"Stereo (full mix)", "Mono (mixed down)", "Front left", "Front right", "Center",
            "Subwoofer (LFE)", "Surround left", "Surround right", "Rear left", "Rear right"};
    static final String[] SHORT = {"ST", "M", "L", "R", "C", "LFE", "SL", "SR", "RL", "RR"};

    // Unknown roles fall back to the first entry (stereo).
    public static int roleIndex(String role) {
        // A null role matches nothing, so it also maps to stereo.
        for (int i = 0; i < ROLES.length; i++) if (ROLES[i].equals(role)) return i;
        return 0;
    }

    public static String roleLabel(String role) { return LABELS[roleIndex(role)]; }

    public static String roleShort(String role) { return SHORT[roleIndex(role)]; }
}
