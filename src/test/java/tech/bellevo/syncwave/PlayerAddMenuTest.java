/*
 * Tests the "Add music" page of RoomActivity against a Backend served by the RoomTestKit.Served
 * rule. Word searches, archive items, podcast links and audio links go through AddMenu's fields
 * and submit(), and the results land in the room's queue or suggestions. File picking goes through
 * the real picker intent, answered with URIs from the Picked provider. The host and guest tests
 * show a host's pick appended to the queue, while a listener's pick becomes a suggestion with its
 * note. A preview only ducks this phone's room level while it plays.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** The "Add music" page: word search over the four sources, links, podcasts and Archive.org. */
@RunWith(RobolectricTestRunner.class)
public class PlayerAddMenuTest {
    /**
     * Each test builds its room on the Backend this rule provides.
     */
    @Rule public final RoomTestKit.Served served = new RoomTestKit.Served();
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        backend = served.backend;
        ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Picked.class, "picked");
    }

    @Test public void wordsSearchTheSourcesAndAHitIsQueued() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        AddMenu add = a.add;
        // The input field is set directly and submitted, without typing into a view.
        add.input = "ensemble";
        add.submit();
        // Both flags are checked, so a stale null or an earlier result list does not end the wait.
        waitFor(() -> !add.loading && add.results != null);
        // YouTube and Audius each answer with the two tones, round-robin; Archive.org with its item.
        assertEquals("Morning Tone", add.results.get(0).optString("title"));
        assertEquals("Morning Tone", add.results.get(1).optString("title"));
        assertTrue(add.results.stream().anyMatch(r -> "archive-item".equals(r.optString("kind"))));
        JSONObject hit = add.results.get(0);
        // Once the queue holds one entry, the hit has reached the room.
        add.playResultNow(hit, true, null);
        waitFor(() -> a.s.queue().length() == 1);
        // The hit may be the current track or still a queue entry. Either way its title must
        // match.
        assertEquals("Morning Tone", a.s.track() == null ? Track.of(a.s.queue().optJSONObject(0).optJSONObject("track")).title : a.s.track().title);
    }

    @Test public void archiveItemOpensIntoItsFiles() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        AddMenu add = a.add;
        add.openArchive(new JSONObject().put("id", "tones-1").put("title", "Sine tones"));
        waitFor(() -> !add.loading);
        assertTrue(add.results.size() > 0);
        // The call passes null where a view would be, and is expected not to throw.
        add.backFromArchive(null);
    }

    @Test public void failureWithoutAMessageIsStillShown() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        a.openMenu("add");
        shadowOf(Looper.getMainLooper()).idle();
        // An IOException has no message, so the page must still show something that names the
        // exception's class.
        a.add.showSubmitError(new java.io.IOException());
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> shown = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(shown, "IOException", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(shown.isEmpty());
    }

    @Test public void podcastLinkListsEpisodesAndAudioLinkIsPosted() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        AddMenu add = a.add;
        // A feed URL on the Backend, which is expected to yield Podcast results and a message that
        // starts with the show's title.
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

    /** The document picker's side: every picked name is a two-second WAV of that name. */
    public static class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // The columns are always name and size, whatever was asked for. The name is the URI's
            // last segment, so "x.wav" is shown as the file "x.wav".
            MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[] {uri.getLastPathSegment(), (long) RoomTestKit.wav().length});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same WAV bytes.
            return RoomTestKit.wavFile();
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The views on the open page whose description is desc. */
    private static List<View> described(RoomActivity a, String desc) {
        ArrayList<View> out = new ArrayList<>();
        // findViewsWithText matches any description that contains desc, ignoring case.
        a.getWindow().getDecorView().findViewsWithText(out, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out;
    }

    /** Taps "Choose audio files" on the add page and answers the file picker with the names. */
    private static void pick(RoomActivity a, String... names) {
        a.openMenu("add");
        shadowOf(Looper.getMainLooper()).idle();
        described(a, "Choose audio files").get(0).performClick();
        // The picker must have been started for a result with ACTION_OPEN_DOCUMENT. receiveResult
        // below sends the answer back to that same request.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
        // The first URI creates the ClipData with an empty label and the rest are added as items,
        // so names must not be empty.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://picked/" + names[0]));
        for (int i = 1; i < names.length; i++) clip.addItem(new ClipData.Item(Uri.parse("content://picked/" + names[i])));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, data);
    }

    private static String title(RoomActivity a, int i) {
        // Reads the title of queue entry i, and fails if that entry is missing.
        return a.s.queue().optJSONObject(i).optJSONObject("track").optString("title");
    }

    @Test public void hostUploadsPickedFilesToTheEndOfTheQueue() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "a", "b"), 2);
        pick(a, "x.wav", "y.wav");
        waitFor(() -> a.s.queue().length() == 4);
        // The page's mode is "end": both land after "b" (the two uploads may finish in any order).
        assertEquals("a", title(a, 0));
        assertEquals("b", title(a, 1));
        // Sets are compared because the two uploads may finish in either order.
        assertEquals(Set.of("x", "y"), Set.of(title(a, 2), title(a, 3)));
        // A host's pick goes into the queue and never into the suggestions.
        assertEquals(0, a.s.suggestions().length());
    }

    @Test public void guestPickingAFileRequestsItWithTheNote() throws Exception {
        String id = PlayerKit.hostRoom(ctx, backend, "a");
        // This phone is a listener: no host token, joined before.
        Prefs.setAdminToken(ctx, id, null);
        Prefs.put(ctx, "joined." + id, "1");
        RoomActivity a = PlayerKit.launch(ctx, id);
        waitFor(() -> a.s != null && a.s.connected && a.s.queue().length() == 1);
        assertFalse(a.s.isAdmin);
        a.openMenu("add");
        shadowOf(Looper.getMainLooper()).idle();
        // The note has spaces around it, and the suggestion must store it trimmed as "for the
        // dance".
        CoreKit.edit(a.getWindow().getDecorView(), "Note for the host").setText("  for the dance ");
        pick(a, "z.wav");
        waitFor(() -> a.s.suggestions().length() == 1);
        JSONObject sug = a.s.suggestions().optJSONObject(0);
        assertEquals("z", sug.optJSONObject("track").optString("title"));
        assertEquals("for the dance", sug.optString("note"));
        // The queue is unchanged, because a guest's pick only becomes a suggestion.
        assertEquals(1, a.s.queue().length());
    }

    @Test public void previewPlaysAHitOnThisPhoneOnly() throws Exception {
        // An empty room: no track load fades the room's level while the preview sets it.
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        a.openMenu("add");
        a.add.input = "ensemble";
        a.add.submit();
        waitFor(() -> !a.add.loading && a.add.results != null);
        // YouTube hits get no play button; the first one shown belongs to an Audius hit.
        described(a, "Listen on this phone").get(0).performClick();
        // Playing a preview ducks the room's level to 0.2.
        assertEquals(0.2f, a.s.engine.duck, 0f);
        // The button's second child is the badge, and it shows the pause icon while the preview
        // plays.
        View badge = ((ViewGroup) described(a, "Listen on this phone").get(0)).getChildAt(1);
        assertEquals(ResourceIds.drawable.ic_pause, shadowOf(((android.widget.ImageView) badge).getDrawable()).getCreatedFromResId());
        // Nothing went to the room: no hit is marked added.
        assertTrue(a.add.done.isEmpty());
        // A second tap stops it and the room's sound comes back.
        described(a, "Listen on this phone").get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping the preview brings the level back to 1, and the queue stays empty.
        assertEquals(1f, a.s.engine.duck, 0f);
        assertEquals(0, a.s.queue().length());
    }
}
