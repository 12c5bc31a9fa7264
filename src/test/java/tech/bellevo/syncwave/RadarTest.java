/*
 * Exercises LAN discovery against this phone's LocalHub. A LanUdp.Listener must hear the announce
 * a hosted session sends. RadarActivity, given a typed code, must find the room and open it.
 * LanScan.scanAsync must report a hub room with its server, name, host name and status line. Rooms
 * come from DjTestKit.openRoom, or from hostedRoom, which creates a room on LocalHub and polls it
 * as host; tearDown closes whatever RoomSession is current, so a session opened by one test does
 * not run into the next.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Nearby radar on the test JVM's own LAN (build/netns/bin/java): a hosted room's announce is heard
 * and joined, and the LAN sweep lists the hub's rooms.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After public void tearDown() {
        RoomSession s = RoomSession.current();
        if (s != null) s.close();
    }

    /** A LocalHub room with its host online, standing for another phone on the LAN. */
    private String hostedRoom() throws Exception {
        // The returned JSON carries the new id and adminToken; the token makes the Api below act
        // as host.
        JSONObject room = LocalHub.get(ctx).createRoom("Garden", true);
        Api host = new Api(LocalHub.loopbackUrl(), "host-phone", "Pixel");
        host.setAdminToken(room.getString("adminToken"));
        // This host poll is what puts the host online for the sweep's listing.
        host.call("POST", "/rooms/" + room.getString("id") + "/poll", null, new JSONObject());
        return room.getString("id");
    }

    @Test public void theHostsAnnounceIsHeardOnTheLan() throws Exception {
        // Synchronized because the listener adds to it while waitFor reads it, possibly on
        // different threads.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        LanUdp.Listener udp = new LanUdp.Listener();
        // Each announce is recorded as one "server code name" string, so it can be matched against
        // want in one step.
        udp.start(ctx, (server, code, name) -> heard.add(server + " " + code + " " + name));
        try {
            // This phone hosts an offline room visible on the LAN: its session starts the announce.
            String id = DjTestKit.openRoom(ctx, "Garden").roomId;
            String want = Prefs.normalizeServer(LocalHub.get(ctx).baseUrl()) + " " + id + " Garden";
            waitFor(() -> heard.contains(want));
            assertFalse(want, want.contains("127.0.0.1"));
        } finally {
            udp.stop();
        }
    }

    @Test public void radarJoinsTheRoomWhoseCodeWasTyped() throws Exception {
        String id = DjTestKit.openRoom(ctx, "Garden").roomId;
        RadarActivity a = Robolectric.buildActivity(RadarActivity.class,
                new Intent(ctx, RadarActivity.class).putExtra("code", id)).setup().get();
        // RadarActivity finishes itself after opening the room, so finishing marks the search as
        // done.
        waitFor(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("room"));
        // The announce or the LAN sweep found it at the hub's LAN address.
        String server = Prefs.roomServer(ctx, id);
        assertEquals(Prefs.normalizeServer(LocalHub.get(ctx).baseUrl()), Prefs.normalizeServer(server));
        // Fetching the room from the stored server shows that address really serves it under the
        // name Garden.
        assertEquals("Garden", new Api(server, "guest", "Guest").get("/rooms/" + id).getJSONObject("room").getString("name"));
        assertTrue(Prefs.recentRooms(ctx).contains(id));
    }

    @Test public void lanSweepListsTheHubsVisibleRooms() throws Exception {
        String id = hostedRoom();
        List<LanScan.Room> found = Collections.synchronizedList(new ArrayList<>());
        // A one-element array lets the anonymous listener set a flag that the lambda in waitFor
        // can read.
        boolean[] done = {false};
        LanScan.scanAsync(null, new LanScan.Listener() {
            @Override public void onStatus(String msg) { }
            @Override public void onRoom(LanScan.Room r) { found.add(r); }
            @Override public void onDone() { done[0] = true; }
        });
        waitFor(() -> done[0]);
        LanScan.Room r = null;
        // The room is picked by id, since the sweep may report other rooms too.
        for (LanScan.Room x : found) if (x.id.equals(id)) r = x;
        assertEquals(LocalHub.get(ctx).baseUrl(), r.server);
        assertEquals("Garden", r.name);
        assertEquals("Pixel", r.hostName);
        assertTrue(r.sub.startsWith("Offline room"));
    }
}
