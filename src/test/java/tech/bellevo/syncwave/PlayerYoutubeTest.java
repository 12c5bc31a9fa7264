/*
 * Tests YoutubeAudio's stream resolution and download against the shadowed YoutubeDL and Ffmpeg
 * classes, which record each command line in ShadowYoutubeDL.commands. Call counts from that list
 * show when a result came from the cache or how many clients were tried. The deck test builds a
 * YouTubeDeck, takes its private WebView by reflection and calls the registered "Android"
 * JavaScript interface the way the page would.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.ytdlp.ShadowYoutubeDL;

/** YouTube audio through yt-dlp's stand-in, and the DJ deck's IFrame bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowYoutubeDL.class, ShadowYoutubeDL.Ffmpeg.class}, instrumentedPackages = "com.yausername")
public class PlayerYoutubeTest {
    private Context ctx;

    @Before public void setUp() { ctx = RuntimeEnvironment.getApplication(); }

    @Test public void streamUrlIsResolvedOnceAndCachedUntilItExpires() {
        YoutubeAudio.Stream s = YoutubeAudio.resolveStream(ctx, "https://www.youtube.com/watch?v=dQw4w9WgXcQ", false);
        assertTrue(s.url, s.url.contains("/yt/dQw4w9WgXcQ.mp3?expire="));
        assertEquals("Mozilla/5.0 stand-in", s.headers.get("User-Agent"));
        // The expiry comes from the URL's expire parameter: about six hours from now.
        assertTrue(s.expiresAt > System.currentTimeMillis() + 5 * 3600_000L);
        // The last recorded command is the one this call ran: a JSON dump (-j) with the android
        // player client.
        List<String> cmd = ShadowYoutubeDL.commands.get(ShadowYoutubeDL.commands.size() - 1);
        assertTrue(cmd.contains("-j"));
        assertTrue(cmd.contains("youtube:player_client=android"));
        // commands is static and keeps growing across tests, so counts are compared as
        // before-and-after differences.
        int runs = ShadowYoutubeDL.commands.size();
        // Another URL shape of the same video is answered from the cache.
        YoutubeAudio.Stream again = YoutubeAudio.resolveStream(ctx, "https://youtu.be/dQw4w9WgXcQ", false);
        assertEquals(s.url, again.url);
        assertEquals(runs, ShadowYoutubeDL.commands.size());
    }

    @Test public void downloadWritesAnMp3WithTitleAndProgress() throws Exception {
        // Each job gets its own directory, and the file lands there as audio.mp3.
        File dir = new File(ctx.getCacheDir(), "ytdl/job1");
        List<Float> seen = new ArrayList<>();
        // seen::add collects every progress value in order; the last one must be 100.
        YoutubeAudio.Download d = YoutubeAudio.downloadAudio(ctx, "https://www.youtube.com/watch?v=abcdefghijk", dir, seen::add);
        assertEquals(new File(dir, "audio.mp3"), d.file);
        assertTrue(d.file.length() > 1000);
        assertEquals("Stand-in track abcdefghijk", d.title);
        assertEquals("Stand-in", d.artist);
        assertEquals(100f, seen.get(seen.size() - 1), 0);
    }

    @Test public void anUnknownLinkFailsWithEveryClient() {
        // The count is taken before the call so only this call's attempts are counted.
        int runs = ShadowYoutubeDL.commands.size();
        try {
            YoutubeAudio.resolveStream(ctx, "https://example.com/not-a-video", true);
            fail("resolved a link that is no video");
        } catch (Exception expected) {
            // android, android_vr, ios, tv and web_embedded were each tried once.
            assertEquals(runs + 5, ShadowYoutubeDL.commands.size());
        }
    }

    @Test public void deckReadsTheDurationInSeconds() {
        // The deck is given a bare FrameLayout as its parent.
        YouTubeDeck deck = new YouTubeDeck(new FrameLayout(ctx));
        WebView web = findWeb(deck);
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        // The page reports position and duration in milliseconds.
        ((YouTubeDeck.Bridge) bridge).time(30_000, 1, 215_000);
        // Idling the main looper runs whatever the bridge call posted before the deck is read.
        shadowOf(Looper.getMainLooper()).idle();
        // 215000 ms becomes 215 s and 30000 ms becomes 30 s. The last check rules out a duration
        // divided by 1000 twice, which would give 0.215.
        assertEquals(215, deck.durationSec(), 0.001);
        assertEquals(30, deck.positionSec(), 0.001);
        assertFalse(deck.durationSec() < 1);
    }

    private static WebView findWeb(YouTubeDeck deck) {
        try {
            // The WebView is held in the private field web. Any reflection failure is rethrown
            // unchecked, so the test errors.
            java.lang.reflect.Field f = YouTubeDeck.class.getDeclaredField("web");
            f.setAccessible(true);
            return (WebView) f.get(deck);
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
