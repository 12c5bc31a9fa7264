package tech.bellevo.syncwave;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reconciles what's on this phone against the store.
 *
 * <p>The store's skins and sample packs are re-fetched (at most every five
 * minutes). Items the store lists as removed are deleted from this phone
 * unless they were paid for or bought here; bought items stay. What happened
 * is banked in {@link Prefs} and shown once in a "Store update" dialog.
 */
final class StoreSync {

    private StoreSync() {
    }

    private static final String NOTICE = "store.notice";

    /** Marks an item bought on this phone so it stays if the store later drops it. */
    public static void markBought(Context ctx, String kind, String id) {
        Prefs.putBool(ctx, "store.bought." + kind + "." + id, true);
    }

    /** Remember every bought id currently on the store (the server sets "owned"). */
    private static void rememberBought(Context ctx, JSONArray all, String kind) {
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            // Only items both paid and owned are marked as bought.
            if (o == null || !o.optBoolean("paid") || !o.optBoolean("owned")) continue;
            markBought(ctx, kind, SampleLibrary.safe(o.optString("id")));
        }
    }

    /** Whether an item was paid for or remembered as bought on this phone. */
    private static boolean bought(Context ctx, JSONObject removedItem, String kind, String id) {
        return removedItem.optBoolean("paid") || Prefs.getBool(ctx, "store.bought." + kind + "." + id, false);
    }

    /** Reports each kept item only once. */
    private static void keptOnce(Context ctx, String kind, String id, String name, List<String> kept) {
        // The flag is never cleared here, so an item is reported as kept once per phone, not once
        // per check.
        String key = "store.kept." + kind + "." + id;
        if (Prefs.getBool(ctx, key, false)) return;
        Prefs.putBool(ctx, key, true);
        kept.add(name);
    }

    /**
     * Shared by all callers in the process; 0 means no check has started yet.
     */
    private static long lastCheck;
    private static final long EVERY_MS = 5 * 60_000L;

    /** Refreshes the store from the server and reconciles the device. Throttled + off-thread. */
    public static void check(Activity activity, Runnable withCustom) {
        // Banked notices are shown even when the fetch itself is throttled.
        showNotice(activity);
        long now = SystemClock.elapsedRealtime();
        if (lastCheck != 0 && now - lastCheck < EVERY_MS) {
            return;
        }
        lastCheck = now;
        Context app = activity.getApplicationContext();
        // The network fetch runs off the UI thread; the activity is kept only to post results
        // back.
        new Thread(() -> fetchBody(app, activity, withCustom), "sw-store-sync").start();
    }

    static void fetchBody(Context app, Activity activity, Runnable withCustom) {
        try {
            Api api = SampleLibrary.api(app);
            JSONObject skins = api.get("/skins");
            JSONObject packs = api.get("/samples");
            // Reconciling touches the UI and the live sampler, so it runs on the UI thread.
            activity.runOnUiThread(() -> apply(activity, skins, packs, withCustom));
        } catch (Exception offline) {
            // Clearing the stamp lets the next check() retry at once.
            lastCheck = 0;               // offline: try again next visit, not 5 min from now
        }
    }

    static void apply(Activity activity, JSONObject skinsData, JSONObject samplesData, Runnable withCustom) {
        Context app = activity.getApplicationContext();
        DjSampler.ensure(app);
        // Captured before any deletion so a removed selected skin can be detected afterwards.
        String selectedSkin = DjSkin.currentId(app);

        ArrayList<String> removedNames = new ArrayList<>();
        ArrayList<String> keptNames = new ArrayList<>();

        // Remember every bought id so it survives a later server forget.
        rememberBought(app, skinsData.optJSONArray("skins"), "skin");
        rememberBought(app, samplesData.optJSONArray("packs"), "pack");

        // ---- skins ----
        JSONArray removedSkins = skinsData.optJSONArray("removed");
        for (int i = 0; removedSkins != null && i < removedSkins.length(); i++) {
            JSONObject r = removedSkins.optJSONObject(i);
            if (r == null) continue;
            String id = SampleLibrary.safe(r.optString("id"));
            // Maps the store id to the local skin id; without a mapping the skin was never
            // installed from the store.
            String sid = Prefs.get(app, "store.skin." + id, null);
            if (sid == null || !DjSkin.deletable(app, sid)) continue; // only installed, deletable skins
            String name = DjSkin.name(app, sid);            // captured BEFORE it disappears
            // Kept if paid for or bought on this phone; otherwise deleted.
            if (bought(app, r, "skin", id)) keptOnce(app, "skin", id, name, keptNames);
            else { DjSkin.delete(app, sid); removedNames.add(name); }
        }

        // ---- sample packs ----
        JSONArray removedPacks = samplesData.optJSONArray("removed");
        boolean packsChanged = false;
        for (int i = 0; removedPacks != null && i < removedPacks.length(); i++) {
            JSONObject r = removedPacks.optJSONObject(i);
            if (r == null) continue;
            String id = SampleLibrary.safe(r.optString("id"));
            DjSampler.CustomPack cp = DjSampler.serverPack(id);
            if (cp == null) continue;                          // not a downloaded store pack
            if (bought(app, r, "pack", id)) keptOnce(app, "pack", id, cp.name, keptNames);
            else { removedNames.add(cp.name); DjSampler.deletePack(app, cp); packsChanged = true; }
        }
        if (packsChanged) {
            // Reloaded once after all deletions, not per pack.
            DjSampler.reloadCustoms(app);   // drop the deleted pack from the live sampler
        }

        // Bank one notice line for removed items and one for kept ones.
        StringBuilder lines = new StringBuilder(Prefs.get(app, NOTICE, ""));
        if (!removedNames.isEmpty()) {
            line(lines, join(removedNames) + (removedNames.size() == 1 ? " was" : " were")
                      + " removed from the store, so " + (removedNames.size() == 1 ? "it's" : "they're")
                      + " no longer on this phone.");
        }
        if (!keptNames.isEmpty()) {
            line(lines, join(keptNames) + (keptNames.size() == 1 ? " was" : " were")
                      + " removed from the store, but you bought " + (keptNames.size() == 1 ? "it, so it stays" : "them, so they stay")
                      + " on this phone.");
        }
        // Banked before the activity checks, so an activity closing meanwhile does not lose the
        // notice.
        Prefs.put(app, NOTICE, lines.toString());
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;                 // banked for the next render instead
        }
        // The selected skin changed: recreate the host so it is re-themed.
        if (!selectedSkin.equals(DjSkin.currentId(app))) {
            // Recreate and return; the notice stays banked for the next showNotice call.
            activity.recreate();
            return;
        }
        showNotice(activity);
        // The open screen is rebuilt only when something was actually deleted.
        if (!removedNames.isEmpty() && withCustom != null) {
            withCustom.run();       // rebuild the open screen
        }
    }

    private static void line(StringBuilder lines, String text) {
        if (lines.length() > 0) {
            lines.append("\n\n");
        }
        lines.append(text);
    }

    private static String join(List<String> names) {
        return TextUtils.join(", ", names);
    }

    /** Shows the banked notices once, then clears the bank. */
    private static void showNotice(Activity activity) {
        String notice = Prefs.get(activity, NOTICE, "");
        if (notice.isEmpty() || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Cleared before showing so the same notice cannot appear twice.
        Prefs.put(activity, NOTICE, "");
        new SwDialog(activity)
                .setTitle("Store update")
                .setMessage(notice)
                .setPositiveButton("OK", null)
                .show();
    }
}
