/*
 * Builds and refreshes the room's player screen as one view tree in three forms: portrait,
 * landscape or the full-screen overlay. Every form is built around a single cover window that
 * stacks cover art, a local video surface, a YouTube layer and a spinning record. build() creates
 * the backdrop and visualizer layers, then buildCover() and buildControls() make the shared
 * widgets, and only after that does a layout builder arrange them. render() is the full repaint,
 * driven by the session's playback JSON and queue, and it ends in tick(), the cheap per-position
 * repaint. Held transport buttons and turns of the record add to one shared scrubbing/scrubDelta
 * pair, which is applied as a single relative seek on release.
 */
package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player. One view used in three modes: portrait (cover + stacked
 * rows), landscape (cover + a wide dock — the scroll is only there if the dock
 * outgrows the height), and fullscreen (edge-to-edge with auto-hiding chrome).
 * The visualizer respects the host's style; on YouTube video the little "Q:"
 * button drives the real player quality.
 */
final class PlayerPanel {

    /** Cheap styles for the normal tap-to-cycle; the presets follow them. */
    static final String[] STYLE_CYCLE = {
            "cover", "blocks", "bars", "wave", "circle", "glow", "mirror",
            "rings", "particles", "spectrogram", "starburst" };

    /** video.fit modes. "auto" picks per screen — the whole frame on the
     *  full-screen overlay, a fill in the docked window. */
    static final String[] FITS = { "auto", "fit", "fill", "stretch" };
    /**
     * Parallel to FITS by index: cycleFit toasts FIT_LABELS[next] for the mode it has just stored,
     * so the two arrays must keep the same length and order.
     */
    static final String[] FIT_LABELS = {
            "Auto: fill the cover, whole picture in full screen",
            "Fit: whole picture",
            "Fill: fills the frame, edges cropped",
            "Stretch: fills the frame, stretched" };

    /** Every style, cheap cycle first, presets last. */
    private static List<String> allStyles() {
        // Order matters here. stepStyle walks this list by index and wraps with modulo, and index
        // 0 is "cover", which the stepping code skips over.
        ArrayList<String> out = new ArrayList<>(Arrays.asList(STYLE_CYCLE));
        // Appends preset ids for indices 0 to 45 after the cheap styles. render treats any style
        // whose VizPresetView.index is non-negative as a preset and routes it to the preset layer.
        for (int i = 0; i < 46; i++) out.add(VizPresetView.id(i));
        return out;
    }

    /** Human label for any style — presets get the preset's own name. */
    private static String styleLabel(String style) {
        // A non-negative index means the id names a preset. Anything else, including "cover" and
        // the cheap styles, takes its label from VisualizerView.
        int preset = VizPresetView.index(style);
        return preset >= 0 ? VizPresetView.label(preset) : VisualizerView.label(style);
    }

