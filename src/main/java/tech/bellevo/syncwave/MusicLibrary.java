/*
 * Reads audio entries from MediaStore into Song records and keeps the last complete scan in a
 * static cache for one minute. Callers feed songs() output through byLength() and search(), order
 * it with sorted() using the stored sort index, and bucket it with group(), which for playlists
 * re-reads MediaStore and matches members against the given list by id. rescan() walks the public
 * Music and Download folders and asks the media scanner to index audio files whose names the scan
 * has not seen. watch() shares one ContentObserver among all listeners: each change clears the
 * cache at once and runs the listeners on the main thread after changes settle, and unwatch()
 * unregisters it when the last listener leaves. loadArt() fetches cover bitmaps per song.
 */
package tech.bellevo.syncwave;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** MediaStore audio scanner with an in-memory cache and change observation. */
final class MusicLibrary {

    /**
     * Only static members are used; the private constructor stops instances being made.
     */
    private MusicLibrary() {}

    /**
     * Filled by songs(): duration is in seconds, added is seconds since the epoch, albumId and
     * size are -1 when MediaStore has no value, and text fields are empty rather than null.
     */
    public static final class Song {
        long id, albumId, size, added;
        String title, artist, album, genre, file, dir = "", folder;
        double duration;
        Uri uri;
    }

    /**
     * Songs keep the order in which group() or playlists() added them.
     */
    public static final class Group {
        final String name;
        final List<Song> songs = new java.util.ArrayList<>();
        public Group(String name) { this.name = name; }
    }

    /**
     * Chooses the key in group(); PLAYLISTS is the one value routed to playlists() instead.
     */
    public enum By { SONGS, ALBUMS, ARTISTS, GENRES, FOLDERS, PLAYLISTS }

    /* ── sort ── */
    static final String[] SORTS = {"Title", "Artist", "Album", "Folder", "Recently added", "Length", "BPM"};
    /**
     * Clamps the stored index to 0..6 so a stale or bad value still names an entry of SORTS, e.g.
     * 9 reads as 6 (BPM) and -2 as 0 (Title).
     */
    public static int sort(Context ctx) { return Math.max(0, Math.min(SORTS.length - 1, Prefs.getInt(ctx, "lib.sort", 0))); }

    /**
     * Stored as given; sort() clamps on the way out.
     */
    public static void setSort(Context ctx, int i) {
        Prefs.putInt(ctx, "lib.sort", i);
    }

    /**
     * Sorts a copy so the input, which may be the shared cache, keeps its order; the index follows
     * SORTS, artist/album/folder break ties by title, and added, length and BPM have no tie-break.
     */
    public static List<Song> sorted(Context ctx, List<Song> in, int sort) {
        List<Song> out = new java.util.ArrayList<>(in);
        Comparator<Song> tie = MusicLibrary::compareTitle;
        switch (sort) {
            case 1 -> out.sort(((Comparator<Song>) MusicLibrary::compareArtist).thenComparing(tie));
            case 2 -> out.sort(((Comparator<Song>) MusicLibrary::compareAlbum).thenComparing(tie));
            case 3 -> out.sort(((Comparator<Song>) MusicLibrary::compareFolder).thenComparing(tie));
            case 4 -> out.sort(MusicLibrary::compareAdded);
            case 5 -> out.sort(MusicLibrary::compareDuration);
            // BpmSync.bpm is called for both songs on every comparison, so this sort does one
            // lookup per song per compare.
            case 6 -> out.sort((a, b) -> compareBpm(ctx, a, b));
            default -> out.sort(tie);
        }
        return out;
    }

