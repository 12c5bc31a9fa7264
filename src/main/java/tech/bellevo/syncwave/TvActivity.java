/*
 * Runs the live TV screen: it builds its whole view tree in code, either as a touch layout (build
 * plus buildSidePanel) or, when App.isTv() is true, as a remote-driven layout (buildLean), then
 * loads the current playlist on the io pool and shows it through the RecyclerView adapter.
 * refilter narrows the full list in all into shown, and the adapter, channel stepping, typed
 * channel numbers and the phone remote all read shown; playing, filter, countryFilter, query and
 * the TvPrefs sets are the state they share. play() drives one ExoPlayer through startStream, a 20
 * s start timeout and fail(), which tries backup links, marks channels broken and may skip on to
 * the next one. Every timer (HUD, chrome, OSD, typed digits, guide refresh) runs on the
 * main-thread Handler h. onCreate must build the views before makePlayer and load, because both
 * paint into those views.
 */
package tech.bellevo.syncwave;

import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.common.collect.ImmutableList;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TvActivity extends AppCompatActivity {

    /**
     * Picture modes indexed by fit; each index must line up with the same index in FIT_NAMES.
     * cycleFit steps through them modulo the array length, so 0 → 1 → 2 → 0. zoomDefault() chooses
     * index 1 or 0 when a channel starts.
     */
    private static final int[] FIT_MODES = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,       // 0: Fit
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,      // 1: Fill (zoom) — crop edges, no bars
            AspectRatioFrameLayout.RESIZE_MODE_FILL};
     // 2: Stretch — warp to fill
    private static final String[] FIT_NAMES = {"Fit", "Fill (zoom)", "Stretch"};

    /**
     * Main-looper handler behind every delayed step on this screen: auto-hide, HUD hide, HUD tick,
     * OSD hide, typed-digit tuning, the start timeout and the guide refresh. onDestroy clears all
     * of its callbacks at once.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * panelOpen only matters in the wide touch layout, where it decides whether the side panel
     * shows. chromeVisible is the lean layout's flag for the top chrome and bottom bar being on
     * screen together.
     */
    private boolean panelOpen = true, chromeVisible = true;
    /**
     * pip follows onPictureInPictureModeChanged and makes wide() true. lean is fixed in onCreate
     * from App.isTv(). topOnly is true while the lean top bar shows on its own, without the bottom
     * bar.
     */
    private boolean pip, lean, topOnly;

    /**
     * content is the root column made by build() or buildLean(). sidePanel exists only in the
     * touch layout. tools holds the banner row and the search bar, and applyLayout moves it
     * between content and sidePanel.
     */
    private LinearLayout content, sidePanel, tools;
    private PlayerView video;
    private ExoPlayer player;
    private RecyclerView list;
    private TextView status, osd, fitLabel;
    private ImageView bigLogo;
    /**
     * The large loader over the picture; setLoading shows it and dims bigLogo while a stream is
     * opening or buffering.
     */
    private SyncLoader spinner;
    /**
     * URLs of channels that failed here. It is read from IptvStore in onCreate, and every change
     * is also written through IptvStore.mark so the mark outlives the screen.
     */
    private Set<String> broken;
    private Ui ui;
    /**
     * The dialog currently on screen. goBack dismisses it before anything else, and dismiss
     * listeners reset it to null only when it is still the same dialog.
     */
    private Dialog openDialog;

    /**
     * chrome is the top bar in both layouts, nowStrip is the now-playing row, and miniBar is the
     * mini player, which is null in lean mode or when MiniPlayerBar builds nothing.
     */
    private View chrome, nowStrip, miniBar;
    private FrameLayout videoBox, hud;

    /**
     * One list row (touch) or tile (lean). The views are fixed when the holder is created; ch and
     * waiting change on every bind.
     */
    public final class Holder extends RecyclerView.ViewHolder {
        IptvStore.Channel ch;    // which channel this row currently represents (recycling updates it)
        boolean waiting;         // logo still wanted, not shown yet
        final ImageView logo;
        final SyncLoader loader;
        final TextView name, sub, badge;
        final ImageButton star;

        /**
         * Stores the child views, so onBindViewHolder never has to search the row for them.
         */
        public Holder(View itemView, ImageView logo, SyncLoader loader, TextView name, TextView sub, TextView badge, ImageButton star) {
            super(itemView);
            this.logo = logo;
            this.loader = loader;
            this.name = name;
            this.sub = sub;
            this.badge = badge;
            this.star = star;
        }
    }

    /**
     * The full channel list, replaced by a new copy on each finished load. shown is the filtered
     * list the adapter reads; refilter clears and refills it in place and then notifies the
     * adapter.
     */
    private List<IptvStore.Channel> all = new ArrayList<>();
    private final List<IptvStore.Channel> shown = new ArrayList<>();
    /**
     * The active category key: "all", "fav", "recent", "featured" or a group name. "locked" is
     * never stored here, because its chip asks for the PIN instead.
     */
    private String filter = "all";
    /**
     * The channel being played or opened; null until the first play(). Most paint methods return
     * early while it is null.
     */
    private IptvStore.Channel playing;
    /**
     * countryFilter narrows the list to one country code; the empty string means no narrowing.
     * homeCountry only reorders the list so that country's channels come first.
     */
    private String countryFilter = "";
    private String homeCountry = "";
    /**
     * Set once the home country has been applied for the current playlist; onPlaylistChip clears
     * it so the next load applies it again.
     */
    private boolean homeApplied;
    /**
     * Posted by armAutoHide. It hides the HUD, then hides the lean chrome or resets the touch
     * flags, except while an overlay panel is open in lean mode.
     */
    private final Runnable autoHide = () -> {
        // controls go away after a while without input; an open panel keeps them until it closes
        if (lean && this.panelHost != null && this.panelHost.getVisibility() == View.VISIBLE) return;
        showHud(false, false);
        if (lean) {
            setLeanChrome(false, false);
        } else {
            chromeVisible = false;
            topOnly = false;
        }
    };
    /**
     * Captions under the HUD buttons; applyLayout shows them only in the wide layout.
     */
    private final List<TextView> hudLabels = new ArrayList<>();

    /**
     * The categories that channel stepping and category browsing cycle through, in chip order.
     * paintChips rebuilds it every time it paints.
     */
    private final List<String> catKeys = new ArrayList<>();

    /**
     * Volume level from 0 to 1. It is kept apart from muted, so unmuting restores the level that
     * was set before.
     */
    private float volume = 1f;
    /**
     * fastScroll is true while the list moves quickly; during that time bindLogo starts no logo
     * downloads.
     */
    private boolean muted, fastScroll;
    private boolean hudVisible;
    private SeekBar volBar;
    private ImageButton muteBtn;
    /**
     * Only the touch layout creates this button, so code must check it for null.
     */
    private ImageButton unlockBtn;
    /**
     * Index into FIT_MODES and FIT_NAMES, always set through applyFit or directly in onCreate.
     */
    private int fit;
   // index into FIT_MODES / FIT_NAMES

    private void addPictureLayers(boolean tv) {
        bigLogo = new ImageView(this);
        bigLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bigLogo.setPadding(ui.px(tv ? 80f : 60f), ui.px(tv ? 40f : 30f), ui.px(tv ? 80f : 60f),
                ui.px(tv ? 40f : 30f));
        videoBox.addView(bigLogo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // setLoading checks spinner for null, so the loader has to exist before the
        // setLoading(false) call below can hide it and bring the logo to full opacity.
        spinner = new SyncLoader(this, 0);
        setLoading(false);
        videoBox.addView(spinner,
                new FrameLayout.LayoutParams(ui.px(tv ? 170f : 120f), ui.px(tv ? 170f : 120f), Gravity.CENTER));
        status = ui.text("Pick a channel", tv ? 16f : 13f, -1, true);
        status.setGravity(Gravity.CENTER);
        status.setPadding(ui.px(14f), ui.px(6f), ui.px(14f), ui.px(6f));
        status.setBackground(ui.round(0x99000000, 999f, 0));
        FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The top margin moves the centred status pill below the middle, where it sits under the
        // loader instead of on top of it.
        statusLp.topMargin = ui.px(tv ? 150f : 110f);
        videoBox.addView(status, statusLp);
        hud = buildHud(tv);
        videoBox.addView(hud, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The OSD sits top-centre, below where the top bar or HUD title row would be.
        osd = osdView(tv ? 22f : 15f);
        FrameLayout.LayoutParams osdLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        osdLp.topMargin = ui.px(tv ? 110f : 56f);
        videoBox.addView(osd, osdLp);
        // Touch screens only. The button appears when the picture is tapped while touch is locked;
        // tapping it clears the lock, shows the HUD and scrolls the list to the playing channel.
        if (!tv) {
            unlockBtn = ui.icon(R.drawable.ic_check, "Unlock the screen", -1, 48f, v -> {
                unlockBtn.setVisibility(View.GONE);
                touchLocked = false;
                showHud(true, false);
                reveal();
            });
            // The icon set at creation is replaced straight away, so the button shows the same
            // grip icon as the HUD's lock button.
            unlockBtn.setImageResource(R.drawable.ic_grip);
            unlockBtn.setBackground(ui.round(0xCC000000, 999f, 0));
            unlockBtn.setVisibility(View.GONE);
            videoBox.addView(unlockBtn, new FrameLayout.LayoutParams(ui.px(48f), ui.px(48f), Gravity.CENTER));
        }
    }

    /** Steps to the next category that has channels and starts its first (or last) channel. */
    private boolean advanceCategory(int step) {
        if (catKeys.isEmpty()) {
            return false;
        }
        int start = Math.max(0, catKeys.indexOf(filter));
        for (int n = 1; n <= catKeys.size(); n++) {
            // the size * 64 offset keeps the index positive when stepping backwards
            filter = catKeys.get((catKeys.size() * 64 + (step * n + start)) % catKeys.size());
            paintChips();
            refilter();
            if (shown.isEmpty()) {
                continue;
            }
            // Stepping backwards opens the previous category at its last channel, so going left
            // feels like one continuous list.
            play(shown.get(step <= 0 ? shown.size() - 1 : 0));
            reveal();
            // The OSD shows category, channel count, then the 1-based position and the name, e.g.
            // "News · 12 channels" and "3   BBC".
            osd(catName(filter) + " \u00b7 " + shown.size() + " channels\n" + (shown.indexOf(playing) + 1)
                    + "   " + playing.name);
            return true;
        }
        return false;
    }

    /** Tells the user when channels they asked to watch for are working again. */
    private void announceBack() {
        Set<String> wanted = TvPrefs.notifyWhenBack(this);
        if (wanted.isEmpty()) {
            return;
        }
        JSONObject notifiedAt;
        try {
            // The stored map holds, per channel key, the time setNotify recorded when the viewer
            // asked. If it cannot be parsed it counts as empty, optLong then returns 0 and the
            // 30-minute check passes.
            notifiedAt = new JSONObject(Prefs.get(this, "tv.notifyAt", "{}"));
        } catch (Exception e) {
            notifiedAt = new JSONObject();
        }
        long now = System.currentTimeMillis();
        List<String> back = new ArrayList<>();
        for (IptvStore.Channel channel : all) {
            // at most once every 30 minutes per channel
            if (wanted.contains(channel.key()) && "o".equals(channel.status)
                    && now - notifiedAt.optLong(channel.key(), 0L) >= 1800000L) {
                broken.remove(channel.url);
                IptvStore.mark(this, "tv.broken", channel.url, false);
                setNotify(channel, false);
                back.add(channel.name);
            }
        }
        if (back.isEmpty()) {
            return;
        }
        String message;
        // One channel is named; for more, the first three are listed and an ellipsis marks the
        // rest, e.g. "Good news: 5 channels are working again (A, B, C…)".
        if (back.size() == 1) {
            message = "Good news: " + back.get(0) + " is working again";
        } else {
            message = "Good news: " + back.size() + " channels are working again ("
                    + TextUtils.join(", ", back.subList(0, Math.min(3, back.size())))
                    + (back.size() > 3 ? "\u2026)" : ")");
        }
        // The toast appears at once; the same text goes to the OSD 1.5 s later.
        h.postDelayed(() -> osd(message), 1500L);
        toast(message);
    }

    /**
     * Rebuilds the player's track parameters from the current ones and changes only the video size
     * cap: 854×480 with data saver on, no cap otherwise. It is called at start, after AppConfig
     * refreshes and when either data saver toggle changes.
     */
    private void applyDataSaver() {
        Player player = this.player;
        if (player == null) {
            return;
        }
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        if (TvPrefs.flag(this, "dataSaver", false)) {
            builder.setMaxVideoSize(854, 480);
        } else {
            builder.clearVideoSizeConstraints();
        }
        this.player.setTrackSelectionParameters(builder.build());
    }

    /**
     * The value is not range-checked; callers pass 0, 1 or 2. The field is stored first, so a
     * later HUD build labels itself correctly even if no view exists yet.
     */
    private void applyFit(int fit) {
        this.fit = fit;
        if (video != null) {
            video.setResizeMode(FIT_MODES[fit]);
        }
        if (fitLabel != null) {
            fitLabel.setText(FIT_NAMES[this.fit]);
        }
    }

    /**
     * Only the server catalog playlist has a home country. A stored choice beats the catalog's
     * default. countryFilter is set only when that id appears in meta.countries; otherwise the
     * list stays unfiltered while homeCountry still puts its channels first in refilter.
     * homeApplied is set only on this path, so other playlists check again on every load.
     */
    private void applyHomeCountry() {
        if (!"catalog:server".equals(IptvStore.current(this))) {
            return;
        }
        Catalog.Meta meta = Catalog.meta();
        homeCountry = TvPrefs.home(this);
        if (homeCountry.isEmpty()) {
            homeCountry = meta.home;
        }
        countryFilter = "";
        for (Catalog.Item item : meta.countries) {
            if (item.id.equals(homeCountry)) {
                countryFilter = homeCountry;
            }
        }
        homeApplied = true;
    }

    /** Moves the tools and the channel list between the side panel (wide) and the main column. */
    private void applyLayout() {
        // The lean layout has no side panel; this also covers a call made before build() has
        // created one.
        if (lean || sidePanel == null) {
            return;
        }
        boolean wide = wide();
        int barVisibility = wide ? View.GONE : View.VISIBLE;
        chrome.setVisibility(barVisibility);
        nowStrip.setVisibility(barVisibility);
        if (miniBar != null) {
            miniBar.setVisibility(barVisibility);
        }
        videoBox.setLayoutParams(wide ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoHeight()));
        for (TextView label : hudLabels) {
            label.setVisibility(wide ? View.VISIBLE : View.GONE);
        }
        if (volBar != null) {
            volBar.setVisibility(wide ? View.VISIBLE : View.GONE);
        }
        if (wide) {
            // Moving only when the parent differs keeps repeated calls from reordering the views
            // or resetting the list's scroll.
            if (tools.getParent() != sidePanel) {
                detach(tools);
                detach(list);
                sidePanel.addView(tools, Ui.fillW());
                sidePanel.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            sidePanel.setLayoutParams(sideLp());
            // Even when wide, the panel stays hidden in picture-in-picture or after the viewer
            // closed it.
            sidePanel.setVisibility(panelOpen && !pip ? View.VISIBLE : View.GONE);
            return;
        }
        if (tools.getParent() != content) {
            detach(tools);
            detach(list);
            int stripIndex = content.indexOfChild(nowStrip);
            // Putting tools and list right after nowStrip keeps the narrow order: top bar, video,
            // now strip, tools, list, then the mini bar, which was added last.
            content.addView(tools, stripIndex + 1, Ui.fillW());
            content.addView(list, stripIndex + 2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        sidePanel.setVisibility(View.GONE);
    }

    /**
     * The one-argument form always scrolls back to the top, e.g. after a voice result.
     */
    private void applySearch(String query) {
        applySearch(query, true);
    }

    /**
     * The player always gets 0 while muted, so the stored level survives. The bar shows 0 when
     * muted and otherwise the level times 100, e.g. 0.6 → 60.
     */
    private void applyVolume() {
        if (player != null) {
            player.setVolume(muted ? 0f : volume);
        }
        if (muteBtn != null) {
            muteBtn.setImageResource(muted ? R.drawable.ic_mute : R.drawable.ic_volume);
            muteBtn.setContentDescription(muted ? "Sound on" : "Mute");
        }
        if (volBar != null) {
            volBar.setProgress(muted ? 0 : Math.round(volume * 100f));
        }
    }

    /**
     * Any pending hide is cancelled first, so each key press or touch restarts the count. Lean
     * waits 6 s while the chrome or the top bar shows; touch waits 4 s. Lean with nothing shown
     * posts nothing, since there is nothing to hide.
     */
    private void armAutoHide() {
        h.removeCallbacks(autoHide);
        if (lean && chromeVisible) {
            h.postDelayed(autoHide, 6000L);
            return;
        }
        if (lean && topOnly) {
            h.postDelayed(autoHide, 6000L);
            return;
        }
        if (!lean) {
            h.postDelayed(autoHide, 4000L);
        }
    }

    /**
     * The timer restarts on every key or touch and only while the HUD is up: 6 s on TV, 4 s on
     * touch.
     */
    private void armHudHide() {
        h.removeCallbacks(hideHudLater);
        if (hudVisible) {
            h.postDelayed(hideHudLater, lean ? 6000L : 4000L);
        }
    }

    /**
     * Without a stored PIN the dialog only explains where to set one; its positive button just
     * shows that path as a toast. With a PIN, a correct entry sets unlocked, which lasts only as
     * long as this activity instance, and repaints chips and list so the locked channels join
     * them.
     */
    private void askPin() {
        if (!TvPrefs.hasPin(this)) {
            openDialog = new SwDialog(this).setTitle("Locked channels")
                    .setMessage("These channels need a PIN. Set one first (My TV \u2192 PIN lock); then enter it here to open them.")
                    .setPositiveButton("Set a PIN", (dialog, which) -> toast("My TV \u2192 PIN lock"))
                    .setNegativeButton("Close", null).create();
            openDialog.show();
            return;
        }
        EditText pin = pinInput("PIN");
        Modal modal = Modal.make(this, "Enter your PIN", "Opens the locked channels until you leave the TV");
        modal.body.addView(pin, Ui.fillW());
        modal.button("Cancel", 2, null);
        modal.button("Open", 0, () -> {
            if (TvPrefs.pinMatches(this, pin.getText().toString())) {
                modal.dismiss();
                unlocked = true;
                paintChips();
                refilter();
            } else {
                toast("Wrong PIN");
            }
        });
        modal.show();
        pin.requestFocus();
    }

    /**
     * Builds the panel from the tracks the player currently reports. Each supported audio track
     * becomes a row whose click overrides the audio selection with that group and track. Then an
     * "Off" row and one row per supported subtitle track. With no player every list is empty, and
     * the notes for a single sound track and for no subtitles appear.
     */
    private void audioPanel() {
        ViewGroup panel = ui.col();
        Player player = this.player;
        ImmutableList<Tracks.Group> groups = (player == null ? Tracks.EMPTY : player.getCurrentTracks()).getGroups();
        panel.addView(section("Audio language"));
        int audioCount = 0;
        for (Tracks.Group group : groups) {
            if (group.getType() != C.TRACK_TYPE_AUDIO) {
                continue;
            }
            for (int t = 0; t < group.length; t++) {
                if (!group.isTrackSupported(t)) {
                    continue;
                }
                Format format = group.getTrackFormat(t);
                audioCount++;
                String label = trackName(format, "Audio " + audioCount);
                // The loop variable is copied to a final local so the click listener keeps this
                // row's track index.
                final int track = t;
                panel.addView(choice(label,
                        format.channelCount > 2 ? format.channelCount + " ch" : null,
                        group.isTrackSelected(t), v -> {
                            if (this.player == null) return;
                            this.player.setTrackSelectionParameters(this.player.getTrackSelectionParameters()
                                    .buildUpon()
                                    .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), track))
                                    .build());
                            osd(label);
                        }));
            }
        }
        // The panel holds the section header plus one view per audio row, so at most two children
        // means at most one audio choice.
        if (audioCount <= 1 && panel.getChildCount() <= 2) {
            panel.addView(ui.text("This channel has one sound track.", 12.5f, 0x99FFFFFF, false));
        }
        panel.addView(section("Subtitles"));
        Player current = this.player;
        // Subtitles count as off when there is no player or the text track type is disabled; "Off"
        // is also checked when no text group is selected.
        boolean textOff = current == null
                || current.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
        boolean textSelected = false;
        for (Tracks.Group group : groups) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.isSelected()) {
                textSelected = true;
            }
        }
        panel.addView(choice("Off", null, textOff || !textSelected, v -> {
            if (this.player == null) return;
            this.player.setTrackSelectionParameters(this.player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
            osd("Subtitles off");
        }));
        int subtitleCount = 0;
        for (Tracks.Group group : groups) {
            if (group.getType() != C.TRACK_TYPE_TEXT) {
                continue;
            }
            for (int t = 0; t < group.length; t++) {
                if (!group.isTrackSupported(t)) {
                    continue;
                }
                Format format = group.getTrackFormat(t);
                subtitleCount++;
                String label = trackName(format, "Subtitles " + subtitleCount);
                // A subtitle row is only marked selected while text is enabled, so a disabled
                // track type never shows a checked subtitle.
                boolean selected = !textOff && group.isTrackSelected(t);
                final int track = t;
                panel.addView(choice(label, null, selected, v -> {
                    if (this.player == null) return;
                    // The text type has to be enabled again here, because the "Off" row disabled
                    // it and a disabled type selects no track, override or not.
                    this.player.setTrackSelectionParameters(this.player.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), track))
                            .build());
                    osd(label);
                }));
            }
        }
        if (subtitleCount == 0) {
            panel.addView(ui.text("No subtitles on this channel.", 12.5f, 0x99FFFFFF, false));
        }
        showPanel("Audio & Subtitles", panel);
    }

    /**
     * The row's logo view is tagged with the channel URL, so a download that ends after the row
     * was recycled is dropped by deliverLogo. A cached thumbnail shows at once. Otherwise the
     * loader shows and the fetch starts, unless the list is moving fast; then the row stays marked
     * waiting for onFastScrollEnd. Channels without a logo URL get the placeholder.
     */
    private void bindLogo(Holder holder, IptvStore.Channel channel) {
        holder.logo.setTag(R.id.tv_logo_tag, channel.url);
        String logo = channel.logo;
        Bitmap cached;
        if (logo != null && !logo.isEmpty()) {
            cached = CoverArt.cachedThumb(channel.logo);
        } else {
            cached = null;
        }
        if (cached != null) {
            showLogo(holder, cached);
            return;
        }
        if (logo != null && !logo.isEmpty()) {
            holder.waiting = true;
            holder.logo.setImageDrawable(null);
            holder.loader.setVisibility(View.VISIBLE);
            // while flinging, logos are fetched once the list settles
            if (fastScroll) {
                return;
            }
            logo(channel.logo, bitmap -> showLogo(holder, bitmap), channel.url, holder.logo, 256,
                    () -> noLogo(holder));
            return;
        }
        noLogo(holder);
    }

    /** Shows the next category that has channels without changing what plays; keeps the old one if none has. */
    private void browseCategory(int step) {
        if (catKeys.isEmpty()) {
            return;
        }
        String previous = filter;
        int start = Math.max(0, catKeys.indexOf(previous));
        int target = 0;
        for (int n = 1; n <= catKeys.size(); n++) {
            int index = (step * n + start) % catKeys.size();
            filter = catKeys.get((catKeys.size() + index) % catKeys.size());
            refilter();
            if (shown.isEmpty()) {
                continue;
            }
            // Chips are repainted only for a category that is kept, so the chip row never shows an
            // empty category as selected.
            paintChips();
            if (step <= 0) {
                target = shown.size() - 1;
            }
            list.scrollToPosition(target);
            final int row = target;
            // The tile for row exists only after the scroll has been laid out, so the focus
            // request waits on the list's message queue.
            list.post(() -> {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
                if (holder != null) holder.itemView.requestFocus();
            });
            osd(catName(filter) + " \u00b7 " + shown.size() + " channels");
            return;
        }
        // No category had channels: the list is filtered back to where it was.
        filter = previous;
        refilter();
    }

    // ---- overlays & controls ----
    private LinearLayout bottomBar, banners, chips;
    private HorizontalScrollView bannerRow;
    private TextView listInfo;
    private TextView titleSub, nowName, nowSub;
    private TextView hudTitle, hudSub, hudLive, hudQuality, hudStart, hudEnd;
    private TextView menuBtn;
    private ImageButton ppBtn, favBtn, favBtnHud;
    private ImageButton guideBtn;
    private ImageView nowLogo;
    private ProgressBar hudProgress;
    private View nowSchedule, hudSchedule;

    /**
     * Touch layout, top to bottom: top bar, video box, now-playing strip, tools, list and the
     * optional mini player. showIdle at the end needs bigLogo, nowLogo and favBtn, so it must stay
     * after they are created.
     */
    private View build() {
        content = ui.col();
        LinearLayout st = ui.row();
        st.setGravity(Gravity.CENTER_VERTICAL);
        st.setPadding(ui.px(6), ui.px(6), ui.px(8), ui.px(6));
        st.addView(ui.icon(R.drawable.ic_back, "Back", ui.text, 42, ee -> finishWithTransition()));
        {
            LinearLayout tt = ui.col();
            tt.addView(ui.text("TV", 18, ui.text, true));
            titleSub = ui.ellipsize(ui.muted("", 11.5f), 1);
            tt.addView(titleSub, ui.fillW());
            st.addView(tt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        st.addView(ui.icon(R.drawable.ic_device, "Your account", ui.text, 42, ee -> openAccount()));
        st.addView(ui.icon(R.drawable.ic_gear, "My TV: countries, categories, PIN", ui.text, 42, ee -> showTvApiSheet()));
        st.addView(ui.icon(R.drawable.ic_list, "Manage playlists", ui.text, 42, ee -> openPlaylists()));
        st.addView(ui.icon(R.drawable.ic_refresh, "Reload the channels", ui.text, 42, ee -> reloadContent()));
        // chrome is recorded so applyLayout can hide the whole top bar in the wide layout.
        chrome = st;
        content.addView(st, ui.fillW());

        videoBox = new FrameLayout(this);
        videoBox.setBackgroundColor(0xFF000000);
        video = new PlayerView(this);
        video.setUseController(false);
        videoBox.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addPictureLayers(false);
        // A tap on the picture goes to toggleChrome, which flashes the unlock button while touch
        // is locked and otherwise shows or hides the HUD.
        videoBox.setOnClickListener(ee -> toggleChrome());
        // This 16:9 height is only the starting value; applyLayout swaps in a weight-based height
        // when the layout is wide.
        content.addView(videoBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, videoHeight()));

        LinearLayout np = ui.row();
        np.setGravity(Gravity.CENTER_VERTICAL);
        np.setPadding(ui.px(12), ui.px(10), ui.px(8), ui.px(10));
        nowLogo = new ImageView(this);
        nowLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        nowLogo.setBackground(ui.round(ui.surface, 12, ui.line));
        nowLogo.setPadding(ui.px(6), ui.px(6), ui.px(6), ui.px(6));
        np.addView(nowLogo, ui.margins(ui.lp(ui.px(56), ui.px(56)), 0, 0, 12, 0));
        {
            LinearLayout nt = ui.col();
            nowName = ui.ellipsize(ui.text("No channel", 16, ui.text, true), 1);
            nowSub = ui.ellipsize(ui.muted("Live TV", 12), 2);
            nt.addView(nowName, ui.fillW());
            nt.addView(nowSub, ui.fillW());
            np.addView(nt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        np.addView(ui.icon(R.drawable.ic_prev, "Previous channel", ui.text, 40, ee -> playRelative(-1)));
        favBtn = ui.icon(R.drawable.ic_star, "Favorite", ui.muted, 40, ee -> toggleFavorite());
        np.addView(favBtn);
        np.addView(ui.icon(R.drawable.ic_next, "Next channel", ui.text, 40, ee -> playRelative(1)));
        np.addView(ui.icon(R.drawable.ic_fullscreen, "Full screen", ui.text, 40, ee -> showFullscreen()));
        content.addView(np, ui.fillW());
        // nowStrip is the anchor applyLayout uses to put tools and list back in place.
        nowStrip = np;

        tools = ui.col();
        tools.setPadding(ui.px(12), 0, ui.px(12), ui.px(4));
        tools.addView(buildBanners(false), ui.fillW());
        tools.addView(buildSearchBar(false), ui.fillW());
        chips = ui.row();
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.addView(chips);
        tools.addView(chipScroll, ui.margins(ui.fillW(), 0, 8, 0, 0));
        listInfo = ui.muted("", 12);
        tools.addView(listInfo, ui.margins(ui.fillW(), 0, 6, 0, 2));
        content.addView(tools, ui.fillW());

        // Row animations are switched off, because refilter redraws the whole list through
        // notifyDataSetChanged.
        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        watchScrollSpeed(list);
        list.setItemAnimator(null);
        list.setClipToPadding(false);
        list.setPadding(ui.px(12), ui.px(2), ui.px(12), ui.px(12));
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // MiniPlayerBar.build may return null; miniBar then stays null and applyLayout checks for
        // that.
        MiniPlayerBar miniPlayer = new MiniPlayerBar(this);
        View miniView = miniPlayer.build();
        if (miniView != null) {
            content.addView(miniView, miniPlayer.linearLp());
        }
        miniBar = miniView;
        showIdle();
        return content;
    }

    /**
     * The banner row starts hidden; paintBanners fills it and shows it only when the catalog has
     * banners.
     */
    private View buildBanners(boolean light) {
        banners = ui.row();
        bannerRow = new HorizontalScrollView(this);
        bannerRow.setHorizontalScrollBarEnabled(false);
        bannerRow.addView(banners);
        bannerRow.setVisibility(View.GONE);
        bannerRow.setPadding(0, ui.px(4), 0, ui.px(6));
        return bannerRow;
    }

    /**
     * Builds the overlay controls: gradient scrims at top and bottom, a title row with LIVE and
     * quality pills, a centre transport row, and a bottom block with time, progress and utility
     * buttons. The parameter only picks TV sizes and leaves out touch-only buttons (remote guide,
     * touch lock, full screen). The HUD starts hidden; showHud shows it.
     */
    private FrameLayout buildHud(boolean lean) {
        FrameLayout hud = new FrameLayout(this);
        hud.setVisibility(View.GONE);
        View top = new View(this);
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xCC000000, 0x00000000}));
        hud.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(lean ? 160 : 90), Gravity.TOP));
        View bot = new View(this);
        bot.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xE6000000, 0x00000000}));
        hud.addView(bot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(lean ? 200 : 110), Gravity.BOTTOM));

        LinearLayout tp = ui.row();
        tp.setGravity(Gravity.CENTER_VERTICAL);
        tp.setPadding(ui.px(lean ? 28 : 6), ui.px(lean ? 20 : 4), ui.px(lean ? 28 : 10), 0);
        tp.addView(hudIcon(R.drawable.ic_back, "Back", lean ? 48 : 40, ee -> finishWithTransition()));
        {
            LinearLayout ht = ui.col();
            hudTitle = ui.ellipsize(ui.text("Live TV", lean ? 26 : 16, 0xFFFFFFFF, true), 1);
            hudSub = ui.ellipsize(ui.text("", lean ? 15 : 12, 0xCCFFFFFF, false), 1);
            ht.addView(hudTitle, ui.fillW());
            ht.addView(hudSub, ui.fillW());
            tp.addView(ht, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), lean ? 14 : 6, 0, 8, 0));
        }
        hudLive = pill("LIVE", 0xFFE50914, 0xFFFFFFFF);
        tp.addView(hudLive, ui.margins(ui.wrap(), 0, 0, 6, 0));
        hudQuality = pill("HD", 0, 0xFFFFFFFF);
        hudQuality.setVisibility(View.GONE);
        tp.addView(hudQuality, ui.margins(ui.wrap(), 0, 0, 8, 0));
        if (!lean) {
            tp.addView(hudIcon(R.drawable.ic_remote, "Remote buttons guide", 38, ee -> showRemoteGuideDialog()));
        }
        hud.addView(tp, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout transport = ui.row();
        transport.setGravity(Gravity.CENTER);
        int side = lean ? 56 : 40;
        transport.addView(hudIcon(R.drawable.ic_prev, "Previous channel", side, ee -> playRelative(-1)),
                ui.margins(ui.wrap(), 0, 0, lean ? 18 : 8, 0));
        transport.addView(hudIcon(R.drawable.ic_back10, "Back 10 seconds", side, ee -> nudgeSeek(-10000L)),
                ui.margins(ui.wrap(), 0, 0, lean ? 22 : 10, 0));
        // The play/pause button is larger than the other transport buttons and gets a round,
        // white-ringed background.
        ppBtn = hudIcon(R.drawable.ic_pause, "Pause", lean ? 84 : 58, ee -> togglePlayPause());
        GradientDrawable ppBg = ui.round(0x33000000, 999, 0);
        ppBg.setStroke(ui.px(2), 0xFFFFFFFF);
        ppBtn.setBackground(ui.ripple(ppBg, true));
        ppBtn.setOnLongClickListener(new LongClickDispatcher(this, 2));
        transport.addView(ppBtn);
        transport.addView(hudIcon(R.drawable.ic_fwd10, "Ahead 10 seconds", side, ee -> nudgeSeek(10000L)),
                ui.margins(ui.wrap(), lean ? 22 : 10, 0, 0, 0));
        transport.addView(hudIcon(R.drawable.ic_next, "Next channel", side, ee -> playRelative(1)),
                ui.margins(ui.wrap(), lean ? 18 : 8, 0, 0, 0));
        hud.addView(transport, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout bp = ui.col();
        bp.setPadding(ui.px(lean ? 28 : 10), 0, ui.px(lean ? 28 : 10), ui.px(lean ? 18 : 2));
        LinearLayout timeRow = ui.row();
        timeRow.setGravity(Gravity.CENTER_VERTICAL);
        hudStart = ui.text("", lean ? 15 : 11.5f, 0xFFFFFFFF, true);
        hudEnd = ui.text("", lean ? 15 : 11.5f, 0xFFFFFFFF, true);
        hudProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress runs from 0 to 1000, so paintProgress can give a per-mille value, e.g. 250 at a
        // quarter of a programme.
        hudProgress.setMax(1000);
        hudProgress.setProgressTintList(ColorStateList.valueOf(0xFFE50914));
        hudProgress.setProgressBackgroundTintList(ColorStateList.valueOf(0x66FFFFFF));
        timeRow.addView(hudStart, ui.margins(ui.wrap(), 0, 0, 10, 0));
        timeRow.addView(hudProgress, new LinearLayout.LayoutParams(0, ui.px(lean ? 6 : 4), 1f));
        timeRow.addView(hudEnd, ui.margins(ui.wrap(), 10, 0, 0, 0));
        bp.addView(timeRow, ui.fillW());
        LinearLayout controlRow = ui.row();
        controlRow.setGravity(Gravity.CENTER_VERTICAL);
        int icon = lean ? 46 : 36;
        muteBtn = hudIcon(R.drawable.ic_volume, "Mute", icon, ee -> toggleMute());
        controlRow.addView(muteBtn);
        volBar = new SeekBar(this);
        volBar.setMax(100);
        volBar.setProgress(100);
        volBar.setProgressTintList(ColorStateList.valueOf(0xFFE50914));
        volBar.setThumbTintList(ColorStateList.valueOf(0xFFE50914));
        volBar.setFocusable(lean);
        volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }

            @Override
            public void onProgressChanged(SeekBar s, int value, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                setVolume(TvActivity.this, value / 100f);
                setMuted(TvActivity.this, value == 0);
                runApplyVolume(TvActivity.this);
                runArmHudHide(TvActivity.this);
            }
        });
        controlRow.addView(volBar, new LinearLayout.LayoutParams(ui.px(lean ? 150 : 90), ViewGroup.LayoutParams.WRAP_CONTENT));
        controlRow.addView(hudButton(R.drawable.ic_list, "Channels", icon, ee -> showChannelList()));
        controlRow.addView(hudButton(R.drawable.ic_eqbars, "Audio & Subtitles", icon, ee -> openEqPanel()));
        hudSchedule = hudButton(R.drawable.ic_history, "Schedule", icon, ee -> openSchedule());
        controlRow.addView(hudSchedule);
        // hudButton puts the label at child index 1, so that TextView becomes fitLabel and
        // applyFit can rename it.
        View fitButton = hudButton(R.drawable.ic_fit, FIT_NAMES[fit], icon, ee -> openFitPanel());
        fitLabel = (TextView) ((ViewGroup) fitButton).getChildAt(1);
        controlRow.addView(fitButton);
        {
            // Weighted spacer pushes the star + trailing utility buttons to the far right end.
            View stretch = new View(this);
            controlRow.addView(stretch, new LinearLayout.LayoutParams(0, 1, 1f));
        }
        favBtnHud = hudIcon(R.drawable.ic_star, "Favorite", icon, ee -> toggleFavorite());
        controlRow.addView(favBtnHud);
        if (!lean) {
            controlRow.addView(hudIcon(R.drawable.ic_grip, "Lock the screen (touch)", icon, ee -> engageTouchLock()));
        }
        controlRow.addView(hudIcon(R.drawable.ic_gear, "Playback settings", icon, ee -> showPlaybackSettings()));
        if (!lean) {
            controlRow.addView(hudIcon(R.drawable.ic_fullscreen, "Full screen", icon, ee -> showFullscreen()));
        }
        bp.addView(controlRow, ui.margins(ui.fillW(), 0, lean ? 8 : 0, 0, 0));
        hud.addView(bp, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return hud;
    }

    /**
     * TV layout: the video fills the screen, the top chrome overlays the picture as a gradient
     * bar, and a bottom bar carries the now-playing row, search, chips, a count line and a
     * horizontal row of tiles. videoBox is focusable so the D-pad can rest on the picture, and a
     * click there opens the HUD with focus on play. sidePanel and miniBar are set to null, so
     * applyLayout does nothing in this mode.
     */
    private View buildLean() {
        content = ui.col();
        content.setBackgroundColor(0xFF000000);

        videoBox = new FrameLayout(this);
        videoBox.setBackgroundColor(0xFF000000);
        videoBox.setFocusable(true);
        videoBox.setOnClickListener(ee -> showHud(true, true));
        video = new PlayerView(this);
        video.setUseController(false);
        // The PlayerView does not take focus, so D-pad focus always lands on videoBox, whose keys
        // handleKey reads.
        video.setFocusable(false);
        videoBox.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addPictureLayers(true);

        LinearLayout np = ui.row();
        np.setGravity(Gravity.CENTER_VERTICAL);
        np.setPadding(ui.px(24), ui.px(14), ui.px(20), ui.px(14));
        np.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xE6000000, 0x00000000}));
        {
            LinearLayout nt = ui.col();
            nt.addView(ui.text("Live TV", 20, 0xFFFFFFFF, true));
            titleSub = ui.ellipsize(ui.muted("", 13), 1);
            titleSub.setTextColor(0xCCFFFFFF);
            nt.addView(titleSub, ui.fillW());
            np.addView(nt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // The button calls showSidePanel, which only toggles the menu panel through toggleMenu.
        menuBtn = leanBtn("Menu", R.drawable.ic_menu, ee -> showSidePanel());
        menuBtn.setContentDescription("Menu: channels, search, settings");
        np.addView(menuBtn, ui.margins(ui.wrap(), 0, 0, 10, 0));
        guideBtn = ui.icon(R.drawable.ic_remote, "Remote buttons guide", 0xFFFFFFFF, 48, ee -> showRemoteGuideDialog());
        guideBtn.setBackground(ui.ripple(ui.round(0x66000000, 999, 0x55FFFFFF), true));
        guideBtn.setFocusable(true);
        np.addView(guideBtn, ui.lp(ui.px(48), ui.px(48)));
        chrome = np;
        videoBox.addView(np, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        content.addView(videoBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        bottomBar = ui.col();
        bottomBar.setBackgroundColor(0xEE0B0D14);
        bottomBar.setPadding(ui.px(16), ui.px(10), ui.px(16), ui.px(14));
        LinearLayout nowRow = ui.row();
        nowRow.setGravity(Gravity.CENTER_VERTICAL);
        nowLogo = new ImageView(this);
        nowLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        nowLogo.setBackground(ui.round(0xFF161B2E, 10, 0xFF2A3150));
        nowLogo.setPadding(ui.px(4), ui.px(4), ui.px(4), ui.px(4));
        nowRow.addView(nowLogo, ui.margins(ui.lp(ui.px(48), ui.px(48)), 0, 0, 12, 0));
        {
            LinearLayout nt = ui.col();
            nowName = ui.ellipsize(ui.text("No channel", 17, 0xFFFFFFFF, true), 1);
            nowSub = ui.ellipsize(ui.muted("Live TV", 12), 1);
            nowSub.setTextColor(0xAABBCCDD);
            nt.addView(nowName, ui.fillW());
            nt.addView(nowSub, ui.fillW());
            nowRow.addView(nt, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        // The schedule button starts hidden; paintScheduleButtons shows it once the playing
        // channel has a guide id.
        nowSchedule = ui.icon(R.drawable.ic_history, "Today's schedule", 0xFFFFFFFF, 44, ee -> openSchedule());
        nowSchedule.setFocusable(true);
        nowSchedule.setVisibility(View.GONE);
        nowRow.addView(nowSchedule);
        favBtn = ui.icon(R.drawable.ic_star, "Favorite", ui.muted, 44, ee -> toggleFavorite());
        favBtn.setFocusable(true);
        nowRow.addView(favBtn);
        bottomBar.addView(nowRow, ui.fillW());
        nowStrip = nowRow;

        tools = ui.col();
        tools.addView(buildBanners(true), ui.fillW());
        tools.addView(buildSearchBar(true), ui.margins(ui.fillW(), 0, 6, 0, 2));
        bottomBar.addView(tools, ui.fillW());
        chips = ui.row();
        HorizontalScrollView chipScroll = new HorizontalScrollView(this);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.setPadding(0, ui.px(6), 0, ui.px(4));
        chipScroll.addView(chips);
        bottomBar.addView(chipScroll, ui.fillW());
        listInfo = ui.muted("", 12);
        listInfo.setTextColor(0x99FFFFFF);
        bottomBar.addView(listInfo, ui.margins(ui.fillW(), 0, 2, 0, 4));
        list = new RecyclerView(this);
        // Lean tiles scroll sideways; stripKey handles left and right at the row's ends.
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        watchScrollSpeed(list);
        list.setItemAnimator(null);
        list.setClipToPadding(false);
        list.setPadding(ui.px(4), ui.px(4), ui.px(4), ui.px(4));
        list.setFocusable(true);
        // With FOCUS_AFTER_DESCENDANTS the tiles take focus first; the list itself takes it only
        // when no tile can.
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        bottomBar.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(118)));
        content.addView(bottomBar, ui.fillW());

        sidePanel = null;
        miniBar = null;
        showIdle();
        return content;
    }
    /**
     * skipsInRow counts automatic skips since the last channel that reached READY, and fail()
     * stops skipping at 8. streamAt is the index of the backup link being tried for playing.
     */
    private ImageButton clearSearchBtn;
    private Set<String> favs;
    private boolean fullscreen;
    private Set<String> hiddenChannels;
    private FrameLayout panelHost;
    private EditText search;
    private int skipsInRow;
    private int streamAt;
    private String languageFilter = "";
    /**
     * Posted 20 s after each stream starts or resumes and cancelled when the player reaches READY
     * or fail() runs.
     */
    private final Runnable timeout = new TvActivityRunnable(this, 9);

    /**
     * The tall form is the lean variant, with light-on-dark colours and a taller field. Every edit
     * refreshes the clear button, cancels the pending apply and posts it again 250 ms later, so
     * fast typing leads to one refilter after the last key.
     */
    private View buildSearchBar(boolean tall) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(ui.round(tall ? 0x33FFFFFF : ui.surface, tall ? 14 : 12, tall ? 0x44FFFFFF : ui.line));
        row.setPadding(ui.px(10), ui.px(tall ? 4 : 2), ui.px(4), ui.px(tall ? 4 : 2));
        ImageView mag = new ImageView(this);
        mag.setImageResource(R.drawable.ic_search);
        mag.setColorFilter(tall ? 0xCCFFFFFF : ui.muted);
        row.addView(mag, Ui.lp(ui.px(20), ui.px(20)));
        search = new EditText(this);
        search.setHint(tall ? "Search channels, countries…" : "Search channels, categories, countries");
        search.setHintTextColor(tall ? 0x99FFFFFF : ui.muted);
        search.setTextColor(tall ? 0xFFFFFFFF : ui.text);
        search.setBackground(null);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setFocusable(true);
        search.setFocusableInTouchMode(true);
        if (tall) search.setMinHeight(ui.px(44));
        TvActivityRunnable apply = new TvActivityRunnable(this, 3);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                TvActivity.runPaintClearSearch(TvActivity.this);
                h.removeCallbacks(apply);
                h.postDelayed(apply, 250);
            }
        });
        search.setOnEditorActionListener(new EditorActionHandler(this, apply, 1));
        row.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        clearSearchBtn = ui.icon(R.drawable.ic_x, "Clear search",
                tall ? 0xCCFFFFFF : ui.muted, tall ? 44 : 36, new TvActivityClickListener(this, 26));
        clearSearchBtn.setFocusable(true);
        clearSearchBtn.setVisibility(View.GONE);
        row.addView(clearSearchBtn);
        View mic = ui.icon(R.drawable.ic_mic, "Search by voice",
                tall ? 0xCCFFFFFF : ui.muted, tall ? 44 : 36,
                new TvClickListener2(this, 1));
        mic.setFocusable(true);
        row.addView(mic);
        return row;
    }

    /**
     * An empty side panel with a header and a close button; applyLayout moves tools and list into
     * it and sets its visibility. It is clickable so touches on it do not reach the list or video
     * underneath.
     */
    private View buildSidePanel() {
        sidePanel = ui.col();
        sidePanel.setBackgroundColor(Ui.alpha(ui.bg, 0.96f));
        sidePanel.setElevation(ui.px(12));
        sidePanel.setClickable(true);

        LinearLayout header = ui.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(ui.px(14), ui.px(8), ui.px(6), ui.px(4));
        LayoutHelpers.addWeightedView(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1,
                header, ui.text("Channels", 16, ui.text, true));
        header.addView(ui.icon(R.drawable.ic_x, "Hide channels", ui.muted, 40, new TvActivityClickListener(this, 11)));
        sidePanel.addView(header, Ui.fillW());
        sidePanel.setVisibility(View.GONE);
        return sidePanel;
    }

    /** True when moving focus up lands in the bottom bar, the chrome or the guide button. */
    private boolean canMoveUp() {
        View focused = getCurrentFocus();
        if (focused == null) return false;
        View above = focused.focusSearch(View.FOCUS_UP);
        if (above != null && above != focused && above.isShown()) {
            return isInside(above, bottomBar) || isInside(above, chrome) || above == guideBtn;
        }
        return false;
    }

    /**
     * Fixed keys get a symbol and a label; any other id is a group name and is shown as it is.
     */
    private String catName(String id) {
        switch (id) {
            case "broken":
                return "⚠ Not working";
            case "locked":
                return "🔒 Locked";
            case "recent":
                return "⏲ Recent";
            case "featured":
                return "★ Featured";
            case "all":
                return "All";
            case "fav":
                return "♥ Favorites";
            default:
                return id;
        }
    }

    /**
     * Labels and actions are built as two parallel lists, so the dialog item at position `which`
     * runs the action at the same index. "Programme guide" appears only with an epg id and "Try it
     * again" only for a broken channel, so positions shift from channel to channel.
     */
    private void channelOptions(final IptvStore.Channel c) {
        boolean fav = favs.contains(c.key());
        ArrayList<String> label = new ArrayList<>();
        ArrayList run = new ArrayList<>();
        label.add("▶  Play");
        run.add(new GuideFetchTask(this, c, 2));
        label.add(fav ? "♥  Remove from favorites" : "♥  Add to favorites");
        run.add(new GuideFetchTask(this, c, 3));
        if (c.epg != null) {
            label.add("📅  Programme guide");
            run.add(new GuideFetchTask(this, c, 4));
        }
        label.add("🚫  Hide this channel");
        run.add(new GuideFetchTask(this, c, 5));
        if (isBroken(c)) {
            label.add("↺  Try it again");
            run.add(new GuideFetchTask(this, c, 6));
        }

        // A summary under the name, e.g. "News · France · fr · 3 links", with the stored error on
        // a new line for a broken channel.
        String info = c.group
                + (country(c).isEmpty() ? "" : " · " + country(c))
                + (c.language == null ? "" : " · " + c.language)
                + (c.streams.size() > 1 ? " · " + c.streams.size() + " links" : "")
                + (isBroken(c) && c.err != null ? "\nNot working: " + c.err : "");
        openDialog = new SwDialog(this)
                .setTitle(c.name)
                .setMessage(null)
                .setItems(label.toArray(new String[0]), new DialogDispatcher(run, 8))
                .setNegativeButton("Close", null)
                .create();
        // The title is set again after create() so the name and the summary line both appear in
        // the title, since the message was set to null.
        openDialog.setTitle(c.name + "\n" + info);
        openDialog.show();
    }

    /**
     * In lean mode an unselected chip gets white text and a translucent fill, to read on the dark
     * bottom bar.
     */
    private TextView chip(String label, boolean on, View.OnClickListener onClick) {
        TextView c = ui.chip(label, on, onClick);
        c.setFocusable(true);
        c.setMinHeight(ui.px(lean ? 40 : 32));
        if (lean && !on) {
            c.setTextColor(0xFFFFFFFF);
            c.setBackground(ui.ripple(ui.round(0x22FFFFFF, 999, 0x33FFFFFF), true));
        }
        return c;
    }

    /**
     * A full-width choice row: label, optional grey description, a spacer, then a mark at the end.
     * The row carries its own layout params with a 4-unit bottom gap, so callers add it without
     * params.
     */
    private View choice(String label, String desc, boolean on, View.OnClickListener onClick) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.px(12), ui.px(10), ui.px(10), ui.px(10));
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackground(ui.ripple(ui.round(on ? 0x22FFFFFF : 0x0FFFFFFF, 10, 0), true));
        row.setOnClickListener(onClick);
        row.addView(ui.text(label, lean ? 15 : 14, 0xFFFFFFFF, on));
        if (desc != null) {
            row.addView(ui.text("  " + desc, lean ? 12.5f : 11.5f, 0x99FFFFFF, false));
        }
        row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        ImageView mark = new ImageView(this);
        mark.setImageResource(on ? R.drawable.ic_check : R.drawable.ic_x);
        mark.setColorFilter(on ? 0xFFE50914 : 0x00000000);
        row.addView(mark, Ui.lp(ui.px(20), ui.px(20)));
        LinearLayout.LayoutParams lp = Ui.fillW();
        lp.bottomMargin = ui.px(4);
        row.setLayoutParams(lp);
        return row;
    }

    /**
     * Clears the query first so the list refills at once, then empties the box and focuses it for
     * new typing.
     */
    private void clearSearch() {
        applySearch("", true);
        if (search != null) {
            search.setText("");
            search.requestFocus();
        }
        paintClearSearch();
    }

    /**
     * Formats milliseconds for the HUD: 3725000 ms gives "1:02:05", and 65000 ms gives "1:05".
     */
    private static String clock(long ms) {
        long s = ms / 1000;
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** Country of a channel, with the stored code mapped to a name when one is known. */
    private String country(IptvStore.Channel c) {
        if (c.country == null || c.country.isEmpty()) return "";
        String name = Catalog.meta().countryNames.get(c.country);
        return name != null ? name : c.country;
    }

    /** Languages of the channels that pass the current filters, with channel counts. */
    private List<Catalog.Item> countryLanguages() {
        Map<String, Integer> present = new HashMap<>();
        Set<String> offCo = TvPrefs.off(this, "country");
        Set<String> offCat = TvPrefs.off(this, "category");
        Set<String> offLang = TvPrefs.off(this, "language");
        for (IptvStore.Channel c : all) {
            if (isBroken(c) || isLocked(c) || userHides(c, offCo, offCat, offLang)) {
                continue;
            }
            if (!countryFilter.isEmpty()
                    && !countryFilter.equals(c.country)) {
                continue;
            }
            String code = c.language == null ? "" : c.language.split(",")[0].trim();
            if (code.isEmpty()) continue;
            present.put(code, present.containsKey(code) ? present.get(code) + 1 : 1);
        }
        Map<String, Catalog.Item> known = new HashMap<>();
        for (Catalog.Item l : Catalog.meta().languages) known.put(l.id, l);
        List<Catalog.Item> result = new ArrayList<>();
        for (Map.Entry<String, Integer> e : present.entrySet()) {
            Catalog.Item k = known.get(e.getKey());
            result.add(new Catalog.Item(e.getKey(),
                    k != null ? k.name : e.getKey(),
                    k != null ? k.flag : "", e.getValue()));
        }
        Collections.sort(result, new ItemComparator(17));
        return result;
    }

    /**
     * Backup links are arrays with the URL at index 0 (startStream also reads a user agent at 1
     * and a referer at 2). streamAt is clamped to the last link; a channel without links falls
     * back to its url.
     */
    private String currentUrl() {
        if (playing == null) return null;
        if (playing.streams.isEmpty()) return playing.url;
        return playing.streams.get(Math.min(streamAt, playing.streams.size() - 1))[0];
    }

    /**
     * setFit also shows the new mode on the OSD.
     */
    private void cycleFit() {
        setFit((fit + 1) % FIT_MODES.length);
    }

    /**
     * A view can have only one parent, so it is removed from the current one before being added
     * elsewhere; a view without a parent is left alone.
     */
    private static void detach(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    /** A bold key label with a small caption below it. */
    private View diagramKey(String label, String action) {
        LinearLayout col = ui.col();
        col.setGravity(Gravity.CENTER);
        TextView pill = ui.text(label, 14, ui.text, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(ui.px(8), ui.px(6), ui.px(8), ui.px(6));
        col.addView(pill);
        TextView cap = ui.muted(action, 9);
        cap.setGravity(Gravity.CENTER);
        col.addView(cap);
        return col;
    }

    /** Clears the chosen language when none of the listed languages matches it. */
    private void dropForeignLanguage() {
        if (languageFilter.isEmpty()) return;
        for (Catalog.Item l : countryLanguages()) {
            if (l.id.equals(languageFilter)) return;
        }
        languageFilter = "";
    }

    /** A stream failed: try the next backup link, else mark the channel broken and maybe skip on. */
    private void fail(String reason) {
        if (playing == null) return;
        h.removeCallbacks(timeout);
        // Example: a channel with 3 links failing on link 1 moves to link 2 and shows "Trying a
        // backup link (2 of 3)", then 3; only after the last link does the channel count as
        // failed.
        if (streamAt + 1 < playing.streams.size()) {
            streamAt++;
            osd("Trying a backup link (" + (streamAt + 1) + " of " + playing.streams.size() + ")");
            startStream();
            return;
        }
        player.stop();
        setLoading(false);
        bigLogo.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        IptvStore.Channel failed = playing;
        Catalog.report(this, failed, currentUrl(), false, reason);
        broken.add(failed.url);
        IptvStore.mark(this, "tv.broken", failed.url, true);
        setNotify(failed, true);
        // Auto-skip defaults to on. For the server catalog the catalog must allow it as well;
        // other playlists need only the viewer's setting.
        if (TvPrefs.flag(this, "autoSkip", true)
                && (!"catalog:server".equals(IptvStore.current(this)) || Catalog.meta().autoSkip)) {
            if (skipsInRow < 8) {
                skipsInRow++;
                status.setText(sorry(failed) + "\nNext channel…");
                // The next channel is picked before refilter, because refilter drops the
                // now-broken channel from shown and its index would be gone.
                int at = shown.indexOf(failed);
                IptvStore.Channel next = null;
                for (int i = 1; i < shown.size() && next == null; i++) {
                    // Scans forward with wrap from the failed position. For shown [A, B, C] with B
                    // failed, C is tried first, then A. If the failed channel is not in shown, the
                    // scan starts at index 1.
                    IptvStore.Channel candidate = shown.get((Math.max(at, 0) + i) % shown.size());
                    if (!isBroken(candidate)) {
                        next = candidate;
                    }
                }
                refilter();
                paintChips();
                // The failed and the chosen next channel are posted together to run 1.5 s later,
                // so the sorry message is readable before the channel changes.
                h.postDelayed(new ArgRunnableDispatch(this, failed, next, 8), 1500);
                return;
            }
        }
        // After 8 skips in a row the message points at the connection rather than at one channel.
        status.setText(skipsInRow >= 8 ? "Several channels in a row didn't play: please check the connection."
                : sorry(failed));
        refilter();
        paintChips();
    }

    /**
     * Shows a guide dialog full size, at w × h, and keeps the screen on while it is up. It becomes
     * openDialog so Back dismisses it; the dismiss listener gets the after runnable, and
     * focusTarget takes focus once shown.
     */
    private void finishGuide(Dialog d, View content, int w, int h, Runnable after,
                             View focusTarget) {
        d.setContentView(content);
        openDialog = d;
        d.setOnDismissListener(new DismissRouter(this, d, after, 2));
        d.show();
        Window win = d.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(ui.bg));
            win.setLayout(w, h);
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        focusTarget.requestFocus();
    }

    /**
     * Depth-first, in child order: the view itself counts if it is focusable and visible,
     * otherwise its children are searched in turn. Returns null when nothing qualifies.
     */
    private View firstFocusable(View v) {
        if (v.isFocusable() && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = firstFocusable(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Shows the unlock button and posts a follow-up step 2.5 s later.
     */
    private void flashUnlock() {
        if (unlockBtn == null) return;
        unlockBtn.setVisibility(View.VISIBLE);
        h.postDelayed(new TvActivityRunnable(this, 0), 2500);
    }

    /**
     * Makes the search box reachable before focusing it. Lean mode shows the chrome without moving
     * focus to the list; the wide touch layout reopens the side panel. The caret goes to the end
     * and the soft keyboard is asked for.
     */
    private void focusSearch() {
        if (lean) {
            setLeanChrome(true, false);
        } else if (wide() && !panelOpen) {
            panelOpen = true;
            applyLayout();
        }
        if (search == null) return;
        search.requestFocus();
        search.setSelection(search.getText().length());
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        armAutoHide();
    }

    /**
     * A tile that is not laid out has no holder yet, so the list scrolls there and a second
     * attempt is posted for after layout.
     */
    private void focusTile(int position) {
        RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(position);
        if (vh != null) {
            vh.itemView.requestFocus();
            return;
        }
        list.scrollToPosition(position);
        list.post(new TvActivityRunnable2(this, position, 2));
    }

    /**
     * Standard full-width params with an 8-unit bottom gap, shared by the rows of My TV.
     */
    private LinearLayout.LayoutParams gapBelow() {
        return ui.margins(Ui.fillW(), 0, 0, 0, 8);
    }

    /** Back closes the topmost open layer first, and the activity last. */
    private void goBack() {
        if (openDialog != null && openDialog.isShowing()) {
            openDialog.dismiss();
        } else if (panelHost != null && panelHost.getVisibility() == View.VISIBLE) {
            hidePanel();
        } else if (hudVisible) {
            showHud(false, false);
        } else if (lean) {
            if (topOnly) {
                showTopBar(false);
            } else if (search != null && search.hasFocus()
                    && search.getText().length() > 0) {
                clearSearch();
            } else if (chromeVisible) {
                setLeanChrome(false);
            } else {
                finish();
            }
        } else if (wide() && panelOpen) {
            panelOpen = false;
            hideKeyboard();
            applyLayout();
        } else if (fullscreen) {
            setFullscreen(false);
        } else {
            finish();
        }
    }

    /**
     * Static bridges through which other classes of the app call private members of this activity.
     */
    public static void forwardSettingsChange(final TvActivity a,final Boolean r){a.settingsChanged(r);}
    /**
     * guideLoaded runs fetchGuide, which reads the guide on the calling thread and posts the
     * result to the main thread.
     */
    public static void forwardGuideLoad(final TvActivity a,final IptvStore.Channel c){a.guideLoaded(c);}
    public static boolean isFastScroll(final TvActivity a){return a.fastScroll;}
    public static void forwardTogglePlay(final TvActivity a){a.togglePlay();}
    public static void forwardBuildClick(final TvActivity a,final View v){a.buildClicked(v);}
    public static void forwardSettingsClick(final TvActivity a,final View v){a.settingsClicked(v);}
    public static Set getFavs(final TvActivity a){return a.favs;}
    public static List forwardVisibleForGroups(final TvActivity a){return a.visibleForGroups();}
    public static void forwardChannelOptions(final TvActivity a,final IptvStore.Channel c){a.channelOptionChosen(c);}
    public static void forwardMyTvClick(final TvActivity a,final Dialog d,final View v){a.myTvClicked(d,v);}
    public static void forwardMenuItemClick(final TvActivity a,final View v){a.menuItemClicked(v);}
    public static int getFit(final TvActivity a){return a.fit;}
    public static String[] getFitNames(){return FIT_NAMES;}
    public static void forwardSettingsChannelClick(final TvActivity a,final IptvStore.Channel c,final View v){a.settingsChannelClicked(c,v);}
    public static void forwardAudioPanelClick(final TvActivity a,final Tracks.Group g,final int i,final String l,final View v){a.audioPanelClicked(g,i,l,v);}
    public static boolean isFullscreen(final TvActivity a){return a.fullscreen;}
    public static void forwardHudClick(final TvActivity a,final View v){a.hudClicked(v);}
    public static void forwardMenuHeaderClick(final TvActivity a,final View v){a.menuHeaderClicked(v);}
    public static void forwardBuildFirstClick(final TvActivity a,final View v){a.buildFirstClick(v);}
    public static Handler getHandler(final TvActivity a){return a.h;}
    public static void forwardHudControlClick(final TvActivity a,final View v){a.hudControlClicked(v);}
    public static void forwardGuideNowNext(final TvActivity a,final IptvStore.Channel c,final JSONArray nn){a.guideNowNextLoaded(c,nn);}
    public static boolean forwardSearchEditorAction(final TvActivity a,final TvActivityRunnable apply,final TextView v,final int id,final KeyEvent e){return a.searchEditorAction(apply,v,id,e);}
    public static Set getHiddenChannels(final TvActivity a){return a.hiddenChannels;}
  /**
   * Three worker threads for channel loads and guide and schedule reads; onDestroy shuts them down
   * and interrupts running work.
   */
  private final java.util.concurrent.ExecutorService io =
      java.util.concurrent.Executors.newFixedThreadPool(3);
  /**
   * previous is the channel switched away from, for the Last key. readyAt is when the current tune
   * first played (0 while not counting). digits holds the typed channel number. nowNext holds
   * guide entries for playing and is reset on every play().
   */
  private IptvStore.Channel previous;
  private long readyAt;
  private final StringBuilder digits = new StringBuilder();
  private JSONArray nowNext = new JSONArray();
  /**
   * While true, a tap on the picture only flashes the unlock button and the HUD stays hidden.
   */
  private boolean touchLocked;

  /**
   * Posted by onGuideLoaded to fetch the guide again; loadGuide cancels it so only the current
   * channel refreshes.
   */
  private final Runnable guideAgain = this::reloadGuide;

  /**
   * A result for a channel that is no longer playing is dropped. Times in the guide are in
   * seconds. If the programme ends in 10 min the delay is 600000 − 0 + 5000 = 605000 ms; with no
   * programme it is 15 min.
   */
  private void onGuideLoaded(IptvStore.Channel channel, JSONArray nowNext) {
    if (playing != channel) {
      return;
    }
    this.nowNext = nowNext;
    paintNowSub();
    if (hudVisible) {
      paintHud();
    }
    // Refresh a little after the current programme ends, but never sooner than a minute.
    JSONObject now = programme(0);
    long delay = now != null ? now.optLong("stop") * 1000L - System.currentTimeMillis() + 5000L : 900000L;
    h.postDelayed(guideAgain, Math.max(60000L, delay));
  }

  /**
   * Runs on a logoIo thread. The tag is checked before downloading, so a row rebound during the
   * queue wait costs no network.
   */
  private void loadLogoInBackground(Object tag, ImageView view, String url, int size, OnBitmap onBitmap, Runnable fallback) {
    // The row may have been recycled before this task ran.
    if (!tag.equals(view.getTag(R.id.tv_logo_tag))) {
      return;
    }
    Bitmap thumb = CoverArt.loadThumb(url, size);
    // The bitmap goes back to the main thread, where deliverLogo checks the tag again because the
    // row may have been rebound while downloading.
    h.post(() -> deliverLogo(tag, view, thumb, onBitmap, fallback));
  }

  /**
   * Runs on the main thread. With the tag still matching, a bitmap goes to onBitmap and a null
   * result runs the fallback; a mismatched tag drops both.
   */
  private static void deliverLogo(Object tag, ImageView view, Bitmap bitmap, OnBitmap onBitmap, Runnable fallback) {
    if (tag.equals(view.getTag(R.id.tv_logo_tag))) {
      if (bitmap != null) {
        onBitmap.got(bitmap);
        return;
      }
      if (fallback != null) {
        fallback.run();
      }
    }
  }

  private static void closeMyTv(Dialog dialog, View view) {
    dialog.dismiss();
  }

  private void onMyTvHome(Dialog dialog, View view) {
    pickHome(dialog);
  }

  /**
   * The key passed as pref, "country" here, is the same key refilter and userHides use to read the
   * switched-off set.
   */
  private void onMyTvCountries(Catalog.Meta meta, Dialog dialog, View view) {
    pickMany("Countries", "Switch off the countries you never watch", "country", meta.countries, dialog);
  }

  private void onMyTvCategories(Catalog.Meta meta, Dialog dialog, View view) {
    pickMany("Categories", "Switch off the kinds of channels you never watch", "category", meta.categories, dialog);
  }

  private void onMyTvLanguages(Catalog.Meta meta, Dialog dialog, View view) {
    pickMany("Languages", "Switch off languages you don't watch", "language", meta.languages, dialog);
  }

  private void onMyTvChannels(Dialog dialog, View view) {
    pickChannels(dialog);
  }

  /**
   * Jumps straight to the favourites category.
   */
  private void onMyTvFavourites(Dialog dialog, View view) {
    dialog.dismiss();
    filter = "fav";
    paintChips();
    refilter();
  }

  private void onMyTvPin(View view) {
    pinSetup();
  }

  /**
   * Resets openDialog only when it still points at this dialog, since a newer dialog may have
   * replaced it.
   */
  private void onMyTvDismissed(Dialog dialog, DialogInterface dialogInterface) {
    if (openDialog == dialog) {
      openDialog = null;
    }
  }

  /**
   * Any OK result resets the category to "all" and reloads. The reload is a forced refresh only
   * when the result names a playlist in "open" that IptvStore.managed reports false for.
   */
  private void onPlaylistsResult(ActivityResult result) {
    if (result.getResultCode() == RESULT_OK) {
      filter = "all";
      Intent data = result.getData();
      load(data != null && data.getStringExtra("open") != null && !IptvStore.managed(this, data.getStringExtra("open")));
    }
  }

  /**
   * The recognizer lists its guesses best first, so the first one becomes the search.
   */
  private void onVoiceResult(ActivityResult result) {
    if (result.getResultCode() == RESULT_OK) {
      Intent data = result.getData();
      if (data != null) {
        ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
        if (results != null && !results.isEmpty()) {
          applySearch(results.get(0));
        }
      }
    }
  }

  private void onPrefsResult(ActivityResult result) {
    readPrefs();
    refilter();
  }

  /**
   * Hides the HUD only while playback is set to run. On TV it also stays while focus is inside it.
   * Otherwise the timer is started again, so a paused or focused HUD is checked again later.
   */
  private void onHudIdle() {
    boolean focused = hud != null && hud.hasFocus();
    if (player != null && player.getPlayWhenReady() && (!lean || !focused)) {
      showHud(false, false);
      return;
    }
    armHudHide();
  }

  /**
   * Hides only while something plays, the viewer is not typing and no panel is open; in any other
   * state it starts the timer again to look later. Lean hides the chrome, or the top bar alone;
   * the wide touch layout closes the side panel.
   */
  private void onAutoHide() {
    boolean typing = search != null && search.hasFocus();
    if (player != null && player.isPlaying() && !typing) {
      if (panelHost == null || panelHost.getVisibility() != View.VISIBLE) {
        if (lean && chromeVisible) {
          setLeanChrome(false);
          return;
        }
        if (lean && topOnly) {
          showTopBar(false);
          return;
        }
        if (!lean && wide() && panelOpen) {
          panelOpen = false;
          hideKeyboard();
          applyLayout();
        }
        return;
      }
    }
    armAutoHide();
  }

  private void onStartTimeout() {
    // The reason text must match the 20 s delay used with the timeout runnable.
    fail("didn't start in 20 s");
  }

  private void reloadGuide() {
    IptvStore.Channel playing = this.playing;
    if (playing != null) {
      loadGuide(playing);
    }
  }

  private void hideOsd() {
    if (osd != null) {
      osd.setVisibility(View.GONE);
    }
  }

  // Tunes to the channel whose number was typed on the remote.
  private void tuneTypedNumber() {
    int number = 0;
    try {
      number = Integer.parseInt(digits.toString());
    } catch (NumberFormatException ignored) {}
    digits.setLength(0);
    if (number >= 1 && number <= shown.size()) {
      play(shown.get(number - 1));
      reveal();
      return;
    }
    osd("No channel " + number + " \u00b7 " + shown.size() + " in this list");
  }

  // Binds the logos that were skipped while the list scrolled fast.
  private void onFastScrollEnd() {
    fastScroll = false;
    if (list != null) {
      for (int i = 0; i < list.getChildCount(); i++) {
        RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
        if (holder instanceof Holder) {
          Holder row = (Holder) holder;
          IptvStore.Channel ch = row.ch;
          if (ch != null && row.waiting) {
            bindLogo(row, ch);
          }
        }
      }
    }
  }

  private void onPanelClose(View view) {
    hidePanel();
  }

  private void onReload() {
    load(false);
  }

  private void onPrefsChanged() {
    readPrefs();
    refilter();
  }

  /**
   * A banner that names a channel id plays the channel with that sid, if loaded. Otherwise its URL
   * opens in whatever app handles a view intent; failure to start one is ignored.
   */
  private void onBannerClick(Catalog.Banner banner, View view) {
    if (banner.channel > 0) {
      for (IptvStore.Channel channel : all) {
        if (channel.sid == banner.channel) {
          play(channel);
          reveal();
          return;
        }
      }
      toast("That channel isn't available right now");
      return;
    }
    String url = banner.url;
    if (url != null && !url.isEmpty()) {
      try {
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(banner.url)));
      } catch (Exception ignored) {}
    }
  }

  /**
   * Choosing the playlist already open does nothing. Switching resets category, country and the
   * home country flag, then loads the new playlist.
   */
  private void onPlaylistChip(String key, View view) {
    if (key.equals(IptvStore.current(this))) {
      return;
    }
    IptvStore.setCurrent(this, key);
    filter = "all";
    countryFilter = "";
    homeApplied = false;
    load(false);
  }

  private void onLanguageChip(View view) {
    pickOne("Language", countryLanguages(), languageFilter, this::onLanguagePicked);
  }

  /**
   * The empty id stands for "All".
   */
  private void onLanguagePicked(String languageFilter) {
    this.languageFilter = languageFilter;
    paintChips();
    refilter();
  }

  private void onMyTvChip(View view) {
    myTv();
  }

  /**
   * The locked chip asks for the PIN and leaves filter unchanged; a correct PIN refills the list
   * through onPinConfirm.
   */
  private void onFilterChip(String filter, View view) {
    if ("locked".equals(filter)) {
      askPin();
      return;
    }
    this.filter = filter;
    paintChips();
    refilter();
  }

  /**
   * Stores the new hidden set, rereads prefs and refilters, then rebuilds My TV so its "off" badge
   * updates.
   */
  private void onChannelsPicked(Dialog dialog, Set hidden) {
    TvPrefs.setHiddenAll(this, hidden);
    readPrefs();
    refilter();
    toast("Saved");
    reopen(dialog);
  }

  /**
   * An empty id changes nothing. The home country is taken out of the switched-off countries,
   * becomes both homeCountry and the country filter, and the language choice is dropped if it has
   * no channels there. Signed-in viewers also get the country saved to their account; that result
   * is not checked.
   */
  private void onHomePicked(Dialog dialog, String homeCountry) {
    if (homeCountry.isEmpty()) {
      return;
    }
    TvPrefs.setHome(this, homeCountry);
    // The home country is never switched off.
    HashSet off = new HashSet<>(TvPrefs.off(this, "country"));
    if (off.remove(homeCountry)) {
      TvPrefs.setOff(this, "country", off);
    }
    this.homeCountry = homeCountry;
    countryFilter = homeCountry;
    filter = "all";
    dropForeignLanguage();
    if (Account.signedIn(this)) {
      try {
        Account.update(this, new JSONObject().put("country", homeCountry), new Account.Done<JSONObject>() {
          @Override
          public void ok(JSONObject object) {}
        });
      } catch (Exception ignored) {}
    }
    paintChips();
    refilter();
    reopen(dialog);
  }

  /**
   * A country or language that was just switched off is also cleared as the current filter;
   * otherwise refilter would keep showing nothing.
   */
  private void onManyPicked(String group, Dialog dialog, Set off) {
    TvPrefs.setOff(this, group, off);
    if (off.contains(countryFilter)) {
      countryFilter = "";
    }
    if (off.contains(languageFilter)) {
      languageFilter = "";
    }
    paintChips();
    refilter();
    toast("Saved");
    reopen(dialog);
  }

  /**
   * The current PIN is required only when one exists. The new PIN is trimmed and must be 4 to 8
   * characters, e.g. "123" is refused and "" removes the lock. After saving, the dialog under the
   * modal, when still showing, is rebuilt so its PIN badge updates.
   */
  private void onPinSave(EditText current, EditText next, Modal modal) {
    if (TvPrefs.hasPin(this) && !TvPrefs.pinMatches(this, current.getText().toString())) {
      toast("The current PIN is wrong");
      return;
    }
    // An empty PIN removes the lock.
    String pin = next.getText().toString().trim();
    if (!pin.isEmpty() && (pin.length() < 4 || pin.length() > 8)) {
      toast("Use 4 to 8 digits");
      return;
    }
    TvPrefs.setPin(this, pin);
    toast(pin.isEmpty() ? "PIN removed" : "PIN saved");
    modal.dismiss();
    Dialog openDialog = this.openDialog;
    if (openDialog != null && openDialog.isShowing() && openDialog != modal.dialog) {
      reopen(openDialog);
    }
  }

  /**
   * Unlike focusTile this does not scroll or retry; a row that is not laid out is skipped.
   */
  private void focusRow(int position) {
    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
    if (holder != null) {
      holder.itemView.requestFocus();
    }
  }

  /**
   * Runs on io and posts the result to the main thread; onScheduleLoaded drops it if the panel has
   * closed.
   */
  private void fetchSchedule(IptvStore.Channel channel) {
    JSONArray array = Catalog.schedule(this, channel.epg);
    h.post(() -> onScheduleLoaded(channel, array));
  }

  private void onScheduleLoaded(IptvStore.Channel channel, JSONArray array) {
    if (panelHost.getVisibility() != View.VISIBLE) {
      return;
    }
    showPanel(channel.name + " \u00b7 Schedule", scheduleBody(array));
  }

  // Sorts quality options from the highest value at index 2 down.
  private static int compareQuality(int[] left, int[] right) {
    return right[2] - left[2];
  }

  /**
   * Track type 2 is C.TRACK_TYPE_VIDEO.
   */
  private static boolean isVideoGroup(TrackGroup group) {
    return group.type == 2;
  }

  private void onSettingsAccount(View view) {
    hidePanel();
    openAccount();
  }

  private void onSettingsReport(IptvStore.Channel channel, View view) {
    sorryDialog(channel);
  }

  /**
   * A null group clears every video override, so the player picks quality by itself; the panel is
   * rebuilt to move the check mark.
   */
  private void onQualityAuto(View view) {
    setOverride(2, null, -1);
    settingsPanel();
    osd("Quality: Auto");
  }

  /**
   * option holds {group index, track index, height}; element 1 is the track inside the group.
   */
  private void onQualityPicked(Tracks.Group group, int[] option, String label, View view) {
    setOverride(2, group, option[1]);
    settingsPanel();
    osd("Quality: " + label);
  }

  private void onSpeedPicked(float speed, View view) {
    player.setPlaybackParameters(new PlaybackParameters(speed));
    settingsPanel();
  }

  private void onFitPicked(int fit, View view) {
    setFit(fit);
    settingsPanel();
  }

  /**
   * These stores leave the running player alone; fail() reads the autoSkip flag on the next
   * failure.
   */
  private void onSettingsAutoSkip(Boolean on) {
    TvPrefs.setFlag(this, "autoSkip", on);
  }

  /**
   * Data saver changes apply to the running player at once.
   */
  private void onSettingsDataSaver(Boolean on) {
    TvPrefs.setFlag(this, "dataSaver", on);
    applyDataSaver();
  }

  private void onSettingsMyTv(View view) {
    hidePanel();
    myTv();
  }

  private void onSettingsSchedule(View view) {
    hidePanel();
    schedule(playing);
  }

  private static void onGuideClose(Dialog dialog, View view) {
    dialog.dismiss();
  }

  private static void onGuideSkip(Dialog dialog, View view) {
    dialog.dismiss();
  }

  private static void onGuideDone(Dialog dialog, View view) {
    dialog.dismiss();
  }

  /**
   * Stops the 45 s code refresh and the code shown on the TV when the guide closes.
   */
  private void onGuideDismissed(Runnable pending, RemoteServer server, RemoteServer.CodeListener listener) {
    h.removeCallbacks(pending);
    server.stopInline(listener);
  }

  private void onIdleLogo(Bitmap bitmap) {
    nowLogo.clearColorFilter();
    nowLogo.setImageBitmap(bitmap);
    bigLogo.setImageBitmap(bitmap);
  }

  /**
   * On TV the channel list is part of the chrome, so it is shown rather than toggled; touch
   * toggles the list.
   */
  private void onMenuList(View view) {
    hidePanel();
    if (lean) {
      if (!chromeVisible) {
        setLeanChrome(true);
      }
      return;
    }
    toggleList();
  }

  private void onMenuSearch(View view) {
    hidePanel();
    focusSearch();
  }

  private void onMenuSettings(View view) {
    settingsPanel();
  }

  private void onMenuMyTv(View view) {
    hidePanel();
    myTv();
  }

  private void onMenuAccount(View view) {
    hidePanel();
    openAccount();
  }

  private void onMenuPlaylists(View view) {
    hidePanel();
    openPlaylists();
  }

  private void onMenuReload(View view) {
    hidePanel();
    load(true);
  }

  private void onMenuGuide(View view) {
    hidePanel();
    showGuide();
  }

  private void onMenuExit(View view) {
    finish();
  }

  private void onMenuVoice(View view) {
    hidePanel();
    startVoiceSearch();
  }

  private void onMenuSchedule(View view) {
    schedule(playing);
  }

  /**
   * The top bar and the HUD never show together, so the bar goes first.
   */
  private void onMenuInfo(View view) {
    hidePanel();
    if (lean) {
      showTopBar(false);
    }
    showHud(true, true);
  }

  /**
   * The menu is rebuilt so its favourite row switches label.
   */
  private void onMenuFavourite(View view) {
    toggleFav(playing);
    showMenu();
  }

  private void onMenuAudio(View view) {
    audioPanel();
  }

  private void onMenuAutoSkip(Boolean on) {
    TvPrefs.setFlag(this, "autoSkip", on);
  }

  private void onMenuDataSaver(Boolean on) {
    TvPrefs.setFlag(this, "dataSaver", on);
    applyDataSaver();
  }

  private void onMenuFit(View view) {
    cycleFit();
    showMenu();
  }

  private void onPanelBack(View view) {
    hidePanel();
  }

  // Focuses the first focusable view of the panel body, else its close button.
  private void focusPanel(View body, ImageButton close) {
    View first = firstFocusable(body);
    if (first != null) {
      first.requestFocus();
      return;
    }
    close.requestFocus();
  }

  /**
   * The broken mark is cleared before play(), so refilter keeps the channel and a READY event
   * later finds nothing to clear.
   */
  private void onRetryChannel(Modal modal, IptvStore.Channel channel) {
    modal.dismiss();
    hidePanel();
    broken.remove(channel.url);
    IptvStore.mark(this, "tv.broken", channel.url, false);
    play(channel);
    reveal();
  }

  /**
   * Flips the notice wish and, if the settings panel is still open, rebuilds it so the row shows
   * the new state.
   */
  private void onNotifyToggle(Modal modal, IptvStore.Channel channel, boolean notifying) {
    modal.dismiss();
    setNotify(channel, !notifying);
    toast(notifying ? "OK, no notice for " + channel.name
        : "We'll let you know when " + channel.name + " is back");
    if (panelHost.getVisibility() == View.VISIBLE) {
      settingsPanel();
    }
  }

  // Fails only if the user hasn't moved on to another channel meanwhile.
  private void onStreamUnsupported(IptvStore.Channel channel) {
    if (playing == channel) {
      fail("unsupported stream");
    }
  }

  /**
   * The new state comes from the stored flag, not from the switch, so the switch always matches
   * what was saved. The follow-up runs after saving.
   */
  private void onSwitchRow(String key, boolean fallback, SwitchCompat toggle, Runnable then, View view) {
    boolean on = !TvPrefs.flag(this, key, fallback);
    TvPrefs.setFlag(this, key, on);
    toggle.setChecked(on);
    if (then != null) {
      then.run();
    }
  }

  /**
   * The one-element array is shared with the row's listener, so both see the flipped state.
   */
  private void onToggleRow(boolean[] state, TextView label, Consumer consumer, View view) {
    boolean was = state[0];
    state[0] = !was;
    label.setText(!was ? "ON" : "OFF");
    label.setBackground(ui.round(state[0] ? -1767148 : 1157627903, 999.0F, 0));
    consumer.accept(state[0]);
  }

  /**
   * Saves the default and applies it to the current channel at once: zoom picks index 1, otherwise
   * 0.
   */
  private void onZoomDefault(Boolean zoom) {
    TvPrefs.setFlag(this, "zoomDefault", zoom);
    applyFit(zoom.booleanValue() ? 1 : 0);
    osd(zoom.booleanValue() ? "Every channel fills the screen" : "Every channel shows the whole picture");
  }

  /**
   * Plays the channel that was switched away from; play() then sets previous to the channel just
   * left, so pressing again swaps back.
   */
  private void lastChannel() {
    IptvStore.Channel previous = this.previous;
    if (previous == null) {
      osd("No last channel yet");
      return;
    }
    play(previous);
    reveal();
  }

  private TextView leanBtn(String text, int icon, View.OnClickListener listener) {
    TextView view = ui.button(text, icon, 2, listener);
    view.setTextColor(-1);
    view.setMinHeight(ui.px(48.0F));
    view.setFocusable(true);
    return view;
  }

  /**
   * The header shows the playlist name. The count line says "Opening…" for a cached playlist read
   * without refresh, and "Loading channels…" otherwise. The big loader shows only when nothing
   * plays, so it never covers a running stream. The load runs on io and reports back on the main
   * thread.
   */
  private void load(boolean refresh) {
    String key = IptvStore.current(this);
    titleSub.setText(IptvStore.name(this, key));
    listInfo.setText(!refresh && IptvStore.cached(this, key) ? "Opening\u2026" : "Loading channels\u2026");
    if (playing == null) {
      setLoading(true);
    }
    io.execute(() -> loadInBackground(key, refresh));
  }

  /**
   * Refreshes the schedule buttons and cancels any pending refresh from the previous channel. A
   * channel without an epg id only gets its sub line painted from group and country.
   */
  private void loadGuide(IptvStore.Channel channel) {
    paintScheduleButtons();
    h.removeCallbacks(guideAgain);
    String epg = channel.epg;
    if (epg != null && !epg.isEmpty()) {
      io.execute(() -> fetchGuide(channel));
      return;
    }
    paintNowSub();
  }

  /**
   * The app config may set the text shown while a channel opens; a missing or empty value falls
   * back to "Tuning in…".
   */
  private String loadingText() {
    JSONObject splash = AppConfig.get(this).optJSONObject("splash");
    String text = "";
    if (splash != null) {
      text = splash.optString("loadingText", "");
    }
    if (text.isEmpty()) {
      return "Tuning in\u2026";
    }
    return text;
  }

  /**
   * The HUD hides; from now on toggleChrome only flashes the unlock button when the picture is
   * tapped.
   */
  private void lockTouch() {
    touchLocked = true;
    showHud(false, false);
    osd("Screen locked: tap the picture, then the lock to unlock");
  }

  // Reports how many seconds the current channel was watched since it became ready.
  private void logWatch() {
    IptvStore.Channel playing = this.playing;
    if (playing != null && readyAt > 0L) {
      Catalog.watched(this, playing, (System.currentTimeMillis() - readyAt) / 1000L);
    }
    readyAt = 0L;
  }

  private void logo(String url, OnBitmap onBitmap, Object tag, ImageView view) {
    logo(url, onBitmap, tag, view, 256);
  }

  /**
   * The loader takes 72% of the box, e.g. a 48-unit box gets a loader of about 34.6 units, centred
   * over the logo.
   */
  private FrameLayout logoBox(ImageView view, SyncLoader loader, int size) {
    FrameLayout box = new FrameLayout(this);
    box.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    loader.setVisibility(View.GONE);
    int px = ui.px(size * 0.72F);
    box.addView(loader, new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
    return box;
  }

  /**
   * Receives a finished bitmap on the main thread.
   */
  public interface OnBitmap {
    void got(Bitmap bitmap);
  }
    /**
     * -1 means no night mode has been recorded yet, so nightChanged's first call only records it.
     */
    private int uiNight = -1;
    /**
     * Set on the first READY of each tune, so the ok report and the watch count happen once per
     * play().
     */
    private boolean reportedOk;

    /**
     * Keys for the built-in categories.
     */
    private static final String F_ALL = "all", F_FAV = "fav", F_RECENT = "recent", F_FEATURED = "featured";
    /**
     * Posted by osd() after 2.5 s and by onDigit after 1.5 s.
     */
    private final Runnable hideOsd = new TvActivityRunnable(this, 11), tuneDigits = new TvActivityRunnable(this, 12);
    /**
     * Set by a correct PIN; it lasts for this activity instance only and is never saved.
     */
    private boolean unlocked;

    /**
     * True only while this screen holds the room muted, so unmuteRoom undoes only its own change.
     */
    private boolean mutedRoom;

    /**
     * Creates the player and binds it to the PlayerView. The listener ignores events until a
     * channel is chosen. READY cancels the timeout, hides the loader and the status text, resets
     * the skip count and clears any broken mark. On the first READY of a tune it also records the
     * watch and reports the channel as working. ENDED moves on to the next channel. Volume and
     * mute are applied at the end so saved values carry over.
     */
    private void makePlayer() {
        player = new ExoPlayer.Builder(this).build();
        video.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                playWhenReadyChanged(TvActivity.this);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                if (playing == null) return;
                if (state == Player.STATE_READY) {
                    handlerOf(TvActivity.this).removeCallbacks(getTimeout(TvActivity.this));
                    runSetLoading(TvActivity.this, false);
                    getBigLogo(TvActivity.this).setVisibility(
                            getPlayer(TvActivity.this).getVideoSize().width > 0 ? View.GONE : View.VISIBLE);
                    getStatus(TvActivity.this).setVisibility(View.GONE);
                    resetSkipsInRow(TvActivity.this);
                    if (brokenSet(TvActivity.this).remove(playing.url))
                        IptvStore.mark(TvActivity.this, "tv.broken", playing.url, false);
                    // Report once per tune that the channel plays.
                    if (!reportedOk) {
                        markReportedOk(TvActivity.this);
                        setReadyAt(TvActivity.this, System.currentTimeMillis());
                        TvPrefs.watched(TvActivity.this, playing.key());
                        // The catalog is only told about a channel that was not already known to
                        // work, and the status is updated locally so the report is sent once.
                        if (!"o".equals(playing.status)) {
                            Catalog.report(TvActivity.this, playing, currentUrlOf(TvActivity.this), true, null);
                            playing.status = "o";
                        }
                        // The whole list repaints, because the playing row and the status of the
                        // channel have changed.
                        getAdapter(TvActivity.this).notifyDataSetChanged();
                    }
                    // Honour a manual pause: the buffer catching up must not un-pause the player.
                    if (!isUserPaused(TvActivity.this) && !getPlayer(TvActivity.this).getPlayWhenReady())
                        getPlayer(TvActivity.this).play();
                    runPaintHud(TvActivity.this);
                } else if (state == Player.STATE_BUFFERING) runSetLoading(TvActivity.this, true);
                else if (state == Player.STATE_ENDED) runStep(TvActivity.this, 1);
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                // Falling behind a live window is recovered by jumping to the default position and
                // preparing again. Any other error fails the channel with the code as readable
                // words, e.g. ERROR_CODE_IO_BAD_HTTP_STATUS becomes "io bad http status".
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    getPlayer(TvActivity.this).seekToDefaultPosition();
                    getPlayer(TvActivity.this).prepare();
                    if (!isUserPaused(TvActivity.this)) getPlayer(TvActivity.this).play();
                } else runFail(TvActivity.this,
                        e.getErrorCodeName().replace("ERROR_CODE_", "").toLowerCase(Locale.ROOT).replace('_', ' '));
            }

            @Override
            public void onVideoSizeChanged(VideoSize s) {
                if (s.width > 0) getBigLogo(TvActivity.this).setVisibility(View.GONE);
                // Repaint the HUD so it shows the new resolution.
                if (isHudVisible(TvActivity.this)) runPaintHud(TvActivity.this);
            }
        });
        applyVolume();
    }

    // QR code as a bitmap, or null when it cannot be encoded.
    private static Bitmap makeQr(String text, int px) {
        try {
            BitMatrix m = new QRCodeWriter()
                    .encode(text, BarcodeFormat.QR_CODE, px, px);
            int w = m.getWidth(), h = m.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
                pixels[y * w + x] = m.get(x, y) ? 0xFF070A1A : 0xFFFFFFFF;
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }
    // Newest request first; the oldest are dropped once 48 are waiting.
    private final LinkedBlockingDeque<Runnable> logoQueue = new LinkedBlockingDeque<Runnable>() {
        @Override
        public boolean offer(Runnable runnable) {
            while (size() >= 48) pollLast();
            return offerFirst(runnable);
        }
    };
    /**
     * Posted after fast scrolling stops; see movingFast and watchScrollSpeed.
     */
    private final Runnable settle = new TvActivityRunnable(this, 13);

    /**
     * The first fast-scroll signal drops all queued logo downloads, which are for rows already
     * gone. Each signal pushes settle 260 ms further, so it runs 260 ms after the last one.
     */
    private void movingFast() {
        if (!fastScroll) {
            fastScroll = true;
            logoQueue.clear();
        }
        h.removeCallbacks(settle);
        h.postDelayed(settle, 260);
    }

    /**
     * Mutes the current room session if there is one and it is open and not muted, and records
     * that this screen did it. Then it calls the engine's step() and the session's notifyState().
     */
    private void muteRoom() {
        RoomSession ns = RoomSession.current();
        if (ns == null || ns.isClosed() || ns.muted) return;
        ns.muted = true;
        mutedRoom = true;
        if (ns.engine != null) ns.engine.step();
        ns.notifyState();
    }

    // Full-screen: the modal takes the whole screen, not a floating box over the player.

    private void myTv() {
        Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout page = ui.col();
        page.setBackgroundColor(ui.bg);
        page.setPadding(ui.px(16), ui.px(12), ui.px(16), 0);

        LinearLayout header = ui.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        View back = ui.icon(R.drawable.ic_back, "Close", ui.text, 44, new DialogClickListener2(dlg, 1));
        back.setFocusable(true);
        header.addView(back);
        LinearLayout headline = ui.col();
        headline.addView(ui.text("My TV", 22, ui.text, true));
        headline.addView(ui.muted("Your channels, choices and settings", 13));
        header.addView(headline, ui.margins(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1),
                6, 0, 0, 0));
        page.addView(header, ui.margins(Ui.fillW(), 0, 0, 0, 6));

        LinearLayout col = ui.col();
        col.setPadding(0, 0, 0, ui.px(24));
        FrameLayout card = new FrameLayout(this);
        card.addView(col, new FrameLayout.LayoutParams(
                Math.min(ui.px(640), getResources().getDisplayMetrics().widthPixels - ui.px(32)),
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        // accountCard adds its rows to col and returns the first, which takes focus when the
        // dialog opens.
        View focus = accountCard(col, dlg);

        Catalog.Meta m = Catalog.meta();

        col.addView(Modal.section(ui, "What you watch"));
        col.addView(Modal.row(ui, R.drawable.ic_home_tv, "Home country", "Its channels come first and the TV opens on them",
                Modal.badgeArrow(ui, homeCountry.isEmpty() ? "Not set" : nameOf(m.countries, homeCountry), false),
                new TvActivityClick(this, dlg, 0)), gapBelow());
        col.addView(Modal.row(ui, R.drawable.ic_web, "Countries", "Switch whole countries on or off",
                Modal.badgeArrow(ui, onBadge("country", m.countries), false),
                new TvClickListener(this, m, dlg, 0)), gapBelow());
        col.addView(Modal.row(ui, R.drawable.ic_grid, "Categories", "News, sports, movies, kids\u2026",
                Modal.badgeArrow(ui, onBadge("category", m.categories), false),
                new TvClickListener(this, m, dlg, 1)), gapBelow());
        // The languages row appears only when the catalog lists languages.
        if (!m.languages.isEmpty())
            col.addView(Modal.row(ui, R.drawable.ic_list, "Languages", "Only the languages you understand",
                    Modal.badgeArrow(ui, onBadge("language", m.languages), false),
                    new TvClickListener(this, m, dlg, 2)), gapBelow());
        col.addView(Modal.row(ui, R.drawable.ic_tv, "Channels", "Switch single channels on or off",
                Modal.badgeArrow(ui, hiddenChannels.isEmpty() ? "All on" : hiddenChannels.size() + " off",
                        hiddenChannels.isEmpty()), new TvActivityClick(this, dlg, 1)), gapBelow());
        col.addView(Modal.row(ui, R.drawable.ic_star, "Favorites",
                favs.isEmpty() ? "Tap \u2665 on a channel to add it" : "Show only your favorites",
                Modal.badgeArrow(ui, String.valueOf(favs.size()), false),
                new TvActivityClick(this, dlg, 2)), gapBelow());

        col.addView(Modal.section(ui, "Playback"));
        col.addView(switchRow(R.drawable.ic_next, "Skip channels that don't work",
                "Goes to the next channel by itself", "autoSkip", true, null), gapBelow());
        col.addView(switchRow(R.drawable.ic_download, "Data saver", "Picture up to 480p: uses less mobile data",
                "dataSaver", false, new TvActivityRunnable(this, 1)), gapBelow());

        col.addView(Modal.section(ui, "Safety"));
        boolean pin = TvPrefs.hasPin(this);
        col.addView(Modal.row(ui, R.drawable.ic_gear, "PIN lock",
                pin ? "Locked categories need it \u00b7 tap to change or remove" : "Child lock for locked categories",
                Modal.badgeArrow(ui, pin ? "On" : "Off", pin),
                new TvActivityClickListener(this, 3)), gapBelow());

        col.addView(ui.note(Account.signedIn(this)
                ? "Signed in: these choices are saved to your account and follow you to every phone and TV."
                : "These choices are saved on this device only. Sign in or sign up to keep them on every phone and TV.",
                !Account.signedIn(this)));

        ScrollView scroller = new ScrollView(this);
        scroller.addView(card);
        page.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dlg.setContentView(page);

        dlg.setOnDismissListener(new DismissDispatcher(this, dlg, 4));
        openDialog = dlg;
        dlg.show();
        focus.requestFocus();
    }

    /**
     * Returns "flag name" for a known id, the name alone without a flag, and the id itself when
     * unknown.
     */
    private static String nameOf(List<Catalog.Item> items, String id) {
        for (Catalog.Item i : items) if (i.id.equals(id)) return (i.flag.isEmpty() ? "" : i.flag + " ") + i.name;
        return id;
    }

    // True once per UI-mode change (light/dark).
    private boolean nightChanged(Configuration c) {
        int night = c.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean changed = uiNight != -1 && night != uiNight;
        uiNight = night;
        return changed;
    }

    /**
     * The placeholder logo gets the muted tint and full opacity, and the row stops waiting.
     */
    private void noLogo(Holder h) {
        h.waiting = false;
        h.loader.setVisibility(View.GONE);
        h.logo.setAlpha(1f);
        h.logo.setImageResource(R.drawable.ic_tv);
        h.logo.setColorFilter(ui.muted);
    }

    /**
     * Counts switched-off ids among the items: 10 items with 3 off gives "7 / 10", none off gives
     * "All on", and no items gives "".
     */
    private String onBadge(String kind, List<Catalog.Item> items) {
        if (items.isEmpty()) return "";
        Set<String> off = TvPrefs.off(this, kind);
        int n = 0;
        for (Catalog.Item i : items) if (off.contains(i.id)) n++;
        return n == 0 ? "All on" : (items.size() - n) + " / " + items.size();
    }

    /**
     * Up to four digits build one number; a fifth starts a new one. Each digit restarts the 1.5 s
     * wait, so pressing 1 then 2 quickly tunes to 12.
     */
    private void onDigit(int d) {
        if (digits.length() >= 4) digits.setLength(0);
        digits.append(d);
        osd("Channel " + digits + "\u2013");
        h.removeCallbacks(tuneDigits);
        h.postDelayed(tuneDigits, 1500);
    }

    /**
     * The launcher is registered in a field initializer, since the result API needs registration
     * before the activity starts.
     */
    private final ActivityResultLauncher<Intent> playlistsLaunch =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new TvCallbacks(this, 2));

    private void openAccount() {
        openAccount(null);
    }

    private void openPlaylists() {
        playlistsLaunch.launch(new Intent(this, TvPlaylistsActivity.class));
    }

    /**
     * Each message replaces the previous one and restarts its 2.5 s lifetime.
     */
    private void osd(String text) {
        if (osd == null) return;
        osd.setText(text);
        osd.setVisibility(View.VISIBLE);
        h.removeCallbacks(hideOsd);
        h.postDelayed(hideOsd, 2500);
    }

    /**
     * Adds the 1-based position when the channel is in shown, e.g. "7   BBC One".
     */
    private void osdNow() {
        if (playing == null) return;
        int idx = shown.indexOf(playing);
        osd((idx >= 0 ? (idx + 1) + "   " : "") + playing.name);
    }

    /**
     * The OSD's maximum width is 62% of the screen width, so long messages wrap instead of
     * spanning the screen.
     */
    private TextView osdView(float sp) {
        TextView t = ui.text("", sp, 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(ui.px(16), ui.px(8), ui.px(16), ui.px(8));
        t.setBackground(ui.round(0xCC000000, 14, 0));
        int w = (int) (getResources().getDisplayMetrics().widthPixels * 0.62f);
        t.setMaxWidth(w);
        t.setVisibility(View.GONE);
        return t;
    }

    private View padded(View child) {
        FrameLayout f = new FrameLayout(this);
        f.setPadding(ui.px(20), ui.px(8), ui.px(20), 0);
        f.addView(child);
        return f;
    }

    /**
     * Only the server catalog has banners; for other playlists the row hides. Cards are 300×120 on
     * TV and 250×100 on touch. Art loads at 720 px and uses its own URL as the tag, since no list
     * row is involved.
     */
    private void paintBanners() {
        if (banners == null) return;
        banners.removeAllViews();
        List<Catalog.Banner> bs = "catalog:server".equals(IptvStore.current(this)) ? Catalog.meta().banners : new ArrayList<Catalog.Banner>();
        bannerRow.setVisibility(bs.isEmpty() ? View.GONE : View.VISIBLE);

        int w = ui.px(lean ? 300 : 250), h = ui.px(lean ? 120 : 100);
        for (Catalog.Banner b : bs) {
            FrameLayout card = new FrameLayout(this);
            card.setFocusable(true);
            card.setClickable(true);
            card.setBackground(ui.ripple(ui.round(0xFF161B2E, 14, 0x33FFFFFF), true));
            card.setForeground(ui.focusRing(false));
            card.setClipToOutline(true);

            ImageView art = new ImageView(this);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            View scrim = new View(this);
            scrim.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{0xDD000000, 0x00000000}));
            card.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            LinearLayout txt = ui.col();
            txt.setPadding(ui.px(12), 0, ui.px(12), ui.px(10));
            txt.addView(ui.ellipsize(ui.text(b.title, lean ? 16 : 14, 0xFFFFFFFF, true), 1));
            if (b.subtitle != null && !b.subtitle.isEmpty())
                txt.addView(ui.ellipsize(ui.text(b.subtitle, 11.5f, 0xDDFFFFFF, false), 1));
            card.addView(txt, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

            if (b.image != null && !b.image.isEmpty()) logo(b.image, new CallbackRouter(art, 7), b.image, art, 720);

            card.setOnClickListener(new ClickDispatcher(this, b, 27));
            banners.addView(card, ui.margins(Ui.lp(w, h), 0, 0, 10, 0));
        }
    }

    /**
     * Rebuilds the chip row: playlist chips and a separator when there are several playlists, a
     * language chip when the catalog view has more than one language, My TV, a separator, then the
     * categories. The category keys are "all", "featured" when any channel is featured, "fav",
     * "recent" when there is history, "locked" while locked channels exist, then the groups of the
     * visible channels. A filter whose key disappeared falls back to "all".
     */
    private void paintChips() {
        if (chips == null) return;
        chips.removeAllViews();
        List<String> pls = IptvStore.playlists(this);
        String me = IptvStore.current(this);
        if (pls.size() > 1) {
            for (String pl : pls)
                chips.addView(chip("\u25A4 " + IptvStore.name(this, pl), pl.equals(me),
                        new TvClickListener3(this, pl, 0)), ui.margins(Ui.wrap(), 0, 0, 6, 0));
            sep();
        }
        Catalog.Meta meta = Catalog.meta();
        List<Catalog.Item> langs = "catalog:server".equals(me) ? countryLanguages() : new ArrayList<Catalog.Item>();
        if (langs.size() > 1) {
            chips.addView(chip("\uD83D\uDDE3 " + (languageFilter.isEmpty() ? "All languages" : nameOf(meta.languages, languageFilter)) + " \u25BE",
                    !languageFilter.isEmpty(), new TvActivityClickListener(this, 0)),
                    ui.margins(Ui.wrap(), 0, 0, 6, 0));
        }
        chips.addView(chip("\u2699 My TV", false, new TvActivityClickListener(this, 1)),
                ui.margins(Ui.wrap(), 0, 0, 6, 0));
        sep();

        boolean hasFeatured = false;
        // A channel is locked if it is marked nsfw or its category is a locked one.
        boolean hasAdult = false;
        for (IptvStore.Channel c : all) {
            if (c.featured) hasFeatured = true;
            // The same rule as isLocked, written out, so the locked chip shows only while locked
            // channels exist and the PIN has not been entered.
            if (!unlocked && (c.nsfw || (c.category != null && meta.locked.contains(c.category)))) hasAdult = true;
        }
        ArrayList<String> keys = new ArrayList<>();
        keys.add(F_ALL);
        if (hasFeatured) keys.add(F_FEATURED);
        keys.add(F_FAV);
        if (!TvPrefs.recent(this).isEmpty()) keys.add(F_RECENT);
        if (hasAdult) keys.add("locked");
        keys.addAll(IptvStore.groups(visibleForGroups()));
        if (!keys.contains(filter)) filter = F_ALL;
        // catKeys leaves out the lock and an empty favourites list.
        catKeys.clear();
        for (String key : keys) if (!"locked".equals(key) && (!F_FAV.equals(key) || !favs.isEmpty())) catKeys.add(key);
        for (String key : keys) {
            chips.addView(
                    chip(catName(key), key.equals(filter), new TvClickListener3(this, key, 1)),
                    ui.margins(Ui.wrap(), 0, 0, 6, 0));
        }
    }
    /**
     * Receives the id picked in pickOne; "" stands for "All".
     */
    public interface Pick { void got(String id); }
    /**
     * The search text, trimmed and lower-cased by applySearch; refilter matches against it.
     */
    private String query = "";

    /** The clear button shows only while the search box has text. */
    private void paintClearSearch() {
        if (clearSearchBtn != null && search != null) {
            clearSearchBtn.setVisibility(search.getText().length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** The HUD's progress bar: how far the current programme has run,
     *  the position in an on-demand item, or a full bar marked LIVE
     *  when neither is known. */
    private void paintProgress() {
        ProgressBar bar = hudProgress;
        if (bar == null) return;
        JSONObject now = programme(0);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
        if (now != null) {
            long start = now.optLong("start") * 1000L, stop = now.optLong("stop") * 1000L;
            long t = System.currentTimeMillis();
            hudStart.setText(df.format(new Date(start)));
            hudEnd.setText(df.format(new Date(stop)));
            bar.setProgress(stop > start ? (int) Math.max(0, Math.min(1000, (t - start) * 1000 / (stop - start))) : 0);
            return;
        }
        // No guide. An on-demand item has a real timeline to show.
        Player pr = player;
        long dur = pr == null ? C.TIME_UNSET : pr.getDuration();
        // An on-demand item has a real duration: at 30 s of 120 s the bar shows 250.
        if (pr != null && dur != C.TIME_UNSET && dur > 0 && !pr.isCurrentMediaItemLive()) {
            hudStart.setText(clock(player.getCurrentPosition()));
            hudEnd.setText(clock(dur));
            bar.setProgress((int) (player.getCurrentPosition() * 1000 / dur));
        } else {
            // Live without guide data: the current time and a full bar marked LIVE.
            hudStart.setText(df.format(new Date()));
            hudEnd.setText("LIVE");
            bar.setProgress(1000);
        }
    }

    /**
     * Rereads favourites and hidden channels from TvPrefs; call it after any change to those
     * prefs.
     */
    private void readPrefs() {
        favs = TvPrefs.favorites(this);
        hiddenChannels = TvPrefs.hidden(this);
    }

    /**
     * Rebuilds shown from all, or from the watch history for "recent", keeping history order and
     * skipping keys no longer loaded. Channels are skipped when broken, locked, switched off, or
     * outside the category, country, language or search. The adapter is notified every time, and
     * the count line is updated.
     */
    private void refilter() {
        shown.clear();
        Set<String> hideC = TvPrefs.off(this, "country");
        Set<String> hideG = TvPrefs.off(this, "category");
        Set<String> hideL = TvPrefs.off(this, "language");
        List<IptvStore.Channel> source = all;
        if ("recent".equals(filter)) {
            // Recently watched channels that are still in the list.
            java.util.Map<String, IptvStore.Channel> byKey = new java.util.HashMap<>();
            for (IptvStore.Channel c : all) byKey.put(c.key(), c);
            List<IptvStore.Channel> recentList = new ArrayList<>();
            for (String k : TvPrefs.recent(this)) {
                IptvStore.Channel c = byKey.get(k);
                if (c != null) recentList.add(c);
            }
            source = recentList;
        }
        for (IptvStore.Channel ch : source) {
            if (isBroken(ch) || isLocked(ch) || userHides(ch, hideC, hideG, hideL)) continue;
            if ("fav".equals(filter) && !favs.contains(ch.key())) continue;
            if ("featured".equals(filter) && !ch.featured) continue;
            // A picked country narrows the listing, until you search.
            if (!countryFilter.isEmpty() && query.isEmpty() && !countryFilter.equals(ch.country)) continue;
            // The language filter is a prefix of the channel's language string, so "fr" matches
            // "fr,en".
            if (!languageFilter.isEmpty() && (ch.language == null || !ch.language.startsWith(languageFilter))) continue;
            // Any key other than the four built-in ones is a group name and must match the
            // channel's group exactly.
            if (!"all".equals(filter) && !"fav".equals(filter) && !"recent".equals(filter)
                    && !"featured".equals(filter) && !filter.equals(ch.group)) continue;
            if (!query.isEmpty()) {
                // A search hits the name, group, country name, country code or language, so
                // "france" and "fr" both find French channels.
                String hay = (ch.name + " " + ch.group + " " + country(ch) + " " + (ch.country == null ? "" : ch.country)
                              + " " + (ch.language == null ? "" : ch.language))
                        .toLowerCase(Locale.ROOT);
                if (!hay.contains(query)) continue;
            }
            shown.add(ch);
        }
        // Home-country channels lead the list, unless a country is
        // picked without a search, or the list shows recent channels.
        if ((countryFilter.isEmpty() || !query.isEmpty()) && !homeCountry.isEmpty() && !"recent".equals(filter)) {
            List<IptvStore.Channel> lead = new ArrayList<>();
            List<IptvStore.Channel> rest = new ArrayList<>();
            // The split keeps the relative order within each part, e.g. [DE1, FR1, DE2] with home
            // "FR" becomes [FR1, DE1, DE2].
            for (IptvStore.Channel ch : shown) (homeCountry.equals(ch.country) ? lead : rest).add(ch);
            shown.clear(); shown.addAll(lead); shown.addAll(rest);
        }
        adapter.notifyDataSetChanged();
        // An empty catalog gets a message saying why, instead of "0 channels".
        if (listInfo != null && all.isEmpty()) {
            listInfo.setText("No channels yet: they appear once the "
                + "manager adds playlists on the server.");
        } else if (listInfo != null) {
            listInfo.setText(shown.size() + " channels");
        }
    }

    /**
     * logWatch runs first so the old channel's time is reported before playing changes. Per-tune
     * state (link index, ready report, watch start, guide) is reset, the key is saved as the last
     * channel, and the fit goes back to the default. A room playing elsewhere is muted, then the
     * stream starts and list, play button, auto-hide, guide and HUD are refreshed.
     */
    private void play(IptvStore.Channel channel) {
        logWatch();
        // Remember the channel being switched away from.
        if (playing != null && playing != channel) previous = playing;
        playing = channel;
        userPaused = false;
        // Stream attempts and readiness are tracked per channel.
        streamAt = 0; reportedOk = false;
        readyAt = 0;
        nowNext = new JSONArray();
        Prefs.put(this, "tv.last", channel.key());
        // playing is already the new channel here, which showIdleFor needs to paint the now line.
        showIdleFor(channel);
        applyFit(zoomDefault() ? 1 : 0);
        muteRoom();
        setLoading(true);
        status.setVisibility(View.VISIBLE);
        status.setText(loadingText());
        startStream();
        adapter.notifyDataSetChanged();
        paintPlayPause();
        armAutoHide();
        loadGuide(channel);
        if (hudVisible) paintHud();
    }

    /**
     * Set only by togglePlay. While true, READY and error recovery do not start playback again.
     */
    private boolean userPaused;

    /**
     * The local `playing` means "playback set to run", not the current channel. On touch, pausing
     * keeps the HUD up unless touch is locked.
     */
    private void paintPlayPause() {
        if (ppBtn == null || player == null) return;
        boolean playing = player.getPlayWhenReady();
        ppBtn.setImageResource(playing ? R.drawable.ic_pause
                                       : R.drawable.ic_play);
        ppBtn.setContentDescription(playing ? "Pause" : "Play");
        // While paused, the controls stay on screen (not in lean mode
        // and not while touch is locked).
        if (!playing && !lean && hud != null && !touchLocked) showHud(true, false);
    }

    /**
     * The title and sub line come from the channel and the programme on air. The pill reads LIVE
     * for live items or an unknown duration, VOD otherwise. The quality pill hides when it has no
     * text.
     */
    private void paintHud() {
        if (hudTitle == null) return;
        hudTitle.setText(playing == null ? "Live TV" : playing.name);
        JSONObject now = programme(0);
        String tag = playing == null ? "" : (playing.group
                + (country(playing).isEmpty() ? "" : " · " + country(playing)));
        hudSub.setText(now != null ? now.optString("title") + "  ·  " + tag : tag);
        boolean live = player != null && player.isCurrentMediaItemLive();
        hudLive.setVisibility(playing == null ? View.GONE : View.VISIBLE);
        hudLive.setText(live || player == null
                || player.getDuration() == C.TIME_UNSET ? "LIVE" : "VOD");
        // Decoded height first. Before the first frame it is zero, so
        // the channel's stored quality label is shown instead.
        int h = player == null ? 0 : player.getVideoSize().height;
        if (h <= 0 && playing != null && playing.quality != null) {
            hudQuality.setText(playing.quality.toUpperCase(Locale.ROOT));
        } else {
            // Height buckets: 2160 or more → "4K", 1080 → "1080p", 720 → "HD", 480 → "480p", and 0
            // → no label.
            hudQuality.setText(h >= 2160 ? "4K" : h >= 1080 ? "1080p"
                    : h >= 720 ? "HD" : h > 0 ? h + "p" : "");
        }
        hudQuality.setVisibility(hudQuality.getText().length() != 0 ? View.VISIBLE : View.GONE);
        // The favourite star follows the playing channel.
        boolean fav = playing != null && favs.contains(playing.key());
        if (favBtnHud != null) {
            favBtnHud.setImageResource(fav ? R.drawable.ic_star_on : R.drawable.ic_star);
            favBtnHud.setImageTintList(ColorStateList.valueOf(fav ? 0xFFFFC53D : 0xFFFFFFFF));
        }
        paintProgress();
    }

    /** The live programme, then what is on after it, for the sub line. */
    private void paintNowSub() {
        if (playing == null || nowSub == null) return;
        JSONObject now = programme(0);
        JSONObject next = programme(1);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String base = playing.group
                + (country(playing).isEmpty() ? "" : " · " + country(playing));
        String line = now == null ? base
                : "Now: " + now.optString("title")
                        + (next == null ? "" : "  ·  " + df.format(new Date(next.optLong("start") * 1000))
                                + " " + next.optString("title"));
        nowSub.setText(line);
    }

    /** The guide entry at the given place among those not yet ended:
     *  0 is the one airing now (none if the first has not started), 1 the next. */
    private JSONObject programme(int index) {
        long now = System.currentTimeMillis() / 1000L;
        int found = 0;
        for (int i = 0; i < nowNext.length(); i++) {
            JSONObject item = nowNext.optJSONObject(i);
            if (item != null && item.optLong("stop") > now) {
                if (index == 0 && item.optLong("start") > now) return null;
                if (found++ == index) return item;
            }
        }
        return null;
    }

    /** The schedule buttons show only when the channel has a guide id. */
    private void paintScheduleButtons() {
        int vis = playing == null || playing.epg == null || playing.epg.isEmpty()
                ? View.GONE : View.VISIBLE;
        if (hudSchedule != null) hudSchedule.setVisibility(vis);
        if (nowSchedule != null) nowSchedule.setVisibility(vis);
    }

    /**
     * Lists every loaded channel, not just the visible ones, with the hidden set as the ones
     * already switched off.
     */
    private void pickChannels(Dialog host) {
        if (all.isEmpty()) { toast("Nothing to choose yet: the channels are still loading"); return; }
        java.util.ArrayList<Modal.Choice> cs = new java.util.ArrayList<>();
        for (IptvStore.Channel ch : all)
            cs.add(new Modal.Choice(ch.key(), ch.name, ch.group
                    + (country(ch).isEmpty() ? "" : " · " + country(ch))));
        Modal.chooseMany(this, "Channels",
                all.size() + " channels · switch off the ones you don't want",
                cs, hiddenChannels, new TvPickListener(this, host));
    }

    private void pickHome(Dialog host) {
        Catalog.Meta m = Catalog.meta();
        if (m.countries.isEmpty()) { toast("Nothing to choose yet: the channels are still loading"); return; }
        java.util.ArrayList<Modal.Choice> cs = new java.util.ArrayList<>();
        for (Catalog.Item it : m.countries)
            cs.add(new Modal.Choice(it.id, (it.flag.isEmpty() ? "" : it.flag + "  ") + it.name,
                    it.count + " channels"));
        Modal.chooseOne(this, "Home country", "The TV shows this country's channels", cs,
                homeCountry, new TvPickListener(this, host));
    }

    /** Multi-choice sheet over catalog items; the switched-off ids are
     *  kept in TvPrefs under the given preference. */
    private void pickMany(String title, String help, String pref, List<Catalog.Item> items, Dialog host) {
        if (items.isEmpty()) { toast("Nothing to choose yet: the channels are still loading"); return; }
        java.util.ArrayList<Modal.Choice> cs = new java.util.ArrayList<>();
        for (Catalog.Item it : items)
            cs.add(new Modal.Choice(it.id, (it.flag.isEmpty() ? "" : it.flag + "  ") + it.name,
                    it.count + " channels"));
        Modal.chooseMany(this, title, help, cs, TvPrefs.off(this, pref),
                new MultiCallback(this, pref, host, 6));
    }

    /** Single-choice sheet; "All" first, and the empty string chooses it. */
    private void pickOne(String title, List<Catalog.Item> items, String current, Pick pick) {
        java.util.ArrayList<Modal.Choice> cs = new java.util.ArrayList<>();
        cs.add(new Modal.Choice("", "All", null));
        // Entries switched off in the settings are not offered.
        Set<String> off = TvPrefs.off(this, title.contains("ountry") ? "country" : "language");
        for (Catalog.Item it : items)
            if (!off.contains(it.id))
                cs.add(new Modal.Choice(it.id, (it.flag.isEmpty() ? "" : it.flag + "  ") + it.name,
                        it.count + " channels"));
        Modal.chooseOne(this, title, null, cs, current, new CallbackRouter(pick, 8));
    }

    /**
     * A filled pill needs no ring; a pill with fill 0 gets a light outline so its text still has a
     * border.
     */
    private TextView pill(String s, int fill, int color) {
        TextView p = ui.text(s, lean ? 13 : 10.5f, color, true);
        p.setPadding(ui.px(8), ui.px(2), ui.px(8), ui.px(2));
        // Only unfilled pills get a ring.
        GradientDrawable d = ui.round(fill, 6, 0);
        if (fill == 0) d.setStroke(ui.px(1.5f), 0xCCFFFFFF);
        p.setBackground(d);
        return p;

    }

    /**
     * Digits only, shown as dots.
     */
    private EditText pinInput(String hint) {
        EditText p = ui.input(hint, "");
        p.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return p;
    }

    /**
     * The current-PIN field appears only when a PIN exists, and focus goes to it, otherwise to the
     * new-PIN field.
     */
    private void pinSetup() {
        EditText old = pinInput("Current PIN"), _new = pinInput("New PIN (4–8 digits, empty to remove)");
        ViewGroup content = ui.col();
        if (TvPrefs.hasPin(this)) content.addView(old, ui.margins(Ui.fillW(), 0, 0, 0, 8));
        content.addView(_new, Ui.fillW());
        Modal dlg = Modal.make(this, "PIN lock", "Locked categories (child lock) need this PIN");
        dlg.body.addView(content, Ui.fillW());
        dlg.button("Cancel", 2, null);
        dlg.button("Save", 0, new GenericDispatchRunnable(this, old, _new, dlg, 20));
        dlg.show();
        (TvPrefs.hasPin(this) ? old : _new).requestFocus();
    }

    /** A diagram of the remote's buttons and what each one does. */
    private View remoteDiagram() {
        LinearLayout all = ui.col();
        all.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout tabs = ui.row();
        tabs.setGravity(Gravity.CENTER);
        for (String[] t : new String[][]{{"Home", "TV home"}, {"Live", "Channels"}, {"Player", "Rooms"}}) {
            LinearLayout k = ui.col();
            k.setGravity(Gravity.CENTER);
            TextView p = ui.text(t[0], 12, ui.text, true);
            p.setGravity(Gravity.CENTER);
            p.setPadding(ui.px(10), ui.px(8), ui.px(10), ui.px(8));
            p.setBackground(ui.round(ui.surface2, 12, ui.line));
            k.addView(p);
            k.addView(ui.muted(t[1], 10));
            tabs.addView(k, ui.margins(Ui.wrap(), 6, 0, 6, 0));
        }
        all.addView(tabs, ui.margins(Ui.fillW(), 0, 0, 0, 14));
        // The round direction pad with OK in the middle.
        FrameLayout stick = new FrameLayout(this);
        int w = ui.px(220), h = ui.px(220);
        stick.setBackground(ui.round(ui.surface, 999, ui.line));
        stick.addView(diagramKey("▲", "Hide list · controls"), new FrameLayout.LayoutParams(ui.px(90), ui.px(56), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        stick.addView(diagramKey("▼", "Show list"), new FrameLayout.LayoutParams(ui.px(72), ui.px(56), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        stick.addView(diagramKey("◀", "Prev CH"), new FrameLayout.LayoutParams(ui.px(72), ui.px(56), Gravity.START | Gravity.CENTER_VERTICAL));
        stick.addView(diagramKey("▶", "Next CH"), new FrameLayout.LayoutParams(ui.px(72), ui.px(56), Gravity.END | Gravity.CENTER_VERTICAL));
        TextView ok = ui.text("OK", 16, 0xFFFFFFFF, true);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(ui.round(0xFFE50914, 999, 0));
        stick.addView(ok, new FrameLayout.LayoutParams(ui.px(72), ui.px(72), Gravity.CENTER));
        all.addView(stick, new LinearLayout.LayoutParams(w, h));
        // The buttons beneath the pad.
        LinearLayout bar = ui.row();
        bar.setGravity(Gravity.CENTER);
        for (String[] b : new String[][]{{"Back", "Hide / leave"}, {"Menu", "Menu & settings"},
                {"▶⏸", "Play / pause"}, {"Clear", "Mute"}}) {
            LinearLayout k = ui.col();
            k.setGravity(Gravity.CENTER);
            TextView p = ui.text(b[0], 12, ui.text, true);
            p.setGravity(Gravity.CENTER);
            p.setPadding(ui.px(12), ui.px(10), ui.px(12), ui.px(10));
            p.setBackground(ui.round(ui.surface2, 14, ui.line));
            k.addView(p);
            k.addView(ui.muted(b[1], 10));
            bar.addView(k, ui.margins(Ui.wrap(), 6, 12, 6, 0));
        }
        all.addView(bar, Ui.fillW());
        // The channel rocker under the bar.
        LinearLayout rocker = ui.row();
        rocker.setGravity(Gravity.CENTER);
        rocker.addView(diagramKey("CH−", "Previous"), ui.margins(Ui.wrap(), 8, 0, 8, 0));
        rocker.addView(ui.text("CH", 14, ui.muted, true));
        rocker.addView(diagramKey("CH+", "Next"), ui.margins(Ui.wrap(), 8, 0, 8, 0));
        all.addView(rocker, ui.margins(Ui.fillW(), 0, 10, 0, 0));
        return all;
    }


    /**
     * Only a dialog still on screen is replaced, and it is always replaced by a fresh My TV page.
     */
    private void reopen(Dialog modal) {
        if (modal != null && modal.isShowing()) {
            modal.dismiss(); myTv();
        }
    }

    /**
     * Scrolls the list to the playing channel. In lean mode with the chrome up, its tile also gets
     * focus after layout and the auto-hide timer restarts; otherwise the OSD shows its number and
     * name.
     */
    private void reveal() {
        int i = playing == null ? -1 : shown.indexOf(playing);
        if (i >= 0 && list != null) {
            list.scrollToPosition(i);
            if (lean && chromeVisible) list.post(new TvActivityRunnable2(this, i, 1));

        }
        if (lean && chromeVisible) armAutoHide(); else osdNow();
    }

    /**
     * Opens the panel with a loader right away, reads the schedule on io, and replaces the panel
     * only if the loader's body is still attached. If the panel was closed or replaced in the
     * meantime, the result is dropped. Channels without an epg id only get an OSD.
     */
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
                JSONArray guide = Catalog.schedule(this, channel.epg);
                runOnUiThread(() -> {
                    if (body.isAttachedToWindow()) showPanel(channel.name + " \u00b7 Schedule", scheduleBody(guide));
                });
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
        long now = System.currentTimeMillis() / 1000L;
        String lastDay = "";
        int count = 0;
        for (int i = 0; i < programmes.length(); i++) {
            JSONObject p = programmes.optJSONObject(i);
            if (p == null || p.optLong("stop") <= now) continue;
            long start = p.optLong("start");
            long stop = p.optLong("stop");
            boolean onNow = start <= now;
            String dayName = day.format(new Date(start * 1000L));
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
            if (++count >= 40) break;
        }
        if (count == 0) {
            col.addView(ui.text("No programmes listed for the rest of today.", 13f, 0x99FFFFFF, false));
        }
        return col;
    }

    /** D-pad keys leave the search box only once the caret reaches its edge. */
    private boolean searchKey(int keyCode) {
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
                if (selStart > 0 || selEnd > 0) return false;
                target = search.focusSearch(View.FOCUS_LEFT);
                if (target == null) return true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (selEnd < length) return false;
                target = search.focusSearch(View.FOCUS_RIGHT);
                if (target == null) return true;
                break;
            default:
                return false;
        }
        if (target != null && target.isShown()) {
            hideKeyboard();
            if (target == list && !shown.isEmpty()) {
                focusTile(0);
            } else {
                target.requestFocus();
            }
            armAutoHide();
        }
        return true;
    }

    /**
     * Section headings for panels; bigger on TV.
     */
    private TextView section(String title) {
        TextView t = ui.text(title, lean ? 16f : 14f, Color.WHITE, true);
        t.setPadding(0, ui.px(12), 0, ui.px(6));
        return t;
    }

    /**
     * Live streams that cannot seek get an OSD instead. The target is clamped to 0 and, with a
     * known duration, to one second before the end: at 5 s, going back 10 s lands at 0.
     */
    private void seekBy(long delta) {
        if (player == null) return;
        if (!player.isCurrentMediaItemSeekable()) {
            osd("Live: this channel can't rewind");
            return;
        }
        long duration = player.getDuration();
        long target = Math.max(0L, player.getCurrentPosition() + delta);
        if (duration != C.TIME_UNSET && duration > 0L) target = Math.min(target, duration - 1000L);
        player.seekTo(target);
        osd(delta < 0L ? "\u21ba 10 s" : "\u21bb 10 s");
    }

    /**
     * A thin vertical line in the chip row between groups of chips.
     */
    private void sep() {
        View line = new View(this);
        line.setBackgroundColor(lean ? 0x44FFFFFF : ui.line);
        chips.addView(line, ui.margins(Ui.lp(ui.px(1f), ui.px(24f)), 4f, 0f, 10f, 0f));
    }

    /**
     * applyFit changes the mode silently; this also names it on the OSD.
     */
    private void setFit(int mode) {
        applyFit(mode);
        osd("Picture: " + FIT_NAMES[fit]);
    }

    /**
     * Entering fullscreen closes the side panel. TVs stay landscape, while phones ask App for the
     * orientation that suits the video. The layout is redone now, and again when a rotation
     * arrives in onConfigurationChanged.
     */
    private void setFullscreen(boolean full) {
        fullscreen = full;
        if (full) panelOpen = false;
        // TV stays landscape; phones ask App for the orientation.
        setRequestedOrientation(!App.isTv() ? App.videoOrientation(this, full)
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        applyLayout();
    }

    /**
     * This form also moves focus to the list when showing.
     */
    private void setLeanChrome(boolean chromeVisible) {
        setLeanChrome(chromeVisible, true);
    }

    /**
     * While loading, the big logo dims to 22% so the loader stands out; the loader must exist for
     * either change to happen.
     */
    private void setLoading(boolean loading) {
        if (spinner != null) {
            spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
            if (bigLogo != null) {
                bigLogo.animate().alpha(loading ? 0.22f : 1f).setDuration(220L).start();
            }
        }
    }

    /**
     * Records when the viewer asked, which announceBack reads, and drops the time when the wish is
     * withdrawn. A broken stored map is silently left as it was.
     */
    private void setNotify(IptvStore.Channel ch, boolean on) {
        TvPrefs.setNotifyWhenBack(this, ch.key(), on);
        // Remember when the viewer asked.
        try {
            JSONObject m = new JSONObject(Prefs.get(this, "tv.notifyAt", "{}"));
            if (on) m.put(ch.key(), System.currentTimeMillis()); else m.remove(ch.key());
            Prefs.put(this, "tv.notifyAt", m.toString());
        } catch (Exception ignored) {}
    }

    /**
     * A null group clears the overrides of that type, which means automatic choice, and trackIndex
     * is ignored. Otherwise the type is enabled again and the given track overrides it.
     */
    private void setOverride(int type, Tracks.Group group, int trackIndex) {
        if (player == null) return;
        TrackSelectionParameters.Builder p = player.getTrackSelectionParameters().buildUpon();
        if (group == null) {
            // Back to automatic selection for this type.
            p.clearOverridesOfType(type);
        } else {
            p.setTrackTypeDisabled(type, false)
                    .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), trackIndex));
        }
        player.setTrackSelectionParameters(p.build());
    }

    /**
     * Builds the settings panel: one quality row per distinct video height with "Auto" first,
     * playback speeds for on-demand items only, picture modes, the two playback toggles,
     * brightness on touch, links, and up to 60 broken channels. Choices that change the player
     * rebuild the panel so the check marks follow.
     */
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
        // Heights sort highest first. List.sort is stable, so tracks of the same height keep their
        // group and track order.
        rows.sort((x, y) -> Integer.compare(y[2], x[2]));
        // Auto is checked when no override of video type is set.
        boolean auto = player == null || player.getTrackSelectionParameters()
                .overrides.keySet().stream().noneMatch(trackGroup ->
                        trackGroup.type == C.TRACK_TYPE_VIDEO);
        col.addView(choice("Auto", "(Recommended)", auto, v -> {
            setOverride(C.TRACK_TYPE_VIDEO, null, 0);
            settingsPanel();
        }));
        Set<Integer> heightsSeen = new LinkedHashSet<>();
        for (int[] row : rows) {
            // add returns false for a height already listed, so each height shows once, with the
            // first track found for it.
            if (!heightsSeen.add(row[2])) continue;
            Tracks.Group group = groups.get(row[0]);
            boolean sel = !auto && group.isTrackSelected(row[1]);
            // 2160 and up reads "4K"; others read as height plus "p", e.g. "720p".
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

        boolean vod = player != null && !player.isCurrentMediaItemLive()
                && player.getDuration() != C.TIME_UNSET;
        col.addView(section("Playback speed"));
        if (!vod) {
            col.addView(ui.text("Live channels play in real time.", 12.5f, 0x99FFFFFF, false));
        } else {
            LinearLayout row = ui.row();
            float current = player.getPlaybackParameters().speed;
            // Labels drop the ".0" of whole speeds: 1 → "1x", 1.25 → "1.25x".
            for (float s : new float[]{0.75f, 1f, 1.25f, 1.5f, 2f}) {
                TextView b = ui.text((s == (int) s ? String.valueOf((int) s) : String.valueOf(s)) + "x",
                        13f, Color.WHITE, true);
                b.setGravity(Gravity.CENTER);
                b.setPadding(ui.px(10), ui.px(8), ui.px(10), ui.px(8));
                // The current speed is matched within 0.01, since floats may not compare exactly.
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
                TvPrefs.flag(this, "dataSaver", false), on -> {
                    TvPrefs.setFlag(this, "dataSaver", on);
                    applyDataSaver();
                }));
        if (!lean) {
            // Only this window's brightness changes; the system setting is left alone.
            col.addView(section("Brightness"));
            SeekBar br = new SeekBar(this);
            br.setMax(100);
            // A negative value means this window has set no brightness of its own; the bar then
            // starts at 60.
            float b = getWindow().getAttributes().screenBrightness;
            br.setProgress(b < 0 ? 60 : (int) (b * 100));
            br.setProgressTintList(ColorStateList.valueOf(0xFFE50914));
            br.setThumbTintList(ColorStateList.valueOf(0xFFE50914));
            br.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar v, int p, boolean user) {
                    if (!user) return;
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // The floor is 3%, so the bar at 0 gives 0.03 instead of a black screen.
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
        // Locked channels are left out of the list even when broken, so their names do not appear
        // before the PIN.
        for (IptvStore.Channel ch : all) if (isBroken(ch) && !isLocked(ch)) broken.add(ch);
        if (!broken.isEmpty()) {
            col.addView(section("Not working right now · " + broken.size()));
            col.addView(ui.text("We're working on these channels. Tap one to hear when it's back.",
                    lean ? 12.5f : 11.5f, 0x99FFFFFF, false));
            Set<String> wanted = TvPrefs.notifyWhenBack(this);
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

    /**
     * On touch, while paused and not touch-locked, the hide is put off again; otherwise the HUD
     * hides.
     */
    private final Runnable hideHudLater = () -> {
        // While paused on a touch screen (and not touch-locked) the controls stay on screen.
        if (!lean && !touchLocked && player != null && !player.getPlayWhenReady()) armHudHide();
        else showHud(false, false);
    };

    /**
     * Repaints progress once a second while the HUD shows and stops itself when it is hidden.
     * showHud removes it before posting so only one loop runs.
     */
    private final Runnable hudTick = new Runnable() {
        @Override public void run() {
            paintProgress();
            if (hudVisible) h.postDelayed(this, 1000L);
        }
    };

    /**
     * Full-screen guide. Off TV it holds only the buttons guide with a close button. On TV a
     * second pane pairs a phone: a QR code of the pair URL, a connect code shown by RemoteServer
     * and refreshed every 45 s, and this device's address with the port. Closing the dialog stops
     * the refresh and the code; a successful pairing closes it.
     */
    private void showGuide() {
        Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int sw = dm.widthPixels, sh = dm.heightPixels;
        boolean tv = App.isTv();
        // Side by side unless the screen is a narrow portrait one.
        boolean wideSplit = !(sw <= sh && sw < ui.px(700));
        LinearLayout split = wideSplit ? ui.row() : ui.col();
        split.setBackgroundColor(ui.bg);
        split.setPadding(ui.px(16), ui.px(12), ui.px(16), ui.px(12));

        // ── Body: the remote buttons diagram ──────────────────────────────
        LinearLayout body = ui.col();
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(ui.px(8), ui.px(4), ui.px(8), ui.px(8));
        TextView title = ui.text("Remote buttons", 20, ui.text, true);
        title.setGravity(Gravity.CENTER);
        body.addView(title, ui.margins(Ui.fillW(), 0, 0, 0, 4));
        TextView intro = ui.muted("Works on every SyncWave screen on this TV: home, live TV, rooms.", 13);
        intro.setGravity(Gravity.CENTER);
        body.addView(intro, ui.margins(Ui.fillW(), 0, 0, 0, 12));

        body.addView(remoteDiagram(), ui.margins(Ui.fillW(), 0, 0, 0, 12));
        TextView extra = ui.muted("Menu: the menu (channels, search, schedule, preferences, account) " +
                "· ↑ on the picture: the top bar (Menu and this guide), ↓ closes it " +
                "· ↓ show channel list · ↑ moves up the list, at the top it hides " +
                "· ←→ / CH± change channel (past a category's end the next one starts) · OK play / pause " +
                "· Guide: channel list · long-press OK on a channel: its options " +
                "· long-press ▶⏸ toggles the list · Clear / Mute: sound · 0–9: channel number · Last: previous channel " +
                "· Red ♥ · Green picture · Yellow sound · Blue / Info this guide " +
                "· CC audio & subtitles.", 12);
        extra.setGravity(Gravity.CENTER);
        body.addView(extra, Ui.fillW());
        if (!tv) {
            View got = ui.button("Got it", 0, 0, v -> d.dismiss());
            body.addView(got, ui.margins(Ui.lp(ui.px(220), -2), 0, 14, 0, 0));
        }
        FitBox leftBox = new FitBox(this);
        leftBox.addView(body);
        View xOnly = ui.icon(R.drawable.ic_x, "Close", ui.muted, 44, v -> d.dismiss());
        xOnly.setFocusable(true);

        if (!tv) {
            // Not a TV: only the buttons guide, no pairing pane.
            FrameLayout overlay = new FrameLayout(this);
            overlay.setBackgroundColor(ui.bg);
            overlay.setPadding(ui.px(12), ui.px(12), ui.px(12), ui.px(12));
            overlay.addView(leftBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            overlay.addView(xOnly, new FrameLayout.LayoutParams(ui.px(44), ui.px(44), Gravity.END | Gravity.TOP));
            finishGuide(d, overlay, sw, sh, null, xOnly);
            return;
        }

        split.addView(leftBox, wideSplit
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        View divider = new View(this);
        divider.setBackgroundColor(ui.line);
        LinearLayout.LayoutParams sep = wideSplit
                ? Ui.lp(ui.px(1), -1) : Ui.lp(-1, ui.px(1));
        split.addView(divider, wideSplit ? ui.margins(sep, 10, 8, 10, 8) : ui.margins(sep, 8, 8, 8, 8));

        // ── Right: connect a phone ────────────────────────────────────────
        // Scan a QR or tap the TV, type the code.
        LinearLayout pairCol = this.ui.col();
        pairCol.setGravity(Gravity.CENTER_HORIZONTAL);
        pairCol.setPadding(this.ui.px(8), this.ui.px(4), this.ui.px(8), this.ui.px(8));
        LinearLayout head = this.ui.row();
        head.setGravity(Gravity.CENTER);
        head.addView(this.ui.text("Connect a phone", 20, this.ui.text, true));
        TextView waiting = this.ui.badge("Waiting", this.ui.accent, Ui.alpha(this.ui.accent, 0.14f));
        waiting.setAllCaps(false);
        head.addView(waiting, this.ui.margins(Ui.wrap(), 10, 0, 0, 0));
        pairCol.addView(head, this.ui.margins(Ui.wrap(), 0, 0, 0, 4));
        TextView sub3 = this.ui.muted("Use your phone as this TV's remote: channels, player buttons and typing.", 13);
        sub3.setGravity(Gravity.CENTER);
        pairCol.addView(sub3, this.ui.margins(Ui.fillW(), 0, 0, 0, 14));

        LinearLayout pair = this.ui.row();
        pair.setGravity(Gravity.CENTER);
        // When the QR cannot be made, a tinted grid icon takes its place.
        Bitmap qr = makeQr(RemoteServer.pairUrl(this), this.ui.px(160));
        ImageView qrView = new ImageView(this);
        qrView.setContentDescription("QR code to connect a phone remote");
        if (qr != null) {
            qrView.setImageBitmap(qr);
            qrView.setBackground(this.ui.round(Color.WHITE, 16, 0));
            qrView.setPadding(this.ui.px(10), this.ui.px(10), this.ui.px(10), this.ui.px(10));
        } else {
            qrView.setImageResource(R.drawable.ic_grid);
            qrView.setColorFilter(this.ui.accent);
        }
        LinearLayout qrCol = this.ui.col();
        qrCol.setGravity(Gravity.CENTER_HORIZONTAL);
        qrCol.addView(qrView, Ui.lp(this.ui.px(160), this.ui.px(160)));
        qrCol.addView(this.ui.muted("Scan with the phone camera", 12),
                this.ui.margins(Ui.wrap(), 0, 6, 0, 0));
        pair.addView(qrCol);
        pair.addView(this.ui.text("or", 13, this.ui.muted, true), this.ui.margins(Ui.wrap(), 12, 0, 12, 0));
        // Code: dots until the server hands one out.
        LinearLayout codeBox = this.ui.col();
        codeBox.setGravity(Gravity.CENTER_HORIZONTAL);
        codeBox.setPadding(this.ui.px(18), this.ui.px(14), this.ui.px(18), this.ui.px(14));
        codeBox.setBackground(this.ui.round(this.ui.surface, 18, this.ui.line));
        codeBox.addView(this.ui.muted("Connect code", 12.5f));
        // Dots hold the place until the first code arrives.
        final TextView code = this.ui.mono("\u00b7\u00b7\u00b7\u00b7", 42, this.ui.text);
        code.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        code.setLetterSpacing(0.18f);
        code.setSingleLine(true);
        code.setGravity(Gravity.CENTER);
        codeBox.setMinimumWidth(this.ui.px(180));
        codeBox.addView(code, this.ui.margins(Ui.wrap(), 0, 4, 0, 4));
        // With no address found, the line asks for the same Wi-Fi instead.
        String ip = LanScan.localIpv4Public();
        TextView where = this.ui.mono(ip != null ? ip + ":" + RemoteServer.PORT : "Same Wi\u2011Fi needed", 11.5f, this.ui.muted);
        where.setSingleLine(true);
        codeBox.addView(where);
        pair.addView(codeBox);
        pairCol.addView(pair, this.ui.margins(Ui.wrap(), 0, 0, 0, 14));

        LinearLayout steps = this.ui.col();
        String[] how = {"Open SyncWave on the phone \u2192 Remote (same Wi\u2011Fi)",
                "Tap this TV, or scan the QR",
                "Type the connect code shown here"};
        for (int i = 0; i < how.length; i++) {
            LinearLayout line = this.ui.row();
            TextView dot = this.ui.text(String.valueOf(i + 1), 12, this.ui.accentInk, true);
            dot.setGravity(Gravity.CENTER);
            dot.setBackground(this.ui.round(this.ui.accent, 999, 0));
            line.addView(dot, this.ui.margins(Ui.lp(this.ui.px(22), this.ui.px(22)), 0, 0, 10, 0));
            line.addView(this.ui.text(how[i], 13.5f, this.ui.text, false));
            steps.addView(line, this.ui.margins(Ui.wrap(), 0, 0, 0, 6));
        }
        pairCol.addView(steps, this.ui.margins(Ui.wrap(), 0, 0, 0, 12));

        // Dismiss: focusable for the D-pad.
        View dismiss = this.ui.button("Got it", 0, 0, v -> d.dismiss());
        dismiss.setFocusable(true);
        pairCol.addView(dismiss, Ui.lp(this.ui.px(240), -2));

        FitBox rightBox = new FitBox(this);
        rightBox.addView(pairCol);
        split.addView(rightBox, wideSplit
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Start connect: show the current inline code.
        final RemoteServer rs = RemoteServer.get(this);
        final RemoteServer.CodeListener cl = new RemoteServer.CodeListener() {
            @Override
            public void onCode(String c) {
                code.setText(c);
            }

            @Override
            public void onPaired() {
                if (d.isShowing()) d.dismiss();
            }
        };
        // The string showInline returns is shown as the code; the listener then updates it or
        // closes the dialog on pairing.
        code.setText(rs.showInline(cl));
        // Refresh the code every 45 seconds.
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                code.setText(rs.showInline(cl));
                h.postDelayed(this, 45000L);
            }
        };
        h.postDelayed(refresh, 45000L);

        // Overlay, like the player HUD.
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(ui.bg);
        overlay.addView(split, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlay.addView(xOnly, new FrameLayout.LayoutParams(ui.px(44), ui.px(44), Gravity.END | Gravity.TOP));
        // Runs when the dialog is dismissed: stops the refresh loop and the code display.
        finishGuide(d, overlay, sw, sh, new Runnable() {
            @Override
            public void run() {
                h.removeCallbacks(refresh);
                rs.stopInline(cl);
            }
        }, dismiss);
    }

    /* ── HUD ────────────────────────────────────────────────────────────── */
    private void showHud(boolean show, boolean focusPlay) {
        if (hud == null) return;
        hudVisible = show;
        hud.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            paintHud();
            h.removeCallbacks(hudTick);
            h.post(hudTick);
            if (focusPlay) ppBtn.requestFocus();
            armHudHide();
        } else {
            h.removeCallbacks(hudTick);
            // HUD stays hidden; the player keeps focus so D-pad browsing works straight away.
            if (lean && !chromeVisible && videoBox != null) videoBox.requestFocus();
        }
    }

    /**
     * The state before any channel: brand mark on the picture, a tinted TV icon in the now strip,
     * and a grey star.
     */
    private void showIdle() {
        bigLogo.setImageResource(R.drawable.brand_mark);
        nowLogo.setImageResource(R.drawable.ic_tv);
        nowLogo.setColorFilter(ui.accent);
        favBtn.setColorFilter(ui.muted);
    }

    /**
     * Paints the now strip and picture for c. The sub line keeps the guide text for the playing
     * channel; any other channel shows group and country. Placeholders show until the logo
     * arrives; it is tagged with c.url on nowLogo, so a later call for another channel cancels
     * this one's result.
     */
    private void showIdleFor(IptvStore.Channel c) {
        nowName.setText(c.name);
        paintNowSub();
        if (playing != c)
            nowSub.setText(c.group + (country(c).isEmpty() ? "" : " · " + country(c)));
        boolean fav = favs.contains(c.key());
        favBtn.setImageResource(fav ? R.drawable.ic_star_on : R.drawable.ic_star);
        favBtn.setColorFilter(fav ? ui.warn : ui.muted);
        bigLogo.setVisibility(View.VISIBLE);
        nowLogo.clearColorFilter();
        nowLogo.setImageResource(R.drawable.ic_tv);
        nowLogo.setColorFilter(ui.accent);
        bigLogo.setImageResource(R.drawable.ic_tv);
        logo(c.logo, bmp -> {
            if (bmp == null) return;
            bigLogo.setImageBitmap(bmp);
            nowLogo.clearColorFilter();
            nowLogo.setImageBitmap(bmp);
        }, c.url, nowLogo);
    }

    /**
     * A logo that replaces a loader fades in over 180 ms; a cached one shows at full opacity at
     * once.
     */
    private void showLogo(Holder row, Bitmap bmp) {
        boolean wasWaiting = row.waiting;
        row.waiting = false;
        row.loader.setVisibility(View.GONE);
        row.logo.clearColorFilter();
        row.logo.setImageBitmap(bmp);
        if (wasWaiting) {
            // Fade in only where a spinner sat.
            row.logo.setAlpha(0f);
            row.logo.animate().alpha(1f).setDuration(180).start();
        } else {
            row.logo.setAlpha(1f);
        }
    }

    /* ── menu & settings ────────────────────────────────────────────────── */
    private void showMenu() {
        if (hudVisible) showHud(false, false);
        LinearLayout col = ui.col();
        col.addView(section("Watch"));
        col.addView(choice("📺  Channel list", lean ? "↓ on the picture" : null, false, v -> {
            showSide();
        }));
        col.addView(choice("🔍  Search channels", null, false, v -> showSearch()));
        col.addView(choice("🎤  Voice search", null, false, v -> startVoiceSearch()));
        if (playing != null && playing.epg != null && !playing.epg.isEmpty())
            col.addView(choice("🕒  Today's schedule", playing.name, false, v -> showSchedule(playing)));
        if (playing != null) {
            col.addView(choice("⏯  Player controls", null, false, v -> showHud(true, true)));
            col.addView(choice(favs.contains(playing.key()) ? "♥  Remove from favorites" : "♥  Add to favorites",
                    playing.name, false, v -> toggleFav(playing)));
        }
        col.addView(choice("🔊  Audio & subtitles", null, false, v -> showTrackMenu()));
        col.addView(section("Preferences"));
        col.addView(toggleRow("Skip channels that don't work", "Goes on to the next channel by itself",
                TvPrefs.flag(this, "autoSkip", true), enabled -> {
                    TvPrefs.setFlag(this, "autoSkip", enabled);
                }));
        col.addView(toggleRow("Data saver", "Picture up to 480p: less mobile data",
                TvPrefs.flag(this, "dataSaver", false), enabled -> {
                    TvPrefs.setFlag(this, "dataSaver", enabled);
                    // The new data saver setting is applied to the running player.
                    applyDataSaver();
                }));
        col.addView(zoomSwitch());
        col.addView(choice("🖼  Picture: " + FIT_NAMES[fit], "OK changes it",
                false, v -> cycleFit()));
        col.addView(choice("⚙  Playback settings", "quality, speed, not working channels",
                false, v -> {
                    closeMenu();
                    settingsPanel();
                }));
        col.addView(choice("🏠  My TV", "home country, categories, channels, PIN", false, v -> {
            closeMenu();
            myTv();
        }));
        col.addView(section("More"));
        col.addView(choice(Account.signedIn(this) ? "👤  Account: " + Account.name(this)
                : "👤  Sign in or sign up", null, false, v -> {
            closeMenu();
            openAccount(Account.signedIn(this) ? null : "signin");
        }));
        col.addView(choice("📋  Playlists", null, false, v -> showPlaylists()));
        col.addView(choice("↻  Reload the channels", null, false, v -> reloadStore()));
        col.addView(choice("🎮  Remote buttons guide", null, false, v -> showGuide()));
        col.addView(choice("←  Leave Live TV", null, false, v -> finish()));
        showPanel("Menu", col);
    }

    /**
     * Replaces whatever the panel host held. The panel sits at the right: up to 440 wide on TV and
     * 380 on touch, capped at 46% of the screen on TV or wide layouts and 94% on narrow ones. The
     * HUD hide timer is cancelled. Focus is set after layout, on a focused view in the content if
     * there is one, otherwise on the close button.
     */
    private void showPanel(String title, View content) {
        panelHost.removeAllViews();
        // The panel dims the rest of the screen.
        panelHost.setBackgroundColor(0x66000000);
        LinearLayout panel = ui.col();
        panel.setClickable(true);
        panel.setBackground(ui.round(0xF2101218, 18, 0x22FFFFFF));
        panel.setPadding(ui.px(18), ui.px(14), ui.px(12), ui.px(14));
        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(ui.text(title, lean ? 20 : 17, 0xFFFFFFFF, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View close = ui.icon(R.drawable.ic_x, "Close", 0xCCFFFFFF, 40, v -> closeMenu());
        close.setFocusable(true);
        head.addView(close);
        panel.addView(head, ui.margins(Ui.fillW(), 0, 0, 0, 8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        int scr = getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(
                Math.min(ui.px(lean ? 440 : 380), (int) (scr * (lean || wide() ? 0.46f : 0.94f))),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
        pl.setMargins(ui.px(10), ui.px(10), ui.px(10), ui.px(10));
        panelHost.addView(panel, pl);
        panelHost.setVisibility(View.VISIBLE);
        h.removeCallbacks(hideHudLater);
        content.findFocus();
        content.post(() -> {
            View first = content.findFocus();
            (first != null ? first : close).requestFocus();
        });
    }

    /**
     * TV only. If the full chrome already shows, only the menu button gets focus. Otherwise the
     * top bar alone shows or hides, hiding the HUD first, and focus moves to the menu button or
     * back to the picture.
     */
    private void showTopBar(boolean show) {
        if (!lean || chrome == null) return;
        if (show && chromeVisible) {
            menuBtn.requestFocus();
            return;
        }
        topOnly = show;
        // The top bar and the HUD are not shown together.
        if (show && hudVisible) showHud(false, false);
        chrome.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) menuBtn.requestFocus();
        else if (videoBox != null) videoBox.requestFocus();
        armAutoHide();
    }

    /**
     * The side panel is at most 380 wide and never more than 46% of the screen width.
     */
    private FrameLayout.LayoutParams sideLp() {
        int sw = getResources().getDisplayMetrics().widthPixels;
        return new FrameLayout.LayoutParams(Math.min(ui.px(380), (int) (sw * 0.46f)), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
    }

    /**
     * Shared text for the status pill and the sorry dialog.
     */
    private static String sorry(IptvStore.Channel c) {
        return "Sorry, " + c.name + " isn't available right now.\nWe're working on it and will let you know when it's back.";
    }

    /**
     * Offers a retry, which clears the broken mark through tune(), and a notice switch that flips
     * the current wish.
     */
    private void sorryDialog(IptvStore.Channel c) {
        boolean notifying = TvPrefs.notifyWhenBack(this).contains(c.key());
        Modal m = Modal.make(this, c.name, c.group + (country(c).isEmpty() ? "" : " · " + country(c)));
        m.body.addView(ui.text("Sorry, this channel isn't available right now. We're working on it.",
                15, ui.text, false), ui.margins(Ui.fillW(), 0, 0, 0, 8));
        m.body.addView(ui.muted(notifying ? "🔔 We'll let you know as soon as it's back."
                : "Want a heads-up when it's back?", 13.5f), Ui.fillW());
        m.button("Try it now", 2, () -> {
            m.dismiss();
            tune(c);
        });
        m.button(notifying ? "Don't notify me" : "Notify me", 0, () -> {
            setNotify(c, !notifying);
            m.dismiss();
        });
        m.show();
    }
    /**
     * rootFrame is the activity's root frame. heldKey is the key whose down event handleKey used;
     * its up event is swallowed too.
     */
    private FrameLayout rootFrame;
    private int heldKey = -1;
    /**
     * Registered with the activity, so voice results come back through onVoiceResult.
     */
    private final ActivityResultLauncher<Intent> voiceLaunch =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onVoiceResult);
    /**
     * Handed to RemoteServer while the screen is started, and cleared again in onStop.
     */
    private final RemoteServer.Player remoteLink = new EntryComparators(this);
    /**
     * Two logo download threads fed by logoQueue; with core and maximum both at 2, the zero
     * keep-alive never ends a thread.
     */
    private final ExecutorService logoIo = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, logoQueue);

    /**
     * Sets up in order: the UI night mode is recorded first so later changes can be compared; ui
     * comes before any view; prefs, the broken set and the fit come before building. The panel
     * host is added last so it covers everything. The player is made after the views it draws
     * into, data saver needs the player, and the first load comes last.
     */
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        nightChanged(getResources().getConfiguration());
        Immersive.apply(this);
        ui = new Ui(this);
        lean = App.isTv();
        readPrefs();
        broken = IptvStore.broken(this);
        fit = zoomDefault() ? 1 : 0;

        FrameLayout layout = new FrameLayout(this);
        layout.setBackgroundColor(lean ? 0xFF000000 : ui.bg);
        setContentView(layout);
        Immersive.pad(layout);
        rootFrame = layout;

        if (lean) {
            layout.addView(buildLean(),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            layout.addView(build(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.addView(buildSidePanel(), sideLp());
        }

        // Modal overlay hosted above the player.
        panelHost = new FrameLayout(this);
        panelHost.setVisibility(View.GONE);
        panelHost.setOnClickListener(v -> hidePanel());
        layout.addView(panelHost, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The lean layout never changes shape, so only the touch layout needs placing.
        if (!lean) applyLayout();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Back always goes through goBack, which closes the top layer first.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                TvActivity.handleBack(TvActivity.this);
            }
        });
        makePlayer();
        video.setResizeMode(FIT_MODES[fit]);
        applyDataSaver();
        // Data saver is applied again once the app config refreshes; the pulled prefs are read
        // again and the list refilled.
        AppConfig.refresh(this, () -> applyDataSaver());
        TvPrefs.pull(this, () -> { readPrefs(); refilter(); });
        load(false);
    }

    /**
     * A change between light and dark rebuilds the activity; any other change, such as rotation,
     * only lays the views out again.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (nightChanged(configuration)) {
            recreate();
            return;
        }
        applyLayout();
    }

    /**
     * Handler callbacks go first so no posted step touches the released player. Both pools are
     * shut down with interrupts, and any room this screen muted is handed back.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        h.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        player = null;
        io.shutdownNow();
        logoIo.shutdownNow();
        unmuteRoom();
    }

    /**
     * Registers the phone remote and resumes playback unless the viewer paused. If this tune
     * already reported ok, the watch count restarts, since onStop's logWatch set readyAt to 0.
     */
    @Override
    public void onStart() {
        super.onStart();
        RemoteServer.setPlayer(remoteLink);
        armAutoHide();
        if (player != null && playing != null && !userPaused) {
            if (readyAt == 0 && reportedOk) readyAt = System.currentTimeMillis();
            // An idle player won't resume on a bare play(): reopen the channel instead.
            if (player.getPlaybackState() == Player.STATE_IDLE) play(playing);
            else player.play();
        }
    }

    /**
     * Pauses, reports the watched time, and pushes prefs to TvPrefs' remote copy.
     */
    @Override
    public void onStop() {
        super.onStop();
        RemoteServer.clearPlayer(remoteLink);
        if (player != null) player.pause();
        logWatch();
        TvPrefs.push(this);
    }

    /**
     * Only on API 26 or later, with a playing player and picture-in-picture support; the window is
     * 16:9, and a refusal is ignored.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving mid-play: continue in picture-in-picture where supported.
        if (Build.VERSION.SDK_INT >= 26 && player != null && player.isPlaying()
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                enterPictureInPictureMode(new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(16, 9)).build());
            } catch (Exception ignored) { }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        // The flag must be set before applyLayout, since wide() reads it.
        super.onPictureInPictureModeChanged(inPip, newConfig);
        pip = inPip;
        if (inPip) {                       // clean frame: video only, no chrome or OSD
            showHud(false, false);
            hidePanelIfOpen();
            status.setVisibility(View.GONE);
            osd.setVisibility(View.GONE);
        }
        applyLayout();
    }

    /**
     * Every key press restarts the timers. A held key repeating inside the list counts as fast
     * scrolling, so logo downloads wait. A used key-down records its code so the matching key-up
     * is swallowed too, instead of reaching a view.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (lean) armAutoHide();
            armHudHide();
            if (e.getRepeatCount() > 0 && list != null && list.hasFocus()) movingFast();
        }
        int k = e.getKeyCode();
        // A handled key also swallows its matching key-up.
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (handleKey(k)) { heldKey = k; return true; }
        } else if (e.getAction() == KeyEvent.ACTION_UP && k == heldKey) {
            heldKey = -1;
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Touches restart the timers but never stop the touch from reaching views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (lean) armAutoHide();
            armHudHide();
        }
        return super.dispatchTouchEvent(ev);
    }

    // LEFT/RIGHT inside the channel strip moves to the neighbouring tile, or on to the
    // next category at either end.
    private boolean stripKey(int code) {
        if (!lean || !chromeVisible || list == null || code != KeyEvent.KEYCODE_DPAD_LEFT
                && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        View f = getCurrentFocus();
        if (f == null || f == list || !isInside(f, list)) return false;
        while (f.getParent() != list && f.getParent() instanceof View) f = (View) f.getParent();
        RecyclerView.ViewHolder vh = list.getChildViewHolder(f);
        int from = vh == null ? -1 : vh.getAbsoluteAdapterPosition();
        if (from == RecyclerView.NO_POSITION) return true;
        int to = from + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
        if (to < 0 || to >= shown.size()) browseCategory(code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
        else focusTile(to);
        return true;
    }

    /**
     * The section parameter is the row's icon resource. The switch starts from the stored flag,
     * and a tap flips the stored flag.
     */
    private View switchRow(int section, String title, String sub, String key,
                                  boolean dflt, Runnable apply) {
        SwitchCompat sw = Modal.toggle(ui, TvPrefs.flag(this, key, dflt));
        return Modal.row(ui, section, title, sub, sw, v -> onSwitchRowClick(key, dflt, sw, apply, v));
    }

    private void toast(String m) { App.toast(this, m); }

    /**
     * TvPrefs returns the new state. Inside the favourites category the list is refilled, since
     * the channel may leave it; otherwise a repaint is enough. Chips repaint because stepping
     * skips "fav" while favourites are empty.
     */
    private void toggleFav(IptvStore.Channel ch) {
        boolean on = TvPrefs.toggleFavorite(this, ch.key());
        readPrefs();
        if (ch == playing) showIdleFor(ch);
        if (hudVisible) paintHud();
        if ("fav".equals(filter)) refilter();
        else adapter.notifyDataSetChanged();
        paintChips();
        toast(on ? "Added to favorites" : "Removed from favorites");
    }

    // Shows or hides the channel list (over the video).
    private void toggleList() {
        if (hudVisible) showHud(false, false);   // one overlay at a time
        if (lean) {                         // on TV this button shows/hides the channel list
            setLeanChrome(!chromeVisible);
            return;
        }
        if (wide()) {
            panelOpen = !panelOpen;
            if (!panelOpen) hideKeyboard();  // the panel is closing
            applyLayout();
            if (panelOpen) armAutoHide();
        } else {
            // Narrow touch layout: the list is already on screen, so it scrolls to the playing
            // channel and takes focus.
            int i = playing == null ? -1 : shown.indexOf(playing);
            if (i >= 0) list.scrollToPosition(i);
            list.requestFocus();
        }
    }

    private void toggleMenu() {
        if (panelHost != null && panelHost.getVisibility() == View.VISIBLE) hidePanel();
        else showMenu();
    }

    // Un-muting also restores the level if it had been dialled to zero, so it's audible.
    private void toggleMute() {
        muted = !muted;
        if (!muted && volume == 0f) volume = 0.6f;
        applyVolume();
        osd(muted ? "Muted" : "Sound on");
    }

    /**
     * A stopped or ended player replays the channel, which is how a channel recovers after an
     * error. Pausing records userPaused so READY won't restart it. Resuming before READY restarts
     * the 20 s start timeout; pausing cancels it.
     */
    private void togglePlay() {
        if (player == null || playing == null) return;
        int st = player.getPlaybackState();
        if (st == Player.STATE_IDLE || st == Player.STATE_ENDED) {       // recover from an error
            play(playing);
            return;
        }
        boolean pause = player.getPlayWhenReady();
        userPaused = pause;
        player.setPlayWhenReady(!pause);
        h.removeCallbacks(timeout);
        if (!pause && st != Player.STATE_READY) h.postDelayed(timeout, 20000); // resuming while buffering
        osd(pause ? "\u275a\u275a  Paused" : "\u25B6  Playing");
    }

    /**
     * A row with a title, optional subtitle and an ON/OFF pill. The state lives in a one-element
     * array that the click listener flips; each tap repaints the pill and passes the new value to
     * onChange.
     */
    private View toggleRow(String title, String sub, boolean on, Consumer<Boolean> onChange) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.px(4f), ui.px(8f), ui.px(4f), ui.px(8f));
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackground(ui.ripple(ui.round(0, 10f, 0), true));
        LinearLayout texts = ui.col();
        texts.addView(ui.text(title, lean ? 15f : 14f, -1, true));
        if (sub != null) texts.addView(ui.text(sub, lean ? 12.5f : 11.5f, -1711276033, false));
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView pill = ui.text(on ? "ON" : "OFF", 12f, -1, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(ui.px(12f), ui.px(4f), ui.px(12f), ui.px(4f));
        pill.setBackground(ui.round(on ? -1767148 : 1157627903, 999f, 0));
        row.addView(pill);
        boolean[] state = {on};
        row.setOnClickListener(v -> {
            state[0] = !state[0];
            pill.setText(state[0] ? "ON" : "OFF");
            pill.setBackground(ui.round(state[0] ? -1767148 : 1157627903, 999f, 0));
            onChange.accept(state[0]);
        });
        return row;
    }

    // ── video ────────────────────────────────────────────────────────────────────────────
    private void startStream() {
        String[] s = playing.streams.isEmpty()
                ? new String[]{playing.url, null, null} : playing.streams.get(streamAt);

        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(s[1] == null || s[1].isEmpty() ? "Mozilla/5.0 (Linux; Android) SyncWave TV" : s[1])
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(12000).setReadTimeoutMs(12000);
        if (s[2] != null && !s[2].isEmpty()) {
            HashMap<String, String> map = new HashMap<>(); map.put("Referer", s[2]); http.setDefaultRequestProperties(map);
        }
        MediaItem item = new MediaItem.Builder().setUri(Uri.parse(s[0]))
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(playing.name).setArtist(playing.group).build())
                .build();
        try {
            player.setMediaSource(new DefaultMediaSourceFactory(this).setDataSourceFactory(http).createMediaSource(item));
        } catch (RuntimeException e) {
            IptvStore.Channel failing = playing;
            h.post(() -> onError(failing));
            return;
        }
        player.prepare();
        player.setPlayWhenReady(true);
        player.play();
        h.removeCallbacks(timeout);
        h.postDelayed(timeout, 20000);   // if still not rendering after 20s, move on
    }

    /**
     * On TV the chrome comes up first so the results are visible. Without a speech recognizer, or
     * if it fails to start, focus goes to the search box for typing.
     */
    private void startVoiceSearch() {
        if (lean) setLeanChrome(true, false);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a channel, category or country");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            toast("Voice search isn't available on this device");
            focusSearch();
            return;
        }
        try {
            voiceLaunch.launch(intent);
        } catch (Exception e) {
            toast("Couldn't start voice search");
            focusSearch();
        }
    }

    /**
     * With nothing shown, it moves to the next category. A channel not in the list starts the list
     * at its first or last entry. Inside the list it plays the neighbour. At an edge, a real
     * category (not "all") hands over to the next category. Otherwise it wraps: with 5 channels,
     * stepping forward from index 4 plays index 0.
     */
    private void step(int dir) {
        if (shown.isEmpty()) { advanceCategory(dir); return; }
        int i = playing == null ? -1 : shown.indexOf(playing);
        if (i < 0) { play(shown.get(dir > 0 ? 0 : shown.size() - 1)); reveal(); return; }
        int next = i + dir;
        if (next >= 0 && next < shown.size()) { play(shown.get(next)); reveal(); return; }
        // Edge of the list: a category moves on to the next one instead of wrapping.
        if (catKeys.contains(filter) && !"all".equals(filter) && advanceCategory(dir)) return;
        int ni = ((next % shown.size()) + shown.size()) % shown.size();     // wrap as last resort
        play(shown.get(ni)); reveal();
    }

    /**
     * A track's own label wins. Otherwise the language code becomes a capitalised display name in
     * the device locale, e.g. "fr" → "French". "und" (undetermined) and no language fall back to
     * the numbered name.
     */
    private static String trackName(Format f, String fallback) {
        if (f.label != null && !f.label.isEmpty()) return f.label;
        if (f.language != null && !f.language.isEmpty() && !"und".equals(f.language)) {
            String d = new Locale(f.language).getDisplayLanguage();
            return d.isEmpty() ? f.language : d.substring(0, 1).toUpperCase(Locale.ROOT) + d.substring(1);
        }
        return fallback;
    }

    // Hands the room's audio back if it was muted for this screen.
    private void unmuteRoom() {
        RoomSession session = RoomSession.current();
        if (mutedRoom && session != null && !session.isClosed()) {
            session.muted = false;
            mutedRoom = false;
            SyncEngine engine = session.engine;
            if (engine != null) engine.step();
            session.notifyState();
        }
    }

    /**
     * A channel is switched off by its own key, its country, its category or its first language.
     */
    private boolean userHides(IptvStore.Channel ch, Set<String> countries, Set<String> categories,
                              Set<String> languages) {
        if (hiddenChannels.contains(ch.key())) return true;
        if (ch.country != null && countries.contains(ch.country)) return true;
        if (ch.category != null && categories.contains(ch.category)) return true;
        // only the first listed language counts
        String lang = ch.language == null ? "" : ch.language.split(",")[0];
        return !lang.isEmpty() && languages.contains(lang);
    }

    /**
     * The 16:9 height for the current width, e.g. 1080 wide gives 608.
     */
    private int videoHeight() {
        return Math.round(getResources().getDisplayMetrics().widthPixels * 9f / 16f);
    }

    /**
     * Channels that pass the global switches (not broken, not locked, not switched off) whatever
     * the category, country or search; the group chips and the phone remote list from this.
     */
    private List<IptvStore.Channel> visibleForGroups() {
        Set<String> countries = TvPrefs.off(this, "country");
        Set<String> categories = TvPrefs.off(this, "category");
        Set<String> languages = TvPrefs.off(this, "language");
        ArrayList<IptvStore.Channel> out = new ArrayList<>();
        for (IptvStore.Channel ch : all) {
            if (!isBroken(ch) && !isLocked(ch) && !userHides(ch, countries, categories, languages)) out.add(ch);
        }
        return out;
    }

    // Flags fast scrolling and schedules the settle step once the list comes to rest.
    private void watchScrollSpeed(RecyclerView rv) {
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE && TvActivity.scrolledFast(TvActivity.this)) {
                    TvActivity.handlerOf(TvActivity.this).removeCallbacks(TvActivity.scrollSettle(TvActivity.this));
                    TvActivity.handlerOf(TvActivity.this).postDelayed(TvActivity.scrollSettle(TvActivity.this), 80L);
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (Math.abs(dy) + Math.abs(dx) > TvActivity.uiOf(TvActivity.this).px(28f)) {
                    TvActivity.noteFastScroll(TvActivity.this);
                }
            }
        });
    }

    /**
     * Fullscreen, picture-in-picture or landscape count as wide.
     */
    private boolean wide() {
        return fullscreen || pip
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Channels start zoomed to fill unless the viewer turned this off.
     */
    private boolean zoomDefault() {
        return TvPrefs.flag(this, "zoomDefault", true);
    }

    /**
     * The same switch appears in the menu and in the settings panel.
     */
    private View zoomSwitch() {
        return toggleRow("Fill the screen by default",
                "Every channel starts full screen (zoom, no black bars); off: the whole picture", zoomDefault(),
                this::onZoomDefaultChanged);
    }

    /**
     * Static bridges for listener classes that cannot reach private members themselves.
     */
    public static void relayHudClick7(TvActivity activity, View view) {
        activity.onHudClick7(view);
    }

    public static void relayMenuClick6(TvActivity activity, View view) {
        activity.onMenuClick6(view);
    }

    public static void relayHudClick13(TvActivity activity, View view) {
        activity.onHudClick13(view);
    }

    public static Ui uiOf(TvActivity activity) {
        return activity.ui;
    }

    public static void relayVoiceResult(TvActivity activity, ActivityResult result) {
        activity.onVoiceResult(result);
    }

    public static void relayChipClick(TvActivity activity, String key, View view) {
        activity.onChipClick(key, view);
    }

    public static void relayMenuClick0(TvActivity activity, View view) {
        activity.onMenuClick0(view);
    }

    /**
     * Read by the player listener, so READY and error recovery respect a manual pause.
     */
    public static boolean isUserPaused(TvActivity activity) {
        return activity.userPaused;
    }

    public static void relayLogoBound(TvActivity activity, Holder holder, Bitmap bitmap) {
        activity.onLogoBound(holder, bitmap);
    }

    public static void relayRevealed(TvActivity activity, int i) {
        activity.onRevealed(i);
    }

    public static void relayZoomDefaultChanged(TvActivity activity, Boolean on) {
        activity.onZoomDefaultChanged(on);
    }

    /**
     * The volume bar's listener sets muted and volume through these, then calls runApplyVolume.
     */
    public static void setMuted(TvActivity activity, boolean muted) {
        activity.muted = muted;
    }

    public static void relayHudClick9(TvActivity activity, View view) {
        activity.onHudClick9(view);
    }

    public static void relayPlaybackTimeout(TvActivity activity) {
        activity.onPlaybackTimeout();
    }

    public static void relaySettingsToggle(TvActivity activity, Boolean on) {
        activity.onSettingsToggle(on);
    }

    public static void setReadyAt(TvActivity activity, long readyAt) {
        activity.readyAt = readyAt;
    }

    public static void relayMenuToggle(TvActivity activity, Boolean on) {
        activity.onMenuToggle(on);
    }

    public static void relayBuildClick(TvActivity activity, View view) {
        activity.onBuildClick(view);
    }

    public static void relayMyTvClick(Dialog dialog, View view) {
        onMyTvClick(dialog, view);
    }

    public static void markReportedOk(TvActivity activity) {
        activity.reportedOk = true;
    }

    public static void relayLeanClick4(TvActivity activity, View view) {
        activity.onLeanClick4(view);
    }

    public static void relayHudClick11(TvActivity activity, View view) {
        activity.onHudClick11(view);
    }

    public static void relayLeanClick2(TvActivity activity, View view) {
        activity.onLeanClick2(view);
    }

    public static void resetSkipsInRow(TvActivity activity) {
        activity.skipsInRow = 0;
    }

    public static void relayTrackPicked(TvActivity activity, Tracks.Group group, int[] indices, String label, View view) {
        activity.onTrackPicked(group, indices, label, view);
    }

    public static void relaySidePanelClick(TvActivity activity, View view) {
        activity.onSidePanelClick(view);
    }

    public static void setVolume(TvActivity activity, float volume) {
        activity.volume = volume;
    }

    /**
     * Sign-in can change prefs and favourites, so the list refills when the account screen
     * returns.
     */
    private final androidx.activity.result.ActivityResultLauncher<Intent> accountLaunch =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> refilter());
    /**
     * One adapter serves the touch list and the lean tile row; it reads shown.
     */
    private final Adapter adapter = new Adapter();

    /**
     * Same as the six-argument form, with no fallback on a miss.
     */
    private void logo(final String url, final OnBitmap out, final Object token, final ImageView iv, final int size) {
        logo(url, out, token, iv, size, null);
    }

    /** Centers its single child and scales it down so it fits the box. */
    public static final class FitBox extends FrameLayout {
        /**
         * The box always takes the size it is given; only the child is scaled.
         */
        public FitBox(Context c) { super(c); }
        @Override public void onMeasure(int wSpec, int hSpec) {
            int W = MeasureSpec.getSize(wSpec), H = MeasureSpec.getSize(hSpec);
            setMeasuredDimension(W, H);
            if (getChildCount() == 0) return;
            View cur = getChildAt(0);
            // The child is measured at most as wide as the box and with unlimited height. The
            // scale is the smallest of 1, H/h and W/w: a 500×800 child in a 500×400 box is scaled
            // by 0.5, and a smaller child is never scaled up.
            cur.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.AT_MOST),
                                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            float sy = H / (float) Math.max(1, cur.getMeasuredHeight());
            float sx = W / (float) Math.max(1, cur.getMeasuredWidth());
            float s = Math.min(1f, Math.min(sy, sx));
            // The pivot at the child's centre keeps it centred once onLayout centres its unscaled
            // bounds.
            cur.setPivotX(cur.getMeasuredWidth()  / 2f);
            cur.setPivotY(cur.getMeasuredHeight() / 2f);
            cur.setScaleX(s);
            cur.setScaleY(s);
        }
        @Override public void onLayout(boolean ch, int l, int t, int r, int b) {
            if (getChildCount() == 0) return;
            View cur = getChildAt(0);
            int cw = cur.getMeasuredWidth(), ch2 = cur.getMeasuredHeight();
            // Centres the child's measured size in the box; scaling happens around that centre, so
            // the visible content stays centred.
            int left = ((r - l) - cw) / 2;
            int top  = ((b - t) - ch2) / 2;
            cur.layout(left, top, left + cw, top + ch2);
        }
    }

    /**
     * Serves rows from shown and creates TV tiles or touch rows depending on the layout. All
     * handlers check h.ch first, because a holder can exist before its first bind.
     */
    public final class Adapter extends RecyclerView.Adapter<Holder> {
        private Adapter() {}

        static void onRowClick(Adapter ad, Holder h, View v) { if (h.ch != null) ad.owner().play(h.ch); }
        static void onLeanClick(Adapter ad, Holder h, View v) { if (h.ch != null) ad.owner().play(h.ch); }
        static void onFavoriteClick(Adapter ad, Holder h, View v) { if (h.ch != null) ad.owner().toggleFav(h.ch); }
        static boolean onRowLongClick(Adapter ad, Holder h, View v) { if (h.ch != null) ad.owner().channelOptions(h.ch); return true; }
        static boolean onLeanLongClick(Adapter ad, Holder h, View v) { if (h.ch != null) ad.owner().channelOptions(h.ch); return true; }
        /**
         * A tile counts as current when it holds the playing object or a channel with the same
         * key, since a reload creates new objects for the same channel.
         */
        static void onLeanFocusChange(Adapter ad, Holder h, LinearLayout root, View v, boolean focused) {
            if (h.ch == null) return;
            IptvStore.Channel now = ad.owner().playing;
            ad.paintLeanTile(root, h.ch == now || (now != null && h.ch.key().equals(now.key())), focused);
        }
        private TvActivity owner() { return TvActivity.this; }

        @Override public int getItemCount() { return TvActivity.getShown(TvActivity.this).size(); }

        /**
         * TV tiles are 150 wide. The badge and star exist but stay hidden, so both layouts share
         * one Holder shape.
         */
        private Holder createLeanHolder() {
            LinearLayout root = ui.col(); root.setGravity(Gravity.CENTER_HORIZONTAL);
            root.setPadding(ui.px(10), ui.px(8), ui.px(10), ui.px(8));
            RecyclerView.LayoutParams _rlp = new RecyclerView.LayoutParams(ui.px(150), ViewGroup.LayoutParams.MATCH_PARENT);
            _rlp.rightMargin = ui.px(10); root.setLayoutParams(_rlp);
            root.setFocusable(true); root.setClickable(true);
            ImageView logo = new ImageView(TvActivity.this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setBackground(ui.round(0xFF20263D, 10, 0));
            logo.setPadding(ui.px(6), ui.px(6), ui.px(6), ui.px(6));
            SyncLoader loader = new SyncLoader(TvActivity.this, 1); root.addView(TvActivity.createLogoBox(TvActivity.this, logo, loader, 56), Ui.lp(ui.px(56), ui.px(56)));
            TextView name = ui.ellipsize(ui.text("", 13, Color.WHITE, true), 2);
            name.setGravity(Gravity.CENTER_HORIZONTAL);
            root.addView(name, ui.margins(Ui.fillW(), 0, 6, 0, 0));
            TextView sub = ui.ellipsize(ui.muted("", 11), 1); sub.setGravity(Gravity.CENTER_HORIZONTAL); sub.setTextColor(0xFFA3A9BF);
            root.addView(sub, Ui.fillW());
            TextView badge = ui.text("", 10, ui.bad, true); badge.setVisibility(View.GONE);
            ImageButton star = ui.icon(R.drawable.ic_star, "Favorite", ui.muted, 1, null);
            star.setVisibility(View.GONE);
            Holder h = new Holder(root, logo, loader, name, sub, badge, star);
            root.setOnClickListener(v -> { if (h.ch != null) TvActivity.runPlay(TvActivity.this, h.ch); });
            root.setOnLongClickListener(v -> { if (h.ch != null) TvActivity.runChannelOptions(TvActivity.this, h.ch); return true; });
            // Focus changes repaint the tile's fill and ring, since the row background is drawn by
            // hand rather than through a state list.
            root.setOnFocusChangeListener((v, f) -> { if (h.ch == null) return; boolean cur = h.ch == TvActivity.getPlaying(TvActivity.this) || (TvActivity.getPlaying(TvActivity.this) != null && h.ch.key().equals(TvActivity.getPlaying(TvActivity.this).key())); paintLeanTile(root, cur, f); });
            return h;
        }

        /**
         * Focus beats current: focused tiles get the brightest fill and a 3-unit ring, the playing
         * one a 2-unit red ring, and the rest a 1-unit ring.
         */
        private void paintLeanTile(View v, boolean cur, boolean foc) {
            int fill = foc ? 0xFF3A1216 : (cur ? 0xFF2A1013 : 0xFF161B2E);
            int stroke = foc ? 0xFFFF4D57 : (cur ? 0xFFE50914 : 0xFF2A3150);
            GradientDrawable bg = ui.round(fill, 14, 0);
            bg.setStroke(ui.px(foc?3:(cur?2:1)), stroke);
            v.setBackground(bg);
        }

        /**
         * Touch rows show logo, name, sub line, a "Not working" badge and a favourite star. A
         * click plays, a long press opens the channel options, and the star toggles the favourite.
         */
        @Override public Holder onCreateViewHolder(ViewGroup p, int vt) {
            if (TvActivity.isLean(TvActivity.this)) return createLeanHolder();
            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ui.px(8), ui.px(8), ui.px(4), ui.px(8));
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = ui.px(6); row.setLayoutParams(lp);

            ImageView logo = new ImageView(TvActivity.this);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setBackground(ui.round(ui.surface2, 10, 0));
            logo.setPadding(ui.px(4), ui.px(4), ui.px(4), ui.px(4));
            SyncLoader loader = new SyncLoader(TvActivity.this, 1);
            row.addView(TvActivity.createLogoBox(TvActivity.this, logo, loader, 48),
                    ui.margins(Ui.lp(ui.px(48), ui.px(48)), 0, 0, 12, 0));

            LinearLayout col = ui.col();
            TextView name = ui.ellipsize(ui.text("", 14.5f, ui.text, true), 1);
            TextView sub = ui.ellipsize(ui.muted("", 12), 1);
            col.addView(name, Ui.fillW());
            col.addView(sub, Ui.fillW());
            row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView badge = ui.text("Not working", 10.5f, ui.bad, true);
            badge.setPadding(ui.px(8), ui.px(2), ui.px(8), ui.px(2));
            badge.setBackground(ui.round(Ui.alpha(ui.bad, 0.12f), 999, 0));
            row.addView(badge, ui.margins(Ui.wrap(), 6, 0, 2, 0));

            ImageButton star = ui.icon(R.drawable.ic_star, "Favorite", ui.muted, 40, null);
            row.addView(star);

            Holder h = new Holder(row, logo, loader, name, sub, badge, star);
            row.setOnClickListener(v -> {
                if (h.ch != null) TvActivity.runPlay(TvActivity.this, h.ch);
            });
            row.setOnLongClickListener(v -> {
                if (h.ch != null) TvActivity.runChannelOptions(TvActivity.this, h.ch);
                return true;
            });
            star.setOnClickListener(v -> {
                if (h.ch != null) TvActivity.runToggleFav(TvActivity.this, h.ch);
            });
            return h;
        }

        /**
         * Holder.ch is set first so listeners and the logo binder see the new channel. The 1-based
         * number in the sub line matches what tuneTypedNumber plays for the same digits. Broken
         * channels are dimmed to 55%.
         */
        @Override public void onBindViewHolder(Holder h, int pos) {
            final IptvStore.Channel c = (IptvStore.Channel) TvActivity.getShown(TvActivity.this).get(pos);
            h.ch = c;
            boolean playing = c == TvActivity.getPlaying(TvActivity.this) || (TvActivity.getPlaying(TvActivity.this) != null && c.key().equals(TvActivity.getPlaying(TvActivity.this).key()));
            boolean dead = TvActivity.isChannelBroken(TvActivity.this, c);
            boolean fav = TvActivity.getFavs(TvActivity.this).contains(c.key());

            if (TvActivity.isLean(TvActivity.this)) {
                paintLeanTile(h.itemView, playing, h.itemView.isFocused());
                // Tiles have no star, so the favourite and featured marks go into the name.
                h.name.setText(c.name + (fav ? " \u2665" : "") + (c.featured ? " \u2605" : ""));
                h.sub.setText((pos + 1) + " \u00b7 " + (dead ? "Not working" : c.group));
                h.name.setAlpha(dead ? 0.55f : 1f);
                TvActivity.runBindLogo(TvActivity.this, h, c); return;
            }

            GradientDrawable bg = ui.round(playing ? Ui.alpha(0xFFE50914, 0.10f) : ui.surface, 14,
                    playing ? 0xFFE50914 : ui.line);
            h.itemView.setBackground(ui.ripple(bg, true));

            h.name.setText(c.name + (c.featured ? " \u2605" : ""));
            h.sub.setText((pos + 1) + " \u00b7 " + c.group
                    + (TvActivity.countryOf(TvActivity.this, c).isEmpty() ? "" : " \u00b7 " + TvActivity.countryOf(TvActivity.this, c))
                    + (dead && c.err != null ? " \u00b7 " + c.err : ""));

            h.name.setAlpha(dead ? 0.55f : 1f);
            h.badge.setVisibility(dead ? View.VISIBLE : View.GONE);

            h.star.setImageResource(fav ? R.drawable.ic_star_on : R.drawable.ic_star);
            h.star.setColorFilter(fav ? ui.warn : ui.muted);

            TvActivity.runBindLogo(TvActivity.this, h, c);
        }

    }

    /**
     * The query is trimmed and lower-cased. The box text is written only when it differs, because
     * setText would fire the text watcher and post another apply. On TV the chrome comes up. The
     * list scrolls to the top, and on TV the first tile takes focus. A non-empty search shows its
     * count and words on the OSD.
     */
    private void applySearch(String q, boolean resetScroll) {
        query = q == null ? "" : q.trim().toLowerCase(Locale.ROOT);
        if (search != null && !search.getText().toString().equals(q == null ? "" : q)) {
            search.setText(q == null ? "" : q);
            search.setSelection(search.getText().length());
        }
        paintClearSearch();
        if (lean) setLeanChrome(true, false);
        refilter();
        if (resetScroll && list != null) {
            list.scrollToPosition(0);
            if (lean && !shown.isEmpty()) {
                list.post(() -> { View v = list.getChildAt(0); if (v != null) v.requestFocus(); });
            }
        }
        if (!query.isEmpty()) osd("Search \u00b7 " + shown.size() + " channels\n\u201c" + q.trim() + "\u201d");
        armAutoHide();
    }

    /**
     * The view is tagged before anything else, so any older pending result for it is dropped. An
     * empty URL runs the miss step. A cached thumbnail is delivered at once, on this thread.
     * Otherwise the download is queued, and a refusal after the pool has shut down is ignored.
     */
    private void logo(final String url, final OnBitmap cb, final Object token, final ImageView iv, final int size, final Runnable onMiss) {
        iv.setTag(R.id.tv_logo_tag, token);
        if (url == null || url.isEmpty()) { if (onMiss != null) onMiss.run(); return; }
        Bitmap hit = CoverArt.cachedThumb(url);
        if (hit != null) { cb.got(hit); return; }
        try { logoIo.execute(() -> fetchLogo(token, iv, url, size, cb, onMiss)); } catch (RejectedExecutionException ignored) {}
    }

    /**
     * A non-null start is passed to the account screen as the "start" extra; callers use "signin"
     * and "signup".
     */
    private void openAccount(String start) {
        Intent it = new Intent(this, AccountActivity.class);
        if (start != null) it.putExtra("start", start);
        accountLaunch.launch(it);
    }

    /**
     * The chrome and the bottom bar always show or hide together, and topOnly is cleared. Showing
     * hides the HUD and can focus the list; hiding puts focus on the picture.
     */
    private void setLeanChrome(boolean show, boolean focusList) {
        chromeVisible = show; topOnly = false;
        if (show && hudVisible) { showHud(false, false); }
        if (chrome != null) chrome.setVisibility(show ? View.VISIBLE : View.GONE);
        if (bottomBar != null) bottomBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show && focusList && list != null) list.requestFocus();
        else if (!show && videoBox != null) videoBox.requestFocus();
        armAutoHide();
    }

    /* ── members the pieces and the helper classes call ─────────────────── */

    /** The channel the phone remote has picked with next / prev or play, before it is played. */
    private IptvStore.Channel remoteSel;

    /** Closes the overlay panel and gives focus back to the picture or the list. */
    private void hidePanel() {
        // Also restarts the auto-hide timer, since panels hold the chrome up.
        if (panelHost == null) return;
        panelHost.removeAllViews();
        panelHost.setVisibility(View.GONE);
        if (lean) {
            if (videoBox != null) videoBox.requestFocus();
        } else if (list != null) list.requestFocus();
        armAutoHide();
    }

    private void hidePanelIfOpen() {
        if (panelHost != null && panelHost.getVisibility() == View.VISIBLE) hidePanel();
    }

    private void closeMenu() {
        hidePanel();
    }

    /**
     * Closes the soft keyboard for whichever view has focus; with no focus nothing happens.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && focused != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /** True when v is the container itself or sits somewhere inside it. */
    private static boolean isInside(View v, View container) {
        // Walks parents until the container is found or there is no parent View left; a null
        // container gives false.
        if (container == null) return false;
        for (View cur = v; cur != null; cur = cur.getParent() instanceof View ? (View) cur.getParent() : null) {
            if (cur == container) return true;
        }
        return false;
    }

    private void finishWithTransition() {
        finish();
        // The cross-fade must be set right after finish() to apply to this exit.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** fail() keys the broken set by URL; the catalog also marks channels it knows are down. */
    private boolean isBroken(IptvStore.Channel c) {
        // A channel counts as broken if it failed here or the catalog reports it down.
        return (broken != null && broken.contains(c.url)) || c.serverBroken();
    }

    /** Locked until a right PIN opens them: nsfw channels and the catalog's locked categories. */
    private boolean isLocked(IptvStore.Channel c) {
        if (unlocked) return false;
        return c.nsfw || (c.category != null && Catalog.meta().locked.contains(c.category));
    }

    /** A white HUD icon; a click also re-arms the HUD timer. */
    private ImageButton hudIcon(int icon, String desc, int size, View.OnClickListener l) {
        // The wrapped listener also restarts the HUD hide timer.
        ImageButton b = ui.icon(icon, desc, 0xFFFFFFFF, size, new TvDelegatingClickListener(this, l, 1));
        b.setFocusable(true);
        return b;
    }

    /** An icon with its label under it: the label is child 1 and hides on narrow screens. */
    private View hudButton(int icon, String label, int size, View.OnClickListener l) {
        LinearLayout box = ui.col();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        View.OnClickListener wrapped = new TvDelegatingClickListener(this, l, 0);
        ImageButton b = ui.icon(icon, label, 0xFFFFFFFF, size, wrapped);
        b.setFocusable(true);
        box.addView(b);
        TextView text = ui.text(label, 11, 0xCCFFFFFF, false);
        text.setGravity(Gravity.CENTER);
        box.addView(text, Ui.wrap());
        hudLabels.add(text);
        return box;
    }

    /**
     * Named entry points for the buttons the build methods create.
     */
    private void playRelative(int dir) { step(dir); }

    private void nudgeSeek(long ms) { seekBy(ms); }

    private void togglePlayPause() { togglePlay(); }

    private void toggleFavorite() {
        if (playing != null) toggleFav(playing);
    }

    private void engageTouchLock() { lockTouch(); }

    private void openEqPanel() { audioPanel(); }

    private void openFitPanel() { cycleFit(); }

    private void openSchedule() { schedule(playing); }

    private void showChannelList() { toggleList(); }

    /**
     * Switches fullscreen on and off.
     */
    private void showFullscreen() { setFullscreen(!fullscreen); }

    private void showPlaybackSettings() { settingsPanel(); }

    private void showRemoteGuideDialog() { showGuide(); }

    private void showSidePanel() { toggleMenu(); }

    private void showTvApiSheet() { myTv(); }

    private void reloadContent() { load(true); }

    /** A tap on the touch picture: while locked it only offers the unlock button. */
    private void toggleChrome() {
        if (touchLocked) flashUnlock();
        else showHud(!hudVisible, false);
    }

    /** The account rows at the top of My TV; returns the first, which takes focus. */
    private View accountCard(LinearLayout into, Dialog d) {
        boolean in = Account.signedIn(this);
        into.addView(Modal.section(ui, "Account"));
        View first = Modal.row(ui, R.drawable.ic_device, in ? Account.name(this) : "Sign in",
                "Favourites and choices follow you to every screen",
                Modal.badgeArrow(ui, in ? "Account" : "Sign in", false), new TvActivityClick(this, d, in ? 3 : 4));
        into.addView(first, gapBelow());
        if (!in) {
            into.addView(Modal.row(ui, R.drawable.ic_device, "Sign up", "Make an account",
                    Modal.badgeArrow(ui, "New", false), new TvActivityClick(this, d, 5)), gapBelow());
        }
        return first;
    }

    private void accountPanel() { onSettingsAccount(null); }

    private void pinPanel() { onSettingsMyTv(null); }

    /**
     * Runs on io; the result goes to the main thread with the channel, so onGuideLoaded can drop
     * it if the channel changed.
     */
    private void fetchGuide(IptvStore.Channel c) {
        JSONArray nowNext = Catalog.nowNext(this, c.epg);
        h.post(new TvChannelArrayTask(this, c, nowNext, 1));
    }

    private void fetchLogo(Object tag, ImageView view, String url, int size, OnBitmap onBitmap, Runnable fallback) {
        loadLogoInBackground(tag, view, url, size, onBitmap, fallback);
    }

    /** Runs on io: loads the source and hands the list, or the failure, to the main thread. */
    private void loadInBackground(String key, boolean refresh) {
        try {
            List<IptvStore.Channel> channels = IptvStore.load(this, key, refresh);
            h.post(new MessageTask(this, channels, 9));
        } catch (Exception e) {
            h.post(new MessageTask(this, e, 10));
        }
    }

    /** A finished load: the list, the home country once, then chips, filters and good news. */
    private void onChannelsLoaded(List<IptvStore.Channel> channels) {
        all = new ArrayList<>(channels);
        setLoading(false);
        if (!homeApplied) applyHomeCountry();
        readPrefs();
        paintBanners();
        paintChips();
        refilter();
        announceBack();
    }

    /**
     * The error shows in the count line. The status pill shows it only when no channels are loaded
     * yet, so a failed refresh leaves the current list in place. A missing message falls back to
     * the exception's class name.
     */
    private void onChannelsFailed(Exception e) {
        setLoading(false);
        String msg = "Couldn't load the channels: " + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        if (listInfo != null) listInfo.setText(msg);
        if (all.isEmpty() && status != null) {
            status.setText(msg);
            status.setVisibility(View.VISIBLE);
        }
    }

    /** Remote keys; true when the key was used (dispatchKeyEvent then swallows its key-up). */
    private boolean handleKey(int k) {
        if (search != null && search.hasFocus() && searchKey(k)) return true;
        if (stripKey(k)) return true;
        if (k >= KeyEvent.KEYCODE_0 && k <= KeyEvent.KEYCODE_9) {
            if (search != null && search.hasFocus()) return false;
            onDigit(k - KeyEvent.KEYCODE_0);
            return true;
        }
        switch (k) {
            case KeyEvent.KEYCODE_MENU: toggleMenu(); return true;
            case KeyEvent.KEYCODE_CHANNEL_UP: step(1); return true;
            case KeyEvent.KEYCODE_CHANNEL_DOWN: step(-1); return true;
            case KeyEvent.KEYCODE_LAST_CHANNEL: lastChannel(); return true;
            case KeyEvent.KEYCODE_GUIDE: toggleList(); return true;
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_PROG_BLUE: showGuide(); return true;
            case KeyEvent.KEYCODE_PROG_RED: toggleFavorite(); return true;
            case KeyEvent.KEYCODE_PROG_GREEN: cycleFit(); return true;
            case KeyEvent.KEYCODE_PROG_YELLOW: cycleAudioTrack(); return true;
            case KeyEvent.KEYCODE_CAPTIONS: audioPanel(); return true;
            case KeyEvent.KEYCODE_CLEAR:
            case KeyEvent.KEYCODE_VOLUME_MUTE: toggleMute(); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: togglePlay(); return true;
            default: break;
        }
        if (!lean || (panelHost != null && panelHost.getVisibility() == View.VISIBLE)) return false;
        // Down closes the top bar that was opened alone.
        if (topOnly && k == KeyEvent.KEYCODE_DPAD_DOWN) { showTopBar(false); return true; }
        View f = getCurrentFocus();
        // OK on the picture is left to the video box's click, which opens the HUD.
        boolean onPicture = f == null || f == videoBox;
        // With nothing on screen the D-pad on the picture works like a remote: Up opens the top
        // bar, Down the channel list, and Left and Right change channel.
        if (onPicture && !hudVisible && !chromeVisible) {
            switch (k) {
                case KeyEvent.KEYCODE_DPAD_UP: showTopBar(true); return true;
                case KeyEvent.KEYCODE_DPAD_DOWN: setLeanChrome(true, true); return true;
                case KeyEvent.KEYCODE_DPAD_LEFT: step(-1); return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT: step(1); return true;
                default: return false;
            }
        }
        // Up at the top of the channel list hides it.
        if (k == KeyEvent.KEYCODE_DPAD_UP && chromeVisible && f != null && list != null
                && isInside(f, list) && !canMoveUp()) {
            setLeanChrome(false);
            return true;
        }
        return false;
    }

    /** Yellow key: the next audio track of the playing stream. */
    private void cycleAudioTrack() {
        if (player == null) return;
        List<Tracks.Group> audio = new ArrayList<>();
        List<Integer> tracks = new ArrayList<>();
        int current = -1;
        for (Tracks.Group g : player.getCurrentTracks().getGroups()) {
            if (g.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int t = 0; t < g.length; t++) {
                if (!g.isTrackSupported(t)) continue;
                if (g.isTrackSelected(t)) current = audio.size();
                audio.add(g);
                tracks.add(t);
            }
        }
        if (audio.size() <= 1) { osd("This channel has one sound track"); return; }
        int next = (current + 1) % audio.size();
        Tracks.Group g = audio.get(next);
        setOverride(C.TRACK_TYPE_AUDIO, g, tracks.get(next));
        osd(trackName(g.getTrackFormat(tracks.get(next)), "Audio " + (next + 1)));
    }

    private void onError(IptvStore.Channel c) { onStreamUnsupported(c); }

    private void onPlaybackTimeout() { onStartTimeout(); }

    private void onZoomDefaultChanged(Boolean on) { onZoomDefault(on); }

    private void onSwitchRowClick(String key, boolean fallback, SwitchCompat toggle, Runnable then, View view) {
        onSwitchRow(key, fallback, toggle, then, view);
    }

    private void showSide() { onMenuList(null); }

    private void showSearch() { onMenuSearch(null); }

    private void showSchedule(IptvStore.Channel c) { onMenuSchedule(null); }

    private void showTrackMenu() { onMenuAudio(null); }

    private void showPlaylists() { onMenuPlaylists(null); }

    private void reloadStore() { onMenuReload(null); }

    /** Try a channel marked as not working again. */
    private void tune(IptvStore.Channel c) {
        broken.remove(c.url);
        IptvStore.mark(this, "tv.broken", c.url, false);
        play(c);
        reveal();
    }

    /** Hides one channel for good (My TV can show it again). */
    private void hideChannel(IptvStore.Channel c) {
        TvPrefs.setHidden(this, c.key(), true);
        readPrefs();
        refilter();
        paintChips();
        toast(c.name + " is hidden");
    }

    private void selectTrack(int type, Tracks.Group group, int index, String label) {
        setOverride(type, group, index);
        osd(label);
    }

    /**
     * Disables the text track type; a subtitle pick enables it again.
     */
    private void subtitlesOff() {
        if (player == null) return;
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
        osd("Subtitles off");
    }

    /**
     * Closes the wide side panel and its keyboard.
     */
    private void closeSidePanel() {
        panelOpen = false;
        hideKeyboard();
        applyLayout();
    }

    // Targets of the relays declared with the pieces.
    private void settingsChanged(Boolean on) { onSettingsAutoSkip(on); }
    private void guideLoaded(IptvStore.Channel c) { fetchGuide(c); }
    private void buildClicked(View v) { openPlaylists(); }
    private void settingsClicked(View v) { onQualityAuto(v); }
    private void channelOptionChosen(IptvStore.Channel c) { hideChannel(c); }
    private void myTvClicked(Dialog d, View v) { onMyTvChannels(d, v); }
    private void menuItemClicked(View v) { onMenuSettings(v); }
    private void settingsChannelClicked(IptvStore.Channel c, View v) { onSettingsReport(c, v); }
    private void audioPanelClicked(Tracks.Group g, int index, String label, View v) { selectTrack(C.TRACK_TYPE_AUDIO, g, index, label); }
    private void hudClicked(View v) { showGuide(); }
    private void menuHeaderClicked(View v) { hidePanel(); }
    private void buildFirstClick(View v) { finishWithTransition(); }
    private void hudControlClicked(View v) { togglePlay(); }
    private void guideNowNextLoaded(IptvStore.Channel c, JSONArray nowNext) { onGuideLoaded(c, nowNext); }

    /** IME search or Enter: the query applies now instead of after the debounce. */
    private boolean searchEditorAction(TvActivityRunnable apply, TextView v, int actionId, KeyEvent e) {
        boolean enter = e != null && e.getKeyCode() == KeyEvent.KEYCODE_ENTER && e.getAction() == KeyEvent.ACTION_DOWN;
        if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE && !enter) return false;
        h.removeCallbacks(apply);
        apply.run();
        hideKeyboard();
        return true;
    }

    /**
     * Targets of the relay* bridges above.
     */
    private void onHudClick7(View v) { step(1); }
    private void onHudClick9(View v) { toggleList(); }
    private void onHudClick11(View v) { schedule(playing); }
    private void onHudClick13(View v) { toggleFavorite(); }
    private void onMenuClick0(View v) { onMenuList(v); }
    private void onMenuClick6(View v) { onMenuAudio(v); }
    private void onChipClick(String key, View v) { onFilterChip(key, v); }
    private void onLogoBound(Holder holder, Bitmap bitmap) { showLogo(holder, bitmap); }
    private void onRevealed(int position) { focusRow(position); }
    private void onSettingsToggle(Boolean on) { onSettingsDataSaver(on); }
    private void onMenuToggle(Boolean on) { onMenuDataSaver(on); }
    private void onBuildClick(View v) { step(-1); }
    private static void onMyTvClick(Dialog d, View v) { closeMyTv(d, v); }
    private void onLeanClick2(View v) { showGuide(); }
    private void onLeanClick4(View v) { toggleFavorite(); }
    private void onTrackPicked(Tracks.Group g, int[] option, String label, View v) { onQualityPicked(g, option, label, v); }
    private void onSidePanelClick(View v) { closeSidePanel(); }

    // Static accessors for the pieces' own listeners and the helper classes.
    static Handler handlerOf(TvActivity a) { return a.h; }
    static Runnable getTimeout(TvActivity a) { return a.timeout; }
    static ImageView getBigLogo(TvActivity a) { return a.bigLogo; }
    static ExoPlayer getPlayer(TvActivity a) { return a.player; }
    static TextView getStatus(TvActivity a) { return a.status; }
    static Set<String> brokenSet(TvActivity a) { return a.broken; }
    static String currentUrlOf(TvActivity a) { return a.currentUrl(); }
    static Adapter getAdapter(TvActivity a) { return a.adapter; }
    static boolean isHudVisible(TvActivity a) { return a.hudVisible; }
    static void playWhenReadyChanged(TvActivity a) { a.paintPlayPause(); }
    static void runSetLoading(TvActivity a, boolean loading) { a.setLoading(loading); }
    static void runPaintHud(TvActivity a) { a.paintHud(); }
    static void runStep(TvActivity a, int dir) { a.step(dir); }
    static void runFail(TvActivity a, String reason) { a.fail(reason); }
    static void runApplyVolume(TvActivity a) { a.applyVolume(); }
    static void runArmHudHide(TvActivity a) { a.armHudHide(); }
    static void runPaintClearSearch(TvActivity a) { a.paintClearSearch(); }
    static boolean scrolledFast(TvActivity a) { return a.fastScroll; }
    static Runnable scrollSettle(TvActivity a) { return a.settle; }
    static void noteFastScroll(TvActivity a) { a.movingFast(); }
    static List<IptvStore.Channel> getShown(TvActivity a) { return a.shown; }
    static IptvStore.Channel getPlaying(TvActivity a) { return a.playing; }
    static boolean isLean(TvActivity a) { return a.lean; }
    static boolean isChannelBroken(TvActivity a, IptvStore.Channel c) { return a.isBroken(c); }
    static String countryOf(TvActivity a, IptvStore.Channel c) { return a.country(c); }
    static FrameLayout createLogoBox(TvActivity a, ImageView iv, SyncLoader loader, int size) { return a.logoBox(iv, loader, size); }
    static void runPlay(TvActivity a, IptvStore.Channel c) { a.play(c); }
    static void runChannelOptions(TvActivity a, IptvStore.Channel c) { a.channelOptions(c); }
    static void runToggleFav(TvActivity a, IptvStore.Channel c) { a.toggleFav(c); }
    static void runBindLogo(TvActivity a, Holder holder, IptvStore.Channel c) { a.bindLogo(holder, c); }
    static void handleBack(TvActivity a) { a.goBack(); }
    static Ui getUi(TvActivity a) { return a.ui; }

    // The phone remote (EntryComparators) reads and drives this screen through these.
    static List<IptvStore.Channel> getBrowseChannels(TvActivity a) { return a.visibleForGroups(); }
    static String getHomeCountry(TvActivity a) { return a.homeCountry; }
    /**
     * An empty set stands in until the prefs have been read.
     */
    static Set<String> getHiddenKeys(TvActivity a) { return a.hiddenChannels == null ? new HashSet<>() : a.hiddenChannels; }
    static String countryName(TvActivity a, IptvStore.Channel c) { return a.country(c); }
    static Set<String> getFavorites(TvActivity a) { return a.favs == null ? new HashSet<>() : a.favs; }
    static IptvStore.Channel getCurrentChannel(TvActivity a) { return a.playing; }
    static void toggleFavorite(TvActivity a, IptvStore.Channel c) { a.toggleFav(c); }
    static void cycleFit(TvActivity a) { a.cycleFit(); }
    static void toggleMute(TvActivity a) { a.toggleMute(); }
    static void showInfo(TvActivity a) { a.onMenuInfo(null); }
    static void playLast(TvActivity a) { a.lastChannel(); }
    static void showGuide(TvActivity a) { a.showGuide(); }
    static void togglePlayPause(TvActivity a) { a.togglePlay(); }
    static void cycleAudio(TvActivity a) { a.cycleAudioTrack(); }
    static void toggleList(TvActivity a) { a.toggleList(); }
    static boolean isFullscreenLocked(TvActivity a) { return a.lean; }
    static void setFullscreen(TvActivity a, boolean full) { a.setFullscreen(full); }
    static List<IptvStore.Channel> getChannels(TvActivity a) { return a.all; }
    static void selectChannel(TvActivity a, IptvStore.Channel c) { a.remoteSel = c; }
    static boolean isMuted(TvActivity a) { return a.muted; }
    static String[] fitModes() { return FIT_NAMES; }
    static int getFitIndex(TvActivity a) { return a.fit; }

    /** Moves the remote's pick through the shown list (wrapping), starting from what plays. */
    static void moveSelection(TvActivity a, int dir) {
        List<IptvStore.Channel> from = a.shown.isEmpty() ? a.all : a.shown;
        if (from.isEmpty()) return;
        IptvStore.Channel at = a.remoteSel != null ? a.remoteSel : a.playing;
        int i = at == null ? -1 : from.indexOf(at);
        if (i < 0) { a.remoteSel = from.get(dir > 0 ? 0 : from.size() - 1); return; }
        a.remoteSel = from.get(((i + dir) % from.size() + from.size()) % from.size());
    }

    /**
     * Clears the pick before playing, so the next move starts from the new channel.
     */
    static void playSelected(TvActivity a) {
        IptvStore.Channel c = a.remoteSel;
        if (c == null) return;
        a.remoteSel = null;
        a.play(c);
        a.reveal();
    }

    // Targets of the dispatcher classes (TvActivityRunnable, TvActivityClick, TvActivityClickListener,
    // TvClickListener*, TvCallbacks, TvPickListener, GuideFetchTask and the shared ones).
    static void onFlashUnlockFinished(TvActivity a) { if (a.unlockBtn != null) a.unlockBtn.setVisibility(View.GONE); }
    static void forwardDataSaver(TvActivity a) { a.applyDataSaver(); }
    /**
     * Both read the box as it is now, so a debounced apply uses the latest text.
     */
    static void runApplySearch(TvActivity a) { a.applySearch(a.search.getText().toString(), true); }
    static void onSearchBarAction0(TvActivity a) { a.applySearch(a.search.getText().toString(), true); }
    static void onLoadFinished(TvActivity a) { a.load(true); }
    static void onCreateFirstAction(TvActivity a) { a.applyDataSaver(); }
    static void onCreateAfterLoad(TvActivity a) { a.onPrefsChanged(); }
    static void onNewAction3(TvActivity a) { a.reloadGuide(); }
    static void runInitStep(TvActivity a) { a.onAutoHide(); }
    static void onStartTimeout(TvActivity a) { a.onStartTimeout(); }
    static void onNewAction6(TvActivity a) { a.onHudIdle(); }
    static void onNewAction7(TvActivity a) { a.hideOsd(); }
    static void relayNewTask(TvActivity a) { a.tuneTypedNumber(); }
    static void onNewAction9(TvActivity a) { a.onFastScrollEnd(); }
    static void focusCategoryTile(TvActivity a, int i) { a.focusRow(i); }
    static void relayReveal(TvActivity a, int i) { a.focusRow(i); }
    static void onFocusTile(TvActivity a, int i) { a.focusRow(i); }

    static void onMyTvClick(TvActivity a, Dialog d, View v) { a.onMyTvHome(d, v); }
    static void onMyTvClick6(TvActivity a, Dialog d, View v) { a.onMyTvFavourites(d, v); }
    static void onAccountCardClick0(TvActivity a, Dialog d, View v) { d.dismiss(); a.openAccount(); }
    static void onAccountCardClick1(TvActivity a, Dialog d, View v) { d.dismiss(); a.openAccount("signin"); }
    static void onAccountCardClick(TvActivity a, Dialog d, View v) { d.dismiss(); a.openAccount("signup"); }

    static void onPaintChipsClick1(TvActivity a, View v) { a.onLanguageChip(v); }
    static void onPaintChipsClick3(TvActivity a, View v) { a.onMyTvChip(v); }
    static void onShowMenuClick13(TvActivity a, View v) { a.onMenuPlaylists(v); }
    static void onMyTvClick7(TvActivity a, View v) { a.onMyTvPin(v); }
    static void onShowMenuClick14(TvActivity a, View v) { a.onMenuReload(v); }
    static void onSettingsClick10(TvActivity a, View v) { a.onSettingsAccount(v); }
    static void onShowMenuClick15(TvActivity a, View v) { a.onMenuGuide(v); }
    static void onSettingsClick8(TvActivity a, View v) { a.onSettingsMyTv(v); }
    static void forwardSettingsPanel(TvActivity a, View v) { a.settingsPanel(); }
    static void relaySidePanel(TvActivity a, View v) { a.closeSidePanel(); }
    static void onLeanBuildClick0(TvActivity a, View v) { a.showHud(true, true); }
    static void onLeanBuildClick1(TvActivity a, View v) { a.toggleMenu(); }
    static void relayBuildLeanTwo(TvActivity a, View v) { a.showGuide(); }
    static void onLeanBuildClick3(TvActivity a, View v) { a.schedule(a.playing); }
    static void relayBuildLeanFour(TvActivity a, View v) { a.toggleFavorite(); }
    static void focusSearchFromMenu(TvActivity a, View v) { a.onMenuSearch(v); }
    static void onShowMenuClick3(TvActivity a, View v) { a.onMenuSchedule(v); }
    static void onShowMenuClick4(TvActivity a, View v) { a.onMenuInfo(v); }
    static void onShowMenuClick5(TvActivity a, View v) { a.onMenuFavourite(v); }
    static void relayMenuTap(TvActivity a, View v) { a.onMenuVoice(v); }
    static void onShowMenuClick9(TvActivity a, View v) { a.onMenuFit(v); }
    static void onPanelClick(TvActivity a, View v) { a.hidePanel(); }
    static void forwardOnCreateClick(TvActivity a, View v) { a.hidePanel(); }
    static void onSearchBarClick2(TvActivity a, View v) { a.clearSearch(); }
    /**
     * Clears touch lock and shows the HUD.
     */
    static void onPictureLayersClick(TvActivity a, View v) {
        a.unlockBtn.setVisibility(View.GONE);
        a.touchLocked = false;
        a.showHud(true, false);
    }
    static void onHudClick0(TvActivity a, View v) { a.finishWithTransition(); }
    static void onHudTap(TvActivity a, View v) { a.toggleChrome(); }

    static void relayBuildHudEleven(TvActivity a, View v) { a.schedule(a.playing); }
    static void onSearchBarClick3(TvActivity a, View v) { a.startVoiceSearch(); }
    static void onHudClick12(TvActivity a, View v) { a.cycleFit(); }
    static void relayHudTapTwo(TvActivity a, View v) { a.step(-1); }
    static void forwardHudFourteenClick(TvActivity a, View v) { a.lockTouch(); }
    static void onHudSettingsClick(TvActivity a, View v) { a.settingsPanel(); }
    static void onHudClick16(TvActivity a, View v) { a.setFullscreen(!a.fullscreen); }
    static void onHudClick2(TvActivity a, View v) { a.step(-1); }
    static void onHudClick3(TvActivity a, View v) { a.seekBy(-10000L); }
    static void onHudClick4(TvActivity a, View v) { a.togglePlay(); }
    static void onHudButtonClick6(TvActivity a, View v) { a.seekBy(10000L); }
    static void relayHudTap(TvActivity a, View v) { a.toggleMute(); }
    static void onHudClick(TvActivity a, View v) { a.audioPanel(); }
    static void relayHudTapNine(TvActivity a, View v) { a.toggleList(); }
    static void onAccountClick(TvActivity a, View v) { a.openAccount(); }
    static void onBuildClick2(TvActivity a, View v) { a.myTv(); }
    static void onBuildClick4(TvActivity a, View v) { a.load(true); }
    static void relayBuild(TvActivity a, View v) { a.toggleChrome(); }
    static void relayMenuOpen(TvActivity a, View v) { a.toggleMenu(); }
    static void onBuildClick(TvActivity a, View v) { a.step(-1); }
    static void onBuildClick7(TvActivity a, View v) { a.toggleFavorite(); }
    static void onStepForwardClick(TvActivity a, View v) { a.step(1); }
    static void onBuildClick9(TvActivity a, View v) { a.setFullscreen(!a.fullscreen); }
    static void onAudioPanelClick1(TvActivity a, View v) { a.subtitlesOff(); }
    static void onShowMenuClick10(TvActivity a, View v) { a.onMenuSettings(v); }
    static void onMenuClick(TvActivity a, View v) { a.onMenuMyTv(v); }
    static void onShowMenuClick12(TvActivity a, View v) { a.onMenuAccount(v); }

    static void onMyTvMetaClick2(TvActivity a, Catalog.Meta m, Dialog d, View v) { a.onMyTvCountries(m, d, v); }
    static void onMyTvMetaClick3(TvActivity a, Catalog.Meta m, Dialog d, View v) { a.onMyTvCategories(m, d, v); }
    static void onMyTvMetaClick4(TvActivity a, Catalog.Meta m, Dialog d, View v) { a.onMyTvLanguages(m, d, v); }
    static void relayPaintChip(TvActivity a, String key, View v) { a.onPlaylistChip(key, v); }
    static void onPaintChipsClick4(TvActivity a, String key, View v) { a.onFilterChip(key, v); }

    /** HUD clicks re-arm the hide timer, then do their job. */
    static void onHudButtonListener(TvActivity a, View.OnClickListener l, View v) { a.armHudHide(); l.onClick(v); }
    static void onHudIconClick(TvActivity a, View.OnClickListener l, View v) { a.armHudHide(); l.onClick(v); }

    static void onCheckResult(TvActivity a, Boolean on) { a.onSettingsAutoSkip(on); }
    static void onAskResult(TvActivity a, Boolean on) { a.onSettingsDataSaver(on); }
    static void onGrantResult(TvActivity a, Boolean on) { a.onMenuAutoSkip(on); }
    static void onEnableResult(TvActivity a, Boolean on) { a.onMenuDataSaver(on); }
    static void onToggleResult(TvActivity a, Boolean on) { a.onZoomDefault(on); }

    static void onIdleBitmap(TvActivity a, Bitmap b) { a.onIdleLogo(b); }
    static void onPaintChipsText2(TvActivity a, String id) { a.onLanguagePicked(id); }
    static void deliverResult(TvActivity a, ActivityResult r) { a.onPlaylistsResult(r); }
    static void relayNewResult(TvActivity a, ActivityResult r) { a.onPrefsResult(r); }
    static void forwardActivityResult(TvActivity a, ActivityResult r) { a.onVoiceResult(r); }
    static void onScheduleLoaded(TvActivity a, IptvStore.Channel c, JSONArray arr) { a.onScheduleLoaded(c, arr); }
    static void onPickHomeChosen(TvActivity a, Dialog d, String id) { a.onHomePicked(d, id); }
    static void onPickChannelsSelected(TvActivity a, Dialog d, Set<String> hidden) { a.onChannelsPicked(d, hidden); }

    static void onScheduleChannel(TvActivity a, IptvStore.Channel c) { a.fetchSchedule(c); }
    static void forwardStartStream(TvActivity a, IptvStore.Channel c) { a.onStreamUnsupported(c); }
    static void onChannelOptionsZero(TvActivity a, IptvStore.Channel c) { a.play(c); a.reveal(); }
    static void forwardChannelOptions2(TvActivity a, IptvStore.Channel c) { a.toggleFav(c); }
    static void onChannelOptionsTwo(TvActivity a, IptvStore.Channel c) { a.schedule(c); }
    static void onChannelOptionsFour(TvActivity a, IptvStore.Channel c) { a.tune(c); }

    /** A right PIN opens the locked channels until this screen closes. */
    static void onPinConfirm(TvActivity a, EditText pin, Modal modal) {
        if (TvPrefs.pinMatches(a, pin.getText().toString())) {
            modal.dismiss();
            a.unlocked = true;
            a.paintChips();
            a.refilter();
        } else {
            a.toast("Wrong PIN");
        }
    }
    /** The failed channel moves on to the next one, unless the viewer already changed channel. */
    static void onFailChannels(TvActivity a, IptvStore.Channel failed, IptvStore.Channel next) {
        if (a.playing != failed) return;
        if (next == null) {
            a.status.setText(sorry(failed));
            return;
        }
        a.play(next);
        a.reveal();
    }
    static void onSorryDialog0(TvActivity a, Modal m, IptvStore.Channel c) { a.onRetryChannel(m, c); }
    static void onShowPanelClick1(TvActivity a, View body, ImageButton close) { a.focusPanel(body, close); }
    static void runSorryDialog1(TvActivity a, Modal m, IptvStore.Channel c, boolean notifying) { a.onNotifyToggle(m, c, notifying); }
    static void onAskPinChosen(TvActivity a, DialogInterface d, int which) { a.pinSetup(); }
    /**
     * which is the dialog position, matching the index in the run list built by channelOptions.
     */
    static void onChannelOption(ArrayList run, DialogInterface d, int which) { ((Runnable) run.get(which)).run(); }
    static void relayMyTv(Dialog d, View v) { closeMyTv(d, v); }
    static void onGuideClick(Dialog d, View v) { onGuideClose(d, v); }
    static void onShowGuideDismiss1(Dialog d, View v) { onGuideSkip(d, v); }
    static void onShowGuideDismiss2(Dialog d, View v) { onGuideDone(d, v); }
    static void onMyTvDismiss8(TvActivity a, Dialog d, DialogInterface di) { a.onMyTvDismissed(d, di); }
    /** The dialog that closes is forgotten as the open one, then the closing step runs. */
    static void onGuideDismissed(TvActivity a, Dialog d, Runnable after, DialogInterface di) {
        if (a.openDialog == d) a.openDialog = null;
        if (after != null) after.run();
    }
    static void onPinSetupConfirmed(TvActivity a, EditText current, EditText next, Modal m) { a.onPinSave(current, next, m); }
    static void forwardShowGuide(TvActivity a, Runnable pending, RemoteServer rs, DialogDismisser l) { a.onGuideDismissed(pending, rs, l); }
    static boolean onHudLongClick5(TvActivity a, View v) { a.toggleList(); return true; }
    static void forwardPickMany(TvActivity a, String group, Dialog d, Set off) { a.onManyPicked(group, d, off); }
    static void onBannerClick(TvActivity a, Catalog.Banner b, View v) { a.onBannerClick(b, v); }
    /** Languages: most channels first, then by name. */
    static int compareItems(Catalog.Item x, Catalog.Item y) {
        if (x.count != y.count) return Integer.compare(y.count, x.count);
        return x.name.compareToIgnoreCase(y.name);
    }
    static int compareSettingsTracks(int[] x, int[] y) { return compareQuality(x, y); }
    static boolean isSettingsGroupVisible(TrackGroup g) { return isVideoGroup(g); }
    static void onSettingsClick5(TvActivity a, int position, View v) { a.onFitPicked(position, v); }
    static void relaySettingsThree(TvActivity a, Tracks.Group g, int[] option, String label, View v) { a.onQualityPicked(g, option, label, v); }
    static void onToggleRowClick(TvActivity a, boolean[] state, TextView label, Consumer c, View v) { a.onToggleRow(state, label, c, v); }
    static void pickAudioGroup(TvActivity a, Tracks.Group g, int index, String label, View v) { a.selectTrack(C.TRACK_TYPE_AUDIO, g, index, label); }
    static void pickSubGroup(TvActivity a, Tracks.Group g, int index, String label, View v) { a.selectTrack(C.TRACK_TYPE_TEXT, g, index, label); }
    static void onAnnounceBack(TvActivity a, String message) { a.osd(message); }
    static void forwardLoaded(TvActivity a, List channels) { a.onChannelsLoaded(channels); }
    static void onLoadFailure3(TvActivity a, Exception e) { a.onChannelsFailed(e); }
    static void onLoadChannels(TvActivity a, String key, boolean refresh) { a.loadInBackground(key, refresh); }
    static void onBindLogo(TvActivity a, Holder holder) { if (holder.ch != null) a.bindLogo(holder, holder.ch); }
    /**
     * Static entry to deliverLogo for helper classes; it must run on the main thread.
     */
    static void showBitmap(Object tag, ImageView view, Bitmap bitmap, OnBitmap onBitmap, Runnable fallback) { deliverLogo(tag, view, bitmap, onBitmap, fallback); }
    static void relayBindLogo(TvActivity a, Holder holder, Bitmap bitmap) { a.showLogo(holder, bitmap); }
}
