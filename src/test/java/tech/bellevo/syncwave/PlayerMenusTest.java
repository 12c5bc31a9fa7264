/*
 * Tests the room menus by driving the `Menus` helper of an open `RoomActivity` against the served
 * stub backend, then reading the results back from its `RoomSession`. Each action goes through the
 * server and only shows up in the session once the reply or a later poll lands. So every check is
 * a `waitFor` on session state, not an assertion made straight after the call.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** The room sidebar pages: queue, playlists and session settings, each through its own action. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenusTest {
    /**
     * The rule supplies a fresh served backend per test; `setUp` copies it out so the tests can
     * pass it to `PlayerKit.hostRoom`.
     */
    @Rule public final RoomTestKit.Served served = new RoomTestKit.Served();
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        backend = served.backend;
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Reads the queue entry's own "id", which `playItem` and `moveBy` take; `optInt` gives 0 when
     * the entry or field is missing.
     */
    private static int id(RoomSession s, int i) { return s.queue().optJSONObject(i).optInt("id"); }
    /**
     * The song's title sits in the entry's nested "track" object, parsed through `Track.of`.
     */
    private static String title(RoomSession s, int i) { return Track.of(s.queue().optJSONObject(i).optJSONObject("track")).title; }

    @Test public void queuePagePlaysMovesAndClears() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "a", "b", "c"), 3);
        Menus m = a.menus;
        assertNotNull(m.body("queue"));
        // Index 1 of the queue a, b, c is "b".
        m.playItem(id(a.s, 1));
        // Both conditions are needed: "b" must be the current track and the room must be running.
        waitFor(() -> !a.s.isPaused() && "b".equals(a.s.track().title));
        // "c" moves up before "b"; the queue order follows.
        m.moveBy(id(a.s, 2), -1);
        // Before the move the queue is a, b, c; moving index 2 up by one gives a, c, b, so index 1
        // now holds "c".
        waitFor(() -> "c".equals(title(a.s, 1)));
        // Clearing what was played before "b" leaves only the song playing.
        m.clear("played");
        // "a" and "c" are removed, so "b" alone remains and is at index 0.
        waitFor(() -> a.s.queue().length() == 1);
        assertEquals("b", title(a.s, 0));
    }

    @Test public void playlistIsSavedLoadedAndDeleted() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "a", "b"), 2);
        EditText name = new EditText(a);
        // The spinner starts on entry 0, "Whole queue".
        Spinner which = a.menus.spinner(new String[]{"Whole queue", "From current track"}, 0);
        // A nameless playlist is refused before anything is sent.
        Menus.savePlaylist(a.menus, name, which, null);
        name.setText("Evening");
        // The second call carries the name, so it is the one expected to reach the server.
        Menus.savePlaylist(a.menus, name, which, null);
        // "playlists" may be absent from the state until a save lands, hence the null check before
        // the length.
        waitFor(() -> a.s.state.optJSONArray("playlists") != null && a.s.state.optJSONArray("playlists").length() == 1);
        // A successful save empties the name field.
        assertEquals("", name.getText().toString());
        JSONObject pl = a.s.state.optJSONArray("playlists").optJSONObject(0);
        assertEquals("Evening", pl.optString("name"));
        // The playlist is deleted by the id the server gave it, read from the saved entry.
        Menus.deletePlaylist(a.menus, pl.optInt("id"), null, 0);
        waitFor(() -> a.s.state.optJSONArray("playlists").length() == 0);
    }

    @Test public void sessionPageRenamesAndOpensTheRoom() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        EditText name = new EditText(a);
        name.setText("  Garden party ");
        Menus.renameSession(a.menus, name, null);
        waitFor(() -> "Garden party".equals(a.s.roomName()));
        // `setPublic` is handed the room object as the session currently holds it, then the flag
        // is read back from fresh state.
        a.menus.setPublic(a.s.state.optJSONObject("room"), true);
        waitFor(() -> a.s.state.optJSONObject("room").optBoolean("public"));
        a.menus.setPublic(a.s.state.optJSONObject("room"), false);
        waitFor(() -> !a.s.state.optJSONObject("room").optBoolean("public"));
    }
}
