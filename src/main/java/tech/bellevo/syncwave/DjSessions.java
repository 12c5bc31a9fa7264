package tech.bellevo.syncwave;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saved DJ sessions. A session is stamped with the room it ran in and lists the songs that played
 * (or were queued), in order.
 *
 * Stored as a single JSON file in internal storage and re-written on every change. Newest sessions
 * first; capped at {@link #KEEP} so it can't grow forever.
 */
final class DjSessions {
    /** One song in a saved session — either a file or a YouTube link. */
    public static final class Song {
        /** Title and artist shown in the library. */
        String title = "", artist = "";
        /** Source kind — "file" by default, "youtube" for a streamed link. */
        String kind = "file";
        /** Source link. */
        String link = "";
        /** Audio URL, empty when unknown. */
        String audio = "";
        /** Local file name, empty when none. */
        String local = "";
        /** When this song was added, in wall-clock ms. */
        long at;
        /**
         * A missing key in the JSON reads back as an empty string, so a song never has null
         * fields.
         */
        public Song() {}
        /**
         * These keys must match the ones read in of(), or saved songs lose fields on reload.
         */
        public JSONObject json() throws JSONException {
            return new JSONObject().put("title", this.title).put("artist", this.artist).put("kind", this.kind)
                    .put("link", this.link).put("audio", this.audio).put("local", this.local).put("at", this.at);
        }
        /**
         * A missing kind falls back to "file" and a missing time to 0, so old or partial entries
         * still load.
         */
        public static Song of(JSONObject o) {
            Song s = new Song();
            s.title = o.optString("title");
            s.artist = o.optString("artist");
            s.kind = o.optString("kind", "file");
            s.link = o.optString("link");
            s.audio = o.optString("audio");
            s.local = o.optString("local");
            s.at = o.optLong("at");
            return s;
        }
        /** True when this song should be streamed from YouTube. */
        public boolean youtube() { return "youtube".equals(this.kind); }
    }

    /** One saved queue version. */
    public static final class Session {
        /** Stable id within this device (a base-36 timestamp). */
        String id = "";
        /** The room's id and its name at the time — both shown in the library. */
        String roomId = "", room = "";
        /** An optional DJ-given name; falls back to the room name when empty. */
        String name = "";
        /** Wall-clock ms when the session began. */
        long start;
        /** When it ended, 0 while still open. */
        long end;
        /** The songs, in the order they played or were queued. */
        final List<Song> songs = new ArrayList<>();
        public Session() {}
        /** A display title — the custom name when set, else the room. */
        public String title() {
            // Order of fallback: the custom name, then the room name, then the fixed word
            // "Session" when both are empty.
            if (!this.name.isEmpty()) return this.name;
            return this.room.isEmpty() ? "Session" : this.room;
        }
        public JSONObject json() throws JSONException {
            JSONArray songs = new JSONArray();
            for (Song x : this.songs) songs.put(x.json());
            return new JSONObject().put("id", this.id).put("roomId", this.roomId).put("room", this.room)
                    .put("name", this.name).put("start", this.start).put("end", this.end).put("songs", songs);
        }
        /**
         * A missing "songs" array gives an empty list. Entries that aren't JSON objects are
         * skipped rather than failing the whole session.
         */
        public static Session of(JSONObject o) {
            Session s = new Session();
            s.id = o.optString("id");
            s.roomId = o.optString("roomId");
            s.room = o.optString("room");
            s.name = o.optString("name");
            s.start = o.optLong("start");
            s.end = o.optLong("end");
            JSONArray songs = o.optJSONArray("songs");
            if (songs != null) for (int i = 0; i < songs.length(); i++) {
                JSONObject so = songs.optJSONObject(i);
                if (so != null) s.songs.add(Song.of(so));
            }
            return s;
        }
        /** A copy of this session; the songs themselves are shared, not copied. */
        public Session copy() {
            // The song list is new, so reordering or removing in the copy leaves the original
            // alone. Editing a Song's fields changes both.
            Session c = new Session();
            c.id = this.id;
            c.roomId = this.roomId;
            c.room = this.room;
            c.name = this.name;
            c.start = this.start;
            c.end = this.end;
            c.songs.addAll(this.songs);
            return c;
        }
    }

    /** How many sessions are kept — older ones are dropped so the file stays small. */
    private static final int KEEP = 60;
    /**
     * Lives in getFilesDir(). save() also uses a sibling with ".tmp" appended.
     */
    private static final String FILE = "dj-sessions.json";

    private DjSessions() {}

    /**
     * Loaded from disk once per process. After that this list is the only copy every method reads
     * and changes, and save() writes it out whole.
     */
    private static List<Session> cache;

    /** The saved sessions, newest first. */
    public static synchronized List<Session> all(Context c) {
        // The list is new, but the sessions in it are the cached objects. Edits to them are
        // written on the next save.
        ArrayList<Session> out = new ArrayList<>();
        for (Session s : load(c)) {
            if (!s.songs.isEmpty()) out.add(s); // never list an empty run
        }
        return out;
    }

    /** Open a new session for this room, newest first. Returns it. */
    public static synchronized Session begin(Context c, String roomId, String room) {
        Session s = new Session();
        s.start = System.currentTimeMillis();
        // The id is the start time in base 36, e.g. 46656 ms gives "1000". Two sessions begun in
        // the same millisecond share an id, and find() returns the newer one.
        s.id = Long.toString(s.start, 36);
        s.roomId = roomId == null ? "" : roomId;
        s.room = room == null ? "" : room;
        // Nothing is written here. The new session reaches the file only when a later add, end or
        // other save runs.
        List<Session> all = load(c);
        // Inserting at index 0 keeps the list newest first, which the trimming in save() relies
        // on.
        all.add(0, s);
        return s;
    }

    /** Append a song to the live session and persist it. */
    public static synchronized void add(Context c, Session live, Song s) {
        // A null session or song is silently ignored.
        if (live == null || s == null) return;
        // The same song queued twice in a row is one entry, not two.
        if (!live.songs.isEmpty()) {
            Song last = live.songs.get(live.songs.size() - 1);
            // Only link and title decide a repeat. The repeat's other fields are dropped, except
            // that its audio URL fills an empty one.
            if (last.link.equals(s.link) && last.title.equals(s.title)) {
                if (last.audio.isEmpty() && !s.audio.isEmpty()) last.audio = s.audio;
                // This saves even when nothing changed.
                save(c);
                return;
            }
        }
        // The time is stamped here, so any value the caller set in at is overwritten.
        s.at = System.currentTimeMillis();
        live.songs.add(s);
        save(c);
    }

    /** Close the live session — stamps the end time. */
    public static synchronized void end(Context c, Session live) {
        if (live == null) return;
        live.end = System.currentTimeMillis();
        if (live.songs.isEmpty()) { // an empty run isn't worth keeping
            // Removal is by identity, since Session doesn't override equals. The session must be
            // the cached object from begin or find, not a copy().
            load(c).remove(live);
        }
        save(c);
    }

    /** One session by id, or null. */
    public static synchronized Session find(Context c, String id) {
        for (Session s : load(c)) {
            if (s.id.equals(id)) return s;
        }
        return null;
    }

    /** Name a session — empty clears the custom name. */
    public static synchronized void rename(Context c, Session s, String name) {
        // Null or all-whitespace clears the name, so title() falls back to the room.
        s.name = name == null ? "" : name.trim();
        save(c);
    }

    /** Remove one song from a session by index; out-of-range indices are ignored. */
    public static synchronized void removeSong(Context c, Session s, int index) {
        // The session must be non-null. Only the index is checked.
        if (index < 0 || index >= s.songs.size()) return;
        s.songs.remove(index);
        save(c);
    }

    /** Swap a song with the one {@code delta} places away in the running order. */
    public static synchronized void moveSong(Context c, Session s, int index, int delta) {
        int to = index + delta;
        // delta may be negative. Moving index 0 by -1 does nothing, while delta 0 swaps a song
        // with itself and still saves.
        if (index < 0 || to < 0 || index >= s.songs.size() || to >= s.songs.size()) return;
        Collections.swap(s.songs, index, to);
        save(c);
    }

    /** Drop a session entirely. */
    public static synchronized void delete(Context c, Session s) {
        // Removal is by identity, so a copy() of a session won't match and nothing is removed.
        load(c).remove(s);
        save(c);
    }

    private static List<Session> load(Context c) {
        // The cache is assigned once the file is read or found corrupt, so a failed read returns
        // an empty list that is not cached, and the next call tries again.
        if (cache != null) return cache;
        List<Session> loaded = new ArrayList<>();
        try {
            java.io.File f = new java.io.File(c.getFilesDir(), FILE);
            if (f.exists()) {
                JSONArray a = new JSONArray(read(f));
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.optJSONObject(i);
                    // Array entries that aren't objects are skipped.
                    if (o != null) loaded.add(Session.of(o));
                }
            }
            cache = loaded;
        } catch (JSONException e) {
            // a corrupt file is just an empty library, never a crash
            cache = loaded;
        } catch (Exception e) {
            // a read that failed is tried again by the next call
        }
        return loaded;
    }

    /**
     * Write the sessions file via a temp file renamed over the real one, so a crash mid-write
     * can't leave a half-written (and thus unreadable) sessions file behind.
     */
    private static void save(Context c) {
        List<Session> all = load(c);
        if (all != cache) return; // the file could not be read, so leave it as it is
        while (all.size() > KEEP) all.remove(all.size() - 1);
        try {
            JSONArray a = new JSONArray();
            for (Session s : all) a.put(s.json());
            java.io.File f = new java.io.File(c.getFilesDir(), FILE);
            java.io.File tmp = new java.io.File(c.getFilesDir(), FILE + ".tmp");
            byte[] bytes = a.toString().getBytes("UTF-8");
            // The full contents go to the temp file first, so the real file is replaced only by a
            // complete write.
            write(tmp, bytes);
            // renameTo can fail. In that case the same bytes are written straight to the real file
            // and the temp file is removed.
            if (!tmp.renameTo(f)) { // rename failed — write the file directly instead
                write(f, bytes);
                tmp.delete();
            }
        } catch (Exception e) {
            // saving is best-effort; losing one queue version is not worth a crash
        }
    }

    private static void write(java.io.File f, byte[] bytes) throws java.io.IOException {
        java.io.FileOutputStream out = new java.io.FileOutputStream(f);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    private static String read(java.io.File f) throws java.io.IOException {
        java.io.FileInputStream in = new java.io.FileInputStream(f);
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            // This decodes with the same charset save() encodes with.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
