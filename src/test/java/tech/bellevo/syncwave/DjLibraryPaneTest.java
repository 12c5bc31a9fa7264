/*
 * Tests the DJ screen's library pane against an offline room, using a MediaStore audio provider
 * that lists two songs for the search and files or DjSessions entries for the mixes and sessions
 * tabs. setUp registers the provider, grants the music-library permission and invalidates
 * MusicLibrary before it opens the room and the screen, so the pane's first read sees the two
 * songs. Each test calls the pane's methods directly, including the confirm and finish steps
 * behind its dialogs, and checks the text shown. tearDown takes the screen down unless it is
 * already destroyed, then closes whichever room is current.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.findText;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The library workspace of the DJ screen: the song picker's search and the recorded mixes. */
@RunWith(RobolectricTestRunner.class)
public class DjLibraryPaneTest {
    private Application app;
    private RoomSession room;
    private ActivityController<DjActivity> screen;
    private DjActivity dj;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // "media" is MediaStore's authority, so the screen's MediaStore audio queries reach the
        // Media provider below.
        Robolectric.setupContentProvider(Media.class, "media");
        shadowOf(app).grantPermissions(MusicLibrary.permission());
        MusicLibrary.invalidate();
        room = DjTestKit.openRoom(app, "Library");
        screen = Robolectric.buildActivity(DjActivity.class, new Intent(app, DjActivity.class)).setup();
        dj = screen.get();
    }

    /** MediaStore's audio table with two phone songs. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Each row follows whatever projection the caller asks for: the id, title and file name
         * come from the song, duration is always 200000 ms, the path "Music/" and the size 9000,
         * and any other column is null. Selection, arguments and sort order are ignored, so both
         * songs always come back and any filtering by search text happens in the pane.
         */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(cols);
            // Each entry is {id, title, display name}.
            for (Object[] song : new Object[][]{{1L, "Blue Train", "blue.mp3"}, {2L, "Moanin", "moanin.mp3"}}) {
                Object[] row = new Object[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    String col = cols[i];
                    row[i] = col.equals(MediaStore.Audio.Media._ID) ? song[0] : col.equals(MediaStore.Audio.Media.TITLE) ? song[1]
                        : col.equals(MediaStore.Audio.Media.DISPLAY_NAME) ? song[2] : col.equals(MediaStore.Audio.Media.DURATION) ? 200000L
                        : col.equals(MediaStore.Audio.Media.RELATIVE_PATH) ? "Music/" : col.equals(MediaStore.Audio.Media.SIZE) ? 9000L : null;
                }
                c.addRow(row);
            }
            return c;
        }
        /**
         * The provider is read-only, and its write methods change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @After public void tearDown() {
        // Only an activity that is not already destroyed is taken through pause, stop and destroy.
        if (!dj.isDestroyed()) screen.pause().stop().destroy();
        // The room is closed on its own because RoomSession.current() is held outside the
        // activity.
        RoomSession s = RoomSession.current();
        if (s != null) s.close();
    }

    /**
     * Depth-first search for the first EditText whose hint equals hint. String.valueOf turns a
     * null hint into "null", so fields without a hint are skipped without an exception, and the
     * result is null when nothing matches.
     */
    private static EditText input(View v, String hint) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = input(((ViewGroup) v).getChildAt(i), hint);
            if (e != null) return e;
        }
        return null;
    }

    @Test public void songSearchForDeckAListsThePhoneSong() {
        // Index 0 is deck A, which is why the field is found by the hint "Search for deck A".
        dj.library.openSongs(0);
        dj.showLibrary();
        View pane = dj.library.view();
        EditText search = input(pane, "Search for deck A");
        assertNotNull(search);
        search.setText("train");
        // Results appear asynchronously, so the check polls. The lowercase "train" must still find
        // "Blue Train".
        waitFor(() -> findText(pane, "Blue Train") != null);
        assertNull(findText(pane, "Moanin"));
    }

    @Test public void aRecordedMixIsListedUploadedToTheRoomAndDeleted() throws Exception {
        // Writing into the recorder's folder is enough for the mixes tab to list it, and the list
        // shows the name without ".wav".
        File mix = new File(DjRecorder.dir(app), "mix-friday.wav");
        Files.write(mix.toPath(), RoomTestKit.wav());
        dj.showLibrary();
        // The assertion below relies on tab 4 being the one that lists recordings.
        dj.library.openTab(4);
        View pane = dj.library.view();
        assertNotNull(findText(pane, "mix-friday"));

        // A one-element array lets the callback store its reply, because a lambda can only capture
        // effectively final locals.
        Object[] reply = new Object[1];
        dj.library.uploadToRoom(mix, "Friday mix", r -> reply[0] = r);
        waitFor(() -> reply[0] != null);
        // The queue is awaited separately from the reply, so the test does not assume the room has
        // applied the upload when the callback runs.
        waitFor(() -> room.queue().length() == 1);
        // The reply is a JSONObject, and its "queued" count must be positive.
        assertTrue(((org.json.JSONObject) reply[0]).optInt("queued") > 0);

        // Runs the last step of deleting a mix without a dialog. The file must be gone and the
        // list must fall back to its empty text.
        DjLibraryPane.finishDeleteMix(dj.library, mix, "mix-friday.wav", "del");
        assertFalse(mix.exists());
        assertNull(findText(pane, "mix-friday"));
        assertNotNull(findText(pane, "No recordings yet"));
    }

    @Test public void aSessionIsListedRenamedAndDeleted() {
        DjSessions.Session s = DjSessions.begin(app, room.roomId, "Library");
        DjSessions.Song song = new DjSessions.Song();
        song.title = "Alpha";
        // A song is added so the session has content to be listed.
        DjSessions.add(app, s, song);
        dj.showLibrary();
        dj.library.openTab(3);
        View pane = dj.library.view();
        assertNotNull(findText(pane, s.title()));

        // A fresh EditText holds the new name that confirmRenameSession reads.
        EditText name = new EditText(dj);
        name.setText("Friday set");
        DjLibraryPane.confirmRenameSession(dj.library, s, name, null, 0);
        // The stored session and the list on screen both show the new title.
        assertEquals("Friday set", DjSessions.find(app, s.id).title());
        assertNotNull(findText(pane, "Friday set"));

        DjLibraryPane.finishDeleteSession(dj.library, s, "del");
        assertNull(DjSessions.find(app, s.id));
        assertNull(findText(pane, "Friday set"));
    }

    @Test public void uploadingAMissingFileOnlySaysSo() {
        // The callback throws, so any reply at all fails the test.
        dj.library.uploadToRoom(new File(DjRecorder.dir(app), "gone.wav"), "Gone", r -> { throw new AssertionError(); });
        assertEquals("File missing", ShadowToast.getTextOfLatestToast());
        // A missing file only raises a toast and queues nothing.
        assertEquals(0, room.queue().length());
    }
}
