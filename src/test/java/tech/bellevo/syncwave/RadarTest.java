package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;
import android.content.Intent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Nearby radar: a room announced on the LAN is joined; a hub's /discover lists its rooms. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A LocalHub room with its host online, standing for another phone on the LAN. */
    private String hostedRoom() throws Exception {
        JSONObject room = LocalHub.get(ctx).createRoom("Garden", true);
        Api host = new Api(LocalHub.loopbackUrl(), "host-phone", "Pixel");
        host.setAdminToken(room.getString("adminToken"));
        host.call("POST", "/rooms/" + room.getString("id") + "/poll", null, new JSONObject());
        return room.getString("id");
    }

    @Test public void radarJoinsTheRoomWhoseCodeWasTyped() throws Exception {
        String id = hostedRoom();
        RadarActivity a = Robolectric.buildActivity(RadarActivity.class,
                new Intent(ctx, RadarActivity.class).putExtra("code", id)).setup().get();
        byte[] p = new JSONObject().put("service", "SyncWave").put("r", id).put("n", "Garden")
                .put("s", LocalHub.get(ctx).baseUrl()).toString().getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket out = new DatagramSocket()) {
            waitFor(() -> {
                try { out.send(new DatagramPacket(p, p.length, InetAddress.getLoopbackAddress(), LanUdp.PORT)); }
                catch (Exception ignored) { }
                return a.isFinishing();
            });
        }
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getStringExtra("room"));
        // UDP (from 127.0.0.1) or the LAN sweep (this machine's address) may find it first;
        // either way the stored server is the hub's port and answers for the room.
        String server = Prefs.roomServer(ctx, id);
        assertEquals(LocalHub.portOf(LocalHub.loopbackUrl()), LocalHub.portOf(server));
        assertEquals("Garden", new Api(server, "guest", "Guest").get("/rooms/" + id).getJSONObject("room").getString("name"));
        assertTrue(Prefs.recentRooms(ctx).contains(id));
    }

    @Test public void scanListsTheHubsVisibleRooms() throws Exception {
        String id = hostedRoom();
        List<LanScan.Room> found = Collections.synchronizedList(new ArrayList<>());
        LanScan.scanServer(new LanScan.Listener() {
            @Override public void onStatus(String msg) { }
            @Override public void onRoom(LanScan.Room r) { found.add(r); }
            @Override public void onDone() { }
        }, LocalHub.loopbackUrl(), Collections.synchronizedSet(new HashSet<>()));
        LanScan.Room r = null;
        for (LanScan.Room x : found) if (x.id.equals(id)) r = x;
        assertEquals("Garden", r.name);
        assertEquals("Pixel", r.hostName);
        assertTrue(r.sub.startsWith("Offline room"));
    }
}
