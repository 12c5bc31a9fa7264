package tech.bellevo.syncwave;

import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.G_2;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import k.T0;

public final class TvActivity extends AppCompatActivity {

    private PlayerView video;
    private RecyclerView list;
    private FrameLayout panelHost;
    private FrameLayout rootFrame;
    private ExoPlayer player;
    private TextView osd;
    private Ui ui;
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    private final Adapter adapter = new Adapter(0);
    private boolean panelOpen = true, fullscreen;
    private boolean pip;
    /**
     * fit indexes this array, and zoomDefault picks index 1 (zoom) over 0 (fit), so the order
     * matters.
     */
    private static final int[] FIT_MODES = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FILL,
    };
    private int fit;

    // Leanback (TV) mode state.
    private boolean lean;
    private boolean chromeVisible = true;
    private TextView status;
    private List<IptvStore.Channel> all = new ArrayList<>();
    private final List<IptvStore.Channel> shown = new ArrayList<>();
    private IptvStore.Channel playing;
    private String filter = "all";
    private Set<String> hiddenChannels, broken;
    private boolean muted;
    private float volume = 1f;
    private final List<String> catKeys = new ArrayList<>();
    private int streamAt;
    private long readyAt;
    private boolean reportedOk;
    private int skipsInRow;
    private boolean userPaused;
    private int heldKey = -1;
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Registered as a field initialiser so it exists before the activity is started, as the result
     * API requires.
     */
    private final ActivityResultLauncher<Intent> voiceLaunch =
            registerForActivityResult(new G_2(7), this::onVoiceResult);
    // Fires when a stream hasn't started rendering in time.
    private final Runnable timeout = this::onPlaybackTimeout;
    private final RemoteServer.Player remoteLink = new RemoteLink(this);
    private final ExecutorService logoIo = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, logoQueue);
    private boolean mutedRoom;
    private boolean hudVisible;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Called here so the current night mode is known when later configuration changes are
        // compared.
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
                    new FrameLayout.LayoutParams(-1, -1));
        } else {
            layout.addView(build(), new FrameLayout.LayoutParams(-1, -1));
            layout.addView(buildSidePanel(), sideLp());
        }

        // Modal overlay hosted above the player.
        panelHost = new FrameLayout(this);
        panelHost.setVisibility(View.GONE);
        // A tap on the overlay backdrop closes it.
        panelHost.setOnClickListener(v -> hidePanel());
        layout.addView(panelHost, new FrameLayout.LayoutParams(-1, -1));

        // The lean layout doesn't use applyLayout.
        if (!lean) applyLayout();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                TvActivity.handleBack(TvActivity.this);
            }
        });
        makePlayer();
        video.setResizeMode(FIT_MODES[fit]);
        applyDataSaver();
        AppConfig.refresh(this, () -> applyDataSaver());
        // Preferences may change after the pull, so they are re-read and the list refiltered.
        TvPrefs.pull(this, () -> { readPrefs(); refilter(); });
        load(false);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A day/night switch rebuilds the activity, so the layout pass is skipped on the instance
        // being replaced.
        if (nightChanged(configuration)) {
            recreate();
            return;
        }
        applyLayout();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending callbacks are dropped before release so a queued timeout can't reach the
        // released player.
        h.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        player = null;
        io.shutdownNow();
        logoIo.shutdownNow();
        unmuteRoom();
    }

    @Override
    public void onStart() {
        super.onStart();
        RemoteServer.setPlayer(remoteLink);
        armAutoHide();
        // A user pause survives going to the background, and the watch clock restarts only for a
        // channel that had already reported ok.
        if (player != null && playing != null && !userPaused) {
            if (readyAt == 0 && reportedOk) readyAt = System.currentTimeMillis();
            // An idle player won't resume on a bare play(): reopen the channel instead.
            if (player.getPlaybackState() == Player.STATE_IDLE) play(playing);
            else player.play();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        RemoteServer.clearPlayer(remoteLink);
        if (player != null) player.pause();
        logWatch();
        TvPrefs.push(this);
    }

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
        super.onPictureInPictureModeChanged(inPip, newConfig);
        pip = inPip;
        // In picture-in-picture only the video is kept; the HUD, panel, status line and OSD are
        // hidden.
        if (inPip) {                       // clean frame: video only, no chrome or OSD
            showHud(false, false);
            hidePanelIfOpen();
            status.setVisibility(View.GONE);
            osd.setVisibility(View.GONE);
        }
        applyLayout();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            if (lean) armAutoHide();
            armHudHide();
            // Auto-repeat while the list has focus means the user is holding a direction key.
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
        // && binds tighter than ||, so this reads as "not lean, chrome hidden, no list, or a key
        // other than LEFT/RIGHT". Every other key falls through to normal handling.
        if (!lean || !chromeVisible || list == null || code != KeyEvent.KEYCODE_DPAD_LEFT
                && code != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        View f = getCurrentFocus();
        if (f == null || f == list || !isInside(f, list)) return false;
        while (f.getParent() != list && f.getParent() instanceof View) f = (View) f.getParent();
        RecyclerView.ViewHolder vh = list.getChildViewHolder(f);
        int from = vh == null ? -1 : vh.getAbsoluteAdapterPosition();
        // A tile without an adapter position is still consumed, so default focus search can't move
        // the focus out of the strip.
        if (from == RecyclerView.NO_POSITION) return true;
        int to = from + (code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
        if (to < 0 || to >= shown.size()) browseCategory(code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
        else focusTile(to);
        return true;
    }

    private View switchRow(int section, String title, String sub, String key,
                                  boolean dflt, Runnable apply) {
        T0 sw = Modal.toggle(ui, TvPrefs.flag(this, key, dflt));
        return Modal.row(ui, section, title, sub, sw, v -> onSwitchRowClick(key, dflt, sw, apply, v));
    }

    private void toast(String m) { App.toast(this, m); }

    private void toggleFav(IptvStore.Channel ch) {
        // Prefs are re-read before repainting so the star, HUD and filter see the new state.
        boolean on = TvPrefs.toggleFavorite(this, ch.key());
        readPrefs();
        if (ch == playing) showIdleFor(ch);
        if (hudVisible) paintHud();
        // Only the favorites filter changes membership; other lists just redraw.
        if ("fav".equals(filter)) refilter();
        else adapter.notifyDataSetChanged();
        paintChips();
        toast(on ? "Added to favorites" : "Removed from favorites");
    }

    // Shows or hides the channel list (over the video).
    private void toggleList() {
        // The HUD is closed first because only one overlay is shown at a time.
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
            // On a narrow screen the list is already visible, so it only moves to the playing
            // channel and takes focus.
            int i = playing == null ? -1 : shown.indexOf(playing);
            if (i >= 0) list.f0(i);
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
        // Unmuting at zero volume restores 0.6 so the sound is audible.
        if (!muted && volume == 0f) volume = 0.6f;
        applyVolume();
        osd(muted ? "Muted" : "Sound on");
    }

    private void togglePlay() {
        if (player == null || playing == null) return;
        int st = player.getPlaybackState();
        // An idle or ended player doesn't respond to setPlayWhenReady, so the channel is reopened
        // instead.
        if (st == Player.STATE_IDLE || st == Player.STATE_ENDED) {       // recover from an error
            play(playing);
            return;
        }
        // playWhenReady true means this press pauses. userPaused stops onStart from resuming it.
        boolean pause = player.getPlayWhenReady();
        userPaused = pause;
        player.setPlayWhenReady(!pause);
        h.removeCallbacks(timeout);
        // Pausing cancels the timeout. Resuming before READY re-arms it, so a stalled stream still
        // moves on after 20 s.
        if (!pause && st != Player.STATE_READY) h.postDelayed(timeout, 20000); // resuming while buffering
        osd(pause ? "\u275a\u275a  Paused" : "\u25B6  Playing");
    }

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
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView pill = ui.text(on ? "ON" : "OFF", 12f, -1, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(ui.px(12f), ui.px(4f), ui.px(12f), ui.px(4f));
        pill.setBackground(ui.round(on ? -1767148 : 1157627903, 999f, 0));
        row.addView(pill);
        // The array lets the click lambda flip the state it captured.
        boolean[] state = {on};
        row.setOnClickListener(v -> {
            state[0] = !state[0];
            pill.setText(state[0] ? "ON" : "OFF");
            pill.setBackground(ui.round(state[0] ? -1767148 : 1157627903, 999f, 0));
            onChange.accept(state[0]);
        });
        return row;
    }

    public final class Holder extends RecyclerView.ViewHolder {
        IptvStore.Channel ch;
        boolean waiting;
        final ImageView logo; final SyncLoader loader; final TextView name, sub, badge; final ImageButton star;
        public Holder(View v, ImageView logo, SyncLoader loader, TextView name, TextView sub, TextView badge,
               ImageButton star) {
            super(v);
            this.logo = logo; this.loader = loader; this.name = name; this.sub = sub; this.badge = badge; this.star = star;
        }
    }

    // ── video ────────────────────────────────────────────────────────────────────────────
    private void startStream() {
        // Each stream entry is {url, user agent, referer}. A channel with no alternate streams
        // plays its main url with neither set. streamAt must be a valid index into streams.
        String[] s = playing.streams.isEmpty()
                ? new String[]{playing.url, null, null} : playing.streams.get(streamAt);

        // An empty or missing user agent falls back to the built-in one. Redirects between http
        // and https are followed, and connect and read give up after 12 s each.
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
        // Clearing first keeps at most one timeout pending per start.
        h.removeCallbacks(timeout);
        h.postDelayed(timeout, 20000);   // if still not rendering after 20s, move on
    }

    private void startVoiceSearch() {
        if (lean) setLeanChrome(true, false);
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say a channel, category or country");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        // With no speech recognizer installed, typed search opens instead. launch can still throw,
        // and that case falls back the same way.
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

    private void step(int dir) {
        // With nothing shown, the step goes straight to the neighbouring category. A channel not
        // in the list starts from the first tile going forward or the last going back.
        if (shown.isEmpty()) { advanceCategory(dir); return; }
        int i = playing == null ? -1 : shown.indexOf(playing);
        if (i < 0) { play(shown.get(dir > 0 ? 0 : shown.size() - 1)); reveal(); return; }
        int next = i + dir;
        if (next >= 0 && next < shown.size()) { play(shown.get(next)); reveal(); return; }
        // Edge of the list: a category moves on to the next one instead of wrapping.
        if (catKeys.contains(filter) && !"all".equals(filter) && advanceCategory(dir)) return;
        // Java's % keeps the sign of the dividend, so the size is added back before the second %.
        // With 5 tiles, next = -1 gives 4 and next = 5 gives 0.
        int ni = ((next % shown.size()) + shown.size()) % shown.size();     // wrap as last resort
        play(shown.get(ni)); reveal();
    }

    private static String trackName(Format f, String fallback) {
        if (f.label != null && !f.label.isEmpty()) return f.label;
        // "und" is the undetermined-language code and is skipped. The display name is capitalised,
        // and an empty display name falls back to the raw code.
        if (f.language != null && !f.language.isEmpty() && !"und".equals(f.language)) {
            String d = new Locale(f.language).getDisplayLanguage();
            return d.isEmpty() ? f.language : d.substring(0, 1).toUpperCase(Locale.ROOT) + d.substring(1);
        }
        return fallback;
    }

    // Hands the room's audio back if it was muted for this screen.
    private void unmuteRoom() {
        RoomSession session = RoomSession.current();
        // The room is unmuted only if this screen muted it and the session is still open. The
        // engine steps before listeners are told of the new state.
        if (mutedRoom && session != null && !session.isClosed()) {
            session.muted = false;
            mutedRoom = false;
            SyncEngine engine = session.engine;
            if (engine != null) engine.step();
            session.notifyState();
        }
    }

    private boolean userHides(IptvStore.Channel ch, Set<String> countries, Set<String> categories,
                              Set<String> languages) {
        if (hiddenChannels.contains(ch.key())) return true;
        if (ch.country != null && countries.contains(ch.country)) return true;
        if (ch.category != null && categories.contains(ch.category)) return true;
        // only the first listed language counts
        String lang = ch.language == null ? "" : ch.language.split(",")[0];
        return !lang.isEmpty() && languages.contains(lang);
    }

    private int videoHeight() {
        // This is the 16:9 height for the screen width, so 1080 px wide gives round(607.5) = 608.
        return Math.round(getResources().getDisplayMetrics().widthPixels * 9f / 16f);
    }

    private List<IptvStore.Channel> visibleForGroups() {
        Set<String> countries = TvPrefs.off(this, "country");
        Set<String> categories = TvPrefs.off(this, "category");
        Set<String> languages = TvPrefs.off(this, "language");
        ArrayList<IptvStore.Channel> out = new ArrayList<>();
        for (IptvStore.Channel ch : all) {
            // Broken, locked and user-hidden channels are all left out.
            if (!isBroken(ch) && !isLocked(ch) && !userHides(ch, countries, categories, languages)) out.add(ch);
        }
        return out;
    }

    // Flags fast scrolling and schedules the settle step once the list comes to rest.
    private void watchScrollSpeed(RecyclerView rv) {
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int state) {
                // This runs only when the scroll was flagged fast. The pending settle is removed
                // before posting, so it fires once, 80 ms after the list stops.
                if (state == RecyclerView.SCROLL_STATE_IDLE && TvActivity.scrolledFast(TvActivity.this)) {
                    TvActivity.handlerOf(TvActivity.this).removeCallbacks(TvActivity.scrollSettle(TvActivity.this));
                    TvActivity.handlerOf(TvActivity.this).postDelayed(TvActivity.scrollSettle(TvActivity.this), 80L);
                }
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // A single callback moving more than px(28) in total counts as fast.
                if (Math.abs(dy) + Math.abs(dx) > TvActivity.uiOf(TvActivity.this).px(28f)) {
                    TvActivity.noteFastScroll(TvActivity.this);
                }
            }
        });
    }

    /**
     * Fullscreen and picture-in-picture count as wide even in portrait.
     */
    private boolean wide() {
        return fullscreen || pip
                || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean zoomDefault() {
        return TvPrefs.flag(this, "zoomDefault", true);
    }

    private View zoomSwitch() {
        return toggleRow("Fill the screen by default",
                "Every channel starts full screen (zoom, no black bars); off: the whole picture", zoomDefault(),
                this::onZoomDefaultChanged);
    }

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
}