    /** Is any control row showing anything? Empty containers must not become
     *  an empty card in the layout. */
    private static boolean anyVisible(LinearLayout row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            // The sleep button sits in a FrameLayout slot together with its badge, so the slot's
            // own visibility says nothing. The slot's first child, the button, decides instead.
            if (child instanceof android.widget.FrameLayout) {
                if (((android.widget.FrameLayout) child).getChildAt(0).getVisibility() == View.VISIBLE) return true;
            } else if (child.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        // A row with no children, or with every child hidden or GONE, counts as empty, and render
        // then collapses the whole tool row.
        return false;
    }

    /**
     * The owning activity. The session, menus, toasts and sub pages are all reached through it.
     */
    final RoomActivity act;
    private final Ui ui;
    /**
     * Main-thread handler that carries the repeating hold-to-scrub steps posted by scrub and
     * runStep.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set at the end of build(). render and tick both return early while it is null, so neither
     * does anything before the first build.
     */
    View root;
    /** The cover window: art, video, YouTube video or the record. */
    private android.widget.FrameLayout coverBox;
    /**
     * The layer and tap shield that build hands to the session's YouTube sync through attach.
     */
    private android.widget.FrameLayout ytHolder;
    private android.view.View ytShield;
    private PlayerView video;
    private CoverView cover;
    private android.widget.ImageView emptyArt, ambient;
    private LinearLayout controls, chips, transport, tools;
    private TextView source, info, title, artist, status, tPos, tDur, upNext, sleepBadge, countdown, note, skipNext, videoToggle, qualityBtn;
    private SeekWaveView seek;
    private VisualizerView viz;
    private VizPresetView presetViz;
    private ImageButton play, shuffle, repeat, eq, mute, style, guideBtn, fit, decksBtn, sleep, fsBtn, vizFsBtn;
    /** The vinyl record — spins with playback, the host can spin it to move
     *  through the song, tap its core to play or pause. */
    private DjViews.Jog disk;
    /**
     * Whether the record is the current content of the cover window. render restyles the cover box
     * only when this choice flips.
     */
    private boolean diskShown;

    // Scratch and hold-to-seek: a signed offset that is applied as one seek
    // on release.
    private boolean scrubbing;
    /**
     * Seconds, positive means forward. runStep and spinDisk grow it; each press, each release and
     * each record release resets it to 0.
     */
    private double scrubDelta;
    /** Queue id of the next ready song, for "Skip". */
    private int nextQid = -1;

    /** The Auto mix button. */
    private TextView djBtn;

    /** Fullscreen chrome: the overlay to dim/reveal, when it last appeared. */
    private View fsOverlay;
    /**
     * Wall-clock millis of the last show or toggle of the full-screen chrome. tick fades the
     * chrome once more than 3500 ms have passed since then while the room plays.
     */
    private long fsShownAt;

    /** The portrait column under the cover. */
    private LinearLayout portraitDock;
    /** The padded frame the cover is sized to fill. */
    private android.widget.FrameLayout artArea;
    /** The auto-mix overlay opened from the Settings button. */
    private android.widget.FrameLayout amOverlay;
    /**
     * The Settings button. render copies the Auto mix button's visibility onto it, so the two
     * always show together.
     */
    private android.view.View amSetBtn;

    /** Transport side buttons; they get a backing while a visualizer runs. */
    private ImageButton[] backed = new ImageButton[0];

    /**
     * True when this panel was built for the full-screen overlay. It is set once per build and
     * read by sizing, tinting, fit and the backdrop styling.
     */
    private boolean fs;

    /** Video is showing, so the cover is 16:9; the cover is hidden for a visualizer. */
    private boolean wideCover, coverHidden;
    private int tempoSentFor = -1;
    /** Track key the ambient backdrop was last painted for. */
    private String ambientFor;
    /** Last clip + drop policy this phone sent to the room. */
    private int lastWantClip = Integer.MIN_VALUE;
    /**
     * Whether the duration label shows the time remaining. It is loaded from the "timeLeft" pref
     * here and flipped and saved by timeLeftAction.
     */
    private boolean timeLeft;
    /**
     * The elapsedRealtime millis of the last three style taps, oldest first. stepStyle shifts the
     * array left by one on every tap.
     */
    private final long[] styleTaps = new long[3];

    /**
     * Only captures the activity, its Ui and the timeLeft pref. No views exist until build is
     * called.
     */
    public PlayerPanel(RoomActivity act) {
        this.act = act;
        this.ui = act.ui;
        // Any stored value other than "1", including the default, means elapsed time.
        timeLeft = "1".equals(Prefs.get(act, "timeLeft", "0"));
    }

    /**
     * The session is read fresh from the activity on each call, so a replaced session is seen at
     * once.
     */
    private RoomSession s() { return act.s; }

    /** Build the player. fs = the full-screen overlay window. */
    public View build(boolean landscape, boolean fs) {
        this.fs = fs;
        // Layers are added back to front: ambient art, radial veil, bar visualizer, preset
        // visualizer, then the chosen layout, and last the visualizer's own full-screen button on
        // top of everything.
        FrameLayout root = new FrameLayout(act);

        // Ambient backdrop: the blurred cover art behind everything, faded
        // into the room colour by a radial veil.
        ambient = new android.widget.ImageView(act);
        ambient.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        ambient.setAlpha(0.5f);
        // RenderEffect exists only from API 31. On older devices the backdrop shows unblurred at
        // half alpha.
        if (Build.VERSION.SDK_INT >= 31) {
            ambient.setRenderEffect(RenderEffect.createBlurEffect(ui.px(60), ui.px(60),
                    Shader.TileMode.CLAMP));
        }
        // Clearing the key forces paintAmbient to paint this freshly made ImageView on the first
        // render, even when the track is unchanged.
        ambientFor = null;
        root.addView(ambient, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        android.view.View skirt = new android.view.View(act);
        GradientDrawable veil = new GradientDrawable();
        veil.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        veil.setGradientRadius(ui.px(520));
        // The centre colour is the background at 15% alpha and the edge is the opaque background,
        // so the art shows through mostly in the middle.
        int[] rgb = new int[] {
                Ui.alpha(ui.bg, 0.15f), ui.bg };
        veil.setColors(rgb);
        skirt.setBackground(veil);
        root.addView(skirt, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Visualizer layer sits behind chrome, above the backdrop.
        viz = new VisualizerView(act);
        viz.setVisibility(View.GONE);
        root.addView(viz, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Full-window layer for the presets; hidden unless a preset is the
        // chosen style.
        presetViz = new VizPresetView(act);
        presetViz.setVisibility(View.GONE);
        root.addView(presetViz, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Both must run before the layout builders, which place coverBox and the widgets these two
        // create into their rows and columns.
        buildCover();
        buildControls();

        if (this.fs) {
            root.addView(buildFullscreen(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            root.addView(landscape ? buildLandscape() : buildPortrait(),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // While a visualizer covers the screen it carries its own
        // full-screen button.
        vizFsBtn = ui.icon(fs ? R.drawable.ic_fs_close : R.drawable.ic_fs_open, fs ? "Exit full screen" : "Full screen", 0xFFFFFFFF, 40, v -> coverFullscreenAction(v));
        vizFsBtn.setBackground(ui.round(Ui.alpha(0xFF000000, 0.55f), 999, 0));
        vizFsBtn.setVisibility(View.GONE);
        FrameLayout.LayoutParams vfp = new FrameLayout.LayoutParams(ui.px(40), ui.px(40), Gravity.TOP | Gravity.END);
        vfp.setMargins(ui.px(12), ui.px(12), ui.px(12), ui.px(12));
        root.addView(vizFsBtn, vfp);

        this.root = root;
        // Reset so that render's coverHidden != allowViz test compares against the new cover box,
        // which starts fully visible.
        coverHidden = false;
        // The YouTube sync receives this build's holder and shield views.
        if (s().youtube != null) s().youtube.attach(ytHolder, ytShield);
        // render ends in tick, so the returned view is fully painted before the caller shows it.
        render();
        return root;
    }

    private void buildCover() {
        // One window for everything that plays: the cover art, the video
        // frame, a YouTube video, or the record.
        coverBox = new android.widget.FrameLayout(act);
        // A card with 20-unit rounded corners when docked and square corners in full screen.
        // render drops this background while the record shows and puts it back afterwards.
        coverBox.setBackground(ui.round(ui.surface2, fs ? 0 : 20, 0));
        coverBox.setClipToOutline(true);
        // The outline uses the same radius as the background, so clipToOutline trims the video and
        // YouTube layers to the card's shape.
        coverBox.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), fs ? 0 : ui.px(20));
            }
        });

        cover = new CoverView(act, null);
        coverBox.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Placeholder art: the music icon tinted in the accent colour with 96 units of padding on
        // every side.
        emptyArt = new android.widget.ImageView(act);
        emptyArt.setImageResource(R.drawable.ic_music);
        emptyArt.setColorFilter(Ui.alpha(ui.accent, 0.55f));
        emptyArt.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        emptyArt.setBackground(ui.round(ui.accentSoft, 0, 0));
        int pad = ui.px(96);
        emptyArt.setPadding(pad, pad, pad, pad);
        coverBox.addView(emptyArt, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A rebuild replaces the PlayerView, so the old one is detached from the shared player
        // before the new one attaches.
        if (video != null) video.setPlayer(null);
        video = new PlayerView(act);
        video.setUseController(false);          // our own transport does this
        // black bars around letterboxed video, never the theme colour through
        video.setShutterBackgroundColor(0xFF000000);
        // The player comes from PlayerHolder rather than from this panel. render re-attaches it
        // whenever the holder hands out a different instance.
        video.setPlayer(PlayerHolder.get(act).player);
        video.setVisibility(View.GONE);
        coverBox.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // YouTube video layer.
        ytHolder = new FrameLayout(act);
        ytHolder.setVisibility(View.GONE);
        // Child order sets the drawing order: art, placeholder, video, YouTube, shield, tap layer,
        // record, then the full-screen button on top.
        coverBox.addView(ytHolder, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The video's tap-shield.
        ytShield = new android.view.View(act);
        ytShield.setVisibility(View.GONE);
        coverBox.addView(ytShield, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Tap in full screen shows or hides the chrome.
        android.view.View shield = new android.view.View(act);
        shield.setOnClickListener(v -> coverTapAction(v));
        // Clickable only in full screen, where a tap toggles the chrome. On the docked player this
        // view does not consume touches.
        shield.setClickable(fs);
        coverBox.addView(shield, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A new record starts with no pending scrub offset.
        scrubbing = false;
        scrubDelta = 0;
        disk = new DjViews.Jog(act, ui.accent);
        // 33⅓ turns a minute × 360° is 12,000° a minute, which is 200° a second, or 0.20° a
        // millisecond.
        disk.spinDegPerMs = 0.20f;        // 33⅓ rpm
        disk.arm = true;
        disk.vinyl = true;
        disk.diskScale = 0.82f;
        disk.diskShiftX = -0.05f;
        disk.diskShiftY = 0.04f;
        disk.useSharedArm();
        diskShown = false;
        disk.setContentDescription("Record. Tap the middle to play or pause; the host can spin it to move through the song");
        // A tap on the record's core toggles room playback through the same session call the
        // host's play button uses.
        disk.onPlay = () -> coverPlayAction();
        // Turns of the record go to spinDisk, which adds to the same scrubDelta that the held
        // transport buttons use.
        disk.onScratch = this::spinDisk;
        disk.setVisibility(View.GONE);
        coverBox.addView(disk, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Full-screen toggle: bottom-right of the docked cover, top-right in
        // full screen.
        fsBtn = ui.icon(fs ? R.drawable.ic_fs_close : R.drawable.ic_fs_open, fs ? "Exit full screen" : "Full screen", 0xFFFFFFFF, 40, v -> coverFullscreenAction(v));
        fsBtn.setBackground(ui.round(Ui.alpha(0xFF000000, 0.55f), 999, 0));
        // Bottom-right on the docked cover, so it stays clear of the top of the art; top-right in
        // full screen, where the controls scrim covers the bottom.
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(ui.px(40), ui.px(40), fs ? Gravity.TOP | Gravity.END : Gravity.BOTTOM | Gravity.END);
        fp.setMargins(ui.px(10), ui.px(10), ui.px(10), ui.px(10));
        coverBox.addView(fsBtn, fp);
    }

    // ---- layouts ---------------------------------------------------------

    private View buildFullscreen() {
        // The cover fills the whole window; the controls sit on a dark
        // gradient at the bottom.
        FrameLayout layer = new FrameLayout(act);
        // In full screen the cover box is the whole window, and the controls float above it.
        layer.addView(coverBox, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Builds the info and dock columns out of widgets made by buildControls.
        LinearLayout bottom = controlsColumn();
        bottom.setPadding(ui.px(18), ui.px(60), ui.px(18), ui.px(14));
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x00000000, Ui.alpha(0xFF000000, 0.82f) }));
        // The listener note stays hidden here as well; render also hides it on every pass.
        note.setVisibility(View.GONE);
        seek.setOnDark(true);
        layer.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Chrome reveals on tap and fades out after a few seconds of
        // playing — see tick().
        fsOverlay = bottom;
        fsShownAt = System.currentTimeMillis();
        return layer;
    }

    private View buildLandscape() {
        LinearLayout row = ui.row();
        row.setPadding(ui.px(14), ui.px(8), ui.px(14), ui.px(8));
        // A placeholder size: landscapeLayoutAction replaces it once the row has been measured.
        row.addView(coverBox, Ui.lp(ui.px(300), ui.px(200)));
        // The right side carries the info and the dock.
        ScrollView dockScroll = new ScrollView(act);
        // fillViewport lets the info column's weight take up the spare height when the dock is
        // shorter than the screen.
        dockScroll.setFillViewport(true);
        LinearLayout dock = ui.col();
        dock.setPadding(ui.px(14), 0, 0, 0);
        LinearLayout info = infoColumn();
        info.setGravity(Gravity.CENTER);
        // Zero height with weight 1 gives the info column whatever height the dock leaves, and its
        // content is centred in that space.
        dock.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        dock.addView(dockColumn(), Ui.fillW());
        dockScroll.addView(dock, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        row.addView(dockScroll, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // Runs on every layout change of the row and resizes the cover box to match.
        row.addOnLayoutChangeListener(this::landscapeLayoutAction);
        return row;
    }

    private View buildPortrait() {
        LinearLayout col = ui.col();
        col.setPadding(ui.px(22), ui.px(14), ui.px(22), ui.px(8));

        // artwork centred; its size is known once the area measures (see
        // sizeCover)
        artArea = new android.widget.FrameLayout(act);
        coverBox.setElevation(ui.px(12));
        // Starts at 2×2 units. sizeCover grows it after artArea's first layout, so the box never
        // forces the area to a size of its own.
        artArea.addView(coverBox, new FrameLayout.LayoutParams(ui.px(2), ui.px(2), Gravity.CENTER));
        /* measure the area and size the artwork by hand */
        artArea.addOnLayoutChangeListener((v, a, b, c, d, e, f, g, h) -> sizeCover());
        // Swiping the artwork skips.
        swipeToSkip(artArea);
        // Weight 1 with zero height gives the art area whatever the dock leaves, and that space is
        // what sizeCover fits the cover into.
        col.addView(artArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The info column leads, then the dock.
        portraitDock = ui.col();
        portraitDock.setPadding(0, ui.px(18), 0, 0);
        portraitDock.addView(infoColumn(), Ui.fillW());
        portraitDock.addView(dockColumn(), Ui.fillW());
        col.addView(portraitDock, Ui.fillW());
        return col;
    }

    // ---- pieces ----------------------------------------------------------

    /** Source badge + format readout. */
    private LinearLayout chipsRow() {
        // Holds the source badge and the format readout; render hides the whole row when there is
        // no track.
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(source);
        row.addView(ui.gap(6, 1));
        row.addView(info);
        return row;
    }

    /**
     * Clearing amOverlay before the 150 ms fade means a tap on Settings during the fade opens a
     * fresh overlay. The old view is removed from its parent only when the animation ends.
     */
    void closeAmOverlay() {
        View o = amOverlay;
        if (o == null) return;
        // Drops the refresh hook that fillAmOverlay installed on Subs, so settings changes stop
        // rebuilding this overlay.
        if (act.subs != null) act.subs.amRefresh = null;
        amOverlay = null;
        o.animate().alpha(0).setDuration(150).withEndAction(() -> detachView(o)).start();
        // Repaints the Auto mix button, which may need a new label if the settings changed while
        // the overlay was open.
        paintAutoMix();
    }

    /**
     * Does nothing for a view that is already detached.
     */
    private static void detachView(View v) {
        if (v.getParent() != null)
            ((ViewGroup) v.getParent()).removeView(v);
    }

    /** The full-screen column — info and dock. */
    private LinearLayout controlsColumn() {
        // Used only by the full-screen layout: the info column above the dock.
        LinearLayout col = ui.col();
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.addView(infoColumn(), Ui.fillW());
        col.addView(dockColumn(), Ui.fillW());
        // dockColumn, called just above, has already set controls to its own column; this line
        // leaves it pointing at the outer column instead.
        controls = col;
        return col;
    }

    /** Countdown → seek bar → times → transport → tools → video buttons → up next. */
    private LinearLayout dockColumn() {
        LinearLayout col = ui.col();
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        // In portrait and landscape this is the value controls keeps.
        controls = col;

        // The countdown comes first and stays GONE until tick finds a pending change.
        col.addView(countdown, ui.margins(Ui.fillW(), 0, 0, 0, 8));
        col.addView(seek, ui.margins(Ui.fillW(), 0, 8, 0, 0));
        col.addView(timesRow(), Ui.fillW());
        col.addView(transport, ui.margins(Ui.wrap(), 0, 6, 0, 0));
        col.addView(extrasRow(), ui.margins(Ui.wrap(), 0, 12, 0, 0));
        LinearLayout videoRow = ui.row();
        videoRow.setGravity(Gravity.CENTER);
        videoRow.addView(videoToggle);
        videoRow.addView(ui.gap(8, 1));
        videoRow.addView(qualityBtn);
        col.addView(videoRow, ui.margins(Ui.wrap(), 0, 6, 0, 0));
        LinearLayout row2 = ui.row();
        row2.setGravity(Gravity.CENTER_VERTICAL);
        row2.setBackground(ui.round(ui.surface2, 999, 0));          // up-next pill
        row2.addView(upNext, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // One tap takes the queued next song out of the queue.
        skipNext = ui.small("Skip", 4, v -> removeNextAction(v));
        skipNext.setContentDescription("Skip the next song");
        row2.addView(skipNext, ui.margins(Ui.wrap(), 4, 0, 6, 0));
        col.addView(row2, ui.margins(Ui.fillW(), 0, 6, 0, 0));
        return col;
    }

    /**
     * Prefers the track's own duration, then the player's, converted from ms, and returns 0 for
     * unknown. For example, a track with duration 0 and a player reporting 215000 ms gives 215.0
     * s. The player's unknown value is negative, so the ms > 0 test filters it out.
     */
    private double duration(Track track) {
        double d = track.duration;
        if (d > 0) return d;
        long ms = PlayerHolder.get(act).player.getDuration();
        if (ms > 0) return ms / 1000.0;
        return 0;
    }

    /**
     * Swipe skips: left → next, right → previous, the title sliding off
     * before the next one slides in.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void swipeToSkip(android.view.View target) {
        GestureDetector detector = new GestureDetector(act, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets GestureDetector follow the rest of the
                // gesture and report a fling.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // The start event can be null, and without it there is no distance to measure.
                if (e1 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Mostly horizontal and far enough.
                if (Math.abs(dx) < ui.px(56) || Math.abs(dx) < Math.abs(dy) * 1.5f) {
                    return false;
                }
                // A leftward fling means next. At density 1, dx = −120 and dy = 30 pass both tests
                // (120 ≥ 56 and 120 ≥ 1.5 × 30 = 45), so the fling skips forward.
                skip(dx < 0 ? 1 : -1);
                return true;
            }
        });
        // onGestureTouch feeds the detector and also lets a scrolling parent take over the
        // gesture.
        target.setOnTouchListener((v, event) -> onGestureTouch(detector, v, event));
    }

    /** Swipe direction: −1 = previous, +1 = next. Slides the title and artist
     *  off and back in, and skips the track (host only). */
    private void skip(int dir) {
        RoomSession session = s();
        if (session == null) return;
        // Listeners get a toast and no animation, so the title never slides for a skip that will
        // not happen.
        if (!session.isAdmin) {
            act.toast("Only the host can change the track");
            return;
        }
        // Next slides the text left and previous slides it right. At density 1, next moves 0 →
        // −80, jumps to +80, then slides back to 0.
        final float out = (dir > 0 ? -1 : 1) * ui.px(80);
        for (View v : new View[] { title, artist }) {
            v.animate().translationX(out).alpha(0).setDuration(140).withEndAction(() -> {
                v.setTranslationX(-out);
                v.animate().translationX(0).alpha(1).setDuration(220).start();
            }).start();
        }
        // The skip is sent at once; it does not wait for the animation to finish.
        if (dir > 0) session.userNext(); else session.userPrev();
    }

    /** Chips, the Auto mix / Settings / Sync row, then title and artist. */
    private LinearLayout infoColumn() {
        LinearLayout col = ui.col();
        // Kept in a field so that render can hide the whole chip row when there is no track.
        chips = chipsRow();
        col.addView(chips, ui.margins(Ui.fillW(), 0, 0, 0, 6));

        // Track name/artist with the guide button at its right.
        LinearLayout meta = ui.row();
        meta.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout text = ui.col();
        text.addView(title, Ui.fillW());
        text.addView(artist, Ui.fillW());
        meta.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The title and artist column gets the same fling handling as the artwork.
        swipeToSkip(text);            // swipe the metadata to skip too
        meta.addView(guideBtn, ui.margins(Ui.wrap(), 4, 0, -6, 0));

        LinearLayout host = ui.row();
        host.setGravity(Gravity.CENTER_VERTICAL);
        host.addView(djBtn, Ui.wrap());
        TextView settings = ui.button("Settings", R.drawable.ic_gear,
                4, v -> toggleAmOverlay());
        // Kept in a field so render can match its visibility to djBtn, and so paintAutoMix's host
        // row stays consistent.
        amSetBtn = settings;
        settings.setTextSize(13);
        settings.setMinHeight(ui.px(36));
        settings.setContentDescription("Auto mix settings");
        host.addView(amSetBtn, ui.margins(Ui.wrap(), 8, 0, 0, 0));
        // Sync goes through syncAction, which words its toast differently for the host and for a
        // listener.
        TextView sync = ui.button("Sync", R.drawable.ic_retry,
                4, this::syncAction);
        sync.setTextSize(13);
        sync.setMinHeight(ui.px(36));
        sync.setContentDescription(
                "Sync all devices without stopping the music");
        host.addView(sync, ui.margins(Ui.wrap(), 8, 0, 0, 0));
        col.addView(host, ui.margins(Ui.fillW(), 0, 0, 0, 8));
        col.addView(meta, Ui.fillW());
        return col;
    }

    /** File + device readout: format · sample rate · channels · role · effects. */
    private String infoText(Track track) {
        // An empty result makes render hide the readout chip.
        if (track == null) return "";
        if (track.isYouTube()) {
            // A YouTube track shows only whether it plays as video or as audio, with no file or
            // device details.
            if (s().youtube != null && s().youtube.showingVideo()) return "YOUTUBE · VIDEO";
            return "YOUTUBE · AUDIO";
        }
        StringBuilder out = new StringBuilder();
        // Takes the letters and digits after the last dot, ignoring any query string; for
        // "song.flac?x=1" this gives "flac". When nothing matches, replaceAll returns the url
        // unchanged, which the equals test below detects.
        String ext = track.url.replaceAll("^.*\\.([A-Za-z0-9]+)(\\?.*)?$", "$1");
        // Runs longer than five characters are not shown as an extension.
        if (!ext.equals(track.url) && ext.length() <= 5) {
            out.append(ext.toUpperCase(Locale.US));
            out.append(" · ");
        }
        // Read from the shared player. Before a format is known the rate shows as a dash.
        Format format = PlayerHolder.get(act).player.getAudioFormat();
        if (format != null && format.sampleRate > 0) {
            // 48000 Hz formats as "48.0 kHz" and is trimmed to "48 kHz"; 44100 stays as "44.1
            // kHz".
            out.append(String.format(Locale.US, "%.1f kHz", format.sampleRate / 1000.0).replace(".0 ", " "));
        } else {
            out.append("–");
        }
        if (format != null && format.channelCount > 0) {
            out.append(" · ");
            int ch = format.channelCount;
            out.append(ch == 1 ? "mono" : ch == 2 ? "stereo" : ch + " ch");
        }
        RoomSession session = s();
        // The role is named only when this phone is not on the plain stereo role.
        if (!"stereo".equals(session.role)) {
            out.append(" · ");
            out.append(RoomUi.roleShort(session.role));
        }
        EqSettings eqSettings = PlayerHolder.get(act).eq;
        // Active effects are joined with "+", for example "EQ+Limit" when tone is off.
        StringBuilder fx = new StringBuilder();
        if (eqSettings.on) fx.append("EQ");
        if (eqSettings.tone) {
            fx.append(fx.length() > 0 ? "+" : "");
            fx.append("Tone");
        }
        if (eqSettings.limit) {
            fx.append(fx.length() > 0 ? "+" : "");
            fx.append("Limit");
        }
        if (fx.length() > 0) {
            out.append(" · ");
            out.append(fx);
        }
        return out.toString();
    }

    /** Position, status and duration. */
    private LinearLayout timesRow() {
        LinearLayout row = ui.row();
        row.setPadding(ui.px(2), 0, ui.px(2), 0);
        row.addView(tPos);
        // Weight 1 gives the status text all of the middle, between the two fixed times.
        row.addView(status, Ui.weight(1));
        row.addView(tDur);
        return row;
    }

    /** Secondary player controls: shuffle · repeat · eq · sleep · mute ·
     *  style · fit, in one pill. */
    private LinearLayout extrasRow() {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER);
        // sleep carries a minutes badge
        android.widget.FrameLayout sleepSlot = new android.widget.FrameLayout(act);
        sleepSlot.addView(sleep);
        android.widget.FrameLayout.LayoutParams bp = new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        sleepSlot.addView(sleepBadge, bp);
        // This is the pill's left-to-right order. The FrameLayout slot is the reason anyVisible
        // looks at the first child of FrameLayouts.
        View[] row1 = { shuffle, repeat, eq, sleepSlot, mute, style, fit };
        for (View v : row1) row.addView(v);
        row.setPadding(ui.px(6), ui.px(2), ui.px(6), ui.px(2));
        // a translucent chip on the full-screen scrim, a frosted pill on the
        // docked player
        row.setBackground(ui.round(Ui.alpha(ui.surface, fs ? 0.18f : 0.72f), 999,
                fs ? 0 : Ui.alpha(ui.line, 0.8f)));
        // Kept so that render can collapse the pill when all its buttons are hidden.
        tools = row;
        return row;
    }

    // ---- wiring ----------------------------------------------------------

    private void buildControls() {
        source = ui.badge("", ui.muted, ui.surface);
        info = ui.mono("", 10.5f, ui.muted);
        info.setPadding(ui.px(9), ui.px(3), ui.px(9), ui.px(3));
        info.setBackground(ui.ripple(ui.round(ui.surface, 999, ui.line), true));
        // A tap on the format readout opens the "pipe" sub page.
        info.setOnClickListener(v -> pipeAction(v));
        title = ui.text("Nothing playing", 22, ui.text, true);
        // Long titles wrap and shrink instead of clipping mid-word.
        title.setMaxLines(4);
        title.setGravity(Gravity.START);
        title.setLineSpacing(0, 1.05f);
        // The artist wraps to two lines, then ellipsizes.
        artist = ui.ellipsize(ui.muted("", 15), 2);
        artist.setGravity(Gravity.START);
        artist.setPadding(0, ui.px(2), 0, 0);

        seek = new SeekWaveView(act);
        seek.setListener(new SeekWaveView.Listener() {
            @Override
            public void onScrub(float frac) {
                Track t = s().track();
                if (t != null) tPos.setText(Track.fmt(frac * duration(t)));
            }

            @Override
            public void onSeek(float frac) {
                Track t = s().track();
                // The seek happens only when a duration is known: a fraction of 0.25 on a 240 s
                // track seeks to 60 s.
                if (t != null && duration(t) > 0) s().userSeek(frac * duration(t));
            }
        });

        tPos = ui.mono("0:00", 12, ui.muted);
        tDur = ui.mono("0:00", 12, ui.muted);
        tDur.setOnClickListener(this::timeLeftAction);  // tap switches elapsed / remaining
        status = ui.ellipsize(ui.muted("", 12), 1);
        status.setGravity(Gravity.CENTER);

        transport = ui.row();
        transport.setGravity(Gravity.CENTER);
        // Previous and next get no click action here: scrub, below, runs their tap actions and
        // their holds.
        ImageButton prev = ui.icon(R.drawable.ic_prev, "Previous (hold to rewind)", ui.text, 54, null);
        ImageButton back10 = ui.icon(R.drawable.ic_back10, "Back 10 seconds", ui.muted, 46, v -> seekBackAction(v));
        // Large circular brand-coloured Play.
        play = ui.icon(R.drawable.ic_play, "Play", 0xFFFFFFFF, 74, v -> playPauseAction(v));
        play.setBackground(ui.ripple(ui.brand(999), true));
        play.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        play.setClipToOutline(true);
        play.setElevation(ui.px(8));
        play.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        ImageButton fwd10 = ui.icon(R.drawable.ic_fwd10, "Forward 10 seconds", ui.muted, 46, v -> seekFwdAction(v));
        ImageButton next = ui.icon(R.drawable.ic_next, "Next (hold to fast-forward)", ui.text, 54, null);
        // A short press runs prevAction or nextAction, while a press held past 450 ms scrubs
        // instead.
        scrub(prev, -1, this::prevAction);
        scrub(next, 1, this::nextAction);
        // The side buttons in transport order. The full-screen tint in render relies on index 0
        // being prev and index 3 being next.
        backed = new ImageButton[] { prev, back10, fwd10, next };
        View[] seq = { prev, back10, play, fwd10, next };
        for (View v : seq) {
            // The cast relies on ui.icon having set LinearLayout params on each button.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            // Play gets 10 units of margin on each side, and the side buttons get 2.
            lp.setMargins(ui.px(v == play ? 10 : 2), 0, ui.px(v == play ? 10 : 2), 0);
            transport.addView(v, lp);
        }

        shuffle = ui.icon(R.drawable.ic_shuffle, "Shuffle", ui.muted, 41, v -> shuffleAction(v));
        repeat = ui.icon(R.drawable.ic_repeat, "Repeat", ui.muted, 41, v -> repeatAction(v));
        eq = ui.icon(R.drawable.ic_eq, "Equalizer (this phone)", ui.muted, 41, v -> eqAction(v));
        // The sleep timer belongs to this phone and opens its own sub page.
        sleep = ui.icon(R.drawable.ic_moon, "Sleep timer (this phone)", ui.muted, 41, v -> {
            act.openSub("sleep", null);
        });
        mute = ui.icon(R.drawable.ic_volume, "Mute this phone", ui.muted, 41, v -> muteAction(v));
        style = ui.icon(R.drawable.ic_viz, "Visualizer: tap for the next one, hold to search them all (every screen)", ui.muted, 41, v -> styleAction(v));
        // Holding the style button opens the full picker, and the handler returns true so the hold
        // does not also count as a tap.
        style.setOnLongClickListener(v -> styleHoldAction(v));
        fit = ui.icon(R.drawable.ic_fit, "Video fit (this phone)", ui.muted, 41, v -> fitAction(v));
        // The DJ mixer button stays hidden.
        decksBtn = ui.icon(R.drawable.ic_decks, "DJ mixer", ui.muted, 41, v -> {});
        decksBtn.setVisibility(View.GONE);

        // Icon + explicit label; while auto mix is on it counts down to the
        // next mix (see paintAutoMix).
        djBtn = ui.button("AUTO MIX", R.drawable.ic_pulse, 4,
                v -> autoMixAction(v));
        djBtn.setTextSize(13);
        djBtn.setMinHeight(ui.px(36));
        djBtn.setContentDescription("Auto mix: blend each song into the next");

        // Filled from session.sleepLeft() on each render.
        sleepBadge = ui.mono("", 9, ui.accent);

        upNext = ui.ellipsize(ui.muted("", 12.5f), 1);
        upNext.setGravity(Gravity.CENTER);
        upNext.setPadding(ui.px(12), ui.px(6), ui.px(12), ui.px(6));
        upNext.setBackground(ui.ripple(ui.round(0, 999, 0), true));   // whole pill taps
        // The whole up-next pill opens the queue menu.
        upNext.setOnClickListener(v -> openQueue());

        // Static help text for listeners; both the full-screen build and render keep it hidden.
        note = ui.muted("The host controls the room. Your play/pause button only mutes this phone. Suggest tracks from Add, and tune this device under More.", 13);
        note.setGravity(Gravity.CENTER);
        note.setVisibility(View.GONE);

        // ⓘ mode guide — host/listener help plus the track-info line.
        guideBtn = ui.icon(R.drawable.ic_help, "Guide", ui.muted, 40, v -> showGuidePopup());

        // Countdown to the host's pending change.
        countdown = ui.text("", 14, ui.accent, true);
        countdown.setGravity(Gravity.CENTER);
        countdown.setPadding(ui.px(10), ui.px(8), ui.px(10), ui.px(8));
        countdown.setBackground(ui.round(ui.accentSoft, 12, ui.accent));
        countdown.setVisibility(View.GONE);

        // Shown only for YouTube tracks; it switches between video and audio through
        // videoToggleAction.
        videoToggle = ui.button("Show video", 0, 1, this::videoToggleAction);
        videoToggle.setTextSize(13);
        videoToggle.setVisibility(View.GONE);
        // quality: real control of THIS phone's YouTube player
        qualityBtn = ui.button("Quality", 0, 2, v -> pickQuality());
        qualityBtn.setTextSize(12);
        qualityBtn.setVisibility(View.GONE);
    }

    // ---- refresh ----------------------------------------------------------

    /** Full repaint — call when the data changes, not every tick. */
    public void render() {
        RoomSession session = s();
        // Nothing can be painted before build, without a session, or before the room state
        // arrives.
        if (root == null || session == null || session.state == null) return;
        JSONObject playback = session.playback();
        Track track = session.track();
        // A missing playback object, or a missing "paused" key, counts as paused.
        boolean paused = playback == null || playback.optBoolean("paused", true);

        title.setText(track == null ? "Nothing playing" : track.title);
        // Titles over 48 characters get size 17, 29 to 48 characters get 19, and shorter ones 22;
        // a 30-character title gets 19.
        title.setTextSize(track != null && track.title.length() > 48 ? 17
                : track != null && track.title.length() > 28 ? 19 : 22);
        // With no track, the text depends on whether the queue has entries and on whether this
        // phone is the host, giving four possible prompts.
        artist.setText(track != null ? track.artist
                : session.queue().length() > 0
                ? (session.isAdmin ? "Press play to start the queue." : "Waiting for the host to press play.")
                : (session.isAdmin ? "Add something to the queue to start." : "Suggest something for the host to play."));

        source.setText(track == null ? "" : track.sourceLabel());
        source.setTextColor(track != null && track.isYouTube() ? 0xFFFF6B6B : ui.muted); // yt red / muted
        source.setVisibility(track == null ? View.GONE : View.VISIBLE);

        // file + device readout: codec · sample rate · channels · role · eq
        String infoText = infoText(track);
        info.setText(infoText);
        info.setVisibility(infoText.isEmpty() ? View.GONE : View.VISIBLE);
        cover.setTrack(track);
        ExoPlayer engine = PlayerHolder.get(act).player;
        // Re-attaches the view if PlayerHolder now holds a different player.
        if (video.getPlayer() != engine) video.setPlayer(engine);
        emptyArt.setVisibility(track == null ? View.VISIBLE : View.GONE);
        if (chips != null) chips.setVisibility(track == null ? View.GONE : View.VISIBLE);

        // The visualizer shows only when the room's view is "viz" and a track is loaded.
        boolean allowViz = track != null && playback != null && "viz".equals(playback.optString("view"));
        if (session.youtube != null) session.youtube.setVizHide(allowViz);
        // Local video is hidden while a visualizer runs; YouTube is told the same thing through
        // setVizHide above.
        boolean wantVideo = track != null && track.isVideo() && !allowViz;
        video.setVisibility(wantVideo ? View.VISIBLE : View.GONE);
        if (s().youtube != null) s().youtube.apply(track);
        // Changes only when the visualizer state flips. In full screen the box stays VISIBLE at
        // alpha 0; docked, it becomes INVISIBLE and landscapeLayoutAction shrinks it to a sliver.
        // requestLayout makes the layout listeners run again.
        if (coverHidden != allowViz) {
            coverHidden = allowViz;
            coverBox.setAlpha(allowViz ? 0 : 1);
            coverBox.setVisibility(allowViz && !fs ? View.INVISIBLE : View.VISIBLE);
            root.requestLayout();
        }

        viz.setVisibility(allowViz ? View.VISIBLE : View.GONE);
        vizFsBtn.setVisibility(allowViz ? View.VISIBLE : View.GONE);
        // Clears the backing from every tool button on each pass. backing's tag check turns
        // repeated calls into no-ops.
        ImageButton[] toolRow = new ImageButton[9];
        toolRow[0] = shuffle;
        toolRow[1] = repeat;
        toolRow[2] = eq;
        toolRow[3] = sleep;
        toolRow[4] = mute;
        toolRow[5] = style;
        toolRow[6] = fit;
        toolRow[7] = guideBtn;
        toolRow[8] = decksBtn;
        for (ImageButton b : toolRow) backing(b, false);
        /* The transport side buttons get a backing over a visualizer. */
        for (ImageButton b : backed) backing(b, allowViz);
        int[] hues = track == null ? new int[] { 260 } : CoverArt.hues(track);
        // A missing "viz" key falls back to "bars".
        String vizStyle = playback == null ? null : playback.optString("viz", "bars");
        int preset = VizPresetView.index(vizStyle);
        // the bar field only reacts while THIS phone plays audio itself
        viz.set(allowViz && preset < 0, preset < 0 ? vizStyle : null, hues[0],
                track != null && "audio".equals(track.kind)
                        && "playing".equals(session.engine.status),
                track != null && !paused);
        // Presets draw on their own full-window layer. The style is changed only when it differs,
        // and invalidating on show makes the first frame draw at once.
        boolean wantPreset = allowViz && preset >= 0;
        if (wantPreset && presetViz.getStyle() != preset) {
            presetViz.setStyle(preset);
        }
        if ((presetViz.getVisibility() == View.VISIBLE) != wantPreset) {
            presetViz.setVisibility(wantPreset ? View.VISIBLE : View.GONE);
            if (wantPreset) presetViz.invalidate();
        }

        YouTubeSync yt = session.youtube;
        boolean showingYtVideo = track != null && track.isYouTube() && yt != null && yt.showingVideo();
        // The window counts as a video window for local video, or for YouTube while it shows
        // video.
        boolean windowed = track != null && (track.isVideo() || showingYtVideo);
        // Shown for video, or always in full screen, but never over a visualizer, where vizFsBtn
        // takes its place.
        fsBtn.setVisibility((windowed || fs) && !allowViz ? View.VISIBLE : View.GONE);
        // A switch between still art and video resizes the portrait cover between square and 16:9.
        if (wideCover != windowed) { wideCover = windowed; sizeCover(); }

        // what fills the window: the record for a song with nothing to show,
        // otherwise the frame itself
        boolean spin = !windowed && !allowViz;
        disk.setVisibility(spin ? View.VISIBLE : View.GONE);
        cover.setVisibility(spin ? View.GONE : View.VISIBLE);
        // The record replaces the placeholder art whenever it shows.
        if (spin) emptyArt.setVisibility(View.GONE);
        // The cover box is restyled only when the record appears or goes away.
        if (diskShown != spin) {
            diskShown = spin;
            // The record has no card behind it, no clipping and no shadow.
            coverBox.setBackground(spin ? null : ui.round(ui.surface2, fs ? 0 : 20, 0));
            coverBox.setClipToOutline(!spin);
            // The shadow is kept only for the docked portrait card, and not for the record or in
            // full screen.
            coverBox.setElevation(spin || artArea == null || fs ? 0 : ui.px(12));
        }
        applyFit();
        paintAmbient(track);

        // play/pause for the host, mute/unmute for a listener
        boolean showPaused = session.showPaused();
        boolean admin = session.isAdmin;
        boolean active = admin ? track != null && !showPaused : !session.muted;
        if (admin) {
            play.setImageResource(active ? R.drawable.ic_pause : R.drawable.ic_play);
        } else {
            play.setImageResource(active ? R.drawable.ic_volume : R.drawable.ic_mute);
        }
        play.setContentDescription(admin ? (active ? "Pause" : "Play")
                : (active ? "Mute this phone" : "Unmute this phone"));
        transport.setVisibility(View.VISIBLE);
        // Only the host sees the seek and skip buttons; listeners keep just the centre button.
        for (ImageButton sideButton : backed) {
            sideButton.setVisibility(admin ? View.VISIBLE : View.GONE);
        }

        if (track != null && track.isYouTube() && s().youtube != null) {
            videoToggle.setVisibility(View.VISIBLE);
            // This phone's own YouTube video choice decides the toggle's label and whether the
            // quality button shows.
            boolean wantVideo2 = "1".equals(Prefs.get(act, "yt.showVideo", "0"));
            videoToggle.setText(wantVideo2 ? "Play as audio" : "Show video");
            // Quality appears only while video shows and no visualizer covers it.
            qualityBtn.setVisibility(wantVideo2 && !allowViz ? View.VISIBLE : View.GONE);
            qualityBtn.setText("Q: " + s().youtube.qualityLabel());
        } else {
            videoToggle.setVisibility(View.GONE);
            qualityBtn.setVisibility(View.GONE);
        }
        note.setVisibility(View.GONE);
        // The guide button is hidden in full screen.
        guideBtn.setVisibility(fs ? View.GONE : View.VISIBLE);

        // Only the host can seek, and only with a track loaded.
        seek.setSeekEnabled(admin && track != null);
        // Peaks are cached per absolute url. On a miss they are loaded in the background, and
        // waveformAction applies them only if the same track is still on.
        if (track != null && "audio".equals(track.kind) && track.isReady()) {
            String url = s().api.abs(track.url);
            float[] peaks = Waveform.get(url);
            seek.setPeaks(peaks);
            if (peaks == null) Waveform.load(url, track.duration, this::waveformAction);
        } else {
            seek.setPeaks(null);
        }

        // modes (admin's choices, applied to the room)
        String repeatMode = playback == null ? "off" : playback.optString("repeat", "off");
        tint(shuffle, playback != null && playback.optBoolean("shuffle"));
        tint(repeat, !"off".equals(repeatMode));
        repeat.setImageResource("one".equals(repeatMode) ? R.drawable.ic_repeat_one : R.drawable.ic_repeat);
        // Shuffle and repeat change the room, so only the host sees them.
        shuffle.setVisibility(admin ? View.VISIBLE : View.GONE);
        repeat.setVisibility(admin ? View.VISIBLE : View.GONE);

        // local + sleep timer: for YOUR phone
        EqSettings eqSettings = PlayerHolder.get(act).eq;
        tint(eq, eqSettings != null && eqSettings.active());
        tint(sleep, session.sleepOn());
        sleepBadge.setText(session.sleepLeft());
        // Shows muted either when this phone is muted or when session.play is false.
        mute.setImageResource(session.muted || !session.play ? R.drawable.ic_mute : R.drawable.ic_volume);
        tint(mute, session.muted || !session.play);
        style.setVisibility(admin ? View.VISIBLE : View.GONE);
        // Auto mix is host-only and is hidden on TV and in full screen.
        djBtn.setVisibility(admin && !App.isTv() && !fs ? View.VISIBLE : View.GONE);
        // ⚙ rides the auto-mix button everywhere it lives
        if (amSetBtn != null) amSetBtn.setVisibility(djBtn.getVisibility());
        paintAutoMix();
        tint(style, allowViz);
        boolean ytVideoHere = showingYtVideo;
        // Fit applies only to a local video or a YouTube video that is showing.
        fit.setVisibility(track != null && (track.isVideo() || ytVideoHere) ? View.VISIBLE : View.GONE);
        // Highlighted whenever the fit has been moved off "auto".
        tint(fit, !"auto".equals(Prefs.get(act, "video.fit", "auto")));

        // full screen sits on the cover: white over the scrim
        if (fs) {
            title.setTextColor(0xFFFFFFFF);
            artist.setTextColor(Ui.alpha(0xFFFFFFFF, 0.75f));
            for (int i = 0; i < backed.length; i++) {
                // Prev and next, at indices 0 and 3, stay solid white, while the ±10 s buttons get
                // 80% white.
                backed[i].setImageTintList(ColorStateList.valueOf(i == 0 || i == 3 ? 0xFFFFFFFF : Ui.alpha(0xFFFFFFFF, 0.8f)));
            }
        }

        // Up Next: repeat-one names this track, shuffle doesn't name an
        // order, otherwise the next ready entry after the playing item.
        JSONArray q = session.queue();
        // −1 when there is no playback, or when it names no item.
        int currentItem = playback == null ? -1 : playback.optInt("itemId", -1);
        int cur = -1;
        for (int i = 0; i < q.length(); i++) {
            // The last matching entry wins. cur stays −1 when the playing item is not in the
            // queue, so the scan below starts from the top.
            if (q.optJSONObject(i).optInt("id") == currentItem) cur = i;
        }
        nextQid = -1;
        String nextText = "";
        if (track != null && "one".equals(repeatMode)) {
            nextText = "Repeating this track";
        } else if (track != null && playback.optBoolean("shuffle")) {
            nextText = "Shuffle is on";
        } else {
            // The first ready entry after the current one is named. With cur = 2 in a five-entry
            // queue, entries 3 and then 4 are tried.
            for (int i = cur + 1; i < q.length(); i++) {
                Track n = Track.of(q.optJSONObject(i).optJSONObject("track"));
                if (n != null && n.isReady()) {
                    nextText = "Up next: " + n.title;
                    nextQid = q.optJSONObject(i).optInt("id", -1);
                    break;
                }
            }
            // With repeat all and nothing ready after the current item, playback goes back to the
            // start of the queue.
            if (nextText.isEmpty() && track != null
                    && "all".equals(repeatMode) && q.length() > 0) {
                nextText = "Up next: the top of the queue";
            }
        }
        upNext.setText(nextText);
        upNext.setVisibility(nextText.isEmpty() ? View.GONE : View.VISIBLE);
        if (skipNext != null) {
            // Only the host can skip, and only when a next ready entry was found.
            skipNext.setVisibility(admin && nextQid >= 0 ? View.VISIBLE : View.GONE);
        }
        /* Collapse the tool row when nothing in it shows. */
        if (tools != null) {
            tools.setVisibility(tools.getChildCount() > 0 && anyVisible(tools)
                    ? View.VISIBLE : View.GONE);
        }
        // render ends with the cheap repaint, so the times and status are never left stale.
        tick();
    }

    /** Cheap repaint — call on every position update. */
    public void tick() {
        RoomSession session = s();
        if (root == null || session == null || session.state == null) return;
        JSONObject playback = session.playback();
        Track track = session.track();
        // 0 means no track, or a duration that is not known yet.
        double dur = track == null ? 0 : duration(track);
        double pos = session.position();
        // Clamps the position to [0, dur] when dur is known: a position of 243.2 on a 240 s track
        // shows 240.
        if (dur > 0) pos = Math.min(pos, dur);
        pos = Math.max(0, pos);

        disk.setPlaying(track != null && !session.isPaused());
        // −1 with no track, and 0 while the duration is unknown; otherwise the fraction of the
        // song played.
        disk.armProgress = track == null ? -1 : dur > 0 ? (float) (pos / dur) : 0;
        // While the finger drags the seek bar, its fraction and the position label belong to
        // onScrub.
        if (!seek.dragging()) {
            seek.setFrac(dur > 0 ? (float) (pos / dur) : 0);
            // While scrubbing, the position stays put and the status shows the pending offset
            // instead.
            if (!scrubbing) tPos.setText(Track.fmt(pos));
        }
        // In remaining-time mode, 75 s into a 240 s track shows "−" + fmt(165). A track with an
        // unknown length shows "--:--".
        tDur.setText(dur > 0
                ? (timeLeft ? "−" + Track.fmt(Math.max(0, dur - pos)) : Track.fmt(dur))
                : track == null ? "0:00" : "--:--");

        /* Auto mix counts down on the tick cadence. */
        if (djBtn != null) paintAutoMix();

        // runStep and spinDisk write the scrub offset into the status, so the status is left alone
        // while scrubbing.
        if (!scrubbing) {
            String line = "";
            // Reasons are tried in order: connection, then pause or download, then a timed pause,
            // a pending start, sound off, mute, YouTube mode, and last any other engine status.
            if (!session.connected) line = "reconnecting…";
            else if (track == null || playback == null || session.isPaused()) line = track == null ? "" : "downloading…"
                        .equals(session.engine.status) ? "downloading…" : "";
            else {
                // What is this phone about to do with this track?
                double pa = playback.optDouble("pauseAt", 0);
                // pauseAt and clock.now() are on the same millisecond clock, so the difference
                // divided by 1000 is seconds: 1,500 ms ahead shows "pausing in 1.5 s".
                if (pa > 0) {
                    double left = (pa - session.clock.now()) / 1000.0;
                    if (left > 0) line = String.format(Locale.US, "pausing in %.1f s", left);
                }
                // The later of startAt and anchor. Starting 2,500 ms from now shows "starting in
                // 2.5 s"; 50 ms or less shows nothing.
                double left = (Math.max(playback.optDouble("startAt", 0),
                        playback.optDouble("anchor")) - session.clock.now()) / 1000;
                // Each branch fires only when no earlier reason has already filled the line.
                if (line.isEmpty() && left > 0.05) line = String.format(Locale.US, "starting in %.1f s", left);
                else if (line.isEmpty() && !session.play) line = "sound off on this phone";
                else if (line.isEmpty() && session.muted) line = "muted on this phone";
                else if (line.isEmpty() && track.isYouTube()) line = session.youtube != null && session.youtube.showingVideo()
                            ? "YouTube video" : "YouTube audio";
                else if (line.isEmpty() && !"playing".equals(session.engine.status)
                        && !"".equals(session.engine.status)) line = session.engine.status;
            }
            status.setText(line);
        }
        // A pending host change due 1.5 s from now, with 3 of 4 devices ready, shows "Update in
        // 1.5 s · 3/4 ready" under the default label.
        JSONObject countdownState = playback == null ? null : playback.optJSONObject("pending");
        if (countdownState != null) {
            double left = Math.max(0, (countdownState.optDouble("applyAt")
                    - session.clock.now()) / 1000.0);
            int ready = countdownState.optInt("readyCount", 0);
            int of = countdownState.optInt("onlineCount", 0);
            countdown.setText(String.format(Locale.US, "%s in %.1f s · %d/%d ready",
                    countdownState.optString("label", "Update"), left, ready, of));
            countdown.setVisibility(View.VISIBLE);
        } else {
            countdown.setVisibility(View.GONE);
        }

        // full screen: after a quiet few seconds of playback the chrome fades,
        // so only the cover/video remains
        if (fs && fsOverlay != null && fsOverlay.getAlpha() > 0.5f
                && playback != null && !session.isPaused()
                && System.currentTimeMillis() - fsShownAt > 3500) {
            toggleFsOverlay();
        }
    }

    // ---- actions ---------------------------------------------------------

    void openQueue() {
        act.openMenu("queue");
    }

    /** Host or listener help, plus the track-info line. */
    void showGuidePopup() {
        RoomSession session = s();
        // Without a session, the listener text is shown.
        boolean admin = session != null && session.isAdmin;
        String message = admin
                ? "You’re the host — play, pause, seek, shuffle and repeat control every device in the room.\n\n• Add music from Add\n• Tune speakers under Speakers\n• Session / Share are under More\n• Style cycles the visualizer for everyone"
                : "The host controls the room timeline.\n\n• Your play/pause only mutes this phone\n• Suggest tracks from Suggest\n• Tune delay & channel under Speakers or More → This device\n• Use the menu bar under the player to open Queue, Suggest, Speakers and more";
        String info = infoText(session == null ? null : session.track());
        // Adds the same readout as the format chip, when there is one.
        if (info != null && !info.isEmpty())
            message += "\n\nTrack info: " + info;
        new SwDialog(act).setTitle("Guide").setMessage(message)
                .setPositiveButton("Got it", null).show();
    }

    /** Portrait: size the cover to the art area — square for still art, 16:9
     *  for video. */
    private void sizeCover() {
        // Only for the docked portrait layout, where buildPortrait has created artArea.
        if (artArea == null || fs) return;
        int w = artArea.getWidth(), h = artArea.getHeight();
        // Nothing to size before the area's first layout.
        if (w == 0 || h == 0) return;
        int height, width;
        if (wideCover) {
            // For a 360×300 area in 16:9: height = min(300, round(202.5)) = 203, then width =
            // min(360, round(360.9)) = 360. Square art in the same area gets 300×300.
            height = Math.min(h, Math.round(w * (9f / 16f)));
            width = Math.min(w, Math.round(height * (16f / 9f)));
        } else {
            height = Math.min(w, h);
            width = height;
        }

        ViewGroup.LayoutParams lp = coverBox.getLayoutParams();
        /* this runs on every relayout, so only touch a real change */
        if (lp.width == width && lp.height == height) return;
        lp.width = width;
        lp.height = height;
        // Posting moves the params change out of the layout pass. applyCoverParams skips it if the
        // box has been given a different params object in the meantime.
        coverBox.post(() -> applyCoverParams(coverBox, lp));
    }

    void coverTapAction(View v) {
        // Only full screen has chrome to toggle; docked taps do nothing here.
        if (fs) toggleFsOverlay();
    }

    void coverPlayAction() {
        s().userToggle();
    }

    void coverFullscreenAction(View v) {
        // Asks the activity to switch to the other mode from the one this panel was built for.
        act.setFullscreen(!fs);
    }

    /** Landscape: a 16:10 cover box up to about half the row's width, shrunk
     *  to a sliver while a visualizer hides it. */
    private void landscapeLayoutAction(View v,
            int l, int t, int r, int b, int ol, int ot, int oR, int oB) {
        // For an 800×400 row at density 1: availH = 384, window = 384, boxW = min(614, 416) = 416
        // and boxH = min(384, 260) = 260. The box is never given less than 120 units of window
        // height.
        int availH = v.getHeight() - ui.px(16);
        int availW = v.getWidth();
        int window = Math.max(ui.px(120), availH);
        int boxW = Math.min(Math.round(window * 1.6f), Math.round(availW * 0.52f));
        int boxH = Math.min(window, Math.round(boxW / 1.6f));
        // While a visualizer shows, the box shrinks to 2×2 units so the dock gets the whole row.
        if (coverHidden) { boxW = ui.px(2); boxH = ui.px(2); }
        ViewGroup.LayoutParams lp = coverBox.getLayoutParams();
        // Layout changes repeat often, so unchanged sizes are skipped.
        if (lp.width == boxW && lp.height == boxH) return;
        lp.width = boxW;
        lp.height = boxH;
        coverBox.post(() -> applyLayoutParams(coverBox, lp));
    }

    static void applyLayoutParams(View v, ViewGroup.LayoutParams lp) {
        // Applies the params only if they are still the view's current object when the post runs.
        if (v.getLayoutParams() == lp) v.setLayoutParams(lp);
    }

    static void applyCoverParams(View v, ViewGroup.LayoutParams lp) {
        if (v.getLayoutParams() == lp) v.setLayoutParams(lp);
    }

    void seekBackAction(View v) {
        // Relative seeks, in seconds, through the session.
        s().userSeekBy(-10);
    }

    void playPauseAction(View v) {
        s().userToggle();
        // Repaints at once so the icon flips without waiting for the room's update.
        render();
    }

    void seekFwdAction(View v) {
        s().userSeekBy(10);
    }

    void prevAction() {
        s().userPrev();
    }

    void nextAction() {
        s().userNext();
    }

    void timeLeftAction(View v) {
        // Saved so the choice outlives rebuilds and restarts; only the times need redrawing.
        timeLeft = !timeLeft;
        Prefs.put(act, "timeLeft", timeLeft ? "1" : "0");
        tick();
    }

    void videoToggleAction(View v) {
        if (s().youtube == null) return;
        // now is the state the user asks for, the opposite of the stored pref.
        boolean now = !"1".equals(Prefs.get(act, "yt.showVideo", "0"));
        if (!now) {
            // Turning video off goes through the activity's audio path.
            act.onPlayAsAudio();
        } else {
            s().youtube.setShowVideo(true);
            act.toast("Video on — exit the app for a popup player");
            act.render();
        }
    }

    void syncAction(View v) {
        s().syncAll();
        // The host resyncs every device; a listener resyncs only this phone.
        act.toast(s().isAdmin ? "Syncing every device…" : "Syncing this phone…");
    }

    void pipeAction(View v) {
        act.openSub("pipe", null);
    }

    void shuffleAction(View v) {
        JSONObject playback = s().playback();
        try {
            // Toggles the room's shuffle flag; with no playback object it asks for shuffle on.
            s().control("shuffle", new JSONObject().put("on", playback == null || !playback.optBoolean("shuffle")));
        } catch (Exception ignored) {
        }
    }

    void repeatAction(View v) {
        JSONObject playbackState = s().playback();
        String current = playbackState == null ? "off"
                : playbackState.optString("repeat", "off");
        // Cycles off → all → one → off. An unknown mode counts as "one", so it goes to off.
        String next = "off".equals(current) ? "all" : "all".equals(current) ? "one" : "off";
        try {
            s().control("repeat", new JSONObject().put("mode", next));
        } catch (Exception ignored) {
        }
        // The toast names the mode that was asked for, whether or not the control went through.
        act.toast("off".equals(next) ? "Repeat: off"
                : "all".equals(next) ? "Repeat: whole queue" : "Repeat: this track");
    }

    void eqAction(View v) {
        act.openSub("eq", null);
    }

    void muteAction(View v) {
        RoomSession session = s();
        boolean wasMuted = session.muted;
        // Only this phone's mute changes; the room keeps playing.
        session.muted = !wasMuted;
        /* Unmuting resumes local playback and clears the sleep timer. */
        if (wasMuted) {
            session.engine.resumeLocal();
            session.sleepUntil = 0;
            session.sleepItem = -1;
        }
        // Lets the engine apply the new mute state at once.
        session.engine.step();
        act.toast(session.muted ? "This phone is muted" : "Sound on");
        act.render();
    }

    /** Tap steps one style; hold opens the list. Both are admin-only —
     *  the visualizer belongs to the room, not to one listener. */
    void styleAction(View v) {
        stepStyle();
    }

    private boolean styleHoldAction(View v) {
        pickStyle();
        return true;
    }

    void fitAction(View v) {
        cycleFit();
    }

    void autoMixAction(View v) {
        toggleAutoMix();
    }

    private void qualityChosenAction(ArrayList<String> qv, ArrayList<String> ql,
            DialogInterface dialog, int which) {
        // which indexes both lists, since the values and the labels were built in step.
        s().youtube.setQuality(qv.get(which));
        act.toast("Quality: " + ql.get(which));
        act.render();
    }

    void waveformAction(String url, float[] peaks) {
        Track track = s().track();
        // A waveform that arrives after the track has changed is dropped.
        if (track != null && s().api.abs(track.url).equals(url)) {
            seek.setPeaks(peaks);
            // New peaks can change how the seek bar measures, so it is laid out again.
            seek.requestLayout();
        }
    }

    /** Transport press-and-hold: a tap runs the button's action; a hold
     *  starts after 450 ms and steps every 250 ms — 2, then 5, then 10
     *  seconds a step — and seeks once on release. */
    @SuppressLint("ClickableViewAccessibility")
    private void scrub(View target, int direction, Runnable tap) {
        // One-element arrays let the touch lambda and runStep share a counter and a Runnable that
        // refers to itself.
        int[] holds = new int[] { 0 };
        Runnable[] tick = new Runnable[1];
        tick[0] = () -> runStep(this, holds, direction, tick);
        target.setOnTouchListener((v, event) -> {
            // Listeners' touches are not consumed here, so the hold and the tap actions work only
            // for the host.
            if (!s().isAdmin) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    scrubbing = false;
                    scrubDelta = 0;
                    holds[0] = 0;
                    // A hold starts 450 ms after the press; a release before then removes the step
                    // and counts as a tap.
                    handler.postDelayed(tick[0], 450);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    handler.removeCallbacks(tick[0]);
                    if (scrubbing) {
                        // The whole accumulated offset is applied as one seek.
                        if (scrubDelta != 0) s().userSeekBy(scrubDelta);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        tap.run();
                    }
                    scrubbing = false;
                    scrubDelta = 0;
                    return true;
                default:
                    return false;
            }
        });
    }

    // ---- relays for the dispatcher classes (former lambdas of this class) ----

    static void runStep(PlayerPanel p, int[] holds, int direction, Runnable[] tick) {
        p.scrubbing = true;
        holds[0]++;
        // Holds 1 to 5 step 2 s, holds 6 to 13 step 5 s, and from hold 14 on each step is 10 s. By
        // 1700 ms (holds 1 to 6) the offset is 5 × 2 + 5 = 15 s.
        int moves = holds[0] < 6 ? 2 : holds[0] < 14 ? 5 : 10;
        p.scrubDelta += direction * moves;
        // Shows the signed pending offset, for example "+" plus fmt(15).
        p.status.setText((p.scrubDelta >= 0 ? "+" : "−")
                + Track.fmt(Math.abs(p.scrubDelta)));
        // Re-posts itself every 250 ms until the release removes it.
        p.handler.postDelayed(tick[0], 250);
    }

    static boolean onGestureTouch(GestureDetector detector, View v, MotionEvent event) {
        boolean handled = detector.onTouchEvent(event);
        // The parent may still take over the gesture (scrolling).
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            v.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return handled;
    }

    /**
     * Static forwarders, one per callback, each taking the panel as its first argument and calling
     * the matching instance method.
     */
    static void loadThumbAmbient(PlayerPanel p, String thumb, DjViews.Jog j) { p.loadThumbArt(thumb, j); }
    static void applyThumbAmbient(PlayerPanel p, String thumb, Bitmap art, DjViews.Jog j) { p.applyThumbAction(thumb, art, j); }
    static void applyArt(PlayerPanel p, int id, Bitmap art, DjViews.Jog j) { p.applyAmbientAction(id, art, j); }
    static void applyArtPath(PlayerPanel p, String url, int id, DjViews.Jog j) { p.loadEmbeddedArt(url, id, j); }
    static void onPortraitLayout(PlayerPanel p, View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) { p.sizeCover(); }
    static void onLandscapeLayout(PlayerPanel p, View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
        p.landscapeLayoutAction(v, l, t, r, b, ol, ot, or, ob);
    }
    static void onQualityChosen(PlayerPanel p, ArrayList<String> qv, ArrayList<String> ql, DialogInterface d, int which) {
        p.qualityChosenAction(qv, ql, d, which);
    }
    static boolean onStyleLongClick(PlayerPanel p, View v) { return p.styleHoldAction(v); }
    static void removeFromParent(View v) { detachView(v); }

    /**
     * Runs on the "sw-ambient" thread, and the bitmap is handed back to the main thread through
     * ambient.post.
     */
    private void loadEmbeddedArt(String url, int id, DjViews.Jog j) {
        Bitmap art = CoverArt.loadEmbedded(act, url);
        // With no embedded art, the generated cover painted by paintAmbient stays.
        if (art != null)
            ambient.post(() -> applyAmbientAction(id, art, j));
    }

    private void applyAmbientAction(int id, Bitmap art, DjViews.Jog j) {
        Track now = s().track();
        // Applied only if the track with this id is still playing, so a slow load cannot paint
        // over a newer track.
        if (now != null && now.id == id) {
            ambient.setImageBitmap(art);
            j.setCover(art);
        }
    }

    private void loadThumbArt(String thumb, DjViews.Jog j) {
        Bitmap art = CoverArt.loadThumb(thumb);
        // Posts even when the load returned null; applyThumbAction then ignores it.
        ambient.post(() -> applyThumbAction(thumb, art, j));
    }

    private void applyThumbAction(String thumb, Bitmap art, DjViews.Jog j) {
        Track now = s().track();
        // only if the same track is still playing
        if (now != null && thumb.equals(now.thumb()) && art != null) {
            ambient.setImageBitmap(art);
            j.setCover(art);
        }
    }

    void removeNextAction(View v) {
        int qid = nextQid;
        // Nothing to remove when render found no next ready entry.
        if (qid < 0) return;
        // Deletes that queue entry on the server, and the callback asks the session to refresh
        // with kick.
        s().call("DELETE", s().path("/queue/" + qid), new JSONObject(), r -> s().kick());
        act.toast("Skipped: the next song is taken out of the queue");
    }

    /** Scratch on the record (host only). While turning, the offset grows;
     *  on release it is applied as one seek if it is large enough. */
    void spinDisk(double spin, double scrub, boolean back) {
        RoomSession session = s();
        if (session == null || !session.isAdmin
                || session.track() == null) return;
        // back marks the release of the record: the accumulated offset is applied once and the
        // scrub state is cleared.
        if (back) {
            double travel = scrubDelta;
            scrubbing = false;
            scrubDelta = 0;
            // Offsets under half a second are dropped as accidental touches.
            if (Math.abs(travel) >= 0.5)
                session.userSeekBy(travel);
            return;
        }
        // while the record plays on its own, part of the turn is its own spin
        if (disk.playing && !disk.handOn() && spin != 0)
            scrub -= scrub / spin;
        // Once the record's own spin is taken out, with scrub 0.4 and spin 2 leaving 0.2, a turn
        // of zero adds nothing.
        if (scrub == 0) return;
        scrubbing = true;
        // Each unit of turn adds 1.8 to the pending offset, so 0.2 adds 0.36.
        scrubDelta = scrub * 1.8 + scrubDelta;
        status.setText((scrubDelta >= 0 ? "+" : "−")
                + Track.fmt(Math.abs(scrubDelta)));
    }

    /** The YouTube quality list: "Lowest (default)" first, then the player's
     *  own qualities highest first. */
    void pickQuality() {
        if (s().youtube == null) return;
        String[] raw = s().youtube.availableQualities();
        final java.util.ArrayList<String> qv = new java.util.ArrayList<>();
        final java.util.ArrayList<String> ql = new java.util.ArrayList<>();
        // "lowest" is always offered first, even when the player lists no qualities.
        qv.add("lowest"); ql.add("Lowest (default)");
        if (raw != null)
            for (int i = raw.length - 1; i >= 0; i--) {       // highest quality first
                String lab = raw[i];
                // Empty entries and "auto" are left out of the list.
                if (lab != null && !lab.isEmpty() && !"auto".equals(lab)) {
                    qv.add(lab);
                    ql.add(lab);
                }
            }
        new SwDialog(act)
            .setTitle("Video quality")
            .setItems(ql.toArray(new String[0]),
                (d, which) -> qualityChosenAction(qv, ql, d, which))
            .setNegativeButton("Cancel", null).show();
    }

    /** The host style picker, opened by holding the style button. */
    private void pickStyle() {
        if (!s().isAdmin) {
            act.toast("The host picks the visualizer");
            return;
        }
        // The track is read from the playback JSON only to tint the picker with its hue.
        Track track = Track.of(s().playback() == null
                ? null : s().playback().optJSONObject("track"));
        // The picker opens on the current style and reports the chosen one to setStyle.
        VizPicker.show(act, currentStyle(), track == null ? 260 : CoverArt.hues(track)[0],
                this::setStyle);
    }

    /** The style the room is on right now: "cover" unless the view is "viz". */
    private String currentStyle() {
        JSONObject playback = s().playback();
        // Any view other than "viz", or no playback at all, counts as "cover".
        if (playback == null || !"viz".equals(playback.optString("view")))
            return "cover";
        return playback.optString("viz", "bars");
    }

    /** Tap = step one style for everyone. Three taps inside 800 ms snap back
     *  to cover. Hold = the full picker. */
    private void stepStyle() {
        if (!s().isAdmin) {
            act.toast("The host picks the visualizer");
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // After the shift, styleTaps[0] holds the tap two before this one.
        System.arraycopy(styleTaps, 1, styleTaps, 0, 2);
        styleTaps[2] = now;
        // Three taps inside 800 ms, for example at 1000, 1300 and 1700 ms (700 < 800), snap back
        // to cover.
        boolean double3 = now - styleTaps[0] < 800;
        if (double3) {
            // Cleared so that a fourth quick tap does not count as a second triple.
            java.util.Arrays.fill(styleTaps, 0L);
            setStyle("cover");
            return;
        }
        List<String> all = allStyles();
        String now3 = currentStyle();
        /* From cover, the tap reopens the visualizer this phone last chose. */
        if ("cover".equals(now3)) {
            String last = Prefs.get(act, "player.lastViz", "");
            // Reopens the last visualizer this phone chose. With no usable stored style it takes
            // index 1, the first style after "cover".
            setStyle(last.isEmpty() || !all.contains(last)
                    || "cover".equals(last) ? all.get(all.size() <= 1 ? 0 : 1) : last);
            return;
        }
        // A style that is not in the list counts as index 0, so the next tap goes to index 1.
        int at = Math.max(0, all.indexOf(now3));
        String next = all.get((at + 1) % all.size());
        // Wrapping never lands on cover: from the last preset, index 0 is "cover", so index 1 is
        // used instead.
        setStyle("cover".equals(next) ? all.get((at + 2) % all.size()) : next);
    }

    /** Set the room's view: "cover" or a visualizer style. */
    void setStyle(String id) {
        try {
            // The body names the view, and for a visualizer also the style.
            JSONObject body = new JSONObject().put("view", "cover".equals(id) ? "cover" : "viz");
            if (!"cover".equals(id)) {
                body.put("viz", id);
                /* This phone remembers the last visualizer it chose. */
                Prefs.put(act, "player.lastViz", id);
            }
            // Sent to the room; every device, this one included, follows the broadcast.
            s().control("view", body);
            // local copy flips before the broadcast bounces back
            JSONObject playback = s().playback();
            if (playback != null) {
                playback.put("view", body.getString("view"));
                if (body.has("viz")) playback.put("viz", id);
            }
        } catch (Exception ignored) {
        }
        // Names the chosen style and reminds the host that holding the button searches.
        act.toast("cover".equals(id) ? "Cover and video"
                : "Visualizer: " + styleLabel(id) + " · hold to search");
        // Repaints at once from the local copy updated above.
        render();
    }

    /** Paint the blurred backdrop and the record label with the track's art:
     *  the thumbnail, the file's embedded art, or a generated cover. */
    private void paintAmbient(Track t) {
        // the key includes the thumb, so a new thumb repaints the same track
        String id = t == null ? "" : t.id + ":" + (t.thumb() == null ? "" : t.thumb());
        // Art is repainted only when the track or its thumbnail changes.
        if (id.equals(ambientFor)) return;
        ambientFor = id;
        if (t == null) {
            ambient.setImageDrawable(null);
            disk.setCover(null);
            return;
        }
        String thumb = t.thumb();
        // A cached thumbnail is painted straight away with no thread.
        Bitmap cached = thumb == null ? null : CoverArt.cachedThumb(thumb);
        // a file without a thumb: its embedded art
        if (thumb == null && !t.isYouTube() && t.url != null) {
            String src = s().api.abs(t.url);
            Bitmap emb = CoverArt.cachedEmbedded(src);
            // A small 128 render is enough for the blurred backdrop, while the record label gets
            // 256.
            ambient.setImageBitmap(emb != null ? emb : CoverArt.render(t, 128));
            disk.setCover(emb != null ? emb : CoverArt.render(t, 256));
            if (emb == null) {
                // The id and the record are captured so the background load can check the track
                // and paint the right record later.
                int num = t.id;
                DjViews.Jog target = disk;
                new Thread(() -> loadEmbeddedArt(src, num, target), "sw-ambient").start();
            }
            return;
        }
        // A YouTube track, or one without a url, that has no thumbnail gets the generated cover
        // only.
        if (thumb == null) {
            ambient.setImageBitmap(CoverArt.render(t, 128));
            disk.setCover(CoverArt.render(t, 256));
            return;
        }
        // The generated cover shows until the thumbnail loads on the background thread.
        if (cached == null) {
            ambient.setImageBitmap(CoverArt.render(t, 128));
            disk.setCover(CoverArt.render(t, 256));
            DjViews.Jog target = disk;
            new Thread(() -> loadThumbArt(thumb, target), "sw-ambient").start();
        } else {
            ambient.setImageBitmap(cached);
            disk.setCover(cached);
        }
    }

    private boolean autoMixOn() {
        RoomSession session = s();
        // Auto mix counts as on only when this phone's pref is set and the room's crossfade is
        // longer than zero.
        return session != null && "1".equals(Prefs.get(act, "player.automix", "0"))
                && session.crossfadeMs() > 0;
    }

    /** Paint the Auto mix button ("MIX IN m:ss" while counting down), the
     *  mix marks on the seek bar, and send this phone's clip + drop choice to
     *  the room when it changes (host only). */
    void paintAutoMix() {
        if (djBtn == null) return;
        RoomSession session = s();
        boolean on = autoMixOn();
        Track t = session == null ? null : session.track();
        JSONObject ps = session == null ? null : session.playback();
        int clip = 0;
        boolean drop = false;
        if (on) {
            // The clip length and the drop choice are read only while auto mix is on; when it is
            // off, 0 and false are sent.
            clip = Prefs.getInt(act, "player.autoClip", 0);
            drop = "1".equals(Prefs.get(act, "player.autoDrop", "1"));
        }
        // Packs the clip seconds and the drop flag into one int: clip 30 with drop on gives 61.
        int wantClip = clip * 2 + (drop ? 1 : 0);
        double appliedClip = ps == null ? 0 : ps.optDouble("clip", 0);
        boolean appliedDrop = ps != null && ps.optBoolean("drops");
        // On the first paint the sentinel is seeded from what the room already applies, so opening
        // the player sends a clip control only when this phone's choice differs from the room's.
        // After that, only a change in this phone's prefs sends one.
        if (lastWantClip == Integer.MIN_VALUE)
            lastWantClip = (int) Math.round(appliedClip) * 2 + (appliedDrop ? 1 : 0);
        // Only the host sends, and only when this phone's packed choice has changed.
        if (session != null && session.isAdmin && ps != null && wantClip != lastWantClip) {
            lastWantClip = wantClip;
            try {
                session.control("clip", new JSONObject().put("sec", clip)
                        .put("drops", drop));
            } catch (Exception ignored) {
            }
        }
        // The markers use the clip the room has applied, not the one this phone wants.
        int applyClip = (int) Math.round(appliedClip);

        String wait = null;
        float mixAt = -1, endAt = -1;
        if (t != null && session != null) {
            // Markers and countdown need a known duration.
            double dur = duration(t);
            double pos = session.position();
            double xfade = session.crossfadeMs() / 1000.0;
            if (dur > 0) {
                // the track's stored points, if any
                JSONArray pt = ps != null && ps.optJSONObject("points") != null
                        ? ps.optJSONObject("points").optJSONArray(String.valueOf(t.id)) : null;
                // Without stored points, the mix runs from the start of the track to its end.
                double inSec = 0, outSec = dur;
                if (pt != null) {
                    // Points are [start, out, drop]. With drops applied and a crossfade of 8,
                    // points [5, 200, 60] give inSec = 52.
                    double start = Math.max(0, pt.optDouble(0, 0));
                    inSec = appliedDrop && pt.optDouble(2, 0) - xfade >= start
                            && pt.optDouble(2, 0) > 0 ? pt.optDouble(2, 0) - xfade : start;
                    // An out point is used only when it lies between 1 s and the end of the track.
                    double out = pt.optDouble(1, 0);
                    if (out > 1 && out < dur) outSec = out;
                }
                // an applied clip pulls the end in
                if (applyClip > 0 && inSec + applyClip < outSec)
                    outSec = inSec + applyClip;
                // The blend starts one crossfade before the out point. Continuing the example with
                // an applied clip of 30: outSec = 82, blend = 74, and on a 240 s track mixAt ≈
                // 0.308 and endAt ≈ 0.342.
                double blend = Math.max(0, outSec - xfade);
                // Markers show whenever auto mix, a clip or any crossfade applies; otherwise the
                // bar gets −1 and shows no markers.
                if (on || applyClip > 0 || xfade > 0) {
                    mixAt = (float) (blend / dur);
                    endAt = outSec < dur ? (float) (outSec / dur) : -1;
                }
                // The countdown runs only while auto mix is on, the room plays, and the blend
                // point is still ahead.
                if (on && !session.isPaused() && blend - pos >= 0)
                    wait = Track.fmt(blend - pos);
            }
        }
        if (seek != null) seek.setMix(mixAt, endAt);
        // "AUTO MIX" when off, "AUTO MIX ON" with no countdown, otherwise "MIX IN" plus the time
        // left.
        String label = !on ? "AUTO MIX" : wait == null ? "AUTO MIX ON" : "MIX IN " + wait;
        // only touch the text when it changes
        if (!label.contentEquals(djBtn.getText())) djBtn.setText(label);
        djBtn.setSelected(on);
        djBtn.setTextColor(on ? 0xFF2BE38B : ui.text);
    }

    private void applyFit() {
        String mode = Prefs.get(act, "video.fit", "auto");
        // "auto" shows the whole picture in full screen and fills the docked window.
        String effective = "auto".equals(mode) ? (fs ? "fit" : "fill") : mode;
        // 0 = fit, 4 = zoom (fill, cropped), 3 = fill (stretched)
        video.setResizeMode("fit".equals(effective) ? 0 : "fill".equals(effective) ? 4 : 3);
        // YouTube gets the raw mode together with the full-screen flag, so it can resolve "auto"
        // on its own side.
        if (s().youtube != null) s().youtube.setFit(mode, fs);
    }

    private void cycleFit() {
        String mode = Prefs.get(act, "video.fit", "auto");
        int at = 0;
        // A stored mode that is not in FITS counts as index 0, so the next tap goes to "fit".
        for (int i = 0; i < FITS.length; i++) {
            if (FITS[i].equals(mode)) at = i;
        }
        // Wraps from "stretch" back to "auto".
        int next = (at + 1) % FITS.length;
        Prefs.put(act, "video.fit", FITS[next]);
        act.toast(FIT_LABELS[next]);
        applyFit();
    }

    /** A round backing behind a transport button, or the plain borderless
     *  ripple. */
    private void backing(ImageButton button, boolean on) {
        if (button == null) return;
        // The tag remembers the last state, so asking for the same state twice changes nothing.
        if (Boolean.valueOf(on).equals(button.getTag())) return;
        button.setTag(on);
        if (on) {
            button.setBackground(ui.ripple(ui.round(Ui.alpha(ui.surface, 0.92f), 999, ui.line), true));
        } else {
            TypedValue value = new TypedValue();
            // Restores the theme's borderless ripple when the backing is off.
            act.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true);
            button.setBackgroundResource(value.resourceId);
        }
        // Backed buttons get at least 3 units of margin on each side so their round backings do
        // not touch; play is left alone.
        if (on && button != play && button.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
            if (lp.leftMargin < ui.px(3)) {
                lp.leftMargin = ui.px(3);
                lp.rightMargin = ui.px(3);
                button.setLayoutParams(lp);
            }
        }
    }

    private void tint(ImageButton button, boolean on) {
        // Accent when on. When off, white over the full-screen scrim and muted elsewhere.
        button.setImageTintList(ColorStateList.valueOf(on ? ui.accent : fs ? 0xFFFFFFFF : ui.muted));
    }

    /** The auto-mix settings as an overlay over the screen, or the sub page
     *  where there is no content frame. */
    void toggleAmOverlay() {
        View open = amOverlay;
        // A second tap on Settings closes an overlay that is still attached.
        if (open != null && open.getParent() != null) {
            closeAmOverlay();
            return;
        }
        View content = act.findViewById(android.R.id.content);
        // Without a FrameLayout content root there is nothing to lay the overlay over, so the sub
        // page opens instead.
        if (!(content instanceof FrameLayout)) {
            act.openSub("automix", null);
            return;
        }
        amOverlay = new FrameLayout(act);
        amOverlay.setBackgroundColor(0xB0000000);
        // A tap on the dimmed area outside the card closes the overlay.
        amOverlay.setOnClickListener(v -> closeAmOverlay());
        ((FrameLayout) content).addView(amOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Fades in over 180 ms from fully transparent.
        amOverlay.setAlpha(0);
        amOverlay.animate().alpha(1).setDuration(180).start();
        fillAmOverlay();
    }

    void fillAmOverlay() {
        FrameLayout overlay = amOverlay;
        if (overlay == null) return;
        Subs subs = act.subs;
        if (subs == null) return;
        // Subs calls this hook when the settings change, and the card is rebuilt in place along
        // with the button's label.
        subs.amRefresh = () -> {
            fillAmOverlay();
            paintAutoMix();
        };
        // Clears the old card before each rebuild, so repeated refreshes never stack cards.
        overlay.removeAllViews();
        LinearLayout card = ui.col();
        card.setPadding(ui.px(18), ui.px(16), ui.px(18), ui.px(18));
        card.setBackground(ui.round(ui.surface, 22, ui.line));
        // The card is clickable so that taps inside it are not passed on to the overlay's close
        // handler.
        card.setClickable(true);
        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(ui.text("Auto mix", 19, ui.text, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(ui.icon(R.drawable.ic_close, "Close", ui.muted, 38, v -> closeAmOverlay()));
        card.addView(head, Ui.fillW());
        card.addView(act.subs.autoMix(), ui.margins(Ui.fillW(), 0, 6, 0, 0));
        ScrollView scroll = new ScrollView(act);
        scroll.addView(card);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lp.setMargins(ui.px(18), ui.px(18), ui.px(18), ui.px(18));
        amOverlay.addView(scroll, lp);
    }

    /** Host only: turn auto mix on (a crossfade of the saved length, and
     *  playback starts) or off (the length is saved, the crossfade drops to 3 s). */
    private void toggleAutoMix() {
        RoomSession session = s();
        if (session == null || !session.isAdmin) return;
        boolean on = autoMixOn();
        // The pref is flipped first; the crossfade control follows below.
        Prefs.put(act, "player.automix", !on ? "1" : "0");
        try {
            // A stored length that does not parse throws, and the catch below skips both controls,
            // although the pref has already flipped.
            double sec = Double.parseDouble(Prefs.get(act, "player.automixSec", "8"));
            if (!on) {
                // Turning on restores the saved length over the 3 s left by turning off. A paused
                // room starts playing.
                session.control("xfade", new JSONObject().put("sec", sec));
                if (session.isPaused()) session.userPlay();
                act.toast("Auto mix on: each song blends into the next");
            } else {
                // Saves the room's current crossfade, at least 1 s, for the next time auto mix is
                // turned on: 12000 ms is saved as "12.0".
                Prefs.put(act, "player.automixSec", String.valueOf(Math.max(1.0, session.crossfadeMs() / 1000.0)));
                session.control("xfade", new JSONObject().put("sec", 3));
                act.toast("Auto mix off: songs still crossfade over 3 s");
            }
        } catch (Exception ignored) {
        }
        paintAutoMix();
    }

    private void toggleFsOverlay() {
        if (fsOverlay == null) return;
        // Shows the chrome if it has faded below half alpha, and hides it otherwise.
        boolean show = fsOverlay.getAlpha() < 0.5f;
        View overlay = fsOverlay;
        // Becomes visible before the fade-in starts, so the animation can be seen.
        if (show) overlay.setVisibility(View.VISIBLE);
        overlay.animate().alpha(show ? 1 : 0).setDuration(250)
                .withEndAction(show ? null : () -> overlay.setVisibility(View.INVISIBLE)).start();
        // The cover's full-screen button fades together with the chrome.
        fsBtn.animate().alpha(show ? 1 : 0).setDuration(250).start();
        // Restarts the 3500 ms idle timer that tick checks.
        fsShownAt = System.currentTimeMillis();
    }
}
