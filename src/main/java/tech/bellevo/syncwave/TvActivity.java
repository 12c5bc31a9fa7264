package tech.bellevo.syncwave;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import base.AppActivity;
import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

public final class TvActivity extends AppActivity {

    /**
     * Parallel to FIT_NAMES: the same index picks the resize mode and its label, so both arrays
     * must keep the same order and length.
     */
    private static final int[] FIT_MODES = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,       // 0: Fit
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,      // 1: Fill (zoom) — crop edges, no bars
            AspectRatioFrameLayout.RESIZE_MODE_FILL};     // 2: Stretch — warp to fill
    private static final String[] FIT_NAMES = {"Fit", "Fill (zoom)", "Stretch"};

    /**
     * Bound to the main looper because every runnable posted here touches views.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private boolean panelOpen = true, chromeVisible = true;
    private boolean pip, lean, topOnly;

    private LinearLayout content, sidePanel, tools;
    private PlayerView video;
    private ExoPlayer player;
    private RecyclerView list;
    private TextView status, osd, fitLabel;
    private ImageView bigLogo;
    private SyncLoader spinner;
    private Set<String> broken;
    private Ui ui;
    private Dialog openDialog;

    private View chrome, nowStrip, miniBar;
    private FrameLayout videoBox, hud;

    public final class Holder extends RecyclerView.ViewHolder {
        IptvStore.Channel ch;    // which channel this row currently represents (recycling updates it)
        boolean waiting;         // logo still wanted, not shown yet
        final ImageView logo;
        final SyncLoader loader;
        final TextView name, sub, badge;
        final ImageButton star;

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

    private List<IptvStore.Channel> all = new ArrayList<>();
    private final List<IptvStore.Channel> shown = new ArrayList<>();
    private String filter = "all";
    private IptvStore.Channel playing;
    private String countryFilter = "";
    private String homeCountry = "";
    private boolean homeApplied;
    private final Runnable hideHudLater = new Runnable() {
        @Override public void run() {
            for (TextView l : hudLabels) l.setVisibility(View.GONE);
        }
    };
    private final Runnable autoHide = () -> {
        // controls go away after a while without input
        chromeVisible = false;
        topOnly = false;
        if (hud != null) hud.setVisibility(View.GONE);
    };
    private final List<TextView> hudLabels = new ArrayList<>();

    private final List<String> catKeys = new ArrayList<>();

    private float volume = 1f;
    private boolean muted, fastScroll;
    private boolean hudVisible;
    private SeekBar volBar;
    private ImageButton muteBtn;
    private ImageButton unlockBtn;
    private int fit;   // index into FIT_MODES / FIT_NAMES

    /**
     * Later addView calls draw on top: logo, spinner, status, HUD, OSD, then the unlock button.
     */
    private void addPictureLayers(boolean tv) {
        bigLogo = new ImageView(this);
        bigLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        bigLogo.setPadding(ui.px(tv ? 80f : 60f), ui.px(tv ? 40f : 30f), ui.px(tv ? 80f : 60f),
                ui.px(tv ? 40f : 30f));
        videoBox.addView(bigLogo, new FrameLayout.LayoutParams(-1, -1));
        spinner = new SyncLoader(this, 0);
        setLoading(false);
        videoBox.addView(spinner,
                new FrameLayout.LayoutParams(ui.px(tv ? 170f : 120f), ui.px(tv ? 170f : 120f), Gravity.CENTER));
        status = ui.text("Pick a channel", tv ? 16f : 13f, -1, true);
        status.setGravity(Gravity.CENTER);
        status.setPadding(ui.px(14f), ui.px(6f), ui.px(14f), ui.px(6f));
        status.setBackground(ui.round(0x99000000, 999f, 0));
        FrameLayout.LayoutParams statusLp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
        statusLp.topMargin = ui.px(tv ? 150f : 110f);
        videoBox.addView(status, statusLp);
        hud = buildHud(tv);
        videoBox.addView(hud, new FrameLayout.LayoutParams(-1, -1));
        osd = osdView(tv ? 22f : 15f);
        FrameLayout.LayoutParams osdLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        osdLp.topMargin = ui.px(tv ? 110f : 56f);
        videoBox.addView(osd, osdLp);
        if (!tv) {
            // Only touch screens get the unlock button. It stays hidden until something else shows
            // it, and tapping it hides it again and reveals the controls.
            unlockBtn = ui.icon(R.drawable.ic_check, "Unlock the screen", -1, 48f, v -> {
                unlockBtn.setVisibility(View.GONE);
                reveal();
            });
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
        // indexOf gives -1 when the current filter is not a category, so the walk starts from the
        // first key.
        int start = Math.max(0, catKeys.indexOf(filter));
        // n runs from 1 to size, so each category is tried once and the starting one comes last.
        for (int n = 1; n <= catKeys.size(); n++) {
            // the size * 64 offset keeps the index positive when stepping backwards
            filter = catKeys.get((catKeys.size() * 64 + (step * n + start)) % catKeys.size());
            paintChips();
            refilter();
            // Empty categories are skipped. If every category is empty, the loop ends back on the
            // starting key, with chips and list already repainted, and returns false.
            if (shown.isEmpty()) {
                continue;
            }
            // Going backwards (step <= 0) lands on the category's last channel, so repeated
            // presses run through the list in reverse.
            play(shown.get(step <= 0 ? shown.size() - 1 : 0));
            reveal();
            // Position is 1-based, e.g. "3   name" for the third row.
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
            // An unreadable stored value counts as no earlier notices, so every watched channel
            // can be announced.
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
                // The in-memory broken set and the stored "tv.broken" mark are both cleared, and
                // the watch is dropped, so each return is announced once per watch.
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
        if (back.size() == 1) {
            message = "Good news: " + back.get(0) + " is working again";
        } else {
            // At most three names are listed. With 5 channels back it reads "5 channels are
            // working again (A, B, C…)".
            message = "Good news: " + back.size() + " channels are working again ("
                    + TextUtils.join(", ", back.subList(0, Math.min(3, back.size())))
                    + (back.size() > 3 ? "\u2026)" : ")");
        }
        // The OSD line comes 1.5 s after the toast.
        h.postDelayed(() -> osd(message), 1500L);
        toast(message);
    }

    private void applyDataSaver() {
        Player player = this.player;
        if (player == null) {
            return;
        }
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        if (TvPrefs.flag(this, "dataSaver", false)) {
            // Caps video tracks at 854x480. Turning the saver off removes the cap instead of
            // setting another.
            builder.setMaxVideoSize(854, 480);
        } else {
            builder.clearVideoSizeConstraints();
        }
        this.player.setTrackSelectionParameters(builder.build());
    }

    /**
     * fit must be 0..2; any other value throws on the array lookups.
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

    private void applyHomeCountry() {
        // Only the "catalog:server" source has countries. For other sources nothing changes and
        // homeApplied stays false.
        if (!"catalog:server".equals(IptvStore.current(this))) {
            return;
        }
        Catalog.Meta meta = Catalog.meta();
        homeCountry = TvPrefs.home(this);
        // A saved home country wins; the catalog's default is only a fallback.
        if (homeCountry.isEmpty()) {
            homeCountry = meta.home;
        }
        // The filter is set only if the home country is one of the catalog's countries; otherwise
        // no country filter applies, but homeApplied is still set.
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
        // In lean mode this layout is left alone.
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
        videoBox.setLayoutParams(wide ? new LinearLayout.LayoutParams(-1, 0, 1f)
                : new LinearLayout.LayoutParams(-1, videoHeight()));
        for (TextView label : hudLabels) {
            label.setVisibility(wide ? View.VISIBLE : View.GONE);
        }
        if (volBar != null) {
            volBar.setVisibility(wide ? View.VISIBLE : View.GONE);
        }
        if (wide) {
            // Views are moved only when they sit in the other container. Each is detached first
            // because a view with a parent cannot be added elsewhere.
            if (tools.getParent() != sidePanel) {
                detach(tools);
                detach(list);
                sidePanel.addView(tools, Ui.fillW());
                sidePanel.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
            }
            sidePanel.setLayoutParams(sideLp());
            // The side panel hides while in picture-in-picture even when it is open.
            sidePanel.setVisibility(panelOpen && !pip ? View.VISIBLE : View.GONE);
            return;
        }
        if (tools.getParent() != content) {
            detach(tools);
            detach(list);
            int stripIndex = content.indexOfChild(nowStrip);
            // tools go right after nowStrip, with the list below them taking the remaining height.
            content.addView(tools, stripIndex + 1, Ui.fillW());
            content.addView(list, stripIndex + 2, new LinearLayout.LayoutParams(-1, 0, 1f));
        }
        sidePanel.setVisibility(View.GONE);
    }

    private void applySearch(String query) {
        applySearch(query, true);
    }

    private void applyVolume() {
        if (player != null) {
            // Muting leaves volume untouched, so unmuting restores the old level.
            player.setVolume(muted ? 0f : volume);
        }
        if (muteBtn != null) {
            muteBtn.setImageResource(muted ? R.drawable.ic_mute : R.drawable.ic_volume);
            muteBtn.setContentDescription(muted ? "Sound on" : "Mute");
        }
        if (volBar != null) {
            // The bar runs 0..100; volume 0.35 shows as 35.
            volBar.setProgress(muted ? 0 : Math.round(volume * 100f));
        }
    }

    private void armAutoHide() {
        // Any pending hide is cancelled first, so only one is ever queued.
        h.removeCallbacks(autoHide);
        if (lean && chromeVisible) {
            h.postDelayed(autoHide, 6000L);
            return;
        }
        // In lean mode, with neither the full controls nor the top row showing, nothing is armed.
        if (lean && topOnly) {
            h.postDelayed(autoHide, 6000L);
            return;
        }
        if (!lean) {
            h.postDelayed(autoHide, 4000L);
        }
    }

    private void armHudHide() {
        h.removeCallbacks(hideHudLater);
        if (hudVisible) {
            h.postDelayed(hideHudLater, lean ? 6000L : 4000L);
        }
    }

    private void askPin() {
        // Without a PIN there is nothing to check. The dialog only points to the setting, and its
        // button just shows a toast.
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
        // A wrong PIN keeps the dialog open for another try. A correct one re-runs filtering.
        modal.button("Open", 0, v -> {
            if (TvPrefs.checkPin(this, pin.getText().toString())) {
                modal.dismiss();
                refilter();
            } else {
                toast("Wrong PIN");
            }
        });
        modal.show();
        pin.requestFocus();
    }

    private void audioPanel() {
        ViewGroup panel = ui.col();
        Player player = this.player;
        // With no player, the empty track list still builds the panel with only its fallback
        // texts.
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
                // t changes per loop, so the lambda needs its own final copy.
                final int track = t;
                panel.addView(choice(label,
                        format.channelCount > 2 ? format.channelCount + " ch" : null,
                        group.isTrackSelected(t), v -> {
                            // The player may be gone by the time the row is clicked.
                            if (this.player == null) return;
                            this.player.setTrackSelectionParameters(this.player.getTrackSelectionParameters()
                                    .buildUpon()
                                    .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), track))
                                    .build());
                            osd(label);
                        }));
            }
        }
        // The first child is the section header, so this catches zero or one listed audio track.
        if (audioCount <= 1 && panel.getChildCount() <= 2) {
            panel.addView(ui.text("This channel has one sound track.", 12.5f, 0x99FFFFFF, false));
        }
        panel.addView(section("Subtitles"));
        Player current = this.player;
        boolean textOff = current == null
                || current.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
        boolean textSelected = false;
        for (Tracks.Group group : groups) {
            if (group.getType() == C.TRACK_TYPE_TEXT && group.isSelected()) {
                textSelected = true;
            }
        }
        // "Off" is checked when text is disabled or no text group is selected.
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
                // With text disabled, no track shows as selected even if one still reports
                // selected.
                boolean selected = !textOff && group.isTrackSelected(t);
                final int track = t;
                panel.addView(choice(label, null, selected, v -> {
                    if (this.player == null) return;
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

    private void bindLogo(Holder holder, IptvStore.Channel channel) {
        // The tag records which channel's logo this recycled view now expects; the same url goes
        // to the fetch.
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
            // waiting stays true while the spinner shows, including when the fetch is deferred
            // during a fast scroll.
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
            // Java's % keeps the sign, so index may be negative here. With 5 keys, start 0 and
            // step -1, index is -1 and the next line maps it to 4.
            int index = (step * n + start) % catKeys.size();
            filter = catKeys.get((catKeys.size() + index) % catKeys.size());
            refilter();
            if (shown.isEmpty()) {
                continue;
            }
            // Unlike advanceCategory, chips repaint only once a non-empty category is found, and
            // playback is left alone.
            paintChips();
            if (step <= 0) {
                target = shown.size() - 1;
            }
            list.scrollToPosition(target);
            final int row = target;
            // Posted because the row has no view holder until the scroll has been laid out.
            list.post(() -> {
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
                if (holder != null) holder.itemView.requestFocus();
            });
            osd(catName(filter) + " \u00b7 " + shown.size() + " channels");
            return;
        }
        // Every category was empty, so the previous filter and its list are put back.
        filter = previous;
        refilter();
    }
}
