/*
 * Checks that a link shared into ShareActivity while a RoomSession is open becomes a pending
 * suggestion in that room. The host creates the room through its own Api, and the test opens the
 * session and waits for the room's name. It then launches the activity with a SEND intent whose
 * text embeds a media URL and clicks the "Request it" row in the dialog it shows. Finally it polls
 * the room as host until a suggestion appears.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tech.bellevo.syncwave.RoomTestKit.findText;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;

/** Share a link into the open room: a guest's link becomes a request for the host. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule public final RoomTestKit.Served served = new RoomTestKit.Served();
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        backend = served.backend;
        ctx = RuntimeEnvironment.getApplication();
        Prefs.setServer(ctx, backend.url());
    }

    @Test public void sharedLinkIsRequestedInTheRoom() throws Exception {
        Api host = new Api(backend.url(), "host-1", "Host");
        JSONObject room = host.post("/rooms", new JSONObject().put("name", "Den"));
        host.setAdminToken(room.getString("adminToken"));
        RoomSession s = RoomSession.open(ctx, room.getString("id"));
        // Waiting for the name makes sure the session has loaded the room before the share
        // arrives.
        waitFor(() -> s.roomName().equals("Den"));

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Listen to this: " + backend.url() + "media/song.mp3 !");
        ShareActivity a = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertNotNull(sheet);
        View request = findText(sheet.getWindow().getDecorView(), "Request it");
        ((View) request.getParent()).performClick();
        assertTrue(a.isFinishing());

        // Polling repeats until one suggestion exists; any exception, including one from an empty
        // state, counts as not there yet.
        waitFor(() -> {
            try {
                JSONObject m = (JSONObject) host.call("POST", "/rooms/" + s.roomId + "/poll", null, new JSONObject());
                return m.getJSONObject("state").getJSONArray("suggestions").length() == 1;
            } catch (Exception e) { return false; }
        });
        JSONObject sug = ((JSONObject) host.call("POST", "/rooms/" + s.roomId + "/poll", null, new JSONObject()))
                .getJSONObject("state").getJSONArray("suggestions").getJSONObject(0);
        assertEquals("pending", sug.getString("status"));
        // The track is matched only by its file name appearing in its JSON.
        assertTrue(sug.getJSONObject("track").toString().contains("song.mp3"));
    }
}
