package tech.bellevo.syncwave;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import androidx.media3.session.MediaSessionService;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import stubs.backend.Backend;

/** Opens the room screen of a room hosted on the backend stand-in, with songs in its queue. */
final class PlayerKit {
    private PlayerKit() { }

    private static PlaybackService service;
    private static android.os.IBinder binder;

    /** The playback service, made once per test process: its media session id must stay unique. */
    static PlaybackService service(Context ctx) {
        if (service == null) service = Robolectric.buildService(PlaybackService.class).create().get();
        return service;
    }

    /** A room hosted by this phone with the given tone files uploaded (mode end). */
    static String hostRoom(Context ctx, Backend backend, String... songs) throws Exception {
        Prefs.setServer(ctx, backend.url());
        Api api = new Api(Prefs.server(ctx), Prefs.deviceId(ctx), "Host");
        JSONObject room = api.post("/rooms", new JSONObject().put("name", "Lounge"));
        String id = room.getString("id");
        Prefs.setAdminToken(ctx, id, room.getString("adminToken"));
        api.setAdminToken(room.getString("adminToken"));
        byte[] wav = RoomTestKit.wav();
        for (String name : songs) api.upload(id, new ByteArrayInputStream(wav), wav.length, name + ".wav", "mode=end");
        return id;
    }

    /** Runs the main looper in step with real time until done, at most ms. */
    static void waitLong(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** The room screen, once its session is joined as host and has the whole queue. */
    static RoomActivity open(Context ctx, String id, int queued) {
        RoomActivity a = launch(ctx, id);
        waitFor(() -> a.s != null && a.s.isAdmin && a.s.queue().length() == queued);
        return a;
    }

    /** The room screen as a room link opens it. */
    static RoomActivity launch(Context ctx, String id) {
        // The screen's media controller binds to the playback service; hand it the service's binder.
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(ctx, PlaybackService.class.getName());
        if (binder == null) binder = service(ctx).onBind(bind);
        shadowOf((Application) ctx.getApplicationContext()).setComponentNameAndServiceForBindService(
                new ComponentName(ctx, PlaybackService.class), binder);
        return Robolectric.buildActivity(RoomActivity.class,
                new Intent(ctx, RoomActivity.class).putExtra("room", id)).setup().get();
    }
}
