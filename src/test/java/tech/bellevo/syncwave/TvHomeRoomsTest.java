/*
 * Creates a public room over plain HTTP with the post helper, as a host device would. It then
 * opens TvHomeActivity on its rooms screen against the same backend and checks that tapping the
 * room's row starts an activity carrying that room's id.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** TV home: the rooms screen lists the backend's public rooms and the row joins one. */
@RunWith(RobolectricTestRunner.class)
public class TvHomeRoomsTest {
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
        Prefs.setServer(ctx, backend.url());
    }

    @After public void tearDown() { backend.stop(); }

    /**
     * Sends body as JSON to api.php with the path in p, the device id header and, when given, the
     * room admin token. HttpURLConnection throws on an error status, so a failed call fails the
     * test.
     */
    private JSONObject post(String path, String device, String admin, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "api.php?p=" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("x-device-id", device);
        if (admin != null) c.setRequestProperty("x-admin-token", admin);
        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        try (InputStream in = c.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
    }

    @Test public void roomsScreenListsPublicRoomsAndJoins() throws Exception {
        JSONObject room = post("/rooms", "host-1", null, new JSONObject().put("name", "Kitchen").put("public", true));
        // The host's poll uses the id and adminToken from the create reply.
        post("/rooms/" + room.getString("id") + "/poll", "host-1", room.getString("adminToken"), new JSONObject());

        TvHomeActivity a = Robolectric.buildActivity(TvHomeActivity.class,
                new Intent(ctx, TvHomeActivity.class).putExtra(TvHomeActivity.SHOW_ROOMS, true)).setup().get();
        View root = a.getWindow().getDecorView();
        // Reuses TvLiveTest.waitFor, which idles the main looper until the room name is drawn or
        // 20 s pass.
        TvLiveTest.waitFor(() -> RoomTestKit.findText(root, "Kitchen") != null);

        // Tapping the row joins the room on this server and opens the room screen.
        View row = (View) RoomTestKit.findText(root, "Kitchen").getParent().getParent();
        row.performClick();
        Intent next = org.robolectric.Shadows.shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        org.junit.Assert.assertEquals(room.getString("id"), next.getStringExtra("room"));
    }
}
