package tech.bellevo.syncwave;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

/**
 * The DJ screen: two decks with jog wheels, lanes, transport and tempo keys, a crossfader with
 * auto mix, pads and the library pane. The audio work is DjEngine's; this screen builds the views,
 * routes their callbacks to the engine, the sampler, the sessions and the skins, and repaints the
 * views from the engine's state.
 */
public final class DjActivity extends AppCompatActivity {

    /** A switch row's setter. */
    public interface BoolSet { void set(boolean v); }
    /** A number row's setter. */
    public interface IntSet { void set(int v); }
    /** A number row's label. */
    public interface IntLabel { String of(int ix); }

    /** What is known about a room's DJ screen even while none is open: the on-air deck. */
    public static final class State { public int live; }

    private static final Map<String, State> STATES = new HashMap<>();
    private static final String EXTRA_URL = "url", EXTRA_DECK = "deck", EXTRA_ACTION = "action";
    /** Synthetic track ids for links and files that are not room queue entries. */
    private static int linkIds = -1;

    Ui ui;
    RoomSession session;
    DjEngine engine;
    DjLibraryPane library;
    final Deck[] decks = new Deck[2];
    final Head[] heads = new Head[2];
    final FxControls[] fx = new FxControls[2];
    DjViews.Crossfader crossfader;
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService pool = Executors.newSingleThreadExecutor();
    int live;
    int focus;
    DjSessions.Session djSession;
    boolean autoMixOn, xfRunning, libraryShown, started;
    ValueAnimator xfAnim;
    FrameLayout root, overlay, libraryHost;
    LinearLayout mixer;
    TextView recKey, statusLine, clock;
    long skinStamp;
    int padTarget = -1;
    List<DjSessions.Song> playList = new ArrayList<>();
    int playIndex = -1;
    ActivityResultLauncher<String> micPermission;
    ActivityResultLauncher<String[]> padFilePicker, newPadPicker, audioPicker;
    ActivityResultLauncher<String> backupExport;
    ActivityResultLauncher<String[]> backupImport;
    ChangedListener downloadsWatch;
    final Runnable refreshLoop = new Runnable() {
        @Override public void run() {
            if (isFinishing()) return;
            for (int id : new int[]{1, 2, 4, 6, 7, 8, 14, 17, 18, 19, 20, 23}) new DjActivityTask2(DjActivity.this, id).run();
            main.postDelayed(this, 100);
        }
    };

    // ---- opening the screen --------------------------------------------------------------------

