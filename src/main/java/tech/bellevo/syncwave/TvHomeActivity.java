package tech.bellevo.syncwave;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The TV home: a menu of the configured features, plus a Rooms screen to join
 * a listening room. Everything is focusable, so a TV remote's D-pad works the
 * same as a mouse.
 */
public final class TvHomeActivity extends AppCompatActivity {
  private static final int SCREEN_MENU = 0;
  private static final int SCREEN_ROOMS = 1;
  static final String SHOW_ROOMS = "rooms";

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
  private Ui ui;
  private FrameLayout root;
  private int screen = SCREEN_MENU;
  /** Refreshes the public-rooms list every 25 s while the Rooms screen is showing. */
  private final Runnable onlineTick = new Runnable() {
    @Override public void run() {
      // Fetches only while the Rooms screen is showing. The tick reposts itself either way, so
      // callers remove it when leaving the screen or pausing.
      if (screen == SCREEN_ROOMS) loadOnline();
      handler.postDelayed(this, 25_000);
    }
  };

  /** The room list being populated (On this network). */
  private LinearLayout roomList;
  /** The "Online" list of public rooms. */
  private LinearLayout onlineList;
  /** Bumps when a fresh online fetch starts so a slow result can't overwrite a new one. */
  private int onlineGen;
  private TextView status;
  private final LanUdp.Listener udp = new LanUdp.Listener();
  private LanBeacon.Browser lanBrowse;
  /** Server + room id → row view already added, so a room shows once however it's found. */
  private final Map<String, View> localRows = new LinkedHashMap<>();
  private final Set<String> localSeen = new LinkedHashSet<>();
  private boolean scanning;
  /** Bumps on each local scan start so an older scan's timeout does nothing. */
  private int scanGen;

  private android.view.View firstFocus;

