package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.findText;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** Live TV: an M3U source and the backend catalog load, filter, play, and the PIN lock. */
@RunWith(RobolectricTestRunner.class)
public class TvLiveTest {
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
        Prefs.setServer(ctx, backend.url());
    }

    @After public void tearDown() { backend.stop(); }

    /**
     * Polls the condition for up to 20 s. Each pass idles the main looper so posted callbacks run,
     * then sleeps 20 ms so background loads can progress. TvHomeRoomsTest uses it too.
     */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * The URL is added and made current before the activity is built, so the first load fetches
     * this playlist.
     */
    private TvActivity openM3u(String url) {
        IptvStore.addPlaylist(ctx, url);
        IptvStore.setCurrent(ctx, url);
        return Robolectric.buildActivity(TvActivity.class).setup().get();
    }

    @Test public void loadsAnM3uPlaylistAndPlaysAChannel() {
        TvActivity a = openM3u(backend.url() + "tv-list.m3u");
        waitFor(() -> TvActivity.getChannels(a).size() == 3);
        List<String> names = new ArrayList<>();
        for (IptvStore.Channel c : TvActivity.getShown(a)) names.add(c.name);
        assertTrue(names.contains("Tone News") && names.contains("Tone Music") && names.contains("Tone Kids"));

        // names was filled in getShown order, so its index picks the same channel from getShown.
        IptvStore.Channel music = TvActivity.getShown(a).get(names.indexOf("Tone Music"));
        TvActivity.runPlay(a, music);
        assertSame(music, TvActivity.getCurrentChannel(a));
        assertEquals(music.url, TvActivity.currentUrlOf(a));
        assertEquals(music.url, TvActivity.getPlayer(a).getCurrentMediaItem().localConfiguration.uri.toString());
        // The played channel's key is saved under tv.last.
        assertEquals(music.key(), Prefs.get(ctx, "tv.last", ""));
    }

    @Test public void aPlaylistThatCannotBeFetchedSaysSo() {
        // The backend serves only /tv-list.m3u as a playlist, so this path gets a 404.
        TvActivity a = openM3u(backend.url() + "missing.m3u");
        View root = a.getWindow().getDecorView();
        waitFor(() -> findText(root, "Couldn't load the channels") != null);
        assertTrue(TvActivity.getChannels(a).isEmpty());
    }

    /** The catalog is the current list, with the app config in hand and a home country saved. */
    private void catalogWithHomeCountry(String country) {
        // A one-element array lets the callback lambda set the flag; if reach reports false,
        // waitFor times out.
        boolean[] reached = {false};
        AppConfig.reach(ctx, ok -> reached[0] = ok);
        waitFor(() -> reached[0]);
        TvPrefs.setHome(ctx, country);
        IptvStore.setCurrent(ctx, IptvStore.CATALOG);
    }

    @Test public void catalogLoadsWithTheHomeCountryAndFilters() {
        catalogWithHomeCountry("gb");
        TvActivity a = Robolectric.buildActivity(TvActivity.class).setup().get();
        waitFor(() -> TvActivity.getChannels(a).size() == 3);
        // The home country picked in My TV narrows the list once the load finishes.
        assertEquals(1, TvActivity.getShown(a).size());
        assertEquals("Tone Music", TvActivity.getShown(a).get(0).name);
        assertEquals("gb", TvActivity.getHomeCountry(a));

        // Group chips apply on top of the home country: Music keeps the one gb channel, and News
        // leaves nothing.
        TvActivity.onPaintChipsClick4(a, "Music", null);
        assertEquals(1, TvActivity.getShown(a).size());
        TvActivity.onPaintChipsClick4(a, "News", null);
        assertTrue(TvActivity.getShown(a).isEmpty());
    }

    @Test public void switchingFromTheCatalogToAUserPlaylistDropsTheHomeCountry() {
        catalogWithHomeCountry("gb");
        // The backend matches only the path, so ?mine serves the same list under a URL that
        // differs from every other playlist entry.
        String m3u = backend.url() + "tv-list.m3u?mine";
        IptvStore.addPlaylist(ctx, m3u);
        TvActivity a = Robolectric.buildActivity(TvActivity.class).setup().get();
        waitFor(() -> TvActivity.getChannels(a).size() == 3);
        assertEquals(1, TvActivity.getShown(a).size());

        // The user playlist shows all its channels, not just the catalog's home country.
        List<IptvStore.Channel> catalog = TvActivity.getChannels(a);
        TvActivity.relayPaintChip(a, m3u, null);
        // waitFor compares by reference: the switch is done when getChannels returns a different
        // list object from the one held before.
        waitFor(() -> TvActivity.getChannels(a) != catalog);
        assertEquals(3, TvActivity.getShown(a).size());

        // Back on the catalog the home country applies again.
        List<IptvStore.Channel> user = TvActivity.getChannels(a);
        TvActivity.relayPaintChip(a, IptvStore.CATALOG, null);
        waitFor(() -> TvActivity.getChannels(a) != user);
        assertEquals(1, TvActivity.getShown(a).size());
    }

    @Test public void autoSkipWithNoOtherChannelStaysOnTheFailedOne() {
        TvActivity a = openM3u(backend.url() + "tv-list.m3u");
        waitFor(() -> TvActivity.getChannels(a).size() == 3);
        IptvStore.Channel only = TvActivity.getShown(a).get(0);
        // With the loaded list cut to this one channel, an auto-skip after the failure has nowhere
        // to go.
        TvActivity.forwardLoaded(a, Collections.singletonList(only));
        TvActivity.runPlay(a, only);
        TvActivity.runFail(a, "test");
        // Advances the main looper's clock by 1.5 s, so a delayed skip posted by runFail would run
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertSame(only, TvActivity.getCurrentChannel(a));
        assertEquals("Sorry, " + only.name + " isn't available right now.\nWe're working on it and will let you know when it's back.",
                TvActivity.getStatus(a).getText().toString());
    }

    @Test public void m3uParsingKeepsTheFirstChannelAfterAByteOrderMark() throws Exception {
        // The input starts with a byte order mark, ends its first entry with CRLF, puts a comma
        // inside the first name and gives that entry no group. The second entry adds #EXTGRP with
        // two groups and an #EXTVLCOPT line before its URL.
        String m3u = "\uFEFF#EXTINF:-1 tvg-id=\"a1\" tvg-country=\"gb\",One, Two\r\nhttp://h/1.m3u8\r\n"
                + "#EXTINF:-1,Second\n#EXTGRP:Films;Drama\n#EXTVLCOPT:x=y\nhttp://h/2.m3u8\n";
        List<IptvStore.Channel> chs = IptvStore.parse(new java.io.ByteArrayInputStream(
                m3u.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        assertEquals(2, chs.size());
        assertEquals("One, Two", chs.get(0).name);
        assertEquals("gb", chs.get(0).country);
        // Without a group the channel falls into Other; with #EXTGRP only the part before the
        // semicolon is kept.
        assertEquals("Other", chs.get(0).group);
        assertEquals("Films", chs.get(1).group);
        assertEquals("http://h/2.m3u8", chs.get(1).url);
    }

    @Test public void lockedChannelsOpenOnlyWithTheRightPin() {
        TvPrefs.setPin(ctx, "2468");
        TvActivity a = openM3u(backend.url() + "tv-list.m3u");
        waitFor(() -> TvActivity.getChannels(a).size() == 3);
        List<IptvStore.Channel> list = new ArrayList<>(TvActivity.getChannels(a));
        // Flags the first channel and reloads the same list through forwardLoaded, so the PIN lock
        // hides it.
        list.get(0).nsfw = true;
        TvActivity.forwardLoaded(a, list);
        assertEquals(2, TvActivity.getShown(a).size());
        assertFalse(TvActivity.getShown(a).contains(list.get(0)));

        EditText pin = new EditText(a);
        pin.setText("1111");
        // A wrong PIN leaves the locked channel hidden; only 2468, set before the activity was
        // built, shows all three.
        TvActivity.onPinConfirm(a, pin, Modal.make(a, "Enter your PIN", ""));
        assertEquals(2, TvActivity.getShown(a).size());
        pin.setText("2468");
        TvActivity.onPinConfirm(a, pin, Modal.make(a, "Enter your PIN", ""));
        assertEquals(3, TvActivity.getShown(a).size());
        assertTrue(TvActivity.getShown(a).contains(list.get(0)));
    }
}
