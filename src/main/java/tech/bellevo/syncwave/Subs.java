/*
 * Builds the views for the room screen's sub-sheets and runs the actions behind their buttons:
 * auto mix, microphone calibration of all speakers or of one device against another, the sync
 * dashboard, the device list, the audio path, the speaker layout, the sleep timer, orbit panning
 * and the equalizer. body and title dispatch on a sheet kind string, and each builder reads the
 * current RoomSession (some also read Prefs) and returns a new view, so actions end by calling
 * renderSub or amRedraw to rebuild what is shown. Calibration state lives in this object, so a
 * rebuild in the middle of a run still shows its progress. A run goes from runCal or runOne
 * through a 600 ms main-thread delay, a background POST for the chirp plan, follow, the 200 ms
 * CalPoll loop and a background Calib.analyze, and ends in finishCal or finishOne on the UI
 * thread.
 */
package tech.bellevo.syncwave;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.media3.common.Format;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The sub-sheets of the room screen: {@link #body} builds the view for a
 * sheet kind, {@link #title} its heading.
 *
 * State that must survive a re-render lives here: the progress and results of
 * a calibration and of a one-device sync.
 */
final class Subs {

    /** Text colours of the equalizer sheet. */
    private static final int EQ_TEXT = 0xFFEDEFF7, EQ_DIM = 0xFFA3A9BF;

    /**
     * The owning activity. Toasts, sheet re-rendering and closing, microphone permission, the
     * menus helper and the main handler h all go through it.
     */
    final RoomActivity act;
    /**
     * Copied from act.ui in the constructor, so the activity's ui must already be set when this
     * object is built.
     */
    private final Ui ui;
    /** Redraws the auto mix view when set; otherwise the open sheet is re-rendered. */
    Runnable amRefresh;

    /**
     * Main-looper handler for the 600 ms microphone settle delays, the 200 ms calibration poll and
     * the 350 ms equalizer debounce. Its callbacks run on the UI thread, which is where the phase
     * fields below are read and written.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Phase of the room calibration: "idle", "run", "done" or "error". cal and calLive choose
     * their panel from it, and runCal refuses to start while it is "run".
     */
    String calPhase = "idle";
    /**
     * Status or error text under the calibration title. CalPoll overwrites it on every tick, and
     * each failure path puts the exception message here.
     */
    String calMsg = "";
    /**
     * Progress from 0 to 1, written by CalPoll and drawn as 0 to 100 on the progress bar.
     */
    private float calPct;
    /**
     * Rows of the last room calibration. finishCal sets them only when a device was heard or the
     * recording was not silent, and applyCalDelays reads each heard row's proposed delay.
     */
    private List<Calib.Row> calRows;

    /**
     * Uses the same four phases as calPhase, but for the one-device sync, so the room calibration
     * and the one-device sheet each keep their own result.
     */
    private String onePhase = "idle";
    private String oneMsg = "";
    private float onePct;
    /**
     * Id of the device whose delay the one-device sync changes. one() resets it to this phone for
     * a non-host, or when the chosen target is not online.
     */
    String oneTarget;
    /**
     * Id of the device the target is lined up with. runOne does nothing while it is null.
     */
    String oneRef;
    /**
     * Target arrival minus reference arrival, in ms. A positive value means the target is late.
     */
    private double oneOffset;
    /**
     * Proposed delay for the target: the current delay minus oneOffset, rounded to 0.1 ms and
     * clamped to ±2000 ms.
     */
    private double oneNext;
    /**
     * The target's delay when the result came in, shown as the "from" value next to oneNext.
     */
    private double oneCur;
    /**
     * Half of the larger chirp spread of the two measured rows, shown as the ± figure.
     */
    private double oneSpread;

    public Subs(RoomActivity act) { this.act = act; this.ui = act.ui; }

    /**
     * Reads act.s on every call instead of keeping a copy, so the sheets always use the activity's
     * current session.
     */
    RoomSession s() { return act.s; }

    // ---- dispatch ----------------------------------------------------------

    public static boolean stable(String kind) {
        // Kinds that hold live state or controls: equalizer, both calibrations, one-device sync
        // and orbit. Every other kind, null included, returns false.
        return "eq".equals(kind) || "cal".equals(kind) || "cal-live".equals(kind) || "one".equals(kind) || "orbit".equals(kind);
    }

    /**
     * Heading for a sheet kind. An unknown kind falls through to the kind string itself.
     */
    public static String title(String kind, String sub, RoomSession s) {
        switch (kind) {
            case "guide":    return "Speaker setup guide";
            case "layout":   return "Speaker layout";
            case "devices":  return "Device settings";
            case "eq": return "Equalizer";
            case "pipe": return "Audio path";
            case "sleep":    return "Sleep timer";
            case "orbit":    return "Orbit surround";
            case "cal":      return "Automatic calibration";
            case "cal-live": return "Live calibration";
            case "sync":     return "Synchronization";
            case "automix":  return "Auto mix";
            // The same sheet is worded for a host, who may adjust any device, or for a player, who
            // can only adjust this phone. This matches the title that one() shows.
            case "one": return s.isAdmin ? "Sync one device" : "Sync this device";
            // sub carries the device id. The first device with that id gives its name, and both a
            // missing id and a nameless device read "Device".
            case "device": {
                JSONArray devs = s.devices();
                for (int i = 0; i < devs.length(); i++)
                    if (devs.optJSONObject(i).optString("id").equals(sub)) return devs.optJSONObject(i).optString("name", "Device");
                return "Device";
            }
            default: return kind;
        }
    }

    /**
     * Builds a new view for the sheet kind. An unknown kind gets an empty View, so the caller
     * always has something to attach. sub is used only by "device".
     */
    public View body(String kind, String sub) {
        switch (kind) {
            case "guide": return guide();
            case "layout": return layout();
            case "devices": return devices();
            case "eq": return eq();
            case "pipe": return pipe();
            case "sleep": return sleep();
            case "orbit": return orbit();
            case "cal": return cal();
            case "cal-live": return calLive();
            case "sync": return syncDash();
            case "automix": return autoMix();
            case "one": return one();
            case "device": return deviceOne(sub);
            default: return new View(act);
        }
    }

    // ---- auto mix ----------------------------------------------------------

    public View autoMix() {
        // The session is read once into a local, so every button lambda below acts on the same
        // session the view was built for.
        RoomSession session = s();
        ViewGroup col = ui.col();
        // Auto mix shows as on only when the pref is "1" and the room crossfade is above zero. A
        // room crossfade of 0 therefore shows it as off even with the pref set.
        boolean on = "1".equals(Prefs.get(act, "player.automix", "0")) && session.crossfadeMs() > 0L;
        col.addView(ui.muted("The queue plays on by itself, each song blending into the next on every device.", 13.5f));
        // The lambda captures on as it was at build time. toggleAutoMix flips the pref relative to
        // that value, and the button style is 0 when on and 1 when off.
        col.addView(ui.button(on ? "Auto mix is ON · tap to turn off" : "Turn auto mix on",
                R.drawable.ic_pulse, on ? 0 : 1, v -> toggleAutoMix(on, session, v)),
                ui.margins(Ui.fillW(), 0, 12, 0, 6));
        col.addView(ui.text("Blend length", 13, ui.text, true), ui.margins(Ui.fillW(), 0, 12, 0, 4));
        // The crossfade rounded to whole seconds, e.g. 6400 ms gives 6. Only an exact match with a
        // length highlights its button.
        long secs = Math.round(session.crossfadeMs() / 1000.0);
        GridLayout grid = new GridLayout(act);
        grid.setColumnCount(3);
        // Six lengths in three columns give two rows of equal buttons.
        int[] lengths = {2, 4, 6, 8, 10, 12};
        for (int i = 0; i < lengths.length; i++) {
            int len = lengths[i];
            // A length is highlighted only while auto mix shows as on, so a leftover crossfade
            // with auto mix off marks no button.
            TextView btn = ui.button(len + " s", 0, on && secs == len ? 0 : 1, v -> setBlendLength(len, session, v));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            // Width 0 with a column weight of 1 makes the grid split each row evenly instead of
            // sizing cells to their text.
            lp.width = 0;
            lp.setMargins(ui.px(3), ui.px(3), ui.px(3), ui.px(3));
            grid.addView(btn, lp);
        }
        col.addView(grid, Ui.fillW());

        JSONObject playback = session.playback();
        // A missing playback object reads as shuffle off.
        boolean shuffle = playback != null && playback.optBoolean("shuffle");
        col.addView(ui.button(shuffle ? "Shuffle is ON · tap to turn off" : "Shuffle the queue",
                R.drawable.ic_shuffle, shuffle ? 0 : 1, v -> toggleShuffle(session, shuffle, v)),
                ui.margins(Ui.fillW(), 0, 14, 0, 0));
        col.addView(ui.text("Song plays", 13, ui.text, true), ui.margins(Ui.fillW(), 0, 14, 0, 2));
        col.addView(ui.muted("How long each song plays before blending into the next. Full plays it to its end.", 12));
        // 0 means each song plays in full. The chip row labels that value "Full".
        int clip = Prefs.getInt(act, "player.autoClip", 0);
        col.addView(chips(new int[]{0, 30, 60, 90, 120, 180}, clip, Subs::clipLabel, sec -> setClip(session, sec)), Ui.fillW());
        // The before-the-drop option counts as on when it has never been stored.
        boolean drop = "1".equals(Prefs.get(act, "player.autoDrop", "1"));
        col.addView(ui.button(drop
                        ? "Before the drop: ON · songs come in so their drop lands as the blend ends"
                        : "Before the drop: off · songs come in where their sound starts",
                R.drawable.ic_pulse, drop ? 0 : 1, v -> toggleDrop(drop, v)), ui.margins(Ui.fillW(), 0, 14, 0, 0));
        col.addView(ui.muted("Silence at the start and end of every song is skipped, like the DJ mixer. Songs you add to the queue play next, in queue order.", 11.5f),
                ui.margins(Ui.fillW(), 0, 6, 0, 0));
        col.addView(ui.button("Blend into the next song now", R.drawable.ic_next, 1, v -> blendNext(session, v)),
                ui.margins(Ui.fillW(), 0, 14, 0, 0));
        col.addView(ui.muted("Technique, key match and auto cues need two decks: hold AUTO MIX for the DJ mixer.", 11.5f),
                ui.margins(Ui.fillW(), 0, 10, 0, 0));
        return col;
    }

    /**
     * Uses the registered amRefresh callback when there is one, so an auto mix view shown
     * elsewhere is redrawn in place. Without a callback, the whole open sheet is rebuilt.
     */
    void amRedraw() {
        if (amRefresh != null) {
            amRefresh.run();
            return;
        }
        act.renderSub(true);
    }

    void toggleAutoMix(boolean on, RoomSession session, View v) {
        // on is the state shown when the button was built, so the stored pref becomes its
        // opposite.
        Prefs.put(act, "player.automix", !on ? "1" : "0");
        try {
            if (!on) {
                // If the stored length does not parse, the exception skips both the crossfade
                // request and the resume. The toast and the redraws below still run.
                double sec = Double.parseDouble(Prefs.get(act, "player.automixSec", "8"));
                // The saved blend length, 8 s by default, replaces the crossfade left by turning off.
                session.control("xfade", new JSONObject().put("sec", sec));
                // Turning auto mix on also resumes a session that was paused.
                if (session.isPaused()) session.userPlay();
            } else {
                // remember the blend length so turning auto mix back on restores it
                Prefs.put(act, "player.automixSec", String.valueOf(Math.max(1.0, session.crossfadeMs() / 1000.0)));
                // Turning auto mix off leaves a 3 s crossfade in place rather than none.
                session.control("xfade", new JSONObject().put("sec", 3));
            }
        } catch (Exception e) { }
        act.toast(!on ? "Auto mix on" : "Auto mix off");
        // The view reads the crossfade from the session, so a second redraw 600 ms later gives the
        // session time to take in the control request. The immediate redraw shows the changed pref
        // at once.
        act.h.postDelayed(this::amRedraw, 600L);
        amRedraw();
    }

    private void setBlendLength(int sec, RoomSession session, View v) {
        // Choosing a length both stores it and turns auto mix on, so a length button also works
        // while auto mix is off.
        Prefs.put(act, "player.automixSec", String.valueOf(sec));
        Prefs.put(act, "player.automix", "1");
        try {
            session.control("xfade", new JSONObject().put("sec", sec));
        } catch (Exception e) { }
        act.toast("Songs blend over " + sec + " s");
        // Only the delayed redraw runs here, so the highlight moves to the new length about 600 ms
        // after the tap.
        act.h.postDelayed(this::amRedraw, 600L);
    }

    void toggleShuffle(RoomSession session, boolean on, View v) {
        try {
            // Sends the opposite of the state shown. Shuffle is not stored locally; it is read
            // back from playback when the view is redrawn.
            session.control("shuffle", new JSONObject().put("on", !on));
        } catch (Exception e) { }
        act.h.postDelayed(this::amRedraw, 600L);
    }

    /**
     * Labels a clip length. 0 is "Full", values under 60 show as seconds, and longer ones as
     * minutes:seconds, e.g. 90 gives "1:30" and 180 gives "3:00".
     */
    private static String clipLabel(int sec) {
        if (sec == 0) return "Full";
        if (sec < 60) return sec + " s";
        return sec / 60 + ":" + String.format(Locale.US, "%02d", sec % 60);
    }

    /**
     * Static entry point to setClip for callers outside this class.
     */
    static void setAutoClip(int sec, RoomSession session, Subs subs) { subs.setClip(session, sec); }

    private void setClip(RoomSession session, int sec) {
        Prefs.putInt(act, "player.autoClip", sec);
        // A clip only has an effect with auto mix, so choosing one turns auto mix on and reapplies
        // the saved blend length, 8 s if none is stored. Choosing Full leaves auto mix as it is.
        if (sec > 0 && !"1".equals(Prefs.get(act, "player.automix", "0"))) {
            Prefs.put(act, "player.automix", "1");
            try {
                session.control("xfade", new JSONObject().put("sec", Double.parseDouble(Prefs.get(act, "player.automixSec", "8"))));
            } catch (Exception e) { }
        }
        act.toast(sec == 0 ? "Songs play to their end" : "Each song plays " + sec + " s, then blends on");
        amRedraw();
    }

    private void toggleDrop(boolean drop, View v) {
        // drop is the state shown when the button was built, so the stored value becomes its
        // opposite. Nothing is sent to the room.
        Prefs.put(act, "player.autoDrop", drop ? "0" : "1");
        amRedraw();
    }

    private void blendNext(RoomSession session, View v) {
        try {
            // Sends an empty "next" control. The toast appears whether or not the call threw.
            session.control("next", new JSONObject());
        } catch (Exception e) { }
        act.toast("Blending into the next song");
    }

    /** A grid of choice buttons; the one matching selected is highlighted. */
    private View chips(int[] values, int selected, IntFunction<String> label, IntConsumer pick) {
        GridLayout grid = new GridLayout(act);
        grid.setColumnCount(Math.min(4, values.length));
        for (int value : values) {
            // The highlight depends on equality with selected, so a stored value that is not among
            // the values highlights nothing.
            TextView btn = ui.button(label.apply(value), 0, value == selected ? 0 : 1, v -> pick.accept(value));
            btn.setTextSize(13);
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            lp.width = 0;
            lp.setMargins(ui.px(3), ui.px(3), ui.px(3), ui.px(3));
            grid.addView(btn, lp);
        }
        return grid;
    }

    // ---- calibration -------------------------------------------------------

    /** Automatic calibration: every online speaker chirps in turn while this
     *  phone's microphone times the arrivals, then the delays can be applied. */
    private View cal() {
        // Chooses one of three panels from calPhase: progress while running, results when done
        // with rows, and the start screen otherwise, which also shows any error.
        ViewGroup col = ui.col();
        int online = 0;
        JSONArray devs = s().devices();
        // Counts the devices flagged online. The count drives both the time estimate and whether
        // the start button is enabled.
        for (int i = 0; i < devs.length(); i++) if (devs.optJSONObject(i).optBoolean("online")) online++;

        // While a run is in progress, only the progress panel shows. CalPoll re-renders it every
        // 200 ms with new calMsg and calPct values.
        if ("run".equals(calPhase)) {
            col.addView(ui.title("Calibrating…"));
            col.addView(ui.muted(calMsg, 13.5f), ui.margins(Ui.fillW(), 0, 4, 0, 10));
            ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
            // calPct runs from 0 to 1, so 0.42 becomes 42 on the 100-step bar.
            bar.setMax(100); bar.setProgress(Math.round(calPct * 100));
            col.addView(bar, Ui.fillW());
            return col;
        }

        // The result panel needs rows. A "done" phase without rows falls through to the start
        // panel.
        if ("done".equals(calPhase) && calRows != null) {
            col.addView(ui.title("Calibration result"));
            col.addView(ui.muted("Arrival time at this microphone, relative to the middle device. Late devices get a negative delay.", 13), ui.margins(Ui.fillW(), 0, 4, 0, 8));
            int missing = 0;
            for (Calib.Row row : calRows) {
                if (!row.ok) missing++;
                ViewGroup rowV = ui.item(false);
                // For a heard row, shows the arrival offset, half the spread as the ± figure, and
                // the current delay next to the proposed one computed in finishCal.
                String value = row.ok
                        ? String.format(Locale.US, "arrives %s ms · ±%.2f · delay %s → %s", RoomUi.ms(row.offset), row.spread / 2.0, RoomUi.num(cur(row.id)), RoomUi.num(row.next))
                        : "not heard";
                rowV.addView(ui.itemText(devName(row.id), value));
                col.addView(rowV);
            }
            if (missing > 0) {
                col.addView(ui.note(RoomUi.plural(missing, "device was", "devices were")
                        + " not heard. Check its volume, that it's playing this session, and that it's within earshot (or more than 0.8 s late, e.g. some Bluetooth gear: set a rough delay by ear first, then run again).", true));
            }
            LinearLayout b = ui.row();
            // Apply stays disabled unless at least one row was heard, because applyCalDelays only
            // patches heard rows.
            boolean anyOk = false;
            for (Calib.Row row : calRows) if (row.ok) anyOk = true;
            TextView apply = ui.button("Apply delays", 0, 0, v -> applyCalDelays(v));
            apply.setEnabled(anyOk);
            b.addView(apply);
            b.addView(ui.button("Run again", 0, 1, v -> runCalNow(v)), ui.margins(Ui.wrap(), 6, 0, 0, 0));
            b.addView(ui.button("Discard", 0, 2, v -> cancelCal(v)), ui.margins(Ui.wrap(), 6, 0, 0, 0));
            col.addView(b, ui.margins(Ui.fillW(), 0, 10, 0, 0));
            return col;
        }

        // idle: about 1.2 s per chirp, three chirps per device, plus 4 s
        int secs = (int) Math.ceil(online * 3 * 1.2 + 4.0);
        col.addView(ui.title("Automatic calibration"));
        col.addView(ui.muted("Put this phone where people listen. Each speaker plays a short chirp in turn; this phone's microphone measures when each one arrives and sets every delay so they line up right here. Takes about "
                + secs + " s, keep the room quiet.", 13.5f), ui.margins(Ui.fillW(), 0, 6, 0, 12));
        TextView start = ui.button("Calibrate " + RoomUi.plural(online, "device", "devices"),
                R.drawable.ic_mic, 0, v -> startCal(v));
        // The start button is disabled when no device is online.
        start.setEnabled(online > 0);
        col.addView(start, Ui.wrap());
        // An error from the last run shows under the start button, and the panel stays usable to
        // try again.
        if ("error".equals(calPhase)) col.addView(ui.note(calMsg, true));
        return col;
    }

    /**
     * Patches each heard device's delayMs with its proposed value and counts them for the toast.
     * Unheard rows keep their delay. It reads calRows, so it is only reached from the result
     * panel, where calRows is set.
     */
    void applyCalDelays(View v) {
        int updated = 0;
        for (Calib.Row row : calRows) {
            if (row.ok) {
                act.menus.patch(row.id, "delayMs", row.next);
                updated++;
            }
        }
        // Resetting the phase hides the result panel. calRows still holds the old rows until the
        // next finishCal.
        calPhase = "idle";
        act.toast("Updated " + RoomUi.plural(updated, "device", "devices")
                + ". Run again to check: everything should read close to 0.");
        act.renderSub(true);
    }

    /**
     * Start button of the paused sheet. It runs the calibration that is not live.
     */
    void startCal(View v) { runCal(); }

    /**
     * Discard only leaves the result panel. No delay is changed.
     */
    void cancelCal(View v) { calPhase = "idle"; act.renderSub(true); }

    void runCalNow(View v) { runCal(false); }

    /** Live calibration: the same chirp measurement, played over the music. */
    private View calLive() {
        // Follows the same phase logic as cal(), with its own wording for progress and start. A
        // live run ends in the same result panel.
        ViewGroup col = ui.col();
        int online = 0;
        JSONArray devs = s().devices();
        for (int i = 0; i < devs.length(); i++) if (devs.optJSONObject(i).optBoolean("online")) online++;

        if ("run".equals(calPhase)) {
            col.addView(ui.title("Live calibrating…"));
            col.addView(ui.muted(calMsg, 13.5f), ui.margins(Ui.fillW(), 0, 4, 0, 10));
            ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100); bar.setProgress(Math.round(calPct * 100));
            col.addView(bar, Ui.fillW());
            return col;
        }
        // the result panel is the same as for the paused calibration
        if ("done".equals(calPhase) && calRows != null) return cal();

        col.addView(ui.title("Live calibration"));
        col.addView(ui.muted("Same as Calibrate, but the music keeps playing. Chirps play over the track — useful "
                + "mid-party when you don't want to pause.", 13.5f), ui.margins(Ui.fillW(), 0, 6, 0, 12));
        TextView start = ui.button("Calibrate live · " + RoomUi.plural(online, "device", "devices"),
                R.drawable.ic_mic, 0, v -> startLiveCal(v));
        start.setEnabled(online > 0);
        col.addView(start, Ui.wrap());
        if ("error".equals(calPhase)) col.addView(ui.note(calMsg, true));
        return col;
    }

    /**
     * Start button of the live sheet.
     */
    void startLiveCal(View v) { runCal(true); }

    private void runCal() { runCal(false); }

    /** Starts the microphone, then asks the room to play the chirps; live
     *  keeps the music playing. */
    private void runCal(boolean live) {
        // Ignores a second start while a run is in progress, e.g. after a double tap.
        if ("run".equals(calPhase)) return;
        // Without microphone permission, it asks for it and retries the same run from the grant
        // callback. No state changes before that.
        if (!act.hasMic()) {
            act.requestMic(() -> runCal(live));
            return;
        }
        MicRecorder mic = new MicRecorder();
        // The phase becomes "run" before the microphone starts, so the sheet shows the progress
        // panel at once. If starting fails, the phase becomes "error" with the exception text.
        calPhase = "run"; calMsg = live ? "Music keeps playing — listening for chirps…" : "Starting the microphone…";
        calPct = 0f; act.renderSub(true);
        try { mic.start(act); } catch (Exception e) { calPhase = "error"; calMsg = e.getMessage(); act.renderSub(true); return; }
        // a beat for the mic to settle, then ask the room to play
        handler.postDelayed(() -> startCalibration(mic, live), 600);
    }

    /**
     * Runs on the main thread after the 600 ms settle delay. If the recorder has captured no
     * audio, it stops the microphone and shows an error. Otherwise it requests the chirp plan in
     * the background and hands the reply to follow on the UI thread.
     */
    private void startCalibration(MicRecorder mic, boolean live) {
        if (!mic.hasAudio()) {
            mic.stop();
            calPhase = "error";
            calMsg = "No sound is coming from the microphone.";
            act.renderSub(true);
            return;
        }
        // The path chooses the paused or the live chirp plan. Both replies are followed the same
        // way.
        String path = live ? "/calibrate-live" : "/calibrate";
        try {
            s().runInBackground(() -> {
                try {
                    // A blocking POST, which is why it runs inside runInBackground. The reply is
                    // cast to the plan object.
                    JSONObject plan = (JSONObject) s().api.call("POST", s().path(path), null, new JSONObject());
                    act.runOnUiThread(() -> follow(mic, plan, false));
                } catch (Exception e) {
                    // Every failure path stops the recorder so the microphone is released before
                    // the error is shown.
                    mic.stop();
                    act.runOnUiThread(() -> { calPhase = "error"; calMsg = e.getMessage(); act.renderSub(true); });
                }
            });
        } catch (Exception e) { mic.stop(); calPhase = "error"; calMsg = e.getMessage(); act.renderSub(true); }
    }

    /** Shows progress while the planned chirps play, then hands the recording
     *  to the analysis and shows the result. */
    private void follow(MicRecorder recorder, JSONObject plan, boolean one) {
        // The plan gives the ids that chirp (order), how many times each chirps in a row (reps, 3
        // if absent), the slot length in ms, the start time and an optional post period.
        JSONArray order = plan.optJSONArray("order");
        int reps = plan.optInt("reps", 3);
        double slot = plan.optDouble("slot");
        double start = plan.optDouble("start");
        double post = plan.optDouble("post");
        // A missing order counts as zero devices, so end is just start plus post.
        int count = order == null ? 0 : order.length();
        // The plan is in server-clock ms. For example, 2 devices, 3 reps, a 1200 ms slot and a
        // 300 ms post end 2·3·1200 + 300 = 7500 ms after start.
        double end = start + count * reps * slot + (post > 0 ? post : 0);
        // An empty array replaces a missing order, so CalPoll can call length and optString
        // without null checks.
        if (order == null) order = new JSONArray();
        // Starts polling at once on the main handler. The poll reposts itself until the clock
        // passes end.
        handler.post(new CalPoll(this, end, start, slot, order, reps, one, recorder, plan));
    }

    /**
     * Polls the synced clock every 200 ms while the planned chirps play, updating the progress
     * text and bar. Once past the end, it stops the recorder and sends the recording to analysis.
     * It holds the plan timings, the recorder, the whole plan for Calib.analyze, and a flag for a
     * one-device run, which decides which message and progress fields it writes.
     */
    static final class CalPoll implements Runnable {
        final double end;
        final double start;
        final double slot;
        final JSONArray order;
        final int reps;
        final boolean one;
        final MicRecorder rec;
        /**
         * The whole plan, passed unchanged to Calib.analyze.
         */
        final JSONObject sched;
        final Subs subs;

        public CalPoll(Subs subs, double end, double start, double slot, JSONArray order, int reps, boolean one, MicRecorder rec, JSONObject sched) {
            this.end = end;
            this.start = start;
            this.slot = slot;
            this.order = order;
            this.reps = reps;
            this.one = one;
            this.rec = rec;
            this.sched = sched;
            this.subs = subs;
        }

        @Override
        public void run() {
            // Session clock time, in the same server-clock ms as the plan's start and end.
            double now = subs.s().clock.now();
            // The recording continues 200 ms past the planned end before the else branch stops it.
            if (now < this.end + 200.0) {
                // For example, start 1000, a 1200 ms slot and now 4700 give floor(3700 / 1200) =
                // 3. With 3 reps that is item 1, the second device in order. Before start, the
                // index is negative.
                int slotIndex = (int) Math.floor((now - this.start) / this.slot);
                // Clamped to the order's range, so time in the post period still names the last
                // device and time before start names the first.
                int item = Math.min(this.order.length() - 1, Math.max(0, slotIndex / this.reps));
                String message = slotIndex < 0 ? (this.one ? "Get ready, hold the phone still" : "Get ready — keep the room quiet") : "Listening to " + subs.devName(this.order.optString(item)) + (this.one ? "" : " (" + (item + 1) + " of " + this.order.length() + ")");
                // The fraction of the time from start to end, clamped to 0..1. For example, 3700
                // ms into a 7500 ms span gives about 0.49.
                float progress = (float) Math.max(0.0, Math.min(1.0, (now - this.start) / (this.end - this.start)));
                // one sends the text and progress to the one-device fields, so the two sheets
                // never overwrite each other's progress.
                if (this.one) {
                    subs.oneMsg = message;
                    subs.onePct = progress;
                } else {
                    subs.calMsg = message;
                    subs.calPct = progress;
                }
                // Re-renders the open sheet on every tick so its progress panel shows the new
                // values.
                subs.act.renderSub(true);
                subs.handler.postDelayed(this, 200L);
            } else {
                // Recording stops before analysis, so the recorder holds a finished take.
                this.rec.stop();
                if (this.one) {
                    subs.oneMsg = "Analyzing…";
                } else {
                    subs.calMsg = "Analyzing…";
                }
                subs.act.renderSub(true);
                RoomSession session = subs.s();
                MicRecorder recorder = this.rec;
                JSONObject schedule = this.sched;
                boolean single = this.one;
                // Analysis runs off the main thread. The locals copied above are what the
                // background task uses.
                session.runInBackground(() -> applyReply(this, recorder, schedule, single));
            }
        }

        static void applyReply(CalPoll poll, MicRecorder recorder, JSONObject schedule, boolean single) {
            // Passes 5.0 as Calib.analyze's last argument for a one-device run and 6.0 for a room
            // calibration.
            List<Calib.Row> list = Calib.analyze(recorder, schedule, poll.subs.s().clock, single ? 5.0 : 6.0);
            // Results go back to the UI thread because finishCal and finishOne change sheet state
            // and re-render.
            poll.subs.act.runOnUiThread(() -> applyResults(poll, single, list, recorder));
        }

        static void applyResults(CalPoll poll, boolean single, List<Calib.Row> list, MicRecorder recorder) {
            if (single) {
                poll.subs.finishOne(list, recorder);
            } else {
                poll.subs.finishCal(list, recorder);
            }
        }
    }

    /**
     * Turns each heard row's arrival offset into a proposed delay: the current delay minus the
     * offset, rounded to 0.1 ms and clamped to ±2000 ms. For example, a device at 40 ms arriving
     * 12.34 ms late gets 27.66, rounded to 27.7, and one arriving 30 ms early gets 70. When
     * nothing was heard and the recorder's peak is below 0.001, the run is reported as a silent
     * microphone. Otherwise the rows become the result, even if none was heard.
     */
    void finishCal(List<Calib.Row> rows, MicRecorder recorder) {
        boolean heard = false;
        for (Calib.Row row : rows) {
            if (row.ok) {
                // Multiplying by 10, rounding and dividing by 10.0 keeps one decimal place before
                // the clamp.
                row.next = Math.max(-2000.0, Math.min(2000.0, Math.round((cur(row.id) - row.offset) * 10.0) / 10.0));
                heard = true;
            }
        }
        // A silent take with nothing heard points to the microphone rather than the speakers, so
        // it becomes an error instead of a panel of "not heard" rows.
        if (!heard && recorder.peak() < 0.001) {
            calPhase = "error";
            calMsg = "The microphone recorded silence. Check that SyncWave may use the microphone.";
        } else {
            calPhase = "done";
            calRows = rows;
        }
        act.renderSub(true);
    }

    /** The first row is the reference speaker, the second the one being adjusted. */
    void finishOne(List<Calib.Row> rows, MicRecorder recorder) {
        // Both rows must be heard. The offset is target arrival minus reference arrival, so 512.0
        // against 500.0 gives 12 ms late, and a current delay of 0 then proposes −12.0.
        if (rows.size() >= 2 && rows.get(0).ok && rows.get(1).ok) {
            oneOffset = rows.get(1).arrival - rows.get(0).arrival;
            oneCur = cur(oneTarget);
            oneNext = Math.max(-2000.0, Math.min(2000.0, Math.round((oneCur - oneOffset) * 10.0) / 10.0));
            oneSpread = Math.max(rows.get(0).spread, rows.get(1).spread) / 2.0;
            onePhase = "done";
        } else {
            // Otherwise, each unheard device is named in the message, joined with "and".
            List<String> unheard = new ArrayList<>();
            if (rows.size() > 0 && !rows.get(0).ok) unheard.add(devName(oneRef));
            if (rows.size() > 1 && !rows.get(1).ok) unheard.add(devName(oneTarget));
            onePhase = "error";
            oneMsg = "Couldn't hear " + String.join(" and ", unheard)
                    + " clearly. Turn the volume up or move closer, then try again.";
        }
        act.renderSub(true);
    }

    /** Two speakers chirp over the music; this phone times them. */
    void runOne() {
        // Does nothing while a run is in progress or when no reference has been chosen.
        if ("run".equals(onePhase) || oneRef == null) return;
        // Without microphone permission, it asks first and runs again from the grant callback.
        if (!act.hasMic()) { act.requestMic(() -> runOne()); return; }
        MicRecorder mic = new MicRecorder();
        onePhase = "run"; oneMsg = "Starting the microphone…"; onePct = 0f; act.renderSub(true);
        try { mic.start(act); } catch (Exception e) { onePhase = "error"; oneMsg = e.getMessage(); act.renderSub(true); return; }
        // Target and reference are copied now, so changing the pickers later does not affect the
        // run already started.
        String target = oneTarget, ref = oneRef;
        handler.postDelayed(() -> startOneRecording(target, ref, mic), 600);
    }

    // ---- guide -------------------------------------------------------------

    /** The setup checklist, numbered steps so the order is never in doubt. */
    private View guide() {
        ViewGroup col = ui.col();
        // Each step is a bold lead plus a plain continuation, joined into one line below. The step
        // about one device names the button the way a host or a player sees it.
        String[][] steps = {
            {"Place each device", " where its channel belongs: left and right in front of you, center in the middle, surrounds beside or behind you."},
            {"Pick the layout", " (2.0, 2.1, 5.1…) and give every device a channel. Auto-assign does this in one go."},
            {"Calibrate:", " put the host phone where you sit and run Calibrate. Each speaker chirps in turn and its delay is set so all of them line up at your seat (music pauses)."},
            {"Live calibrate:", " same chirps over the music — playback is not interrupted."},
            {"One device out of step?", " Press " + (s().isAdmin ? "Sync one" : "Sync") + ": it lines that device up with another speaker while the music keeps playing for everyone else."},
            {"Or tune by ear:", " turn on Sync clicks. If a device sounds late, give it a negative delay (Bluetooth speakers often need −150 to −250 ms); if it sounds early, add delay."},
            {"Subwoofer", " devices play only the low end (under 120 Hz); Stereo / Mono devices play the full mix."},
            {"Devices on the same Wi-Fi", " usually line up within a few milliseconds. The pill in the top bar shows this phone's live sync error."},
        };
        for (int i = 0; i < steps.length; i++) {
            LinearLayout row = ui.row();
            row.setGravity(Gravity.TOP);
            // The 1-based step number, drawn on a round accent badge.
            TextView num = ui.text(String.valueOf(i + 1), 13, ui.accent, true);
            num.setGravity(Gravity.CENTER);
            num.setBackground(ui.round(ui.accentSoft, 999, 0));
            row.addView(num, ui.margins(Ui.lp(ui.px(26), ui.px(26)), 0, 0, 10, 0));
            SpannableStringBuilder line = new SpannableStringBuilder(steps[i][0] + steps[i][1]);
            // Bold covers only the lead text, from index 0 to its length.
            line.setSpan(new StyleSpan(Typeface.BOLD), 0, steps[i][0].length(), 0);
            // Width 0 with weight 1 lets the text fill the rest of the row beside the badge and
            // wrap.
            row.addView(ui.text(line, 14, ui.text, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            col.addView(row, ui.margins(Ui.fillW(), 0, 6, 0, 6));
        }
        // Non-hosts get a pointer to the settings they can change themselves.
        if (!s().isAdmin) col.addView(ui.note("The host sets the layout and channels. You can change this phone's "
                + "delay and volume under More → This device.", false));
        return col;
    }

    /** The delay currently set for a device, 0 if it is not listed. */
    private double cur(String id) {
        JSONArray devs = s().devices();
        // The first device with a matching id wins. A listed device without delayMs also reads 0.
        for (int i = 0; i < devs.length(); i++) if (devs.optJSONObject(i).optString("id").equals(id)) return devs.optJSONObject(i).optDouble("delayMs", 0);
        return 0;
    }

    /** devName: for labels only. Never a substitute for matching on id. */
    private String devName(String id) {
        JSONArray devs = s().devices();
        // A missing id and a device without a name both give "Device".
        for (int i = 0; i < devs.length(); i++) if (devs.optJSONObject(i).optString("id").equals(id)) return devs.optJSONObject(i).optString("name", "Device");
        return "Device";
    }

    // ---- one-device sync ---------------------------------------------------

    void startOneRecording(String target, String ref, MicRecorder mic) {
        if (!mic.hasAudio()) { mic.stop(); onePhase = "error"; oneMsg = "No sound is coming from the microphone."; act.renderSub(true); return; }
        try {
            s().runInBackground(() -> calibrateOne(target, ref, mic));
        } catch (Exception e) { }
    }

    /** Asks the room for the chirp plan (blocking call, run off the main thread). */
    void calibrateOne(String target, String ref, MicRecorder mic) {
        try {
            // The request names both devices. finishOne treats the first analysed row as the
            // reference and the second as the target.
            JSONObject plan = (JSONObject) s().api.call("POST", s().path("/calibrate-one"), null,
                    new JSONObject().put("target", target).put("ref", ref));
            act.runOnUiThread(() -> follow(mic, plan, true));
        } catch (Exception e) {
            // The recorder is stopped before the error is shown so the microphone is released.
            mic.stop();
            act.runOnUiThread(() -> {
                onePhase = "error";
                oneMsg = e.getMessage();
                act.renderSub(true);
            });
        }
    }

    /**
     * Maps the sliders back to orbit values. Speed is 2 plus the progress, so 0..58 gives 2..60 s
     * per lap. Flow is 0.3 plus progress/150·1.5, so 0..150 gives 0.3..1.8, e.g. progress 75 gives
     * 1.05. It sends orbit on with both values and closes the sheet.
     */
    void applyOrbit(SeekBar sec, SeekBar flow, View v) {
        try {
            double secv = 2 + sec.getProgress(), flowv = 0.3 + flow.getProgress() / 150.0 * 1.5;
            s().control("orbit", new JSONObject().put("on", true).put("sec", secv).put("flow", flowv));
            // %.0f rounds the speed for the toast, and the flow is shown by its label.
            act.toast(String.format(Locale.US, "Orbit · %.0fs · %s", secv, flowLabel(flowv)));
            act.closeSub();
        } catch (Exception e) {}
    }

    // ---- orbit -------------------------------------------------------------

    private View orbit() {
        // The sheet shows the room's orbit state with a toggle, two sliders whose labels follow
        // the drag, and an Apply button that sends both values.
        ViewGroup col = ui.col();
        JSONObject p = s().playback();
        boolean on = p != null && p.optBoolean("orbit");
        // Without playback data, the controls start at 8 s per lap and a flow of 1.
        double secv = p != null ? p.optDouble("orbitSec", 8) : 8, flowv = p != null ? p.optDouble("orbitFlow", 1) : 1;
        col.addView(ui.muted("Sound circles the speaker layout (or pans L↔R on a stereo phone).", 13.5f), ui.margins(Ui.fillW(), 0, 0, 0, 12));
        col.addView(ui.text(on ? "Orbit is on" : "Orbit is off", 15, ui.text, true), ui.margins(Ui.fillW(), 0, 0, 0, 8));
        // Toggling sends the current speed and flow, so turning orbit on keeps the values the room
        // already had.
        col.addView(ui.button(on ? "Turn off" : "Turn on", 0, on ? 1 : 0, v -> {
            try {
                s().control("orbit", new JSONObject().put("on", !on).put("sec", secv).put("flow", flowv));
                act.toast(!on ? "Orbit on" : "Orbit off");
                act.closeSub();
            } catch (Exception e) { }
        }), ui.margins(Ui.fillW(), 0, 0, 0, 16));

        final TextView secLabel = ui.muted("Speed · " + String.format(Locale.US, "%.0f", secv) + " s per lap", 13);
        SeekBar secBar = new SeekBar(act);
        // A maximum of 58 plus the offset of 2 gives the 2..60 s range that applyOrbit reads back.
        secBar.setMax(58);
        // The inverse of that mapping, clamped. For example, 8 s becomes progress 6, and 90 s is
        // capped at 58.
        secBar.setProgress((int) Math.round(Math.max(0, Math.min(58, secv - 2))));
        secBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The label follows the drag, but nothing is sent until Apply is pressed.
            public void onProgressChanged(SeekBar b, int p, boolean fromUser) { secLabel.setText("Speed · " + (2 + p) + " s per lap"); }
            public void onStartTrackingTouch(SeekBar b) { act.interacting(); }
            public void onStopTrackingTouch(SeekBar b) { }
        });
        col.addView(ui.field("Speed (seconds per lap)", speedCol(secLabel, secBar)));
        final TextView flowLabel = ui.muted(flowLabel(flowv), 13);
        SeekBar flowBar = new SeekBar(act);
        flowBar.setMax(150);
        // Flow is clamped to 0.3..1.8 and scaled onto 0..150. For example, a flow of 1 gives (1 −
        // 0.3) / 1.5 · 150 = 70.
        flowBar.setProgress((int) Math.round((Math.max(0.3, Math.min(1.8, flowv)) - 0.3) / 1.5 * 150));
        flowBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The label uses the same mapping as applyOrbit, so it names the flow that Apply will
            // send.
            public void onProgressChanged(SeekBar b, int p, boolean fromUser) { flowLabel.setText(flowLabel(p / 150.0 * 1.5 + 0.3)); }
            public void onStartTrackingTouch(SeekBar b) { act.interacting(); }
            public void onStopTrackingTouch(SeekBar b) { }
        });
        col.addView(ui.field("Flow (beam width)", speedCol(flowLabel, flowBar)));
        col.addView(ui.button("Apply", 0, 0, v -> applyOrbit(secBar, flowBar, v)), ui.margins(Ui.fillW(), 0, 16, 0, 4));
        col.addView(ui.muted("Tighter flow keeps the bright spot smaller; wider flow washes across more speakers.", 12));
        return col;
    }

    /**
     * Stacks a value label over its seek bar. It is used for both the speed and the flow slider.
     */
    private LinearLayout speedCol(TextView speedValueText, SeekBar speed) {
        LinearLayout c = ui.col();
        c.addView(speedValueText, ui.margins(Ui.fillW(), 0, 0, 0, 4));
        c.addView(speed, Ui.fillW());
        return c;
    }

    // ---- device list -------------------------------------------------------

    private View devices() {
        JSONArray devs = s().devices();
        // A session with no devices shows a placeholder instead of an empty list.
        if (devs.length() == 0) return ui.empty("No devices yet", "Devices appear here once they join the session.");
        ViewGroup col = ui.col();
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < devs.length(); i++) list.add(devs.optJSONObject(i));
        // online devices first, then this phone
        list.sort((a, b) -> compareDevices(this, a, b));
        // Each card comes from menus.devCard, the same builder deviceOne uses for a single device.
        for (JSONObject d : list) col.addView(act.menus.devCard(d));
        return col;
    }

    /**
     * True when some device in the list has the id. A null id never matches.
     */
    private static boolean contains(List<JSONObject> list, String id) {
        if (id == null) return false;
        for (JSONObject j : list) if (j.optString("id").equals(id)) return true;
        return false;
    }

    // ---- sync dashboard ----------------------------------------------------

    private static String fmt(JSONObject o, String k, int digits) {
        if (o == null || !o.has(k) || o.isNull(k) || Double.isNaN(o.optDouble(k, Double.NaN))) return "–";
        double v = o.optDouble(k);
        return digits <= 0 ? String.format(Locale.US, "%.0f", v) : String.format(Locale.US, "%." + digits + "f", v);
    }

    /** Sync dashboard: room-wide sync actions and one stats card per device. */
    private View syncDash() {
        // Builds the explanation line, a row of room-wide actions and one stats card per listed
        // device, with this phone's stats computed locally.
        ViewGroup col = ui.col();
        col.addView(ui.muted("UTC master timeline · target ±5 ms when wired and calibrated. Audio latency is an "
                        + "estimate (Bluetooth often ~200 ms).", 13),
                ui.margins(Ui.fillW(), 0, 0, 0, 12));

        LinearLayout actions = ui.row();
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.addView(ui.button("Test Latency", R.drawable.ic_pulse, 0, v -> runLatencyTest(v)),
                ui.margins(Ui.wrap(), 0, 0, 6, 0));
        actions.addView(ui.button("Calibrate", R.drawable.ic_mic, 1, v -> openCalSub(v)),
                ui.margins(Ui.wrap(), 0, 0, 6, 0));
        actions.addView(ui.button("Resync All", 0, 1, v -> resyncAll(v)),
                ui.margins(Ui.wrap(), 0, 0, 6, 0));
        actions.addView(ui.button("Reset Delays", 0, 2, v -> resetDelays(v)));
        // The action row scrolls sideways so all four buttons fit on a narrow screen.
        HorizontalScrollView scroll = new HorizontalScrollView(act);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(actions);
        col.addView(scroll, ui.margins(Ui.fillW(), 0, 0, 0, 14));

        JSONArray devs = s().devices();
        // Stats reported for other devices, keyed by device id. The null check below covers a
        // session that has none yet.
        JSONObject by = s().devStats;
        JSONObject p = s().playback();
        // syncVer appears only in the footer and is 0 without playback.
        int syncVer = p != null ? p.optInt("syncVer", 0) : 0;

        for (int i = 0; i < devs.length(); i++) {
            JSONObject d = devs.optJSONObject(i);
            if (d == null) continue;
            String id = d.optString("id");
            boolean me = id.equals(s().deviceId);
            // This phone's stats are built locally, and the others come from devStats. A device
            // with no entry gets null, which fmt prints as dashes.
            JSONObject m = me ? localSyncStats() : (by == null ? null : by.optJSONObject(id));
            LinearLayout card = ui.col();
            card.setPadding(ui.px(12), ui.px(10), ui.px(12), ui.px(10));
            card.setBackground(ui.round(ui.surface, 12, ui.line));
            String name = d.optString("name", "Device") + (me ? " (you)" : "");
            card.addView(ui.text(name, 14, ui.text, true));
            // The state is checked in order: offline first, then syncing until stats report ready,
            // then ok or drift depending on syncOk.
            String state = !d.optBoolean("online") ? "offline"
                    : (m == null || !m.optBoolean("ready")) ? "syncing"
                    : (m.optBoolean("syncOk") ? "ok" : "drift");
            // The error is printed with a sign, e.g. +3 or -12. A missing or null err shows a
            // dash.
            card.addView(ui.muted(String.format(Locale.US, "RTT %s · clock %s ±%s · audio %s · delay %.0f · drift %s · %s",
                    fmt(m, "rtt", 0), fmt(m, "offset", 1), fmt(m, "jitter", 1),
                    // fall back to the plain latency while no audio latency is reported
                    fmt(m, "audioLat", 0).equals("–") ? fmt(m, "lat", 0) : fmt(m, "audioLat", 0),
                    d.optDouble("delayMs", 0),
                    (m != null && m.has("err") && !m.isNull("err"))
                            ? String.format(Locale.US, "%+.0f", m.optDouble("err")) : "–",
                    state), 11.5f), ui.margins(Ui.fillW(), 0, 4, 0, 0));
            col.addView(card, ui.margins(Ui.fillW(), 0, 0, 0, 8));
        }

        col.addView(ui.muted("syncVer " + syncVer + " · prep lead adapts to the slowest device", 11.5f),
                ui.margins(Ui.fillW(), 0, 6, 0, 0));
        return col;
    }

    /** Starts a latency test on every device. */
    void runLatencyTest(View v) {
        // After a reply, shows the toast and kicks the session, as the other room-wide actions
        // below also do.
        s().call("POST", s().path("/latency-test"), new JSONObject(), o -> {
            act.toast("Latency test started on all devices");
            s().kick();
        });
    }

    /** Resyncs every device to the shared timeline. */
    void resyncAll(View v) {
        // Asks the room to resync every device. The toast and kick follow only in the reply
        // callback.
        s().call("POST", s().path("/resync"), new JSONObject(), o -> {
            act.toast("Resyncing all devices to the UTC timeline");
            s().kick();
        });
    }

    /** Resets the delay of every device. */
    void resetDelays(View v) {
        // Asks the room to reset every device's delay. The dashboard shows the new delays once it
        // is rendered again.
        s().call("POST", s().path("/reset-delays"), new JSONObject(), o -> {
            act.toast("Device delays reset");
            s().kick();
        });
    }

    /** Opens the calibration sheet. */
    void openCalSub(View v) {
        // Opens the paused calibration sheet, with no sub id.
        act.openSub("cal", null);
    }

    /** Sync stats of this phone, in the shape the other devices report them. */
    private JSONObject localSyncStats() {
        // Produces the keys syncDash reads for other devices: rtt, jitter, offset, ready, err, lat
        // and audioLat.
        try {
            SyncClock c = s().clock;
            // The playback error comes from the audio engine when there is one, or else from the
            // YouTube player. It stays null if neither gives a value.
            Double err = s().engine != null ? s().engine.errMs() : null;
            if (err == null && s().youtube != null) err = s().youtube.errMs;
            // The same measured output latency fills both lat and audioLat.
            double lat = OutputLatency.sampleMs(act, 1);
            // syncOk needs a ready clock and an error under 80 ms. With no error value, a ready
            // clock alone counts as ok.
            JSONObject o = new JSONObject()
                    .put("rtt", c.rtt).put("jitter", c.jitter).put("offset", c.offset())
                    .put("ready", c.ready)
                    .put("err", err == null ? JSONObject.NULL : err)
                    .put("lat", lat)
                    .put("audioLat", lat)
                    .put("syncOk", c.ready && (err == null || Math.abs(err) < 80));
            return o;
        } catch (Exception e) { return null; }
    }

    // ---- single device -----------------------------------------------------

    /** One device's card, or a notice if it has left. */
    private View deviceOne(String id) {
        JSONArray devs = s().devices();
        for (int i = 0; i < devs.length(); i++)
            if (devs.optJSONObject(i).optString("id").equals(id)) return act.menus.devCard(devs.optJSONObject(i));
        return ui.empty("Device left", "This device is no longer part of the session.");
    }

    private View one() {
        ViewGroup col = ui.col();
        boolean admin = s().isAdmin;
        // Progress panel while running, fed by CalPoll through oneMsg and onePct.
        if ("run".equals(onePhase)) {
            col.addView(ui.title("Listening…"));
            col.addView(ui.muted(oneMsg, 13.5f), ui.margins(Ui.fillW(), 0, 4, 0, 10));
            ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(100); bar.setProgress(Math.round(onePct * 100));
            col.addView(bar, Ui.fillW());
            return col;
        }
        if ("done".equals(onePhase)) {
            // Under 3 ms counts as already lined up. Below 10 ms one decimal is shown, so 4.26
            // reads "4.3 ms late", and above that none, so 14.6 reads "15 ms".
            double mag = Math.abs(oneOffset);
            col.addView(ui.title("Result"));
            col.addView(ui.text(mag < 3 ? "Already lined up."
                    : (devName(oneTarget) + " arrives " + String.format(Locale.US, mag < 10 ? "%.1f" : "%.0f", mag)
                    + " ms " + (oneOffset > 0 ? "late" : "early") + " compared with " + devName(oneRef) + "."), 14, ui.text, false), ui.margins(Ui.fillW(), 0, 6, 0, 4));
            col.addView(ui.muted(String.format(Locale.US, "Delay %s → %s ms (±%.1f ms between chirps)",
                    RoomUi.num(oneCur), RoomUi.num(oneNext), oneSpread), 13), Ui.fillW());
            LinearLayout b = ui.row();
            TextView apply = ui.button("Apply", 0, 0, v -> applyOneDelay(v));
            // Apply is enabled from 0.5 ms, so an offset between 0.5 and 3 ms can still be applied
            // while the text says already lined up.
            apply.setEnabled(mag >= 0.5);
            b.addView(apply);
            b.addView(ui.button("Sync again", 0, 1, v -> runOneAgain(v)), ui.margins(Ui.wrap(), 6, 0, 0, 0));
            b.addView(ui.button("Discard", 0, 2, v -> discardOne(v)), ui.margins(Ui.wrap(), 6, 0, 0, 0));
            col.addView(b, ui.margins(Ui.fillW(), 0, 12, 0, 0));
            return col;
        }
        // config — a player reaches this sheet too (an individual phone can be
        // retuned from here); it just cannot pick which device gets adjusted
        List<JSONObject> devs = new ArrayList<>();
        JSONArray all = s().devices();
        // Only online devices can be picked, as target or as reference.
        for (int i = 0; i < all.length(); i++)
            if (all.optJSONObject(i).optBoolean("online")) devs.add(all.optJSONObject(i));
        // the chosen target for an admin, this phone for everyone else
        String target = admin && contains(devs, oneTarget) ? oneTarget : s().deviceId;
        List<JSONObject> refs = new ArrayList<>();
        // Reference candidates are the online devices other than the target.
        for (JSONObject d : devs) if (!d.optString("id").equals(target)) refs.add(d);
        // Keeps the previous reference if it is still a candidate. Otherwise it takes the last
        // host in the list, then the first candidate, and finally null.
        String ref = contains(refs, oneRef) ? oneRef : null;
        if (ref == null) for (JSONObject d : refs) if (d.optBoolean("isAdmin")) ref = d.optString("id");
        if (ref == null && !refs.isEmpty()) ref = refs.get(0).optString("id");
        // Writes the resolved choices back, so runOne uses exactly what this panel shows.
        oneTarget = target; oneRef = ref;

        col.addView(ui.title(admin ? "Sync one device" : "Sync this device"));
        col.addView(ui.muted("Hold this phone where you listen. Two speakers chirp three times each over the music and this microphone "
                        + "measures the gap. Everyone else keeps listening. Takes about 12 s.", 13.5f),
                ui.margins(Ui.fillW(), 0, 6, 0, 6));
        if (admin) {
            Spinner tSp = devSpinner(devs, target);
            // Changing the target re-renders, because the reference list depends on it. The
            // reference picker only stores its choice.
            tSp.setOnItemSelectedListener(listener(devs, id -> { oneTarget = id; act.renderSub(true); }));
            col.addView(ui.field("Device to adjust", tSp));
        }
        // With no other online device the button below stays disabled.
        if (refs.isEmpty()) col.addView(ui.field("Line it up with", ui.muted("No other speaker is connected yet.", 13)));
        else {
            Spinner rSp = devSpinner(refs, ref);
            rSp.setOnItemSelectedListener(listener(refs, id -> { oneRef = id; }));
            col.addView(ui.field("Line it up with", rSp));
        }
        if ("error".equals(onePhase)) col.addView(ui.note(oneMsg, true));
        TextView start = ui.button("Sync now", R.drawable.ic_pulse, 0, v -> runOne());
        start.setEnabled(!refs.isEmpty());
        col.addView(start, ui.margins(Ui.wrap(), 0, 8, 0, 0));
        return col;
    }

    /**
     * Patches the target's delay with the proposed value, then returns to the setup panel.
     */
    void applyOneDelay(View v) {
        act.menus.patch(oneTarget, "delayMs", oneNext);
        act.toast(devName(oneTarget) + " set to " + RoomUi.num(oneNext) + " ms. Sync again to check: it should read close to 0.");
        onePhase = "idle"; act.renderSub(true);
    }

    void runOneAgain(View v) { runOne(); }

    /**
     * Leaves the result without changing any delay.
     */
    void discardOne(View v) { onePhase = "idle"; act.renderSub(true); }

    // ---- pipe --------------------------------------------------------------

    private View pipe() {
        // Lists the numbered steps from source to output for the current track. YouTube tracks
        // skip the steps that the app cannot process.
        Track t = s().track();
        // Without a track there is no path to show.
        if (t == null) return ui.empty("Nothing playing", "The audio path shows up once a track plays.");
        LinearLayout col = ui.col();
        col.addView(ui.muted("How the sound travels on this phone, from the file to the speaker.", 13), ui.margins(Ui.fillW(), 0, 0, 0, 8));

        boolean yt = t.isYouTube();
        EqSettings eq = PlayerHolder.get(act).eq;
        Format fmt = PlayerHolder.get(act).player.getAudioFormat();
        // Takes the extension after the last dot and drops any query string, so "song.mp3?x=1"
        // gives "mp3". A URL that does not match comes back unchanged and is shown as "file".
        String ext = t.url.replaceAll("^.*\\.([A-Za-z0-9]+)(\\?.*)?$", "$1");
        // n numbers the steps as they are added, so the numbers stay consecutive when YouTube
        // skips some.
        int n = 0;
        step(col, ++n, "Source", yt ? "YouTube video, played by YouTube's own player"
                : ((ext.equals(t.url) ? "file" : ext.toUpperCase(Locale.US)) + (t.duration > 0 ? " · " + Track.fmt(t.duration) : "")), true);
        if (yt) step(col, ++n, "YouTube player", "YouTube plays its own sound. The app can set its volume "
                + "and timing, but not process it, so channel roles, EQ, tone and the limiter are skipped.", true);
        else {
            String dec = "Waiting for the track";
            if (fmt != null) {
                // Builds a line such as "MPEG · 44.1 kHz · 2 channels · 320 kbps · phone decoder"
                // from the player's format, leaving out fields that are unknown.
                dec = (fmt.sampleMimeType == null ? "" : fmt.sampleMimeType.replace("audio/", "").toUpperCase(Locale.US) + " · ")
                        + (fmt.sampleRate > 0 ? String.format(Locale.US, "%.1f kHz", fmt.sampleRate / 1000.0) : "")
                        + (fmt.channelCount > 0 ? " · " + RoomUi.plural(fmt.channelCount, "channel", "channels") : "")
                        + (fmt.bitrate > 0 ? " · " + (fmt.bitrate / 1000) + " kbps" : "") + " · phone decoder";
            }
            step(col, ++n, "Decode", dec, true);
        }
        if (!yt) step(col, ++n, "Channel", RoomUi.roleLabel(s().role), true);
        // The volume step is drawn inactive when this phone is muted or this device's sound is
        // off.
        step(col, ++n, "Volume", s().muted ? "Muted on this phone"
                        : (!s().play ? "Sound off for this device" : Math.round(s().volume * 100) + "%"),
                !s().muted && s().play);
        if (!yt) {
            step(col, ++n, "Equalizer", eq.on ? (eq.preset + " · preamp " + RoomUi.db(eq.preamp) + " dB") : "Off", eq.on);
            step(col, ++n, "Tone", eq.tone ? ("Bass " + RoomUi.db(eq.bass) + " dB · treble " + RoomUi.db(eq.treble) + " dB") : "Off", eq.tone);
            step(col, ++n, "Limiter", eq.limit ? "Soft limit from −3 dB, no added delay" : "Off", eq.limit);
        }
        Double err = s().engine != null ? s().engine.errMs() : null;
        // A NaN clock jitter shows as 0.0. The playback error part appears only when the engine
        // reports one.
        step(col, ++n, "Sync", String.format(Locale.US, "Delay %s ms · clock ±%.1f ms%s",
                RoomUi.num(s().delayMs), !Double.isNaN(s().clock.jitter) ? s().clock.jitter : 0.0, err != null ? " · playback " + RoomUi.ms(err) + " ms" : ""), true);
        step(col, ++n, "Output", "16-bit stereo · Android media stream · keeps playing with the screen off", true);
        col.addView(ui.muted("The phone's system mixer sets the final level. Hardware-level volume or bit-perfect output isn't available to apps on most phones.", 12), ui.margins(Ui.fillW(), 0, 10, 0, 0));
        return col;
    }

    /**
     * One numbered row of the path. on uses accent colours for active steps and muted ones for off
     * or skipped steps.
     */
    private void step(LinearLayout col, int n, String lab, String val, boolean on) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.TOP);
        TextView num = ui.mono(String.valueOf(n), 12, on ? ui.accent : ui.muted);
        num.setGravity(Gravity.CENTER);
        num.setBackground(ui.round(on ? ui.accentSoft : ui.surface2, 999, 0));
        row.addView(num, ui.margins(Ui.lp(ui.px(26), ui.px(26)), 0, 0, 10, 0));
        LinearLayout t = ui.col();
        t.addView(ui.text(lab, 14, ui.text, true));
        t.addView(ui.muted(val, 12.5f));
        row.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        col.addView(row, ui.margins(Ui.fillW(), 0, 6, 0, 6));
    }

    // ---- room layout -------------------------------------------------------

    private View layout() {
        ViewGroup col = ui.col();
        col.addView(ui.muted("Pick how many channels the room has. Each device then plays one of them.", 13.5f), ui.margins(Ui.fillW(), 0, 0, 0, 12));

        GridLayout grid = new GridLayout(act);
        grid.setColumnCount(2);
        // One tile per layout entry, showing its name and its short channel roles. The session's
        // current layout is highlighted.
        for (Map.Entry<String, String[]> entry : SpeakerMapView.LAYOUTS.entrySet()) {
            boolean on = entry.getKey().equals(s().layout());
            LinearLayout tile = ui.col();
            tile.setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(12));
            tile.setBackground(ui.ripple(ui.round(on ? ui.accentSoft : ui.surface, 14, on ? ui.accent : ui.line), true));
            tile.addView(ui.text(entry.getKey(), 20, on ? ui.accent : ui.text, true));
            StringBuilder ch = new StringBuilder();
            // Joins roles with " · ", adding the separator only after the first role.
            for (String c : entry.getValue()) { ch.append(ch.length() > 0 ? " · " : ""); ch.append(RoomUi.roleShort(c)); }
            tile.addView(ui.muted(ch.toString(), 12));
            tile.setOnClickListener(v -> postLayout(entry, v));
            // both columns share the row equally, so the tiles are the same width
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            lp.width = 0;
            lp.setMargins(ui.px(4), ui.px(4), ui.px(4), ui.px(4));
            grid.addView(tile, lp);
        }
        col.addView(grid, Ui.fillW());

        // Auto-assign sends the session's current layout.
        col.addView(ui.button("Auto-assign " + s().layout() + " to listeners", 0, 0, v -> autoAssignLayout(v)), ui.margins(Ui.fillW(), 0, 16, 0, 4));
        col.addView(ui.muted("Spreads the connected listener devices over the channels of this layout.", 12));
        return col;
    }

    /**
     * Asks the room to switch layout. On success, onLayoutSet refreshes the session, shows a toast
     * and closes the sheet.
     */
    void postLayout(Map.Entry<String, String[]> entry, View unused) {
        try {
            s().call("POST", s().path("/layout"), new JSONObject().put("layout", entry.getKey()), o -> onLayoutSet(this, entry, o));
        } catch (Exception e) { }
    }

    void autoAssignLayout(View v) {
        try {
            s().call("POST", s().path("/devices-auto"), new JSONObject().put("layout", s().layout()), this::onAutoAssigned);
        } catch (Exception e) { }
    }

    /**
     * A reply without assigned counts as 0 and gives the no-listeners toast. Either way the
     * session is kicked and the sheet closed.
     */
    void onAutoAssigned(Object o) {
        int n = ((JSONObject) o).optInt("assigned");
        act.toast(n > 0 ? ("Assigned " + RoomUi.plural(n, "device", "devices")) : "No listener devices online yet");
        s().kick(); act.closeSub();
    }

    // ---- sleep -------------------------------------------------------------

    private View sleep() {
        ViewGroup col = ui.col();
        col.addView(ui.muted("Stops the sound on this phone only. The room keeps playing for everyone else.", 13.5f));
        // A sleepItem of 0 or more means stop after the current track. Otherwise the remaining
        // time is shown, with "m" turned into " min".
        if (s().sleepOn())
            col.addView(ui.note(s().sleepItem >= 0 ? "Stops after this track."
                    : "Stops in about " + s().sleepLeft().replace("m", " min") + ".", false));
        GridLayout grid = new GridLayout(act);
        grid.setColumnCount(3);
        // Each option pairs the value passed to setSleep with its label.
        String[][] opts = {{"15", "15 min"}, {"30", "30 min"}, {"45", "45 min"}, {"60", "60 min"}, {"90", "90 min"}, {"track", "End of track"}};
        for (int i = 0; i < opts.length; i++) {
            String[] o = opts[i];
            // Every option uses the same style. An active timer is shown by the note above, not by
            // a highlighted button.
            TextView btn = ui.button(o[1], 0, 1, v -> setSleepTimer(o, v));
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
            lp.width = 0;
            lp.setMargins(ui.px(3), ui.px(3), ui.px(3), ui.px(3));
            grid.addView(btn, lp);
        }
        col.addView(grid, ui.margins(Ui.fillW(), 0, 10, 0, 0));
        if (s().sleepOn())
            col.addView(ui.button("Turn off", 0, 2, v -> turnOffSleep(v)), ui.margins(Ui.wrap(), 0, 8, 0, 0));
        return col;
    }

    void setSleepTimer(String[] o, View v) {
        // Sets the timer from the option's value, then closes the sheet instead of re-rendering
        // it.
        s().setSleep(o[0]);
        act.toast("track".equals(o[0]) ? "This phone stops after this track" : "This phone stops in " + o[0] + " min");
        act.closeSub();
    }

    void turnOffSleep(View v) { s().setSleep("off"); act.toast("Sleep timer off"); act.renderSub(true); }

    // ---- EQ, the equalizer sheet -------------------------------------------

    private View eq() {
        PlayerHolder p = PlayerHolder.get(act);
        boolean eqShared = s().eqShared();
        boolean admin = s().isAdmin;
        // the host may push one shared sound for the whole room; then this
        // phone plays the room's settings and its own are put aside, not lost
        boolean shared = eqShared && !admin;
        // Works on a copy of the room or own settings. Edits change only w until apply hands
        // copies to the player.
        EqSettings w = (shared ? p.room : p.own).copy();
        LinearLayout root = ui.col();
        root.setPadding(ui.px(12), ui.px(12), ui.px(12), ui.px(12));
        root.setBackground(ui.round(0xFF0D0F17, 18, 0));
        // Every control ends in apply. It sets the player's equalizer from a copy of w, queues a
        // room push, and re-renders the player line. A new copy is passed each time, so later
        // edits to w do not reach what was already applied.
        Runnable apply = () -> {
            if (shared) return; // leave the shared sound untouched
            p.setEq(act, w.copy()); pushRoomEq(w.copy()); act.player.render();
        };

        if (admin) {
            // Turning sharing on sends this phone's own settings as the room sound. Turning it off
            // sends only shared false.
            com.google.android.material.switchmaterial.SwitchMaterial same = new com.google.android.material.switchmaterial.SwitchMaterial(act);
            same.setText("Same sound on every device");
            same.setTextColor(EQ_TEXT);
            same.setChecked(eqShared);
            same.setOnCheckedChangeListener((b, on) -> {
                try {
                    JSONObject request = new JSONObject().put("shared", on);
                    if (on) request.put("eq", p.own.toJson());
                    s().control("eq", request);
                    act.toast(on ? "Every device now plays with your equalizer"
                            : "Every device uses its own equalizer again");
                } catch (Exception e) { }
            });
            root.addView(same, Ui.fillW());
        } else if (eqShared)
            root.addView(ui.note("The host set the same sound for every device. Your own presets come back when the host turns that off.", false));

        LinearLayout body = ui.col();
        // Dimmed here and disabled at the end while this phone follows the room's sound.
        if (shared) body.setAlpha(0.45f);
        LinearLayout toggles = ui.row();
        // One chip per flag. toggleEqFlag flips the matching field, applies and re-renders.
        for (String key : new String[]{"on", "tone", "limit"}) {
            boolean active = "on".equals(key) ? w.on : "tone".equals(key) ? w.tone : w.limit;
            toggles.addView(ui.chip("on".equals(key) ? "EQ" : "tone".equals(key) ? "TONE" : "LIMIT", active,
                    v -> toggleEqFlag(this, key, w, apply, v)), ui.margins(Ui.wrap(), 0, 0, 6, 0));
        }
        // a flexible gap pushes Save and Reset to the right
        toggles.addView(new View(act), new LinearLayout.LayoutParams(0, 1, 1f));
        toggles.addView(ui.small("Save", 1, v -> showSavePresetDialog(w, apply, v)), ui.margins(Ui.wrap(), 6, 0, 0, 0));
        toggles.addView(ui.small("Reset", 1, v -> resetEq(w, apply, v)), ui.margins(Ui.wrap(), 6, 0, 0, 0));
        body.addView(toggles, ui.margins(Ui.fillW(), 0, 8, 0, 8));

        LinearLayout presetRow = ui.row();
        presetRow.setGravity(Gravity.CENTER_VERTICAL);
        presetRow.addView(ui.text("Preset", 12, EQ_DIM, false), ui.margins(Ui.wrap(), 2, 0, 8, 0));
        TextView presetName = ui.text(w.on ? w.preset : "Off (flat)", 15, EQ_TEXT, true);
        presetRow.addView(presetName);
        // "+ tone" is added only when the equalizer is on, tone is on, and bass or treble is not
        // zero.
        if (w.on && w.tone && (w.bass != 0 || w.treble != 0))
            presetRow.addView(ui.text(" + tone", 12, EQ_DIM, false));
        body.addView(presetRow, ui.margins(Ui.fillW(), 0, 0, 0, 8));

        ViewGroup presets = ui.row();
        Map<String, double[]> userPresets = EqSettings.userPresets(act);
        // Built-in presets come first, then saved ones marked with a star.
        for (Map.Entry<String, double[]> preset : EqSettings.PRESETS.entrySet())
            presets.addView(presetCard(preset.getKey(), preset.getKey(), preset.getValue(), 0, w, apply));
        for (Map.Entry<String, double[]> preset : userPresets.entrySet()) {
            // copyOf pads a shorter stored array with zeros up to ten bands, and the preamp reads
            // 0 when no eleventh value is stored.
            double[] values = preset.getValue();
            // a saved preset keeps its preamp after the ten band gains
            presets.addView(presetCard(preset.getKey(), "★ " + preset.getKey(),
                    Arrays.copyOf(values, 10),
                    values.length > 10 ? values[10] : 0, w, apply));
        }
        HorizontalScrollView scroll = new HorizontalScrollView(act);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(presets);
        body.addView(scroll, ui.margins(Ui.fillW(), 0, 0, 0, 10));

        // band strip
        LinearLayout strip = ui.row();
        strip.setGravity(Gravity.BOTTOM);
        strip.setPadding(ui.px(4), ui.px(8), ui.px(4), ui.px(8));
        strip.setBackground(ui.round(Ui.alpha(0xFFFFFFFF, 0.03f), 14, Ui.alpha(0xFFFFFFFF, 0.10f)));
        // The preamp slider spans −12..+6 dB and applies only when the drag ends.
        strip.addView(band("Pre", w.preamp, -12, 6, (val, fin) -> {
            w.preamp = val;
            if (fin) apply.run();
        }, false));
        // Ten band sliders follow the preamp, each spanning ±12 dB. Bands at 1000 Hz and above are
        // labelled in k. Dragging one marks the preset Custom, and a band is dimmed while the
        // equalizer is off.
        for (int i = 0; i < 10; i++) {
            final int idx = i;
            strip.addView(band(EqSettings.FREQS[i] >= 1000 ? (EqSettings.FREQS[i] / 1000) + "k" : String.valueOf(EqSettings.FREQS[i]),
                    w.gains[i], -12, 12, (val, fin) -> setGain(w, idx, apply, presetName, val, fin), !w.on));
        }
        HorizontalScrollView hs = new HorizontalScrollView(act);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(strip);
        body.addView(hs, Ui.fillW());

        // tone + level knobs
        LinearLayout knobs = ui.row();
        knobs.setGravity(Gravity.CENTER);
        knobs.addView(knob("Treble", w.treble, -12, 12, 0.5, " dB", (val, fin) -> setTone(w, apply, val, fin, true), !w.tone));
        knobs.addView(knob("Bass", w.bass, -12, 12, 0.5, " dB", (val, fin) -> setTone(w, apply, val, fin, false), !w.tone));
        // Level shows this phone's combined media level on a 0..150 scale. It is set through
        // MediaLevels, not through w.
        double liveVolume = MediaLevels.combinedUi(act, s().volume);
        knobs.addView(knob("Level", liveVolume, 0, 150, 1, "%", this::applyLevel, false));
        body.addView(knobs, ui.margins(Ui.fillW(), 0, 12, 0, 8));

        LinearLayout blend = ui.row();
        blend.setGravity(Gravity.CENTER);
        // Balance and width are stored as fractions and shown ×100, so a balance knob at −30
        // stores −0.3.
        blend.addView(knob("Balance", w.balance * 100, -100, 100, 5, "bal", (val, fin) -> { w.balance = val / 100; if (fin) apply.run(); }, false));
        blend.addView(knob("Width", w.width * 100, 0, 200, 5, "%", (val, fin) -> { w.width = val / 100; if (fin) apply.run(); }, false));
        double ms = s().crossfadeMs();
        // Crossfade is a room setting. Only the host's knob works, and setCrossfade also ignores a
        // non-host.
        View fade = knob("Crossfade", ms / 1000.0, 0, 12, 0.5, " s", this::setCrossfade, !admin);
        if (!admin) disable(fade);
        blend.addView(fade);
        body.addView(blend, ui.margins(Ui.fillW(), 0, 4, 0, 8));

        // disable recurses, so every slider, knob and chip inside stops responding.
        if (shared) disable(body); // leave the shared sound untouched
        root.addView(body, Ui.fillW());

        root.addView(new EqViews.Graph(act, w), Ui.fillW());
        root.addView(ui.muted((eqShared ? "Every device plays with this sound. " : "This phone only; every speaker keeps its own sound. ")
                        + "Limit softly catches peaks so boosts don't distort. Crossfade is set by the host for the "
                        + "whole room. YouTube sound comes straight from YouTube, so these can't change it.", 12),
                ui.margins(Ui.fillW(), 0, 8, 0, 0));
        return root;
    }

    /** Disables a view and all of its children. */
    private static void disable(View v) {
        v.setEnabled(false);
        v.setClickable(false);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) disable(g.getChildAt(i));
        }
    }

    /** One frequency band: a vertical slider with its reading above and label under. */
    private View band(String label, double value, double min, double max, EqViews.OnValue listener, boolean disabled) {
        LinearLayout col = ui.col();
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView readout = ui.mono(RoomUi.db(value), 10.5f, EQ_TEXT);
        // The slider moves in 0.5 dB steps between min and max.
        EqViews.VSlider slider = new EqViews.VSlider(act, min, max, 0.5, value, (val, fin) -> onBandChanged(readout, listener, val, fin));
        slider.dim = disabled;
        col.addView(readout);
        col.addView(slider, Ui.lp(ui.px(26), ui.px(160)));
        col.addView(ui.mono(label, 10, EQ_DIM));
        col.setMinimumWidth(ui.px(28));
        return col;
    }

    /** Updates the reading, counts the interaction and tells the listener. */
    private void onBandChanged(TextView readout, EqViews.OnValue listener, double value, boolean fin) {
        readout.setText(RoomUi.db(value));
        act.interacting();
        listener.value(value, fin);
    }

    /**
     * A rotary control with its label and formatted reading. disabled only dims it, so callers
     * that must block input also call disable.
     */
    private View knob(String label, double value, double min, double max, double step, String unit, EqViews.OnValue listener, boolean disabled) {
        LinearLayout col = ui.col();
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(ui.px(10), 0, ui.px(10), 0);
        if (disabled) col.setAlpha(0.5f);
        TextView readout = ui.mono(fmtKnob(value, unit), 11, EQ_DIM);
        View knob = new EqViews.Knob(act, min, max, step, value, 66,
                (val, fin) -> onKnobChanged(readout, unit, listener, val, fin));
        col.addView(knob);
        col.addView(ui.text(label, 12, EQ_TEXT, true));
        col.addView(readout);
        return col;
    }

    /**
     * Works like onBandChanged but formats the reading by unit.
     */
    private void onKnobChanged(TextView readout, String unit, EqViews.OnValue listener, double value, boolean fin) {
        readout.setText(fmtKnob(value, unit));
        act.interacting();
        listener.value(value, fin);
    }

    /**
     * A clickable mini curve and name for one preset. It shows as selected when the equalizer is
     * on and its name matches w.preset.
     */
    private View presetCard(String name, String label, double[] gains, double preamp, EqSettings w, Runnable apply) {
        boolean selected = w.on && name.equals(w.preset);
        LinearLayout card = ui.col();
        card.setPadding(ui.px(8), ui.px(8), ui.px(8), ui.px(8));
        card.setBackground(ui.ripple(ui.round(selected ? Ui.alpha(ui.accent, 0.16f) : Ui.alpha(0xFFFFFFFF, 0.03f), 12,
                selected ? ui.accent : Ui.alpha(0xFFFFFFFF, 0.1f)), true));
        card.addView(new EqViews.Curve(act, gains, preamp), Ui.lp(ui.px(80), ui.px(34)));
        TextView text = ui.ellipsize(ui.text(selected ? "✓ " + label : label, 11, selected ? EQ_TEXT : EQ_DIM, true), 1);
        text.setMaxWidth(ui.px(80));
        card.addView(text, ui.margins(Ui.wrap(), 0, 4, 0, 0));
        card.setOnClickListener(v -> {
            // The gains are cloned, so editing a band later does not change the preset's own
            // array.
            w.gains = gains.clone();
            // built-in presets leave the preamp alone; saved ones bring their own
            if (!EqSettings.PRESETS.containsKey(name)) w.preamp = preamp;
            w.preset = name;
            w.on = true;
            apply.run();
            act.renderSub(true);
        });
        card.setLayoutParams(ui.margins(Ui.wrap(), 0, 0, 8, 0));
        return card;
    }

    /**
     * Asks for a name. Cancel and an empty name both close the dialog without saving.
     */
    void showSavePresetDialog(EqSettings w, Runnable apply, View v) {
        EditText name = ui.input("My sound", "");
        new SwDialog(act).setTitle("Name this preset").setView(name)
                .setPositiveButton("Save", (d, x) -> savePreset(name, w, apply, d, x))
                .setNegativeButton("Cancel", null).show();
    }

    private void savePreset(EditText name, EqSettings w, Runnable apply, DialogInterface d, int x) {
        String n = name.getText().toString().trim();
        if (n.isEmpty()) return;
        // Names are cut to 30 characters before saving. The saved preset then becomes the active
        // one.
        n = n.substring(0, Math.min(30, n.length()));
        EqSettings.saveUserPreset(act, n, w);
        w.preset = n;
        w.on = true;
        apply.run();
        act.toast("Saved “" + n + "” on this phone");
        act.renderSub(true);
    }

    /**
     * Returns to flat gains, a 0 preamp, zero tone, centred balance and a width of 1. The on, tone
     * and limit flags stay as they were.
     */
    void resetEq(EqSettings w, Runnable apply, View v) {
        w.gains = new double[10];
        w.preamp = 0;
        w.preset = "Flat";
        w.bass = 0; w.treble = 0;
        w.balance = 0; w.width = 1;
        apply.run();
        act.renderSub(true);
    }

    /**
     * Moving either knob turns tone on. A finished move applies and re-renders.
     */
    void setTone(EqSettings w, Runnable apply, double val, boolean fin, boolean treble) {
        if (treble) w.treble = val; else w.bass = val;
        w.tone = true;
        if (fin) { apply.run(); act.renderSub(true); }
    }

    /**
     * Only the final value is applied, rounded to a whole percent.
     */
    void applyLevel(double val, boolean fin) {
        if (fin) MediaLevels.applyCombined(act, s(), s().deviceId, (int) Math.round(val), null);
    }

    /**
     * Ignores mid-drag values and non-hosts. The toast still shows if the request throws.
     */
    void setCrossfade(double val, boolean fin) {
        if (!fin || !s().isAdmin) return;
        try { s().control("xfade", new JSONObject().put("sec", val)); } catch (Exception e) { }
        act.toast(val > 0 ? ("Tracks now crossfade over " + fmtKnob(val, " s")) : "Crossfade off");
    }

    // ---- relays for the dispatcher classes (former lambdas of this class) ----

    static int compareDevices(Subs subs, JSONObject a, JSONObject b) {
        int sa = Boolean.compare(b.optBoolean("online"), a.optBoolean("online"));
        if (sa != 0) return sa;
        boolean bMine = subs.s().deviceId.equals(b.optString("id")), aMine = subs.s().deviceId.equals(a.optString("id"));
        return Boolean.compare(bMine, aMine);
    }
    /**
     * Any key other than "on" or "tone" flips limit.
     */
    static void toggleEqFlag(Subs subs, String key, EqSettings w, Runnable apply, View v) {
        if ("on".equals(key)) w.on = !w.on; else if ("tone".equals(key)) w.tone = !w.tone; else w.limit = !w.limit;
        apply.run(); subs.act.renderSub(true);
    }
    /**
     * The preset label changes to Custom only when the drag ends, together with the apply.
     */
    static void setGain(EqSettings w, int idx, Runnable apply, TextView presetName, double val, boolean fin) {
        w.gains[idx] = val; w.on = true; w.preset = "Custom";
        if (fin) { apply.run(); presetName.setText("Custom"); }
    }
    /**
     * Static relays that forward to the instance methods of the same name.
     */
    static void setBlendSeconds(Subs subs, int sec, RoomSession session, View v) { subs.setBlendLength(sec, session, v); }
    static void applyOrbit(Subs subs, SeekBar sec, SeekBar flow, View v) { subs.applyOrbit(sec, flow, v); }
    static String formatClip(int sec) { return clipLabel(sec); }
    static void runCalWith(Subs subs, boolean live) { subs.runCal(live); }
    static void onBandChanged(Subs subs, TextView readout, EqViews.OnValue listener, double value, boolean fin) { subs.onBandChanged(readout, listener, value, fin); }
    static void onKnobChanged(Subs subs, TextView readout, String unit, EqViews.OnValue listener, double value, boolean fin) { subs.onKnobChanged(readout, unit, listener, value, fin); }
    static void acceptChip(IntConsumer pick, int value, View v) { pick.accept(value); }
    static void followOne(Subs subs, MicRecorder mic, JSONObject plan) { subs.follow(mic, plan, true); }
    static void followCalibration(Subs subs, MicRecorder mic, Object plan) { subs.follow(mic, (JSONObject) plan, false); }
    static void startCalibration(Subs subs, MicRecorder mic, boolean live) { subs.startCalibration(mic, live); }
    /**
     * Sets the same error state as calibrateOne's catch block.
     */
    static void onOneError(Subs subs, Exception e) { subs.onePhase = "error"; subs.oneMsg = e.getMessage(); subs.act.renderSub(true); }
    static void pushEqToRoom(Subs subs, EqSettings eq) { subs.pushEqToRoom(eq); }
    static void blendNext(Subs subs, RoomSession session, View v) { subs.blendNext(session, v); }
    static void postLayout(Subs subs, Map.Entry<String, String[]> entry, View v) { subs.postLayout(entry, v); }
    /**
     * Refreshes the session, names the new layout in a toast and closes the sheet.
     */
    static void onLayoutSet(Subs subs, Map.Entry<String, String[]> entry, Object o) {
        subs.s().kick();
        subs.act.toast("Layout " + entry.getKey());
        subs.act.closeSub();
    }
    static void setSleepTimer(Subs subs, String[] o, View v) { subs.setSleepTimer(o, v); }
    static void savePreset(Subs subs, EditText name, EqSettings w, Runnable apply, DialogInterface d, int x) { subs.savePreset(name, w, apply, d, x); }
    static void setAutoDrop(Subs subs, boolean drop, View v) { subs.toggleDrop(drop, v); }

    /**
     * Formats a knob reading by unit. dB goes through RoomUi.db. Balance reads Center within ±0.5,
     * otherwise L or R with a percent. Seconds read Off at 0 or below, with no decimal when whole,
     * so 6.0 gives "6 s" and 2.5 gives "2.5 s". Any other unit is rounded, so 87.6 with "%" gives
     * "88%".
     */
    private static String fmtKnob(double value, String unit) {
        if (" dB".equals(unit)) return RoomUi.db(value) + unit;
        if ("bal".equals(unit)) {
            if (Math.abs(value) < 0.5) return "Center";
            return (value < 0 ? "L " : "R ") + Math.round(Math.abs(value)) + "%";
        }
        if (" s".equals(unit)) return value <= 0 ? "Off" : ((value == Math.floor(value) ? String.valueOf((int) value) : String.valueOf(value)) + unit);
        return Math.round(value) + unit;
    }

    /** Sends the shared room sound, debounced so dragging does not flood the room. */
    /** The equalizer sheet's apply step: this phone's sound, the room push and the player line. */
    static void saveEq(Subs subs, boolean shared, PlayerHolder p, EqSettings w) {
        // Follows the same steps as the apply runnable in eq().
        if (shared) return; // leave the shared sound untouched
        p.setEq(subs.act, w.copy()); subs.pushRoomEq(w.copy()); subs.act.player.render();
    }

    /**
     * Only a host with sharing on pushes. Each call cancels the pending push and schedules a new
     * one 350 ms later, so a burst of changes sends only the last settings.
     */
    private void pushRoomEq(EqSettings eq) {
        if (!s().isAdmin || !s().eqShared()) return;
        if (eqPush != null) handler.removeCallbacks(eqPush);
        eqPush = () -> pushEqToRoom(eq);
        handler.postDelayed(eqPush, 350);
    }

    /**
     * The pending debounced push, kept so the next change can cancel it.
     */
    private Runnable eqPush;
    private void pushEqToRoom(EqSettings eq) {
        try { s().control("eq", new JSONObject().put("eq", eq.toJson())); } catch (Exception e) { }
    }

    /**
     * Below 0.7 is tight, below 1.2 balanced, and anything higher wide, so 1.05 reads "Balanced
     * flow".
     */
    private static String flowLabel(double v) {
        return v < 0.7 ? "Tight spotlight" : v < 1.2 ? "Balanced flow" : "Wide wash";
    }

    /**
     * Maps a spinner position to the device id at that index in devs, so devs must be in the order
     * of the spinner's names, as devSpinner builds them.
     */
    private static AdapterView.OnItemSelectedListener listener(List<JSONObject> devs, IdPick pick) {
        return new AdapterView.OnItemSelectedListener() {
            private boolean first = true; // Spinner fires once on attach, not on a tap
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                if (first) { first = false; return; }
                pick.pick(devs.get(i).optString("id"));
            }
            public void onNothingSelected(AdapterView<?> p) { }
        };
    }

    /** A picker over devices in this list order, named as the rest of the app names them. */
    private Spinner devSpinner(List<JSONObject> devs, String selectedId) {
        String[] names = new String[devs.size()];
        int sel = 0;
        for (int i = 0; i < devs.size(); i++) {
            JSONObject d = devs.get(i);
            names[i] = d.optString("name", "Device")
                    + (d.optString("id").equals(s().deviceId) ? " (this phone)" : "")
                    + (d.optBoolean("isAdmin") ? " · host" : "");
            // Falls back to the first entry when selectedId is not in the list.
            if (d.optString("id").equals(selectedId)) sel = i;
        }
        return act.menus.spinner(names, sel);
    }

    /**
     * Callback that receives the device id chosen in a spinner.
     */
    public interface IdPick { void pick(String id); }

}
