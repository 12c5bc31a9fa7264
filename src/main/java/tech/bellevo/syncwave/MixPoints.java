package tech.bellevo.syncwave;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * On the admin client, analyzes queued tracks and sends their mix points
 * (musicStart / musicEnd / first drop) to the room keyed by track id,
 * once per track per room.
 */
final class MixPoints {

    private static String roomFor;
    private static final Set<String> sent = new HashSet<>();

    private MixPoints() {}

    /** Sends points for queued tracks whose analysis is ready and starts analysis for the rest. */
    public static void tick(RoomSession session) {
        if (session == null || session.isClosed() || !session.isAdmin) return;
        // The sent set is per room; switching rooms clears it so points are sent again.
        if (!session.roomId.equals(roomFor)) {
            roomFor = session.roomId;
            sent.clear();
        }
        JSONArray queue = session.queue();
        if (queue == null) return;
        JSONArray points = new JSONArray();
        Set<String> pending = new HashSet<>();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            Track t = item == null ? null : Track.of(item.optJSONObject("track"));
            if (t == null || !t.isReady() || t.isYouTube()
                    || t.url == null || t.url.isEmpty()) continue;
            String key = String.valueOf(t.id);
            if (sent.contains(key)) continue;
            String url = session.api.abs(t.url);
            TrackAnalysis.Result r = TrackAnalysis.get(url);
            if (r == null) {
                // the result is picked up through get() on a later tick
                if (!TrackAnalysis.isBusy(url)) TrackAnalysis.load(url, MixPoints::onResult);
                continue;
            }
            try {
                double firstDrop = 0;
                if (r.drops != null) for (double drop : r.drops)
                    if (drop > r.musicStart + 8 && r.duration - drop > 45) { firstDrop = drop; break; }
                points.put(new JSONArray().put(t.id)
                        .put(round(r.musicStart)).put(round(r.musicEnd)).put(round(firstDrop)));
            } catch (Exception e) {
                // The track is not marked sent, so it is retried on the next tick.
                continue;
            }
            sent.add(key);
            pending.add(key);
        }
        if (points.length() > 0) {
            // A failed call unmarks these tracks, so they are sent again on a later tick.
            try {
                session.call("POST", session.path("/control"), new JSONObject().put("list", points).put("op", "points"),
                        d -> session.kick(), () -> sent.removeAll(pending));
            }
            catch (Exception ignored) { }
        }
    }

    /**
     * Two decimals, for example 12.3456 becomes 12.35.
     */
    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    /** Nothing to do when an analysis lands; the next tick reads it through get(). */
    static void onResult(String url, TrackAnalysis.Result result) { }
}
