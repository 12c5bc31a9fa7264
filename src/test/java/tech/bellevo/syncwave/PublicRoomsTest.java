/*
 * Checks the public rooms screen against a Backend started for each test: a host creates a public
 * room named Kitchen and polls it, two recent rooms are seeded in Prefs, and the activity is
 * opened. Once Kitchen shows, the recent room with no room server of its own must be pruned
 * together with its admin token, while the one tied to another server stays. Tapping the Kitchen
 * row must start an activity for that room and record this server as its room server.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.findText;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** Public rooms: lists the server's live public rooms, prunes only this server's gone recents. */
@RunWith(RobolectricTestRunner.class)
public class PublicRoomsTest {
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
        // gone99 gets no room server of its own below, so only this setting ties it to the
        // Backend.
        Prefs.setServer(ctx, backend.url());
    }

    @After public void tearDown() { backend.stop(); }

    @Test public void listsPublicRoomsAndKeepsOtherServersRecents() throws Exception {
        Api host = new Api(backend.url(), "host-1", "Host");
        JSONObject room = host.post("/rooms", new JSONObject().put("name", "Kitchen").put("public", true));
        host.setAdminToken(room.getString("adminToken"));
        // Polls once as host with the admin token, as hostedRoom in RadarTest does to put a room's
        // host online.
        host.call("POST", "/rooms/" + room.getString("id") + "/poll", null, new JSONObject());
        // A room of an offline hub, and one this server has dropped.
        Prefs.addRecentRoom(ctx, "lan123");
        Prefs.setRoomServer(ctx, "lan123", "http://127.0.0.1:8788/");
        Prefs.setAdminToken(ctx, "lan123", "hub-token");
        Prefs.addRecentRoom(ctx, "gone99");
        Prefs.setAdminToken(ctx, "gone99", "old-token");

        PublicRoomsActivity a = Robolectric.buildActivity(PublicRoomsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // The list loads asynchronously; the pruning checks run only after Kitchen shows, so the
        // server's answer has been handled by then.
        waitFor(() -> findText(root, "Kitchen") != null);
        assertFalse(Prefs.recentRooms(ctx).contains("gone99"));
        assertEquals(null, Prefs.adminToken(ctx, "gone99"));
        assertTrue(Prefs.recentRooms(ctx).contains("lan123"));
        assertEquals("hub-token", Prefs.adminToken(ctx, "lan123"));

        // Tapping the row opens the room on this server.
        ((View) findText(root, "Kitchen").getParent().getParent()).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(room.getString("id"), next.getStringExtra("room"));
        // The server is compared in normalized form, the form the app stores.
        assertEquals(Prefs.normalizeServer(backend.url()), Prefs.roomServer(ctx, room.getString("id")));
    }
}
