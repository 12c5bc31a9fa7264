package tech.bellevo.syncwave;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import base.AppActivity;

/**
 * Screen with two alternative layouts: build() for touch and buildLean() for remote/D-pad use.
 * Both write the same view fields, so whichever builder ran last owns them.
 */
public final class TvActivity extends AppActivity {

    /**
     * Indexed by fit, so the order here must match the fit values used elsewhere. The default fit
     * of 0 shows "Fit".
     */
    private static final String[] FIT_NAMES = {"Fit", "Fill (zoom)", "Stretch"};

    private Ui ui;
    private LinearLayout content;
    private FrameLayout videoBox;
    private PlayerView video;
    /**
     * One adapter serves both layouts; only the list's layout manager and orientation differ.
     */
    private final Adapter adapter = new Adapter(0);

    // ---- overlays & controls ----
    private LinearLayout bottomBar, banners, chips, sidePanel, tools;
    private HorizontalScrollView bannerRow;
    private RecyclerView list;
    private TextView listInfo;
    private TextView titleSub, nowName, nowSub;
    private TextView hudTitle, hudSub, hudLive, hudQuality, hudStart, hudEnd;
    private TextView menuBtn;
    private ImageButton ppBtn, muteBtn, favBtn, favBtnHud;
    private ImageButton guideBtn;
    private ImageView nowLogo;
    private ProgressBar hudProgress;
    private SeekBar volBar;
    private View chrome, nowStrip, nowSchedule, hudSchedule, miniBar;

    // ---- TV-flow controls ----
    private int fit;
    private TextView fitLabel;

