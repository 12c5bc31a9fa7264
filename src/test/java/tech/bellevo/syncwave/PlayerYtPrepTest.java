package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;
import stubs.ytdlp.ShadowYoutubeDL;

/** YouTube audio without streaming: files kept ahead for room playback, and the conversion service. */
@RunWith(RobolectricTestRunner.class)
public class PlayerYtPrepTest {
    /**
     * Each id is 11 characters, the length the yt-dlp shadow's pattern accepts; their order
     * matches yt[] in the first test.
     */
    private static final String[] VIDEOS = {"aaaaaaaaaa1", "bbbbbbbbbb2", "cccccccccc3"};
    private Backend backend;
    private Context ctx;
    private HttpServer web;

    @Before public void setUp() {
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() {
        RoomSession s = RoomSession.current();
        if (s != null) s.close();
        backend.stop();
        if (web != null) web.stop(0);
        for (AudioDownloads.Item it : AudioDownloads.all(ctx)) AudioDownloads.delete(ctx, it);
    }

    /**
     * instrumentedPackages lets Robolectric apply these shadows to the library's own classes.
     */
    @Config(shadows = {ShadowYoutubeDL.class, ShadowYoutubeDL.Ffmpeg.class}, instrumentedPackages = "com.yausername")
    @Test public void roomFetchesTheNextTwoYoutubeTracksOnlyInAudioMode() throws Exception {
        String id = PlayerKit.hostRoom(ctx, backend, "one");
        Api host = new Api(Prefs.server(ctx), Prefs.deviceId(ctx), "Host");
        host.setAdminToken(Prefs.adminToken(ctx, id));
        // The song repeats, so it stays the current item with three YouTube tracks after it.
        host.post("/rooms/" + id + "/control", new JSONObject().put("op", "repeat").put("mode", "one"));
        // mode "end" appends each track, so the queue after the repeating song follows the VIDEOS
        // order.
        for (String v : VIDEOS) host.post("/rooms/" + id + "/tracks", new JSONObject().put("url", "https://www.youtube.com/watch?v=" + v).put("mode", "end"));
        Prefs.put(ctx, "yt.showVideo", "1");
        RoomActivity a = PlayerKit.open(ctx, id, 4);
        Track[] yt = new Track[3];
        // Queue entry 0 is the repeating song, so i + 1 picks the three YouTube tracks.
        for (int i = 0; i < 3; i++) yt[i] = Track.of(a.s.queue().getJSONObject(i + 1).getJSONObject("track"));

        // Video mode plays the video itself: nothing is fetched.
        YtPrep.prepareFor(a.s);
        assertFalse(YtPrep.preparing(yt[0]));
        assertNull(YtPrep.ready(ctx, yt[0]));

        // Audio mode: the playback loop fetches the next two, not the third.
        Prefs.put(ctx, "yt.showVideo", "0");
        // Nothing calls prepareFor again; the switch takes effect only because waitFor keeps
        // running the main looper.
        waitFor(() -> YtPrep.ready(ctx, yt[0]) != null && YtPrep.ready(ctx, yt[1]) != null);
        assertEquals(new File(YtPrep.dir(ctx), VIDEOS[0] + ".mp3"), YtPrep.ready(ctx, yt[0]));
        assertTrue(YtPrep.playsAsAudio(ctx, yt[1]));
        // The third track is neither downloaded nor in progress, which shows the lookahead stops
        // at two.
        assertNull(YtPrep.ready(ctx, yt[2]));
        assertFalse(YtPrep.preparing(yt[2]));
    }

    @Test public void youtubeDownloadFallsBackToTheConversionServiceFromTheSetting() throws Exception {
        // The service: /yt/?url= gives a token, /yt/download?token= the audio; anything else fails.
        List<String> asked = new CopyOnWriteArrayList<>();
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), q = ex.getRequestURI().getQuery();
            // Thread-safe list, since the server's handler threads add to it while the test thread
            // reads it.
            asked.add(path + "?" + q);
            int code = 200;
            byte[] body;
            // Any query on /yt/ gets the token; only the exact "token=tok-1" query on /yt/download
            // returns the WAV.
            if (path.equals("/yt/")) body = "{\"token\":\"tok-1\"}".getBytes();
            else if (path.equals("/yt/download") && "token=tok-1".equals(q)) body = RoomTestKit.wav();
            else { code = 404; body = "{\"error\":\"Video unavailable\"}".getBytes(); }
            ex.sendResponseHeaders(code, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        web.start();
        // The test host name reaches this loopback server on the port it chose.
        String base = "http://sw-backend.test:" + web.getAddress().getPort();
        // yt-dlp cannot start here, so the job goes to the service set in the settings.
        Prefs.put(ctx, "ytAudioApi", base + "/yt/");
        AudioDownloads.Item item = AudioDownloads.enqueueYoutube(ctx, "Sunrise", "", "https://youtu.be/dQw4w9WgXcQ");
        waitFor(() -> "done".equals(item.status) || "error".equals(item.status));
        // item.error is the failure message, so a failed job shows its reason.
        assertEquals(item.error, "done", item.status);
        // The short youtu.be link must reach the service as a full watch?v= URL, matched here
        // against the decoded query.
        assertTrue(asked.contains("/yt/?url=https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        assertTrue(asked.contains("/yt/download?token=tok-1"));
        // The file size equals the WAV's length, so the service's body is stored unchanged.
        assertEquals(RoomTestKit.wav().length, new File(item.path).length());

        // The service's own error reaches the job.
        Prefs.put(ctx, "ytAudioApi", base + "/bad");
        // Requests now go under /bad, which the handler answers with a 404 and an error JSON.
        AudioDownloads.Item failed = AudioDownloads.enqueueYoutube(ctx, "Gone", "", "https://youtu.be/aaaaaaaaaaa");
        waitFor(() -> "error".equals(failed.status));
        // The 404 body's "error" field becomes the job's error text.
        assertEquals("Video unavailable", failed.error);
    }
}