    /** Fast-scroll label for a song at a sort: section letter or value (shown while dragging). */
    public static String scrollLabel(Context ctx, Song s, int sort) {
        // The label matches the key of the same sort index in sorted(), so the bubble agrees with
        // the list order.
        switch (sort) {
            case 1: return initial(s.artist);
            case 2: return initial(s.album);
            case 3: return initial(s.folder);
            // added is in seconds, so it is scaled to milliseconds for Date before formatting as a
            // short month and year.
            case 4: return new java.text.SimpleDateFormat(
                    "MMM yy", java.util.Locale.getDefault()).format(new java.util.Date(s.added * 1000L));
            case 5: return Track.fmt(s.duration);
            case 6: { double bpm = BpmSync.bpm(ctx, s);
                // Unknown BPM (zero or below) shows a dash instead of a number.
                return bpm > 0 ? String.valueOf(Math.round(bpm)) : "–"; }
            default: return initial(s.title);
        }
    }

    /* ── filters: view type + grid, search, durations ── */
    public static boolean grid(Context ctx) { return Prefs.getBool(ctx, "lib.grid", false); }

    public static void setGrid(Context ctx, boolean g) {
        Prefs.putBool(ctx, "lib.grid", g);
    }

    /** Songs whose title, artist, album, genre and folder together contain every word of the query. */
    public static List<Song> search(List<Song> all, String query) {
        // Lowercases with the root locale, trims and splits on runs of whitespace, e.g. "  Daft
        // PUNK " gives ["daft", "punk"]; a blank query trims to "" and splits into one empty word.
        String[] words = query == null ? new String[0] : query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        // A null or blank query returns the same list object, not a copy.
        if (words.length == 0 || words[0].isEmpty()) return all;
        List<Song> out = new ArrayList<>();
        outer:
        for (Song s : all) {
            // The fields are joined with spaces, so each word may be found in a different field,
            // but because no word holds a space none can match across two fields.
            String text = (s.title + " " + s.artist + " " + s.album + " " + s.genre + " " + s.folder)
                    .toLowerCase(Locale.ROOT);
            // A single missing word skips the song; words are plain substrings, so "rock" also
            // matches "Rocket".
            for (String w : words) if (!text.contains(w)) continue outer;
            out.add(s);
        }
        return out;
    }

    public static int minSec(Context ctx) {
        // Limits are stored as floats and read as whole seconds; 0 means no limit.
        return Math.round(Prefs.getFloat(ctx, "lib.minSec", 0));
    }
    public static int maxSec(Context ctx) {
        return Math.round(Prefs.getFloat(ctx, "lib.maxSec", 0));
    } // 0 = any

    public static void setLengths(Context ctx, int minSec, int maxSec) {
        // Negative values are stored as 0, which turns that limit off.
        Prefs.putFloat(ctx, "lib.minSec", Math.max(0, minSec));
        Prefs.putFloat(ctx, "lib.maxSec", Math.max(0, maxSec));
    }

    /** Songs within the length limits; songs of unknown length always pass. */
    public static List<Song> byLength(Context ctx, List<Song> all) {
        int min = minSec(ctx), max = maxSec(ctx);
        // With neither limit set, the input list itself is returned.
        if (min <= 0 && max <= 0) return all;
        List<Song> out = new ArrayList<>();
        for (Song s : all) {
            double d = s.duration;
            // && binds tighter than ||, so a song is dropped when it has a known length that is
            // under a set minimum or over a set maximum; e.g. min 60, max 300: 45 s dropped, 200 s
            // kept, 0 s (unknown) kept.
            if (d > 0 && (min > 0 && d < min || max > 0 && d > max)) continue;
            out.add(s);
        }
        return out;
    }

    /** Comparators used by sorted(). */
    static int compareTitle(Song a, Song b) { return a.title.compareToIgnoreCase(b.title); }


