package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;

import java.io.FileNotFoundException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** The phone's music from MediaStore: the columns read, the filters, the fallbacks and groups. */
@RunWith(RobolectricTestRunner.class)
public class PlayerLibraryTest {
    private Application app;

    /** MediaStore's audio table with three rows; the query's selection and order are checked. */
    public static class FakeMedia extends ContentProvider {
        /**
         * Selection and sort order of the most recent query, joined as "selection | order"; tests
         * may reset it to null to detect the next read.
         */
        static String selection;
        /**
         * Uses the test WAV's length so both audio rows have the same size as the file that
         * openFile serves.
         */
        static final long SIZE = RoomTestKit.wav().length;

        @Override public boolean onCreate() { return true; }
        /**
         * Builds the cursor from whatever columns the caller asks for. Each one is looked up in
         * the row arrays through index(), so the same three rows serve any projection.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            selection = sel + " | " + order;
            MatrixCursor c = new MatrixCursor(cols);
            // Row 2 has a blank title, "<unknown>" artist and album, and a null album id to
            // exercise the fallbacks. Row 3 is a ten-byte text file that should be filtered out.
            Object[][] rows = {
                {1L, "Blue Train", "Coltrane", "Blue Train", 643000L, "blue.wav", 5L, SIZE, 100L, "Music/Jazz/", "Jazz"},
                {2L, "", "<unknown>", "<unknown>", 40000L, "mix.v2.wav", null, SIZE, 200L, "Download/", null},
                {3L, "Shopping list", "", "", 90000L, "list.txt", null, 10L, 300L, "Documents/", null},
            };
            for (Object[] r : rows) {
                Object[] out = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) out[i] = r[index(cols[i])];
                c.addRow(out);
            }
            return c;
        }
        /**
         * Any column not listed here falls to slot 10, which holds "Jazz" for the first row and
         * null for the others.
         */
        private static int index(String col) {
            switch (col) {
                case Media._ID: return 0; case Media.TITLE: return 1; case Media.ARTIST: return 2;
                case Media.ALBUM: return 3; case Media.DURATION: return 4; case Media.DISPLAY_NAME: return 5;
                case Media.ALBUM_ID: return 6; case Media.SIZE: return 7; case Media.DATE_ADDED: return 8;
                case Media.RELATIVE_PATH: return 9; default: return 10;
            }
        }
        /**
         * Every row opens the same WAV file, whatever its URI.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return RoomTestKit.wavFile();
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FakeMedia.class, "media");
        MusicLibrary.invalidate();
    }

    @Test public void songsComeFromMediaStoreWithFallbacks() {
        shadowOf(app).grantPermissions(MusicLibrary.permission());
        List<MusicLibrary.Song> songs = MusicLibrary.songs(app, true);
        // The text file is dropped by its extension.
        assertEquals(2, songs.size());
        MusicLibrary.Song a = songs.get(0), b = songs.get(1);
        assertEquals("Blue Train", a.title);
        assertEquals("Music/Jazz", a.dir);
        assertEquals("Jazz", a.folder);
        // 643000 ms in the duration column becomes 643 seconds.
        assertEquals(643, a.duration, 0.001);
        assertEquals(Uri.parse("content://media/external/audio/media/1"), a.uri);
        // A blank title becomes the file name without its extension; "<unknown>" becomes "".
        assertEquals("mix.v2", b.title);
        assertEquals("", b.artist);
        // A null album id becomes -1.
        assertEquals(-1, b.albumId);
        // The query must keep rows flagged as music, or rows longer than 30 s.
        assertTrue(FakeMedia.selection, FakeMedia.selection.contains("is_music != 0 OR duration > 30000"));

        assertEquals(1, MusicLibrary.search(songs, "train colt").size());
        List<MusicLibrary.Group> folders = MusicLibrary.group(app, songs, MusicLibrary.By.FOLDERS);
        // Folders are expected in name order, Download before Jazz. In the artist groups, the
        // blank artist shows as Unknown after Coltrane.
        assertEquals("Download", folders.get(0).name);
        assertEquals("Jazz", folders.get(1).name);
        List<MusicLibrary.Group> artists = MusicLibrary.group(app, songs, MusicLibrary.By.ARTISTS);
        assertEquals("Coltrane", artists.get(0).name);
        assertEquals("Unknown", artists.get(1).name);
    }

    @Test public void withoutPermissionTheLibraryIsEmptyAndNotCached() {
        shadowOf(app).denyPermissions(MusicLibrary.permission());
        // With permission denied, nothing is read.
        assertTrue(MusicLibrary.songs(app, true).isEmpty());
        shadowOf(app).grantPermissions(MusicLibrary.permission());
        // After permission is granted, a call with false still returns two songs, so the empty
        // result from the denied call was not kept.
        assertEquals(2, MusicLibrary.songs(app, false).size());
    }

    @Test public void lengthFilterAndSortFollowTheSettings() {
        shadowOf(app).grantPermissions(MusicLibrary.permission());
        List<MusicLibrary.Song> songs = MusicLibrary.songs(app, true);
        MusicLibrary.setLengths(app, 60, 600);
        // 643 s is longer than 10 minutes and 40 s shorter than one.
        assertTrue(MusicLibrary.byLength(app, songs).isEmpty());
        MusicLibrary.setSort(app, 5);
        List<MusicLibrary.Song> byLen = MusicLibrary.sorted(app, songs, MusicLibrary.sort(app));
        // Under sort setting 5, the 40 s song is expected ahead of the 643 s one.
        assertEquals("mix.v2", byLen.get(0).title);
    }

    @Test public void hostWithAnEmptyQueueGetsASongFromThePhone() throws Exception {
        shadowOf(app).grantPermissions(MusicLibrary.permission());
        Backend backend = Backend.start(0);
        try {
            RoomSession s = RoomSession.open(app, PlayerKit.hostRoom(app, backend));
            // Waits until the session knows it is host and has room state before asking it to fill
            // the queue.
            RoomTestKit.waitFor(() -> s.isAdmin && s.state != null);
            HostLibraryFill.fillFromLibrary(s, -1, true);
            RoomTestKit.waitFor(() -> s.queue().length() == 1);
            // One of the two phone songs, uploaded as an audio file.
            String title = Track.of(s.queue().optJSONObject(0).optJSONObject("track")).title;
            assertTrue(title, title.matches("(?i).*(blue|mix).*"));
            s.close();
        } finally {
            // Stops the backend even when an assertion fails, so a failed test leaves no server
            // running.
            backend.stop();
        }
    }
}
