package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.CoreKit.click;
import static tech.bellevo.syncwave.CoreKit.text;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/** The room's Library page (browse, search, refresh, pick) and the DJ screen's song picker. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class PlayerLibraryPaneTest {
    private Backend backend;
    private Application app;
    private ActivityController<DjActivity> dj;

    @Before public void setUp() {
        backend = Backend.start(0);
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PlayerLibraryTest.FakeMedia.class, "media");
        shadowOf(app).grantPermissions(MusicLibrary.permission());
        MusicLibrary.invalidate();
        // The host's empty queue would otherwise fill itself from the phone's songs.
        Prefs.put(app, "autoFill", "0");
    }

    @After public void tearDown() {
        if (dj != null) dj.pause().stop().destroy();
        RoomSession s = RoomSession.current();
        if (s != null) s.close();
        if (backend != null) backend.stop();
    }

    /** A room hosted on the backend stand-in, its Library page open with the phone's two songs read. */
    private RoomActivity libraryPage() throws Exception {
        RoomActivity a = PlayerKit.open(app, PlayerKit.hostRoom(app, backend), 0);
        a.openMenu("library");
        View w = a.getWindow().getDecorView();
        waitFor(() -> text(w, "2 songs on this phone") != null);
        return a;
    }

    /** The Library page's list (the player above it shows the playing title too). */
    private static View list(View v) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof LibraryPane.Adapter) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View l = list(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /** The resource shown by the add button of the row titled title. */
    private static int icon(View w, String title) {
        ViewGroup row = (ViewGroup) text(list(w), title).getParent().getParent();
        return shadowOf(((ImageView) row.getChildAt(2)).getDrawable()).getCreatedFromResId();
    }

    private static String queued(RoomSession s, int i) {
        return Track.of(s.queue().optJSONObject(i).optJSONObject("track")).title;
    }

    @Test public void foldersOpenIntoTheirSongsAndATapPlaysOneInTheRoom() throws Exception {
        RoomActivity a = libraryPage();
        View w = a.getWindow().getDecorView();
        click(w, "Folders");
        waitFor(() -> text(w, "2 folders") != null);
        click(w, "Jazz");
        waitFor(() -> text(w, "← Folders") != null && text(w, "1 songs") != null);
        assertNotNull(text(w, "Blue Train"));
        assertNull(text(w, "mix.v2"));
        // The host's tap uploads the phone's file and plays it now.
        click(w, "Blue Train");
        waitFor(() -> a.s.queue().length() == 1);
        assertEquals("blue", queued(a.s, 0));
    }

    @Test public void searchListsPhoneAndWebHitsAndAPickJoinsTheRoom() throws Exception {
        RoomActivity a = libraryPage();
        View w = a.getWindow().getDecorView();
        EditText box = CoreKit.edit(w, "Songs, artists");
        // A link is added to the room, not remembered; the box empties.
        box.setText(backend.url() + "media/tone-c.wav");
        click(w, "Search");
        waitFor(() -> a.s.queue().length() == 1 && box.getText().length() == 0);
        assertTrue(RecentSearches.getRecent(app).isEmpty());

        box.setText("in");
        click(w, "Search");
        // Every source has answered once the status line names the query.
        waitFor(() -> text(w, "\u201cin\u201d") != null);
        assertNotNull(text(w, "This phone  1"));
        assertNotNull(text(w, "Audius  2"));
        assertNotNull(text(w, "Blue Train"));
        assertEquals(List.of("in"), RecentSearches.getRecent(app));
        click(list(w), "Morning Tone");
        waitFor(() -> a.s.queue().length() == 2);
        assertEquals("Morning Tone", queued(a.s, 1));
        // The sent row's button turns into a check.
        waitFor(() -> icon(w, "Morning Tone") == R.drawable.ic_check);

        // With the server gone the pick fails, and its button is ready to send again.
        backend.stop();
        backend = null;
        int toasts = ShadowToast.shownToastCount();
        click(list(w), "Low Hum");
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        ViewGroup row = (ViewGroup) text(list(w), "Low Hum").getParent().getParent();
        assertEquals(1f, row.getChildAt(2).getAlpha(), 0f);
    }

    @Test public void refreshRescansTheMusicFoldersAndReadsTheLibraryAgain() throws Exception {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        File fresh = new File(music, "fresh.wav");
        Files.write(fresh.toPath(), RoomTestKit.wav());
        RoomActivity a = libraryPage();
        View w = a.getWindow().getDecorView();
        PlayerLibraryTest.FakeMedia.selection = null;
        // The status row's refresh button does what pulling the list down does.
        ArrayList<View> found = new ArrayList<>();
        w.findViewsWithText(found, "Refresh the music on this phone", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        SwipeRefreshLayout pull = (SwipeRefreshLayout) list(w).getParent();
        assertTrue(pull.isRefreshing());
        // The new file goes to the media scanner, the library is read again and the spinner stops.
        waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(fresh.getAbsolutePath())
                && PlayerLibraryTest.FakeMedia.selection != null && !pull.isRefreshing());
    }

    /** The DJ screen on an offline room, its library open on the song picker. */
    private DjActivity djPicker(int deck) {
        dj = Robolectric.buildActivity(DjActivity.class, new Intent(app, DjActivity.class)).setup();
        DjActivity d = dj.get();
        d.library.openSongs(deck);
        d.showLibrary();
        return d;
    }

    @Test public void pickingAPhoneSongUploadsItNextAndLoadsTheDeck() throws Exception {
        RoomSession room = DjTestKit.openRoom(app, "Picker");
        DjActivity d = djPicker(0);
        View pane = d.library.view();
        waitFor(() -> text(pane, "All songs") != null);
        click(pane, "All songs");
        waitFor(() -> text(pane, "mix.v2") != null);
        click(pane, "mix.v2");
        waitFor(() -> room.queue().length() == 1);
        assertEquals("mix.v2", queued(room, 0));
        // The picker hands the pick to the deck it was aimed at.
        waitFor(() -> DjEngine.get().decks[0].track != null);
    }

    @Test public void aBpmRangeStillBeingTypedKeepsThePhoneSongs() throws Exception {
        DjTestKit.openRoom(app, "Range");
        DjActivity d = djPicker(0);
        View pane = d.library.view();
        waitFor(() -> text(pane, "All songs") != null);
        // The upper bound isn't typed yet, so no bpm window applies.
        CoreKit.edit(pane, "Search for deck A").setText("bpm:120-");
        waitFor(() -> text(pane, "Phone  2") != null && text(pane, "mix.v2") != null);
    }

    @Test public void aListenersRequestNamesWhoSentItAndIsApproved() throws Exception {
        RoomSession room = DjTestKit.openRoom(app, "Requests");
        byte[] wav = RoomTestKit.wav();
        new Api(LocalHub.loopbackUrl(), "guest-1", "Mia")
                .upload(room.roomId, new ByteArrayInputStream(wav), wav.length, "hum.wav", "suggest=1");
        waitFor(() -> room.suggestions().length() == 1);
        DjActivity d = djPicker(-1);
        View pane = d.library.view();
        click(pane, "Requests  1");
        waitFor(() -> text(pane, "from Mia") != null);
        click(pane, "hum");
        waitFor(() -> room.queue().length() == 1);
        assertEquals("approved", room.suggestions().optJSONObject(0).optString("status"));
    }
}
