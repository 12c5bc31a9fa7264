package tech.bellevo.syncwave;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The remote control screen: connects to TVs and computers over Wi-Fi or Bluetooth and browses their channels. */
public final class RemoteActivity extends e.o_2 {
  private Ui ui;
  private final Handler h = new Handler(Looper.getMainLooper());
  // Background work runs off the main thread.
  private final ExecutorService io = Executors.newCachedThreadPool();

  /**
   * Insertion-ordered, so devices keep the order they were found in.
   */
  private final Map<String, String[]> found = new LinkedHashMap<String, String[]>();
  private final Map<String, Boolean> recentState = new HashMap<>(); // recent-device key -> whether it answered
  private int recentGen;                               // generation of the last recent-check pass
  // The current screen.
  private String base;
  private String tvAddr;
  private String tvName;
  private String token;
  private boolean web;                                  // true: a computer's page, commands go through the relay

  // UI
  private String tab = "pad";
  private final List<Row> rows = new ArrayList<Row>();
  private androidx.recyclerview.widget.I_2 chAdapter;
  private String chQuery = "", chCountry = "", chLanguage = "";
  private JSONArray groups;                            // channel groups, each with a "name"
  private int highlighted;
  private final List<TextView> chipViews = new ArrayList<TextView>();
  private LinearLayout chChips;
  private HorizontalScrollView chipScroll;
  private TextView chInfo;
  private TextView countryBtn, languageBtn;               // the dropdowns
  private int btAppPage;

  private final Runnable searchLater;
  public interface Page { void got(JSONObject page, String appendTo); }

  // The TV chooser and its sections, kept so fillWifi and fillNearby can refresh them.
  private Modal tvChooser;
  private LinearLayout wifiBox;                      // Wi-Fi section body of the modal
  private LinearLayout nearbyBox;                    // Bluetooth scan results

  /**
   * put ignores any exception JSONObject.put throws, such as one for a NaN number, and that key is
   * simply left unset. The one-argument constructor writes into the object it is given.
   */
  public static final class JSONObjectBuilder { private final JSONObject json; public JSONObjectBuilder() { this(new JSONObject()); } public JSONObject get() { return json; } public JSONObjectBuilder put(String k, Object v) { try { json.put(k, v); } catch (Exception ignored) {} return this; } public JSONObjectBuilder(JSONObject j) { json = j; } }

  // One row of the channel list: a group header or a channel.
  public static final class Row {
    /**
     * A null header marks a channel row.
     */
    final String header;      // set for a row that is a group header, otherwise null
    final JSONObject ch;      // set for a channel row

    public Row(String header, JSONObject ch) { this.header = header; this.ch = ch; }
  }

  // ------------------------------------------------------------------------------ channels