    /**
     * Case-insensitive; like the other text comparators it needs a non-null field, which songs()
     * guarantees by using empty strings.
     */
    static int compareArtist(Song a, Song b) {
        return a.artist.compareToIgnoreCase(b.artist);
    }
    static int compareAlbum(Song a, Song b) {
        return a.album.compareToIgnoreCase(b.album);
    }
    static int compareFolder(Song a, Song b) {
        return a.folder.compareToIgnoreCase(b.folder);
    }
    /**
     * Arguments are swapped, so newest additions sort first.
     */
    static int compareAdded(Song a, Song b) {
        return Long.compare(b.added, a.added);
    }
    /**
     * Ascending, so songs of unknown length (0) come first.
     */
    static int compareDuration(Song a, Song b) {
        return Double.compare(a.duration, b.duration);
    }
    /**
     * Ascending by BPM as BpmSync reports it for each song.
     */
    static int compareBpm(Context ctx, Song a, Song b) {
        return Double.compare(BpmSync.bpm(ctx, a), BpmSync.bpm(ctx, b));
    }

    /** Groups sort by name. */
    static int compareGroupName(Group a, Group b) { return a.name.compareToIgnoreCase(b.name); }
    /** Any text: the first letter, uppercase, or "#" for numbers/other. */
    public static String initial(String s) {
        // Skips leading punctuation and spaces until the first letter or digit, e.g. "(the) Band"
        // gives "T", "2Pac" gives "#", and null or "!!!" gives "#".
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetter(c)) return String.valueOf(Character.toUpperCase(c));
            if (Character.isDigit(c)) return "#";
        }
        return "#";
    }

    /** Audio file extensions shown in the library. */
    static final String[] FORMATS = {"mp3", "mp4", "m4a", "aac", "3gp", "3ga", "ogg", "oga", "opus", "flac", "wav", "webm"};

    public static boolean supported(String path) {
        // Matching is a case-insensitive suffix on a dot plus an extension, so "Song.MP3" passes,
        // while a bare "mp3" and null fail.
        String p = path == null ? "" : path.toLowerCase(Locale.US);
        for (String f : FORMATS) if (p.endsWith("." + f)) return true;
        return false;
    }

    public static String permission() {
        // API 33 and later grants audio access through READ_MEDIA_AUDIO; earlier levels use
        // READ_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public static boolean granted(Context ctx) {
        return androidx.core.app.ActivityCompat.checkSelfPermission(ctx, permission())
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Last complete scan, shared by every caller and guarded by the class lock through the
     * synchronized songs() and invalidate(); songs() returns this list itself.
     */
    private static List<Song> cache;
    /**
     * Time in milliseconds at which cache was filled; 0 after invalidate().
     */
    private static long cachedAt;

    /**
     * Makes the next songs() call query MediaStore again; the observer in watch() calls it on
     * every change.
     */
    public static synchronized void invalidate() { cache = null; cachedAt = 0; }

    /** All audio on the device. Cached for a minute; force=true bypasses the cache. */
    public static synchronized List<Song> songs(Context ctx, boolean force) {
        // A scan filled at t is reused until t + 60 s, e.g. a call at t + 59 s returns it and one
        // at t + 61 s queries again.
        if (!force && cache != null && System.currentTimeMillis() - cachedAt < 60_000) return cache;
        List<Song> out = new java.util.ArrayList<>();
        // Without permission an empty list comes back and the cache is left as it was, so a later
        // call after the grant does a real scan.
        if (!granted(ctx)) return out;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        List<String> cols = new java.util.ArrayList<>(java.util.Arrays.asList(
                MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_ADDED));
        // From API 29 the folder comes from RELATIVE_PATH (relative to the volume, e.g.
        // "Music/Rock/"); before that DATA gives the full file path, which is reduced to its
        // parent below.
        boolean hasRel = Build.VERSION.SDK_INT >= 29;
        if (hasRel) cols.add(MediaStore.Audio.Media.RELATIVE_PATH);
        else cols.add(MediaStore.Audio.Media.DATA);
        // The genre column is only requested on API 30 and later; otherwise iGe stays -1 and genre
        // is empty.
        if (Build.VERSION.SDK_INT >= 30) cols.add(MediaStore.Audio.Media.GENRE);
        // Keeps entries flagged as music plus any entry longer than 30 s (DURATION is in
        // milliseconds), ordered by title ignoring case.
        try (Cursor c = ctx.getContentResolver().query(uri, cols.toArray(new String[0]),
                MediaStore.Audio.Media.IS_MUSIC + " != 0 OR " + MediaStore.Audio.Media.DURATION + " > 30000",
                null, MediaStore.Audio.Media.TITLE + " COLLATE NOCASE")) {
            // A null cursor returns an empty list without touching the cache.
            if (c == null) return out;
            int iId = c.getColumnIndex(MediaStore.Audio.Media._ID);
            int iTi = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int iAr = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int iAl = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int iDu = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int iFi = c.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int iRe = c.getColumnIndex(hasRel ? MediaStore.Audio.Media.RELATIVE_PATH : MediaStore.Audio.Media.DATA);
            int iGe = Build.VERSION.SDK_INT >= 30 ? c.getColumnIndex(MediaStore.Audio.Media.GENRE) : -1;
            int iAID = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int iSz = c.getColumnIndex(MediaStore.Audio.Media.SIZE);
            int iAd = c.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            while (c.moveToNext()) {
                Song s = new Song();
                s.id = c.getLong(iId);
                s.uri = ContentUris.withAppendedId(uri, s.id);
                s.file = str(c, iFi);
                // Entries whose display name lacks an extension from FORMATS are skipped before
                // any other column is read.
                if (!supported(s.file)) continue; // only the formats above
                s.title = str(c, iTi);
                // An empty title falls back to the file name without its last extension, e.g.
                // "track01.flac" becomes "track01".
                if (s.title.isEmpty()) s.title = s.file.replaceAll("\\.[^.]+$", "");
                // clean() turns MediaStore's "<unknown>" placeholder into an empty string, so
                // grouping sees it as missing.
                s.artist = clean(str(c, iAr));
                s.album = clean(str(c, iAl));
                s.genre = iGe >= 0 ? clean(str(c, iGe)) : "";
                // Milliseconds to seconds, e.g. 215000 gives 215.0.
                s.duration = (iDu >= 0 ? c.getLong(iDu) : 0) / 1000.0;
                s.albumId = iAID >= 0 && !c.isNull(iAID) ? c.getLong(iAID) : -1;
                s.size = iSz >= 0 && !c.isNull(iSz) ? c.getLong(iSz) : -1;
                s.added = iAd >= 0 && !c.isNull(iAd) ? c.getLong(iAd) : 0;
                // dir: folder path without the storage root; folder: its last segment
                String path = str(c, iRe);
                // Before API 29 the path is the file itself, e.g.
                // "/storage/emulated/0/Music/Rock/a.mp3" becomes "/storage/emulated/0/Music/Rock".
                if (!hasRel && !path.isEmpty()) { File f = new File(path); path = f.getParent() == null ? "" : f.getParent(); }
                // Removes trailing slashes, e.g. "Music/Rock/" becomes "Music/Rock", so the last
                // segment below is not empty.
                path = path.replaceAll("/+$", "");
                // Removes a leading "/storage/<volume>" and an optional "/0", e.g.
                // "/storage/emulated/0/Music/Rock" becomes "Music/Rock"; relative paths pass
                // through unchanged.
                s.dir = path.replaceFirst("^/storage/[^/]+(/0)?/?", "");
                // folder is the last segment, e.g. "Rock"; a file at the volume root gets "Music".
                s.folder = path.isEmpty() ? "Music" : path.substring(path.lastIndexOf('/') + 1);
                out.add(s);
            }
        } catch (Exception e) { /* no permission or provider error: not cached */ return out; }
        // The cache is only set after the cursor has been read to the end.
        cache = out; cachedAt = System.currentTimeMillis();
        return out;
    }

    private static String str(Cursor c, int i) {
        // A missing column (index -1) or a SQL NULL reads as ""; other values are trimmed.
        if (i < 0 || c.isNull(i)) return "";
        String v = c.getString(i);
        return v == null ? "" : v.trim();
    }

    private static String clean(String v) { return v == null || v.equals("<unknown>") ? "" : v; }

    /** Songs grouped by album, artist, genre, folder name, or playlist. */
    public static List<Group> group(Context ctx, List<Song> all, By by) {
        // Keys are exact strings, so "Rock" and "rock" form separate groups; any By other than
        // ALBUMS, ARTISTS and GENRES, SONGS included, groups by folder.
        if (by == By.PLAYLISTS) return playlists(ctx, all);
        java.util.LinkedHashMap<String, Group> map = new java.util.LinkedHashMap<>();
        for (Song s : all) {
            String key = by == By.ALBUMS ? s.album : by == By.ARTISTS ? s.artist
                    : by == By.GENRES ? s.genre : s.folder;
            // Empty keys fall into a shared bucket: "No genre" for genres, "Music" for folders,
            // "Unknown" for albums and artists.
            if (key == null || key.isEmpty()) key = by == By.GENRES ? "No genre"
                    : by == By.FOLDERS ? "Music" : "Unknown";
            map.computeIfAbsent(key, Group::new).songs.add(s);
        }
        List<Group> out = new java.util.ArrayList<>(map.values());
        // List.sort is stable, so names equal ignoring case keep the order in which they first
        // appeared.
        out.sort(MusicLibrary::compareGroupName);
        return out;
    }

    /** MediaStore playlists and their resolved songs. */
    private static List<Group> playlists(Context ctx, List<Song> all) {
        List<Group> out = new java.util.ArrayList<>();
        // Lookup by MediaStore id; playlist members absent from all, such as songs removed by a
        // filter, are left out.
        java.util.Map<Long, Song> byId = new java.util.HashMap<>();
        for (Song s : all) byId.put(s.id, s);
        try (Cursor c = ctx.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                MediaStore.Audio.Playlists.NAME)) {
            while (c != null && c.moveToNext()) {
                // Playlists come back ordered by name and members by play order; a member listed
                // twice is added twice.
                Group g = new Group(c.getString(1));
                Uri mem = MediaStore.Audio.Playlists.Members.getContentUri("external", c.getLong(0));
                try (Cursor m = ctx.getContentResolver().query(mem, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                        null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
                    while (m != null && m.moveToNext()) {
                        Song s = byId.get(m.getLong(0));
                        if (s != null) g.songs.add(s);
                    }
                } catch (Exception ignored) {}
                // Playlists with no matching songs are left out.
                if (!g.songs.isEmpty()) out.add(g);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Asks the media scanner to index files in Music/Download the library doesn't know yet; returns how many. */
    public static int rescan(Context ctx) {
        if (!granted(ctx)) return 0;
        java.util.HashSet<String> known = new java.util.HashSet<>();
        // Names are compared by display name only, so a new file counts as known when any indexed
        // song has the same file name, whatever its folder.
        for (Song s : songs(ctx, false)) known.add(s.file);
        java.util.ArrayList<String> paths = new java.util.ArrayList<>();
        for (String dir : new String[]{Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOWNLOADS}) {
            try { walk(android.os.Environment.getExternalStoragePublicDirectory(dir), 0, known, paths); }
            catch (Exception ignored) {}
        }
        // Only absolute paths are passed, with no MIME types and no completion callback; the count
        // returned is what was queued, not what got indexed.
        if (!paths.isEmpty())
            MediaScannerConnection.scanFile(ctx.getApplicationContext(), paths.toArray(new String[0]), null, null);
        return paths.size();
    }

    private static void walk(File dir, int depth, java.util.Set<String> known, java.util.List<String> out) {
        // Depth 0 is the public folder, so it and three levels of subfolders are listed; deeper
        // folders return at once.
        File[] entries = dir == null || depth > 3 ? null : dir.listFiles();
        if (entries == null) return;
        for (File f : entries) {
            // The cap is checked before each entry and out is shared across both public folders,
            // so the total never exceeds 500 and the second folder is skipped once it is full.
            if (out.size() >= 500) return; // bound the work
            // Folders whose names start with a dot are not entered.
            if (f.isDirectory()) { if (!f.getName().startsWith(".")) walk(f, depth + 1, known, out); }
            else if (supported(f.getName()) && !known.contains(f.getName())) out.add(f.getAbsolutePath());
        }
    }

    /** Debounced MediaStore change observation → one callback for every registered listener. */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write so runListeners() can iterate while watch() or unwatch() change the list.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * One observer serves every listener; it is non-null from the first watch() until the last
     * unwatch().
     */
    private static ContentObserver observer;
    /** Debounced settled-changes runner — kept so unwatch can cancel a pending post. */
    private static final Runnable SETTLED = MusicLibrary::runListeners;
    static void runListeners() {
        // Runs each listener in registration order on the calling thread, which is the main thread
        // when posted through MAIN.
        for (Runnable r : listeners) r.run();
    }

    /** Watch the library for changes, coalesce bursts, and invalidate the cache. */
    public static synchronized void watch(Context ctx, Runnable r) {
        // A listener already present is not added again, and the observer is built only on the
        // first call.
        if (!listeners.contains(r)) listeners.add(r);
        if (observer != null) return;
        // The observer is bound to the main-thread handler, so onChange and the posted listener
        // run both happen on the main thread.
        observer = new ContentObserver(MAIN) {
            // The older callback forwards to the two-argument form so both paths debounce the same
            // way.
            @Override public void onChange(boolean self) { onChange(self, null); }
            @Override public void onChange(boolean self, Uri uri) {
                // The cache is cleared at once, so any songs() call during a burst reads fresh
                // data even before listeners run.
                invalidate();
                MAIN.removeCallbacks(SETTLED);
                // Each change cancels the pending run and reposts it, so changes at 0, 500 and 900
                // ms run the listeners once, at 2100 ms.
                MAIN.postDelayed(SETTLED, 1200);
            }
        };
        try {
            // Registered through the application context and with descendants included, so changes
            // to single items below the audio URI also notify it.
            ctx.getApplicationContext().getContentResolver()
                    .registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, observer);
        } catch (Exception ignored) {}
    }

    public static synchronized void unwatch(Context ctx, Runnable r) {
        listeners.remove(r);
        // The observer is unregistered only when no listeners remain.
        if (listeners.isEmpty() && observer != null) {
            try { ctx.getApplicationContext().getContentResolver().unregisterContentObserver(observer); }
            catch (Exception ignored) {}
            // Cleared so the next watch() creates and registers a fresh observer.
            observer = null;
            // drop any pending debounced run
            MAIN.removeCallbacks(SETTLED);
        }
    }

    public static Bitmap loadArt(Context ctx, Song s, int px) {
        try {
            if (s == null) return null;
            // From API 29 the resolver builds a px by px thumbnail straight from the song's URI.
            if (Build.VERSION.SDK_INT >= 29)
                return ctx.getContentResolver().loadThumbnail(s.uri, new android.util.Size(px, px), null);
            // Before API 29 art comes from the album-art URI, so songs without an album id (-1)
            // get null.
            if (s.albumId >= 0) {
                Uri au = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), s.albumId);
                try (InputStream in = ctx.getContentResolver().openInputStream(au)) {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // decode near the target size so a full-resolution cover never allocates
                    o.inSampleSize = Math.max(1, 512 / Math.max(1, px));
                    return in == null ? null : BitmapFactory.decodeStream(in, null, o);
                }
            }
        } catch (Exception ignored) {}
        // Null when the song is null, has no art, or any step throws.
        return null;
    }
}
