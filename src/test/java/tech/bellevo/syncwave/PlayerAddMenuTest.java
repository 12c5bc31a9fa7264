package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** The "Add music" page: word search over the four sources, links, podcasts and Archive.org. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAddMenuTest {
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() {
        RoomSession s = RoomSession.current();
        if (s != null) s.close();
        backend.stop();
    }

    @Test public void wordsSearchTheSourcesAndAHitIsQueued() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        AddMenu add = a.add;
        add.input = "ensemble";
        add.submit();
        waitFor(() -> !add.loading && add.results != null);
        // YouTube and Audius each answer with the two tones, round-robin; Archive.org with its item.
        assertEquals("Morning Tone", add.results.get(0).optString("title"));
        assertEquals("Morning Tone", add.results.get(1).optString("title"));
        assertTrue(add.results.stream().anyMatch(r -> "archive-item".equals(r.optString("kind"))));
        JSONObject hit = add.results.get(0);
        add.playResultNow(hit, true, null);
        waitFor(() -> a.s.queue().length() == 1);
        assertEquals("Morning Tone", a.s.track() == null ? Track.of(a.s.queue().optJSONObject(0).optJSONObject("track")).title : a.s.track().title);
    }

    @Test public void archiveItemOpensIntoItsFiles() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        AddMenu add = a.add;
        add.openArchive(new JSONObject().put("id", "tones-1").put("title", "Sine tones"));
        waitFor(() -> !add.loading);
        assertTrue(add.results.size() > 0);
        add.backFromArchive(null);
    }

    @Test public void podcastLinkListsEpisodesAndAudioLinkIsPosted() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        AddMenu add = a.add;
        add.input = backend.url() + "podcast/tone-show.xml";
        add.submit();
        waitFor(() -> !add.loading && add.results != null);
        assertEquals("Podcast", add.results.get(0).optString("platform"));
        assertTrue(add.msg, add.msg.startsWith("The Tone Show"));

        add.input = backend.url() + "media/" + "morning.wav";
        add.submit();
        // A link the server can't use fails in the room; a posted link clears the box.
        waitFor(() -> !add.loading && add.input.isEmpty());
    }
}
