/*
 * Checks two room-session paths against the Backend from the RoomTestKit.Served rule. A room link
 * with an admin token in its fragment, opened in MainActivity, must start RoomActivity for that
 * room and store the link's server and token. A RoomSession must then join as admin. A session for
 * a recent room the server lacks must close with a fixed message and drop the room from the
 * recents.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** Join by a room link, and leave a room the server no longer has. */
@RunWith(RobolectricTestRunner.class)
public class RoomJoinTest {
    @Rule public final RoomTestKit.Served served = new RoomTestKit.Served();
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        // The rule owns the backend; this class only points Prefs at it.
        backend = served.backend;
        ctx = RuntimeEnvironment.getApplication();
        Prefs.setServer(ctx, backend.url());
    }

    @Test public void roomLinkOpensTheRoomAsHost() throws Exception {
        // Another client creates the room, so the admin token reaches this app only through the
        // link.
        JSONObject room = new Api(backend.url(), "other", "Other").post("/rooms", new JSONObject().put("name", "Den"));
        String id = room.getString("id"), tok = room.getString("adminToken");
        // The room id goes in the r query parameter, and the token in the fragment after #admin=.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(backend.url() + "room.html?r=" + id + "#admin=" + tok));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, link).setup().get();

        // Other activities may start first, so intents are skipped until the one for RoomActivity.
        Intent next = shadowOf(a).getNextStartedActivity();
        while (next != null && !RoomActivity.class.getName().equals(next.getComponent().getClassName()))
            next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(id, next.getStringExtra("room"));
        assertEquals(Prefs.normalizeServer(backend.url()), Prefs.roomServer(ctx, id));
        assertEquals(tok, Prefs.adminToken(ctx, id));

        // The session joins that server with the host's token.
        RoomSession s = RoomSession.open(ctx, id);
        // isAdmin shows the stored token was accepted, and the name shows the session reached the
        // room.
        waitFor(() -> s.isAdmin && "Den".equals(s.roomName()));
    }

    @Test public void roomGoneFromTheServerClosesWithAMessage() {
        // The server has no room zzzz99, but it is listed as recent so its removal can be checked.
        Prefs.addRecentRoom(ctx, "zzzz99");
        List<String> closed = new ArrayList<>();
        RoomSession s = RoomSession.open(ctx, "zzzz99");
        s.addListener(new RoomSession.Listener() {
            @Override public void onState() { }
            @Override public void onToast(String msg, boolean error) { }
            @Override public void onClosed(String reason) { closed.add(reason); }
        });
        // Only onClosed matters here; the other callbacks are ignored.
        waitFor(() -> !closed.isEmpty());
        assertEquals("This session no longer exists.", closed.get(0));
        assertTrue(s.isClosed());
        assertFalse(Prefs.recentRooms(ctx).contains("zzzz99"));
    }
}
