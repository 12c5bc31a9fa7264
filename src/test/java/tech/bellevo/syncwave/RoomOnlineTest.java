/*
 * Runs a hosted room end to end against the Backend that the Served rule starts. It creates a room
 * through Api, uploads a generated WAV and stops playback. It then opens a RoomSession and checks
 * that play and pause reach the session's state, and that the shared player loads a media URL
 * served by that same backend. The admin token goes into Prefs before the session opens, and the
 * test then expects the session to report isAdmin.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;

import androidx.media3.common.MediaItem;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** Host a room on the backend, add a song, play it: the engine plays the room's media in sync. */
@RunWith(RobolectricTestRunner.class)
public class RoomOnlineTest {
    @Rule public final RoomTestKit.Served served = new RoomTestKit.Served();
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        // The backend exists only after the rule's before() has run, so it is read here rather
        // than in a field initializer.
        backend = served.backend;
        ctx = RuntimeEnvironment.getApplication();
        // The Api below reads Prefs.server(ctx), and RoomSession.open is given only ctx and the
        // id, so both must find this backend's URL already stored.
        Prefs.setServer(ctx, backend.url());
    }

    @Test public void hostPlaysTheQueueInSync() throws Exception {
        Api api = new Api(Prefs.server(ctx), Prefs.deviceId(ctx), "Host");
        // The reply carries the room's id and adminToken; the token is kept both in Prefs for the
        // session and on this Api for the upload and control calls.
        JSONObject room = api.post("/rooms", new JSONObject().put("name", "Kitchen").put("public", false).put("lanVisible", true));
        String id = room.getString("id");
        Prefs.setAdminToken(ctx, id, room.getString("adminToken"));
        api.setAdminToken(room.getString("adminToken"));
        byte[] wav = RoomTestKit.wav();
        api.upload(id, new ByteArrayInputStream(wav), wav.length, "tone.wav", "mode=end");
        // An upload into an idle room starts it at once (as LocalHub does), so stop it first.
        api.post("/rooms/" + id + "/control", new JSONObject().put("op", "stop"));

        RoomSession s = RoomSession.open(ctx, id);
        // clock.ready only turns true once SyncClock has finished its lock window, so waiting on
        // it keeps userPlay from running while the clock is still locking.
        waitFor(() -> s.isAdmin && s.queue().length() == 1 && s.clock.ready);
        assertEquals("Kitchen", s.roomName());
        assertTrue(s.isPaused());

        s.userPlay();
        waitFor(() -> !s.isPaused());
        // The expected title is the uploaded file name "tone.wav" with its extension dropped.
        assertEquals("tone", s.track().title);
        // The engine loads the room's media URL into the shared player.
        waitFor(() -> {
            // The shared player is fetched again on every poll, and the item counts only once its
            // URI points under the backend's URL at a media/ path.
            MediaItem item = PlayerHolder.get(ctx).player.getCurrentMediaItem();
            return item != null && item.localConfiguration != null
                    && item.localConfiguration.uri.toString().startsWith(backend.url())
                    && item.localConfiguration.uri.toString().contains("media/");
        });

        s.userPause();
        waitFor(s::isPaused);
        // Pausing changes only the play state; the session stays open for the rule to close.
        assertFalse(s.isClosed());
    }
}