    public static void open(Context c, String url, int deck) {
        // A running DJ screen is brought forward and gets the link through onNewIntent.
        Intent i = new Intent(c, DjActivity.class).putExtra(EXTRA_URL, url).putExtra(EXTRA_DECK, deck)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    public static void openDirect(Context c) { openDirect(c, null); }

    public static void openDirect(Context c, String action) {
        Intent i = new Intent(c, DjActivity.class).putExtra(EXTRA_ACTION, action)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (!(c instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    public static State state(String roomId) {
        synchronized (STATES) {
            String key = String.valueOf(roomId);
            State s = STATES.get(key);
            if (s == null) { s = new State(); STATES.put(key, s); }
            return s;
        }
    }
    // ---- lifecycle -----------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        session = RoomSession.current();
        if (session == null || session.isClosed()) {
            App.toast(this, "Open a room first");
            finish();
            return;
        }
        DjSkin.setActive(true);
        skinStamp = DjSkin.themeStamp();
        ui = new Ui(this);
        engine = new DjEngine(this, session);
        micPermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new DjCallbacks(this, 0)::onActivityResult);
        padFilePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new DjCallbacks(this, 14)::onActivityResult);
        newPadPicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new DjCallbacks(this, 15)::onActivityResult);
        audioPicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new DjCallbacks(this, 16)::onActivityResult);
        backupExport = registerForActivityResult(new ActivityResultContracts.CreateDocument(),
                u -> { if (u != null) pool.execute(new MultiTask(3, this, u.toString(), true)); });
        backupImport = registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                u -> { if (u != null) pool.execute(new MultiTask(this, true, u)); });
        for (int i = 0; i < 2; i++) {
            decks[i] = new Deck(this, i);
            heads[i] = new Head(this, i);
            fx[i] = new FxControls(this, i);
        }
        build();
        engine.start(decks[0].host, decks[1].host);
        SamplerSync.attach(this, engine, new DjCallbacks(this, 1));
        DjSampler.ensure(this);
        djSession = DjSessions.begin(this, session.roomId, session.roomName());
        live = state(session.roomId).live;
        library = new DjLibraryPane(this, session, new DjCallbacks(this, 2));
        downloadsWatch = new ChangedListener(this, 0);
        AudioDownloads.watch(downloadsWatch);
        started = true;
        main.post(new DjActivityTask2(this, 99));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (started) finishStartup(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!started) return;
        if (libraryShown) { library.onShow(); library.onFocus(); }
        refreshSamplerBank(this);
        applyTheme(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (started && libraryShown) library.onHide();
    }

    @Override
    protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        if (started) {
            if (xfAnim != null) xfAnim.cancel();
            DjSampler.stopAllLoops();
            engine.stop();
            library.destroy();
            SamplerSync.detach();
            DjSessions.end(this, djSession);
            AudioDownloads.unwatch(downloadsWatch);
            DjSkin.setActive(false);
        }
        pool.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (libraryShown) {
            if (!library.onBack()) showMixer();
            return;
        }
        super.onBackPressed();
    }

    // ---- layout --------------------------------------------------------------------------------

    private int col(String key, int fallback) { return DjSkin.pick(this, key, fallback); }

    private TextView key(String label, int color, View.OnClickListener l) {
        TextView t = ui.text(label, 13, color, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(ui.px(10), ui.px(8), ui.px(10), ui.px(8));
        t.setBackground(flat(false, color, 10));
        t.setOnClickListener(l);
        return t;
    }

    private void build() {
        int bg = col("bg", 0xFF0B0D12);
        root = new FrameLayout(this);
        root.setBackgroundColor(bg);
        mixer = ui.col();
        LinearLayout top = ui.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        statusLine = ui.text(session.roomName(), 14, col("text", Color.WHITE), true);
        top.addView(statusLine, Ui.weight(1));
        clock = ui.mono("", 12, col("dim", 0xFF9AA0AA));
        top.addView(clock);
        top.addView(key("LIBRARY", col("deckA", 0xFF35E0FF), new DjButtonListener(this, 3, 7)));
        recKey = key("REC", 0xFFFF4D5E, new DjClickListener(this, 2));
        top.addView(recKey);
        top.addView(key("SET", col("dim", 0xFF9AA0AA), new DjClickListener(this, 7)));
        mixer.addView(top, Ui.fillW());
        LinearLayout row = ui.row();
        for (int i = 0; i < 2; i++) row.addView(buildDeck(i), Ui.weight(1));
        heads[0].lane.onZoom = new DeckWaveTask(heads[0].lane, heads[1].lane, 2);
        heads[1].lane.onZoom = new DeckWaveTask(heads[0].lane, heads[1].lane, 3);
        mixer.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout xf = ui.row();
        xf.setGravity(Gravity.CENTER_VERTICAL);
        xf.addView(key("A", col("deckA", 0xFF35E0FF), new DjButtonListener(this, 0, 99)));
        crossfader = new DjViews.Crossfader(this, col("deckA", 0xFF35E0FF), col("deckB", 0xFFFF5EC8), new DjCallbacks(this, 3));
        xf.addView(crossfader, new LinearLayout.LayoutParams(0, ui.px(56), 1));
        xf.addView(key("B", col("deckB", 0xFFFF5EC8), new DjButtonListener(this, 1, 99)));
        xf.addView(key("AUTO", col("text", Color.WHITE), new DjClickListener(this, 20)));
        mixer.addView(xf, Ui.fillW());
        root.addView(mixer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        libraryHost = new FrameLayout(this);
        libraryHost.setVisibility(View.GONE);
        root.addView(libraryHost, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        Immersive.apply(this);
    }

    private View buildDeck(int i) {
        Deck d = decks[i];
        Head h = heads[i];
        int color = col(i == 0 ? "deckA" : "deckB", i == 0 ? 0xFF35E0FF : 0xFFFF5EC8);
        LinearLayout c = ui.col();
        c.setPadding(ui.px(6), ui.px(4), ui.px(6), ui.px(4));
        d.title = ui.ellipsize(ui.text(i == 0 ? "Deck A · empty" : "Deck B · empty", 14, col("text", Color.WHITE), true), 1);
        d.title.setOnClickListener(new DjButtonListener(this, i, 1));
        c.addView(d.title);
        d.sub = ui.muted("", 12);
        c.addView(d.sub);
        h.lane = new DeckWaveView(this, color);
        h.lane.setOnMove(new DjCallback(h, this, i, 0));
        h.lane.setOnCueTap(new DjActivityCallbacks(this, i, 1));
        h.lane.setOnTap(() -> Head.onWaveTap(h, h.lane));
        h.lane.onHold = new HeadRunnable(h, 0);
        c.addView(h.lane, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(64)));
        d.jog = new DjViews.Jog(this, color);
        d.jog.onScratch = new DeckBinding(d, this, i, 1);
        d.jog.onScrub = new DeckBinding(d, this, i, 1);
        d.jog.onPlay = () -> Deck.onPrimaryClick(d, d.jog);
        FrameLayout jogBox = new FrameLayout(this);
        d.host = new FrameLayout(this);
        jogBox.addView(d.host, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        jogBox.addView(d.jog, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        c.addView(jogBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        d.bpm = ui.mono("--- BPM", 12, color);
        d.bpm.setOnLongClickListener(new LongClickDispatcher2(this, i, 0));
        c.addView(d.bpm);
        d.tempo = new DjControls.HBar(this, 0.84, 1.16, 1, 1, color, new DeckBinding(d, this, i, 1));
        c.addView(d.tempo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(28)));
        LinearLayout keys = ui.row();
        d.play = key("PLAY", color, new DeckButtonRouter(d, 4));
        d.cue = key("CUE", color, new DeckButtonRouter(d, 5));
        d.sync = key("SYNC", color, new DjButtonListener(this, i, 11));
        keys.addView(d.play, Ui.weight(1));
        keys.addView(d.cue, Ui.weight(1));
        keys.addView(d.sync, Ui.weight(1));
        c.addView(keys, Ui.fillW());
        LinearLayout more = ui.row();
        d.keylock = key("KEY", color, new DjButtonListener(this, i, 3));
        d.phones = key("CUE♪", color, new DjButtonListener(this, i, 2));
        more.addView(d.keylock, Ui.weight(1));
        more.addView(d.phones, Ui.weight(1));
        more.addView(key("LOOP", color, new DeckButtonRouter(d, 6)), Ui.weight(1));
        more.addView(key("PADS", color, new DjButtonListener(this, i, 13)), Ui.weight(1));
        more.addView(key("FX", color, new DjButtonListener(this, i, 0)), Ui.weight(1));
        c.addView(more, Ui.fillW());
        LinearLayout cues = ui.row();
        for (int k = 0; k < 4; k++) {
            TextView hot = key(String.valueOf(k + 1), color, new DeckButtonClick(d, this, k, 0));
            hot.setOnLongClickListener(new LongClickRouter(d, this, k, 1));
            cues.addView(hot, Ui.weight(1));
        }
        String[] loops = {"½", "1", "2", "4", "8"};
        for (int k = 0; k < loops.length; k++) cues.addView(key(loops[k], color, new DeckButtonClick(d, this, k + 1, 1)), Ui.weight(1));
        c.addView(cues, Ui.fillW());
        d.strip = new DjViews.Strip(this, color, color, color, 1, new DjActivityCallbacks(this, i, 0));
        c.addView(d.strip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(36)));
        fx[i].pad = new DjViews.XYPad(this, color);
        fx[i].pad.cb = new DjActivityCallbacks(this, i, 0);
        fx[i].pad.setVisibility(View.GONE);
        c.addView(fx[i].pad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(120)));
        return c;
    }

    // ---- startup steps and the refresh loop (DjActivityTask2) -----------------------------------

    static void autoBpmToggled(DjActivity a) {
        a.engine.homeRate = Prefs.getBool(a, "dj.bpmHome", true) ? 1f + getAutoTempoPct(a) / 100f : 1f;
    }

    static void refreshDeckViews(DjActivity a) {
        for (Deck d : a.decks) {
            DjEngine.Deck e = a.engine.decks[d.i];
            Track t = e.track;
            String name = t == null ? (d.i == 0 ? "Deck A · empty" : "Deck B · empty") : t.title;
            if (!name.contentEquals(d.title.getText())) d.title.setText(name);
            d.sub.setText(t == null ? "" : e.failed ? "Couldn't play this track" : e.loading ? "Loading…" : t.artist);
            d.jog.setPlaying(e.playing);
            d.jog.setProcessing(e.loading);
            d.jog.empty = t == null;
        }
    }

    static void updateTransport(DjActivity a) {
        for (Deck d : a.decks) {
            DjEngine.Deck e = a.engine.decks[d.i];
            int c = d.jog.color;
            d.play.setText(e.playing ? "PAUSE" : "PLAY");
            d.play.setBackground(a.flat(e.playing, c, 10));
            d.sync.setBackground(a.flat(e.synced, c, 10));
            d.keylock.setBackground(a.flat(e.keylock, c, 10));
        }
    }

    static void hideOverlay(DjActivity a) { if (a.overlay != null) a.overlay.setVisibility(View.GONE); }

    static void showSyncBadge(DjActivity a) {
        for (Deck d : a.decks) {
            int o = 1 - d.i;
            d.sync.setText(a.engine.decks[d.i].synced ? "SYNCED" : a.engine.tempoFar(d.i, o) ? "SYNC ×" : "SYNC");
        }
    }

    static void refreshRoomState(DjActivity a) {
        a.statusLine.setText(a.session.roomName() + " · " + a.session.queue().length() + " queued");
    }

    static void updateCrossfader(DjActivity a) {
        a.crossfader.set(a.engine.xfPos);
        a.crossfader.setAutoMix(a.autoMixOn);
    }

    static void refreshWaveforms(DjActivity a) {
        for (Head h : a.heads) {
            if (h.lane.dragging()) continue;
            h.lane.pos = a.engine.shownPosition(h.i);
            h.lane.duration = a.engine.duration(h.i);
            h.lane.an = a.engine.analysisOf(h.i);
            h.lane.hasTrack = a.engine.decks[h.i].track != null;
            h.lane.bpmRate = a.engine.decks[h.i].rate;
            h.lane.live = h.i == a.live;
            h.lane.loopOn = a.engine.decks[h.i].loopOn;
            h.lane.loopIn = a.engine.decks[h.i].loopIn;
            h.lane.loopOut = a.engine.decks[h.i].loopOut;
            h.lane.invalidate();
        }
    }

    static void updateClock(DjActivity a) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            double d = a.engine.duration(i), p = a.engine.shownPosition(i);
            sb.append(i == 0 ? "A " : "  B ").append(Track.fmt(p)).append(" -").append(Track.fmt(Math.max(0, d - p)));
        }
        if (a.engine.recording) sb.append("  REC ").append(Track.fmt(a.engine.recordSeconds()));
        a.clock.setText(sb);
    }

    static void applyTheme(DjActivity a) {
        if (a.skinStamp == DjSkin.themeStamp()) return;
        a.skinStamp = DjSkin.themeStamp();
        a.recreate();
    }

    static void restoreSession(DjActivity a) {
        for (int i = 0; i < 2; i++) a.engine.setXfPos(a.engine.xfPos);
        refreshDeckViews(a);
    }

    static void updateLoopButtons(DjActivity a) {
        for (Head h : a.heads) h.lane.loopOn = a.engine.decks[h.i].loopOn;
    }

    static void refreshQueue(DjActivity a) { refreshRoomState(a); }

    static void updatePadGrid(DjActivity a) { refreshSamplerBank(a); }

    static void updateMeters(DjActivity a) {
        for (Deck d : a.decks) { float l = a.engine.level(d.i); d.strip.levels(l, l); }
    }

    static void hideToast(DjActivity a) { if (a.overlay != null) a.overlay.setVisibility(View.GONE); }

    static void refreshLibrary(DjActivity a) { if (a.libraryShown) a.library.paintListKeys(); }

    static void updateBpmLabels(DjActivity a) {
        for (Deck d : a.decks) {
            double bpm = a.engine.bpm(d.i);
            int key = a.engine.keyNow(d.i);
            d.bpm.setText((bpm > 0 ? String.format(Locale.US, "%.1f BPM", bpm) : "--- BPM")
                    + (key >= 0 ? "  " + KeyFinder.name(key) + " " + KeyFinder.camelot(key) : "")
                    + String.format(Locale.US, "  %+.1f%%", (a.engine.decks[d.i].rate - 1f) * 100f));
            // Sync moves the tempo by itself; the bar follows it.
            if (a.engine.decks[d.i].synced) Deck.syncTempoFromEngine(d);
        }
    }

    static void pulseBeatLed(DjActivity a) {
        for (Deck d : a.decks) d.jog.spinRate = a.engine.decks[d.i].playing ? a.engine.decks[d.i].rate : 1f;
    }

    static void refreshCues(DjActivity a) {
        for (Head h : a.heads) {
            DjEngine.Deck e = a.engine.decks[h.i];
            // Auto cues are placed once per load, as soon as the track's analysis is there.
            if (!e.autoCued) a.engine.autoCues(h.i);
            for (int k = 0; k < DjEngine.HOTS && k < h.lane.cues.length; k++) {
                h.lane.cues[k] = e.hot[k];
                h.lane.cueKinds[k] = e.hotKind[k];
            }
        }
    }

    static void updateRecordState(DjActivity a) {
        a.recKey.setBackground(a.flat(a.engine.recording, 0xFFFF4D5E, 10));
    }

    static void refreshEffects(DjActivity a) {
        for (FxControls f : a.fx) f.pad.invalidate();
    }

    static void showLatencyHint(DjActivity a) {
        if (OutputLatency.estimateMs(a) >= 200) App.toast(a, "Bluetooth output: cueing and scratching will lag");
    }

    static void updateHeadphoneState(DjActivity a) {
        for (Deck d : a.decks) d.phones.setBackground(a.flat(a.engine.decks[d.i].phones, d.jog.color, 10));
    }

    static void refreshSamplerBank(DjActivity a) {
        for (Deck d : a.decks) if (d.sub != null && a.engine.decks[d.i].track == null) d.sub.setText("Pads: " + DjSampler.packName(DjSampler.pack(d.i)));
    }

    static void updateMasterLevel(DjActivity a) { a.engine.setMaster(a.engine.master); }

    static void checkCastState(DjActivity a) {
        if (a.session.streaming()) App.toast(a, "This room is streamed: listeners hear the mix");
    }

    static void finishStartup(DjActivity a) {
        Intent in = a.getIntent();
        String url = in.getStringExtra(EXTRA_URL);
        int deck = in.getIntExtra(EXTRA_DECK, 0);
        String action = in.getStringExtra(EXTRA_ACTION);
        in.removeExtra(EXTRA_URL);
        in.removeExtra(EXTRA_ACTION);
        if (url != null) {
            boolean onAir = deck == a.live && a.engine.decks[deck].playing;
            int target = onAir ? 1 - deck : deck;
            a.loadUrlToDeck(url, target, null);
            if (onAir) a.main.postDelayed(new DjActionTask(a, deck, target, 2), 400);
        }
        if ("library".equals(action)) a.showLibrary();
        autoBpmToggled(a);
        showLatencyHint(a);
        a.main.removeCallbacks(a.refreshLoop);
        a.main.post(a.refreshLoop);
    }

    static void onInitStepZero(DjActivity a) { refreshLibrary(a); }

    static int invokeOnCreateValue(DjActivity a) { return a.live; }

    static void lambdaOnActivityResult(DjActivity a, String msg) {
        App.toast(a, msg);
        DjSampler.reloadCustoms(a);
        refreshSamplerBank(a);
    }

    static void onImportResult(DjActivity a, String msg) {
        App.toast(a, msg);
        DjSampler.reloadCustoms(a);
        refreshSamplerBank(a);
    }

    static void onNewFlag(DjActivity a, Boolean granted) {
        if (!Boolean.TRUE.equals(granted)) App.toast(a, "Permission needed to record from the microphone");
        else if (a.padTarget >= 0) Deck.startRecordingSlot(a.decks[a.focus], a.padTarget);
    }

    static void onRoomResult(DjActivity a, Object reply) { refreshRoomState(a); }

    static void onAnalysisResult(DjActivity a, String uri, TrackAnalysis.Result r) {
        for (int i = 0; i < 2; i++) {
            if (a.engine.analysisOf(i) == r) {
                a.heads[i].lane.an = r;
                a.engine.autoCues(i);
            }
        }
        updateBpmLabels(a);
        refreshCues(a);
    }

    static void updateDeckLabels(DjActivity a, TextView titleA, TextView artistA, TextView titleB, TextView artistB) {
        TextView[] v = {titleA, artistA, titleB, artistB};
        for (int i = 0; i < 2; i++) {
            Track t = a.engine.decks[i].track;
            if (v[i * 2] != null) v[i * 2].setText(t == null ? "—" : t.title);
            if (v[i * 2 + 1] != null) v[i * 2 + 1].setText(t == null ? "" : t.artist);
        }
    }

    static void runRunnables(Runnable first, DjActivity a, Runnable[] rest) {
        if (first != null) first.run();
        if (rest != null) for (Runnable r : rest) if (r != null) r.run();
    }

    // ---- instance API used by the library pane -------------------------------------------------

    Drawable flat(boolean on, int accent, float radiusDp) { return DjViews.flat(this, on, accent, radiusDp); }

    Drawable panel() {
        Drawable skin = DjSkin.cur().panel("deck_panel", getResources().getDisplayMetrics().density);
        return skin != null ? skin : ui.round(col("card", 0xFF161A22), 14, col("line", 0x22FFFFFF));
    }

    Modal padHelp(String title, String sub, String help, List<Modal.Choice> choices, String current, Modal.Picked picked) {
        Modal m = Modal.make(this, title, sub);
        if (help != null) m.body.addView(ui.muted(help, 13));
        for (Modal.Choice c : choices) {
            TextView k = key((c.id.equals(current) ? "● " : "") + c.label, c.danger ? 0xFFFF4D5E : col("deckA", 0xFF35E0FF),
                    new ActionClickRouter(m, picked, c, 1));
            m.body.addView(k, Ui.fillW());
        }
        return m.show();
    }

    Modal padChoose(String title, String sub, List<Modal.Choice> choices, String current, Modal.Picked picked) {
        return padHelp(title, sub, null, choices, current, picked);
    }

    void songPicked(int entryId, String localFile, int deck) {
        JSONObject entry = null;
        org.json.JSONArray q = session.queue();
        for (int k = 0; q != null && k < q.length(); k++) {
            JSONObject o = q.optJSONObject(k);
            if (o != null && o.optInt("id") == entryId) entry = o;
        }
        if (deck >= 0 && (entry != null || localFile != null)) {
            startLoad(deck, entry != null ? Track.of(entry.optJSONObject("track")) : fileTrack(localFile, null), localFile);
        }
        showMixer();
    }

    private Track fileTrack(String url, String title) {
        String name = title != null ? title : Uri.parse(url).getLastPathSegment();
        try {
            return new Track(new JSONObject().put("id", linkIds--).put("kind", "audio").put("url", url)
                    .put("title", name == null ? "Track" : name).put("status", "ready"));
        } catch (org.json.JSONException e) { throw new IllegalStateException(e); }
    }

    void loadUrlToDeck(String url, int deck, String title) {
        String yt = LocalHub.youtubeId(url);
        try {
            Track t = new Track(new JSONObject().put("id", linkIds--).put("kind", yt != null ? "youtube" : "audio")
                    .put("url", yt != null ? yt : url).put("title", title != null ? title : yt != null ? "YouTube " + yt : url)
                    .put("status", "ready"));
            startLoad(deck, t, yt != null ? yt : url);
        } catch (org.json.JSONException ignored) {}
    }

    /** Loads a track on a deck and starts what follows a load: art, saved cues, analysis, history. */
    void startLoad(int deck, Track t, String url) {
        new MultiArgRunnable(this, deck, t, decks[deck], new Runnable[]{new DjActionTask(this, deck, ++decks[deck].gen, 0)}, 0).run();
        engine.load(deck, t, url);
    }

    void queueLinks(ArrayList<String[]> links) {
        int[] done = {0};
        for (String[] l : links) {
            try {
                JSONObject body = new JSONObject().put("url", l[0]).put("title", l.length > 1 ? l[1] : l[0]).put("mode", "end");
                session.call("POST", session.path("/tracks"), body, r -> {
                    if (++done[0] == links.size()) main.post(new DjIndexRunnable(this, done[0], 0));
                });
            } catch (org.json.JSONException ignored) {}
        }
    }

    void playSession(DjSessions.Session s) {
        playList = new ArrayList<>(s.songs);
        playIndex = -1;
        autoMixOn = true;
        onPlaySessionIndex(this, 0);
    }

    void showMixer() {
        if (!libraryShown) return;
        libraryShown = false;
        library.onHide();
        libraryHost.setVisibility(View.GONE);
        mixer.setVisibility(View.VISIBLE);
    }

    void showLibrary() {
        View pane = library.view();
        if (pane.getParent() == null) libraryHost.addView(pane, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        libraryShown = true;
        libraryHost.setVisibility(View.VISIBLE);
        library.onShow();
    }

    void loadSessionSong(DjSessions.Song song, int deck) {
        File f = song.local.isEmpty() ? null : new File(AudioDownloads.dir(this), song.local);
        main.post(new DeferredTask(this, deck, song, f != null && f.exists() ? 1 : 0));
    }

    void loadDownloadToDeck(File f, String title, int deck) {
        new DjActivityRunnable2(this, f, title, deck, deck < 0 ? 0 : 1).run();
    }

    // ---- layout relays -------------------------------------------------------------------------

    private static void linkSpan(DeckWaveView from, DeckWaveView to) {
        if (from == null || to == null) return;
        to.span = from.span;
        to.invalidate();
    }

    static void onLandMixerLink(DeckWaveView a, DeckWaveView b) { linkSpan(a, b); }
    static void buildLandMixer2(DeckWaveView a, DeckWaveView b) { linkSpan(b, a); }
    static void onPortMixer(DeckWaveView a, DeckWaveView b) { linkSpan(a, b); }
    static void onPortMixerLink(DeckWaveView a, DeckWaveView b) { linkSpan(b, a); }
    static void onLandMixerTap(DjActivity a, View v) { a.showMixer(); }
    static void buildLandMixerTap(DjActivity a, View v) { for (FxControls f : a.fx) f.pad.setVisibility(f.pad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE); }
    static void onBuildPortMixer(DjActivity a, View v) { a.showMixer(); }

    static void lambdaBuildLandMixer(DjActivity a, int deck, double seconds, boolean release) {
        a.heads[deck].lane.pos = seconds;
        if (release) a.engine.seek(deck, seconds);
    }

    static void showPortDeckClick(View v) { v.setVisibility(View.VISIBLE); }
    static void endPortDragStatic(View v) { v.animate().translationX(0).translationY(0).setDuration(150).start(); }

    static void applyPanelState(DjActivity a, boolean[] open, FrameLayout panel, int which) {
        panel.setVisibility(open[which] ? View.VISIBLE : View.GONE);
    }

    static void scrollTo(ScrollView sv, int y) { sv.scrollTo(0, y); }

    static void scrollToView(View target, ScrollView sv, boolean smooth) {
        int y = target.getTop();
        if (smooth) sv.smoothScrollTo(0, y); else sv.scrollTo(0, y);
    }

    static void onOpenHalfLibrary(DjActivity a, View v) {
        a.showLibrary();
        a.library.setCompact(true, a::showMixer, true);
    }

    static void onShowSessionCard(DjActivity a, View v) { a.showLibrary(); a.library.openTab(3); }
    static void onScanViewTap(DjActivity a, View v) { a.library.openBrowser("https://www.youtube.com/"); a.showLibrary(); }
    static void onControlTap(DjActivity a, View v) { buildLandMixerTap(a, v); }
    static void forwardDeckBar(DjActivity a, View v) { a.focus = 0; }
    static void invokeDeckBar(DjActivity a, View v) { a.focus = 1; }
    static void mixerFooterTap(DjActivity a, View v) { onMixerFooterClick(a, v); }
    static void onMixerFooterClick2(DjActivity a, View v) { if (a.engine.recording) a.engine.stopRecord(); else a.engine.startRecord(); updateRecordState(a); }
    static void onMixerFooterClick(DjActivity a, View v) { onGeneralSettings(a, v); }

    static void onMixerFooterTap(DjActivity a, View v) {
        a.autoMixOn = !a.autoMixOn;
        if (a.autoMixOn && !a.xfRunning) a.main.post(new DjActionTask(a, a.live, 1 - a.live, 2));
        updateCrossfader(a);
    }

    static boolean onMixerFooterTouch(DjActivity a, View v) { a.engine.quickCutToggle(); return true; }
    static boolean mixerFooterTouch(DjActivity a, View v) { onRecFormatCard(a); return true; }
    static boolean onMixerFooter(DjActivity a, View v) { onMasterSettingsReset(a, v); return true; }
    static void onBottomNav(DjActivity a, int page, View v) { if (page == 3) a.showLibrary(); else a.showMixer(); }
    static void onDeckBarTap(DjActivity a, int deck, View v) { a.focus = deck; }
    static void onDeckAreaTap(DjActivity a, View v, int deck, int area) { a.focus = deck; }

    static void onZoomKeyTap(DjActivity a, boolean in, View v) {
        for (Head h : a.heads) if (in) h.lane.zoomIn(); else h.lane.zoomOut();
    }

    static void onCenterMixer(DjActivity a, int i, View v) { buildLandMixerTap(a, v); }
    static boolean centerMixerTap(DjActivity a, int i, View v) { a.engine.quickCut(i); return true; }
    static void onSlotTap(DjActivity a, int slot, View v) { Deck.onSamplePadTap(a.decks[a.focus], slot, v); }

    static void onAutoTagClick(DjActivity a, int i, View v) {
        boolean on = !Prefs.getBool(a, "dj.autoCues", true);
        Prefs.putBool(a, "dj.autoCues", on);
        if (on) a.engine.autoCues(i);
        App.toast(a, on ? "Auto cues on" : "Auto cues off");
    }

    static void pingViewClick(DjActivity a, View v) { Sounds.identify(a.session); }
    static boolean onDeckHoldTap(DjActivity a, View v) { a.engine.brake(a.focus); return true; }

    // ---- tempo and sync ------------------------------------------------------------------------

    static void onTempoPanelTap(DjActivity a, int deck, View v) { a.engine.bumpTempo(deck, 0.001f); }
    static void tempoPanelTap(DjActivity a, int deck, View v) { a.engine.bumpTempo(deck, -0.001f); }
    static void onBpmCornerTap(DjActivity a, int deck, View v) { onSyncDeck(a, deck, 1 - deck); }

    static void onTempoPanelChanged(DjActivity a, int deck, double amount) {
        a.engine.bumpTempo(deck, (float) amount);
        updateBpmLabels(a);
    }

    static void onShowTempoCard(DjActivity a, ArrayList rows, Runnable[] cb) {
        Modal m = Modal.make(a, "Tempo", a.engine.match(0, 1) == null ? null : a.engine.match(0, 1).name);
        m.button("SYNC B → A", 0, () -> onSyncDeck(a, 1, 0));
        m.button("MEET AT AVERAGE", 0, () -> a.engine.meetAtAverage(a.focus));
        m.button("BACK TO ORIGINAL", 0, a.engine::backToOriginal);
        m.button("MATCH KEY", 0, () -> a.engine.autoMatchKey(a.focus));
        m.dialog.setOnDismissListener(new DismissDispatcher(a, cb, 1));
        m.show();
    }

    static void showTempoFullDone(DjActivity a, ArrayList rows, Runnable[] cb) { onShowTempoCard(a, rows, cb); }

    static void onTempoCard(DjActivity a, Runnable[] cb, DialogInterface d) {
        if (cb != null) for (Runnable r : cb) if (r != null) a.main.removeCallbacks(r);
    }

    static void onTempoFullShown(Dialog d) { Immersive.show(d); }
    static void onTempoFullTap(Dialog d, View v) { d.dismiss(); }

    static void onSyncDeck(DjActivity a, int deck, int onto) {
        DjEngine e = a.engine;
        if (e.decks[deck].playing) {
            if (!e.beatSync(deck, onto)) { App.toast(a, "No beat ratio fits these two tracks"); return; }
        } else e.startSynced(deck, onto);
        e.decks[deck].synced = true;
        e.setFollow(deck, onto);
    }

    static void onAveragePanelTap(DjActivity a, View v) { App.toast(a, String.format(Locale.US, "Average %.1f BPM", a.engine.averageBpm())); }
    static void averagePanelTap(DjActivity a, View v) { a.engine.meetAtAverage(a.focus); }

    static void applyAutoTempo2(DjActivity a, int pct) {
        Prefs.putInt(a, "dj.autoTempo", pct);
        autoBpmToggled(a);
    }

    static int getAutoTempoPct(DjActivity a) { return Prefs.getInt(a, "dj.autoTempo", 0); }
    static String tempoPctText(int pct) { return String.format(Locale.US, "%+d %%", pct); }

    // ---- crossfader and auto mix ---------------------------------------------------------------

    static void crossfadeByHand(DjActivity a, double v, boolean committed) {
        if (a.xfAnim != null && a.xfRunning) { a.xfAnim.cancel(); a.xfRunning = false; }
        a.engine.setXfPos((float) v);
        int side = v < 0.5 ? 0 : 1;
        if (committed && side != a.live && Math.abs(v - 0.5) > 0.45) onAudioDeckSwap(a, side);
    }

    static void onXfSideTap(DjActivity a, int side, View v) {
        if (a.xfAnim != null) a.xfAnim.cancel();
        a.xfAnim = ValueAnimator.ofFloat(a.engine.xfPos, side == 0 ? 0f : 1f);
        a.xfAnim.setDuration(600);
        a.xfAnim.addUpdateListener(new DjAnimatorListener(a, 1));
        a.xfAnim.start();
        onAudioDeckSwap(a, side);
    }

    static boolean invokeXfSideBtn(DjActivity a, View v) { onXfSideTap(a, 1 - a.live, v); return true; }

    static void animateXfOnlyTick(DjActivity a, ValueAnimator va) {
        a.engine.setXfPos((Float) va.getAnimatedValue());
        a.crossfader.set(a.engine.xfPos);
    }

    static void onGlideXfTo(DjActivity a, ValueAnimator va) { animateXfOnlyTick(a, va); }

    static void onStartAutoXf(DjActivity a, boolean drag, int from, int to, ValueAnimator va) {
        float f = va.getAnimatedFraction();
        a.engine.setXfPos(to == 1 ? f : 1f - f);
        a.crossfader.set(a.engine.xfPos);
        if (drag && a.engine.decks[from].playing) a.engine.setTempo(from, a.engine.decks[to].rate);
    }

    static void onBeginXf(DjActivity a, ValueAnimator va, int to) {
        a.xfRunning = true;
        a.crossfader.setAutoMix(true);
    }

    static void onEndXf(DjActivity a, ValueAnimator va, int to) {
        a.xfRunning = false;
        int from = 1 - to;
        a.engine.pause(from);
        onAudioDeckSwap(a, to);
        if (a.autoMixOn && a.playList != null && a.playIndex + 1 < a.playList.size()) a.main.post(new DjIndexRunnable(a, a.playIndex + 1, 3));
        updateCrossfader(a);
    }

    /** Starts the auto crossfade from deck from to deck to over the chosen time. */
    static void startCross(DjActivity a, int from, int to) {
        if (a.xfAnim != null) a.xfAnim.cancel();
        a.xfAnim = ValueAnimator.ofFloat(0f, 1f);
        a.xfAnim.setDuration(xfTimeValue(a) * 1000L);
        a.xfAnim.addUpdateListener(new DjActivityAnimationListener(from, to, a, false));
        a.main.post(new AnimatorStepTask(a, a.xfAnim, to, 0));
        a.xfAnim.addListener(new android.animation.AnimatorListenerAdapter() {
            boolean cancelled;
            @Override public void onAnimationCancel(android.animation.Animator an) { cancelled = true; a.xfRunning = false; }
            @Override public void onAnimationEnd(android.animation.Animator an) { if (!cancelled) a.main.post(new AnimatorStepTask(a, a.xfAnim, to, 1)); }
        });
        a.xfAnim.start();
    }

    static void onWaitAudioThenCross(DjActivity a, int from, int to, int level, double rate, long time, int count) {
        if (a.isFinishing()) return;
        if (a.engine.audioFlowing(to, time) || count <= 0) { startCross(a, from, to); return; }
        a.main.postDelayed(new DjActivityTask(a, from, to, time, rate, level, count - 1), 100);
    }

    static void waitAudioThenCross2(DjActivity a, int from, int to, int level, double rate, long time, int count) {
        onWaitAudioThenCross(a, from, to, level, rate, time, count);
    }

    static void autoLoadThenCrossStep(DjActivity a, int from, int to) {
        DjEngine e = a.engine;
        if (e.decks[to].track == null) { App.toast(a, "Load a song on deck " + (to == 0 ? "A" : "B") + " to mix into"); a.autoMixOn = false; return; }
        if (e.decks[to].loading) { a.main.postDelayed(new DjActionTask(a, from, to, 2), 200); return; }
        if (!e.decks[to].playing) {
            e.seek(to, e.mixPoint(to, xfTimeValue(a)));
            if (e.decks[from].playing) e.startSynced(to, from); else e.play(to);
        }
        new DjActivityTask(a, from, to, e.audioFrames(to), 1.0, 0, 50).run();
    }

    static void onAudioDeckSwap(DjActivity a, int deck) {
        if (a.live == deck) return;
        a.live = deck;
        state(a.session.roomId).live = deck;
        addToSession(a, deck);
    }

    private static void addToSession(DjActivity a, int deck) {
        Track t = a.engine.decks[deck].track;
        if (t == null || a.djSession == null) return;
        DjSessions.Song s = new DjSessions.Song();
        s.title = t.title == null ? "" : t.title;
        s.artist = t.artist == null ? "" : t.artist;
        s.kind = t.isYouTube() ? "youtube" : "file";
        String url = t.url == null ? "" : t.url;
        s.link = t.isYouTube() ? "https://www.youtube.com/watch?v=" + url : url;
        s.audio = t.isYouTube() ? "" : url;
        String path = Uri.parse(url).getPath();
        s.local = url.startsWith("file:") && path != null ? new File(path).getName() : "";
        s.at = System.currentTimeMillis();
        DjSessions.add(a, a.djSession, s);
    }

    static void applyXf(DjActivity a, int v) { a.engine.setXfPos(v / 100f); updateCrossfader(a); }
    static void applyXfTime(DjActivity a, int sec) { Prefs.putInt(a, "dj.xfTime", sec); }
    static int xfTimeValue(DjActivity a) { return Prefs.getInt(a, "dj.xfTime", 8); }
    static int chooseXfTime2(DjActivity a) { return xfTimeValue(a); }
    static int xfTimeChoice(DjActivity a) { return 8; }
    static void chooseXfTimeResult(DjActivity a, Boolean on) { Prefs.putBool(a, "dj.autoDrop", on); }
    static void onXfTimeBoolean(DjActivity a, Boolean on) { Prefs.putBool(a, "dj.keepVoice", on); }
    static void onChooseXfTime(DjActivity a, Boolean on) { Prefs.putBool(a, "dj.bpmHome", on); autoBpmToggled(a); }
    static void lambdaChooseXfTime(DjActivity a, Boolean on) { Prefs.putBool(a, "dj.autoCues", on); }

    static void onXfTimeTap(DjActivity a, View v) {
        int[] choices = {2, 4, 8, 12, 16, 24, 32};
        List<Modal.Choice> ch = new ArrayList<>();
        for (int s : choices) ch.add(new Modal.Choice(String.valueOf(s), s + " s", null));
        a.padChoose("Crossfade time", null, ch, String.valueOf(xfTimeValue(a)), id -> applyXfTime(a, Integer.parseInt(id)));
    }

    static void forwardChooseXfTime(DjActivity a, View v) { onXfTimeTap(a, v); }

    // ---- mixer: EQ page, master settings, FX ---------------------------------------------------

    static void eqPageValue(DjActivity a, int band, double db, boolean committed) {
        a.engine.masterFx.gains[band] = db;
        a.engine.setMasterFx(a.engine.masterFx);
    }

    static void invokeEqPage(DjActivity a, TextView label, double v, boolean committed) {
        a.engine.masterFx.preamp = v;
        a.engine.setMasterFx(a.engine.masterFx);
        if (label != null) label.setText(String.format(Locale.US, "%+.1f dB", v));
    }

    static void onEqPageTap(DjActivity a, View v) {
        List<Modal.Choice> ch = new ArrayList<>();
        for (String name : EqSettings.PRESETS.keySet()) ch.add(new Modal.Choice(name, name, null));
        a.padChoose("Master EQ", null, ch, a.engine.masterEq, a.engine::setMasterEq);
    }

    static void eqPageClick(DjActivity a, View v) { onEqPageTap(a, v); }
    static void onOtherEqToggle(DjActivity a, boolean on) { a.engine.masterFx.limit = on; a.engine.setMasterFx(a.engine.masterFx); }
    static void onOtherEqChanged(DjActivity a, int ix) { a.engine.setMasterEq(otherEqName(ix)); }
    static void applyIntChoice(DjActivity a, int v) { a.engine.masterFx.bass = v; a.engine.setMasterFx(a.engine.masterFx); }
    static void onOtherEq(DjActivity a, int v) { a.engine.masterFx.treble = v; a.engine.setMasterFx(a.engine.masterFx); }
    static void applyIntOption(DjActivity a, int v) { a.engine.masterFx.preamp = v; a.engine.setMasterFx(a.engine.masterFx); }
    static void onOtherEqTap(DjActivity a, int v) { a.engine.setMaster(v / 100f); }

    static String otherEqName(int ix) {
        List<String> names = new ArrayList<>(EqSettings.PRESETS.keySet());
        return names.get(Math.max(0, Math.min(names.size() - 1, ix)));
    }

    static String levelLabel(int v) { return String.format(Locale.US, "%+d dB", v); }
    static String getOtherEqLabel(int v) { return levelLabel(v); }
    static String otherEqLabel(int v) { return otherEqName(v); }
    static String countLabel(int v) { return v + " %"; }

    static void onMasterSettingsClick(DjActivity a, View v) { a.engine.setMaster(Math.min(1.5f, a.engine.master + 0.05f)); }
    static void onMasterSettingsTap(DjActivity a, View v) { a.engine.setMaster(Math.max(0f, a.engine.master - 0.05f)); }
    static void onMasterSettingsPick(DjActivity a, View v) { onEqPageTap(a, v); }
    static void onMasterSettingsClick2(DjActivity a, View v) { a.engine.setQuickCutMode(!a.engine.quickCutMode); }
    static void onMasterSettingsTap2(DjActivity a, View v) { a.engine.quickCutToggle(); }

    static void onMasterSettingsReset(DjActivity a, View v) {
        a.engine.masterFx = new EqSettings();
        a.engine.setMasterFx(a.engine.masterFx);
        a.engine.setMasterEq("Flat");
        a.engine.setMaster(1f);
    }

    static void onMasterSettingsTap3(DjActivity a, View v) { onRecFormatCard(a); }

    static void onRecFormatCard(DjActivity a) {
        List<Modal.Choice> ch = new ArrayList<>();
        ch.add(new Modal.Choice(DjRecorder.WAV, "WAV", "PCM 16-bit stereo"));
        ch.add(new Modal.Choice(DjRecorder.AAC, "AAC", "smaller .m4a file"));
        a.padChoose("Recording format", null, ch, Prefs.get(a, "dj.recFormat", DjRecorder.WAV), new DjCallbacks(a, 0));
    }

    static void mixerKeyTap(DjActivity a, int i, View v) { a.engine.togglePhones(i); }
    static boolean mixerKeyLongTap(DjActivity a, int i, View v) { a.engine.setBand(i, 0f, 0f, 0f); return true; }

    static boolean forwardMixerKey(DjActivity a, float[] levels, boolean[] flags, MultiArgTask h, int slot, View v, MotionEvent e) {
        int act = e.getActionMasked();
        int deck = slot / 3;
        if (act == MotionEvent.ACTION_DOWN) {
            flags[slot] = true;
            a.engine.setBand(deck, slot % 3 == 0 ? -1f : levels[deck * 3], slot % 3 == 1 ? -1f : levels[deck * 3 + 1], slot % 3 == 2 ? -1f : levels[deck * 3 + 2]);
        } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            flags[slot] = false;
            a.engine.setBand(deck, levels[deck * 3], levels[deck * 3 + 1], levels[deck * 3 + 2]);
            if (h != null) h.run();
        }
        return true;
    }

    // ---- cues ----------------------------------------------------------------------------------

    static void onHotCueTap(DjActivity a, int deck, int slot) {
        if (a.engine.decks[deck].hot[slot] < 0) a.engine.setHotOnBeat(deck, slot);
        else a.engine.jumpHot(deck, slot);
        Track t = a.engine.decks[deck].track;
        if (t != null) cueOnDiskTapped(a, t.id, t, a.decks[deck]);
    }

    static void onTrackHeadTap(DjActivity a, int deck, double seconds, boolean release) {
        a.heads[deck].lane.pos = seconds;
        if (release) a.engine.seek(deck, seconds);
    }

    private static String cueKey(Track t) { return "dj.cues." + Math.abs((t.url == null ? t.title : t.url).hashCode()); }

    static void onCuesOnDisk(DjActivity a, int trackId, Track t, Deck d, int gen) {
        if (gen != d.gen || a.engine.decks[d.i].track != t) return;
        String saved = Prefs.get(a, cueKey(t), "");
        if (saved.isEmpty()) return;
        String[] parts = saved.split(",");
        DjEngine.Deck e = a.engine.decks[d.i];
        for (int k = 0; k < DjEngine.HOTS && k < parts.length; k++) {
            try { e.hot[k] = Double.parseDouble(parts[k]); e.hotKind[k] = 0; } catch (NumberFormatException ignored) {}
        }
        refreshCues(a);
    }

    static void cueOnDiskTapped(DjActivity a, int id, Track t, Deck d) {
        StringBuilder sb = new StringBuilder();
        for (double h : a.engine.decks[d.i].hot) sb.append(sb.length() == 0 ? "" : ",").append(h);
        Prefs.put(a, cueKey(t), sb.toString());
    }

    static void showCuesOnDiskDeck(Deck d) {
        Track t = d.a.engine.decks[d.i].track;
        if (t != null) d.a.main.post(new MultiTaskRunnable(d.a, t.id, t, d, d.gen));
    }

    static void onCueOk(DjActivity a, int deck, Object reply) { refreshCues(a); }

    // ---- loading -------------------------------------------------------------------------------

    static void loadTrackOnDeck(DjActivity a, int deck, Track t, Deck d, Runnable[] then) {
        Head h = a.heads[deck];
        h.artKey = t == null ? "" : t.url;
        d.jog.setCover(null);
        if (t != null) {
            if (t.isYouTube()) a.pool.execute(new HeadTextRunnable(h, "https://i.ytimg.com/vi/" + t.url + "/hqdefault.jpg", h.artKey, 1));
            else if (t.url.startsWith("file:") || t.url.startsWith("content:")) a.pool.execute(new HeadTextRunnable(h, t.url, h.artKey, 0));
            else if (t.image != null && !t.image.isEmpty()) a.pool.execute(new HeadTextRunnable(h, t.image, h.artKey, 1));
        }
        if (then != null) for (Runnable r : then) if (r != null) a.main.postDelayed(r, 300);
    }

    static void loadDownloadToDeck2(int deck, File f, String title, DjActivity a) {
        List<Modal.Choice> ch = new ArrayList<>();
        ch.add(new Modal.Choice("0", "DECK A", null));
        ch.add(new Modal.Choice("1", "DECK B", null));
        a.padChoose("Load on which deck?", title, ch, String.valueOf(1 - a.live), new MultiCallback(a, title, f, 0));
    }

    static void runLoadDownloadToDeck(int deck, File f, String title, DjActivity a) {
        a.startLoad(deck, a.fileTrack(Uri.fromFile(f).toString(), title), Uri.fromFile(f).toString());
        a.showMixer();
    }

    static void loadDownloadToDeckStep(int deck, File f, String title, DjActivity a) { runLoadDownloadToDeck(deck, f, title, a); }
    static void loadDownloadToDeckFrom(int deck, File f, String title, DjActivity a) { runLoadDownloadToDeck(deck, f, title, a); }

    static void loadDownloadFor(DjActivity a, String title, File f, String choice) {
        a.loadDownloadToDeck(f, title, "1".equals(choice) ? 1 : 0);
    }

    static void confirmLoadDeckAction(Runnable toA, Runnable toB, String choice) {
        Runnable r = "1".equals(choice) ? toB : toA;
        if (r != null) r.run();
    }

    static void onDeckLoaded(DjActivity a, int deck, int gen) {
        if (gen != a.decks[deck].gen) return;
        if (a.engine.decks[deck].loading) { a.main.postDelayed(new DjActionTask(a, deck, gen, 0), 200); return; }
        showCuesOnDiskDeck(a.decks[deck]);
        refreshDeckViews(a);
    }

    static void onSongPicked(DjActivity a, int deck, String key) {
        try { a.songPicked(Integer.parseInt(key), null, deck); } catch (NumberFormatException e) { a.loadUrlToDeck(key, deck, null); }
    }

    static void onUploadAssignDeck(DjActivity a, int deck, Object reply) {
        JSONObject o = reply instanceof JSONObject ? (JSONObject) reply : null;
        int id = o == null ? 0 : o.optInt("id", 0);
        if (id != 0) a.songPicked(id, null, deck);
        else refreshRoomState(a);
    }

    static void onPickedUri(DjActivity a, Uri uri) {
        if (uri == null) return;
        a.startLoad(1 - a.live, a.fileTrack(uri.toString(), null), uri.toString());
    }

    static void onUriPicked(DjActivity a, Uri uri) { onPickedUri(a, uri); }

    static void onQueueLinks(DjActivity a, int count) {
        App.toast(a, "Queued " + count + " songs");
        refreshQueue(a);
    }

    /** Auto mix out of the phone's own songs: they become the play list the decks mix through. */
    static void fillFromLibraryFor(DjActivity a, boolean all) {
        a.pool.execute(() -> {
            List<MusicLibrary.Song> songs = new ArrayList<>(MusicLibrary.songs(a, false));
            java.util.Collections.shuffle(songs);
            ArrayList<DjSessions.Song> list = new ArrayList<>();
            for (MusicLibrary.Song s : songs) {
                if (!all && list.size() >= 20) break;
                DjSessions.Song x = new DjSessions.Song();
                x.title = s.title == null ? "" : s.title;
                x.artist = s.artist == null ? "" : s.artist;
                x.audio = String.valueOf(s.uri);
                list.add(x);
            }
            a.main.post(() -> {
                if (!list.isEmpty()) { applySongs(a, list); a.autoMixOn = true; onPlaySessionIndex(a, 0); }
                new DjIndexRunnable(a, list.size(), 5).run();
            });
        });
    }

    static void onFillFromLibraryPick(DjActivity a, int deck, int which) { fillFromLibraryFor(a, which != 0); }
    static void invokeFillFromLibrary(DjActivity a, int deck, int which) { fillFromLibraryFor(a, which != 0); }
    static void onFillFromLibraryDone(DjActivity a, int added) { App.toast(a, added == 0 ? "No songs found on this phone" : "Auto mix through " + added + " songs"); }
    static void handleDeckIndex(DjActivity a, int deck) { a.focus = deck; }

    // ---- sessions ------------------------------------------------------------------------------

    static void onLoadSessionSong(DjActivity a, int deck, DjSessions.Song song, int prefetched) {
        if (prefetched != 0) {
            File f = new File(AudioDownloads.dir(a), song.local);
            a.loadDownloadToDeck(f, song.title, deck);
        } else new DjSongAction(a, song, deck).run();
    }

    static void loadSessionSong2(DjActivity a, int deck, DjSessions.Song song) {
        String src = !song.audio.isEmpty() && !"youtube".equals(song.kind) ? song.audio : song.link;
        a.loadUrlToDeck(src, deck, song.title);
    }

    static void onUploadLocalQid(DjActivity a, int deck, DjSessions.Song song) {
        File f = new File(AudioDownloads.dir(a), song.local);
        if (f.exists()) a.library.uploadToRoom(f, song.title, new DjActivityCallbacks(a, deck, 10));
        else loadSessionSong2(a, deck, song);
    }

    static void onPlaySessionIndex(DjActivity a, int index) {
        if (a.playList == null || index >= a.playList.size()) { a.autoMixOn = false; return; }
        a.playIndex = index;
        int to = a.engine.decks[a.live].track == null ? a.live : 1 - a.live;
        a.loadSessionSong(a.playList.get(index), to);
        if (to == a.live) a.main.postDelayed(() -> { if (a.engine.decks[to].track != null) a.engine.play(to); }, 500);
        else a.main.postDelayed(new DjActionTask(a, a.live, to, 2), 500);
    }

    static void onPlaySessionList(DjActivity a, ArrayList songs) { applySongs(a, songs); onPlaySessionIndex(a, 0); }

    @SuppressWarnings("unchecked")
    static void applySongs(DjActivity a, List songs) { a.playList = new ArrayList<>((List<DjSessions.Song>) songs); a.playIndex = -1; }

    static void onChooseSession(DjActivity a, List items, boolean flag, String choice) {
        DjSessions.Session s = DjSessions.find(a, choice);
        if (s != null) { if (flag) a.playSession(s); else { a.showLibrary(); a.library.openTab(3); } }
    }

    static void onSessionPicked(DjActivity a, DjSessions.Session s, String choice) {
        if ("play".equals(choice)) a.playSession(s);
        else { a.showLibrary(); a.library.openTab(3); }
    }

    static void onSessionCardTap(DjActivity a, String id, View v) {
        DjSessions.Session s = DjSessions.find(a, id);
        if (s != null) onSessionPicked(a, s, "open");
    }

    static boolean onSessionLongTap(DjActivity a, View v) { onShowSessionCard(a, v); return true; }
    static void onShowSessionDetail(DjActivity a, String id, String title, View v) { onSessionCardTap(a, id, v); }
    static void invokeResumeHandoff(DjActivity a, int index) { onPlaySessionIndex(a, index); }

    static void onWaitReadyDone(DjActivity a, int deck, int gen, Runnable then) {
        if (gen != a.decks[deck].gen) return;
        if (a.engine.decks[deck].loading) a.main.postDelayed(new DeferredTask(a, deck, gen, then, 99), 150);
        else if (then != null) then.run();
    }

    // ---- sampler (activity level) --------------------------------------------------------------

    static void onAssignDirectDone(DjActivity a, int deck, int pad) { onAssignPad(a, deck, pad); }

    static void onAssignPad(DjActivity a, int deck, int pad) {
        SamplerSync.forgetPack(DjSampler.pack(deck));
        refreshSamplerBank(a);
        DjSampler.trigger(a, deck, pad, false, 0);
    }

    static void onPresetPadTap(DjActivity a, String id, View v) {
        String[] ids = DjSampler.packIds();
        for (int k = 0; k < ids.length; k++) if (ids[k].equals(id)) DjSampler.setPack(a, a.focus, k);
        refreshSamplerBank(a);
    }

    static void onPadsKeyTap(DjActivity a, int deck, View v) {
        a.focus = deck;
        Deck.runSamplePadGrid(a.decks[deck], v);
    }

    static boolean onSamplerLongTap(DjActivity a, View v) { onSamplerSettings(a, v); return true; }

    static void onPadsDismiss(DjActivity a, Runnable[] x, Runnable[] y, DialogInterface d) {
        for (Runnable[] rs : new Runnable[][]{x, y}) if (rs != null) for (Runnable r : rs) if (r != null) a.main.removeCallbacks(r);
    }

    static void onSamplerSettings(DjActivity a, View v) {
        List<Modal.Choice> ch = new ArrayList<>();
        for (int k = 0; k < SamplerSync.FOLLOW_NAMES.length; k++) ch.add(new Modal.Choice(String.valueOf(k), SamplerSync.FOLLOW_NAMES[k], null));
        a.padChoose("Pads follow", SamplerSync.status(a), ch, String.valueOf(SamplerSync.follow(a)), new DjCallbacks(a, 1));
    }

    static void onSamplerSettingsTap(DjActivity a, View v) {
        List<Modal.Choice> ch = new ArrayList<>();
        for (int k = 0; k < SamplerSync.QUANT_NAMES.length; k++) ch.add(new Modal.Choice(String.valueOf(k), SamplerSync.QUANT_NAMES[k], null));
        a.padChoose("Quantise loops", null, ch, String.valueOf(SamplerSync.quantIndex(a, true)), new DjPickedCallback(a, true, 0));
    }

    static void samplerSettingsTap(DjActivity a, View v) {
        EditText in = a.ui.input("BPM", String.valueOf(SamplerSync.freeBpm(a)));
        new android.app.AlertDialog.Builder(a).setTitle("Own tempo").setView(in)
                .setPositiveButton("OK", (d, w) -> samplerBpmConfirm(a, in, d, w)).setNegativeButton("Cancel", null).show();
    }

    static void onSamplerSettingsClick(DjActivity a, View v) { onSamplerSettings(a, v); }

    static void chooseSamplerFollowFor(DjActivity a, String key) { SamplerSync.setFollow(a, Integer.parseInt(key)); }

    static void onQuantChosen(String key, DjActivity a, boolean loop) {
        Prefs.putInt(a, loop ? "dj.smplQuantLoop" : "dj.smplQuantShot", Integer.parseInt(key));
    }

    static void onPickedFlag(String key, DjActivity a, boolean flag) { Prefs.putBool(a, "dj.smplStretch", "1".equals(key) || flag); }

    static void samplerBpmConfirm(DjActivity a, EditText in, DialogInterface d, int which) {
        try { SamplerSync.setFreeBpm(a, Integer.parseInt(in.getText().toString().trim())); }
        catch (NumberFormatException e) { App.toast(a, "Type a tempo between 60 and 200"); }
    }

    static void onPadFile(DjActivity a, Uri uri) {
        if (uri == null || a.padTarget < 0) return;
        Deck d = a.decks[a.focus];
        int pad = a.padTarget;
        DjSampler.CustomPack pack = DjSampler.customAt(DjSampler.pack(d.i));
        if (pack == null) { App.toast(a, "Pick a custom pack for this deck first"); return; }
        a.pool.execute(() -> {
            try {
                DjSampler.copyAudioIntoPack(a, pack, pad, uri, uri.getLastPathSegment());
                a.main.post(new DjActionTask(a, d.i, pad, 4));
            } catch (Exception e) { a.main.post(() -> App.toast(a, "Couldn't use this file: " + e.getMessage())); }
        });
    }

    static void onNewPadFile(DjActivity a, Uri uri) {
        if (uri == null) return;
        Deck d = a.decks[a.focus];
        DjSampler.CustomPack pack = DjSampler.customAt(DjSampler.pack(d.i));
        if (pack == null) { App.toast(a, "Pick a custom pack for this deck first"); return; }
        new DeckUriConsumer(d, pack, Math.max(0, a.padTarget)).accept(uri);
    }

    static void onSampleOk(DjActivity a, int deck, Object reply) { refreshSamplerBank(a); }

    static void onHSliderChanged(SeekBar bar, int step, int max, IntSet set, View v) {
        bar.setProgress(Math.max(0, Math.min(max, bar.getProgress() + step)));
        set.set(bar.getProgress());
    }

    static void onPadSwitchKey(DjViews.Switch sw, TextView label, Consumer set, View v) {
        sw.set(!sw.on);
        if (label != null) label.setText(sw.on ? "ON" : "OFF");
        set.accept(sw.on);
    }

    static void onPadHelpChoice(Modal m, Modal.Picked picked, Modal.Choice c, View v) {
        m.dismiss();
        picked.got(c.id);
    }

    // ---- settings cards ------------------------------------------------------------------------

    /** Runs step now and then again and again, faster each time, until it returns false or the view drops the repeater. */
    static void holdToRepeatTouch(BooleanSupplier step, View v, Runnable[] state) {
        long[] delay = {400};
        state[0] = new Runnable() {
            @Override public void run() {
                if (!step.getAsBoolean()) return;
                delay[0] = Math.max(60, delay[0] * 3 / 4);
                v.postDelayed(this, delay[0]);
            }
        };
        state[0].run();
    }

    static void onGuardedClick(BooleanSupplier step, View v) { step.getAsBoolean(); }

    static boolean forwardHoldBtn(DjActivity a, Runnable[] handlers, Runnable onPress, View v, MotionEvent e) {
        int act = e.getActionMasked();
        if (act == MotionEvent.ACTION_DOWN) {
            holdToRepeatTouch(() -> { onPress.run(); return true; }, v, handlers);
        } else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) {
            if (handlers[0] != null) v.removeCallbacks(handlers[0]);
        }
        return true;
    }

    static void switchRowClick(DjViews.Switch sw, BoolSet set, View v) { sw.set(!sw.on); set.set(sw.on); }
    static void numberRowClick(DjViews.Switch sw, BoolSet set, View v) { switchRowClick(sw, set, v); }
    static void settingsToggleTap(Runnable after, DjViews.Switch sw, View v) { sw.set(!sw.on); if (after != null) after.run(); }

    static void onLedToggle(DjActivity a, boolean[] flags, TextView label, int i, BoolSet set, View v) {
        flags[i] ^= true;
        if (label != null) label.setBackground(a.flat(flags[i], a.col("deckA", 0xFF35E0FF), 10));
        set.set(flags[i]);
    }

    static void cardHeadStatic(TextView t, String text, View v) { t.setText(text); }
    static void onCardHeadHelp(TextView help, View v) { help.setVisibility(help.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE); }
    static void onSettingsBaseTap(TextView t, View v) { onCardHeadHelp(t, v); }
    static void onCardHeadClick(Modal m, View v) { m.dismiss(); }

    /** The general DJ settings card: switches for the prefs DjEngine reads. */
    static void onGeneralSettings(DjActivity a, View v) {
        Modal m = Modal.make(a, "DJ settings", null);
        String[][] rows = {{"dj.autoCues", "Auto hot cues"}, {"dj.autoDrop", "Mix on the drop"}, {"dj.bpmHome", "Drift back to home tempo"},
                {"dj.keepVoice", "Keep the voice on tempo changes"}, {"dj.keylock", "Key lock on every deck"}};
        boolean[] defs = {true, true, true, true, false};
        for (int k = 0; k < rows.length; k++) {
            String pref = rows[k][0];
            DjViews.Switch sw = new DjViews.Switch(a, Prefs.getBool(a, pref, defs[k]), true, a.col("deckA", 0xFF35E0FF));
            LinearLayout row = Modal.row(a.ui, 0, rows[k][1], null, sw, null);
            row.setOnClickListener(new SwitchClickListener(sw, (BoolSet) on -> { Prefs.putBool(a, pref, on); autoBpmToggled(a); }, 0));
            m.body.addView(row);
        }
        m.button("CROSSFADE TIME", 0, () -> onXfTimeTap(a, v));
        m.button("RECORDING FORMAT", 0, () -> onRecFormatCard(a));
        m.button("SKINS", 0, () -> chooseSkinTap(a, m, v));
        m.button("BACK UP", 0, () -> a.backupExport.launch("syncwave-dj-backup.zip"));
        m.button("RESTORE", 0, () -> a.backupImport.launch(new String[]{"application/zip", "application/octet-stream"}));
        m.show();
    }

    static void onGeneralSettingsClick2(DjActivity a, View v) { onGeneralSettings(a, v); }
    static void onGeneralSettingsToggle(DjActivity a, View v) { Prefs.putBool(a, "dj.autoCues", !Prefs.getBool(a, "dj.autoCues", true)); }
    static void onGeneralSettingsTapSix(DjActivity a, View v) { Prefs.putBool(a, "dj.autoDrop", !Prefs.getBool(a, "dj.autoDrop", true)); }
    static void onGeneralSettingsTapSeven(DjActivity a, View v) { Prefs.putBool(a, "dj.keepVoice", !Prefs.getBool(a, "dj.keepVoice", true)); }
    static void onGeneralSettingsTapFive(DjActivity a, View v) { Prefs.putBool(a, "dj.keylock", !Prefs.getBool(a, "dj.keylock", false)); }
    static void onGeneralSettingsTap(DjActivity a, View v) { onChooseXfTime(a, !Prefs.getBool(a, "dj.bpmHome", true)); }
    static void onGeneralSettingsClick(DjActivity a, View v) { onXfTimeTap(a, v); }
    static void onGeneralSettingsTapEight(DjActivity a, View v) { onRecFormatCard(a); }

    static void onDeckSettingsTapTwo(DjActivity a, View v) { for (Deck d : a.decks) { d.jog.vinyl = !d.jog.vinyl; d.jog.invalidate(); } }
    static void deckSettingsTap(DjActivity a, View v) { for (Deck d : a.decks) d.jog.locked = !d.jog.locked; }
    static void onDeckSettingsClick(DjActivity a, View v) { a.engine.decks[a.focus].keyShift++; }
    static void onDeckSettingsTap(DjActivity a, View v) { a.engine.decks[a.focus].keyShift--; }
    static void onDeckSettingsDoneTap(DjActivity a, View v) { refreshDeckViews(a); }
    static void invokeRebuildSettings(DjActivity a, int i, View v) { onGeneralSettings(a, v); }

    static void onGeneralDialogChoice(DjActivity a, DialogInterface d, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        for (String k : new String[]{"dj.autoCues", "dj.autoDrop", "dj.bpmHome", "dj.keepVoice", "dj.keylock"})
            a.getSharedPreferences("syncwave", MODE_PRIVATE).edit().remove(k).apply();
        autoBpmToggled(a);
    }

    static void chooseSilenceThrStep(DjActivity a, int step) { a.getSharedPreferences("syncwave", MODE_PRIVATE).edit().putFloat("dj.silenceThr", step / 100f).apply(); }
    static String silenceThrLabel(int step) { return step + " %"; }
    static int readIntSetting(DjActivity a) { return Math.round(Prefs.getFloat(a, "dj.silenceThr", 0.04f) * 100); }
    static void onChooseYtSkip(DjActivity a, int s) { Prefs.putInt(a, "dj.ytSkip", s); }
    static int getYtSkip(DjActivity a) { return Prefs.getInt(a, "dj.ytSkip", 0); }
    static String chooseYtSkipLabel(int s) { return s <= 0 ? "Off" : "Skip " + s + " s"; }
    static void setClipFor(DjActivity a, int s) { Prefs.putInt(a, "dj.clip", s); }
    static String formatClipLabel(int s) { return s <= 0 ? "Whole song" : Track.fmt(s); }
    static String lengthLabel(int s) { return formatClipLabel(s); }
    static void onRecFormatChosen(DjActivity a, String key) { Prefs.put(a, "dj.recFormat", key); }

    // ---- skins, backup, import -----------------------------------------------------------------

    static void onMoreSkinsCard(DjActivity a, Modal m, View v) {
        m.dismiss();
        StoreActivity.open(a, StoreActivity.SKINS, -1);
    }

    static void chooseSkinTap(DjActivity a, Modal m, View v) {
        if (m != null) m.dismiss();
        Modal chooser = Modal.list(a, "DJ skins", DjSkin.name(a, DjSkin.currentId(a)));
        ExecutorService cards = Executors.newSingleThreadExecutor();
        for (DjSkin.Pack p : DjSkin.packs(a)) {
            if (Access.skinHidden(a, p.id + ".swskin")) continue;
            boolean locked = Access.skinLocked(a, p.id + ".swskin");
            ImageView card = new ImageView(a);
            card.setAdjustViewBounds(true);
            card.setOnClickListener(new ModalClickListener2(a, chooser, locked, p));
            card.setOnLongClickListener(x -> { invokeSkinCard(a, chooser, p, x); return true; });
            chooser.body.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.ui.px(120)));
            chooser.body.addView(a.ui.text(p.name + (locked ? "  🔒" : ""), 13, a.col("text", Color.WHITE), true));
            cards.execute(new MultiCallRunnable(a, p, card, 6));
        }
        chooser.button("MORE SKINS", 0, () -> onMoreSkinsCard(a, chooser, v));
        chooser.dialog.setOnDismissListener(new DismissListener2(cards, 1));
        chooser.show();
    }

    static void chooseSkinClick(Modal m, View v) { m.dismiss(); }

    static void onSkinCardPick(DjActivity a, Modal m, boolean locked, DjSkin.Pack p, View v) {
        if (locked) {
            m.dismiss();
            StoreActivity.open(a, StoreActivity.SKINS, -1);
            return;
        }
        m.dismiss();
        DjSkin.use(a, p.id);
        applyTheme(a);
    }

    static void invokeSkinCard(DjActivity a, Modal m, DjSkin.Pack p, View v) {
        if (!DjSkin.deletable(a, p.id)) return;
        List<Modal.Choice> ch = new ArrayList<>();
        ch.add(new Modal.Choice("delete", "DELETE", null).danger());
        a.padChoose("Delete " + p.name + "?", null, ch, null, new MultiCallback(a, p, m, 1));
    }

    static void onSkinCardTap(DjActivity a, DjSkin.Pack p, ImageView card) {
        Bitmap b = DjSkin.card(a, p.id);
        card.post(new ImageBitmapRunnable(card, b, 3));
    }

    static void confirmDeleteSkinAt(DjActivity a, DjSkin.Pack p, Modal m, String choice) {
        if (!"delete".equals(choice)) return;
        DjSkin.delete(a, p.id);
        chooseSkinTap(a, m, null);
    }

    static void onSkinDialogDismiss(ExecutorService pool, DialogInterface d) { pool.shutdownNow(); }
    static void setSkinBitmap(ImageView iv, Bitmap b) { if (b != null) iv.setImageBitmap(b); }

    static void runBackupAt(String uri, DjActivity a, boolean export) {
        String msg;
        try {
            int n = export ? DjBackup.export(a, Uri.parse(uri)) : DjBackup.restore(a, Uri.parse(uri));
            msg = export ? "Backed up " + n + " settings and packs" : "Restored " + n + " settings and packs";
        } catch (Exception e) {
            msg = (export ? "Backup failed: " : "Restore failed: ") + e.getMessage();
        }
        a.main.post(new DjActivityRunnable(a, 0, msg));
    }

    static void importWrappedFile(DjActivity a, boolean importMixer, Uri file) {
        String msg;
        try {
            if (importMixer) msg = "Restored " + DjBackup.restore(a, file) + " settings and packs";
            else msg = "Skin added: " + DjSkin.name(a, DjSkin.importFile(a, file));
        } catch (Exception e) {
            msg = "Import failed: " + e.getMessage();
        }
        a.main.post(new DjActivityRunnable(a, 1, msg));
    }

    // ---- per-deck controller -------------------------------------------------------------------

    /** One deck's controller: its keys, jog, tempo column and pads. */
    public static final class Deck {
        final DjActivity a;
        final int i;
        DjViews.Jog jog;
        DjControls.HBar tempo;
        TextView title, sub, bpm, play, cue, sync, keylock, phones;
        DjViews.Strip strip;
        FrameLayout host;
        int gen;
        int selectedPad = -1;
        PadRecorder recorder;

        Deck(DjActivity a, int i) { this.a = a; this.i = i; }

        Context ctx() { return a; }
        DjEngine eng() { return a.engine; }
        DjSampler.CustomPack pack() { return DjSampler.customAt(DjSampler.pack(i)); }

        // -- transport, jog, channel strip --

        static void onPrimaryClick(Deck d, View v) {
            DjEngine e = d.eng();
            if (e.decks[d.i].track == null) { d.a.library.openSongs(d.i); d.a.showLibrary(); return; }
            if (e.decks[d.i].playing) e.pause(d.i);
            else {
                e.play(d.i);
                if (e.decks[1 - d.i].track == null || !e.decks[1 - d.i].playing) onAudioDeckSwap(d.a, d.i);
                addToSession(d.a, d.i);
            }
            updateTransport(d.a);
        }

        static void onSecondaryClick(Deck d, View v) {
            DjEngine e = d.eng();
            if (e.decks[d.i].playing) e.cue(d.i); else e.setCue(d.i);
        }

        static void onDeckTapped(Deck d, View v) {
            DjEngine e = d.eng();
            if (e.decks[d.i].loopOn) e.exitLoop(d.i); else e.setBeatLoop(d.i, 4);
        }

        static void onDeckViewClick(Deck d, View v) { d.a.focus = d.i; }
        static void onSamplePadClick(Deck d, View v) { runSamplePadGrid(d, v); }

        static void runSamplePadGrid(Deck d, View v) {
            DjActivity a = d.a;
            a.focus = d.i;
            Modal m = Modal.make(a, "Pads · Deck " + (d.i == 0 ? "A" : "B"), DjSampler.packName(DjSampler.pack(d.i)));
            LinearLayout grid = a.ui.col();
            for (int r = 0; r < 2; r++) {
                LinearLayout row = a.ui.row();
                for (int c = 0; c < 4; c++) {
                    int pad = r * 4 + c;
                    TextView k = a.key(DjSampler.label(d.i, pad), d.jog.color, new DeckClickRouter(d, pad, 3));
                    k.setEnabled(DjSampler.enabled(d.i, pad));
                    k.setOnLongClickListener(new LongClickDispatcher2(d, pad, 3));
                    row.addView(k, new LinearLayout.LayoutParams(0, a.ui.px(64), 1));
                }
                grid.addView(row, Ui.fillW());
            }
            m.body.addView(grid);
            m.button("PACKS", 0, () -> openSamplePackClick(d, m, v));
            m.button("SETTINGS", 0, () -> onSamplerSettings(a, v));
            m.show();
        }

        static void runSamplePadGridTap(Deck d, View v) { runSamplePadGrid(d, v); }

        static void onYtCoverClick(Deck d, View v) {
            Track t = d.eng().decks[d.i].track;
            if (t == null || !t.isYouTube()) return;
            AudioDownloads.enqueueYoutube(d.a, t.title, t.artist, "https://www.youtube.com/watch?v=" + t.url, new DeckCallbacks(d, 0));
            App.toast(d.a, "Downloading the audio for full controls");
        }

        static void onDeckFaderChanged(Deck d, DjActivity a, int deck, double turns, boolean done) {
            a.engine.seek(deck, a.engine.position(deck) + turns * DjEngine.SEC_PER_TURN);
        }

        static void onDeckEqChanged(Deck d, DjActivity a, int deck, double rate, double turns, boolean done) {
            a.engine.scratch(deck, rate, turns, done);
        }

        static void runNewWithTempo(Deck d, DjActivity a, int deck, double v, boolean settled) {
            a.engine.decks[deck].manual = true;
            a.engine.setTempo(deck, (float) v);
        }

        static void onDeckGainChanged(Deck d, DjActivity a, int deck, double v, boolean committed) { a.engine.setGain(deck, (float) v); }
        static void onDeckSpeedChanged(Deck d, DjActivity a, int deck, double v, boolean committed) { runNewWithTempo(d, a, deck, v, committed); }

        static void onTempoBandPull(Deck d, float at, float dt) {
            DjEngine e = d.eng();
            e.seek(d.i, e.position(d.i) + at * dt * 0.1);
        }

        static void onAudioDownloadStart(Deck d, AudioDownloads.Item item) {
            if (!"done".equals(item.status) || item.path == null) { App.toast(d.a, item.error == null ? "Download failed" : item.error); return; }
            double pos = d.eng().position(d.i);
            boolean playing = d.eng().decks[d.i].playing;
            File f = new File(item.path);
            String url = Uri.fromFile(f).toString();
            d.a.startLoad(d.i, d.a.fileTrack(url, item.title), url);
            d.a.main.postDelayed(() -> { d.eng().seek(d.i, pos); if (playing) d.eng().play(d.i); }, 500);
        }

        static void onRateChanged(Deck d, String key) {
            try { d.eng().setTempo(d.i, Float.parseFloat(key)); } catch (NumberFormatException ignored) {}
        }

        static void onFaderChange(Deck d, double v, boolean c) { d.eng().setGain(d.i, (float) v); }

        static void onDeckKnobChange(Deck d, double v, boolean c) {
            EqSettings eq = d.eng().decks[d.i].eq;
            d.eng().setBand(d.i, (float) v, (float) eq.gains[4], (float) eq.gains[8]);
        }

        static void runNewWithEngine(Deck d, double v, boolean c) { d.eng().setVocal(d.i, (float) v); }
        static void invokeDeferredWith(Deck d, double v, boolean c) { if (c) d.eng().decks[d.i].keyShift = (int) Math.round(v); }
        static void onDeckTempoChanged(Deck d, double v, boolean c) { d.eng().setTempo(d.i, (float) v); }
        static void onDeckFilterChange(Deck d, double v, boolean c) { d.eng().setFilter(d.i, (float) v); }
        static void onDeckTempoChanged(DjActivity a, int deck, double v, boolean c) { a.engine.setTempo(deck, (float) v); }
        static void invokeDeferred(DjActivity a, int deck, double v, boolean c) { if (c) a.engine.setTempo(deck, (float) v); }
        static void onDeckVolumeChanged(DjActivity a, int deck, double v, boolean c) { a.engine.setGain(deck, (float) v); }

        static void onDeckControlClick(Deck d, DjActivity a, int pos, View v) { a.engine.jumpHot(d.i, pos); }
        static void onDeckSlotAction(Deck d, DjActivity a, int pos, View v) {
            DjEngine.Deck e = a.engine.decks[d.i];
            double beats = Math.pow(2, pos - 2);
            double bpm = a.engine.gridBpm(d.i) > 0 ? a.engine.gridBpm(d.i) : 120;
            // The key of the running loop's length ends it; any other key sets a new loop.
            if (e.loopOn && Math.abs((e.loopOut - e.loopIn) * bpm / 60.0 - beats) < 0.01) a.engine.exitLoop(d.i);
            else a.engine.setBeatLoop(d.i, beats);
        }
        static boolean onDeckDoubleTap(DjActivity a, View v) { a.engine.brake(a.focus); return true; }
        static void onActivityTap(DjActivity a, View v) { a.showMixer(); }
        static void onDeckActivityClick(Deck d, DjActivity a, View v) { a.library.openSongs(d.i); a.showLibrary(); }
        static boolean onDeckHold(Deck d, DjActivity a, View v) { a.engine.load(d.i, null, null); return true; }
        static boolean onDeckLongPress(Deck d, DjActivity a, int id, View v) { a.engine.clearHot(d.i, id); return true; }
        static void syncTempoFromEngine(Deck d) { if (d.tempo != null) d.tempo.set(d.eng().decks[d.i].rate); }
        static void buildTempoColumn(Deck d) { syncTempoFromEngine(d); }
        static void runInit(Deck d) { syncTempoFromEngine(d); }
        static void onDeckInit(Deck d) { syncTempoFromEngine(d); }

        static void onDeckLayoutChanged(Deck d, View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
            if (r - l != or - ol || b - t != ob - ot) d.jog.requestLayout();
        }

        // -- pads --

        static void onSamplePadSelected(Deck d, int pad, View v) { d.selectedPad = pad; }
        static void onPadSlotClick(Deck d, int pad, View v) { samplePadClick(d, pad, v); }
        static void onSamplePadLongPress(Deck d, int pad, View v) { runBuildPadCard(pad, v, d, null); }
        static void onSamplePadTap(Deck d, int pad, View v) { new DjActionTask(d.a, d.i, pad, 7).run(); }
        static void samplePadClick(Deck d, int pad, View v) { onSamplePadTap(d, pad, v); }
        static boolean onSamplePadLongPress2(Deck d, int pad, View v) { runBuildPadCard(pad, v, d, null); return true; }
        static void padGridClick(Deck d, IntConsumer pick, int pad, View v) { pick.accept(pad); }
        static boolean padGridLongClick(Deck d, IntConsumer pick, int pad, View v) { pick.accept(pad); return true; }

        static final double[] LOOP_BEATS = {0.25, 0.5, 1, 2, 4, 8, 16, 32};

        static void onLoopHoldFor(Deck d, int beats) { d.eng().setBeatLoop(d.i, beats, d.eng().position(d.i), true); }
        static void onLoopPad(Deck d, int pad) { d.eng().setBeatLoop(d.i, LOOP_BEATS[Math.max(0, Math.min(7, pad))]); }

        static boolean onLoopPadTouch(Deck d, View v, MotionEvent e) {
            int act = e.getActionMasked();
            if (act == MotionEvent.ACTION_DOWN) onLoopHoldFor(d, 1);
            else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL) d.eng().exitLoop(d.i);
            return true;
        }

        static boolean setLoopBarsItem(int[] bars, TextView label, MenuItem item) {
            bars[0] = item.getItemId();
            label.setText(bars[0] + (bars[0] == 1 ? " bar" : " bars"));
            return true;
        }

        static void runDropSongLoop(Deck d, int slot, String uri) {
            DjEngine e = d.eng();
            DjSampler.CustomPack pack = d.pack();
            if (pack == null) { App.toast(d.a, "Pick a custom pack for this deck first"); return; }
            double bpm = Math.max(60, e.bpm(d.i) > 0 ? e.bpm(d.i) : 120);
            double start = e.position(d.i), end = start + 4 * 60 / bpm;
            Map<String, String> headers = e.decks[d.i].handHeaders;
            d.a.pool.execute(() -> {
                DjSampler.PadSpec spec = null;
                try { spec = DjSampler.importLoop(d.a, pack, uri, headers, start, end, "Loop"); } catch (Exception ex) {
                    d.a.main.post(() -> App.toast(d.a, "Couldn't make a loop: " + ex.getMessage()));
                    return;
                }
                d.a.main.post(new MultiArgTask(spec, pack, slot, d, 6));
            });
        }

        static void dropSongLoopItemClick(Deck d, Modal[] m, int i, View v) {
            if (m[0] != null) m[0].dismiss();
            Track t = d.eng().decks[d.i].track;
            if (t != null) runDropSongLoop(d, i, d.eng().decks[d.i].audioLink);
        }

        static void dropSongLoopSecond(Deck d, Modal[] m, int i, View v) { if (m[0] != null) m[0].dismiss(); }

        static boolean dropSongLoopMenuItem(Deck d, List items, Modal[] m, int pos, MenuItem item) {
            dropSongLoopItemClick(d, m, item.getItemId(), null);
            return true;
        }

        static void onLoopDropConfirm(Deck d, int code, DialogInterface di, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) dropSongLoopItemClick(d, new Modal[1], code, null);
        }

        static void runLoopToPad(Deck d, DjSampler.PadSpec spec, DjSampler.CustomPack pack, int pad) {
            if (spec == null) { App.toast(d.a, "That part of the song is too short for a loop"); return; }
            DjSampler.addPadSound(d.a, DjSampler.indexOf(pack), pad, spec);
            SamplerSync.forgetPack(DjSampler.indexOf(pack));
            refreshSamplerBank(d.a);
        }

        // -- pad card --

        static void runBuildPadCard(int pad, View v, Deck d, Modal old) {
            if (old != null) old.dismiss();
            DjActivity a = d.a;
            Modal m = Modal.make(a, DjSampler.label(d.i, pad), (DjSampler.mode(d.i, pad) == 0 ? "One shot" : "Loop") + " · " + DjSampler.bpm(d.i, pad) + " BPM");
            Runnable again = () -> runBuildPadCard(pad, null, d, m);
            m.button("PLAY", 0, () -> onSamplePadTap(d, pad, null));
            m.button("STOP", 0, () -> new DeckClickListener(d, false, pad, null).onClick(null));
            m.button("ONE SHOT / LOOP", 0, () -> { new DeckClickListener(d, pad, false, null, 1).onClick(null); again.run(); });
            m.button("RENAME", 0, () -> renamePadClick(d, pad, DjSampler.label(d.i, pad), null, null));
            m.button("EDIT", 0, () -> onPadCardSample(pad, null, d, m));
            m.button("FILE", 0, () -> pickPadFileClick(pad, null, d, m));
            m.button("RECORD", 0, () -> new DeckTask(d, pad, 0).run());
            m.button("LEARN BEAT", 0, () -> showBeatModalClick(pad, null, d, m));
            m.button("COPY TO OTHER DECK", 0, () -> onPadCardCopy(pad, null, d, m));
            m.button("DELETE", 1, () -> new android.app.AlertDialog.Builder(a).setTitle("Delete this pad's sound?")
                    .setPositiveButton("Delete", new DeckDialogClick(d, pad, DjSampler.label(d.i, pad), again, 2))
                    .setNegativeButton("Cancel", null).show());
            m.show();
        }

        static void onPadCardClose(int pad, View v, Deck d, Modal m) { if (m != null) m.dismiss(); }

        static void onPadCardSample(int pad, View v, Deck d, Modal m) {
            short[] pcm = DjSampler.pcmFor(d.a, DjSampler.pack(d.i), pad);
            if (pcm == null) { App.toast(d.a, "This pad has no sound"); return; }
            new DeckClickListener3(d, new SampleEditor.Preview(), new SampleEditor.Edit(pcm), m, pad).onClick(v);
        }

        static void pickPadFileClick(int pad, View v, Deck d, Modal m) {
            d.a.padTarget = pad;
            d.a.focus = d.i;
            d.a.padFilePicker.launch(new String[]{"audio/*"});
        }

        static void onPadCardCopy(int pad, View v, Deck d, Modal m) {
            short[] pcm = DjSampler.pcmFor(d.a, DjSampler.pack(d.i), pad);
            if (pcm == null) return;
            int n = DjSampler.addComposed(d.a, DjSampler.pack(1 - d.i), pcm, DjSampler.label(d.i, pad), DjSampler.bpm(d.i, pad));
            App.toast(d.a, n >= 0 ? "Copied to deck " + (d.i == 0 ? "B" : "A") : "No free pad on the other deck");
        }

        static void showBeatModalClick(int pad, View v, Deck d, Modal m) {
            Track t = d.eng().decks[d.i].track;
            if (t == null) { App.toast(d.a, "Load a song to learn its beat"); return; }
            String src = d.eng().decks[d.i].audioLink;
            double bpm = d.eng().bpm(d.i), at = d.eng().position(d.i);
            Map<String, String> headers = d.eng().decks[d.i].handHeaders;
            d.a.pool.execute(() -> {
                BeatLearner.Pattern p = BeatLearner.learn(d.a, src, headers, at, bpm, 4);
                d.a.main.post(new GenericDispatchRunnable(d, null, src, p, 4));
            });
        }

        static void onPadCardStop(int pad, View v, MultiArgTask after, Deck d, boolean flag) {
            DjSampler.stop(d.i, pad);
            if (after != null) after.run();
        }

        static void onPadCardLoopToggle(int pad, View v, MultiArgTask after, Deck d, boolean flag) {
            DjSampler.setMode(d.a, d.i, pad, DjSampler.mode(d.i, pad) == 0 ? 1 : 0);
            if (after != null) after.run();
        }

        static void runPadCardAction(int pad, View v, MultiArgTask after, Deck d, boolean flag) {
            DjSampler.setEnabled(d.a, d.i, pad, flag);
            if (after != null) after.run();
        }

        static void showPadCardAt(Deck d, Modal m, int pad, ScrollView sv) {
            m.show();
            if (sv != null) sv.post(new ScrollViewRunnable(sv, pad * d.a.ui.px(56), 0));
        }

        static void runBuildPadCardScroll(ScrollView sv, int y) { sv.scrollTo(0, y); }

        static void onPadBpmEntered(int pad, int which, DialogInterface di, EditText in, Runnable done, Deck d) {
            try { DjSampler.setBpm(d.a, d.i, pad, Integer.parseInt(in.getText().toString().trim())); } catch (NumberFormatException ignored) {}
            if (done != null) done.run();
        }

        static void savePadLabel(int pad, int which, DialogInterface di, EditText in, Runnable done, Deck d) {
            DjSampler.setLabel(d.a, d.i, pad, in.getText().toString().trim());
            if (done != null) done.run();
        }

        static void onDeletePadConfirmed(Deck d, int pad, String name, Runnable done, DialogInterface di, int which) {
            if (DjSampler.deletePadSound(d.a, DjSampler.pack(d.i), pad)) App.toast(d.a, "Deleted " + name);
            SamplerSync.forgetPack(DjSampler.pack(d.i));
            if (done != null) done.run();
        }

        static void renamePadClick(Deck d, int pad, String path, MultiArgTask after, View v) {
            EditText in = d.a.ui.input("Name", DjSampler.label(d.i, pad));
            new android.app.AlertDialog.Builder(d.a).setTitle("Pad name").setView(in)
                    .setPositiveButton("Save", new DeckDialogClick(d, pad, in, after, 1)).setNegativeButton("Cancel", null).show();
        }

        static void onSlotPrimaryClick(Deck d, int slot, MultiArgTask task, View v) { onSamplePadTap(d, slot, v); }
        static void onSlotSecondaryClick(Deck d, int slot, MultiArgTask task, View v) { runBuildPadCard(slot, v, d, null); }
        static void onSlotExtraClick(Deck d, int slot, MultiArgTask task, View v) { DjSampler.stop(d.i, slot); }
        static void setSlotValue(Deck d, DjActivity a, int slot, int value) { DjSampler.setMode(a, d.i, slot, value); }
        static void onSlotValue(Deck d, DjActivity a, int slot, int value) { DjSampler.setBpm(a, d.i, slot, value); }

        static void onPadSlotSwap(Deck d, DjActivity a, int pad, int with) {
            DjSampler.setPadSound(a, DjSampler.pack(d.i), pad, with);
            SamplerSync.forgetPack(DjSampler.pack(d.i));
            refreshSamplerBank(a);
        }

        static void onPadSoundListClick(Deck d, DjSampler.CustomPack pack, Runnable after, View v) {
            PopupMenu pm = new PopupMenu(d.a, v);
            List<DjSampler.PadSpec> sounds = DjSampler.sounds(DjSampler.indexOf(pack));
            for (int k = 0; k < sounds.size(); k++) pm.getMenu().add(0, k, k, sounds.get(k).label);
            pm.setOnMenuItemClickListener(new PopupItemRouter(d, after, 0));
            pm.show();
        }

        static boolean onPadSoundMenuItem(Deck d, Runnable after, MenuItem item) {
            onPadSlotSwap(d, d.a, Math.max(0, d.selectedPad), item.getItemId());
            if (after != null) after.run();
            return true;
        }

        static void onPadSoundRowTap(Deck d, Runnable after, View v) { if (after != null) after.run(); }

        static void openSamplePackClick(Deck d, Modal m, View v) {
            if (m != null) m.dismiss();
            StoreActivity.open(d.a, StoreActivity.SAMPLERS, d.i);
        }

        // -- pad files and pad recording --

        static void onPadFilePicked(int pad, Uri uri, Deck d, DjSampler.CustomPack pack) {
            d.a.pool.execute(() -> {
                SampleComposer.Outcome o = SampleComposer.addFile(d.a, pack, uri, uri.getLastPathSegment());
                d.a.main.post(new MultiArgTask(d, o, pack, pad, 5));
            });
        }

        static void padFilePicked(int pad, Uri uri, Deck d, DjSampler.CustomPack pack) { onPadFilePicked(pad, uri, d, pack); }

        static void finishPadFile(Deck d, SampleComposer.Outcome o, DjSampler.CustomPack pack, int pad) {
            if (o.failure == null && o.pad != null) new DeckLoadTask(d, o.pad, pack, pad, null, 0).run();
            else SampleComposer.report(d.a, List.of(o), new DjCallback(d, pack, pad, 0));
        }

        static void pickPadFileResult(Deck d, DjSampler.CustomPack pack, int pad, List pads) {
            for (Object o : pads) DjSampler.appendSound(d.a, DjSampler.indexOf(pack), (DjSampler.PadSpec) o);
            SamplerSync.forgetPack(DjSampler.indexOf(pack));
            refreshSamplerBank(d.a);
        }

        static void onSoundCopiedToPad(Deck d, DjSampler.PadSpec spec, DjSampler.CustomPack pack, int pad, Runnable done) {
            DjSampler.addPadSound(d.a, DjSampler.indexOf(pack), pad, spec);
            onPadSampleReady(d, spec, pack, pad, done);
        }

        static void onPadSampleReady(Deck d, DjSampler.PadSpec spec, DjSampler.CustomPack pack, int pad, Runnable done) {
            SamplerSync.forgetPack(DjSampler.indexOf(pack));
            refreshSamplerBank(d.a);
            if (done != null) done.run();
        }

        static void onAudioDownloadStart(Deck d, DjSampler.PadSpec spec, int pad) {
            App.toast(d.a, "Preparing " + spec.label + " for pad " + (pad + 1));
        }

        static void padSoundEdited(Deck d, short[] pcm, int pad, DjSampler.PadSpec spec) {
            DjSampler.saveEdit(d.a, DjSampler.pack(d.i), pad, pcm);
            sampleEditorSaved(d, pad, pcm);
        }

        static void startRecordingSlot(Deck d, int slot) {
            DjActivity a = d.a;
            boolean decksOn = OboeEngine.available() && OboeEngine.isRunning();
            if (!decksOn && a.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                a.padTarget = slot;
                a.focus = d.i;
                a.micPermission.launch(android.Manifest.permission.RECORD_AUDIO);
                return;
            }
            try {
                d.recorder = new PadRecorder(a, decksOn ? PadRecorder.DECKS : PadRecorder.MIC);
                d.recorder.start();
                Modal m = Modal.make(a, "Recording pad " + (slot + 1), decksOn ? "From the decks" : "From the microphone");
                m.button("STOP", 0, () -> { m.dismiss(); new DeckTask(d, slot, 1).run(); });
                m.show();
            } catch (Exception e) {
                d.recorder = null;
                App.toast(a, "Couldn't record: " + e.getMessage());
            }
        }

        static void stopRecordingSlot(Deck d, int slot) {
            PadRecorder r = d.recorder;
            d.recorder = null;
            if (r == null) return;
            DjSampler.CustomPack pack = d.pack();
            d.a.pool.execute(() -> {
                try {
                    File f = r.stop();
                    if (f == null) throw new IllegalStateException("Nothing was recorded");
                    if (pack == null) throw new IllegalStateException("Pick a custom pack for this deck first");
                    DjSampler.copyAudioIntoPack(d.a, pack, slot, Uri.fromFile(f), f.getName());
                    d.a.main.post(new DjActionTask(d.a, d.i, slot, 4));
                } catch (Exception e) {
                    d.a.main.post(() -> App.toast(d.a, "Recording failed: " + e.getMessage()));
                }
            });
        }

        // -- sample editor --

        static void runShowSampleEditor(Deck d, SampleEditor.Preview preview, SampleEditor.Edit edit, Modal old, int pad, View v) {
            if (old != null) old.dismiss();
            DjActivity a = d.a;
            Modal m = Modal.make(a, "Edit " + DjSampler.label(d.i, pad), null);
            TextView summary = a.ui.muted("", 12);
            CallbackDispatch changed = new CallbackDispatch(summary, edit, 13);
            SampleEditor.WaveTrim trim = new SampleEditor.WaveTrim(a, edit, d.jog.color, changed);
            m.body.addView(trim, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.ui.px(140)));
            m.body.addView(summary);
            showEditSummary(summary, edit);
            m.button("PREVIEW", 0, () -> onSampleEditorPreview(preview, edit, null));
            m.button("STOP", 0, preview::stop);
            m.button("RESET", 0, () -> resetEditToFull(edit, edit.pcm, trim, changed, null));
            m.button("SAVE", 0, () -> {
                m.dismiss();
                preview.stop();
                short[] pcm = edit.render();
                a.pool.execute(() -> {
                    DjSampler.saveEdit(a, DjSampler.pack(d.i), pad, pcm);
                    a.main.post(new DeckCueClick(d, pad, pcm, 1));
                });
            });
            m.dialog.setOnDismissListener(new PreviewDismissListener(preview, 1));
            m.show();
        }

        static void onSampleEditorPreview(SampleEditor.Preview p, SampleEditor.Edit e, View v) { p.play(e.render()); }
        static void sampleEditorPreviewClick(SampleEditor.Preview p, View v) { if (p.playing()) p.stop(); }
        static void stopPreview(SampleEditor.Preview p, View v) { p.stop(); }
        static void onSampleEditorDismiss(SampleEditor.Preview p, DialogInterface d) { p.stop(); }
        static void onSampleEditorDone(Modal m, View v) { m.dismiss(); }

        static void sampleEditorSaved(Deck d, int pad, short[] pcm) {
            SamplerSync.forgetPack(DjSampler.pack(d.i));
            App.toast(d.a, "Pad " + (pad + 1) + " saved");
        }

        static void resetEditToFull(SampleEditor.Edit e, short[] pcm, SampleEditor.WaveTrim trim, CallbackDispatch after, View v) {
            e.start = 0;
            e.end = pcm.length;
            e.fadeIn = 0;
            e.fadeOut = 0;
            trim.invalidate();
            if (after != null) after.run();
        }

        static void showEditSummary(TextView t, SampleEditor.Edit e) {
            t.setText(String.format(Locale.US, "%.2f s · fade in %.2f s · fade out %.2f s", e.seconds(e.end - e.start), e.seconds(e.fadeIn), e.seconds(e.fadeOut)));
        }

        static void updateSampleEditor(Deck d, boolean busy, int pad) { d.selectedPad = busy ? pad : -1; }

        // -- beat learner --

        static void onBeatPatternReady(Deck d, short[] pcm, String source, BeatLearner.Pattern p) {
            if (p == null || p.count() == 0) { App.toast(d.a, "No beat found here"); return; }
            DjActivity a = d.a;
            Modal m = Modal.make(a, "Learned beat", String.format(Locale.US, "%.1f BPM · %d hits", p.bpm, p.count()));
            BeatLearner.Grid[] grids = new BeatLearner.Grid[1];
            grids[0] = new BeatLearner.Grid(a, p);
            m.body.addView(grids[0], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, a.ui.px(120)));
            int[] values = {0, 1, 2};
            int[] bars = {1};
            SampleEditor.Preview preview = new SampleEditor.Preview();
            DeckPatternSupplier beat = new DeckPatternSupplier(d, values, bars[0], p, new int[1]);
            m.button("PLAY", 0, () -> onBeatPreviewClick(preview, beat, null));
            m.button("CLEAR", 0, () -> new GridClickListener(p, grids, 0).onClick(null));
            m.button("PUT ON A PAD", 0, () -> { m.dismiss(); preview.stop(); applyEditedBeat(d, p, bars[0], "Beat " + Math.round(p.bpm)); });
            m.button("EXPORT MIDI", 0, () -> onBeatPatternClick(d, source, p, null));
            m.dialog.setOnDismissListener(new PreviewDismissListener(preview, 0));
            m.show();
        }

        static void onBeatPatternClick(Deck d, String source, BeatLearner.Pattern p, View v) {
            File f = new File(DjRecorder.dir(d.a), "beat-" + Math.round(p.bpm) + "-" + System.currentTimeMillis() + ".mid");
            try {
                BeatLearner.writeMidi(f, p, 1);
                App.toast(d.a, "MIDI saved: " + f.getName());
            } catch (java.io.IOException e) { App.toast(d.a, "Couldn't write MIDI: " + e.getMessage()); }
        }

        static void onBeatGridTap(BeatLearner.Pattern p, BeatLearner.Grid[] grids, View v) {
            for (boolean[] row : p.hit) java.util.Arrays.fill(row, false);
            for (BeatLearner.Grid g : grids) g.invalidate();
        }

        static void beatPatternClick(BeatLearner.Pattern p, BeatLearner.Grid[] grids, View v) {
            for (int part = 0; part < p.hit.length; part++) for (int s = 0; s < p.hit[part].length; s += 4) p.hit[part][s] = part == 0;
            for (BeatLearner.Grid g : grids) g.invalidate();
        }

        static void onBeatGridClick(Deck d, List parts, int[] values, int i, TextView label, View v) {
            PopupMenu pm = new PopupMenu(d.a, v);
            for (int k = 0; k < parts.size(); k++) pm.getMenu().add(0, k, k, String.valueOf(parts.get(k)));
            pm.setOnMenuItemClickListener(new DeckMenuItemListener(values, i, label, parts));
            pm.show();
        }

        static boolean onBeatMenuItem(int[] values, int pos, TextView label, List items, MenuItem item) {
            values[pos] = item.getItemId();
            if (label != null) label.setText(String.valueOf(items.get(values[pos])));
            return true;
        }

        static void onBeatTextTap(Deck d, int[] values, TextView label, View v) {
            values[0] = values[0] >= 4 ? 1 : values[0] * 2;
            label.setText(values[0] + (values[0] == 1 ? " bar" : " bars"));
        }

        static void onBeatModalClick(Modal m, View v) { m.dismiss(); }
        static void onBeatPreviewClick(SampleEditor.Preview p, DeckPatternSupplier s, View v) { p.play((short[]) s.get()); }

        static Object collectEditedBeat(Deck d, int[] values, int bars, BeatLearner.Pattern p, int[] result) {
            int pack = DjSampler.pack(d.i);
            short[][] parts = new short[values.length][];
            for (int k = 0; k < values.length; k++) parts[k] = DjSampler.pcmFor(d.a, pack, values[k]);
            return BeatLearner.compose(p, parts, Math.max(1, bars));
        }

        static void beatPreviewDismiss(SampleEditor.Preview p, DialogInterface d) { p.stop(); }

        static void applyEditedBeat(Deck d, BeatLearner.Pattern p, int bars, String name) {
            short[] pcm = (short[]) collectEditedBeat(d, new int[]{0, 1, 2}, bars, p, new int[1]);
            int pad = DjSampler.addComposed(d.a, DjSampler.pack(d.i), pcm, name, (int) Math.round(p.bpm));
            App.toast(d.a, pad >= 0 ? "Beat put on pad " + (pad + 1) : "No free pad in this pack");
            refreshSamplerBank(d.a);
        }
    }

    /** One deck's header: cover, title and the wave lane. */
    public static final class Head {
        final DjActivity a;
        final int i;
        DeckWaveView lane;
        String artKey = "";
        double holdFrom;

        Head(DjActivity a, int i) { this.a = a; this.i = i; }

        static void onDeckClick(DjActivity a, int deck, View v) {
            a.focus = deck;
            a.library.openSongs(deck);
            a.showLibrary();
        }

        static void onPhonesClick(DjActivity a, int deck, View v) { a.engine.togglePhones(deck); updateHeadphoneState(a); }
        static void onKeylockClick(DjActivity a, int deck, View v) { a.engine.setKeylock(deck, !a.engine.decks[deck].keylock); }
        static boolean onTempoLongPress(DjActivity a, int deck, View v) { a.engine.resetTempo(deck); return true; }
        static void jumpHotCue(DjActivity a, int deck, int slot) { a.engine.jumpHot(deck, slot); }

        static void setCueAndSeek(Head h, DjActivity a, int deck, double seconds, boolean release) {
            h.lane.pos = seconds;
            if (!release) return;
            a.engine.seek(deck, seconds);
            if (!a.engine.decks[deck].playing) a.engine.setCue(deck);
        }

        static void syncWaveView(Head h, DjActivity a, int deck) { refreshWaveforms(a); refreshCues(a); }
        static void onWaveTap(Head h, View v) { h.lane.setSeekMode(!h.lane.seekMode); }
        static void onZoomOut(Head h, View v) { h.lane.zoomOut(); }
        static void onZoomIn(Head h, View v) { h.lane.zoomIn(); }

        static void invokeTapWave(Head h) {
            h.holdFrom = h.a.engine.position(h.i);
            h.a.engine.seek(h.i, h.lane.pos);
            h.a.engine.play(h.i);
        }

        static void invokeRevertWave(Head h) {
            h.a.engine.pause(h.i);
            h.a.engine.seek(h.i, h.holdFrom);
        }

        static void loadEmbeddedAsync(Head h, String path, String key) {
            Bitmap b = CoverArt.loadEmbedded(h.a, path);
            if (b != null) new HeadImageTask(h, key, b, 0).run();
        }

        static void loadThumbAsync(Head h, String url, String key) {
            Bitmap b = CoverArt.loadThumb(url);
            if (b != null) new HeadImageTask(h, key, b, 0).run();
        }

        static void publishArtBitmapOnMain(Head h, String key, Bitmap b) { h.a.main.post(new HeadImageTask(h, key, b, 1)); }

        static void publishArtBitmap(Head h, String key, Bitmap b) {
            if (key != null && key.equals(h.artKey)) h.a.decks[h.i].jog.setCover(b);
        }
    }

    /** One deck's FX XY pad and its chosen effect. */
    public static final class FxControls {
        final DjActivity a;
        final int i;
        DjViews.XYPad pad;
        int type = 1;

        FxControls(DjActivity a, int i) { this.a = a; this.i = i; }

        static final String[] NAMES = {"", "Echo", "Delay", "Reverb", "Flanger", "Phaser"};

        static void openEffectPicker(DjActivity a, int deck, View v) {
            FxControls f = a.fx[deck];
            if (f.pad.getVisibility() != View.VISIBLE) { f.pad.setVisibility(View.VISIBLE); }
            List<Modal.Choice> ch = new ArrayList<>();
            for (int k = 1; k < NAMES.length; k++) ch.add(new Modal.Choice(String.valueOf(k), NAMES[k], null));
            ch.add(new Modal.Choice("lock", f.pad.locked ? "UNLOCK" : "LOCK", "keep the effect on after release"));
            ch.add(new Modal.Choice("hide", "HIDE PAD", null));
            a.padChoose("Effect · deck " + (deck == 0 ? "A" : "B"), null, ch, String.valueOf(f.type), new DjActivityCallbacks(a, deck, 0));
        }

        static void chooseEffect(DjActivity a, int deck, String key) {
            FxControls f = a.fx[deck];
            if ("lock".equals(key)) { toggleFxLock(f, a, deck, null); return; }
            if ("hide".equals(key)) { f.pad.setVisibility(View.GONE); a.engine.setFx(deck, 0, 0f, 0f); return; }
            f.type = Integer.parseInt(key);
            f.pad.xLabel = "Wet";
            f.pad.yLabel = NAMES[f.type];
            f.pad.invalidate();
        }

        static void setFxState(DjActivity a, int deck, float x, float y, boolean down) {
            FxControls f = a.fx[deck];
            f.pad.active = down;
            if (down || f.pad.locked) a.engine.setFx(deck, f.type, x, y);
            else a.engine.setFx(deck, 0, 0f, 0f);
        }

        static void toggleFxLock(FxControls f, DjActivity a, int deck, View v) {
            f.pad.locked = !f.pad.locked;
            if (!f.pad.locked && !f.pad.active) a.engine.setFx(deck, 0, 0f, 0f);
            f.pad.invalidate();
        }
    }

    /** A settings card with switch and stepper rows. */
    public static final class QuickCard {
        final DjActivity a;
        Modal modal;
        TextView strip;
        final List<Runnable[]> repeaters = new ArrayList<>();

        QuickCard(DjActivity a) { this.a = a; }

        static boolean stepBy(int[] values, int[] at, DeferredCall refresh, IntConsumer apply, int dir) {
            int next = at[0] + dir;
            if (next < 0 || next >= values.length) return false;
            at[0] = next;
            apply.accept(values[next]);
            if (refresh != null) refresh.run();
            return true;
        }

        static boolean stepDown(QuickCardPredicate p) { return p.test(-1); }
        static boolean stepUp(QuickCardPredicate p) { return p.test(1); }

        static void updateStepper(TextView value, IntFunction label, int[] values, int[] at, FrameLayout minus, FrameLayout plus) {
            value.setText(String.valueOf(label.apply(values[at[0]])));
            if (minus != null) minus.setAlpha(at[0] > 0 ? 1f : 0.35f);
            if (plus != null) plus.setAlpha(at[0] < values.length - 1 ? 1f : 0.35f);
        }

        static void actionClick(QuickCard q, Runnable action, View v) {
            if (action != null) action.run();
            if (q.modal != null) q.modal.dismiss();
        }

        static void setStripText(QuickCard q, String text, View v) { if (q.strip != null) q.strip.setText(text); }

        static void toggleClick(DjViews.Switch sw, Consumer set, View v) {
            sw.set(!sw.on);
            set.accept(sw.on);
        }

        static void onDismiss(QuickCard q, DialogInterface d) {
            for (Runnable[] rs : q.repeaters) for (Runnable r : rs) if (r != null) q.a.main.removeCallbacks(r);
        }
    }
}
