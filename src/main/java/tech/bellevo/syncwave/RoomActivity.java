/*
 * Hosts the room screen: it either shows a join card or starts a RoomSession and builds a shell of
 * top bar, player stage, nav dock and full-size menu, submenu and drawer overlays. Session updates
 * arrive through onState, which allows a full render at most every 500 ms; a 500 ms uiTick loop
 * redraws the player and sync pill and completes deferred work. Which menu and submenu are open is
 * held as the string ids tab and sub. The busy() check defers menu and submenu redraws while the
 * user touches, holds or types, and the pendingMenu and pendingSub flags carry them until tick can
 * draw them. build() throws the whole view tree away on rotation and fullscreen changes, then
 * reopens whatever tab and sub were open.
 */
package tech.bellevo.syncwave;

import android.app.KeyguardManager;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Rational;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import androidx.appcompat.app.AppCompatActivity;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The room screen: a top bar, the player stage, a left/bottom nav and full-width menu overlays.
 * All state comes from the shared {@link RoomSession}; rendering is driven by its listener.
 */
public final class RoomActivity extends AppCompatActivity implements RoomSession.Listener, RoomSession.ScreenLockListener {
  /**
   * Minimum height, in dp, of the portrait bottom-nav host; buildBottomDock converts it with
   * ui.px.
   */
  static final int NAV_DP = 66;
  /**
   * Intent extra key naming a drawer or menu target to open; its value goes through
   * openFromDrawer, so "tv", "dj" and "sub:" targets work here too.
   */
  static final String OPEN = "open";

  /**
   * Null until startSession runs, which is why the join-card phase and most callbacks test s ==
   * null before touching it.
   */
  RoomSession s;
  Ui ui;
  private String roomId;
  PlayerPanel player;
  Menus menus;
  Subs subs;
  LibraryPane library;
  AddMenu add;

  /**
   * Future for a media controller bound to PlaybackService, built in startSession and released in
   * onDestroy.
   */
  private ListenableFuture<MediaController> controller;

  // Shell views
  private FrameLayout root;
  private FrameLayout stage;
  private LinearLayout dockCol;

  private LinearLayout navBox;
  private FrameLayout navHost;
  private boolean fs;
  private MiniPlayerBar mini;
  private FrameLayout miniSlot;
  private View moreBtn;

  private FrameLayout menuLayer; // holds the one opened menu overlay
  private LinearLayout menuCard;
  private View menuHead;
  private View menuDivider;
  private TextView menuTitle;
  private TextView menuStep;

  private LinearLayout menuTop;       // content pinned above the scrolling body
  ScrollView menuScroll;      // the scrolling middle
  private FrameLayout menuFill;       // non-scrolling content (library)
  private LinearLayout menuFoot;      // content pinned below the scrolling body
  /**
   * Starts as an empty object and is replaced wholesale on the UI thread by loadConfig; a failed
   * fetch leaves the empty defaults.
   */
  JSONObject config = new JSONObject();
  /**
   * Set by closeMenu, so tapping Player with nothing open reopens the menu that was last closed.
   */
  private String lastTab;

  private FrameLayout subLayer;
  private View subHead;
  private TextView subTitle;

  private View subDivider;

  ScrollView subScroll;
  private FrameLayout drawerLayer; // sidebar drawer
  private LinearLayout drawerPanel;
  private boolean moreOpen;
  private FrameLayout moreLayer;
  private FrameLayout reqLayer;   // pending request cards, top-right over the stage
  /**
   * Kept only in this activity instance: the room never learns of it, and a new instance starts
   * with the set empty.
   */
  private final Set<Integer> reqDismissed = new HashSet<>();   // request ids hidden locally
  private TextView reqBadge;      // pending-suggestion badge on the Requests-inbox icon (top bar)
  private String navSig;     // memo signature for renderNav
  private long lastFullRender;    // 500ms throttle for render()
  private boolean stateBehind;    // a state arrived inside the throttle window and is not drawn yet
  private long lastMenuRender;    // 2s re-render gate for the list menus
  private boolean keepTopNext;     // the next forced render of the add menu rebuilds its top too
  private VizSaver vizSaver;      // TV only
  private Boolean vizWas;         // last viz state (auto-fullscreen on change)

  private TextView syncPill;
  private SyncRingView syncRing;

  private TextView hostBadge;
  private TextView roomTitle;
  private TextView roomCode;
  private String tab; // open menu id, or null
  private String sub; // open submenu id, or null
  private String subId; // target (device id ...), or null
  private boolean menuRendering; // re-entrancy guards
  private boolean subRendering;
  private boolean pendingMenu; // a background update wants the open menu redrawn, deferred
  private boolean pendingSub; // same for the open submenu
  private boolean inPip; // in Picture-in-Picture: hide the dock
  private boolean holding; // a control is being held: freeze the re-render
  private long interactAt; // last touch: the rendered menu is left alone while you work in it
  private Runnable permsThen;
  private String pendingName;  // a name to apply to this device once the room state shows it
  private String pendingOpen;   // an "open" extra waiting for the shell to build

  /**
   * Main-looper handler for the tick loop and deferred re-renders; onDestroy removes every
   * callback and message on it.
   */
  final Handler h = new Handler(Looper.getMainLooper());

