package tech.bellevo.syncwave;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** TV preferences (favourites, hidden channels, recently watched and more), kept in one JSON blob synced to the account. */
final class TvPrefs {
    static final String CATEGORY = "category";
    static final String COUNTRY = "country";
    static final String LANGUAGE = "language";
    private static final int RECENT_MAX = 30;
    /**
     * All debounced pushes are posted to the main thread, whichever thread called save.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Holds the one pending push. Each save replaces it, so only the last of several quick saves
     * actually uploads.
     */
    private static Runnable pushLater;

    private TvPrefs() {}

    // ── account sync ───────────────────────────────────────────────────────────────────────────
    //
    //   The whole prefs blob is the synced unit, stamped with [updatedAt]. Writes push too,
    //   debounced so rapid changes go out as one call.
    //

    /** Adopt the server snapshot if its [updatedAt] is newer and run [changed]; push ours if it is newer. */
    public static void pull(Context context, Runnable changed) {
        // When signed out this does nothing, and changed is not run.
        if (!Account.signedIn(context)) return;
        Account.pullPrefs(context, new Account.Done<JSONObject>() {
            @Override public void ok(JSONObject r) {
                long remote = r.optLong("updatedAt", 0);
                long local;
                // Reads under the class lock so that adopt cannot swap the blob while its stamp is
                // being read.
                synchronized (TvPrefs.class) { local = TvPrefs.get(context).optLong("updatedAt", 0); }
                // A missing stamp counts as 0. Equal stamps mean the copies are in step, so
                // nothing happens.
                if (remote > local) {
                    TvPrefs.adopt(context, r);
                    if (changed != null) changed.run();
                } else if (local > remote) {
                    push(context);
                }
            }
        });
    }

    /** Pushes the blob now, dropping a debounced push that is still waiting. */
    public static void syncNow(Context context) {
        if (pushLater != null) MAIN.removeCallbacks(pushLater);
        pushLater = null;
        push(context);
    }

    /** Uploads the prefs blob; adopts the server's copy if it reports a conflict. */
    public static void push(Context context) {
        if (!Account.signedIn(context)) return;
        JSONObject p;
        synchronized (TvPrefs.class) { p = get(context); }
        // A blob that has never been saved has no stamp, so it goes up stamped with the current
        // time.
        Account.pushPrefs(context, p, p.optLong("updatedAt", System.currentTimeMillis()), new Account.Done<JSONObject>() {
            @Override public void ok(JSONObject r) {
                // On conflict the server copy replaces ours through adopt. That writes the copy
                // locally without calling save, so it is not pushed back.
                if (r.optBoolean("conflict")) adopt(context, r);
            }
        });
    }

    /** Merge local + remote prefs, keeping the union, then save and push the result. */
    public static void mergeIntoAccount(Context context, Runnable changed) {
        // Unlike pull and push, this does not check whether the user is signed in first.
        Account.pullPrefs(context, new Account.Done<JSONObject>() {
            @Override public void ok(JSONObject remote) {
                JSONObject r = remote.optJSONObject("prefs");
                if (r != null) {
                    // Union of arrays + first-wins scalars.
                    synchronized (TvPrefs.class) {
                        JSONObject local = TvPrefs.get(context);
                        String[] keys = new String[]{"fav", "hidden", "recent"};
                        for (String k : keys) {
                            java.util.LinkedHashSet<String> merged = new java.util.LinkedHashSet<String>();
                            // Local entries are added first, so their order is kept and
                            // remote-only entries are appended after them. Duplicates are dropped:
                            // local [a,b] plus remote [b,c] gives [a,b,c].
                            for (JSONObject src : new JSONObject[]{ local, r }) {
                                JSONArray a = src.optJSONArray(k);
                                for (int i = 0; a != null && i < a.length(); i++) if (!"recent".equals(k) || merged.size() < RECENT_MAX) merged.add(a.optString(i));
                            }
                            try { local.put(k, new JSONArray(merged)); } catch (Exception ignored) {}
                        }
                        // The off map and the PIN are taken whole rather than merged. A local
                        // value always wins, so a local PIN is never replaced by the remote one.
                        if (!local.has("off") && r.has("off")) try { local.put("off", r.get("off")); } catch (Exception ignored) {}
                        if (!local.has("pin") && r.has("pin"))   try { local.put("pin", r.get("pin")); } catch (Exception ignored) {}
                    }
                }
                // save restamps updatedAt, so the merged blob is newer than both sides. This runs
                // even when the server sent no prefs.
                TvPrefs.save(context);
                // Pushes now instead of waiting for the 3 s debounced push that save has just
                // scheduled.
                TvPrefs.push(context);
                if (changed != null) changed.run();
            }
        });
    }

    public static boolean flag(Context context, String key, boolean dflt) {
        return TvPrefs.get(context).optBoolean(key, dflt);
    }

