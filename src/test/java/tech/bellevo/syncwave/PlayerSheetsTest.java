/*
 * Tests the room's sub-sheets, opened with `openSub` and read back as the text of every text view
 * in `subScroll`. Several tests need a second phone: `kitchen` runs a daemon thread that polls the
 * room as "speaker-2" every 300 ms with fixed stats and keeps the last calibration plan it is
 * sent. The `Mic` shadow builds this phone's microphone input in real time from that plan and the
 * room's `SyncClock`. In it, Kitchen's chirps land 20 ms after their slots, so calibration should
 * give this phone a 20 ms delay. `listening` wires `Mic` to the running test; `tearDown`
 * interrupts the poller and clears `Mic`'s static fields.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.bellevo.syncwave.RoomTestKit.findText;
import static tech.bellevo.syncwave.RoomTestKit.waitFor;

import android.Manifest;
import android.content.Context;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import stubs.backend.Backend;

/** The room's other sub-sheets: guide, audio path, devices, orbit, sync dashboard, auto mix and calibration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayerAnalysisTest.TimedExtractor.class, PlayerSheetsTest.Mic.class})
public class PlayerSheetsTest {
    // A fresh served backend per test; `setUp` copies it out.
    @Rule public final RoomTestKit.Served served = new RoomTestKit.Served();
    private Backend backend;
    private Context ctx;
    // The Kitchen poller, interrupted in `tearDown`.
    private Thread speaker;
    /** The plan the second speaker last heard from the room. */
    private volatile JSONObject heard;

    @Before public void setUp() {
        backend = served.backend;
        ctx = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() {
        if (speaker != null) speaker.interrupt();
        Mic.test = null;
        Mic.clock = null;
    }

    /** A second phone, "Kitchen", that stays in the room and keeps the calibration plans it is sent. */
    private void kitchen(String id) throws Exception {
        // Its own device id and name make the server list it as a separate device.
        Api other = new Api(backend.url(), "speaker-2", "Kitchen");
        // Sent on every poll; the sync dashboard test expects them shown as "RTT 12 · clock 1.0
        // ±0.5 · audio 40 · … drift +3".
        JSONObject stats = new JSONObject("{rtt:12,jitter:0.5,offset:1,ready:true,syncOk:true,audioLat:40,err:3}");
        // The poller writes `heard` while the microphone reads it from another thread, which is
        // why `heard` is volatile.
        speaker = new Thread(() -> {
            try {
                while (true) {
                    // `lastMsg` stays 0 on every poll; the loop keeps no count of what it has
                    // seen.
                    JSONArray msgs = other.post("/rooms/" + id + "/poll", new JSONObject().put("lastMsg", 0).put("stats", stats)).optJSONArray("msgs");
                    for (int i = 0; msgs != null && i < msgs.length(); i++)
                        if ("cal".equals(msgs.getJSONObject(i).optString("t"))) heard = msgs.getJSONObject(i);
                    // Sleeping is where an interrupt from `tearDown` lands, throwing and ending
                    // the loop.
                    Thread.sleep(300);
                }
            } catch (Exception stop) { }
        });
        // Daemon, so a poller that misses its interrupt cannot keep the test JVM alive.
        speaker.setDaemon(true);
        speaker.start();
    }

    /** The room screen of a room with Kitchen in it, once both phones are listed and a song plays. */
    private RoomActivity withKitchen(String id) throws Exception {
        kitchen(id);
        RoomActivity a = PlayerKit.open(ctx, id, 1);
        // Two devices means the server lists both this phone and Kitchen.
        waitFor(() -> a.s.clock.ready && a.s.devices().length() == 2 && a.s.track() != null);
        return a;
    }

    // Concatenates the text of every `TextView` in pre-order, one line each, so assertions can
    // match "Label\nValue" pairs.
    private static String text(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView tv) b.append(tv.getText()).append('\n');
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) b.append(text(g.getChildAt(i)));
        return b.toString();
    }

    private static void seekBars(View v, List<SeekBar> out) {
        if (v instanceof SeekBar sb) out.add(sb);
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) seekBars(g.getChildAt(i), out);
    }

    // Fails with the whole sheet's text when the label is missing, instead of a
    // `NullPointerException` on the click.
    private static void tap(RoomActivity a, String label) {
        TextView b = findText(a.subScroll, label);
        assertTrue(label + " in " + text(a.subScroll), b != null);
        b.performClick();
    }

    // Returns null when the id is not listed, so callers that chain `optDouble` expect the device
    // present.
    private static JSONObject device(RoomActivity a, String id) {
        JSONArray d = a.s.devices();
        for (int i = 0; i < d.length(); i++) if (id.equals(d.optJSONObject(i).optString("id"))) return d.optJSONObject(i);
        return null;
    }

    @Test public void guideAndAudioPathDescribeThisPhone() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "one"), 1);
        waitFor(() -> a.s.track() != null);
        a.openSub("guide", null);
        String guide = text(a.subScroll);
        // Checks two parts of the guide: text ending in "8" on its own line and the "Press Sync
        // one" step.
        assertTrue(guide, guide.contains("8\n") && guide.contains("Press Sync one"));
        a.openSub("pipe", null);
        String pipe = text(a.subScroll);
        // "Delay 0 ms" and "Volume 100%" are this phone's figures before any change.
        assertTrue(pipe, pipe.contains("Source\nWAV · 0:02") && pipe.contains("Volume\n100%") && pipe.contains("Delay 0 ms"));
    }

    @Test public void deviceSheetsListTheRoomAndSetADelay() throws Exception {
        RoomActivity a = withKitchen(PlayerKit.hostRoom(ctx, backend, "one"));
        a.openSub("devices", null);
        String list = text(a.subScroll);
        // This phone is listed before Kitchen.
        assertTrue(list, list.indexOf("(this device)") < list.indexOf("Kitchen"));
        a.openSub("device", "speaker-2");
        ((ViewGroup) ((ViewGroup) a.subScroll.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        tap(a, "+10");
        // From no delay, one +10 tap gives 10 ms.
        waitFor(() -> device(a, "speaker-2").optDouble("delayMs") == 10);
        // An id no device has gives the "Device left" sheet instead of failing.
        a.openSub("device", "gone");
        assertTrue(text(a.subScroll).contains("Device left"));
    }

    @Test public void orbitAppliesSpeedAndFlow() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "one"), 1);
        a.openSub("orbit", null);
        List<SeekBar> bars = new ArrayList<>();
        seekBars(a.subScroll, bars);
        // Bar 0 is set to 10 and bar 1 to 150; the room is expected to store them as 12 s and a
        // flow of 1.8.
        bars.get(0).setProgress(10);
        bars.get(1).setProgress(150);
        tap(a, "Apply");
        // Apply closes the sheet, so no sub-sheet kind is open.
        assertNull(a.subKind());
        waitFor(() -> a.s.playback().optBoolean("orbit"));
        assertEquals(12, a.s.playback().optDouble("orbitSec"), 0.001);
        assertEquals(1.8, a.s.playback().optDouble("orbitFlow"), 0.001);
    }

    @Test public void syncDashboardResetsDelaysAndResyncs() throws Exception {
        String id = PlayerKit.hostRoom(ctx, backend, "one");
        RoomActivity a = withKitchen(id);
        // Sets Kitchen's delay directly so the dashboard has a non-zero delay to show and later
        // reset.
        a.s.patchDevice("speaker-2", new JSONObject().put("delayMs", 25));
        // Also waits for Kitchen's polled stats to reach this phone, or its card would have no
        // figures.
        waitFor(() -> device(a, "speaker-2").optDouble("delayMs") == 25 && a.s.devStats != null && a.s.devStats.has("speaker-2"));
        a.openSub("sync", null);
        // Kitchen's card shows the figures it reported.
        String dash = text(a.subScroll);
        assertTrue(dash, dash.contains("Kitchen\nRTT 12 · clock 1.0 ±0.5 · audio 40 · delay 25 · drift +3 · ok"));
        // Resync All is seen as the room's `resyncVer` rising by one.
        int ver = a.s.playback().optInt("resyncVer");
        tap(a, "Resync All");
        waitFor(() -> a.s.playback().optInt("resyncVer") == ver + 1);
        tap(a, "Reset Delays");
        waitFor(() -> device(a, "speaker-2").optDouble("delayMs") == 0);
    }

    @Test public void autoMixBlendsAndSendsMixPoints() throws Exception {
        // Registers a raw-audio decoder in the shadow that copies each input buffer unchanged to
        // its output.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "one"), 1);
        Track t = Track.of(a.s.queue().getJSONObject(0).getJSONObject("track"));
        // The room's song, as the phone's decoder reads it: music starts after 2 s of silence.
        PlayerAnalysisTest.track(a.s.api.abs(t.url), 120, 60);
        a.openSub("automix", null);
        tap(a, "Turn auto mix on");
        // Turning it on is kept in prefs as "1".
        assertEquals("1", Prefs.get(a, "player.automix", "0"));
        tap(a, "8 s");
        waitFor(() -> a.s.crossfadeMs() == 8000);
        // Tapping the "ON" label turns auto mix off; the blend drops to 3000 ms while the chosen 8
        // s stays saved.
        tap(a, "Auto mix is ON");
        waitFor(() -> a.s.crossfadeMs() == 3000);
        assertEquals("8.0", Prefs.get(a, "player.automixSec", ""));
        // The host's engine hands queued songs to MixPoints, which sends their mix points to the room.
        waitFor(() -> a.s.playback().optJSONObject("points").has(String.valueOf(t.id)));
        // The first mix point lands within 0.3 s of 2 s, where the music starts after the silence.
        assertEquals(2, a.s.playback().getJSONObject("points").getJSONArray(String.valueOf(t.id)).getDouble(0), 0.3);
    }

    @Test public void autoMixBackOnRestoresTheSavedBlend() throws Exception {
        RoomActivity a = PlayerKit.open(ctx, PlayerKit.hostRoom(ctx, backend, "one"), 1);
        a.openSub("automix", null);
        tap(a, "Turn auto mix on");
        waitFor(() -> a.s.crossfadeMs() == 8000);
        tap(a, "Auto mix is ON");
        waitFor(() -> a.s.crossfadeMs() == 3000);
        // Back on, the 3 s left by turning off gives way to the saved 8 s.
        tap(a, "Turn auto mix on");
        // Turning it back on reads the saved 8 s instead of keeping the 3 s.
        waitFor(() -> a.s.crossfadeMs() == 8000);
    }

    /**
     * This phone's microphone in the room, in real time: each speaker's chirps in its planned slots,
     * Kitchen's 20 ms late. Robolectric's stock shadow answers getTimestamp with frame 0 at time 0,
     * so this one also reports where its frames fall in time, as a phone does.
     */
    @Implements(AudioRecord.class)
    public static class Mic {
        /**
         * Robolectric builds shadow instances itself, so the test and clock are handed over
         * through static fields set in `listening`.
         */
        static volatile PlayerSheetsTest test;
        static volatile SyncClock clock;
        /**
         * One chirp sampled at 48 kHz, so each sample covers 1/48 ms.
         */
        static final float[] CHIRP = Calib.chirp(48000);
        /**
         * `t0` is the `nanoTime` of the first read; `made` counts samples delivered so far.
         */
        long t0 = -1, made;

        @Implementation protected int native_read_in_short_array(short[] out, int off, int n, boolean blocking) {
            if (t0 < 0) t0 = System.nanoTime();
            // A read returns only when its last sample is due; for example, from `made` 0, n =
            // 4800 gives `due` = `t0` + 100 ms.
            long due = t0 + (made + n) * 1_000_000_000L / 48000;
            while (System.nanoTime() < due) LockSupport.parkNanos(500_000);
            // The plan is read once per block; until Kitchen has heard one, `order` is null and
            // the block is silent.
            JSONObject plan = test.heard;
            JSONArray order = plan == null ? null : plan.optJSONArray("order");
            for (int i = 0; i < n; i++) {
                // The sample's own time in milliseconds, on the same `nanoTime` timeline as `t0`.
                double ms = (t0 + (made + i) * 1e9 / 48000) / 1e6, v = 0;
                for (int d = 0; order != null && d < order.length(); d++)
                    for (int r = 0; r < plan.optInt("reps"); r++) {
                        // Slot index d·reps + r from the plan's room-time start, turned into local
                        // time by the clock; "speaker-2" chirps are shifted 20 ms later.
                        double at = clock.toLocal(plan.optDouble("start") + (d * plan.optInt("reps") + r) * plan.optDouble("slot"))
                                + ("speaker-2".equals(order.optString(d)) ? 20 : 0);
                        // Offset into the chirp in samples: 48 per millisecond, so a sample 10 ms
                        // after a chirp's start reads index 480.
                        int k = (int) Math.round((ms - at) * 48);
                        // Each chirp adds at 0.3 amplitude, so overlapping chirps sum.
                        if (k >= 0 && k < CHIRP.length) v += 0.3 * CHIRP[k];
                    }
                // Scaled to 16-bit PCM.
                out[off + i] = (short) (v * 32767);
            }
            // Advanced after the block, so the next block and the timestamp both follow on from
            // here.
            made += n;
            return n;
        }

        /**
         * Reports the frame count at the time it was due on the read timeline, letting the
         * recorder map samples to moments as on a phone.
         */
        @Implementation protected int native_get_timestamp(AudioTimestamp ts, int timebase) {
            ts.framePosition = made;
            ts.nanoTime = t0 + made * 1_000_000_000L / 48000;
            return AudioRecord.SUCCESS;
        }
    }

    /** The room screen with Kitchen in the room and this phone's microphone hearing both speakers. */
    private RoomActivity listening() throws Exception {
        RoomActivity a = withKitchen(PlayerKit.hostRoom(ctx, backend, "one"));
        // Must be set before any calibration reads the microphone, since `Mic` reads these on
        // every block.
        Mic.test = this;
        Mic.clock = a.s.clock;
        // Without this permission the sheets could not open the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return a;
    }

    /** Runs the calibration sheet kind with its start button, applies the delays, and checks this phone waits 20 ms. */
    private RoomActivity calibrate(String kind, String start) throws Exception {
        RoomActivity a = listening();
        a.openSub(kind, null);
        tap(a, start);
        // A run covers the planned slots in real time, so the wait allows up to 40 s for it to
        // leave "run".
        PlayerKit.waitLong(() -> !"run".equals(a.subs.calPhase), 40000);
        assertEquals("done", a.subs.calPhase);
        // Apply sends the computed delays to the room.
        tap(a, "Apply delays");
        // This phone's chirps arrived 20 ms before Kitchen's, so this phone waits 20 ms.
        waitFor(() -> Math.abs(device(a, a.s.deviceId).optDouble("delayMs") - 20) < 0.5);
        // The delay is also applied on this phone itself, not only in the room's device list.
        assertEquals(20, a.s.delayMs, 0.5);
        return a;
    }

    @Test public void calibrationSetsTheDelayOfTheEarlySpeaker() throws Exception {
        RoomActivity a = calibrate("cal", "Calibrate 2 devices");
        // Kitchen, the late speaker, keeps no added delay.
        assertEquals(0, device(a, "speaker-2").optDouble("delayMs"), 0.5);
    }

    @Test public void liveCalibrationSetsTheDelayOfTheEarlySpeaker() throws Exception {
        // The live variant runs the same path and checks through `calibrate`.
        calibrate("cal-live", "Calibrate live · 2 devices");
    }

    @Test public void syncOneLinesThisPhoneUpWithKitchen() throws Exception {
        RoomActivity a = listening();
        a.openSub("one", null);
        // This phone is the device to adjust by default; Kitchen, the only other speaker, is the reference.
        tap(a, "Sync now");
        // The result is ready when the Apply button appears.
        PlayerKit.waitLong(() -> findText(a.subScroll, "Apply") != null, 40000);
        String result = text(a.subScroll);
        // Delays are shown to a tenth of a millisecond: 19.9 to 20.4 stand for the 20 ms offset.
        assertTrue(result, result.contains("arrives 20 ms early compared with Kitchen.") && result.matches("(?s).*Delay 0 → (19\\.9|20(\\.[0-4])?) ms.*"));
        tap(a, "Apply");
        waitFor(() -> Math.abs(device(a, a.s.deviceId).optDouble("delayMs") - 20) < 0.5);
        assertEquals(20, a.s.delayMs, 0.5);
        // Only this phone is changed; the Kitchen reference stays at 0.
        assertEquals(0, device(a, "speaker-2").optDouble("delayMs"), 0.5);
    }
}
