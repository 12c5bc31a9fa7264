/*
 * Runs AudioDownloads and the DJ library pane against a small HTTP server on the loopback address,
 * with no real network involved. The server answers any path ending .mp3 with generated audio,
 * returns 404 for the rest, and holds /slow/ requests on the shared latch, so a test can keep jobs
 * running and observe how many run at once. The tests cover a download and its stored title and
 * source, no second job for a link already saved, deletion, the error status of a failed link, the
 * limit of two parallel jobs, and the download button of DjActivity's library browser. tearDown
 * releases the latch, closes any activity and room session, stops the server and deletes every
 * download, since the files stay in the app's storage.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tech.bellevo.syncwave.RoomTestKit.findText;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** DJ Loads: direct links downloaded into Music/SyncWave/Library, listed, deleted; two at a time. */
@RunWith(RobolectricTestRunner.class)
public class DjLibraryLoadsTest {
    private Context ctx;
    private HttpServer web;
    private String base;
    /**
     * A single count of 1: once released by a test or by tearDown, every later /slow/ request goes
     * through at once.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    /**
     * Only the browser test sets screen; it stays null in the others, hence the null check in
     * tearDown.
     */
    private ActivityController<DjActivity> screen;

    @Before public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // A tiny web server on this machine: /tone.mp3 is a generated song, /slow/* waits for the
        // latch, anything else is 404.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so requests held on the latch do not
        // block one another.
        web.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        web.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The 20 s timeout matches CoreKit-style waits; on interruption the request simply
            // continues.
            if (path.startsWith("/slow/")) try { slow.await(20, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            byte[] body = path.endsWith(".mp3") ? RoomTestKit.wav() : new byte[0];
            // A response length of -1 tells HttpServer there is no body, which goes with the 404
            // status for unknown paths.
            ex.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        web.start();
        base = "http://127.0.0.1:" + web.getAddress().getPort();
    }

    @After public void tearDown() {
        // The latch is released first so any request threads still held can finish before the
        // server stops.
        slow.countDown();
        if (screen != null && !screen.get().isDestroyed()) screen.pause().stop().destroy();
        RoomSession s = RoomSession.current();
        if (s != null) s.close();
        web.stop(0);
        // Deleting every item keeps one test's files out of the next test's listing.
        for (AudioDownloads.Item it : AudioDownloads.all(ctx)) AudioDownloads.delete(ctx, it);
    }

    @Test public void urlIsDownloadedListedWithItsTitleAndDeleted() {
        AudioDownloads.Item item = AudioDownloads.enqueueUrl(ctx, "Sunrise", base + "/tone.mp3", "audio/mpeg");
        // item.status is changed by the download job, so the test polls it rather than blocking.
        waitFor(() -> "done".equals(item.status));
        File f = new File(item.path);
        // The file is expected under AudioDownloads.dir, named from the title "Sunrise" plus the
        // link's ".mp3" ending.
        assertEquals(new File(AudioDownloads.dir(ctx), "Sunrise.mp3"), f);
        assertEquals(RoomTestKit.wav().length, f.length());

        // The folder listing keeps the title and source from the stored metadata.
        List<AudioDownloads.Item> files = AudioDownloads.files(ctx);
        assertEquals(1, files.size());
        assertEquals("Sunrise", files.get(0).title);
        assertEquals(base + "/tone.mp3", files.get(0).sourceUrl);
        // The same link again is already saved: no second job.
        assertEquals("done", AudioDownloads.enqueueUrl(ctx, "Sunrise", base + "/tone.mp3", null).status);
        assertEquals(1, AudioDownloads.all(ctx).size());

        assertTrue(AudioDownloads.delete(ctx, item));
        assertFalse(f.exists());
        assertTrue(AudioDownloads.all(ctx).isEmpty());
    }

    @Test public void aFailedLinkShowsItsErrorAndOnlyYoutubeIsRetried() {
        AudioDownloads.Item item = AudioDownloads.enqueueUrl(ctx, "Gone", base + "/gone.ogg", null);
        waitFor(() -> "error".equals(item.status));
        // The server's 404 reaches the item as the text "HTTP 404".
        assertEquals("HTTP 404", item.error);
        AudioDownloads.retry(ctx, item, null);
        // After retry the direct link is expected to stay in "error".
        assertEquals("error", item.status);
    }

    @Test public void twoDownloadsRunAtOnce() {
        AudioDownloads.Item a = AudioDownloads.enqueueUrl(ctx, "A", base + "/slow/a.mp3", null);
        AudioDownloads.Item b = AudioDownloads.enqueueUrl(ctx, "B", base + "/slow/b.mp3", null);
        AudioDownloads.Item c = AudioDownloads.enqueueUrl(ctx, "C", base + "/slow/c.mp3", null);
        // With all three requests held, two jobs reach "running" while the third must still be
        // "queued".
        waitFor(() -> "running".equals(a.status) && "running".equals(b.status));
        assertEquals("queued", c.status);
        // Releasing the latch lets the first two finish, after which the third is expected to run
        // and finish too.
        slow.countDown();
        waitFor(() -> "done".equals(a.status) && "done".equals(b.status) && "done".equals(c.status));
    }

    @Test public void browserDownloadButtonSavesTheOpenLinkIntoDjLoads() throws Exception {
        DjTestKit.openRoom(ctx, "Loads");
        screen = Robolectric.buildActivity(DjActivity.class, new Intent(ctx, DjActivity.class)).setup();
        DjActivity dj = screen.get();
        dj.showLibrary();
        dj.library.openBrowser(base + "/tone.mp3");
        android.view.View pane = dj.library.view();
        // The button is found by its label text inside the library pane and clicked directly.
        findText(pane, "↓ MP3").performClick();
        waitFor(() -> AudioDownloads.files(ctx).size() == 1);
        // The page title names the file (the test WebView gives the address as the title).
        assertTrue(AudioDownloads.files(ctx).get(0).path.endsWith("tone.mp3"));
        // The pane moved to DJ Loads, whose list shows the song.
        waitFor(() -> findText(pane, "1 song") != null);
        // The saved row is expected to show the host the song came from.
        assertNotNull(findText(pane, "127.0.0.1"));
        // Holding a row selects it; the selection's DELETE removes the file.
        AudioDownloads.Item saved = AudioDownloads.all(ctx).get(0);
        // The test expects toggleSelectItem to return true for an unselected row.
        assertTrue(DjLibraryPane.toggleSelectItem(dj.library, saved, null));
        waitFor(() -> findText(pane, "1 selected") != null);
        DjLibraryPane.confirmDeleteSelected(dj.library, AudioDownloads.all(ctx), null, 0);
        // The delete runs straight away: the file is gone before any waiting.
        assertFalse(new File(saved.path).exists());
        waitFor(() -> findText(pane, "0 songs") != null);
        // An open page that is no audio link downloads nothing.
        dj.library.openBrowser(base + "/page.html");
        findText(pane, "↓ MP3").performClick();
        // A page that is no audio link must queue no download at all.
        assertTrue(AudioDownloads.all(ctx).isEmpty());
    }
}
