package tech.bellevo.syncwave;

import java.util.ArrayList;
import java.util.List;

/** The equalizer's saved/serialised state plus the builder of its filter chain. */
public final class EqSettings {
    /** Band centre frequencies (Hz). */
    public static final int[] FREQS = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /** Built-in presets, gains in dB per band the same order as {@link #FREQS}. */
    public static final java.util.Map<String, double[]> PRESETS = new java.util.LinkedHashMap<>();
    static {
        // LinkedHashMap keeps this insertion order for anything that lists presets. Each array
        // needs exactly 10 gains, one per FREQS entry.
        PRESETS.put("Flat", new double[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        PRESETS.put("Bass boost", new double[]{7, 6, 4.5, 2, 0, 0, 0, 0, 0, 0});
        PRESETS.put("Bass + treble", new double[]{6, 5, 3, 0, -1, -1, 0, 2.5, 4.5, 5.5});
        PRESETS.put("Treble", new double[]{0, 0, 0, 0, 0, 0.5, 2, 4, 5.5, 6.5});
        PRESETS.put("Vocal", new double[]{-3, -2.5, -1, 1, 3.5, 4, 3, 1.5, 0, -1});
        PRESETS.put("Rock", new double[]{5, 4, 2.5, 0, -1.5, -1, 1, 3, 4, 4.5});
        PRESETS.put("Pop", new double[]{-1, 0, 2, 3.5, 4, 3, 1, 0, -0.5, -1});
        PRESETS.put("Dance", new double[]{6, 5, 2, 0, 0, -1.5, -1, 0, 3.5, 4});
        PRESETS.put("Jazz", new double[]{3.5, 2.5, 1, 2, -1.5, -1.5, 0, 1.5, 3, 3.5});
        PRESETS.put("Classical", new double[]{4, 3, 2, 1.5, -1, -1, 0, 2, 3, 3.5});
        PRESETS.put("Loudness", new double[]{6, 4, 0, 0, -2, 0, -1, -4, 5, 1});
        PRESETS.put("Small speaker", new double[]{-6, -4, 1, 3, 3, 2, 1, 1, 0, -1});
    }

    /** Switches for the band EQ, the tone shelves and the limiter. */
    public boolean on = false, tone = false, limit = false;
    /** Per-band gains (dB), same order as {@link #FREQS}. */
    public double[] gains = new double[10];
    /** Preamp in dB. */
    public double preamp = 0;
    /** Quick-fix bass/treble shelf gains (dB). */
    public double bass = 0, treble = 0;
    /** Balance: −1 = full left … 0 = centre … 1 = full right. Gains only — no delay. */
    public double balance = 0;
    /** Stereo width: 0 = mono … 1 = as recorded … 2 = extra wide (mid/side scale). */
    public double width = 1;
    /** The preset name last chosen. */
    public String preset = "Flat";

    /** Read an EQ from a JSON object; any gains past the tenth are ignored. */
    public static EqSettings fromJson(org.json.JSONObject o) {
        // Unlike load(), a missing preset reads as "Custom", and a gains array shorter than 10
        // still fills the first bands and leaves the rest at 0.
        EqSettings e = new EqSettings();
        e.on = o.optBoolean("on");
        e.tone = o.optBoolean("tone");
        e.limit = o.optBoolean("limit");
        e.preamp = o.optDouble("preamp", 0);
        e.bass = o.optDouble("bass", 0);
        e.treble = o.optDouble("treble", 0);
        e.preset = o.optString("preset", "Custom");
        e.balance = o.optDouble("balance", 0);
        e.width = o.optDouble("width", 1);
        org.json.JSONArray g = o.optJSONArray("gains");
        if (g != null) {
            for (int i = 0; i < Math.min(10, g.length()); i++) e.gains[i] = g.optDouble(i);
        }
        return e;
    }

    /** Read the saved EQ from preferences (defaults when nothing's saved). */
    public static EqSettings load(android.content.Context c) {
        EqSettings e = new EqSettings();
        try {
            // Nothing saved parses as "{}", so every field takes its default.
            org.json.JSONObject o = new org.json.JSONObject(tech.bellevo.syncwave.Prefs.get(c, "eq", "{}"));
            e.on = o.optBoolean("on");
            e.tone = o.optBoolean("tone");
            e.limit = o.optBoolean("limit");
            e.preamp = o.optDouble("preamp", 0);
            e.bass = o.optDouble("bass", 0);
            e.treble = o.optDouble("treble", 0);
            e.preset = o.optString("preset", "Flat");
            e.balance = o.optDouble("balance", 0);
            e.width = o.optDouble("width", 1);
            org.json.JSONArray g = o.optJSONArray("gains");
            // The gains are taken only when the array has exactly 10 entries. Otherwise every band
            // stays at 0 dB.
            if (g != null && g.length() == FREQS.length) {
                for (int i = 0; i < FREQS.length; i++) e.gains[i] = g.optDouble(i);
            }
        } catch (Exception ignored) {}
        return e;
    }

    /** Persist the EQ to preferences under key {@code eq}. */
    public void save(android.content.Context c) {
        try {
            org.json.JSONArray g = new org.json.JSONArray();
            for (double v : gains) g.put(v);
            // The keys must match those read in load() and fromJson().
            org.json.JSONObject o = new org.json.JSONObject().put("on", on).put("tone", tone).put("limit", limit)
                    .put("preamp", preamp).put("bass", bass).put("treble", treble)
                    .put("preset", preset).put("balance", balance).put("width", width).put("gains", g);
            tech.bellevo.syncwave.Prefs.put(c, "eq", o.toString());
        } catch (Exception ignored) {}
    }

    /** Serialise to the same fields as {@link #load}/{@link #save}. */
    public org.json.JSONObject toJson() {
        try {
            org.json.JSONArray g = new org.json.JSONArray();
            for (double v : gains) g.put(v);
            // If building fails, this returns an empty object, which fromJson reads as all
            // defaults.
            return new org.json.JSONObject().put("on", on).put("tone", tone).put("limit", limit).put("gains", g)
                    .put("preamp", preamp).put("bass", bass).put("treble", treble)
                    .put("preset", preset).put("balance", balance).put("width", width);
        } catch (Exception e) { return new org.json.JSONObject(); }
    }

    /** The user's own saved presets, name → 11 values (10 gains + preamp). */
    public static java.util.Map<String, double[]> userPresets(android.content.Context c) {
        // Insertion order follows the key order of the stored JSON object.
        java.util.Map<String, double[]> out = new java.util.LinkedHashMap<>();
        try {
            org.json.JSONObject o = new org.json.JSONObject(tech.bellevo.syncwave.Prefs.get(c, "eq.user", "{}"));
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) {
                String k = it.next();
                // A value that isn't an array throws and stops the loop. Presets read before it
                // are still returned.
                org.json.JSONArray a = o.getJSONArray(k);
                double[] v = new double[11];
                // A shorter array leaves the missing values at 0. Values past the eleventh are
                // ignored.
                for (int i = 0; i < Math.min(11, a.length()); i++) v[i] = a.optDouble(i);
                out.put(k, v);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Save the current curve under {@code name}. */
    public static void saveUserPreset(android.content.Context c, String name, EqSettings e) {
        try {
            org.json.JSONObject o = new org.json.JSONObject(tech.bellevo.syncwave.Prefs.get(c, "eq.user", "{}"));
            org.json.JSONArray a = new org.json.JSONArray();
            for (double v : e.gains) a.put(v);
            a.put(e.preamp);
            // Saving under an existing name replaces that preset. Index 10 holds the preamp.
            o.put(name, a);
            tech.bellevo.syncwave.Prefs.put(c, "eq.user", o.toString());
        } catch (Exception ignored) {}
    }

    /** Whether anything does anything — lets playback skip the chain when it's inaudible. */
    public boolean active() { return on || tone || limit || balance != 0 || width != 1; }

    /** A detached copy. */
    public EqSettings copy() {
        EqSettings c = new EqSettings();
        // gains is cloned, so editing the copy's bands leaves this object untouched.
        c.on = on; c.tone = tone; c.limit = limit; c.gains = gains.clone(); c.preamp = preamp;
        c.bass = bass; c.treble = treble; c.preset = preset;
        c.balance = balance; c.width = width;
        return c;
    }

    /** The response in dB (preamp when on, plus every band and shelf) at each of the given
     *  frequencies, evaluated at 48 kHz. */
    public double[] curve(double[] freqs) {
        // Computed at 48000 Hz only, whatever rate playback runs at.
        double[][] co = new Filters(this, 48000).coef;
        double[] out = new double[freqs.length];
        for (int i = 0; i < freqs.length; i++) {
            // The preamp counts only when the band EQ is on, matching Filters, which uses unity
            // gain otherwise.
            double db = on ? preamp : 0;
            for (double[] b : co) db += Biquad.responseDb(b, freqs[i], 48000);
            out[i] = db;
        }
        return out;
    }

    /** The coefficient set the playback engine runs — one per band, in chain order — computed
     *  for one sample rate. */
    public static final class Filters {
        /** The rate these coefficients are computed for. */
        final int rate;
        final double[][] coef;
        final boolean limit;
        final double preamp;
        final double gl, gr, side;
        /** The settings this set was built from — kept so {@link #at} can rebuild at another rate. */
        private final EqSettings src;
        public Filters(EqSettings e, int rate) {
            this.rate = rate;
            src = e.copy();
            List<double[]> bands = new ArrayList<double[]>();
            // A flat band is the PASS set.
            if (e.on) for (int i = 0; i < FREQS.length; i++) {
                // A zero-gain band still takes a slot as PASS. With both EQ and tone on, coef
                // always has 12 entries: the 10 bands, then bass, then treble.
                if (e.gains[i] == 0) { bands.add(PASS); continue; }
                // The lowest band is a low shelf, the highest a high shelf, and the eight between
                // are peaking filters with Q 1.41.
                if (i == 0) bands.add(Biquad.lowshelf(FREQS[i], e.gains[i], rate));
                else if (i == FREQS.length - 1) bands.add(Biquad.highshelf(FREQS[i], e.gains[i], rate));
                else bands.add(Biquad.peaking(FREQS[i], 1.41, e.gains[i], rate));
            }
            // Bass and treble tone shelves.
            if (e.tone) {
                // The tone shelves sit at fixed corners of 110 Hz and 9000 Hz, separate from the
                // band EQ.
                bands.add(e.bass == 0 ? PASS : Biquad.lowshelf(110, e.bass, rate));
                bands.add(e.treble == 0 ? PASS : Biquad.highshelf(9000, e.treble, rate));
            }
            this.coef = bands.toArray(new double[0][]);
            // Converts dB to linear gain: +6 dB gives about 1.995 and -6 dB about 0.501.
            this.preamp = e.on ? Math.pow(10, e.preamp / 20.0) : 1;
            this.limit = e.limit;
            // Balance as L/R gains, never past unity on the quiet channel.
            this.gl = e.balance > 0 ? 1 - e.balance : 1;
            this.gr = e.balance < 0 ? 1 + e.balance : 1;
            // Mid/side width.
            this.side = Math.max(0, Math.min(2, e.width));
        }
        /** The same settings computed for another rate. */
        public Filters at(int r) { return new Filters(src, r); }
    }

    /** The identity band — a direct passthrough. */
    static final double[] PASS = {1, 0, 0, 0, 0};

    /** Build the engine filter set for this state at 48 kHz. Null when inactive. */
    public Filters filters() {
        // Callers treat null as "skip the chain entirely".
        if (!active()) return null;
        return new Filters(this, 48000);
    }

    /** Net response in dB at {@code hz}, evaluated at 48 kHz. */
    public double response(double hz) {
        // Gives the same result as one point of curve(): 48 kHz, with the preamp added only when
        // on.
        EqSettings.Filters cfg = new EqSettings.Filters(this, 48000);
        double db = 0;
        for (double[] c : cfg.coef) db += Biquad.responseDb(c, hz, 48000);
        if (on) db += preamp;
        return db;
    }
}
