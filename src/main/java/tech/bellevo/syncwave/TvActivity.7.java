package tech.bellevo.syncwave;

import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import base.AppActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TvActivity extends AppActivity {
    private Ui ui;
    private ExoPlayer player;
    private RecyclerView list;
    private TextView osd;
    private LinearLayout bottomBar, chips;
    private View chrome;
    private ImageView bigLogo;
    private boolean fullscreen;
    private SyncLoader spinner;

    private List<IptvStore.Channel> all = new ArrayList<>();
    private final List<IptvStore.Channel> shown = new ArrayList<>();
    private IptvStore.Channel playing;

    private int fit;
    private static final String[] FIT_NAMES = {"Fit", "Fill (zoom)", "Stretch"};
    private final ExecutorService io = Executors.newFixedThreadPool(3);

    private boolean lean;
    /** Side panel: shown by default. */
    private boolean panelOpen = true;
    private EditText search;
    private TextView menuBtn;
    private final Runnable timeout = () -> setLoading(false);

    private void schedule(IptvStore.Channel channel) {
        if (channel != null && channel.epg != null && !channel.epg.isEmpty()) {
            LinearLayout body = ui.col();
            body.setGravity(Gravity.CENTER_HORIZONTAL);
            SyncLoader loader = new SyncLoader(this, 1);
            body.addView(loader, ui.margins(Ui.lp(ui.px(56f), ui.px(56f)), 0f, 24f, 0f, 8f));
            body.addView(ui.text("Loading the schedule\u2026", 13f, 0x99FFFFFF, false));
            showPanel(channel.name + " \u00b7 Schedule", body);
            // The guide is fetched off the UI thread, then replaces the loader.
            io.execute(() -> {
                JSONArray guide = IptvStore.schedule(this, channel);
                runOnUiThread(() -> showPanel(channel.name + " \u00b7 Schedule", scheduleBody(guide)));
            });
            return;
        }
        osd("No programme guide for this channel");
    }

    /** Programmes that haven't ended yet, grouped by day, at most 40. */
    private View scheduleBody(JSONArray programmes) {
        LinearLayout col = ui.col();
        DateFormat clock = new SimpleDateFormat("HH:mm", Locale.getDefault());
        DateFormat day = new SimpleDateFormat("EEEE d MMM", Locale.getDefault());
        String today = day.format(new Date());
        // Programme start and stop are in epoch seconds, so now is too; each is multiplied by 1000
        // before it goes into a Date.
        long now = System.currentTimeMillis() / 1000L;
        String lastDay = "";
        int count = 0;
        for (int i = 0; i < programmes.length(); i++) {
            JSONObject p = programmes.optJSONObject(i);
            // optLong gives 0 for a missing stop, so an entry without one counts as ended and is
            // skipped.
            if (p == null || p.optLong("stop") <= now) continue;
            long start = p.optLong("start");
            long stop = p.optLong("stop");
            boolean onNow = start <= now;
            String dayName = day.format(new Date(start * 1000L));
            // A day header is added whenever the day name differs from the previous item's, so
            // out-of-order programmes would repeat headers.
            if (!dayName.equals(lastDay)) {
                col.addView(section(dayName.equals(today) ? "Today" : dayName));
                lastDay = dayName;
            }
            LinearLayout item = ui.col();
            item.setFocusable(true);
            item.setPadding(ui.px(12f), ui.px(10f), ui.px(12f), ui.px(10f));
            item.setBackground(ui.ripple(ui.round(onNow ? Ui.alpha(0xFFE50914, 0.22f) : 0x0FFFFFFF, 10f,
                    onNow ? Ui.alpha(0xFFE50914, 0.6f) : 0), true));
            LinearLayout times = ui.row();
            times.setGravity(Gravity.CENTER_VERTICAL);
            times.addView(ui.text(clock.format(new Date(start * 1000L)) + " \u2013 "
                    + clock.format(new Date(stop * 1000L)), lean ? 13f : 12f, 0xCCFFFFFF, true));
            if (onNow) {
                times.addView(pill("ON NOW", 0xFFE50914, Color.WHITE), ui.margins(Ui.wrap(), 8f, 0f, 0f, 0f));
            }
            item.addView(times);
            TextView title = ui.text(p.optString("title"), lean ? 16f : 14.5f, Color.WHITE, true);
            item.addView(ui.ellipsize(title, 2), ui.margins(Ui.fillW(), 0f, 3f, 0f, 0f));
            String desc = p.optString("desc", "");
            if (!desc.isEmpty()) {
                TextView about = ui.text(desc, lean ? 12.5f : 12f, 0x99FFFFFF, false);
                item.addView(ui.ellipsize(about, onNow ? 3 : 2), ui.margins(Ui.fillW(), 0f, 2f, 0f, 0f));
            }
            // The stop > start check keeps the division below from dividing by zero. For example,
            // start 1000, stop 4600 and now 2800 give 1800 * 1000 / 3600 = 500, a half-full bar.
            if (onNow && stop > start) {
                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(1000);
                bar.setProgress((int) ((now - start) * 1000L / (stop - start)));
                bar.setProgressTintList(ColorStateList.valueOf(0xFFE50914));
                bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x44FFFFFF));
                item.addView(bar, ui.margins(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, ui.px(4f)), 0f, 8f, 0f, 0f));
            }
            col.addView(item, ui.margins(Ui.fillW(), 0f, 0f, 0f, 6f));
            // Only programmes actually added count toward the cap of 40; skipped ones don't.
            if (++count >= 40) break;
        }
        if (count == 0) {
            col.addView(ui.text("No programmes listed for the rest of today.", 13f, 0x99FFFFFF, false));
        }
        return col;
    }

    /** D-pad keys leave the search box only once the caret reaches its edge. */
    private boolean searchKey(int keyCode) {
        // Outside lean mode every key goes back to the EditText's own handling.
        if (!lean) return false;
        int selStart = search.getSelectionStart();
        int selEnd = search.getSelectionEnd();
        int length = search.getText().length();
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            hideKeyboard();
            toggleMenu();
            return true;
        }
        View target;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                target = search.focusSearch(View.FOCUS_UP);
                // Up only accepts a neighbour in the bottom bar or chrome; anything else, or
                // nothing, sends focus to the menu button.
                if (target == null || !(isInside(target, bottomBar) || isInside(target, chrome))) {
                    target = menuBtn;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                target = search.focusSearch(View.FOCUS_DOWN);
                if (target == null || !isInside(target, bottomBar)) {
                    target = list;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left stays in the text while the caret or selection is past position 0.
                if (selStart > 0 || selEnd > 0) return false;
                target = search.focusSearch(View.FOCUS_LEFT);
                // With no neighbour the key is still consumed, so focus stays in the box.
                if (target == null) return true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right stays in the text until the selection end reaches the last character.
                if (selEnd < length) return false;
                target = search.focusSearch(View.FOCUS_RIGHT);
                if (target == null) return true;
                break;
            default:
                return false;
        }
        // If the target isn't shown the key is consumed and nothing moves.
        if (target != null && target.isShown()) {
            hideKeyboard();
            // The list gets its first tile focused rather than the RecyclerView itself, unless it
            // is empty.
            if (target == list && !shown.isEmpty()) {
                focusTile(0);
            } else {
                target.requestFocus();
            }
            armAutoHide();
        }
        return true;
    }

    private TextView section(String title) {
        TextView t = ui.text(title, lean ? 16f : 14f, Color.WHITE, true);
        t.setPadding(0, ui.px(12), 0, ui.px(6));
        return t;
    }

    private void seekBy(long delta) {
        if (player == null) return;
        if (!player.isCurrentMediaItemSeekable()) {
            osd("Live: this channel can't rewind");
            return;
        }
        long duration = player.getDuration();
        long target = Math.max(0L, player.getCurrentPosition() + delta);
        // The target is kept at least one second before the end. With a 60000 ms duration,
        // position 55000 and +10000, it lands on 59000. An unknown or zero duration leaves only
        // the floor at 0.
        if (duration != C.TIME_UNSET && duration > 0L) target = Math.min(target, duration - 1000L);
        player.seekTo(target);
        osd(delta < 0L ? "\u21ba 10 s" : "\u21bb 10 s");
    }

    private void sep() {
        View line = new View(this);
        line.setBackgroundColor(lean ? 0x44FFFFFF : ui.line);
        chips.addView(line, ui.margins(Ui.lp(ui.px(1f), ui.px(24f)), 4f, 0f, 10f, 0f));
    }

    private void setFit(int mode) {
        applyFit(mode);
        // fit is read after applyFit, so the label shows whatever mode applyFit left there.
        osd("Picture: " + FIT_NAMES[fit]);
    }

    private void setFullscreen(boolean full) {
        fullscreen = full;
        // Going fullscreen closes the side panel; leaving fullscreen doesn't reopen it.
        if (full) panelOpen = false;
        // TV stays landscape; phones ask App for the orientation.
        setRequestedOrientation(!App.isTv() ? App.videoOrientation(this, full)
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        applyLayout();
    }

    private void setLeanChrome(boolean chromeVisible) {
        setLeanChrome(chromeVisible, true);
    }

    private void setLoading(boolean loading) {
        // Before the spinner exists this does nothing, the logo included.
        if (spinner != null) {
            spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
            if (bigLogo != null) {
                bigLogo.animate().alpha(loading ? 0.22f : 1f).setDuration(220L).start();
            }
        }
    }

    private void setNotify(IptvStore.Channel ch, boolean on) {
        TvPrefs.setNotifyWhenBack(this, ch.key(), on);
        // Remember when the viewer asked.
        try {
            // tv.notifyAt maps channel key to request time in ms. If parsing fails the timestamp
            // is dropped, but the flag set above is already saved.
            JSONObject m = new JSONObject(Prefs.get(this, "tv.notifyAt", "{}"));
            if (on) m.put(ch.key(), System.currentTimeMillis()); else m.remove(ch.key());
            Prefs.put(this, "tv.notifyAt", m.toString());
        } catch (Exception ignored) {}
    }

    private void setOverride(int type, Tracks.Group group, int trackIndex) {
        if (player == null) return;
        TrackSelectionParameters.Builder p = player.getTrackSelectionParameters().buildUpon();
        if (group == null) {
            // Back to automatic selection for this type.
            p.clearOverridesOfType(type);
        } else {
            // The type is re-enabled first, since an override on a disabled type would not play.
            // setOverrideForType replaces any earlier video override.
            p.setTrackTypeDisabled(type, false)
                    .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex));
        }
        player.setTrackSelectionParameters(p.build());
    }

    private void settingsPanel() {
        LinearLayout col = ui.col();
        col.addView(section("Video quality"));
        // One row per distinct height.
        List<int[]> rows = new ArrayList<>();
        List<Tracks.Group> groups = (player == null
                ? Tracks.EMPTY
                : player.getCurrentTracks()).getGroups();
        for (int g = 0; g < groups.size(); g++) {
            Tracks.Group group = groups.get(g);
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int t = 0; t < group.length; t++) {
                if (group.isTrackSupported(t) && group.getTrackFormat(t).height > 0)
                    rows.add(new int[]{g, t, group.getTrackFormat(t).height});
            }
        }
        // Rows are [group index, track index, height], highest first. The sort is stable, so among
        // equal heights the earliest track stays first and is the one kept below.
        rows.sort((x, y) -> Integer.compare(y[2], x[2]));
        // Auto means no override of video type exists; with no player it also counts as auto.
        boolean auto = player == null || player.getTrackSelectionParameters()
                .overrides.keySet().stream().noneMatch(trackGroup ->
                        trackGroup.type == C.TRACK_TYPE_VIDEO);
        col.addView(choice("Auto", "(Recommended)", auto, v -> {
            // Each choice rebuilds the panel so the highlighted row matches the new parameters.
            setOverride(C.TRACK_TYPE_VIDEO, null, 0);
            settingsPanel();
        }));
        Set<Integer> heightsSeen = new LinkedHashSet<>();
        for (int[] row : rows) {
            // add returns false for a height already listed, so each height appears once.
            if (!heightsSeen.add(row[2])) continue;
            Tracks.Group group = groups.get(row[0]);
            // In auto mode no height row is marked, even the one playing.
            boolean sel = !auto && group.isTrackSelected(row[1]);
            // 2160 and above shows as 4K; 1080 shows as 1080p.
            String name = row[2] >= 2160 ? "4K" : row[2] + "p";
            col.addView(choice(name,
                    row[2] >= 2160 ? "Best quality"
                    : row[2] >= 1080 ? "High quality" : row[2] >= 720 ? "Good quality" : "Uses less data",
                    sel, v -> {
                        setOverride(C.TRACK_TYPE_VIDEO, group, row[1]);
                        settingsPanel();
                    }));
        }
        if (rows.isEmpty()) col.addView(ui.text("This channel has one quality.", 12.5f, 0x99FFFFFF, false));

        // Speed is offered only for non-live items with a known duration.
        boolean vod = player != null && !player.isCurrentMediaItemLive()
                && player.getDuration() != C.TIME_UNSET;
        col.addView(section("Playback speed"));
        if (!vod) {
            col.addView(ui.text("Live channels play in real time.", 12.5f, 0x99FFFFFF, false));
        } else {
            LinearLayout row = ui.row();
            float current = player.getPlaybackParameters().speed;
            for (float s : new float[]{0.75f, 1f, 1.25f, 1.5f, 2f}) {
                // Whole speeds drop the decimal: 1f shows as 1x, 0.75f as 0.75x.
                TextView b = ui.text((s == (int) s ? String.valueOf((int) s) : String.valueOf(s)) + "x",
                        13f, Color.WHITE, true);
                b.setGravity(Gravity.CENTER);
                b.setPadding(ui.px(10), ui.px(8), ui.px(10), ui.px(8));
                // Floats are compared with a 0.01 tolerance rather than ==.
                b.setBackground(ui.ripple(ui.round(Math.abs(current - s) < 0.01
                        ? 0xFFE50914 : 0x22FFFFFF, 8, 0), true));
                b.setFocusable(true);
                b.setOnClickListener(v -> {
                    player.setPlaybackParameters(new PlaybackParameters(s));
                    settingsPanel();
                });
                row.addView(b, ui.margins(Ui.wrap(), 0, 0, 6, 0));
            }
            col.addView(row);
        }

        col.addView(section("Picture"));
        col.addView(zoomSwitch());
        for (int i = 0; i < FIT_NAMES.length; i++) {
            final int m = i;
            col.addView(choice(FIT_NAMES[i],
                    i == 0 ? "whole picture"
                    : i == 1 ? "no black bars" : "fills the screen", fit == i,
                    v -> { setFit(m); settingsPanel(); }));
        }
        col.addView(section("Playback"));
        col.addView(toggleRow("Skip channels that don't work",
                "Tries the backup links, then goes on to the next channel",
                TvPrefs.flag(this, "autoSkip", true), on -> TvPrefs.setFlag(this, "autoSkip", on)));
        col.addView(toggleRow("Data saver", "Picture up to 480p: less mobile data",
                TvPrefs.flag(this, "dataSaver", false), on -> TvPrefs.setFlag(this, "dataSaver", on)));
        if (!lean) {
            // Only this window's brightness changes; the system setting is left alone.
            col.addView(section("Brightness"));
            SeekBar br = new SeekBar(this);
            br.setMax(100);
            float b = getWindow().getAttributes().screenBrightness;
            // A negative window brightness means no override, so the slider starts at 60.
            br.setProgress(b < 0 ? 60 : (int) (b * 100));
            br.setProgressTintList(ColorStateList.valueOf(0xFFE50914));
            br.setThumbTintList(ColorStateList.valueOf(0xFFE50914));
            br.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar v, int p, boolean user) {
                    // Only user drags change brightness; setting the progress above does not.
                    if (!user) return;
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // The floor of 0.03 keeps the window from going fully dark.
                    lp.screenBrightness = Math.max(0.03f, p / 100f);
                    getWindow().setAttributes(lp);
                }
                @Override
                public void onStartTrackingTouch(SeekBar v) {}
                @Override
                public void onStopTrackingTouch(SeekBar v) {}
            });
            col.addView(br, Ui.fillW());
        }
        col.addView(section("More"));
        col.addView(choice("My TV: countries, categories, PIN…", null, false,
                v -> pinPanel()));
        if (playing != null && playing.epg != null) {
            col.addView(choice("Programme guide for " + playing.name, null, false, v -> schedule(playing)));
        }
        col.addView(choice(Account.signedIn(this)
                ? "Account: " + Account.name(this) : "Sign in to save your choices", null, false,
                v -> { accountPanel(); }));
        // The channels that are failing right now; a tap asks to be told when they're back.
        List<IptvStore.Channel> broken = new ArrayList<>();
        for (IptvStore.Channel ch : all) if (isBroken(ch) && !isLocked(ch)) broken.add(ch);
        if (!broken.isEmpty()) {
            col.addView(section("Not working right now · " + broken.size()));
            col.addView(ui.text("We're working on these channels. Tap one to hear when it's back.",
                    lean ? 12.5f : 11.5f, 0x99FFFFFF, false));
            // The wanted set is read once when the panel is built, so labels and the toggled value
            // reflect that moment until the panel is rebuilt.
            Set<String> wanted = TvPrefs.notifyWhenBack(this);
            // At most 60 broken channels are listed; the rest are only counted below.
            for (int i = 0; i < broken.size() && i < 60; i++) {
                IptvStore.Channel ch = broken.get(i);
                col.addView(choice(ch.name, wanted.contains(ch.key())
                        ? "🔔 we'll let you know" : ch.group,
                        false, v -> setNotify(ch, !wanted.contains(ch.key()))));
            }
            if (broken.size() > 60)
                col.addView(ui.text("…and " + (broken.size() - 60) + " more",
                        12f, 0x99FFFFFF, false));
        }
        showPanel("Playback Settings", col);
    }

}
