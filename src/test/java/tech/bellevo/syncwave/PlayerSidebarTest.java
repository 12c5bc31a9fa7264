/*
 * Drives the room activity's sidebar pages under Robolectric against the backend that the
 * RoomTestKit.Served rule runs, opening a room through PlayerKit and then tapping views found by
 * their text. Helpers walk the view tree by type, open this phone's card on a page, replay a
 * SeekBar drag through its listener, and answer permission requests through Robolectric's
 * ShadowActivity. Each test checks the local effect, such as media volume, the clipboard, a
 * started intent or a session field. Where the room is involved, it then waits with waitFor until
 * the room state shows the same change.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.findText;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.backend.Backend;

/** The room sidebar pages: this device, output, history, permissions, developer and bug report. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSidebarTest {
    /**
     * The rule supplies a running backend for each test, and setUp only reads it from there.
     */
    @Rule public final RoomTestKit.Served served = new RoomTestKit.Served();
    private Backend backend;
    private Application ctx;

    @Before public void setUp() {
        backend = served.backend;
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Depth-first, this collects every view of the given type under v, v itself included, in tree
     * order. It appends to out and returns it, so a caller can pass in a fresh list.
     */
    private static <T extends View> List<T> all(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) all(g.getChildAt(i), type, out);
        return out;
    }

    /**
     * Takes the first match in depth-first order. An empty result makes get(0) throw
     * IndexOutOfBoundsException, which fails the test.
     */
    private static <T extends View> T first(View v, Class<T> type) { return all(v, type, new ArrayList<>()).get(0); }

    /** A page with this phone's card opened (a tap on the card's header; a second tap closes it). */
    private static View openCard(RoomActivity a, String page) {
        // Clicks the parent of every TextView whose text ends in " (this device)". The body is
        // fetched again after the click, so the returned view reflects the opened card.
        for (TextView t : all(a.menus.body(page), TextView.class, new ArrayList<>()))
            if (t.getText().toString().endsWith(" (this device)")) ((View) t.getParent()).performClick();
        return a.menus.body(page);
    }

    /** A user's drag of the slider to ui, released there. */
    private static void drag(SeekBar bar, int ui) {
        // Replays the calls in the order a real touch makes them: start, progress with fromUser
        // true, then stop. Handlers that check fromUser and handlers that act on release both
        // fire.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(ui);
        l.onProgressChanged(bar, ui, true);
        l.onStopTrackingTouch(bar);
    }

    @Test public void deviceLevelBoostsTheAppAboveFullMediaVolume() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        AudioManager am = ctx.getSystemService(AudioManager.class);
        // max is the top index of the music stream. The first drag expects the volume to sit
        // exactly at max, and the second expects 60% of it, rounded; a max of 15 would give
        // round(9.0) = 9.
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SeekBar bar = first(openCard(a, "device"), SeekBar.class);
        // Above 100 media stays at max and the rest is the app's boost, sent to the room.
        drag(bar, 120);
        assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Slider value 120 becomes a boost factor of 1.2 in the session at once. The room's copy
        // is checked afterwards with waitFor, because it only arrives later.
        assertEquals(1.2, a.s.volume, 1e-9);
        waitFor(() -> a.s.me().optDouble("volume") == 1.2);
        // The card, drawn again, reads the level back from the room.
        assertNotNull(findText(a.menus.body("device"), "Media max \u00b7 App boost 120%"));
        // Up to 100 the slider is the phone's media volume, and the boost is dropped.
        drag(bar, 60);
        // Math.round on a float returns an int, so the expected value compares directly with
        // getStreamVolume's int.
        assertEquals(Math.round(0.6f * max), am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A level of 100 or below sets the room's volume back to 1.0, so no boost applies on top
        // of the media level.
        waitFor(() -> a.s.me().optDouble("volume") == 1.0);
    }

    @Test public void outputPageDelayShowsInTheAudioPath() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "a"), 1);
        waitFor(() -> a.s.track() != null);
        // One tap on +10 is expected to give exactly 10 ms, which holds only if this device's
        // delay starts at zero. The page text is checked after the room's copy has arrived.
        findText(openCard(a, "output"), "+10").performClick();
        waitFor(() -> a.s.me().optDouble("delayMs") == 10);
        assertNotNull(findText(a.menus.body("output"), "Delay 10 ms"));
    }

    @Test public void historyQueuesAPlayedSongAgain() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "a"), 1);
        // The history page is read only after the room reports at least one played entry.
        waitFor(() -> a.s.state.optJSONArray("history").length() > 0);
        findText(a.menus.body("history"), "Queue").performClick();
        waitFor(() -> a.s.queue().length() == 2);
        // Splitting on the title marker gives one more piece than there are occurrences, so
        // subtracting one counts the entries titled a. The test expects two: the played song now
        // appears in the queue a second time.
        assertEquals(2, a.s.queue().toString().split("\"title\":\"a\"").length - 1);
    }

    /** Taps the row of a permission still off and answers the system's dialog. */
    private static void answer(RoomActivity a, String blurb, String perm, boolean grant) {
        // A permission that is off shows "Not allowed · " plus its blurb. The clickable row is the
        // label's grandparent, so the click goes two levels up.
        TextView t = findText(a.menus.body("permissions"), "Not allowed \u00b7 " + blurb);
        ((View) t.getParent().getParent()).performClick();
        // Robolectric records the last permission request; the assert requires that the row asked
        // for exactly one permission.
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{perm}, r.requestedPermissions);
        // Granting in the shadow application before the result is delivered makes the permission
        // check agree with the result code the activity receives. A denial leaves the permission
        // off.
        if (grant) shadowOf((Application) a.getApplication()).grantPermissions(perm);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test public void permissionRowAsksForItsPermissionOrOpensSettings() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        a.openMenu("permissions");
        answer(a, "Speaker calibration", Manifest.permission.RECORD_AUDIO, true);
        assertNotNull(findText(a.menus.body("permissions"), "Allowed \u00b7 Speaker calibration"));
        // Denied for good: only the phone's settings can change it now.
        answer(a, "Scan a room's QR code", Manifest.permission.CAMERA, false);
        // After the denied result, the next activity the test sees started is the app-details
        // settings screen, not a second request.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void developerPageLinksToSiteAndBugReport() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        a.openMenu("developer");
        View page = a.menus.body("developer");
        assertNotNull(findText(page, Developer.cached().name));
        ((View) findText(page, "Website").getParent().getParent()).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Developer.site(), web.getDataString());
        ((View) findText(page, "Report a bug").getParent().getParent()).performClick();
        // Report a bug stays in this activity and switches the sidebar to the "bug" tab.
        assertEquals("bug", a.tabId());
    }

    @Test public void bugReportGoesToTheMailAppElseTheClipboard() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend), 0);
        a.openMenu("bug");
        // By tree order, the first EditText is the summary and the second holds the details. The
        // later checks on "Summary:" and "Details:\n" rely on that order.
        List<EditText> fields = all(a.menus.body("bug"), EditText.class, new ArrayList<>());
        fields.get(0).setText("Queue stalls");
        fields.get(1).setText("Skip does nothing");
        // The send button sits in the page's foot, not in its body.
        View send = findText(a.menus.foot("bug"), "Send report");
        // No mail app: the whole report is copied, and the drafts stay.
        shadowOf(ctx).checkActivities(true);
        send.performClick();
        String copied = ctx.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("Summary: Queue stalls") && copied.contains("Room: online"));
        // bugSummary keeps the draft after a clipboard copy, so the report can be sent again.
        assertEquals("Queue stalls", a.menus.bugSummary);
        // With one, the report is handed to it and the drafts are cleared.
        shadowOf(ctx).checkActivities(false);
        shadowOf(a).clearNextStartedActivities();
        send.performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + Developer.bugEmail(), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Details:\nSkip does nothing"));
        // A handoff to a mail app empties the summary draft.
        assertEquals("", a.menus.bugSummary);
    }
}