    /** Persist (and sync) a boolean setting. */
    public static void setFlag(Context context, String key, boolean value) {
        try { TvPrefs.get(context).put(key, value); } catch (Exception ignored) {}
        save(context);
    }

    // ── parental PIN ───────────────────────────────────────────────────────────────────────────
    //
    //   Stored hashed in the prefs blob.
    //

    public static boolean hasPin(Context context) {
        return !TvPrefs.get(context).optString("pin", "").isEmpty();
    }

    /** Set or clear the PIN. Passing an empty string clears it. */
    public static void setPin(Context context, String pin) {
        // A null or empty PIN stores "", which hasPin treats as having no PIN.
        try { TvPrefs.get(context).put("pin", pin == null || pin.isEmpty() ? "" : hash(pin)); } catch (Exception ignored) {}
        save(context);
    }

    public static boolean pinMatches(Context context, String pin) {
        // With no PIN set, nothing matches, not even an empty string.
        if (!hasPin(context)) return false;
        return hash(pin).equals(TvPrefs.get(context).optString("pin"));
    }

    /** SHA-256 hex of the prefixed PIN; falls back to the PIN itself if hashing fails. */
    private static String hash(String pin) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Stored PINs are hashes of this exact prefix plus the PIN. Changing the prefix makes
            // every saved PIN stop matching.
            byte[] b = md.digest(("syncwave-pin:" + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters.
            for (byte x : b) out.append(String.format("%02x", x));
            return out.toString();
        } catch (Exception e) { return pin; }
    }

    /** Channels (by public id) the viewer chose to hide from the guide. */
    public static Set<String> hidden(Context context) { return set(context, "hidden"); }

    public static void setHidden(Context context, String channelId, boolean hide) {
        Set<String> hidden = hidden(context);
        // hidden() returns a fresh copy, so the change is kept only through putSet.
        if (hide) hidden.add(channelId); else hidden.remove(channelId);
        putSet(context, "hidden", hidden);
    }

    public static void setHiddenAll(Context context, Set<String> ids) {
        // Replaces the whole hidden list rather than adding to it.
        putSet(context, "hidden", ids);
    }

    /** Values turned off, per country. Stored as {@code country code -> [value, ...]}. */
    public static Set<String> off(Context context, String country) {
        Set<String> off = new LinkedHashSet<String>();
        JSONObject all = TvPrefs.get(context).optJSONObject("off");
        // If there is no off map, or no entry for this country, the result is an empty set.
        JSONArray array = all == null ? null : all.optJSONArray(country);
        for (int i = 0; array != null && i < array.length(); i++) off.add(array.optString(i));
        return off;
    }

    public static void setOff(Context context, String country, Set<String> off) {
        try {
            JSONObject all = TvPrefs.get(context).optJSONObject("off");
            // The new map is attached to the blob before it is filled, so the country entry ends
            // up in the stored blob.
            if (all == null) { all = new JSONObject(); TvPrefs.get(context).put("off", all); }
            all.put(country, new JSONArray(off));
        } catch (Exception ignored) {}
        TvPrefs.save(context);
    }

    /** Favourite channels (by public id), in no particular order. */
    public static Set<String> favorites(Context context) { return set(context, "fav"); }

    /** Your default landing country: the saved choice, else the account's country, else the device's. */
    public static String home(Context context) {
        // An empty saved value means none was chosen, so setHome with null or "" falls back to
        // inferring the country.
        String iso = TvPrefs.get(context).optString("home", "");
        if (!iso.isEmpty()) return iso;
        // Try to infer from the signed-in account.
        String fromAccount = Account.user(context).optString("country", "");
        // Only a two-letter value is used. Locale.ROOT keeps the upper-casing the same whatever
        // the device locale is.
        if (fromAccount.length() == 2) return fromAccount.toUpperCase(java.util.Locale.ROOT);
        return deviceCountry(context);
    }

    /** Set (or clear) the default landing country. Synced to the account like favorites/hidden. */
    public static void setHome(Context context, String iso) {
        try { TvPrefs.get(context).put("home", iso == null ? "" : iso); } catch (Exception ignored) {}
        save(context);
    }

    /**
     * Best-guess ISO-3166 alpha-2 country for this device, used when no home country is set.
     *
     * Consults the SIM first, then the network, then the OS locale; empty if none gives a two-letter code.
     */
    public static String deviceCountry(Context context) {
        // Telephony lookups can throw or be unavailable. Any failure falls through to the OS
        // locale.
        try {
            android.telephony.TelephonyManager tm =
                    (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                for (String raw : new String[]{ tm.getSimCountryIso(), tm.getNetworkCountryIso() }) {
                    if (raw != null && raw.length() == 2) return norm(raw);
                }
            }
        } catch (Exception ignored) {}
        // A locale country can be empty or a three-digit region code. The length check skips both.
        String locale = Locale.getDefault().getCountry();
        if (locale != null && locale.length() == 2) return norm(locale);
        return "";
    }