  private View channelsTab() {
    LinearLayout col = ui.col();

    LinearLayout search = ui.row();
    TextView q = ui.input("Search channels", chQuery);
    q.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    q.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      public void onTextChanged(CharSequence s, int a, int b, int c) {}
      public void afterTextChanged(Editable s) {
        String v = s.toString().trim();
        // Trimmed text that is unchanged (for example, only a trailing space added) does not
        // restart the search.
        if (v.equals(chQuery)) return;
        chQuery = v;
        // Every keystroke cancels the pending search and schedules it again, so the search runs
        // only after 400 ms without typing.
        h.removeCallbacks(searchLater);
        h.postDelayed(searchLater, 400);
      }
    });
    search.addView(q, new LinearLayout.LayoutParams(0, -2, 1));
    boolean grid = grid();
    View toggle = ui.icon(grid ? R.drawable.ic_list : R.drawable.ic_grid,
        grid ? "Show as a list" : "Show as a grid", ui.text, 44, new RemoteClickListener(this, 16));
    toggle.setBackground(ui.ripple(ui.round(ui.surface, 12, ui.line), true));
    search.addView(toggle, ui.margins(Ui.wrap(), 8, 0, 0, 0));
    col.addView(search, ui.fillW());

    LinearLayout filters = ui.row();   // country + language
    countryBtn = dropdown(R.drawable.ic_web, "Country", new RemoteClickListener(this, 17));
    languageBtn = dropdown(R.drawable.ic_list, "Language", new RemoteClickListener(this, 18));
    LayoutHelpers.addWeightedView(0, -2, 1, filters, countryBtn);
    filters.addView(languageBtn, ui.margins(new LinearLayout.LayoutParams(0, -2, 1), 8, 0, 0, 0));
    col.addView(filters, ui.margins(ui.fillW(), 0, 8, 0, 0));
    paintDropdowns();

    chChips = ui.row();
    chipScroll = new HorizontalScrollView(this);
    chipScroll.setHorizontalScrollBarEnabled(false);
    chipScroll.addView(chChips);
    col.addView(chipScroll, ui.margins(ui.fillW(), 0, 8, 0, 4));

    chInfo = ui.muted("Loading the channels…", 12.5f);
    col.addView(chInfo, ui.margins(ui.fillW(), 2, 2, 0, 4));

    RecyclerView rv = new RecyclerView(this, null);
    // In grid mode, a 411 dp wide screen gives 411 / 120 = 3 columns and 800 dp gives 6. A 300 dp
    // screen gives 2, raised to the minimum of 3. List mode always uses 1 column.
    final int cols = grid ? Math.max(3, getResources().getConfiguration().screenWidthDp / 120) : 1;
    final GridLayoutManager lm = new GridLayoutManager(cols);
    lm.K = new androidx.recyclerview.widget.v_2() {
      public int getSpanSize(int position) {
        // A group header takes the full row.
        return position < rows.size() && rows.get(position).header != null ? cols : 1;
      }
    };
    rv.setLayoutManager(lm);
    chAdapter = new ChannelAdapter(grid);
    rv.setAdapter(chAdapter);
    rv.j(new androidx.recyclerview.widget.V_2() {
      public void onScrolled(RecyclerView recycler, int dx, int dy) {
        // This runs on every scroll event once the value reaches rows.size() - 12 (88 or more with
        // 100 rows), so loadMore can be called many times in a row.
        if (lm.N0() >= rows.size() - 12) loadMore();
        followCategory(lm.M0());
      }
    });
    col.addView(rv, new LinearLayout.LayoutParams(-1, 0, 1));

    if (groups == null) restartChannels(true);   // nothing loaded yet
    else { paintChips(); paintInfo(); }          // already loaded: just repaint
    return col;
  }

  private void checkOne(final JSONObject r, final int gen) {
    final String k = recentKey(r);
    final boolean isWeb = "web".equals(r.optString("kind"));
    final String ip = r.optString("addr");
    final String code = r.optString("token");
    final String l = r.optString("base");
    io.execute(new RoomFilterTask(this, code, isWeb, l, ip, gen, k));
  }

  private void checkRecent() {
    // Each pass takes a new generation number and hands it to every check it starts, so an answer
    // can be tied to the pass that asked for it.
    final int gen = ++recentGen;
    final List<JSONObject> list = recentDevices();
    // Old answers are removed before painting, so devices show no result until this pass reports
    // back.
    for (JSONObject r : list) recentState.remove(recentKey(r));   // forget any earlier answer
    paintRecent();
    for (JSONObject r : list) checkOne(r, gen);
  }

  // The TV picker: Wi-Fi (Android TV) and Bluetooth in one place.
  private void chooseTv(final BtRemote remote) {
    final Modal m = Modal.make(this, "Your TV", "Wi\u2011Fi or Bluetooth");

    m.body.addView(Modal.section(ui, "Wi\u2011Fi · Android TV / Google TV"), ui.fillW());
    wifiBox = ui.col();
    m.body.addView(wifiBox, ui.fillW());
    // Discovery is stopped before it starts, so each time the chooser opens it begins a fresh
    // search.
    AtvRemote.get(this).stopDiscovery();
    AtvRemote.get(this).discover();
    // Without usable Bluetooth the chooser still shows the Wi-Fi section. It returns early with
    // its own dismiss listener, because no BtRemote is involved.
    if (!btUsable(remote)) {
      m.body.addView(Modal.section(ui, "Bluetooth"), ui.margins(ui.fillW(), 0, 10, 0, 0));
      m.body.addView(ui.muted("Bluetooth is off or not allowed — tap the TV card again to fix it.", 13), ui.fillW());
      m.button("Close", 1, null);
      // Kept so the fill methods can refresh the open chooser.
      tvChooser = m;
      m.dialog.setOnDismissListener(new DismissDispatcher(this, m, 0));
      m.show();
      fillWifi();
      return;
    }
    m.body.addView(Modal.section(ui, "Bluetooth"), ui.margins(ui.fillW(), 0, 10, 0, 0));
    if (remote.stuck()) {
      m.body.addView(ui.muted("Bluetooth needs a restart: turn it off, wait a few seconds, turn it on, then come back.", 13), ui.margins(ui.fillW(), 0, 2, 0, 6));
      m.body.addView(ui.button("Bluetooth settings", R.drawable.ic_bluetooth, 1, new RemoteClickListener(this, 10)), ui.margins(ui.fillW(), 0, 0, 0, 8));
    }
    // One row per paired device.
    String last = Prefs.get(this, "btremote.last", "");
    List<BluetoothDevice> paired = remote.paired();
    if (paired.isEmpty()) m.body.addView(ui.muted("Nothing paired yet.", 13), ui.margins(ui.fillW(), 0, 0, 0, 8));
    for (final BluetoothDevice d : paired) {
      boolean isTv = BtRemote.isTv(d);
      boolean linked = d.equals(remote.host());
      // The label takes the first that applies: Connected, then Used last time, then TV, then
      // Paired device.
      String info = linked ? "Connected" : d.getAddress().equals(last) ? "Used last time" : isTv ? "TV" : "Paired device";
      m.body.addView(Modal.row(ui, isTv ? R.drawable.ic_tv : R.drawable.ic_bluetooth, btName(d), info,
          Modal.badgeArrow(ui, linked ? "On" : "Connect", linked), new ModalClickListener2(m, linked, remote, d)), ui.fillW());
    }

    // Pairing starts on the TV, so the owner gets the steps to follow.
    m.body.addView(Modal.section(ui, "A new TV"), ui.fillW());
    m.body.addView(ui.muted("1. Tap “Make this phone visible”.\n2. On the TV: Settings → Remotes & accessories (or Bluetooth) → Add / Pair.\n3. Pick “TV Remote” and accept the pairing on both. After that the TV connects by itself.", 13),
        ui.margins(ui.fillW(), 4, 0, 0, 8));
    m.body.addView(ui.button("Make this phone visible", R.drawable.ic_bluetooth, 0, new RemoteButtonListener(this, remote, 4)), ui.fillW());

    // Nearby devices found by the scan.
    m.body.addView(Modal.section(ui, "Nearby"), ui.margins(ui.fillW(), 0, 10, 0, 0));
    nearbyBox = ui.col();
    m.body.addView(nearbyBox, ui.fillW());

    if (remote.connected()) m.button("Disconnect", 2, new RemoteModalTask(remote, m));
    m.button("Search again", 1, new RemoteTask3(this, remote, 3));
    m.button("Close", 1, null);
    tvChooser = m;
    m.dialog.setOnDismissListener(new DismissRouter(this, m, remote, 0));
    m.show();
    // A scan starts only with permission. Otherwise fillNearby shows the Allow button instead.
    if (scanAllowed()) remote.scan();
    fillNearby(remote);
    fillWifi();
  }

  private EditText codeInput() {
    EditText c = ui.input("• • • •", "");
    c.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
    c.setGravity(Gravity.CENTER);
    c.setTextSize(34);
    c.setLetterSpacing(0.4f);
    // The code is exactly 4 digits, so input stops at 4 characters.
    c.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    return c;
  }

  // ------------------------------------------------------------------------------ helpers

  private String currentKey() {
    // Builds the same fields a recent-device entry has, so recentKey gives the key stored for this
    // screen. base counts only for a computer's page and is "" for a TV.
    return recentKey(
        new JSONObjectBuilder().put("kind", web ? "web" : "tv").put("addr", tvAddr)
            .put("base", web ? base : "").put("name", tvName).get());
  }

  public static void btRemotePadPress(BtRemote remote) {
    _lambda$btRemotePad$23(remote);
  }

  public static void btRemotePadSwitch(RemoteActivity activity, BtRemote remote) {
    activity._lambda$btRemotePad$30(remote);
  }

  public static void rbVolumeStep(RemoteActivity activity, BtRemote remote) {
    activity._lambda$rbVolume$0(remote);
  }

  public static Runnable getSearchLater(RemoteActivity activity) {
    return activity.searchLater;
  }

  private void doCmd(View anchor, final String what) {
    // anchor may be null, in which case the command is sent without haptic feedback.
    if (anchor != null) anchor.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    // A computer's page is reached through the relay, and a TV directly over the LAN.
    if (web) relay(new JSONObjectBuilder().put("type", "do").put("what", what).get());
    else lan("/remote/do", "what", what);
    // The follow-up runs on the main thread 600 ms after the command is sent.
    h.postDelayed(new RemoteActionTask(this, 17), 600);
  }

  private void dropToken(String key) {
    List<JSONObject> list = recentDevices();
    // The builder wraps r itself rather than a copy, so put clears the token inside the entry held
    // by list, and saveRecent then stores that changed list. Every entry whose key matches loses
    // its token.
    for (JSONObject r : list) if (recentKey(r).equals(key)) new JSONObjectBuilder(r).put("token", "");
    saveRecent(list);
  }

  // Returns the button without adding it to a row.
  private TextView dropdown(int icon, String text, View.OnClickListener onclick) {
    TextView b = ui.button(text, icon, 1, onclick);
    b.setTextSize(13);
    b.setEllipsize(TextUtils.TruncateAt.END);
    return b;
  }

  public static void restartChannelsRow(int i, String query, JSONObject country, RemoteActivity activity) {
    activity._lambda$restartChannels$0(i, country, query);
  }

  public static void rbVolumeChange(RemoteActivity activity, BtRemote remote) {
    activity._lambda$rbVolume$2(remote);
  }

  public static void btKeyboardSend(RemoteActivity activity, BtRemote remote) {
    activity._lambda$btKeyboard$11(remote);
  }

  public static void rbMenuClick2(RemoteActivity activity, Modal menu, View row) {
    activity._lambda$rbMenu$1(menu, row);
  }

  public static String getTab(RemoteActivity activity) {
    return activity.tab;
  }

  public static void chooseTvDismiss(RemoteActivity activity, Modal m, BtRemote remote, DialogInterface dialog) {
    activity._lambda$chooseTv$6(m, remote, dialog);
  }

  public static void btRemotePadTap(BtRemote remote) {
    _lambda$btRemotePad$19(remote);
  }

  public static void btKeyboardKey(RemoteActivity activity, BtRemote remote) {
    activity._lambda$btKeyboard$5(remote);
  }

  public static void btTouchpadMove2(RemoteActivity activity, BtRemote remote) {
    activity._lambda$btTouchpad$13(remote);
  }

  public static String getToken(RemoteActivity activity) {
    return activity.token;
  }

  private void fetchPage(String url, int epoch, int seq, boolean refresh, final Page then) {
    // Snapshot the filters as they are when the request starts.
    final String q0 = chQuery, c0 = chCountry, l0 = chLanguage;
    // epoch and seq travel with the request along with the snapshot taken above.
    io.execute(() -> _lambda$fetchPage$0(url, c0, l0, q0, epoch, seq, refresh, then));
  }

  private void fillNearby(final BtRemote remote) {
    // Nothing to fill until the chooser has built its Nearby section.
    if (nearbyBox == null) return;
    nearbyBox.removeAllViews();
    if (!scanAllowed()) {
      nearbyBox.addView(ui.muted("Allow Nearby devices to find TVs around you.", 13), ui.margins(ui.fillW(), 0, 4, 0, 6));
      nearbyBox.addView(ui.button("Allow", R.drawable.ic_bluetooth, 1, new RemoteClickListener(this, 9)), ui.fillW());
      return;
    }
    for (final BluetoothDevice d : remote.found()) {
      boolean tv = BtRemote.isTv(d);
      boolean doing = d.equals(remote.pairing());
      nearbyBox.addView(Modal.row(ui, tv ? R.drawable.ic_tv : R.drawable.ic_bluetooth, BtRemote.name(d),
          doing ? "Pairing… accept it on the TV" : tv ? "TV · tap to pair and connect" : "Tap to pair and connect",
          Modal.badgeArrow(ui, doing ? "…" : "Pair", false), new ClickDispatcher(remote, d, 20)), ui.fillW());
    }
    // While scanning, the message depends on whether anything was found yet. After the scan, an
    // empty list gets the help text and a non-empty one gets no message.
    String info = remote.scanning() ? (remote.found().isEmpty() ? "Looking for TVs…" : "Still looking…")
        : remote.found().isEmpty() ? "No TVs found. Turn the TV on and open its Bluetooth / remote pairing screen, then Search again." : "";
    if (!info.isEmpty()) nearbyBox.addView(ui.muted(info, 13), ui.margins(ui.fillW(), 4, 4, 0, 6));
  }

  private void fillWifi() {
    if (wifiBox == null) return;
    wifiBox.removeAllViews();
    final AtvRemote atv = AtvRemote.get(this);
    List<AtvRemote.Tv> tvs = atv.found();
    AtvRemote.Tv last = atv.last();
    // The last-used TV is listed first even when discovery hasn't reported it yet.
    if (last != null && !tvs.contains(last)) tvs.add(0, last);
    for (final AtvRemote.Tv tv : tvs) {
      // A row counts as connected only if a connection is open and it is to this very TV.
      boolean linked = atv.connected() && tv.equals(atv.tv());
      boolean paired = AtvRemote.paired(this, tv.host);
      String info = linked ? "Connected" : paired ? "Paired · tap to connect" : "Tap to pair (the TV shows a code)";
      wifiBox.addView(Modal.row(ui, R.drawable.ic_tv, tv.name, info + " · " + tv.host,
          Modal.badgeArrow(ui, linked ? "On" : paired ? "Connect" : "Pair", linked),
          v -> _lambda$fillWifi$0(linked, paired, atv, tv, v)), ui.fillW());
    }
    // Off Wi-Fi, the row points to settings. The "looking" note appears only when on Wi-Fi with
    // nothing found yet.
    if (!atv.onWifi()) {
      wifiBox.addView(ui.muted("This phone isn't on Wi\u2011Fi. Connect it to the same Wi\u2011Fi as the TV.", 13), ui.margins(ui.fillW(), 0, 2, 0, 6));
      wifiBox.addView(ui.button("Wi\u2011Fi settings", R.drawable.ic_web, 1, new RemoteClickListener(this, 4)), ui.margins(ui.fillW(), 0, 0, 0, 6));
    } else if (tvs.isEmpty()) {
      wifiBox.addView(ui.muted("Looking for Android TVs on this Wi\u2011Fi… (the TV must be on, same network)", 13), ui.margins(ui.fillW(), 0, 2, 0, 6));
    }

    // Manual IP entry is always offered, whatever discovery found.
    wifiBox.addView(ui.button("Type the TV's IP address", 0, 2, new ClickDispatcher(this, atv, 19)), ui.fillW());
  }

  private void findHelp() {
    help("Connecting",
        "A TV: same Wi\u2011Fi as this phone, with SyncWave open on it. Tap Connect: the TV shows a 4-digit code, type it here.",
        "A computer: open Live TV on it and press I (the guide). It shows a 4-digit code: tap “A computer's TV page” and type it.",
        "You can also scan the QR code in the TV's or the computer's remote guide.",
        "Recent devices: the screens this phone controlled before, tap one to connect again. ⟳ checks which ones answer; the ones that don't (switched off, SyncWave closed, another Wi\u2011Fi) move to Unavailable. ✕ removes one.");
  }

  // Highlights the chip of the group whose header is at or above the first visible row.
  private void followCategory(int first) {
    // Chips only follow scrolling in the plain grouped list. They don't move during a search,
    // before groups load, or for a negative position.
    if (!chQuery.isEmpty() || groups == null || first < 0) return;
    String name = null;
    // Clamped so a position past the end still searches from the last row. With no rows the loop
    // starts at -1 and never runs, and name stays null.
    for (int i = Math.min(first, rows.size() - 1); i >= 0; i--)
      if (rows.get(i).header != null) { name = rows.get(i).header; break; }
    if (name == null) return;
    for (int i = 0; i < groups.length(); i++) {
      String g = groups.optJSONObject(i).optString("name");
      // The separator is required, so group "News" matches a header starting "News  ·  " but not
      // one starting "News Extra  ·  ". The first matching group wins.
      if (!name.startsWith(g + "  ·  ")) continue;     // two spaces around the dot
      // The chip is already highlighted, so nothing is repainted.
      if (i == highlighted) return;
      highlighted = i;
      for (int j = 0; j < chipViews.size(); j++) {
        TextView view = chipViews.get(j);
        boolean sel = j == i;
        view.setTextColor(sel ? ui.accentInk : ui.text);
        view.setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
        view.setBackground(ui.ripple(sel ? ui.round(ui.accent, 999, 0)
            : ui.round(ui.surface, 999, ui.line), true));
      }
      scrollChipIntoView(i);
      return;
    }
  }

  private void forgotten() {
    // Only a held token needs removing from the recent list. The check has to come before token is
    // cleared below.
    if (token != null) dropToken(currentKey());
    // The saved token is cleared too, so the next start does not reuse it.
    Prefs.put(this, "remote.token", "");
    token = null;
    toast(web ? "The computer forgot this phone. Connect again." : "The TV forgot this phone. Pair again.");
    showFind();
  }

  public static void padTabUpdate(RemoteActivity activity) {
    activity._lambda$padTab$1();
  }

  public static void padTabStart(RemoteActivity activity) {
    activity._lambda$padTab$0();
  }

  public static boolean matchesRemovedDevice(String key, JSONObject device) {
    return _lambda$removeDevice$0(key, device);
  }

  public static void checkOneInBackground(RemoteActivity activity, String token, boolean isWeb, String base, String addr, int gen, String key) {
    activity._lambda$checkOne$0(token, isWeb, base, addr, gen, key);
  }

  public static Ui getUi(RemoteActivity activity) {
    return activity.ui;
  }

  private boolean grid() {
    // With no saved preference the default is "1", so channels start as a grid.
    return "1".equals(Prefs.get(this, "remote.grid", "1"));
  }

  public static void btKeyboardPress(BtRemote remote) {
    _lambda$btKeyboard$4(remote);
  }

  public static void recentRowClick(RemoteActivity activity, String key, String name, View view) {
    activity._lambda$recentRow$0(key, name, view);
  }

  public static void paintChipsClick(RemoteActivity activity, int index) {
    activity._lambda$paintChips$1(index);
  }

  public static void padTabAction(RemoteActivity activity) {
    activity._lambda$padTab$7();
  }

  public static void setBtAppPage(RemoteActivity activity, int btAppPage) {
    activity.btAppPage = btAppPage;
  }
}