  /** The latest update we've found, or null. Shown in the version bar under the menu. */
  private AppUpdate.Info pendingUpdate;
  /** Set once we've checked this session, so re-asking isn't needed every resume. */
  private boolean checked;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Immersive.apply(this);
    ui = new Ui(this);
    // Name this TV if it isn't yet, using the hardware model.
    if (Prefs.get(this, "name", "").isEmpty()) Prefs.setName(this, "TV \u00b7 " + Build.MODEL);
    root = new FrameLayout(this);
    root.setBackgroundColor(ui.bg);
    setContentView(root);
    Immersive.pad(root);
    // The intent can ask to open straight to the Rooms list.
    if (getIntent() != null && getIntent().getBooleanExtra(SHOW_ROOMS, false)) {
      showRooms();
    } else showMenu();
  }

  @Override public void onNewIntent(Intent i) {
    super.onNewIntent(i);
    // Store the new intent so later getIntent() calls see it rather than the launch intent.
    setIntent(i);
    if (i.getBooleanExtra(SHOW_ROOMS, false)) showRooms();
  }

  @Override public void onResume() {
    super.onResume();
    Immersive.apply(this);
    // The menu is rebuilt on resume so the "Back to room" card and the version bar reflect the
    // current state.
    if (screen == SCREEN_MENU) showMenu();
    // Check for a newer build once.
    if (!checked) checkUpdate(false);
    // Refresh the configured menu and redraw it if it's showing.
    AppConfig.refresh(this, () -> { if (screen == SCREEN_MENU) showMenu(); });
    // Remove before posting so that resuming never runs two refresh loops at once.
    if (screen == SCREEN_ROOMS) { startLocalScan(); handler.removeCallbacks(onlineTick); handler.post(onlineTick); }
  }

  @Override public void onPause() {
    super.onPause();
    stopLocalScan();
    handler.removeCallbacks(onlineTick);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    stopLocalScan();
    // Also clears the 12 s scan timeout and any pending tick.
    handler.removeCallbacksAndMessages(null);
    ioExecutor.shutdownNow();
  }

  /** Check for a newer build. With notify=true, also reports an up-to-date
   *  result; the resume-time check stays quiet. */
  private void checkUpdate(boolean notify) {
    AppUpdate.check(this, new AppUpdate.Listener() {
      @Override public void onNone() {
        // The menu is redrawn only if an update had been shown and must now disappear.
        boolean changed = pendingUpdate != null;
        pendingUpdate = null;
        checked = true;
        if (notify) toast("You're on the latest version (" + AppUpdate.installedName(TvHomeActivity.this) + ")");
        if (changed && screen == SCREEN_MENU) showMenu();
      }
      @Override public void onUpdate(AppUpdate.Info info) {
        pendingUpdate = info;
        checked = true;
        if (screen == SCREEN_MENU) showMenu();
      }
    });
  }

  private void toast(String msg) { App.toast(this, msg); }

  /** Offer the pending update: release notes and a download-and-install button. */
  private void updateDialog() {
    AppUpdate.Info info = pendingUpdate;
    if (info == null) return;                     // nothing pending
    Modal m = Modal.make(this, "Update to " + info.versionName,
        "You have " + AppUpdate.installedName(this) + (AppConfig.devMode(this) ? " \u00b7 developer mode (beta builds)" : ""));
    if (info.notes != null && !info.notes.isEmpty()) m.body.addView(ui.muted(info.notes, 14), Ui.fillW());
    m.body.addView(ui.muted("It downloads here, then Android asks to install it. Your settings stay.", 13),
        ui.margins(Ui.fillW(), 0, 10, 0, 0));
    m.button("Later", 2, null);
    // The dialog is closed before the download starts.
    m.button("Download & install", 0, () -> { m.dismiss(); AppUpdate.downloadAndInstall(this, info); });
    m.show();
  }

  /** The installed version line and update actions under the menu: a "Beta"
   *  badge in developer mode, an "Update now" button when a newer build is
   *  ready (otherwise a manual check), and the developer-mode switch. */
  private View versionBar(boolean compact) {
    boolean dev = AppConfig.devMode(this);
    LinearLayout bar = ui.row();
    bar.setGravity(Gravity.CENTER);
    String ver = "Version " + AppUpdate.installedName(this) + " (" + AppUpdate.installedCode(this) + ")";
    bar.addView(ui.muted(ver, compact ? 12 : 14));
    if (dev) bar.addView(ui.badge("Beta", ui.warn, Ui.alpha(ui.warn, 0.14f)),
        ui.margins(Ui.wrap(), 8, 0, 0, 0));
    TextView action;
    if (pendingUpdate != null) {
      action = ui.badge(pendingUpdate.versionName + " ready", ui.good, Ui.alpha(ui.good, 0.14f));
      action.setAllCaps(false);
      bar.addView(action, ui.margins(Ui.wrap(), 8, 0, 0, 0));
      action = ui.button("Update now", R.drawable.ic_download, 0, v -> updateDialog());
    } else {
      action = ui.button("Check for update", R.drawable.ic_refresh, 4, v -> {
        toast("Checking\u2026");
        checkUpdate(true);
      });
    }
    action.setMinHeight(ui.px(44));
    makeFocusable(action);
    bar.addView(action, ui.margins(Ui.wrap(), 16, 0, 0, 0));
    // Developer-mode switch: toggles whether beta releases are offered as updates.
    TextView dev2 = ui.button(dev ? "Developer mode: on" : "Developer mode: off",
        0, 2, v -> toggleDevMode());
    dev2.setMinHeight(ui.px(44));
    makeFocusable(dev2);
    bar.addView(dev2, ui.margins(Ui.wrap(), 8, 0, 0, 0));
    return bar;
  }

  private void toggleDevMode() {
    boolean on = AppConfig.devMode(this);
    AppConfig.setDevMode(this, !on);
    toast(!on ? "Developer mode on: beta (test) releases are offered as updates"
              : "Developer mode off: only releases for everyone");
    // The offered release channel changed, so the old pending update no longer applies. The
    // bar is redrawn right away, then a quiet check finds what the new channel offers.
    pendingUpdate = null;
    showMenu();
    checkUpdate(false);
  }

  /** Make a view reachable and clickable with the D-pad. */
  private void makeFocusable(View v) {
    v.setFocusable(true);
    // Off in touch mode, so a tap clicks right away instead of first taking focus.
    v.setFocusableInTouchMode(false);   // D-pad users keep keyboard-style focus
    v.setClickable(true);
  }

  /** Accent fill and outline while focused, the plain surface otherwise. */
  private void applyFocusBg(LinearLayout view, float radius) {
    StateListDrawable bg = new StateListDrawable();
    bg.addState(new int[] {android.R.attr.state_focused}, ui.round(ui.accentSoft, radius, ui.accent));
    // A StateListDrawable uses the first state that matches. The focused entry must come before
    // this catch-all empty state, or focus would never show.
    bg.addState(new int[0], ui.round(ui.surface, radius, ui.line));
    view.setBackground(bg);
  }

  // ---------- Menu ----------

  private void showMenu() {
    screen = SCREEN_MENU;
    stopLocalScan();
    handler.removeCallbacks(onlineTick);
    root.removeAllViews();
    LinearLayout col = ui.col();
    col.setGravity(Gravity.CENTER);
    // On a short screen the menu has little vertical room: run the whole
    // layout tighter so the cards and the version bar still fit.
    boolean compact = getResources().getConfiguration().screenHeightDp < 480;
    col.setPadding(ui.px(48), ui.px(compact ? 12 : 36), ui.px(48), ui.px(compact ? 12 : 36));

    ImageView mark = new ImageView(this);
    // The bundled mark is set first, so it shows until or unless the configured image loads.
    mark.setImageResource(R.drawable.brand_mark);   // bundled fallback
    AppConfig.image(mark, AppConfig.iconUrl(this)); // configured mark
    int ms = ui.px(compact ? 44 : 72);
    col.addView(mark, ui.margins(Ui.lp(ms, ms), 0, 0, 0, compact ? 6 : 16));
    TextView title = ui.text(AppConfig.name(this), compact ? 24 : 32, ui.text, true);
    title.setGravity(Gravity.CENTER);
    col.addView(title, Ui.fillW());
    TextView tag = ui.muted(AppConfig.tagline(this, "TV remote \u00b7 pick what to open"), compact ? 13 : 15);
    tag.setGravity(Gravity.CENTER);
    col.addView(tag, ui.margins(Ui.fillW(), 0, 4, 0, compact ? 16 : 36));

    // One card per configured feature, in a row that scrolls sideways if it's too wide.
    int cardW = ui.px(compact ? 240 : 280), cardH = ui.px(compact ? 150 : 200);
    LinearLayout row = ui.row();
    row.setGravity(Gravity.CENTER);
    View first = null;
    for (JSONObject f : AppConfig.features(this)) {
      View card = menuCard(AppConfig.iconRes(f.optString("icon")), f.optString("title"),
          f.optString("subtitle"), v -> WebActivity.open(this, f, () -> showRooms()));
      row.addView(card, ui.margins(Ui.lp(cardW, cardH),
          row.getChildCount() == 0 ? 0 : 24, 0, 0, 0));
      if (first == null) first = card;
    }
    RoomSession active = RoomSession.current();
    // A "Back to room" card is added only while the current session is still open.
    if (active != null && !active.isClosed()) {
      View resume = menuCard(R.drawable.ic_eqbars, "Back to room", active.roomName(), v -> resumeRoomSession(active));
      row.addView(resume, ui.margins(Ui.lp(cardW, cardH), 24, 0, 0, 0));
    }
    HorizontalScrollView menuScroller = new HorizontalScrollView(this);
    menuScroller.setHorizontalScrollBarEnabled(false);
    menuScroller.setClipToPadding(false);
    menuScroller.addView(row);
    col.addView(menuScroller, Ui.wrap());
    col.addView(versionBar(compact), ui.margins(Ui.wrap(), 0, compact ? 14 : 30, 0, 0));
    // Vertically centre the menu (scrolls if it still overflows a tiny screen).
    ScrollView scroller = new ScrollView(this);
    scroller.setFillViewport(true);
    // fillViewport stretches the column to the screen height, so its centre gravity can centre the
    // menu vertically.
    scroller.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(scroller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    firstFocus = first;
    // first stays null when no features are configured, and then nothing takes focus.
    if (first != null) first.requestFocus();
  }

  private void resumeRoomSession(RoomSession session) {
    Intent i = new Intent(this, RoomActivity.class)
        .putExtra("room", session.roomId)
        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(i);
  }

  private View menuCard(int iconRes, String title, String desc, View.OnClickListener onClick) {
    LinearLayout card = ui.col();
    card.setGravity(Gravity.CENTER);
    // A little less padding on a short screen so the card stays on-screen
    // (the row scrolls if it's still too wide).
    boolean compact = getResources().getConfiguration().screenHeightDp < 480;
    int pad = ui.px(compact ? 12 : 28);
    card.setPadding(ui.px(24), pad, ui.px(24), pad);
    applyFocusBg(card, 22);
    card.setOnClickListener(onClick);
    makeFocusable(card);
    ImageView glyph = new ImageView(this);
    glyph.setImageResource(iconRes);
    glyph.setColorFilter(ui.accent);
    card.addView(glyph, Ui.lp(ui.px(52), ui.px(52)));
    TextView t = ui.text(title, 22, ui.text, true);
    t.setGravity(Gravity.CENTER);
    card.addView(t, ui.margins(Ui.fillW(), 0, 14, 0, 6));
    TextView d = ui.muted(desc, 13);
    d.setGravity(Gravity.CENTER);
    card.addView(d, Ui.fillW());
    return card;
  }

  // ---------- Rooms ----------

  private void showRooms() {
    screen = SCREEN_ROOMS;
    buildRoomScreen("Player",
        "Rooms available now · on this network and online · listen on this TV");
    startLocalScan();
    handler.removeCallbacks(onlineTick);
    handler.post(onlineTick);
  }

  /** Lay out the rooms screen: a Back button, a title + a Refresh button to scan
   *  again, an "On this network" list and an "Online" public-rooms list. */
  private void buildRoomScreen(String title, String sub) {
    root.removeAllViews();
    LinearLayout col = ui.col();
    col.setPadding(ui.px(32), ui.px(20), ui.px(32), ui.px(24));

    LinearLayout head = ui.row();
    head.setGravity(Gravity.CENTER_VERTICAL);
    TextView back = ui.button("← Back", 0, 2, v -> showMenu());
    back.setMinHeight(ui.px(48));
    makeFocusable(back);
    head.addView(back);
    LinearLayout tcol = ui.col();
    tcol.addView(ui.text(title, 22, ui.text, true));
    tcol.addView(ui.muted(sub, 13));
    head.addView(tcol, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 16, 0, 0, 0));
    TextView refresh = ui.button("Refresh", R.drawable.ic_refresh, 4, v -> {
      startLocalScan();
      loadOnline();
    });
    refresh.setMinHeight(ui.px(48));
    makeFocusable(refresh);
    head.addView(refresh);
    col.addView(head, Ui.fillW());

    status = ui.muted("Looking…", 14);
    col.addView(status, ui.margins(Ui.fillW(), 0, 12, 0, 8));

    android.widget.ScrollView scroll = new android.widget.ScrollView(this);
    LinearLayout content = ui.col();

    content.addView(section("On this network", "Wi\u2011Fi, LAN and hotspot rooms nearby"));
    roomList = ui.col();
    content.addView(roomList, Ui.fillW());

    content.addView(section("Online", "Public rooms with an active host"));
    onlineList = ui.col();
    content.addView(onlineList, Ui.fillW());

    scroll.addView(content);
    // Zero height with weight 1 gives the scroll area whatever space is left under the header and
    // status.
    col.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    firstFocus = back;
    back.requestFocus();
  }

  /** A header row with a Back button and a hint beside it. */
  private View backRow(String hint) {
    LinearLayout row = ui.row();
    row.setGravity(Gravity.CENTER_VERTICAL);
    TextView back = ui.button("\u2190 Back", 0, 2, v -> showMenu());
    back.setMinHeight(ui.px(48));
    makeFocusable(back);
    row.addView(back);
    row.addView(ui.muted(hint, 14), ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 16, 0, 0, 0));
    return row;
  }

  private View section(String title, String sub) {
    LinearLayout c = ui.col();
    c.setPadding(ui.px(4), ui.px(16), 0, ui.px(8));
    c.addView(ui.text(title, 17, ui.text, true));
    c.addView(ui.muted(sub, 12.5f));
    return c;
  }

  // ---------- Local scan (UDP, LAN beacon and LanScan) ----------

  private void startLocalScan() {
    // Stop any running scanners first so that a rescan never leaves old listeners running.
    stopLocalScan();
    scanning = true;
    final int gen = ++scanGen;
    // Clearing the seen keys lets rooms found by an earlier scan appear again in the emptied list.
    localSeen.clear();
    localRows.clear();
    if (roomList != null) roomList.removeAllViews();
    setStatus("Looking for rooms…");
    // UDP finds arrive off the main thread.
    udp.start(this, (server, room, name) ->
        runOnUiThread(() -> addLocal(server, room, name, "On this network", false)));
    lanBrowse = new LanBeacon.Browser(this, (server, room, name) -> addLocal(server, room, name, "Wi\u2011Fi (mDNS)", false));
    lanBrowse.start();
    LanScan.scanAsync(null, new LanScan.Listener() {
      @Override public void onStatus(String msg) { runOnUiThread(() -> setStatus(msg)); }
      @Override public void onRoom(LanScan.Room room) { runOnUiThread(() -> addLocal(room.server, room.id, room.name, room.sub, room.playing)); }
      @Override public void onDone() { runOnUiThread(this::runDone); }
      private void runDone() {
        if (gen != scanGen) return;
        scanning = false;
        // For example, 1 gives "1 local room" and 3 gives "3 local rooms".
        setStatus(localSeen.isEmpty() ? "No local rooms. Start a room on a phone nearby."
          : localSeen.size() + " local room" + (localSeen.size() == 1 ? "" : "s"));
      }
    });
    // If LanScan hasn't called onDone within 12 s, the "Looking" status is replaced with the count
    // so far. This does not stop the scanners.
    handler.postDelayed(() -> {
      if (scanning && gen == scanGen) {
        scanning = false;
        setStatus(localSeen.isEmpty() ? "No local rooms found yet."
          : localSeen.size() + " local room" + (localSeen.size() == 1 ? "" : "s"));
      }
    }, 12000);
  }

  private void stopLocalScan() {
    scanning = false;
    if (lanBrowse != null) lanBrowse.stop();
    lanBrowse = null;
    udp.stop();
  }

  private void addLocal(String server, String room, String name, String sub, boolean playing) {
    // Finds that arrive after leaving the Rooms screen, or while finishing, are ignored.
    if (roomList == null || isFinishing() || screen != SCREEN_ROOMS) return;
    // Key by server + room so the same room found by several scanners shows once.
    String key = Prefs.normalizeServer(server) + room;
    // A duplicate key returns here, so a room found again adds no second row and doesn't change
    // the count.
    if (!localSeen.add(key)) return;
    View row = roomRow(name, sub, playing, v -> join(server, room));
    roomList.addView(row, 0);            // newest finds at the top
    localRows.put(key, row);
    setStatus(localSeen.size() + " found…");
    // Only the first find takes focus, so later finds don't pull focus away from the row the user
    // is on.
    if (localSeen.size() == 1) row.requestFocus();   // land on the first result
  }

  // ---------- Online (public rooms) ----------

  private void loadOnline() {
    // Each fetch takes a new generation number, and its result is applied only if no later fetch
    // has started. For example, a 25 s tick starts generation 3 and Refresh then starts 4, so a
    // late result from 3 is dropped instead of overwriting 4's list.
    final int gen = ++onlineGen;
    // The placeholder goes in only when the list is empty, so a periodic refresh keeps the current
    // rows on screen until the new result replaces them.
    if (onlineList != null && onlineList.getChildCount() == 0) onlineList.addView(ui.muted("Loading…", 13));
    final Api api = new Api(Prefs.server(this), Prefs.deviceId(this), Prefs.name(this));
    // The single-thread executor runs fetches one after another on a background thread. onDestroy
    // shuts it down.
    ioExecutor.execute(() -> fetchOnline(api, gen));
  }

  /** Runs on ioExecutor: one public-rooms fetch of generation gen. */
  private void fetchOnline(Api api, int gen) {
    JSONArray rooms = new JSONArray();
    String err = null;
    try {
      Object body = api.call("GET", "/public-rooms", null, null);
      // The server may answer with a bare array or with an object holding "rooms". Any other
      // shape leaves the list empty.
      if (body instanceof JSONArray) rooms = (JSONArray) body;
      else if (body instanceof JSONObject && ((JSONObject) body).optJSONArray("rooms") != null)
        rooms = ((JSONObject) body).optJSONArray("rooms");
    } catch (Exception e) { err = e.getMessage() == null ? "Network error" : e.getMessage(); }
    final JSONArray result = rooms;
    final String finalErr = err;
    runOnUiThread(() -> showOnline(gen, finalErr, result));
  }

  private void showOnline(int gen, String finalErr, JSONArray result) {
    // Runs on the main thread after the fetch. The result is thrown away if a newer fetch
    // started, the activity is finishing, or the user has left the Rooms screen.
    if (gen != onlineGen || isFinishing() || screen != SCREEN_ROOMS || onlineList == null) return;
    onlineList.removeAllViews();
    // err is set only when the call threw, so rooms is still empty then. The error text
    // replaces the list.
    if (finalErr != null && result.length() == 0) {
      onlineList.addView(ui.muted("Couldn't reach the online server: " + finalErr, 13));
      return;
    }
    if (result.length() == 0) {
      onlineList.addView(ui.muted("No public rooms right now. Ask the host to set the room to Public.", 13.5f));
      return;
    }
    View focusTarget = null;
    for (int i = 0; i < result.length(); i++) {
      JSONObject r = result.optJSONObject(i);
      if (r == null) continue;
      final String id = r.optString("id");
      // A row without an id has nothing to join, so it is skipped.
      if (id.isEmpty()) continue;
      JSONObject np = r.optJSONObject("nowPlaying");
      // A playing room reads like "▶ Song · 3 listening". Otherwise it reads like "3 listening
      // · abc123".
      String sub = r.optBoolean("playing") && np != null
          ? "▶ " + np.optString("title") + " · " + r.optInt("listeners") + " listening"
          : r.optInt("listeners") + " listening · " + id;
      String age = RoomUi.createdAgo(r.optLong("createdAt", 0));
      // The age is appended only when createdAgo returns text.
      if (!age.isEmpty()) sub += " · " + age;
      // Online rooms are joined on the currently configured server.
      View row = roomRow(r.optString("name", id), sub, r.optBoolean("playing"), v -> join(Prefs.server(this), id));
      onlineList.addView(row);
      if (focusTarget == null) focusTarget = row;
    }
    // Keep focus on the local results if there are any; otherwise focus
    // the first online row so the D-pad lands somewhere sensible.
    if (focusTarget != null && localSeen.isEmpty()) focusTarget.requestFocus();
  }

  private void join(String server, String room) {
    Prefs.setRoomServer(this, room, server);
    Prefs.addRecentRoom(this, room);
    Prefs.put(this, "joined." + room, "1");
    startActivity(new Intent(this, RoomActivity.class).putExtra("room", room));
  }

  private View roomRow(String name, String sub, boolean playing, View.OnClickListener onJoin) {
    LinearLayout row = ui.item(false);
    row.setMinimumHeight(ui.px(80));
    row.setPadding(ui.px(16), ui.px(16), ui.px(16), ui.px(16));
    ImageView icon = new ImageView(this);
    icon.setImageResource(playing ? R.drawable.ic_eqbars : R.drawable.ic_music);
    icon.setColorFilter(ui.accent);
    icon.setBackground(ui.round(ui.accentSoft, 12, 0));
    icon.setPadding(ui.px(8), ui.px(8), ui.px(8), ui.px(8));
    row.addView(icon, ui.margins(Ui.lp(ui.px(44), ui.px(44)), 0, 0, 16, 0));
    View texts = ui.itemText(name, sub);
    row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView join = ui.small("Join", 0, onJoin);
    join.setMinHeight(ui.px(48));
    join.setMinWidth(ui.px(100));
    makeFocusable(join);
    row.addView(join);
    row.setOnClickListener(onJoin);
    makeFocusable(row);
    applyFocusBg(row, 14);
    return row;
  }

  private void setStatus(String s) { if (status != null) status.setText(s); }

  // ---------- D-pad ----------

  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    // MENU or INFO on the remote rescans while the Rooms screen is showing.
    if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO) {
      if (screen == SCREEN_ROOMS) { startLocalScan(); loadOnline(); }
      // MENU and INFO are consumed on every screen, but they rescan only on Rooms.
      return true;
    }
    // BACK on the Rooms screen returns to the menu. On the menu it falls through to the default
    // handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && screen != SCREEN_MENU) { onBackPressed(); return true; }
    return super.onKeyDown(keyCode, event);
  }

  @Override public void onBackPressed() {
    // Stops the scanners and the online refresh before the menu is shown.
    if (screen != SCREEN_MENU) { stopLocalScan(); handler.removeCallbacks(onlineTick); showMenu(); return; }
    super.onBackPressed();
  }

  // Static relays for the dispatcher classes (TvHomeClick, TvHomeTask, TvHomeFoundDispatch and the
  // shared ones); each does the job of the matching listener above.
  static void runDevModeToggle(TvHomeActivity a, View v) { a.toggleDevMode(); }
  static void runBackToMenu(TvHomeActivity a, View v) { a.showMenu(); }
  static void runRefreshAction(TvHomeActivity a, View v) { a.startLocalScan(); a.loadOnline(); }
  static void runUpdateDialogClick(TvHomeActivity a, View v) { a.updateDialog(); }
  static void runCheckUpdate(TvHomeActivity a, View v) { a.toast("Checking\u2026"); a.checkUpdate(true); }
  static void runBackRowClick(TvHomeActivity a, View v) { a.showMenu(); }
  static void runShowRooms(TvHomeActivity a) { a.showRooms(); }
  static void runResumeMenu(TvHomeActivity a) { if (a.screen == SCREEN_MENU) a.showMenu(); }
  static void runScanDone(TvHomeActivity a) {
    if (a.scanning) {
      a.scanning = false;
      a.setStatus(a.localSeen.isEmpty() ? "No local rooms found yet."
        : a.localSeen.size() + " local room" + (a.localSeen.size() == 1 ? "" : "s"));
    }
  }
  static void postRoomFound(TvHomeActivity a, String server, String room, String name) {
    a.runOnUiThread(() -> a.addLocal(server, room, name, "On this network", false));
  }
  static void addLanRoom(TvHomeActivity a, String server, String room, String name) {
    a.addLocal(server, room, name, "Wi\u2011Fi (mDNS)", false);
  }
  static void runMdnsRoom(TvHomeActivity a, String server, String room, String name) {
    a.addLocal(server, room, name, "On this network", false);
  }
  static void resumeRoomSession(TvHomeActivity a, RoomSession session, View v) { a.resumeRoomSession(session); }
  static void runOnlineJoin(TvHomeActivity a, String id, View v) { a.join(Prefs.server(a), id); }
  static void openWebFeature(TvHomeActivity a, JSONObject f, View v) { WebActivity.open(a, f, () -> a.showRooms()); }
  static void runJoinLocalRoom(TvHomeActivity a, String server, String room, View v) { a.join(server, room); }
  static void runOnlineFetch(TvHomeActivity a, Api api, int gen) { a.fetchOnline(api, gen); }
  static void runOnlineResult(TvHomeActivity a, int gen, String err, JSONArray rooms) { a.showOnline(gen, err, rooms); }
  static void runUpdateDialogAction(TvHomeActivity a, Modal m, AppUpdate.Info info) {
    m.dismiss();
    AppUpdate.downloadAndInstall(a, info);
  }

  /** Drops the local rows found on one server, e.g. a host that went away. */
  static void removeHost(TvHomeActivity a, String server) {
    String prefix = Prefs.normalizeServer(server);
    for (java.util.Iterator<Map.Entry<String, View>> it = a.localRows.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<String, View> e = it.next();
      if (!e.getKey().startsWith(prefix)) continue;
      if (a.roomList != null) a.roomList.removeView(e.getValue());
      a.localSeen.remove(e.getKey());
      it.remove();
    }
  }
}