    private static String norm(String iso) {
        iso = iso.toUpperCase(Locale.ROOT);
        if ("UK".equals(iso)) return "GB";                 // GB is the ISO code; UK is not.
        return iso;
    }

    /** Toggle a favourite; returns whether it is now a favourite. */
    public static boolean toggleFavorite(Context context, String channelId) {
        Set<String> favs = favorites(context);
        boolean wasFav = favs.contains(channelId);
        if (wasFav) favs.remove(channelId); else favs.add(channelId);
        putSet(context, "fav", favs);
        return !wasFav;
    }

    /** Channels to be notified about when they are back. */
    public static Set<String> notifyWhenBack(Context context) { return set(context, "notify"); }

    /** Add or drop a channel from the notify-when-back list. */
    public static void setNotifyWhenBack(Context context, String channelId, boolean on) {
        Set<String> list = set(context, "notify");
        if (on) list.add(channelId); else list.remove(channelId);
        putSet(context, "notify", list);
    }

    /** Channel ids you last watched, most recent first (a rolling "Recently watched" row). */
    public static List<String> recent(Context context) {
        // Array order is recency order, and set() reads it in order, so index 0 is the most
        // recently watched.
        return new ArrayList<String>(set(context, "recent"));   // LinkedHashSet preserves most-recent-first
    }

    /** Remember that you just tuned in, keeping only the most recent channels. */
    public static void watched(Context context, String channelId) {
        List<String> recent = recent(context);
        recent.remove(channelId);
        // Removing the id first stops duplicates, so a rewatched channel moves to the front.
        // Entries past RECENT_MAX are then cut from the tail: with 30 stored, adding a new id
        // drops the oldest.
        recent.add(0, channelId);
        while (recent.size() > RECENT_MAX) recent.remove(recent.size() - 1);
        putSet(context, "recent", new LinkedHashSet<String>(recent));
    }

    private static Set<String> set(Context context, String key) {
        Set<String> out = new LinkedHashSet<String>();
        JSONArray array = TvPrefs.get(context).optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.optString(i));
        return out;
    }

    private static void putSet(Context context, String key, Set<String> values) {
        try { TvPrefs.get(context).put(key, new JSONArray(values)); } catch (Exception ignored) {}
        save(context);
    }

    /**
     * Loads the blob once, then returns the same mutable object every time. Callers change it in
     * place and then call save.
     */
    private static synchronized JSONObject get(Context context) {
        if (mem == null) {
            // Stored JSON that cannot be parsed starts the blob empty instead of failing.
            try { mem = new JSONObject(Prefs.get(context, "tv.prefs", "{}")); }
            catch (Exception e) { mem = new JSONObject(); }
            // Migrate the legacy favourites key on first load so its data survives.
            if (!mem.has("fav")) {
                try {
                    // Runs on each first load of a process until a fav key exists. The old tv.fav
                    // value is left where it is.
                    JSONArray olds = new JSONArray(Prefs.get(context, "tv.fav", "[]"));
                    mem.put("fav", olds);
                } catch (Exception ignored) {}
            }
        }
        return mem;
    }
    /**
     * adopt replaces this object, so do not keep a reference to it across calls.
     */
    private static JSONObject mem;

    private static synchronized void save(Context context) {
        // Every local write restamps the blob. This is what makes pull see local as newer and push
        // it.
        try { TvPrefs.get(context).put("updatedAt", System.currentTimeMillis()); }
        catch (Exception e) {}
        Prefs.put(context, "tv.prefs", get(context).toString());
        // Debounced push: rapid writes collapse into one network call after 3 s of quiet.
        final Context app = context.getApplicationContext();
        // Cancelling the pending push means a burst of saves ends in one upload, 3 s after the
        // last one.
        if (pushLater != null) MAIN.removeCallbacks(pushLater);
        // The application context is captured so the delayed push does not hold on to an activity.
        pushLater = () -> push(app);
        MAIN.postDelayed(pushLater, 3000);
    }

    /** Adopt the {@code prefs} of a server snapshot, stamped with its [updatedAt], and store it locally. */
    private static void adopt(Context context, JSONObject snapshot) {
        JSONObject r = snapshot.optJSONObject("prefs");
        if (r != null) {
            synchronized (TvPrefs.class) {
                mem = r;
                // Keeps the server's stamp, so the next pull sees equal stamps and neither adopts
                // nor pushes.
                try { mem.put("updatedAt", snapshot.optLong("updatedAt", System.currentTimeMillis())); } catch (Exception ignored) {}
                Prefs.put(context, "tv.prefs", mem.toString());
            }
        }
    }
}
