/*
 * Keeps a room playing by uploading a random song from the music library to the end of the queue
 * when the current track nears its effective end and nothing follows it. tick runs the checks and
 * decides whether to mark the item as ending, start the next queued entry or call fill. fill hands
 * the upload to the session's background runner, which reaches runFill; runFill then posts
 * onFilled to the main thread to clear busy and, when asked, play the new item. All state is
 * static and shared across calls: busy, filledAfter, endingItem and the played set.
 */
package tech.bellevo.syncwave;

import android.content.Context;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HostLibraryFill {
    private static final long EMPTY_MS = 6000;
    /**
     * Seconds before the effective end of the current track at which tick begins a fill.
     */
    private static final double LEAD_SEC = 25.0d;
    /**
     * Set by fill and cleared in onFilled; while it is true tick returns at once, so tick never
     * starts a second fill before the first has reported back.
     */
    private static boolean busy = false;
    /**
     * Queue item id the last fill was started after; tick will not fill again after that item, and
     * an exception in runFill resets it to -1 so the item can be tried again.
     */
    private static int filledAfter = -1;
    /**
     * Item id seen playing within 3 seconds of its end; if that item later shows up paused under
     * one second in, it is treated as having run out.
     */
    private static int endingItem = -1;
    private static long emptySince = 0;
    /**
     * Ids of library songs already picked; cleared once every song has been used, so picks then
     * start over.
     */
    private static final Set<Long> played = new HashSet<>();
    private static final Random rnd = new Random();

    private HostLibraryFill() {
    }

    /**
     * Does the whole fill on the calling thread; fill calls it through the session's background
     * runner.
     */
    public static void fillFromLibrary(RoomSession roomSession, int i, boolean z) {
        runFill(roomSession, i, z);
    }

    /**
     * Auto fill is on unless the autoFill preference is exactly "0"; a missing preference counts
     * as "1".
     */
    public static boolean enabled(RoomSession roomSession) {
        return !"0".equals(Prefs.get(roomSession.ctx, "autoFill", "1"));
    }

    /**
     * Uses only the track's full duration, ignoring cue points and clip length. Example: duration
     * 200 at position 197.5 leaves 2.5 seconds, so this is true.
     */
    private static boolean nearEnd(RoomSession roomSession, JSONObject playback, JSONObject track) {
        double duration = track.optDouble("duration", 0.0d);
        return duration > 0.0d && duration - roomSession.position() <= 3.0d;
    }

    /**
     * Returns true only if some non-null entry comes after the entry with itemId. Example: ids [4,
     * 7, 9] give true for 7 and false for 9 or for an id that is not present.
     */
    private static boolean hasNext(JSONArray queue, int itemId) {
        if (queue == null) {
            return false;
        }
        boolean found = false;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject entry = queue.optJSONObject(i);
            if (entry != null) {
                if (found) {
                    return true;
                }
                if (entry.optInt("id") == itemId) {
                    found = true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as hasNext, but asks the session to play the first entry after itemId from
     * position 0; an exception while building or sending the command is swallowed.
     */
    private static void startNext(RoomSession roomSession, JSONArray queue, int itemId) {
        boolean found = false;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject entry = queue.optJSONObject(i);
            if (entry != null) {
                if (found) {
                    try {
                        roomSession.control("playItem", new JSONObject().put("itemId", entry.optInt("id")).put("pos", 0));
                        return;
                    } catch (Exception e) {
                        return;
                    }
                } else if (entry.optInt("id") == itemId) {
                    found = true;
                }
            }
        }
    }

    /**
     * busy and filledAfter are set before the work is queued, so a tick that runs in the meantime
     * already sees the fill under way.
     */
    private static void fill(RoomSession roomSession, int afterItem, boolean startNow) {
        busy = true;
        filledAfter = afterItem;
        roomSession.runInBackground(() -> fillFromLibrary(roomSession, afterItem, startNow));
    }

    // Uploads a random not-yet-played library song to the end of the queue, then reports back on the main thread.
    private static void runFill(RoomSession roomSession, int afterItem, boolean startNow) {
        // Stays -1 unless the upload reply carries a queued id.
        int queued = -1;
        String title = null;
        try {
            Context context = roomSession.ctx;
            List<MusicLibrary.Song> songs = MusicLibrary.byLength(context, MusicLibrary.songs(context, false));
            ArrayList<MusicLibrary.Song> candidates = new ArrayList<>();
            for (MusicLibrary.Song song : songs) {
                if (!played.contains(song.id)) {
                    candidates.add(song);
                }
            }
            // When every song has been played, the history is cleared and the whole library
            // becomes a candidate again; an empty library leaves no candidate and nothing is
            // uploaded.
            if (candidates.isEmpty() && !songs.isEmpty()) {
                played.clear();
                candidates.addAll(songs);
            }
            if (!candidates.isEmpty()) {
                MusicLibrary.Song song = candidates.get(rnd.nextInt(candidates.size()));
                // The song is marked played before the upload, so it still counts as played if the
                // upload fails.
                played.add(song.id);
                title = song.title;
                try (InputStream stream = roomSession.ctx.getContentResolver().openInputStream(song.uri)) {
                    // try-with-resources closes the stream whether the upload returns or throws.
                    JSONObject result = roomSession.api.upload(roomSession.roomId, stream, song.size, song.file, "mode=end");
                    queued = result == null ? -1 : result.optInt("queued", -1);
                }
            }
        } catch (Exception e) {
            // queued stays -1, so onFilled only clears busy and kicks the session.
            filledAfter = -1;
        }
        // Copied into effectively final locals because the lambda posted below cannot capture the
        // reassigned variables.
        int queuedId = queued;
        String songTitle = title;
        roomSession.main.post(() -> onFilled(roomSession, queuedId, afterItem, startNow, songTitle));
    }

    /**
     * busy is cleared and the session kicked even when the fill failed; without a positive queued
     * id nothing else happens.
     */
    private static void onFilled(RoomSession roomSession, int queuedId, int afterItem, boolean startNow, String title) {
        busy = false;
        roomSession.kick();
        if (queuedId <= 0) {
            return;
        }
        // Covers a track that ran out during the upload: the session is paused under one second
        // into the same item tick had marked as ending.
        boolean endedWhilePaused = roomSession.isPaused() && roomSession.position() < 1.0d && endingItem == afterItem && afterItem > 0;
        if (startNow || endedWhilePaused) {
            endingItem = -1;
            try {
                // Playing the new item from 0 and then sending play also resumes a paused session.
                roomSession.control("playItem", new JSONObject().put("itemId", queuedId).put("pos", 0));
                roomSession.control("play");
            } catch (Exception e) {
            }
        }
        App.toast(roomSession.ctx, "Queue empty · playing from your library: " + title);
    }

    public static void tick(RoomSession roomSession) {
        // Every guard must pass: no fill in progress, an open session where this device is admin,
        // no DjEngine instance, auto fill enabled and library access granted.
        if (busy || roomSession == null || roomSession.isClosed() || !roomSession.isAdmin || DjEngine.get() != null || !enabled(roomSession) || !MusicLibrary.granted(roomSession.ctx)) {
            return;
        }
        JSONObject playback = roomSession.playback();
        if (playback == null) {
            return;
        }
        int itemId = playback.optInt("itemId", -1);
        JSONObject track = playback.optJSONObject("track");
        JSONArray queue = roomSession.queue();
        // Music means a current item with a track or at least one queued entry; a room with
        // neither is left alone.
        boolean hasMusic = (itemId > 0 && track != null) || (queue != null && queue.length() != 0);
        if (!hasMusic) {
            return;
        }
        emptySince = 0L;
        // A queue with entries but no current track is also left alone.
        if (itemId <= 0 || track == null) {
            return;
        }
        boolean next = hasNext(queue, itemId);
        // The track ran out and playback stopped at its start: move on right away.
        if (roomSession.isPaused() && itemId == endingItem && roomSession.position() < 1.0d) {
            // Cleared first so the same ending is handled only once.
            endingItem = -1;
            if (next) {
                startNext(roomSession, queue, itemId);
                return;
            }
            // If a fill was already started after this item, control falls through to the check
            // below, which then returns.
            if (itemId != filledAfter) {
                fill(roomSession, itemId, true);
                return;
            }
        }
        // With a fill already made after this item or another entry queued, the only job is to
        // mark the item as ending while it plays within 3 seconds of its full duration.
        if (itemId == filledAfter || next) {
            if (roomSession.isPaused() || !nearEnd(roomSession, playback, track)) {
                return;
            }
            endingItem = itemId;
            return;
        }
        // Works out the effective end from cue points and clip length. Example: duration 240, cues
        // [10, 200, 60], drops on and xfade 8 give start 52 and end 200; a clip of 90 then cuts
        // the end to 142.
        double duration = track.optDouble("duration", 0.0d);
        if (duration > 0.0d) {
            double clip = playback.optDouble("clip", 0.0d);
            JSONObject points = playback.optJSONObject("points");
            // Cue points are looked up under the track id as a string key.
            JSONArray cues = points == null ? null : points.optJSONArray(String.valueOf(track.optInt("id")));
            double start;
            if (cues != null) {
                // Cue points: [0] start, [1] end, [2] drop.
                start = Math.max(0.0d, cues.optDouble(0, 0.0d));
                double drop = cues.optDouble(2, 0.0d);
                double xfade = playback.optDouble("xfade", 0.0d);
                if (playback.optBoolean("drops") && drop > 0.0d) {
                    double dropStart = drop - xfade;
                    // The drop start is used only if it does not fall before the start cue.
                    if (dropStart >= start) {
                        start = dropStart;
                    }
                }
                double end = cues.optDouble(1, 0.0d);
                // An end cue counts only when it is above 1 second and below the duration.
                if (end > 1.0d && end < duration) {
                    duration = end;
                }
            } else {
                start = 0.0d;
            }
            if (clip > 0.0d) {
                double clipEnd = start + clip;
                if (clipEnd < duration) {
                    duration = clipEnd;
                }
            }
        }
        double position = roomSession.position();
        if (!roomSession.isPaused() && duration > 0.0d && duration - position <= 3.0d) {
            endingItem = itemId;
        }
        // Example: with an effective end of 142 at position 120, 22 seconds remain, so soon is
        // true and a fill begins without starting the new song; at 141.6, past is true and the new
        // song starts at once.
        boolean soon = duration > 0.0d && duration - position <= LEAD_SEC;
        boolean past = duration > 0.0d && position >= duration - 0.5d;
        if (soon || past) {
            // A paused session within 1.5 seconds of the end also asks for the new song to start
            // right away.
            fill(roomSession, itemId, past || (roomSession.isPaused() && duration > 0.0d && position >= duration - 1.5d));
        }
    }
}
