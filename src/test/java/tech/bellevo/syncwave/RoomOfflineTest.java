/*
 * Runs an offline room on this phone's LocalHub, with the app's RoomSession as host and a guest
 * Api on the loopback URL reading the state a guest sees. setUp creates the room and stores its
 * loopback server and admin token in Prefs, so RoomSession.open joins as host. It also builds a
 * host Api with the token and a guest Api without one. The tests upload generated WAV tracks and
 * check play, pause, seek, a ranged fetch, the move to the next track, in-points, queue clearing,
 * playlist loading, resync and that only the host may control the room.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An offline room on this phone's LocalHub, and a second client on 127.0.0.1 following it. */
@RunWith(RobolectricTestRunner.class)
public class RoomOfflineTest {
    private Context ctx;
    private String id;
    private Api host, guest;

    @Before public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        JSONObject room = LocalHub.get(ctx).createRoom("Garden", true);
        id = room.getString("id");
        // The loopback URL makes the session and both Apis reach the hub on 127.0.0.1.
        Prefs.setRoomServer(ctx, id, LocalHub.loopbackUrl());
        Prefs.setAdminToken(ctx, id, room.getString("adminToken"));
        host = new Api(LocalHub.loopbackUrl(), "host-api", "Host");
        host.setAdminToken(room.getString("adminToken"));
        guest = new Api(LocalHub.loopbackUrl(), "guest-1", "Guest");
    }

    @After public void tearDown() {
        RoomSession s = RoomSession.current();
        if (s != null) s.close();
    }

    private JSONObject guestPlayback() throws Exception {
        // Each call is a fresh guest poll, so every check sees the latest state; only the playback
        // object is returned.
        JSONObject m = (JSONObject) guest.call("POST", "/rooms/" + id + "/poll", null, new JSONObject().put("c0", 0));
        return m.getJSONObject("state").getJSONObject("playback");
    }

    private void upload(String name) throws Exception {
        byte[] wav = RoomTestKit.wav();
        // A track's title is its upload name without the extension: one.wav shows as one.
        host.upload(id, new ByteArrayInputStream(wav), wav.length, name, "mode=end");
    }

    @Test public void guestFollowsHostPlayPauseSeek() throws Exception {
        upload("one.wav");
        // An upload into an idle room starts it at once, so stop it first.
        host.post("/rooms/" + id + "/control", new JSONObject().put("op", "stop"));
        RoomSession s = RoomSession.open(ctx, id);
        // The session is ready once it is admin and sees the single uploaded track.
        waitFor(() -> s.isAdmin && s.queue().length() == 1);
        assertTrue(s.isLocal());
        assertTrue(guestPlayback().getBoolean("paused"));

        s.userPlay();
        // An exception counts as not yet, so a failed poll retries until waitFor gives up.
        waitFor(() -> { try { return !guestPlayback().getBoolean("paused"); } catch (Exception e) { return false; } });
        assertEquals("one", guestPlayback().getJSONObject("track").getString("title"));

        s.userSeek(1.25);
        // The position in seconds is (startAt - anchor) / 1000; after a seek to 1.25 s the two
        // differ by about 1250 ms.
        waitFor(() -> { try { JSONObject p = guestPlayback(); return Math.abs((p.getDouble("startAt") - p.getDouble("anchor")) / 1000 - 1.25) < 0.01; } catch (Exception e) { return false; } });

        s.userPause();
        waitFor(() -> { try { return guestPlayback().getBoolean("paused"); } catch (Exception e) { return false; } });

        // The guest fetches the song with a Range request, as a player does.
        String url = host.abs(guestPlayback().getJSONObject("track").getString("url"));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Bytes 0 to 43 inclusive make 44 bytes, answered with 206 Partial Content.
        c.setRequestProperty("Range", "bytes=0-43");
        assertEquals(206, c.getResponseCode());
        assertEquals(44, c.getInputStream().readAllBytes().length);
    }

    @Test public void nextTrackStartsThoughAGuestNeverConfirms() throws Exception {
        upload("a.wav"); upload("b.wav");   // the first starts at once
        // A player reports the song's length (2 s), so "b" is soon pending as the next track.
        int a = guestPlayback().getJSONObject("track").getInt("id");
        // A 2 s duration lets the hub treat track a as nearly over and make b pending.
        guest.post("/rooms/" + id + "/send", new JSONObject().put("t", "meta").put("trackId", a).put("duration", 2));
        // Host and guest both keep polling; neither confirms it is ready for the pending track.
        waitFor(() -> { try {
            // The host keeps polling alongside the guest; the loop ends when the guest sees b
            // playing, though no one sent a ready message.
            host.call("POST", "/rooms/" + id + "/poll", null, new JSONObject());
            return "b".equals(guestPlayback().getJSONObject("track").getString("title"));
        } catch (Exception e) { return false; } });
    }

    @Test public void nextTrackStartsAtItsInPoint() throws Exception {
        upload("a.wav");
        byte[] wav = RoomTestKit.wav();
        int b = host.upload(id, new ByteArrayInputStream(wav), wav.length, "b.wav", "mode=end").getInt("trackId");
        // Each points entry is an array that starts with the track id; here 0.5 is b's in-point,
        // which the last check reads back.
        host.post("/rooms/" + id + "/control", new JSONObject().put("op", "points")
                .put("list", new JSONArray().put(new JSONArray().put(b).put(0.5).put(0).put(0))));
        int a = guestPlayback().getJSONObject("track").getInt("id");
        guest.post("/rooms/" + id + "/send", new JSONObject().put("t", "meta").put("trackId", a).put("duration", 2));
        waitFor(() -> { try { return "b".equals(guestPlayback().getJSONObject("track").getString("title")); } catch (Exception e) { return false; } });
        JSONObject p = guestPlayback();
        // b must start within 0.01 s, that is 10 ms, of its 0.5 s in-point.
        assertEquals(0.5, (p.getDouble("startAt") - p.getDouble("anchor")) / 1000, 0.01);
    }

    @Test public void clearPlaylistLoadAndResyncFollowWhatTheAppSends() throws Exception {
        upload("a.wav"); upload("b.wav"); upload("c.wav");
        host.call("POST", "/rooms/" + id + "/control", null, new JSONObject().put("op", "play"));
        // The playlist holds all three tracks and is saved before next moves a to played.
        JSONObject pl = host.post("/rooms/" + id + "/playlists", new JSONObject().put("name", "All").put("which", "all"));
        host.call("POST", "/rooms/" + id + "/control", null, new JSONObject().put("op", "next"));

        // Only the played item goes; the current and upcoming stay.
        host.post("/rooms/" + id + "/queue/clear", new JSONObject().put("which", "played"));
        JSONArray q = ((JSONObject) guest.call("POST", "/rooms/" + id + "/poll", null, new JSONObject())).getJSONObject("state").getJSONArray("queue");
        // After next, a is played, b current and c upcoming; clearing played leaves b and c.
        assertEquals(2, q.length());

        // Replace keeps only the current item before loading the playlist.
        JSONObject r = host.post("/rooms/" + id + "/playlists/" + pl.getInt("id") + "/load", new JSONObject().put("mode", "replace"));
        assertEquals(3, r.getInt("added"));
        q = ((JSONObject) guest.call("POST", "/rooms/" + id + "/poll", null, new JSONObject())).getJSONObject("state").getJSONArray("queue");
        // Replace keeps b and adds the three playlist tracks: 1 + 3 = 4.
        assertEquals(4, q.length());

        int before = guestPlayback().getInt("resyncVer");
        host.post("/rooms/" + id + "/resync", new JSONObject());
        // Each resync call raises resyncVer by exactly one.
        assertEquals(before + 1, guestPlayback().getInt("resyncVer"));

        // Only the host may control the room.
        try {
            guest.call("POST", "/rooms/" + id + "/control", null, new JSONObject().put("op", "pause"));
            // Reached only if the guest's control call succeeds, which fails the test.
            assertFalse("guest controlled the room", true);
        } catch (Api.ApiException e) {
            // A guest's control call must fail with HTTP 403.
            assertEquals(403, e.status);
        }
    }
}