    /**
     * Touch layout: toolbar, fixed-height video, now-playing strip, filters, then a vertical
     * channel list.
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
            st.addView(tt, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        st.addView(ui.icon(R.drawable.ic_device, "Your account", ui.text, 42, ee -> openAccount()));
        st.addView(ui.icon(R.drawable.ic_gear, "My TV: countries, categories, PIN", ui.text, 42, ee -> showTvApiSheet()));
        st.addView(ui.icon(R.drawable.ic_list, "Manage playlists", ui.text, 42, ee -> openPlaylists()));
        st.addView(ui.icon(R.drawable.ic_refresh, "Reload the channels", ui.text, 42, ee -> reloadContent()));
        chrome = st;
        content.addView(st, ui.fillW());

        videoBox = new FrameLayout(this);
        videoBox.setBackgroundColor(0xFF000000);
        video = new PlayerView(this);
        // The built-in PlayerView controls are turned off because this screen supplies its own
        // overlay controls.
        video.setUseController(false);
        videoBox.addView(video, new FrameLayout.LayoutParams(-1, -1));
        addPictureLayers(false);
        videoBox.setOnClickListener(ee -> toggleChrome());
        // The video has a fixed height from videoHeight(), unlike the lean layout where it takes
        // all spare height.
        content.addView(videoBox, new LinearLayout.LayoutParams(-1, videoHeight()));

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
            np.addView(nt, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        np.addView(ui.icon(R.drawable.ic_prev, "Previous channel", ui.text, 40, ee -> playRelative(-1)));
        favBtn = ui.icon(R.drawable.ic_star, "Favorite", ui.muted, 40, ee -> toggleFavorite());
        np.addView(favBtn);
        np.addView(ui.icon(R.drawable.ic_next, "Next channel", ui.text, 40, ee -> playRelative(1)));
        np.addView(ui.icon(R.drawable.ic_fullscreen, "Full screen", ui.text, 40, ee -> showFullscreen()));
        content.addView(np, ui.fillW());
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

        list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        watchScrollSpeed(list);
        // With no item animator, rows rebound in place change instantly instead of cross-fading.
        list.setItemAnimator(null);
        // Lets rows scroll through the padding area instead of being clipped at the inner edge.
        list.setClipToPadding(false);
        list.setPadding(ui.px(12), ui.px(2), ui.px(12), ui.px(12));
        // Height 0 with weight 1 lets the list take whatever height is left below the fixed
        // sections.
        content.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));

        MiniPlayerBar miniPlayer = new MiniPlayerBar(this);
        View miniView = miniPlayer.build();
        // build() may return null, and then no mini bar is added.
        if (miniView != null) {
            content.addView(miniView, miniPlayer.linearLp());
        }
        // Assigned even when null, so code using miniBar has to allow for null.
        miniBar = miniView;
        // Called last, once every view field above has been created.
        showIdle();
        return content;
    }

    private View buildBanners(boolean light) {
        banners = ui.row();
        bannerRow = new HorizontalScrollView(this);
        bannerRow.setHorizontalScrollBarEnabled(false);
        bannerRow.addView(banners);
        // The banner row starts hidden.
        bannerRow.setVisibility(View.GONE);
        bannerRow.setPadding(0, ui.px(4), 0, ui.px(6));
        return bannerRow;
    }

    /**
     * lean selects larger sizes and padding for viewing from a distance. It also leaves out the
     * touch-only buttons: remote guide, touch lock and full screen.
     */
    private FrameLayout buildHud(boolean lean) {
        FrameLayout hud = new FrameLayout(this);
        hud.setVisibility(View.GONE);
        View top = new View(this);
        // Dark-to-clear scrims behind the top and bottom rows keep white text readable over bright
        // video.
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xCC000000, 0x00000000}));
        hud.addView(top, new FrameLayout.LayoutParams(-1, ui.px(lean ? 160 : 90), Gravity.TOP));
        View bot = new View(this);
        bot.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xE6000000, 0x00000000}));
        hud.addView(bot, new FrameLayout.LayoutParams(-1, ui.px(lean ? 200 : 110), Gravity.BOTTOM));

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
            tp.addView(ht, ui.margins(new LinearLayout.LayoutParams(0, -2, 1f), lean ? 14 : 6, 0, 8, 0));
        }
        hudLive = pill("LIVE", 0xFFE50914, 0xFFFFFFFF);
        tp.addView(hudLive, ui.margins(ui.wrap(), 0, 0, 6, 0));
        // A background of 0 is fully transparent, so the quality pill shows only its text and
        // stays hidden until set visible.
        hudQuality = pill("HD", 0, 0xFFFFFFFF);
        hudQuality.setVisibility(View.GONE);
        tp.addView(hudQuality, ui.margins(ui.wrap(), 0, 0, 8, 0));
        if (!lean) {
            tp.addView(hudIcon(R.drawable.ic_remote, "Remote buttons guide", 38, ee -> showRemoteGuideDialog()));
        }
        hud.addView(tp, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout transport = ui.row();
        transport.setGravity(Gravity.CENTER);
        int side = lean ? 56 : 40;
        transport.addView(hudIcon(R.drawable.ic_prev, "Previous channel", side, ee -> playRelative(-1)),
                ui.margins(ui.wrap(), 0, 0, lean ? 18 : 8, 0));
        // Seek nudges are in milliseconds: -10000 is the 10 seconds shown in the label.
        transport.addView(hudIcon(R.drawable.ic_back10, "Back 10 seconds", side, ee -> nudgeSeek(-10000L)),
                ui.margins(ui.wrap(), 0, 0, lean ? 22 : 10, 0));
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
        hud.addView(transport, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        LinearLayout bp = ui.col();
        bp.setPadding(ui.px(lean ? 28 : 10), 0, ui.px(lean ? 28 : 10), ui.px(lean ? 18 : 2));
        LinearLayout timeRow = ui.row();
        timeRow.setGravity(Gravity.CENTER_VERTICAL);
        hudStart = ui.text("", lean ? 15 : 11.5f, 0xFFFFFFFF, true);
        hudEnd = ui.text("", lean ? 15 : 11.5f, 0xFFFFFFFF, true);
        hudProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The progress range is 0–1000, so 500 marks the halfway point.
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
        // Volume runs 0–100 and starts at full.
        volBar.setMax(100);
        volBar.setProgress(100);
        volBar.setProgressTintList(ColorStateList.valueOf(0xFFE50914));
        volBar.setThumbTintList(ColorStateList.valueOf(0xFFE50914));
        // Only the lean layout lets the slider take focus, so a remote can reach it. The touch
        // layout leaves it out of the focus order.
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
                // Programmatic setProgress calls are ignored here, so syncing the bar to the
                // current volume never writes the volume back.
                if (!fromUser) {
                    return;
                }
                // Maps 0–100 to 0.0–1.0 (e.g. 35 gives 0.35). Dragging to 0 also sets muted, and
                // any value above 0 clears it.
                setVolume(TvActivity.this, value / 100f);
                setMuted(TvActivity.this, value == 0);
                runApplyVolume(TvActivity.this);
                runArmHudHide(TvActivity.this);
            }
        });
        controlRow.addView(volBar, new LinearLayout.LayoutParams(ui.px(lean ? 150 : 90), -2));
        controlRow.addView(hudButton(R.drawable.ic_list, "Channels", icon, ee -> showChannelList()));
        controlRow.addView(hudButton(R.drawable.ic_eqbars, "Audio & Subtitles", icon, ee -> openEqPanel()));
        hudSchedule = hudButton(R.drawable.ic_history, "Schedule", icon, ee -> openSchedule());
        controlRow.addView(hudSchedule);
        // fit must be 0–2, or FIT_NAMES throws ArrayIndexOutOfBoundsException.
        View fitButton = hudButton(R.drawable.ic_fit, FIT_NAMES[fit], icon, ee -> openFitPanel());
        // Depends on hudButton placing its label TextView as child 1. If that order changes, this
        // cast throws.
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
        hud.addView(bp, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        return hud;
    }

    /**
     * Lean layout: video fills the screen, the title row floats over its top, and a bottom bar
     * holds a horizontal channel strip.
     */
    private View buildLean() {
        content = ui.col();
        content.setBackgroundColor(0xFF000000);

        videoBox = new FrameLayout(this);
        videoBox.setBackgroundColor(0xFF000000);
        // The video box takes focus so the remote's center key triggers its click and opens the
        // HUD.
        videoBox.setFocusable(true);
        videoBox.setOnClickListener(ee -> showHud());
        video = new PlayerView(this);
        video.setUseController(false);
        // The player itself stays unfocusable so focus lands on the box rather than inside
        // PlayerView.
        video.setFocusable(false);
        videoBox.addView(video, new FrameLayout.LayoutParams(-1, -1));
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
            np.addView(nt, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        menuBtn = leanBtn("Menu", R.drawable.ic_menu, ee -> showSidePanel());
        menuBtn.setContentDescription("Menu: channels, search, settings");
        np.addView(menuBtn, ui.margins(ui.wrap(), 0, 0, 10, 0));
        guideBtn = ui.icon(R.drawable.ic_remote, "Remote buttons guide", 0xFFFFFFFF, 48, ee -> showRemoteGuideDialog());
        guideBtn.setBackground(ui.ripple(ui.round(0x66000000, 999, 0x55FFFFFF), true));
        guideBtn.setFocusable(true);
        np.addView(guideBtn, ui.lp(ui.px(48), ui.px(48)));
        chrome = np;
        // Here the title row sits inside videoBox as an overlay, unlike build(), where it is
        // stacked above the video.
        videoBox.addView(np, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        content.addView(videoBox, new LinearLayout.LayoutParams(-1, 0, 1f));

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
            nowRow.addView(nt, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        nowSchedule = ui.icon(R.drawable.ic_history, "Today's schedule", 0xFFFFFFFF, 44, ee -> openSchedule());
        nowSchedule.setFocusable(true);
        // The schedule button starts hidden.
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
        // In the lean layout the channel list scrolls horizontally as a strip.
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        list.setAdapter(adapter);
        watchScrollSpeed(list);
        list.setItemAnimator(null);
        list.setClipToPadding(false);
        list.setPadding(ui.px(4), ui.px(4), ui.px(4), ui.px(4));
        list.setFocusable(true);
        // Focus goes to a channel row first. The list takes focus itself only when no row can.
        list.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The strip has a fixed height so it never takes height from the video above it.
        bottomBar.addView(list, new LinearLayout.LayoutParams(-1, ui.px(118)));
        content.addView(bottomBar, ui.fillW());

        // The lean layout has no side panel or mini bar. These fields stay null, and code using
        // them must allow for that.
        sidePanel = null;
        miniBar = null;
        showIdle();
        return content;
    }
}
