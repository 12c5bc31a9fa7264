/*
 * Exercises the room's sub-sheet controller a.subs and the static Subs helpers directly, with a
 * one-track room hosted on the rule's backend. The sleep timer and equalizer checks are
 * synchronous and look only at this phone's state. Layout and calibration go through the room and
 * are awaited, calibration with PlayerKit.waitLong's longer limit because the room plans the
 * chirps before the phone records.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.findText;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.Manifest;
import android.content.Context;

import java.util.AbstractMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** The room's sub-sheets: sleep timer, equalizer, speaker layout and calibration. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSubsTest {
    @Rule public final RoomTestKit.Served served = new RoomTestKit.Served();
    private Backend backend;
    private Context ctx;

    @Before public void setUp() {
        backend = served.backend;
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test public void sleepTimerStopsThisPhoneOnly() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "one"), 1);
        // Setting the timer turns sleepOn true synchronously, with no wait for the room.
        a.subs.setSleepTimer(new String[]{"15", "15 min"}, null);
        assertTrue(a.s.sleepOn());
        a.subs.turnOffSleep(null);
        assertFalse(a.s.sleepOn());
    }

    @Test public void equalizerIsKeptOnThisPhone() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "one"), 1);
        PlayerHolder p = PlayerHolder.get(a);
        // Edits go to a copy of the holder's own settings, so p.own stays as it was until saveEq
        // commits them.
        EqSettings w = p.own.copy();
        // Setting band 3 to 4.5 renames the preset to "Custom" and switches the equalizer on.
        Subs.setGain(w, 3, () -> { }, new android.widget.TextView(a), 4.5, false);
        assertEquals("Custom", w.preset);
        assertTrue(w.on);
        a.subs.setTone(w, () -> { }, 3, false, false);
        // With false, saveEq writes w into p.own and persists it. The gain is read back from
        // p.own, and the bass of 3 set through setTone is read back from EqSettings.load.
        Subs.saveEq(a.subs, false, p, w);
        assertEquals(4.5, p.own.gains[3], 0.001);
        assertEquals(3, EqSettings.load(a).bass, 0.001);
        // A listener under the host's shared sound keeps its own settings untouched.
        EqSettings other = w.copy();
        other.bass = -6;
        // With true, the save leaves p.own alone, so its bass stays 3 rather than becoming -6.
        Subs.saveEq(a.subs, true, p, other);
        assertEquals(3, p.own.bass, 0.001);
    }

    @Test public void layoutIsSetForTheRoom() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "one"), 1);
        // The layout name 5.1 is sent with an empty speaker array. The result is awaited because
        // it comes back through the room.
        a.subs.postLayout(new AbstractMap.SimpleEntry<>("5.1", new String[0]), null);
        waitFor(() -> "5.1".equals(a.s.layout()));
    }

    @Test public void calibrationOfThisPhoneAloneInASilentRoomEndsWithAMessage() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "one"), 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Calibration starts only once the clock is ready and this phone is the room's only
        // device, which matches the "1 device" label clicked below.
        waitFor(() -> a.s.clock.ready && a.s.devices().length() == 1);
        a.openSub("cal", null);
        findText(a.subScroll, "Calibrate 1 device").performClick();
        // The phase turns to "run" synchronously on the click.
        assertEquals("run", a.subs.calPhase);
        // The room plans this phone's chirps (about 8 s); Robolectric's microphone hands the app silence.
        PlayerKit.waitLong(() -> !"run".equals(a.subs.calPhase), 40000);
        // A silent recording ends in the "error" phase with an explaining calMsg, inside the 40 s
        // limit.
        assertEquals("error", a.subs.calPhase);
        assertTrue(a.subs.calMsg, a.subs.calMsg.startsWith("The microphone recorded silence"));
    }
}