  /**
   * Each result goes to onFilesPicked, which passes the picked URIs to the add menu's uploader
   * when that menu exists.
   */
  private final ActivityResultLauncher files = registerForActivityResult(
      new ActivityResultContracts.OpenMultipleDocuments(), this::onFilesPicked);
  private final ActivityResultLauncher notif = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(), RoomActivity::onRequestResult);
  private final ActivityResultLauncher mic = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(), this::onMicResult);
  private final ActivityResultLauncher perms = registerForActivityResult(
      new ActivityResultContracts.RequestMultiplePermissions(), this::onPermsResult);
  /**
   * One-shot callback for requestMic; onMicResult runs it on a grant and clears it in either case.
   */
  private Runnable micGranted;

  private int uiNight = -1; // last seen dark-mode bits, to recreate on a real switch

  /**
   * Repeats every 500 ms; the repost sits outside the try so that a throwing tick() does not stop
   * the loop. startSession removes any queued copy before posting, so only one loop runs.
   */
  private final Runnable uiTick = new Runnable() {
    @Override public void run() {
      try { tick(); } catch (Throwable ignored) { }
      h.postDelayed(this, 500);
    }
  };

  /**
   * Builds the screen in one of three ways: it hands off to DjActivity, shows the join card, or
   * starts the session straight away.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RoomSession active = RoomSession.current();
    // An open DJ-studio session in which this device is admin goes straight to the DJ screen, and
    // this activity finishes before building anything.
    if (active != null && !active.isClosed() && active.djStudio && active.isAdmin) {
      DjActivity.openDirect(this);
      finish();
      return;
    }
    App.orient(this, 1);
    // Seeds uiNight with the current mode, so the first configuration change compares against it
    // rather than reporting a switch.
    nightChanged(getResources().getConfiguration());
    Immersive.apply(this);
    ui = new Ui(this);
    roomId = getIntent().getStringExtra("room");
    pendingOpen = getIntent().getStringExtra(OPEN);
    // The extra is cleared so a recreate of this activity, which keeps the same intent, does not
    // open the target a second time; render() consumes pendingOpen once the shell and state exist.
    getIntent().removeExtra(OPEN);
    // Without a "room" extra the live session's room is used; with neither, there is nothing to
    // show and the screen closes.
    if (roomId == null && RoomSession.current() != null) roomId = RoomSession.current().roomId;
    if (roomId == null) { finish(); return; }

    root = new FrameLayout(this);
    root.setBackgroundColor(ui.bg);
    setContentView(root);
    if (App.isTv()) vizSaver = new VizSaver(root);
    Immersive.pad(root);
    // Runs whether or not the join card is shown, since the request only needs the room server and
    // device identity.
    loadConfig();
    // Back retraces what you opened: drawer, menu, submenu, fullscreen; a bare room moves to the background.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() { back(); }
    });

    // Reuse a live session for this room; a remembered join or a host token skips the join card.
    RoomSession current = RoomSession.current();
    // A session counts as reusable only if it is open and belongs to this room; any other live
    // session is not picked up here.
    boolean reuse = current != null && current.roomId.equals(roomId) && !current.isClosed();
    boolean remembered = "1".equals(Prefs.get(this, "joined." + roomId, "0"));
    boolean host = Prefs.adminToken(this, roomId) != null;
    // A TV with no reusable session and no host token skips the join form: it takes a default name
    // if it has none, marks the room joined and starts at once.
    if (App.isTv() && !reuse && !host) {
      // TVs go straight to the player with no join form, so a nameless TV gets a default name.
      if (Prefs.get(this, "name", "").isEmpty()) {
        Prefs.setName(this, "TV \u00b7 " + Build.MODEL);
      }
      Prefs.put(this, "joined." + roomId, "1");
      pendingName = Prefs.name(this);
      startSession();
      return;
    }
    // A host token also writes the joined flag, so later visits take the remembered path even
    // without the token.
    if (reuse || remembered || host) {
      if (host) Prefs.put(this, "joined." + roomId, "1");
      startSession();
    } else {
      showJoin();
    }
  }

  /** Fetch the room title so the join card can greet you by name. Best-effort; falls back to the id. */
  void fetchRoomTitle(final TextView titleView) {
    try {
      JSONObject response = new Api(Prefs.roomServer(this, roomId), Prefs.deviceId(this),
          Prefs.name(this)).get("/rooms/" + roomId);
      final String name = response.optJSONObject("room") == null ? roomId
          : response.optJSONObject("room").optString("name", roomId);
      runOnUiThread(() -> setJoinTitle(titleView, name));
    } catch (Api.ApiException e) {
      // Only a real miss navigates away; a transient error keeps the join screen up.
      if (e.status == 404) runOnUiThread(this::onRoomMissing);
    } catch (Exception ignored) { }
  }

  /**
   * Static and touches only the given view, so it must be called on the UI thread, as
   * fetchRoomTitle does through runOnUiThread.
   */
  static void setJoinTitle(TextView titleView, String name) {
    titleView.setText("Join " + name);
  }

  /** GET /config best-effort; failure keeps the defaults. */
  private void loadConfig() {
    // The GET runs on a fresh thread, and only the assignment is posted back, so config is read
    // and written on the UI thread alone.
    new Thread(() -> {
      try {
        JSONObject response = new Api(Prefs.roomServer(this, roomId), Prefs.deviceId(this),
            Prefs.name(this)).get("/config");
        runOnUiThread(() -> config = response);
      } catch (Exception ignored) {
      }
    }).start();
  }

  /** The notification permission needs no follow-up either way. */
  static void onRequestResult(Boolean granted) { }

  /**
   * A grant runs the waiting callback if there is one; a denial only shows the toast. The callback
   * is dropped in both cases, so a second grant does not run it again.
   */
  void onMicResult(Boolean granted) {
    if (granted && micGranted != null) micGranted.run();
    else if (!granted) toast("Calibration needs the microphone. Allow it in the phone's settings for SyncWave.");
    micGranted = null;
  }

  /**
   * The follow-up runs whatever was granted or denied; the open menu is then redrawn, because
   * menus such as the permissions one show the current grant state.
   */
  void onPermsResult(Map<String, Boolean> grants) {
    Runnable then = permsThen;
    permsThen = null;
    if (then != null) then.run();
    if (tab != null) renderMenu(true);
  }

  /**
   * Called only on a 404 from the title fetch: the room is dropped from the recent list and the
   * screen closes.
   */
  private void onRoomMissing() {
    toast("This session doesn't exist.");
    Prefs.removeRecentRoom(this, roomId);
    finish();
  }

  void onFilesPicked(List<Uri> uris) {
    if (add != null) add.upload(uris);
  }

  /**
   * The order matters: s and the listener come before the panels and build(), because build()
   * calls render() and the panels read the session. The controller, permission prompts and tick
   * loop follow once the shell exists.
   */
  private void startSession() {
    s = RoomSession.open(this, roomId);
    // Marks the session as past the join gate; the join-card path only sets it once the user taps
    // Join.
    s.joined = true; // past the join gate
    // Fall back to the remembered name when no join prompt set one.
    String storedName = Prefs.get(this, "name", "");
    // A name chosen on the join card or set for a TV has priority; otherwise the stored name
    // becomes pending, and render() sends it to the room only if the room's name for this device
    // differs.
    if (pendingName == null && !storedName.isEmpty()) pendingName = storedName;
    s.addListener(this);
    Prefs.addRecentRoom(this, roomId);
    player = new PlayerPanel(this);
    menus = new Menus(this);
    subs = new Subs(this);
    add = new AddMenu(this);
    build();
    SessionToken token = new SessionToken(this, new ComponentName(this, PlaybackService.class));
    controller = new MediaController.Builder(this, token).buildAsync();
    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
    // prompt; onRequestResult ignores the answer.
    if (Build.VERSION.SDK_INT >= 33
        && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
      notif.launch("android.permission.POST_NOTIFICATIONS");
    }
    askBatteryOnce();
    // closeAll returns early for each layer that is not open; leaving fullscreen forces another
    // full build() with the dock and top bar back.
    closeAll();
    if (fs) setFullscreen(false);
    // Removing first means that a second startSession restarts the loop rather than running two
    // loops at once.
    h.removeCallbacks(uiTick);
    h.post(uiTick);
  }

  /** Touches inside an open menu or submenu count as interaction, so a pushed re-render waits. */
  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    // When the visualizer saver takes a touch, a cancelled copy is sent down the tree so children
    // end any gesture they had begun, and the real event is consumed.
    if (vizSaver != null && vizSaver.onTouch(event)) {
      MotionEvent cancel = MotionEvent.obtain(event);
      cancel.setAction(MotionEvent.ACTION_CANCEL);
      super.dispatchTouchEvent(cancel); // let child touch state end
      cancel.recycle();
      return true;
    }
    int action = event.getActionMasked();
    // Only down and move events count, so a finger moving over an open menu keeps pushing back the
    // 1.5 s quiet window that busy() checks.
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
      boolean overMenu = menuLayer != null && menuLayer.getVisibility() == View.VISIBLE
          || subLayer != null && subLayer.getVisibility() == View.VISIBLE;
      if (overMenu) interacting();
    }
    return super.dispatchTouchEvent(event);
  }

  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    if (vizSaver != null && vizSaver.onKey(event)) return true;
    return super.dispatchKeyEvent(event);
  }

  /** A hold is going on: freeze re-renders until release. */
  public void holding(boolean down) { holding = down; interacting(); }
  /** Stamp "interacted just now". */
  public void interacting() { interactAt = SystemClock.elapsedRealtime(); }

  /** Defer redraws while something is held, was just touched, or a text field has focus. */
  private boolean busy() {
    // Example: a touch at t = 10.0 s defers an update at 11.2 s; the first tick at or after 11.5 s
    // finds busy() false and draws the pending redraw. A focused EditText holds redraws for as
    // long as it has focus.
    if (holding) return true;
    if (SystemClock.elapsedRealtime() - interactAt < 1500L) return true;
    return getCurrentFocus() instanceof EditText;
  }

  /**
   * Rebuilds the whole view tree from nothing on session start, rotation and fullscreen changes;
   * view fields such as menuLayer, navBox and syncPill are all reassigned, so references to old
   * views go stale.
   */
  private void build() {
    boolean landscape = landscape();
    // The old mini player is stopped before its views are thrown away, since a new one is created
    // in buildBottomDock.
    if (mini != null) mini.stop();
    navSig = null; // the shell was rebuilt from scratch: the memoized nav no longer exists
    // Every rebuild writes the nav as expanded into the prefs.
    Prefs.put(this, "nav.collapsed", "0");
    root.removeAllViews();
    LinearLayout outer = ui.col();
    // In fullscreen the top bar is left out, so syncPill and reqBadge keep the views from the last
    // non-fullscreen build.
    if (!fs) outer.addView(topbar(landscape), Ui.fillW());

    LinearLayout body = landscape ? ui.row() : ui.col();
    stage = new FrameLayout(this);
    // Children stack in insertion order: player, request cards, menu overlay, then submenu
    // overlay, so a submenu covers the menu and both cover the cards.
    stage.addView(player.build(landscape, fs), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    reqLayer = new FrameLayout(this);
    stage.addView(reqLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP));
    menuLayer = menuWindow();
    stage.addView(menuLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    subLayer = subWindow();
    stage.addView(subLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The dock is built even in fullscreen, but in that case it is never added to the layout.
    boolean showDock = !fs && !inPip;
    View dock = buildBottomDock(landscape);
    dock.setVisibility(showDock ? View.VISIBLE : View.GONE);
    // Fullscreen gives the stage the whole body; landscape puts a 76 dp side nav beside a pane of
    // stage over dock; portrait stacks stage over dock.
    if (fs) {
      body.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    } else if (landscape) {
      body.addView(nav(true), new LinearLayout.LayoutParams(ui.px(76), ViewGroup.LayoutParams.MATCH_PARENT));
      LinearLayout pane = ui.col();
      pane.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      pane.addView(dock, Ui.fillW());
      body.addView(pane, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    } else {
      body.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
      body.addView(dock, Ui.fillW());
    }
    outer.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    root.addView(outer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The more and drawer layers go on root over everything, including the top bar, and start
    // hidden.
    moreLayer = new FrameLayout(this);
    moreLayer.setVisibility(View.GONE);
    moreLayer.setOnClickListener(v -> toggleMore(false));
    root.addView(moreLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    drawerLayer = new FrameLayout(this);
    drawerLayer.setVisibility(View.GONE);
    root.addView(drawerLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // The tab and sub ids outlive a rebuild, so their overlays are shown again and redrawn with
    // force into the new containers.
    if (tab != null) {
      menuLayer.setVisibility(View.VISIBLE);
      renderMenu(true);
    }
    if (sub != null) {
      subLayer.setVisibility(View.VISIBLE);
      renderSub(true);
    }
    // Keep the screen on while fullscreen.
    if (fs) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // A black background in fullscreen sits behind the letterboxed player; otherwise it is the
    // theme background.
    root.setBackgroundColor(fs ? 0xFF000000 : ui.bg);
    refreshPipParams();
    render();
  }

  /**
   * Builds the dock column of the mini-player slot and, in portrait, the bottom nav. In landscape
   * no nav goes in the dock: the side nav that build() creates afterwards becomes navBox, and the
   * footer inset padding goes on the mini-player wrapper instead.
   */
  private View buildBottomDock(boolean landscape) {
    dockCol = ui.col();
    dockCol.setBackgroundColor(Color.TRANSPARENT);
    FrameLayout wrap = new FrameLayout(this);
    miniSlot = new FrameLayout(this);
    mini = new MiniPlayerBar(this, this::closeAll, null);
    View miniView = mini.build();
    // MiniPlayerBar.build may return null, in which case the slot stays empty and showMini never
    // shows it.
    if (miniView != null) miniSlot.addView(miniView, mini.frameLp());
    wrap.addView(miniSlot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    dockCol.addView(wrap, Ui.fillW());
    navHost = new FrameLayout(this);
    if (!landscape) {
      final int navHeight = ui.px(NAV_DP);
      final View footNav = nav(false);
      navHost.addView(footNav, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      dockCol.addView(navHost, Ui.fillW());
      navHost.setMinimumHeight(navHeight);
      Immersive.padFooter(footNav);
    } else {
      nav(false);
      Immersive.padFooter(wrap);
    }
    return dockCol;
  }

  /**
   * Closes from the top layer down: drawer, more layer, submenu, then menu.
   */
  void closeAll() { if (drawerOpen()) closeDrawer(); toggleMore(false); closeSub(); closeMenu(); }
  /**
   * Null or empty messages are dropped, so callers can pass a missing server message without
   * checking it.
   */
  public void toast(String message) { if (message != null && !message.isEmpty()) App.toast(this, message); }

  /**
   * Tabs reached through the More entry; while one is open the More button draws as active, and
   * navTap closes it rather than opening More. A null id is false.
   */
  private static boolean inMoreFamily(String id) {
    return "more".equals(id) || "developer".equals(id) || "share".equals(id) || "session".equals(id)
        || "playlists".equals(id) || "device".equals(id) || "permissions".equals(id) || "hotspot".equals(id)
        || "bug".equals(id) || "output".equals(id) || "room".equals(id);
  }

  /**
   * Linear scan of Menus.NAV_TABS; a null id matches nothing, since equals(null) is false.
   */
  private static boolean isNavTab(String id) {
    for (String navTab : Menus.NAV_TABS) {
      if (navTab.equals(id)) return true;
    }
    return false;
  }

  /**
   * A different room finishes this screen and starts the new intent on its own. For the same room,
   * an open target is used only once the session has state; otherwise the extra is dropped.
   */
  @Override public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String newRoom = intent.getStringExtra("room"); // a different room: end this screen, open that one
    if (newRoom != null && !newRoom.equals(roomId)) {
      finish();
      startActivity(intent);
      return;
    }
    String open = intent.getStringExtra(OPEN);
    if (open != null && s != null && s.state != null) openFromDrawer(open);
  }

  /**
   * The viz check runs before the throttle, so fullscreen follows the view even when the render is
   * skipped. The first call only records vizWas, so opening a room already in viz does not toggle
   * fullscreen.
   */
  @Override public void onState() {
    // Auto-fullscreen when the room's view switches to or from viz; only an actual change toggles it.
    try {
      JSONObject pb = s == null ? null : s.playback();
      boolean inViz = pb != null && pb.optJSONObject("track") != null && "viz".equals(pb.optString("view"));
      if (vizWas != null && inViz != vizWas) setFullscreen(inViz);
      vizWas = inViz;
    } catch (Throwable ignored) { }
    long nowMs = SystemClock.elapsedRealtime();
    // A full render at most every 500ms; in between only the cheap player tick runs.
    if (nowMs - lastFullRender < 500) {
      if (player != null) player.tick();
      stateBehind = true; // tick() draws it once the 500 ms are up
      return;
    }
    stateBehind = false;
    lastFullRender = nowMs;
    render();
  }

  /**
   * The session ended, so its message is shown and the screen closes.
   */
  @Override public void onClosed(String message) {
    toast(message);
    finish();
  }

  @Override public void onToast(String message, boolean important) {
    toast(message);
  }

  // Back ladder: drawer, more, submenu, menu, fullscreen, then leave the UI.
  void back() {
    if (drawerOpen()) closeDrawer();
    else if (moreOpen) toggleMore(false);
    else if (sub != null) closeSub();
    else if (tab != null) closeMenu();
    else if (fs) setFullscreen(false);
    else leaveUiKeepingPlayback();
  }

  @Override public void onResume() {
    super.onResume();
    Immersive.apply(this);
    // Re-read on every resume, since the mode callback may have fired while the activity was not
    // in front.
    inPip = Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode();
    applyLockPlaybackFlags(true); // keep playback surfaces usable over the lock screen
    if (s != null && s.youtube != null) s.youtube.activityResume();
    refreshPipParams();
    if (mini != null) mini.paint();
    // Device state can change while away (permissions, output): re-render these menus fresh.
    if (s != null && menuLayer != null
        && ("permissions".equals(tab) || "more".equals(tab) || "add".equals(tab))) {
      renderMenu(true);
    }
    if (library != null && "library".equals(tab)) {
      library.onResume();
    }
    if (vizSaver != null) vizSaver.start();
  }

  /**
   * Pulses the YouTube service only while the session is open.
   */
  @Override public void onStop() {
    super.onStop();
    if (s != null && s.youtube != null && !s.isClosed()) {
      s.youtube.servicePulse();
    }
  }

  @Override public void onPause() {
    super.onPause();
    if (s != null && s.youtube != null) s.youtube.activityPause();
    if (add != null) add.stopPreview();
    if (vizSaver != null) vizSaver.stop();
    // Locked while a video plays: move it into the popup.
    KeyguardManager locks = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    if (locks != null && locks.isKeyguardLocked() && wantsVideoPopup()) {
      tryEnterPip();
    }
  }

  /**
   * removeCallbacksAndMessages(null) stops the tick loop and any posted re-renders or opens. The
   * session keeps running and only loses this listener.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    h.removeCallbacksAndMessages(null);
    if (mini != null) mini.stop();
    if (library != null) library.stop();
    // Detach the UI only; the session itself stays alive.
    if (s != null) s.removeListener(this);
    if (controller != null) MediaController.releaseFuture(controller);
  }

  @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration configuration) {
    super.onPictureInPictureModeChanged(inPip, configuration);
    this.inPip = inPip;
    // The dock shows only when the screen is neither in PiP nor in fullscreen, the same rule
    // renderNav uses.
    if (dockCol != null) dockCol.setVisibility(!inPip && !fs ? View.VISIBLE : View.GONE);
    if (!inPip) Immersive.apply(this);
  }

  @Override public void onUserLeaveHint() {
    super.onUserLeaveHint();
    if (wantsVideoPopup()) tryEnterPip();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) Immersive.apply(this);
  }

  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Only a dark-mode switch recreates the activity; other changes rebuild the shell in place,
    // and the join card, with no session yet, is left as it is.
    if (nightChanged(configuration)) {
      recreate();
      return;
    }
    if (s != null) build();
  }

  /**
   * Besides the YouTube and popup handling, a local player that was meant to be playing and is
   * ready gets play() called once more as the screen goes off; failures are ignored.
   */
  @Override public void onScreenLocked() {
    if (s != null && s.youtube != null) s.youtube.onScreenOff();
    if (wantsVideoPopup()) tryEnterPip();
    try {
      Player localPlayer = PlayerHolder.get(this).player;
      if (localPlayer.getPlayWhenReady() && localPlayer.getPlaybackState() == Player.STATE_READY) {
        localPlayer.play();
      }
    } catch (Throwable ignored) { }
  }

  /**
   * Turns YouTube video off for now and for later visits through the "yt.showVideo" pref. A screen
   * already in PiP goes to the background, since an audio track needs no popup.
   */
  public void onPlayAsAudio() {
    if (s != null && s.youtube != null) s.youtube.setShowVideo(false);
    Prefs.put(this, "yt.showVideo", "0");
    refreshPipParams();
    if (Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode()) moveTaskToBack(true);
    toast("Playing as audio \u2014 popup hidden");
    render();
  }

  /** A double white flash so this device can be spotted in the room. */
  @Override public void onIdentify() {
    final View flash = new View(this);
    flash.setBackgroundColor(Color.WHITE);
    flash.setAlpha(0f);
    root.addView(flash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    flash.animate().alpha(0.85f).setDuration(120).withEndAction(() ->
        flash.animate().alpha(0f).setDuration(240).withEndAction(() ->
            flash.animate().alpha(0.85f).setDuration(120).withEndAction(() ->
                flash.animate().alpha(0f).setDuration(400).withEndAction(() -> root.removeView(flash))
                    .start()).start()).start()).start();
  }

  private boolean landscape() {
    return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
  }

  /** Full-screen join card. */
  private void showJoin() {
    root.removeAllViews();
    FrameLayout outer = new FrameLayout(this);
    LinearLayout card = ui.col();
    card.setPadding(ui.px(24), ui.px(24), ui.px(24), ui.px(24));
    card.setBackground(ui.round(ui.surface, 22, ui.line));
    ImageView brand = new ImageView(this);
    brand.setImageResource(R.drawable.brand_mark);
    card.addView(brand, Ui.lp(ui.px(56), ui.px(56)));
    TextView title = ui.text("Join session", 22, ui.text, true);
    card.addView(title, ui.margins(Ui.fillW(), 0, 12, 0, 4));
    card.addView(ui.muted("Each phone, laptop or speaker joins as one output. Name it so the host can tell them apart.", 14));
    EditText name = ui.input("e.g. Kitchen speaker", Prefs.get(this, "name", ""));
    card.addView(ui.field("Device name", name));
    View join = ui.button("Join with sound", 0, 0, v -> joinWithName(name));
    card.addView(join, ui.margins(Ui.fillW(), 0, 6, 0, 8));
    card.addView(ui.muted("SyncWave keeps playing with the screen locked, and the lock screen has the controls.", 12));
    // Scroll whenever the card outgrows the window.
    ScrollView scroller = new ScrollView(this);
    scroller.setFillViewport(true);
    FrameLayout centered = new FrameLayout(this);
    centered.setPadding(ui.px(16), ui.px(16), ui.px(16), ui.px(16));
    centered.addView(card, new FrameLayout.LayoutParams(Math.min(ui.px(440), getResources().getDisplayMetrics().widthPixels - ui.px(32)), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    scroller.addView(centered, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    outer.addView(scroller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    root.addView(outer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Greet by the room's name when reachable.
    new Thread(() -> fetchRoomTitle(title)).start();
  }

  /** The join card's button: keeps the device name, marks the room joined, starts the session. */
  void joinWithName(EditText name) {
      String n = name.getText().toString().trim();
      if (n.isEmpty()) n = Prefs.name(this);
      Prefs.setName(this, n.substring(0, Math.min(40, n.length())));
      Prefs.put(this, "joined." + roomId, "1");
      pendingName = Prefs.name(this);
      hideKeyboard();
      startSession();
  }

  /**
   * Does nothing when the slot is empty, so an empty slot never takes space.
   */
  private void showMini(boolean show) {
    if (miniSlot != null && miniSlot.getChildCount() > 0) miniSlot.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  /**
   * On API 27 and up the window shows over the lock screen without turning the screen on; the
   * keep-screen-on-while-locked window flag is only ever added here. Failures are ignored.
   */
  private void applyLockPlaybackFlags(boolean enabled) {
    try {
      if (Build.VERSION.SDK_INT >= 27) {
        setShowWhenLocked(enabled);
        ScreenHelper.disableTurnScreenOn(this);
      }
      if (enabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
    } catch (Throwable ignore) { }
  }

  /**
   * One-time battery-optimization exemption request, asked only while the app is still optimized,
   * so background playback isn't throttled.
   */
  private void askBatteryOnce() {
    if ("1".equals(Prefs.get(this, "askedBattery", "0"))) return;
    PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (power == null || power.isIgnoringBatteryOptimizations(getPackageName())) return;
    Prefs.put(this, "askedBattery", "1");
    Intent intent = new Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + getPackageName()));
    try {
      startActivity(new Intent(intent).setPackage("com.android.settings"));
    } catch (Exception ignore) {
      try { startActivity(intent); } catch (Exception ignore2) { /* no settings UI reachable */ }
    }
  }

  /** One-time offer of the floating player, which needs the overlay permission. */
  private void askBubbleOnce() {
    if (App.isTv() || FloatingPlayer.allowed(this) || "1".equals(Prefs.get(this, "askedBubble", "0"))) return;
    Prefs.put(this, "askedBubble", "1");
    new SwDialog(this).setTitle("Floating player")
        .setMessage("Keep the room at hand when you switch apps: a small bubble with the track's artwork that you can drag anywhere. Tap it to come back.\n\nAndroid asks you to allow \u201cDisplay over other apps\u201d for SyncWave.")
        .setPositiveButton("Allow", (dialog, which) -> FloatingPlayer.askPermission(this))
        .setNegativeButton("Not now", null).show();
  }

  /**
   * Shows at most three pending, locally unhidden request cards, pinned top-right, for admins on
   * non-TV devices outside fullscreen and the Requests menu. Example: five pending with one hidden
   * gives live 4 and shown 3, plus a "+ 1 more requests" link that opens the Requests menu.
   */
  private void renderReq() {
    if (reqLayer == null) return;
    reqLayer.removeAllViews();
    if (App.isTv()) return;
    // In the Requests view the inbox is the panel itself, so no cards there.
    if (!s.isAdmin || "requests".equals(tab) || fs) return;
    JSONArray suggestions = s.suggestions();
    LinearLayout stack = ui.col();
    int live = 0, shown = 0;
    for (int i = 0; i < suggestions.length(); i++) {
      JSONObject suggestion = suggestions.optJSONObject(i);
      if (!"pending".equals(suggestion.optString("status"))) continue;
      int id = suggestion.optInt("id");
      if (reqDismissed.contains(id)) continue;                 // hidden locally
      live++;
      if (shown < 3) { shown++; stack.addView(reqCard(suggestion), ui.margins(Ui.fillW(), 0, 0, 0, 8)); }
    }
    if (live > shown) stack.addView(ui.small("+ " + (live - shown) + " more requests", 1,
        v -> openMenu("requests")));
    // With no card shown the layer stays empty, since live can exceed shown only after three
    // cards.
    if (shown == 0) return;
    // The stack's width is the smaller of 360 dp and the screen width minus 24 dp.
    int width = Math.min(ui.px(360), getResources().getDisplayMetrics().widthPixels - ui.px(24));
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
    lp.setMargins(ui.px(10), ui.px(10), ui.px(10), 0);
    reqLayer.addView(stack, lp);
  }

  /** One incoming suggestion as a card: hide, reject, play next or queue. */
  /** Hides a request card here; the request stays pending in the room. */
  void hideRequest(int id) { reqDismissed.add(id); renderReq(); }

  /**
   * A null or missing "by" reads as "A listener" and a null note as nothing; Reject, Play next and
   * Queue each call menus.sug with the request id and the action.
   */
  private View reqCard(final JSONObject suggestion) {
    final int id = suggestion.optInt("id");
    Track track = Track.of(suggestion.optJSONObject("track"));
    LinearLayout card = ui.col();
    card.setPadding(ui.px(14), ui.px(10), ui.px(8), ui.px(12));
    card.setBackground(ui.round(ui.surface, 16, Ui.alpha(ui.accent, 0.5f)));
    card.setElevation(ui.px(8));
    LinearLayout head = ui.row();
    ImageView inbox = new ImageView(this);
    inbox.setImageResource(R.drawable.ic_inbox);
    inbox.setColorFilter(ui.accent);
    head.addView(inbox, ui.margins(Ui.lp(ui.px(16), ui.px(16)), 0, 0, 6, 0));
    head.addView(ui.text(
        (suggestion.isNull("by") ? "A listener" : suggestion.optString("by", "A listener")) + " requests",
        13, ui.text, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    View dismiss = ui.icon(R.drawable.ic_x, "Hide", ui.muted, 32, x -> hideRequest(id));
    head.addView(dismiss);
    card.addView(head);
    card.addView(ui.ellipsize(ui.text(track == null ? "" : track.title, 15, ui.text, true), 2));
    String note = suggestion.isNull("note") ? "" : suggestion.optString("note", "");
    card.addView(ui.ellipsize(ui.muted((track == null ? "" : track.subtitle()) + (note.isEmpty() ? "" : " \u00b7 \u201c" + note + "\u201d"), 12), 2));
    View actions = menus.actions(
        ui.small("Reject", 1, v -> menus.sug(id, "reject", null)),
        ui.small("Play next", 1, v -> menus.sug(id, "approve", "next")),
        ui.small("Queue", 0, v -> menus.sug(id, "approve", "end")));
    card.addView(actions, ui.margins(Ui.fillW(), 0, 8, 6, 0));
    return card;
  }

  /**
   * Runs every 500 ms once the session has state: it redraws the player, catches up a throttled
   * state, drains deferred redraws, then updates the sync pill and orientation.
   */
  private void tick() {
    if (s == null || s.state == null) return;
    player.tick();
    // Completes what onState throttled: with the 500 ms window over, the same call now does the
    // full render.
    if (stateBehind && SystemClock.elapsedRealtime() - lastFullRender >= 500) onState();
    // Deferred menu/submenu redraws run once nothing is touched or focused.
    if (pendingMenu && !busy()) renderMenu(true);
    if (pendingSub && !busy()) renderSub(true);
    if (syncPill != null) {
      Double err;
      Track track = s.track();
      // YouTube tracks report their own sync error; everything else uses the audio engine's, which
      // may be null.
      if (track != null && track.isYouTube() && s.youtube != null) err = s.youtube.errMs;
      else err = s.engine.errMs();
      if (!s.connected) {
        syncPill.setText("offline");
        syncPill.setTextColor(ui.bad);
        if (syncRing != null) {
          syncRing.setColors(ui.bad, Ui.alpha(ui.muted, 0.4f));
          syncRing.setSpinning(true);
        }
      } else if (!s.clock.ready) {
        // While the clock is still settling it shows the seconds left, or a bare "syncing…" at
        // zero.
        int left = s.clock.syncLeftSec();
        syncPill.setText(left > 0 ? "syncing " + left + "s\u2026" : "syncing\u2026");
        syncPill.setTextColor(ui.muted);
        if (syncRing != null) {
          syncRing.setColors(ui.accent, Ui.alpha(ui.muted, 0.4f));
          syncRing.setSpinning(true);
        }
      } else {
        // |current error| + clock jitter, one decimal below 10 ms; <10 good / <40 warn / else bad.
        double m = Math.abs(err == null ? 0.0 : err) + (Double.isNaN(s.clock.jitter) ? 0.0 : s.clock.jitter);
        syncPill.setText("\u00b1" + (m < 10 ? String.format(Locale.US, "%.1f", m) : String.valueOf(Math.round(m))) + " ms");
        int color = m < 10 ? ui.good : m < 40 ? ui.warn : ui.bad;
        syncPill.setTextColor(color);
        if (syncRing != null) {
          syncRing.setColors(color, Ui.alpha(ui.muted, 0.4f));
          syncRing.setSpinning(true);
        }
      }
      // Runs only while the top bar's pill exists, so orientation follows the track on each tick.
      updateOrientationForTrack();
    }
  }

  /**
   * Always clears and hides the more layer; asking to open it goes to openMenu("more"), which
   * opens the drawer.
   */
  private void toggleMore(boolean open) {
    moreOpen = false;
    if (moreLayer != null) {
      moreLayer.removeAllViews();
      moreLayer.setVisibility(View.GONE);
    }
    if (open) {
      openMenu("more");
      return;
    }
    renderNav();
  }

  /** Top bar: menu or leave, logo, room + code, sync pill, then requests and share (or the TV player). */
  private View topbar(boolean landscape) {
    LinearLayout bar = ui.row();
    bar.setPadding(ui.px(12), ui.px(landscape ? 4 : 8), ui.px(10), ui.px(landscape ? 4 : 8));
    bar.setBackgroundColor(Ui.alpha(ui.bg, 0.92f));

    // TVs get a Leave button in place of the drawer button, since the drawer's menus do not open
    // there.
    if (App.isTv()) bar.addView(ui.icon(R.drawable.ic_exit, "Leave room", ui.bad, 42, v -> {
      if (menus != null) menus.leaveRoom();
    }), ui.margins(Ui.wrap(), -4, 0, 4, 0));
    else bar.addView(ui.icon(R.drawable.ic_menu, "Menu: session, settings and more", ui.text, 38, v -> openDrawer()), ui.margins(Ui.wrap(), -4, 0, 4, 0));

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.brand_mark);
    // The logo keeps playback going while leaving the screen, like Back on a bare room.
    logo.setOnClickListener(v -> leaveUiKeepingPlayback());
    bar.addView(logo, ui.margins(Ui.lp(ui.px(30), ui.px(30)), 0, 0, 10, 0));

    LinearLayout roomCol = ui.col();
    roomTitle = ui.ellipsize(ui.text(s != null ? s.roomName() : "SyncWave", 15,
        ui.text, true), 1);
    roomCol.addView(roomTitle, Ui.fillW());
    LinearLayout codeRow = ui.row();
    roomCode = ui.mono(roomId, 11.5f, ui.muted);
    roomCode.setPadding(ui.px(8), ui.px(2), ui.px(8), ui.px(2));
    roomCode.setBackground(ui.round(ui.surface, 999, ui.line));
    roomCode.setLetterSpacing(0.06f);
    if (!App.isTv()) roomCode.setOnClickListener(v -> openMenu("share"));
    codeRow.addView(roomCode);
    roomCol.addView(codeRow, ui.margins(Ui.wrap(), 0, 2, 0, 0));
    bar.addView(roomCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    // Sync pill: a ring and the current sync error.
    LinearLayout sync = ui.row();
    sync.setGravity(Gravity.CENTER_VERTICAL);
    sync.setPadding(ui.px(8), ui.px(3), ui.px(10), ui.px(3));
    sync.setBackground(ui.round(ui.surface, 999, ui.line));
    syncRing = new SyncRingView(this);
    syncRing.setColors(ui.accent, Ui.alpha(ui.muted, 0.45f));
    sync.addView(syncRing, ui.margins(Ui.lp(ui.px(14), ui.px(14)), 0, 0, 6, 0));
    // Starts as "syncing…"; tick replaces the text and color every 500 ms.
    sync.addView(syncPill = ui.mono("syncing\u2026", 11.5f, ui.muted));
    bar.addView(sync, ui.margins(Ui.wrap(), 8, 0, 6, 0));

    hostBadge = null; // no host badge in this top bar
    if (App.isTv()) {
      reqBadge = null;
      View tvBadge = ui.icon(R.drawable.ic_tv, "TV player", 0xFFFFFFFF, 42,
          v -> startActivity(new Intent(this, TvActivity.class)));
      tvBadge.setBackground(ui.ripple(ui.brand(10), true));
      bar.addView(tvBadge);
    } else {
      FrameLayout reqWrap = new FrameLayout(this);
      // The inbox toggles: a second tap while Requests is open closes it.
      View inbox = ui.icon(R.drawable.ic_inbox, "Requests", ui.text, 38, v -> {
        if ("requests".equals(tab)) closeMenu();
        else openMenu("requests");
      });
      inbox.setBackground(ui.ripple(ui.round(ui.surface, 10, ui.line), true));
      reqWrap.addView(inbox);
      // Hidden until renderNav finds pending requests; counts above 99 show "99+".
      reqBadge = ui.text("", 10, ui.accentInk, true);
      reqBadge.setGravity(Gravity.CENTER);
      reqBadge.setPadding(ui.px(4), 0, ui.px(4), 0);
      reqBadge.setMinWidth(ui.px(17));
      reqBadge.setBackground(ui.round(ui.accent, 999, 0));
      reqBadge.setVisibility(View.GONE);
      reqWrap.addView(reqBadge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.px(17), Gravity.END | Gravity.TOP));
      bar.addView(reqWrap, ui.margins(Ui.wrap(), 0, 0, 6, 0));
      View share = ui.icon(R.drawable.ic_share, "Session: code, QR and invite", 0xFFFFFFFF, 38, v -> openMenu("share"));
      share.setBackground(ui.ripple(ui.brand(10), true));
      bar.addView(share);
    }
    return bar;
  }

  /** Free rotation in fullscreen video, the default orientation otherwise. */
  private void updateOrientationForTrack() {
    if (s == null) return;
    Track track = s.track();
    boolean video = track != null && (track.isVideo()
        || (track.isYouTube() && s.youtube != null && s.youtube.showingVideo()));
    int want = App.videoOrientation(this, fs && video);
    try {
      // The compare skips calls that would ask for the orientation already in effect; failures are
      // ignored.
      if (getRequestedOrientation() != want) setRequestedOrientation(want);
    } catch (Throwable ignored) { }
  }

  /** True when a video (or a YouTube track with its video shown) is playing. */
  private boolean wantsVideoPopup() {
    if (s == null || s.isClosed()) return false;
    Track track = s.track();
    if (track == null || s.isPaused()) return false;
    return track.isVideo() || (track.isYouTube() && s.youtube != null && s.youtube.showingVideo());
  }

  /**
   * Returns whether the popup was entered: false below API 26, when already in PiP, when no video
   * is playing, or when the system refuses.
   */
  private boolean tryEnterPip() {
    if (Build.VERSION.SDK_INT < 26 || s == null || isInPictureInPictureMode()) return false;
    if (!wantsVideoPopup()) return false;
    try {
      PictureInPictureParams.Builder params = new PictureInPictureParams.Builder()
          .setAspectRatio(popupRatio());
      // On API 31 and up seamless resizing is turned off for the popup.
      if (Build.VERSION.SDK_INT >= 31) params.setSeamlessResizeEnabled(false);
      return enterPictureInPictureMode(params.build());
    } catch (Exception ignored) {
      return false;
    }
  }

  /** Close the open menu, and the add-menu preview with it. */
  public void closeMenu() {
    if (tab == null) return;
    lastTab = tab;
    closeSub();
    if (add != null) add.stopPreview();
    tab = null;
    menuLayer.setVisibility(View.GONE);
    hideKeyboard();
    renderNav();
    renderReq();
  }

  public void closeSub() {
    if (sub == null) return;
    sub = null;
    subId = null;
    subLayer.setVisibility(View.GONE);
    hideKeyboard();
  }

  public boolean drawerOpen() {
    return drawerLayer != null && drawerLayer.getVisibility() == View.VISIBLE;
  }

  /**
   * Rebuilt from nothing on every open. The panel is the smaller of 330 dp and 86% of the screen
   * width; on a 1080 px screen at 3x density that is min(990, 928) = 928 px. It slides in from the
   * left over a fading scrim.
   */
  public void openDrawer() {
    if (drawerLayer == null || s == null || s.state == null) return;
    hideKeyboard();
    drawerLayer.removeAllViews();
    View scrim = new View(this);
    scrim.setBackgroundColor(0x88000000);
    scrim.setOnClickListener(v -> closeDrawer());
    drawerLayer.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    drawerPanel = ui.col();
    drawerPanel.setBackgroundColor(ui.bg);
    drawerPanel.setClickable(true);
    drawerPanel.setElevation(ui.px(16));
    ScrollView scroller = new ScrollView(this);
    LinearLayout list = ui.col();
    list.setPadding(ui.px(14), ui.px(14), ui.px(14), ui.px(10));
    list.addView(menus.sidebar(), Ui.fillW());
    scroller.addView(list);
    drawerPanel.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    View foot = menus.sidebarFoot();
    drawerPanel.addView(foot, Ui.fillW());
    int width = Math.min(ui.px(330), (int) (getResources().getDisplayMetrics().widthPixels * 0.86f));
    drawerLayer.addView(drawerPanel, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
    drawerLayer.setVisibility(View.VISIBLE);
    scrim.setAlpha(0f);
    scrim.animate().alpha(1f).setDuration(180).start();
    drawerPanel.setTranslationX(-width);
    drawerPanel.animate().translationX(0f).setDuration(220).start();
  }

  /**
   * With no panel it just hides the layer; otherwise it slides the panel out by its own width and
   * clears the layer when the slide ends.
   */
  public void closeDrawer() {
    if (!drawerOpen()) return;
    if (drawerPanel == null) {
      drawerLayer.setVisibility(View.GONE);
      return;
    }
    drawerPanel.animate().translationX(-drawerPanel.getWidth()).setDuration(180)
        .withEndAction(() -> {
          drawerLayer.setVisibility(View.GONE);
          drawerLayer.removeAllViews();
        }).start();
  }

  /**
   * "tv" and "dj" open other screens; "sub:" targets close the menu and open that submenu, aimed
   * at this device when it is "device". Any other value is a menu id.
   */
  public void openFromDrawer(String target) {
    closeDrawer();
    if ("tv".equals(target)) {
      startActivity(new Intent(this, TvActivity.class));
      return;
    }
    if ("dj".equals(target)) {
      DjActivity.open(this, null, 0);
      return;
    }
    if (target.startsWith("sub:")) {
      closeMenu();
      openSub(target.substring(4), "device".equals(target.substring(4)) ? s.deviceId : null);
      return;
    }
    openMenu(target);
  }

  /**
   * Blocks every non-player menu on TVs, routes "more" to the drawer, and silently ignores the
   * admin-only session and playlists menus for guests. Otherwise it closes the more layer and any
   * submenu, stops the preview unless going to add, and draws the menu from the top.
   */
  public void openMenu(String tab) {
    // These menus don't open on TV.
    if (App.isTv() && ("add".equals(tab) || "requests".equals(tab) || "library".equals(tab)
        || "share".equals(tab) || "speakers".equals(tab) || "playlists".equals(tab) || "session".equals(tab)
        || "device".equals(tab) || "permissions".equals(tab) || "hotspot".equals(tab)
        || "output".equals(tab) || "room".equals(tab) || "developer".equals(tab) || "bug".equals(tab)
        || "more".equals(tab))) {
      return;
    }
    if ("more".equals(tab)) {
      openDrawer();
      return;
    }
    if (("session".equals(tab) || "playlists".equals(tab)) && !s.isAdmin) return;
    toggleMore(false);
    closeSub();
    if (!"add".equals(tab) && add != null) add.stopPreview();
    this.tab = tab;
    menuLayer.setVisibility(View.VISIBLE);
    // A newly opened menu starts at the top; renderMenuNow later keeps the scroll position across
    // redraws of the same menu.
    menuScroll.scrollTo(0, 0);
    renderMenu(true);
    renderNav();
    renderReq();
  }

  /** Open a submenu over the current menu; guests only reach their own device and a few others. */
  public void openSub(String sub, String subId) {
    if (!s.isAdmin && !sub.equals("guide") && !sub.equals("one") && !sub.equals("eq") && !sub.equals("sleep")
        && !sub.equals("pipe") && (!sub.equals("device") || !s.deviceId.equals(subId))) {
      return;
    }
    this.sub = sub;
    this.subId = subId;
    subLayer.setVisibility(View.VISIBLE);
    subScroll.scrollTo(0, 0);
    renderSub(true);
  }

  /**
   * Creates an empty bar and stores it as navBox; renderNav adds the buttons later. The side nav's
   * hairline is on its right edge, the bottom nav's on its top edge.
   */
  private View nav(boolean vertical) {
    LinearLayout bar = vertical ? ui.col() : ui.row();
    bar.setGravity(Gravity.CENTER);
    GradientDrawable edgeLine = new GradientDrawable();
    edgeLine.setColor(Ui.alpha(ui.line, 0.9f));
    // A translucent body with a 1px hairline on its separating edge: the bottom nav separates from
    // the player above, the side nav from the player to its right.
    int fill = Ui.alpha(ui.surface, 0.97f);
    LayerDrawable background = new LayerDrawable(new Drawable[] {
        edgeLine, new ColorDrawable(fill) });
    // At least 1 px, so the hairline stays visible on low-density screens where 1 dp rounds to
    // zero.
    int edge = Math.max(1, ui.px(1));
    if (vertical) background.setLayerInset(1, 0, 0, edge, 0);
    else background.setLayerInset(1, 0, edge, 0, 0);
    bar.setBackground(background);
    bar.setPadding(ui.px(6), ui.px(6), ui.px(6), ui.px(vertical ? 6 : 4));
    navBox = bar;
    // The buttons are added by renderNav().
    return bar;
  }

  /**
   * "player" is active when no menu or submenu is open, "more" when the more layer is open or a
   * More-family tab is, and any other id when it is the open tab.
   */
  private View navBtn(String id, String label, int icon, int count, boolean vertical, boolean compact) {
    boolean active = "player".equals(id) ? (tab == null && sub == null)
        : "more".equals(id) ? (moreOpen || inMoreFamily(tab))
        : id.equals(tab);
    int ink = active ? ui.accent : ui.muted;
    LinearLayout button = ui.col();
    button.setGravity(Gravity.CENTER);
    button.setPadding(0, ui.px(4), 0, ui.px(4));

    FrameLayout iconBox = new FrameLayout(this);
    ImageView glyph = new ImageView(this);
    glyph.setImageResource(icon);
    glyph.setColorFilter(ink);
    iconBox.setBackground(active ? ui.round(ui.accentSoft, 999, 0) : null); // pill behind the active icon
    iconBox.addView(glyph, new FrameLayout.LayoutParams(ui.px(24), ui.px(24), Gravity.CENTER));
    if (count > 0) {
      // Badge counts above 99 read "99+"; zero or negative counts show no badge.
      TextView badge = ui.text(count > 99 ? "99+" : String.valueOf(count), 10, ui.accentInk, true);
      badge.setGravity(Gravity.CENTER);
      badge.setPadding(ui.px(4), 0, ui.px(4), 0);
      badge.setMinWidth(ui.px(17));
      badge.setBackground(ui.round(ui.accent, 999, 0));
      iconBox.addView(badge, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ui.px(17), Gravity.END | Gravity.TOP));
    }
    button.addView(iconBox, Ui.lp(ui.px(58), ui.px(32)));

    if (!compact) {
      TextView l = ui.ellipsize(ui.text(label, 11.5f, ink, active), 1);
      l.setGravity(Gravity.CENTER);
      button.addView(l, ui.margins(Ui.fillW(), 0, 3, 0, 0));
    }
    button.setContentDescription(label + (active ? ", selected" : ""));
    button.setBackground(ui.ripple(ui.round(Color.TRANSPARENT, 16, 0), true));
    button.setOnClickListener(v -> navTap(id));
    return button;
  }

  /** A nav button: tapping the open tab closes it; Player closes every overlay, or reopens the last menu when none is open. */
  void navTap(String id) {
      if ("player".equals(id)) {
        if (tab == null && sub == null && lastTab != null) { openMenu(lastTab); return; }
        closeAll();
      }
      else if ("more".equals(id)) { if (inMoreFamily(tab)) closeMenu(); else openMenu("more"); }
      else if (id.equals(tab)) closeMenu(); else openMenu(id);
  }

  /**
   * Equal weights, so buttons share the bar's height (side nav) or width (bottom nav) evenly.
   */
  private LinearLayout.LayoutParams navLp(boolean vertical) {
    return vertical ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1) : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
  }

  /** The menu as a full-width overlay: header (title + close), pinned top, scrolling body, foot. */
  private FrameLayout menuWindow() {
    FrameLayout overlay = new FrameLayout(this);
    overlay.setVisibility(View.GONE);
    overlay.setBackgroundColor(ui.bg);
    menuCard = ui.col();
    menuCard.setBackgroundColor(ui.bg);

    menuHead = ui.row();
    menuHead.setPadding(ui.px(16), ui.px(8), ui.px(6), ui.px(8));
    menuTitle = ui.ellipsize(ui.text("", 18, ui.text, true), 1);
    ((LinearLayout) menuHead).addView(menuTitle);
    menuStep = ui.mono("", 11.5f, ui.muted);
    ((LinearLayout) menuHead).addView(menuStep, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 10, 0, 0, 0));
    ((LinearLayout) menuHead).addView(ui.icon(R.drawable.ic_x, "Close", ui.muted, 42, v -> closeMenu()));
    menuCard.addView(menuHead, Ui.fillW());
    menuDivider = ui.divider();
    menuCard.addView(menuDivider);

    menuTop = ui.col();
    menuTop.setPadding(ui.px(12), ui.px(8), ui.px(12), ui.px(6));
    menuTop.setVisibility(View.GONE);
    menuCard.addView(menuTop, Ui.fillW());

    menuScroll = new ScrollView(this);
    menuScroll.setFillViewport(true);
    menuCard.addView(menuScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    menuFill = new FrameLayout(this); // non-scrolling content (library) fills the same space
    menuFill.setVisibility(View.GONE);
    menuCard.addView(menuFill, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    menuFoot = ui.col();
    menuFoot.setPadding(ui.px(10), ui.px(8), ui.px(10), ui.px(10));
    menuCard.addView(menuFoot, Ui.fillW());
    overlay.addView(menuCard, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    return overlay;
  }

  /** The single submenu overlay, above the menu. */
  private FrameLayout subWindow() {
    FrameLayout overlay = new FrameLayout(this);
    overlay.setVisibility(View.GONE);
    overlay.setBackgroundColor(ui.bg);
    LinearLayout page = ui.col();
    page.setBackgroundColor(ui.bg);
    page.setClickable(true); // taps on empty space must not fall through to the player underneath
    subHead = ui.row();
    subHead.setVisibility(View.GONE);
    subTitle = ui.ellipsize(ui.text("", 17, ui.text, true), 1);
    ((LinearLayout) subHead).addView(subTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    ((LinearLayout) subHead).addView(ui.icon(R.drawable.ic_x, "Close", ui.muted, 42, v -> closeSub()));
    page.addView(subHead, Ui.fillW());
    subDivider = ui.divider();
    subDivider.setVisibility(View.GONE);
    page.addView(subDivider);
    subScroll = new ScrollView(this);
    subScroll.setFillViewport(true);
    page.addView(subScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    overlay.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    return overlay;
  }

  /**
   * Compares only the night-mode bits; the first call after creation just records them and returns
   * false.
   */
  private boolean nightChanged(Configuration configuration) {
    int night = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    boolean changed = uiNight != -1 && night != uiNight;
    uiNight = night;
    return changed;
  }

  /** 16:9 for video (or YouTube with its video shown), square otherwise. */
  private Rational popupRatio() {
    Track track = s == null ? null : s.track();
    boolean video = track != null && (track.isVideo()
        || (track.isYouTube() && s.youtube != null && s.youtube.showingVideo()));
    return video ? new Rational(16, 9) : new Rational(1, 1);
  }

  /**
   * On API 31 and up the system may enter the popup on its own, but only while a video is playing;
   * it is refreshed on builds, renders and resumes so it follows the track.
   */
  private void refreshPipParams() {
    if (Build.VERSION.SDK_INT < 26 || s == null) return;
    try {
      PictureInPictureParams.Builder params = new PictureInPictureParams.Builder()
          .setAspectRatio(popupRatio());
      if (Build.VERSION.SDK_INT >= 31) params.setAutoEnterEnabled(wantsVideoPopup());
      setPictureInPictureParams(params.build());
    } catch (Exception ignored) { }
  }

  /**
   * A call made while a render is in progress is posted to run afterwards with the same force,
   * rather than nesting a rebuild inside the one already running.
   */
  public void renderMenu(boolean force) {
    if (tab == null || s == null || s.state == null) return;
    if (menuRendering) {
      h.post(() -> renderMenu(force));
      return;
    }
    menuRendering = true;
    try {
      renderMenuNow(force);
    } finally {
      menuRendering = false;
    }
  }

  /**
   * The next forced render redraws the add menu's body but keeps its pinned top.
   */
  public void renderMenuBody() {
    keepTopNext = true;
    renderMenu(true);
  }

  /**
   * Forms redraw only when forced; other menus wait while the user is busy, and list menus are
   * redrawn at most every 2 s unless forced.
   */
  private void renderMenuNow(boolean force) {
    boolean formHeavy = "add".equals(tab) || "share".equals(tab) || "developer".equals(tab)
        || "bug".equals(tab) || "library".equals(tab) || "permissions".equals(tab)
        || "hotspot".equals(tab) || "room".equals(tab)
        || "output".equals(tab); // forms are rebuilt only on user action
    boolean scrolling = "speakers".equals(tab) || "queue".equals(tab) || "history".equals(tab)
        || "requests".equals(tab) || "more".equals(tab);
    long now = SystemClock.elapsedRealtime();
    // A form skips the live update without setting pendingMenu, so it changes only on a user
    // action; a busy list menu is queued for tick.
    if (!force && (formHeavy || busy())) {
      // A live update during interaction is queued and redrawn once the interaction ends.
      if (!formHeavy) pendingMenu = true;
      return;
    }
    // 2s re-render gate for the list menus, so frequent updates don't rebuild them constantly.
    if (!force && scrolling && (now - lastMenuRender) < 2000) {
      pendingMenu = true;
      return;
    }
    pendingMenu = false;
    lastMenuRender = now;
    // The header is hidden for every menu, even though its title text is still set.
    if (menuHead != null) menuHead.setVisibility(View.GONE);
    if (menuDivider != null) menuDivider.setVisibility(View.GONE);
    if (menuCard != null) menuCard.setBackgroundColor(ui.bg);
    menuTitle.setText(Menus.title(tab, s.isAdmin));
    menuStep.setText("");

    // The library view is built once and moved into menuFill if it is elsewhere; it fills the
    // space without scroll, top or foot.
    if ("library".equals(tab)) {
      if (library == null) library = new LibraryPane(this);
      View libraryView = library.view(); // built once, then reused
      if (libraryView.getParent() != menuFill) {
        if (libraryView.getParent() != null) ((ViewGroup) libraryView.getParent()).removeView(libraryView);
        menuFill.removeAllViews();
        menuFill.addView(libraryView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      }
      menuScroll.setVisibility(View.GONE);
      menuFill.setVisibility(View.VISIBLE);
      menuTop.setVisibility(View.GONE);
      menuFoot.setVisibility(View.GONE);
      return;
    }
    menuFill.setVisibility(View.GONE);
    menuScroll.setVisibility(View.VISIBLE);

    // The scroll position is read before the body is replaced and restored after layout by a post.
    int scrollY = menuScroll.getScrollY();
    LinearLayout body = ui.col();
    // Speakers fills the viewport with narrower padding and does not restore scroll position; the
    // other menus scroll to where they were.
    boolean edgeToEdge = "speakers".equals(tab);
    body.setPadding(ui.px(edgeToEdge ? 8 : 12), ui.px(4), ui.px(edgeToEdge ? 8 : 12), ui.px(edgeToEdge ? 4 : 16));
    View bodyView = menus.body(tab);
    if (edgeToEdge) {
      body.addView(bodyView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
      menuScroll.removeAllViews();
      menuScroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    } else {
      body.addView(bodyView, Ui.fillW());
      menuScroll.removeAllViews();
      menuScroll.addView(body);
      menuScroll.post(() -> menuScroll.scrollTo(0, scrollY)); // keep the scroll position across re-renders
    }

    // The add menu keeps a mounted top on unforced renders and on forced ones after
    // renderMenuBody; a plain forced render rebuilds it. Any other menu always rebuilds its top.
    boolean topAlreadyMounted = "add".equals(tab) && !(force && !keepTopNext) && menuTop.getChildCount() > 0; // keep the add menu's top across renders
    keepTopNext = false;
    if (!topAlreadyMounted) {
      View top = menus.top(tab);
      menuTop.removeAllViews();
      if (top != null) menuTop.addView(top, Ui.fillW());
      menuTop.setVisibility(top == null ? View.GONE : View.VISIBLE);
    }
    // menus.foot is called on every pass, but for the add menu its result is mounted only on
    // forced renders.
    View foot = menus.foot(tab);
    boolean footAlreadyMounted = "add".equals(tab) && !force;
    if (!footAlreadyMounted) {
      menuFoot.removeAllViews();
      if (foot != null) menuFoot.addView(foot, Ui.fillW());
      menuFoot.setVisibility(foot == null ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Forced calls always redraw; unforced ones redraw only submenus that Subs.stable does not mark
   * stable and only when not busy. A call made during a redraw is posted to run afterwards,
   * forced.
   */
  public void renderSub(boolean force) {
    if (sub == null || s == null || s.state == null) return;
    if (subRendering) {
      h.post(() -> renderSub(true));
      return;
    }
    if (force || !Subs.stable(sub) && !busy()) {
      pendingSub = false;
      subTitle.setText(Subs.title(sub, subId, s));
      subRendering = true;
      try {
        int scrollY = subScroll.getScrollY();
        LinearLayout body = ui.col();
        body.setPadding(ui.px(16), ui.px(12), ui.px(16), ui.px(20));
        body.addView(subs.body(sub, subId), Ui.fillW());
        subScroll.removeAllViews();
        subScroll.addView(body);
        subScroll.post(() -> subScroll.scrollTo(0, scrollY));
      } finally {
        subRendering = false;
      }
      return;
    }
    // Stable submenus ignore background updates entirely; others are flagged for tick to redraw
    // later.
    if (!Subs.stable(sub)) pendingSub = true;
  }

  /**
   * The full redraw driven by session state; it also opens a target from the launch intent and
   * applies a pending device name once the room lists this device.
   */
  public void render() {
    if (s == null || s.state == null || player == null) return;
    String open = pendingOpen;
    if (open != null && menuLayer != null) {
      pendingOpen = null;
      // Posted so the open runs after this render has finished rather than inside it.
      h.post(() -> openFromDrawer(open));
    }
    JSONObject me = s.me();
    if (pendingName != null && me != null) {
      // The name is sent only when it differs from the room's copy, and is cleared either way, so
      // it is tried only once.
      if (!pendingName.equals(me.optString("name"))) menus.patch(s.deviceId, "name", pendingName);
      pendingName = null;
    }
    if (hostBadge != null) hostBadge.setVisibility(s.isAdmin ? View.VISIBLE : View.GONE);
    if (roomTitle != null) roomTitle.setText(s.roomName());
    if (roomCode != null) roomCode.setText(roomId);
    renderNav();
    player.render();
    if (mini != null) mini.paint();
    refreshPipParams();
    // Unforced, so menus and submenus keep their own deferral rules.
    renderMenu(false);
    renderSub(false);
    renderReq();
  }

  /** Rebuild the nav only when its signature changes. */
  private void renderNav() {
    if (navBox == null || fs || s == null) return;
    boolean vertical = navBox.getOrientation() == LinearLayout.VERTICAL;
    JSONArray queue = s.queue();
    JSONObject playback = s.playback();
    int itemId = playback == null ? -1 : playback.optInt("itemId", -1);
    int index = -1;
    for (int i = 0; i < queue.length(); i++) if (queue.optJSONObject(i).optInt("id") == itemId) index = i;
    JSONArray sugs = s.suggestions();
    // Counts all pending requests, including ones hidden here, for both the top-bar badge and the
    // nav signature.
    int pending = 0; for (int i = 0; i < sugs.length(); i++) if ("pending".equals(sugs.optJSONObject(i).optString("status"))) pending++;
    int playableAhead = queue.length() - (index + 1);
    boolean playerOpen = tab == null && sub == null;
    // The inbox badge is a plain view, updated on every pass.
    if (reqBadge != null) {
      reqBadge.setText(pending > 99 ? "99+" : String.valueOf(pending));
      reqBadge.setVisibility(pending > 0 ? View.VISIBLE : View.GONE);
    }
    // The buttons depend only on the admin role, open tab and sub, more state, queue count,
    // pending count and orientation, so an unchanged signature with buttons present skips the
    // rebuild.
    String sig = (s.isAdmin ? "1" : "0") + "|" + tab + "|" + sub + "|" + (moreOpen ? "1" : "0") + "|"
        + playableAhead + "|" + pending + "||" + (vertical ? "r" : "b");
    // The fast path still updates dock visibility and the mini player, since fullscreen, PiP and
    // the open tab can change without changing the buttons.
    if (sig.equals(navSig) && navBox.getChildCount() > 0) {
      // Same buttons, but the dock and mini player still follow fullscreen/PiP and the open tab.
      boolean hideDock = fs || inPip;
      if (dockCol != null) dockCol.setVisibility(hideDock ? View.GONE : View.VISIBLE);
      else navBox.setVisibility(hideDock ? View.GONE : View.VISIBLE);
      if (mini != null) mini.setPlayerMode(playerOpen);
      showMini(!playerOpen);
      return;
    }
    navSig = sig;
    navBox.removeAllViews();
    // Labels are dropped on a side nav when the screen is under 420 dp tall.
    boolean compact = vertical && getResources().getDisplayMetrics().heightPixels < ui.px(420);
    // TVs get Queue, Player and History; elsewhere Queue and Library come first, Player only for
    // admins, then Speakers and History. Player's icon changes with whether the player view is
    // showing.
    if (App.isTv()) {
      Object[][] tv = {{"queue", "Queue", R.drawable.ic_queue, playableAhead}, {"player", "Player", playerOpen ? R.drawable.ic_eqbars : R.drawable.ic_music, 0},
                       {"history", "History", R.drawable.ic_history, 0}};
      for (Object[] row : tv) navBox.addView(navBtn((String) row[0], (String) row[1], ((Integer) row[2]), ((Integer) row[3]), vertical, compact), navLp(vertical));
    } else {
      Object[][] grid = {{"queue", "Queue", R.drawable.ic_queue, playableAhead}, {"library", "Library", R.drawable.ic_library, 0}};
      Object[][] memberTail = {{"speakers", "Speakers", R.drawable.ic_speaker, 0}, {"history", "History", R.drawable.ic_history, 0}};
      for (Object[] row : grid) navBox.addView(navBtn((String) row[0], (String) row[1], ((Integer) row[2]), ((Integer) row[3]), vertical, compact), navLp(vertical));
      if (s.isAdmin)
        navBox.addView(navBtn("player", "Player", playerOpen ? R.drawable.ic_eqbars : R.drawable.ic_music, 0, vertical, compact), navLp(vertical));
      for (Object[] row : memberTail) navBox.addView(navBtn((String) row[0], (String) row[1], ((Integer) row[2]), ((Integer) row[3]), vertical, compact), navLp(vertical));
    }
    boolean hide = fs || inPip; // no nav in fullscreen or PiP
    if (dockCol != null) dockCol.setVisibility(hide ? View.GONE : View.VISIBLE);
    else navBox.setVisibility(hide ? View.GONE : View.VISIBLE);
    if (mini != null) mini.setPlayerMode(playerOpen);
    showMini(!playerOpen);
  }

  /**
   * Opens the home screen for this device type, with CLEAR_TOP and SINGLE_TOP so an existing
   * instance is reused; the phone home gets the "stay" extra. This screen then finishes.
   */
  public void exitToStart() {
    startActivity((App.isTv() ? new Intent(this, TvHomeActivity.class)
        : new Intent(this, MainActivity.class).putExtra("stay", true))
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    finish();
  }

  public boolean hasMic() {
    return ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Also clears focus, so a focused EditText no longer makes busy() hold redraws.
   */
  public void hideKeyboard() {
    View focused = getCurrentFocus();
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null && focused != null) {
      imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
      focused.clearFocus();
    }
  }

  /** Leave the screen but keep playing: a video goes into the popup, anything else to the background. */
  public void leaveUiKeepingPlayback() {
    if (s != null && !s.isClosed()) {
      if (wantsVideoPopup() && tryEnterPip()) return;
      moveTaskToBack(true);
      return;
    }
    finish();
  }

  public LibraryPane library() {
    if (library == null) library = new LibraryPane(this);
    return library;
  }

  /**
   * Allows several audio and video files at once; the picked URIs go to the add menu's upload.
   */
  public void pickFiles() {
    files.launch(new String[] {"audio/*", "video/*"});
  }

  public void renameDevice() {
    EditText input = ui.input("Device name", Prefs.name(this));
    new SwDialog(this).setTitle("This device's name").setView(input).setPositiveButton("Save", (dialog, which) -> saveDeviceName(input))
        .setNegativeButton("Cancel", null).show();
  }

  /**
   * A blank entry is ignored; otherwise the name is stored locally, given to the session API, and
   * patched onto this device in the room.
   */
  void saveDeviceName(EditText input) {
      String newName = input.getText().toString().trim();
      if (newName.isEmpty()) return;
      Prefs.setName(this, newName);
      s.api.setName(newName);
      menus.patch(s.deviceId, "name", newName);
  }

  /**
   * Only one callback is kept, so a second request before the answer replaces the first.
   */
  public void requestMic(Runnable onGranted) {
    micGranted = onGranted;
    mic.launch("android.permission.RECORD_AUDIO");
  }

  /**
   * A null or empty list runs the follow-up at once with no prompt; otherwise it runs after the
   * system answers.
   */
  public void requestPerms(String[] permissions, Runnable then) {
    if (permissions != null && permissions.length != 0) {
      permsThen = then;
      perms.launch(permissions);
      return;
    }
    if (then != null) then.run();
  }

  /**
   * Does nothing if the mode is unchanged; going fullscreen first closes the more layer, submenu
   * and menu, then both directions rebuild the shell.
   */
  public void setFullscreen(boolean fs) {
    if (this.fs == fs) return;
    this.fs = fs;
    if (fs) {
      toggleMore(false);
      closeSub();
      closeMenu();
    }
    build();
  }

  /**
   * The open submenu id, or null.
   */
  public String subKind() {
    return sub;
  }

  /**
   * The open menu id, or null.
   */
  public String tabId() {
    return tab;
  }
}
