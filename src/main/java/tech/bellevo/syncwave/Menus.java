/*
 * Builds every sidebar page and pinned footer for a room screen from the live RoomSession. Pages
 * are looked up by menu id through body, foot, top and title. Each render reads the session's JSON
 * state afresh: devices, queue, playback, history, suggestions and playlists. Host actions post to
 * room paths through s().call, and their callbacks mostly toast and call kick. UI state that must
 * outlast a rebuild lives in fields here: the expanded session card, the chosen share address,
 * open device cards and bug-report drafts. Toggles change a field and call act.renderMenu(true)
 * instead of editing views in place, and queue dragging runs its edge auto-scroll on a main-thread
 * Handler.
 */
package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** All sidebar sections and pinned footers. */
final class Menus {

  /**
   * Keeps the activity and its Ui helper, but not the session. Pages reach the session through s()
   * so they always use whatever act.s holds at the moment they render or a button is tapped.
   */
  final RoomActivity act; private final Ui ui; public Menus(RoomActivity a) { this.act = a; this.ui = a.ui; }
  /**
   * Reads act.s on every call, so a session replaced on the activity is picked up by the next
   * render without rebuilding this object.
   */
  RoomSession s() { return act.s; }

  /** The top-level pages. */
  static final String[] NAV_TABS = { "queue", "library", "speakers", "history" };

  /** Whether the session card shows its details. */
  private boolean sessionExpanded;
  private boolean shareExpanded;
  /** Which network the room QR points at (index into {@link LanScan#allIpv4}). */
  private int shareIp;

  /** Devices whose settings panel is expanded (device ids). Survives re-renders. */
  private final java.util.HashSet<String> openDevCards = new java.util.HashSet<>();

  /** Runs the auto-scroll while a queue row is dragged near an edge. */
  private final Handler h = new Handler(Looper.getMainLooper());

  /**
   * Maps a menu id to its page and delegates "add" to act.add. Ids without a case get a blank View
   * rather than null, so a caller can always add the result to its container.
   */
  public View body(String id) {
    switch (id) {
      case "queue": return queue(); case "requests": return requests(); case "add": return act.add.body();
      case "playlists": return playlists();
      case "speakers": return speakers(); case "room": return room(); case "session": return session();
      case "device": return device(); case "output": return output();
      case "hotspot": return hotspot(); case "developer": return developer(); case "bug": return bug();
      case "history": return history(); case "permissions": return permissions(); case "share": return share();
    }
    return new View(act);
  }

  /** Pinned actions. */
  public View foot(String id) {
    // Returns the pinned action bar for a page, or null when the page has none. Ids without a case
    // also fall through to null, so callers must expect null.
    switch (id) {
      case "library": return null;
      case "queue": return queueFoot();
      case "speakers": return null;
      case "playlists": return playlistsFoot();
      case "add": return act.add.foot();
      case "room": case "session": case "device": case "output": case "hotspot": case "history": return null;
      case "share": return shareFoot();
      case "developer": return developerFoot();
      case "bug": return actions(fbtn(R.drawable.ic_send, "Send report", true, v -> sendBug()));
      case "permissions": return actions(fbtn(R.drawable.ic_check, "Allow all", true, v -> allowAll()));
      // Hosts get no footer on the requests page. Listeners get one button that opens the library,
      // where a track can be picked as a suggestion.
      case "requests": { if (s().isAdmin) return null;
        return actions(fbtn(R.drawable.ic_plus, "Suggest a track", true, v -> act.openMenu("library"))); }
    }
    return null;
  }

  // ── tracks & speakers ───────────────────────────────────────────────────────────────────

  /** Session card above the speaker map, with playback notes, a hint and the tools menu. */
  private View speakers() {
    // A FrameLayout lets the notes, the map, the hint and the tools menu overlap. The minimum
    // height keeps the map usable when the page would otherwise collapse.
    android.widget.FrameLayout wrap = new android.widget.FrameLayout(act);
    wrap.setMinimumHeight(ui.px(520));
    // The right padding keeps note text out from under the tools menu pinned to the top-right
    // corner.
    LinearLayout moods = ui.col(); moods.setPadding(0, 0, ui.px(120), 0);
    JSONObject pnotes = s().playback();
    // playback() may be null before any playback state arrives, so each flag check guards against
    // null first.
    if (pnotes != null && pnotes.optBoolean("test")) moods.addView(ui.note(
      "Sync clicks are on: every device ticks on the same half-second.", true));
    if (pnotes != null && pnotes.optBoolean("orbit")) moods.addView(ui.note(
      "Orbit: the song circles the speakers (or pans L\u2194R on a stereo phone).", false));
    wrap.addView(moods, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP));
    SpeakerMapView pitch = new SpeakerMapView(act);
    // The map gets the layout, the device list, this device's id, per-device stats and the host
    // flag. Tapping a device opens the "device" sub page with that device's id as its argument.
    pitch.set(s().layout(), s().devices(), s().deviceId, s().devStats, s().isAdmin,
      o -> act.openSub("device", ((JSONObject) o).optString("id")));
    android.widget.FrameLayout.LayoutParams pp =
      new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    pp.topMargin = ui.px(4);
    wrap.addView(pitch, pp);
    TextView hint;
    // Hosts see a short tool hint. Listeners see the layout and how many devices are online.
    if (s().isAdmin) {
      hint = ui.muted("Tap a device \u00b7 tap + for tools", 12);
    } else {
      JSONArray ds = s().devices(); int on = 0;
      // Counts only devices whose "online" flag is true. For example, three devices with two
      // online gives "2 connected".
      for (int i = 0; i < ds.length(); i++) if (ds.optJSONObject(i).optBoolean("online")) on++;
      hint = ui.muted("Layout " + s().layout() + " \u00b7 " + on + " connected \u00b7 tap + for tools", 12);
    }
    hint.setGravity(android.view.Gravity.CENTER);
    int pp2 = ui.px(8);
    hint.setPadding(pp2, ui.px(6), pp2, ui.px(6));
    // An 85% opaque background keeps the hint readable where it sits over the map.
    hint.setBackground(ui.round(Ui.alpha(ui.bg, 0.85f), 10, 0));
    android.widget.FrameLayout.LayoutParams hp = new android.widget.FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL);
    hp.bottomMargin = ui.px(10);
    wrap.addView(hint, hp);

    /* Tools menu in the top-right corner of the map. */
    android.widget.FrameLayout.LayoutParams fp = new android.widget.FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP | android.view.Gravity.END);
    fp.topMargin = ui.px(6);
    fp.rightMargin = ui.px(4);
    // Added last so the tools menu draws above both the map and the hint.
    wrap.addView(speakerFabMenu(), fp);

    LinearLayout col = ui.col();
    // The session card sits above the map. The map wrapper has zero height and weight 1, so it
    // takes all the height left in the column.
    col.addView(sessionCard(), ui.margins(Ui.fillW(), 4, 0, 4, 8));
    col.addView(wrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    col.setMinimumHeight(ui.px(620));
    return col;
  }

  /** FAB cluster over the speakers map: a "Tools" button that expands into the host's
   *  adjustments, or a compact sync entry for listeners. */
  private View speakerFabMenu() {
    // End gravity right-aligns every pill in the stack under the Tools button.
    LinearLayout stack = ui.col();
    stack.setGravity(android.view.Gravity.END);
    stack.setPadding(ui.px(4), ui.px(2), ui.px(6), ui.px(4));

    /* Collapsed: one control for all adjustments. */
    View toolsFab = spkFab(R.drawable.ic_plus, "Tools", null, true);
    LinearLayout panel = ui.col();
    panel.setGravity(android.view.Gravity.END);
    // The panel starts GONE, so every re-render shows the tools collapsed.
    panel.setVisibility(android.view.View.GONE);
    JSONArray fdev = s().devices();
    int fon = 0;
    for (int fi = 0; fi < fdev.length(); fi++) {
      if (fdev.optJSONObject(fi).optBoolean("online")) fon++;
    }
    JSONObject pb = s().playback();
    // Both flags are read once, when the page is built. Labels and the click toggle reflect that
    // snapshot until the next render.
    boolean clicksOn = pb != null && pb.optBoolean("test");
    boolean orbitOn = pb != null && pb.optBoolean("orbit");

    if (s().isAdmin) {
      panel.addView(spkFab(R.drawable.ic_grid, "Layout " + s().layout(),
        v -> act.openSub("layout", null), false));
      panel.addView(spkFab(R.drawable.ic_pulse, "Sync", v -> act.openSub("sync", null), false));
      panel.addView(spkFab(R.drawable.ic_mic, "Calibrate", v -> act.openSub("cal", null), false));
      panel.addView(spkFab(R.drawable.ic_mic, "Live cal", v -> act.openSub("cal-live", null), false));
      panel.addView(spkFab(R.drawable.ic_pulse, "Sync one", v -> act.openSub("one", null), false));
      // Sends the opposite of the state captured at build time and draws the pill in the active
      // style while clicks run. JSON building errors are swallowed, so a failed tap does nothing
      // visible.
      panel.addView(spkFab(R.drawable.ic_pulse, clicksOn ? "Stop clicks" : "Sync clicks",
        v -> { try { s().control("test", new JSONObject().put("on", !clicksOn)); } catch (Exception ignored) {} }, clicksOn));
      panel.addView(spkFab(R.drawable.ic_speaker, orbitOn ? "Orbit on" : "Orbit",
        v -> act.openSub("orbit", null), orbitOn));
      // The label includes the count of online devices, worked out by the loop above.
      panel.addView(spkFab(R.drawable.ic_cards, "Devices " + fon,
        v -> act.openSub("devices", null), false));
      panel.addView(spkFab(R.drawable.ic_help, "Guide",
        v -> act.openSub("guide", null), false));
    } else {
      // For listeners, "Sync" opens the same "one" sub page that hosts reach through "Sync one".
      panel.addView(spkFab(R.drawable.ic_pulse, "Sync", v -> act.openSub("one", null), false));
      panel.addView(spkFab(R.drawable.ic_help, "Guide",
        v -> act.openSub("guide", null), false));
    }

    stack.addView(toolsFab);
    stack.addView(panel);
    // Flips the panel, then swaps the icon to a close mark and the label to "Close" while it is
    // open. The state lives only in the panel's visibility, so a re-render resets it.
    toolsFab.setOnClickListener(v -> toggleToolsPanel(panel, toolsFab, v));
    return stack;
  }

  /**
   * Builds a pill button with an icon and a one-line label. on=true gives an accent fill, no
   * border, a higher elevation and a taller minimum height. It is used for the Tools button and
   * for toggles that are currently active.
   */
  private View spkFab(int icon, String label, View.OnClickListener tap, boolean on) {
    LinearLayout b = ui.row();
    b.setGravity(android.view.Gravity.CENTER_VERTICAL);
    int bg = on ? ui.accent : Ui.alpha(ui.surface, 0.96f);
    int bd = on ? 0 : ui.line;
    int fg = on ? ui.accentInk : ui.text;
    // A corner radius of 999 makes the background a full pill at any height.
    b.setBackground(ui.ripple(ui.round(bg, 999, bd), true));
    b.setElevation(ui.px(on ? 8 : 5));
    b.setPadding(ui.px(10), ui.px(8), ui.px(14), ui.px(8));
    b.setMinimumHeight(ui.px(on ? 44 : 40));
    ImageView ic = new ImageView(act);
    ic.setImageResource(icon);
    ic.setColorFilter(fg);
    b.addView(ic, ui.margins(Ui.lp(ui.px(18), ui.px(18)), 0, 0, 8, 0));
    TextView l = ui.text(label, 12.5f, fg, true);
    l.setMaxLines(1);
    b.addView(l, Ui.wrap());
    b.setContentDescription(label);
    // A null handler leaves the view without a listener. The Tools button relies on this, because
    // its handler is attached later.
    if (tap != null) b.setOnClickListener(tap);
    // Layout params are set on the view itself, so callers that add it without params still keep
    // the bottom gap between pills.
    b.setLayoutParams(ui.margins(Ui.wrap(), 0, 0, 0, 8));
    return b;
  }

  /**
   * Renders the branded card shared by the sidebar and the speakers page. Collapsed, it shows the
   * room name, the code, the role badge and a chevron. Expanded, it also shows the connection
   * status, the current track and the Leave and Delete buttons.
   */
  public View sessionCard() {
    RoomSession r = s();
    LinearLayout card = ui.col();
    card.setPadding(ui.px(12), ui.px(10), ui.px(10), ui.px(10));
    card.setBackground(ui.brand(16));
    LinearLayout top = ui.row(); top.setGravity(android.view.Gravity.CENTER_VERTICAL);
    LinearLayout session = ui.col();
    session.addView(ui.ellipsize(ui.text(r.roomName(), 15, 0xffffffff, true), 1), Ui.fillW());
    TextView code = ui.mono(r.roomId.toUpperCase(Locale.US), 11.5f, 0xe6ffffff);
    // Tapping copies the raw room id, not the upper-cased text shown on the card.
    code.setOnClickListener(v -> copy(r.roomId, "Code copied"));
    session.addView(code, ui.margins(Ui.wrap(), 0, 2, 0, 0));
    top.addView(session, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextView badge = ui.text(r.isAdmin ? "Host" : "Listener", 10.5f, 0xffffffff, true);
    badge.setPadding(ui.px(8), ui.px(2), ui.px(8), ui.px(2));
    badge.setBackground(ui.round(0x33ffffff, 999, 0));
    top.addView(badge, ui.margins(Ui.wrap(), 6, 0, 4, 0));
    ImageView chev = new ImageView(act);
    chev.setImageResource(R.drawable.ic_down);
    chev.setColorFilter(0xffffffff);
    // The chevron points up, turned 180°, while the details are shown.
    chev.setRotation(sessionExpanded ? 180 : 0);
    chev.setContentDescription(sessionExpanded ? "Hide session details" : "Show session details");
    top.addView(chev, Ui.lp(ui.px(22), ui.px(22)));
    // Flips the flag and rebuilds the whole view: through openDrawer when the drawer is open,
    // otherwise with renderMenu(true). Nothing is updated in place, so the expanded state must
    // live in sessionExpanded.
    top.setOnClickListener(v -> { sessionExpanded = !sessionExpanded;
      if (act.drawerOpen()) act.openDrawer(); else act.renderMenu(true); });
    card.addView(top, Ui.fillW());

    // A collapsed card stops here, with only the header row.
    if (!sessionExpanded) return card;

    JSONArray ds = r.devices(); int online = 0;
    for (int i = 0; i < ds.length(); i++) if (ds.optJSONObject(i).optBoolean("online")) online++;
    // A local room always reads "Offline". Otherwise the label depends on the saved mode: "both"
    // means online plus nearby devices.
    String conn = r.isLocal() ? "Offline" : ("both".equals(Prefs.mode(act)) ? "Online + nearby" : "Online");
    // Once the clock is synced, shows its jitter to one decimal, for example 0.84 becomes "±0.8
    // ms". Before that it shows "syncing".
    String sync = r.clock.ready ? String.format(Locale.US, "\u00b1%.1f ms", r.clock.jitter) : "syncing";
    // Joins the connection, the online count and the sync state, for example "Online · 1 device ·
    // ±0.8 ms". The plural "s" is dropped only when the count is exactly one.
    TextView status = ui.ellipsize(ui.text(conn + " \u00b7 " + online + " device" + (online == 1 ? "" : "s")
      + " \u00b7 " + sync, 12, 0xccffffff, false), 2);
    card.addView(status, ui.margins(Ui.fillW(), 0, 8, 0, 0));

    // A null track means nothing is loaded, and the line reads "Nothing playing".
    Track t = r.track();
    LinearLayout bottom = ui.row(); bottom.setGravity(android.view.Gravity.CENTER_VERTICAL);
    TextView now = ui.text(t == null ? "Nothing playing" : "\u266a " + t.title, 12, 0xccffffff, false);
    bottom.addView(ui.ellipsize(now, 1), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    bottom.addView(cardBtn("Leave", R.drawable.ic_exit, v -> leaveRoom()),
      ui.margins(Ui.wrap(), 6, 0, 0, 0));
    // Only the host gets a Delete button. Both buttons open confirm dialogs before anything is
    // sent.
    if (r.isAdmin) bottom.addView(cardBtn("Delete", R.drawable.ic_trash, v -> deleteRoom()),
      ui.margins(Ui.wrap(), 6, 0, 0, 0));
    card.addView(bottom, ui.margins(Ui.fillW(), 0, 8, 0, 0));
    return card;
  }

  /**
   * Builds a small translucent white button with a leading icon, for use on the branded card.
   */
  private TextView cardBtn(String label, int icon, View.OnClickListener tap) {
    TextView b = ui.text(label, 11.5f, 0xffffffff, true);
    b.setGravity(android.view.Gravity.CENTER);
    b.setPadding(ui.px(9), ui.px(5), ui.px(10), ui.px(5));
    b.setBackground(ui.ripple(ui.round(0x33ffffff, 12, 0), true));
    // When no drawable comes back, the button stays text only.
    android.graphics.drawable.Drawable d = androidx.core.content.ContextCompat.getDrawable(act, icon);
    if (d != null) {
      // mutate() gives this drawable its own state, so the white tint does not carry over to other
      // places that use the same icon resource.
      d = d.mutate();
      d.setTint(0xffffffff);
      // setCompoundDrawables uses the drawable's own bounds, so a 13px square is set before it is
      // attached.
      d.setBounds(0, 0, ui.px(13), ui.px(13));
      b.setCompoundDrawables(d, null, null, null);
      b.setCompoundDrawablePadding(ui.px(4));
    }
    b.setOnClickListener(tap);
    return b;
  }

  /** The sidebar: the session card, then the destinations grouped under section headers. */
  public View sidebar() {
    // Builds the sidebar: the session card first, then a flat list of section headers and
    // destination rows.
    LinearLayout col = ui.col();
    col.addView(sessionCard(), ui.margins(Ui.fillW(), 0, 0, 0, 14));
    boolean admin = s().isAdmin; boolean isLocal = s().isLocal();
    // Each entry is an Object[]. An entry with id "#" is a section header and holds only a title.
    // Every other entry holds id, title, subtitle and icon resource, in that order, and the loop
    // below reads them by position.
    ArrayList<Object[]> sections = new ArrayList<>();
    // On TV the list is cut down to the TV player, the queue and history.
    if (App.isTv()) {
      /* TV: the player, then queue + history. */
      sections.add(new Object[]{"#", "Play"});
      sections.add(new Object[]{"tv", "TV player",
        "Live channels", R.drawable.ic_tv});
      sections.add(new Object[]{"queue", "Queue", "What plays next", R.drawable.ic_queue});
      sections.add(new Object[]{"history", "History", "Recently played", R.drawable.ic_history});
    } else {
      sections.add(new Object[]{"#", "Play"});
      sections.add(new Object[]{"tv", "TV player", "Live channels \u00b7 iptv-org or your playlist",
        R.drawable.ic_tv});
      sections.add(new Object[]{"library", "Library", "This phone and the internet", R.drawable.ic_library});
      sections.add(new Object[]{"queue", "Queue", "What plays next", R.drawable.ic_queue});
      sections.add(new Object[]{"speakers", "Speakers", "Players in this room, channels", R.drawable.ic_speaker});
      // Playlists and the DJ mixer appear only for the host.
      if (admin) sections.add(new Object[]{"playlists", "Playlists", "Save and load queues", R.drawable.ic_list});
      if (admin) sections.add(new Object[]{"dj", "DJ mixer", "Two decks, beats, tempo and crossfader", R.drawable.ic_decks});

      sections.add(new Object[]{"#", "Sound"});
      // Ids such as "sub:eq" are passed unchanged to openFromDrawer, like every other id.
      sections.add(new Object[]{"sub:eq", "Equalizer", "Bands, bass and loudness", R.drawable.ic_eqbars});
      sections.add(new Object[]{"output", "This device & output", "Level, channel, delay \u00b7 headset, Bluetooth", R.drawable.ic_device});
      sections.add(new Object[]{"sub:sleep", "Sleep timer", "Stop this phone later", R.drawable.ic_history});

      sections.add(new Object[]{"#", "Room"});
      // The title and subtitle depend on the role. The hotspot is mentioned only to a host whose
      // room is local.
      sections.add(new Object[]{"room", admin ? "Session & invite" : "Invite",
        (admin ? "Name, visibility, host \u00b7 QR code and link" + (isLocal ? " \u00b7 hotspot" : "") : "QR code, room code and link"),
        R.drawable.ic_share});
      if (admin) sections.add(new Object[]{"sub:sync", "Tones & sync", "Sync clicks, tones, timing", R.drawable.ic_bell});

      sections.add(new Object[]{"#", "App"});
      // The summary is recomputed on each render, so it follows the current grants.
      sections.add(new Object[]{"permissions", "Permissions",
        permSummary(), R.drawable.ic_check});
      sections.add(new Object[]{"developer", "Developer", "Example Studio", R.drawable.ic_help});
    }

    for (Object[] row : sections) {
      String id = (String) row[0];
      // Header rows are upper-cased with the root locale and letter-spaced, then the loop moves on
      // to the next entry.
      if ("#".equals(id)) {
        TextView h = ui.text(((String) row[1]).toUpperCase(Locale.ROOT), 11.5f, ui.muted, true);
        h.setLetterSpacing(0.12f);
        col.addView(h, ui.margins(Ui.fillW(), 10, 10, 0, 4));
        continue;
      }
      LinearLayout r = ui.row(); r.setGravity(android.view.Gravity.CENTER_VERTICAL);
      r.setPadding(ui.px(10), ui.px(10), ui.px(10), ui.px(10));
      // The row for the active tab gets the soft accent fill. Every other row gets colour 0, which
      // is fully transparent, under its ripple.
      r.setBackground(ui.ripple(ui.round(id.equals(act.tabId()) ? ui.accentSoft : 0, 12, 0), true));
      ImageView ic = new ImageView(act);
      // row[3] must be an Integer resource id. The cast unboxes it.
      ic.setImageResource((int) row[3]);
      ic.setColorFilter(ui.accent);
      r.addView(ic, ui.margins(Ui.lp(ui.px(22), ui.px(22)), 0, 0, 14, 0));
      r.addView(ui.itemText((String) row[1], (String) row[2]), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
      // The lambda captures this row's id, so each row opens its own destination.
      r.setOnClickListener(v -> act.openFromDrawer(id));
      col.addView(r, ui.margins(Ui.fillW(), 0, 0, 0, 2));
    }
    return col;
  }

  /** Bottom bar of the sidebar: share (not on TV) and leave. */
  public View sidebarFoot() {
    // Builds the sidebar's bottom bar: a round share button (not on TV), a caption and a red leave
    // button.
    LinearLayout r = ui.row();
    r.setGravity(android.view.Gravity.CENTER_VERTICAL);
    r.setPadding(ui.px(10), ui.px(8), ui.px(10), ui.px(10));
    r.setBackground(ui.round(ui.surface, 0, ui.line));

    // The share button closes the drawer before opening the share page.
    if (!App.isTv()) {
      View share = ui.icon(R.drawable.ic_share, "Share session", 0xffffffff, 42,
        v -> { act.closeDrawer(); act.openMenu("share"); });
      share.setBackground(ui.ripple(ui.brand(999), true));
      r.addView(share);
    }

    // The caption names only the actions actually shown. TV has no share button, so it reads
    // "Leave room".
    TextView meta = ui.ellipsize(ui.muted(App.isTv() ? "Leave room" : "Share \u00b7 Leave", 12), 1);
    r.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    meta.setPadding(ui.px(12), 0, ui.px(8), 0);
    View exit = ui.icon(R.drawable.ic_exit, "Leave the session", 0xffffffff, 42, v -> leaveRoom());
    exit.setBackground(ui.ripple(ui.round(ui.bad, 999, 0), true));
    r.addView(exit);
    return r;
  }

  /** Header above a page: the search bar on the add page. */
  public View top(String id) {
    // Only the add page has a header, its search bar. Every other page gets null.
    if ("add".equals(id)) return act.add.searchBar();
    return null;
  }

  /**
   * Builds the invite view: a branded header with the name, code and role, a QR code, the code in
   * large type, and then either the local addresses or the public link.
   */
  private View share() {
    RoomSession r = s();
    LinearLayout col = ui.col();
    LinearLayout code = ui.col();
    code.setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(12));
    code.setBackground(ui.brand(16));
    LinearLayout top = ui.row();
    top.setGravity(android.view.Gravity.CENTER_VERTICAL);
    LinearLayout who = ui.col();
    who.addView(ui.ellipsize(ui.text(r.roomName(), 16, 0xffffffff, true), 1), Ui.fillW());
    TextView c = ui.mono(r.roomId.toUpperCase(Locale.US), 13, 0xe6ffffff);
    c.setLetterSpacing(0.12f);
    c.setOnClickListener(v -> copy(r.roomId, "Code copied"));
    who.addView(c, ui.margins(Ui.wrap(), 0, 4, 0, 0));
    top.addView(who, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    TextView badge = ui.text(r.isAdmin ? "Host" : "Listener", 10.5f, 0xffffffff, true);
    badge.setPadding(ui.px(8), ui.px(2), ui.px(8), ui.px(2));
    badge.setBackground(ui.round(0x33ffffff, 999, 0));
    top.addView(badge, ui.margins(Ui.wrap(), 6, 0, 4, 0));
    code.addView(top, Ui.fillW());
    col.addView(code, ui.margins(Ui.fillW(), 0, 0, 0, 14));
    col.setGravity(Gravity.CENTER_HORIZONTAL);

    /* Local rooms: one address per network this phone is on. */
    java.util.List<String> nets = r.isLocal()
      ? LanScan.allIpv4()
      : new java.util.ArrayList<>();
    // Resets a stale pick. For example, if index 2 was chosen and only two addresses remain, the
    // first address is used. With no local addresses the index becomes 0 and is not read.
    if (shareIp >= nets.size()) shareIp = 0;

    /* The QR points at the chosen local address, or at the public link. */
    String entry = nets.isEmpty()
      ? shareUrl()
      : "http://" + nets.get(shareIp) + ":" + LocalHub.portOf(r.publicBase()) + "/room.html?r=" + r.roomId;
    Bitmap qr = qr(entry, 600);
    if (qr != null) {
      ImageView iv = new ImageView(act);
      iv.setImageBitmap(qr);
      iv.setBackground(ui.round(0xffffffff, 16, 0));
      iv.setPadding(ui.px(10), ui.px(10), ui.px(10), ui.px(10));
      // The 600px bitmap is shown in a 200-unit square, so it is scaled down to fit.
      col.addView(iv, ui.margins(Ui.lp(ui.px(200), ui.px(200)), 0, 4, 0, 10));
    }
    TextView code2 = ui.mono(r.roomId.toUpperCase(Locale.US), 28, ui.accent);
    code2.setLetterSpacing(0.2f);
    code2.setGravity(Gravity.CENTER);
    code2.setOnClickListener(v -> copy(r.roomId, "Code copied"));
    col.addView(code2, ui.margins(Ui.wrap(), 0, 4, 0, 4));

    /* Address and port to type into a browser on the same network. */
    if (!nets.isEmpty()) {
      // numeric holds address and port. It is used both for the large label and for the clipboard,
      // where a trailing slash is added.
      String numeric = nets.get(shareIp) + ":" + LocalHub.portOf(r.publicBase());
      TextView caption = ui.text("Offline devices: type this (with http://) in any browser on the same Wi\u2011Fi or hotspot",
        12, ui.muted, false);
      col.addView(caption, ui.margins(Ui.wrap(), 0, 8, 0, 2));
      TextView addr = ui.mono("http://" + numeric, 20, 0xffffffff);
      addr.setGravity(Gravity.CENTER);
      addr.setOnClickListener(v -> copy("http://" + numeric + "/", "Address copied"));
      col.addView(addr, ui.margins(Ui.wrap(), 0, 2, 0, 6));
      // Network chips appear only when there is more than one address. Tapping one stores its
      // index in shareIp and re-renders, so the QR and the address follow the choice.
      if (nets.size() > 1) {
        LinearLayout pick = ui.row();
        pick.setGravity(Gravity.CENTER);
        for (int i = 0; i < nets.size(); i++) {
          TextView chip = ui.text(netLabel(nets.get(i)), 12, 0xffffffff, i == shareIp);
          chip.setPadding(ui.px(10), ui.px(4), ui.px(10), ui.px(4));
          chip.setBackground(ui.round(i == shareIp ? ui.accent : 0x22ffffff, 999, 0));
          final int idx = i;
          chip.setOnClickListener(v -> { shareIp = idx; act.renderMenu(true); });
          pick.addView(chip, ui.margins(Ui.wrap(), 3, 0, 3, 6));
        }
        col.addView(pick);
      }
    }

    /* Online rooms: show the link itself. */
    if (nets.isEmpty()) {
      // In this branch entry is the public link, so it is shown and copied as it is.
      TextView conn = ui.mono(entry, 12, ui.muted);
      conn.setGravity(Gravity.CENTER);
      conn.setOnClickListener(v -> copy(entry, "Link copied"));
      col.addView(conn);
    }
    return col;
  }

  private View shareFoot() {
    // The label and message are fixed when the footer is built, so a later rename only shows after
    // a re-render.
    String label = "Join \"" + s().roomName() + "\" on SyncWave. Code " + s().roomId.toUpperCase(Locale.US);
    String msg = label + ": " + shareUrl();
    LinearLayout group = ui.col();
    // Listeners pass null for the host button, and actions skips it, so their row has three equal
    // buttons instead of four.
    group.addView(actions(
      fbtn(R.drawable.ic_copy, "Code", false, v -> copy(s().roomId, "Code copied")),
      fbtn(R.drawable.ic_link, "Link", false, v -> copy(shareUrl(), "Link copied")),
      fbtn(R.drawable.ic_share, "Share", true, v -> act.startActivity(Intent.createChooser(
        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg), "Share session"))),
      s().isAdmin ? fbtn(R.drawable.ic_gear, "Host", false, v -> copy(hostUrl(),
        "Host link copied: anyone with it can control playback")) : null));
    // Each pair is an app label and a URL that opens a compose screen with the invite prefilled.
    // Every parameter goes through Uri.encode, and the Telegram entry sends the link and the label
    // as separate parameters.
    String[][] apps = {
      {"WhatsApp", "https://wa.me/?text=" + Uri.encode(msg)},
      {"Telegram", "https://t.me/share/url?url=" + Uri.encode(shareUrl()) + "&text=" + Uri.encode(label)},
      {"Email", "mailto:?subject=" + Uri.encode("Join my SyncWave session") + "&body=" + Uri.encode(msg)},
      {"SMS", "sms:?body=" + Uri.encode(msg)}
    };
    LinearLayout row = ui.row();
    for (String[] a : apps) {
      // Opens the URL with ACTION_VIEW. Any exception, such as no app to handle it, becomes a
      // toast naming the app.
      View b = ui.small(a[0], 2, v -> {
        try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(a[1]))); }
        catch (Exception e) { act.toast("No app for " + a[0]); }
      });
      row.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }
    group.addView(row, ui.margins(Ui.fillW(), 0, 6, 0, 0));
    return group;
  }

  /**
   * The path is joined with no separator, so the shape of the URL depends on publicBase ending in
   * a slash.
   */
  public String shareUrl() { return s().publicBase() + "room.html?r=" + s().roomId; }

  /** Session settings (host only), the invite block and, for a local host, the hotspot. */
  private View room() {
    // Builds the room page: session settings for hosts, then the invite view and its footer, then
    // the hotspot for a host of a local room, with a divider between blocks.
    LinearLayout col = ui.col();
    if (s().isAdmin) {
      col.addView(part("Session", "Name, visibility and host"), ui.margins(Ui.fillW(), 2, 4, 0, 8));
      col.addView(session(), Ui.fillW());
      col.addView(ui.divider(), ui.margins(Ui.fillW(), 0, 16, 0, 12));
    }
    col.addView(part("Invite", "QR code, room code and link"), ui.margins(Ui.fillW(), 2, 0, 0, 8));
    col.addView(share(), Ui.fillW());
    col.addView(shareFoot(), ui.margins(Ui.fillW(), 0, 10, 0, 0));
    // The hotspot block is shown only to a host whose room runs locally.
    if (s().isAdmin && s().isLocal()) {
      col.addView(ui.divider(), ui.margins(Ui.fillW(), 0, 16, 0, 12));
      col.addView(part("Hotspot", "Wi\u2011Fi for this room, when there's no router"),
        ui.margins(Ui.fillW(), 2, 0, 0, 8));
      col.addView(hotspot(), Ui.fillW());
    }
    return col;
  }

  /**
   * Builds the session settings: name, who can join, visibility on Wi-Fi, host handover, links,
   * and a leave or delete block that depends on the role.
   */
  private View session() {
    LinearLayout col = ui.col();

    EditText name = ui.input("Session name", s().roomName());
    LinearLayout nameRow = ui.row();
    nameRow.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    // Blank names are ignored without a message. On success the user gets a toast and kick() is
    // called.
    nameRow.addView(ui.small("Rename", 1, v -> {
      String n = name.getText().toString().trim();
      if (!n.isEmpty()) try { s().call("POST", s().path("/rename"), new JSONObject().put("name", n), o -> {
        act.toast("Renamed"); s().kick();
      }); } catch (Exception ignored) {}
    }), ui.margins(Ui.wrap(), 6, 0, 0, 0));
    col.addView(ui.field("Session name", nameRow));

    // The room object may be missing. Then visibility reads as private, Wi-Fi listing as hidden,
    // and the host as online (see the default further down).
    JSONObject room = s().state.optJSONObject("room");
    boolean isPublic = room != null && room.optBoolean("public");
    LinearLayout visRow = ui.col();
    // Posts the chosen visibility. On success it also writes the value into the cached room JSON,
    // so the re-render shows the new choice before fresh state arrives.
    visRow.addView(ui.seg(new String[]{"Private", "Public"}, isPublic ? 1 : 0, idx -> setPublic(room, idx == 1)), Ui.wrap());
    visRow.addView(ui.muted(isPublic
      ? "Listed on the start page: anyone can join and listen. Only you control playback."
      : "Only people with the code, the QR code or the link can join.", 12),
      ui.margins(Ui.fillW(), 0, 6, 0, 0));
    col.addView(ui.field("Who can join", visRow));

    if (s().isAdmin) {
      boolean onWifi = room != null && room.optBoolean("lanVisible");
      LinearLayout wifiRow = ui.col();
      // Works like the visibility switch. After success it also calls refreshLanBeacon, so the
      // local network announcement follows the new setting.
      wifiRow.addView(ui.seg(new String[]{"Hidden", "On Wi\u2011Fi"}, onWifi ? 1 : 0, idx -> setLanVisible(room, idx == 1)), Ui.wrap());
      wifiRow.addView(ui.muted(onWifi
        ? "Other phones on the same Wi\u2011Fi can find this room under Join \u2192 Nearby, without a code."
        : "Turn on to list this room for devices on the same Wi\u2011Fi (Session \u2192 Find on Wi\u2011Fi).", 12),
        ui.margins(Ui.fillW(), 0, 6, 0, 0));
      col.addView(ui.field("Find on Wi\u2011Fi", wifiRow));
    }

    // hostOnline defaults to true when there is no room object or the key is missing.
    boolean hostOnline = room == null || room.optBoolean("hostOnline", true);
    // The host, or a TV, gets a button for each other device. Everyone else sees the host's status
    // and may be offered a takeover.
    if (s().isAdmin || App.isTv()) {
      LinearLayout hostRow = ui.col();
      hostRow.addView(ui.muted(
        "Hand control to another phone in this room. They become host; you stay as a listener.", 12),
        ui.margins(Ui.fillW(), 0, 0, 0, 6));
      JSONArray devs = s().devices();
      for (int i = 0; i < devs.length(); i++) {
        JSONObject d = devs.optJSONObject(i);
        // Skips null entries, this device and devices marked offline. A device with no "online"
        // key counts as online here, unlike the counts that use optBoolean without a default.
        if (d == null || d.optString("id").equals(s().deviceId) || !d.optBoolean("online", true)) continue;
        String did = d.optString("id");
        String dname = d.optString("name", "Device");
        hostRow.addView(ui.small("Make " + dname + " host", 1, v -> {
          try {
            s().call("POST", s().path("/transfer-host"), new JSONObject().put("deviceId", did), o -> onHostTransferred(dname));
          } catch (Exception ignored) {}
        }), ui.margins(Ui.wrap(), 0, 0, 0, 6));
      }
      col.addView(ui.field("Transfer host", hostRow));
    } else {
      LinearLayout hostRow = ui.col();
      // A takeover is offered only while the host is reported offline. claimHost re-renders the
      // menu when it finishes.
      if (!hostOnline) {
        hostRow.addView(ui.muted(
          "The host device is offline. Anyone in the room can take over so play/pause and the queue keep working.", 13),
          ui.margins(Ui.fillW(), 0, 0, 0, 8));
        hostRow.addView(ui.button("Take over as host", 0, 0, v -> s().claimHost(o -> act.renderMenu(true))), Ui.fillW());
      } else {
        hostRow.addView(ui.muted(
          "The host is online and controls playback. If they leave, you can take over from here.", 12));
      }
      col.addView(ui.field("Host status", hostRow));
    }

    LinearLayout roomRow = ui.row();
    roomRow.addView(ui.ellipsize(ui.mono(shareUrl(), 12.5f, ui.text), 1), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    roomRow.addView(ui.small("Copy", 1, v -> copy(shareUrl(), "Link copied")));
    col.addView(ui.field("Listener link", roomRow));
    if (s().isAdmin) {
      LinearLayout hostLinkRow = ui.col();
      hostLinkRow.addView(ui.small("Copy host link", 1, v -> copy(hostUrl(),
        "Host link copied: anyone with it can control playback")), Ui.wrap());
      hostLinkRow.addView(ui.muted("Opens this session as host on another device. Anyone with it can control playback, so share it carefully.", 12));
      col.addView(ui.field("Host link", hostLinkRow));
    }

    LinearLayout danger = ui.col();
    if (s().isAdmin) {
      // Counts other devices that are explicitly online. This device and devices without the flag
      // are not counted.
      int onHome = 0; JSONArray devs = s().devices();
      for (int i = 0; i < devs.length(); i++) {
        JSONObject d = devs.optJSONObject(i);
        if (d != null && d.optBoolean("online") && !d.optString("id").equals(s().deviceId)) onHome++;
      }
      // "Pause & leave" is offered only when no one else is online to hear playback.
      if (onHome == 0) {
        danger.addView(ui.muted("No listeners online. You can pause and close the app safely.", 13),
          ui.margins(Ui.fillW(), 0, 0, 0, 8));
        danger.addView(ui.button("Pause & leave", 0, 0, v -> s().pauseAndLeave(act::exitToStart)),
          ui.margins(Ui.fillW(), 0, 0, 0, 8));
      }
      danger.addView(ui.small("Leave session", 1, v -> s().pauseAndLeave(act::exitToStart)),
        ui.margins(Ui.wrap(), 0, 0, 0, 8));
      // After confirmation, sends DELETE to the room path itself. On success it forgets the admin
      // token and the recent-room entry, closes the session and returns to the start screen.
      danger.addView(ui.small("Delete session", 3, v -> new SwDialog(act).setTitle("Delete this session?")
        .setMessage("Removes the queue, history and devices. Uploaded files stay in the shared library.")
        .setPositiveButton("Delete", (di, which) -> s().call("DELETE", s().path(""), new JSONObject(), o -> {
          Prefs.setAdminToken(act, s().roomId, null);
          Prefs.removeRecentRoom(act, s().roomId);
          s().close();
          act.exitToStart();
        })).setNegativeButton("Cancel", null).show()), Ui.wrap());
      danger.addView(ui.muted("Removes the queue, history and devices. Uploaded files stay in the shared library.", 12));
      col.addView(ui.field("Leave / danger zone", danger));
    } else {
      // A listener leaves at once here: the session is closed with no dialog and no pause.
      danger.addView(ui.button("Leave room", 0, 1, v -> { s().close(); act.exitToStart(); }), Ui.fillW());
      col.addView(ui.field("Leave", danger));
    }
    return col;
  }

  void setPublic(JSONObject room, boolean want) {
    try {
      s().call("POST", s().path("/privacy"), new JSONObject().put("public", want), o -> onPublicSet(room, want));
    } catch (Exception ignored) {}
  }

  void onPublicSet(JSONObject room, boolean want) {
    if (room != null) try { room.put("public", want); } catch (Exception ignored) {}
    act.toast(want ? "Public: listed on the start page" : "Private: only people with the code or link");
    act.renderMenu(true);
    s().kick();
  }

  void setLanVisible(JSONObject room, boolean want) {
    try {
      s().call("POST", s().path("/lan-visibility"), new JSONObject().put("visible", want), o -> onLanSet(room, want));
    } catch (Exception ignored) {}
  }

  void onLanSet(JSONObject room, boolean want) {
    if (room != null) try { room.put("lanVisible", want); } catch (Exception ignored) {}
    s().refreshLanBeacon();
    act.toast(want ? "Findable on Wi\u2011Fi: nearby devices can see this room"
      : "Not listed on the local network");
    act.renderMenu(true);
    s().kick();
  }

  /**
   * Lists played tracks with times, grouped under day headers. The host gets requeue buttons on
   * each row.
   */
  private View history() {
    JSONArray h = s().state.optJSONArray("history");
    if (h == null || h.length() == 0) return ui.empty("Nothing played yet", "Everything this session plays is listed here.");
    LinearLayout col = ui.col();
    // Date and time use the device locale.
    DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);
    DateFormat time = DateFormat.getTimeInstance(DateFormat.SHORT);
    String lastDay = "";
    for (int i = 0; i < h.length(); i++) {
      JSONObject entry = h.optJSONObject(i);
      Track t = Track.of(entry.optJSONObject("track"));
      // Entries without a usable track are skipped before their date is read, so they never start
      // a day header.
      if (t == null) continue;
      // "at" is read as epoch milliseconds. A missing value gives 0, the start of the epoch.
      Date at = new Date(entry.optLong("at"));
      String d = day.format(at);
      // A header is added whenever the formatted day differs from the previous entry's. If entries
      // jump back to a day already shown, that day gets a second header.
      if (!d.equals(lastDay)) { col.addView(day(d)); lastDay = d; }
      LinearLayout r = ui.item(false);
      r.addView(ui.mono(time.format(at), 11.5f, ui.muted), Ui.lp(ui.px(58), -2));
      r.addView(ui.itemText(t.title, trackSub(t, null)));
      if (s().isAdmin) {
        LinearLayout acts = ui.col();
        // Queues the played track again, at the end or as the next one.
        acts.addView(ui.small("Queue", 1, v -> requeue(t.id, "end")));
        acts.addView(ui.small("Play next", 1, v -> requeue(t.id, "next")), ui.margins(Ui.wrap(), 0, 4, 0, 0));
        r.addView(acts);
      }
      col.addView(r);
    }
    return col;
  }

  /**
   * Builds an upper-cased, letter-spaced muted label. It is used for day headers in history and
   * for the "Earlier" header in requests.
   */
  private TextView day(String label) {
    TextView t = ui.text(label.toUpperCase(Locale.getDefault()), 11.5f, ui.muted, true);
    t.setLetterSpacing(0.06f);
    t.setPadding(ui.px(4), ui.px(16), 0, ui.px(4));
    return t;
  }

  /**
   * Posts the track id and the mode. JSON errors are swallowed, and a success shows a toast and
   * calls kick.
   */
  void requeue(int trackId, String mode) {
    try {
      s().call("POST", s().path("/requeue"), new JSONObject().put("trackId", trackId).put("mode", mode),
        o -> {
          act.toast("Added to the queue");
          s().kick();
        });
    } catch (Exception ignored) {}
  }

  /** The card for this phone, with a short note on level and delay. */
  private View device() {
    // Shows this phone's device card with a note on level and delay. The note mentions tuning from
    // Speakers only to the host.
    LinearLayout col = ui.col();
    JSONObject me = s().me();
    // When the server list has no entry for this phone, builds one from local session values and
    // the saved name, marked online, so the card still renders.
    if (me == null) try {
      me = new JSONObject().put("id", s().deviceId).put("name", Prefs.name(act))
        .put("role", s().role).put("delayMs", s().delayMs).put("volume", s().volume).put("online", true);
    } catch (Exception ignored) {}
    // Goes through devCard like every other device, so the open/closed state is shared with the
    // speakers pages.
    col.addView(devCard(me));
    col.addView(ui.muted("Audio level is the main control on this phone (system media up to 100%, then SyncWave boost). "
      + "Delay fixes Bluetooth lag." + (s().isAdmin ? " You can tune every device from Speakers." : ""), 12),
      ui.margins(Ui.fillW(), 0, 12, 0, 0));
    return col;
  }

  /** This device's card, then what it plays through (headset, Bluetooth). */
  private View output() {
    // Puts this phone's device page and the "pipe" sub page one after the other, under section
    // titles.
    LinearLayout col = ui.col();
    col.addView(part("This device", "Level, channel and delay for this phone"),
      ui.margins(Ui.fillW(), 2, 4, 0, 8));
    col.addView(device(), Ui.fillW());
    col.addView(ui.divider(), ui.margins(Ui.fillW(), 0, 16, 0, 12));
    col.addView(part("Headset & Bluetooth", "What this phone plays through, and the delay that adds"),
      ui.margins(Ui.fillW(), 2, 0, 0, 8));
    // The headset and Bluetooth section is taken from the sub-page builder, with no argument.
    col.addView(act.subs.body("pipe", null), Ui.fillW());
    return col;
  }

  /**
   * Builds a bold section title with an optional muted hint underneath.
   */
  private View part(String title, String hint) {
    LinearLayout box = ui.col();
    box.addView(ui.text(title, 16, ui.text, true));
    if (hint != null) box.addView(ui.muted(hint, 12.5f));
    return box;
  }

  /**
   * Adds the admin token as a URL fragment. A fragment stays in the browser and is not sent in the
   * HTTP request. Without a token the host link is the same as the listener link.
   */
  public String hostUrl() { String tok = act.s.api.adminToken(); return tok == null ? shareUrl() : shareUrl() + "#admin=" + Uri.encode(tok); }

  /* ── permissions ── */

  private View permissions() {
    LinearLayout col = ui.col();
    col.addView(ui.muted("Tap a permission to allow it. Allow all shows the dialog for each one that's still off.", 13),
      ui.margins(Ui.fillW(), 0, 4, 0, 12));

    // Each Perms.list entry is used as permission name, title and blurb, in that order.
    for (String[] p : Perms.list()) {
      boolean ok = Perms.has(act, p[0]);
      // Tapping requests just that one permission. The callback checks the result again with
      // has(), rather than trusting the grant dialog.
      col.addView(permRow(p[1], p[2], ok, v -> {
        act.requestPerms(new String[]{p[0]}, () -> {
          /* Denied for good: only the app settings can change it now. */
          if (!has(p[0]) && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(act, p[0]))
            appSettings();
        });
      }), ui.margins(Ui.fillW(), 0, 0, 0, 8));
    }
    // The battery row is marked allowed when Perms.batteryFree is true. Tapping it starts
    // Perms.batteryRequest.
    col.addView(permRow("Keep playing in the background",
      "Stops the phone from freezing SyncWave with the screen locked", Perms.batteryFree(act), v -> Perms.batteryRequest(act)),
      ui.margins(Ui.fillW(), 0, 0, 0, 8));
    col.addView(ui.small("Open SyncWave in the phone's settings", 2, v -> Perms.appSettings(act)),
      ui.margins(Ui.wrap(), 0, 6, 0, 0));
    return col;
  }

  /**
   * Builds one permission row. An allowed row shows a check and "On" and takes no taps. A missing
   * one shows a warning mark and an Allow button.
   */
  private View permRow(String title, String blurb, boolean ok, View.OnClickListener tap) {
    LinearLayout r = ui.item(false);
    r.setPadding(ui.px(12), ui.px(12), ui.px(10), ui.px(12));
    TextView dot = ui.text(ok ? "\u2713" : "!", 13, ok ? ui.good : ui.warn, true);
    dot.setGravity(Gravity.CENTER);
    dot.setBackground(ui.round(Ui.alpha(ok ? ui.good : ui.warn, 0.15f), 999, 0));
    r.addView(dot, ui.margins(Ui.lp(ui.px(28), ui.px(28)), 0, 0, 12, 0));
    r.addView(ui.itemText(title, (ok ? "Allowed \u00b7 " : "Not allowed \u00b7 ") + blurb),
      new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    if (ok) r.addView(ui.text("On", 12.5f, ui.good, true));
    else r.addView(ui.small("Allow", 0, tap));
    // Only rows still missing a permission react to a tap anywhere on the row.
    if (!ok) r.setOnClickListener(tap);
    return r;
  }

  private String permSummary() {
    return Perms.summary(act);
  }

  /** Requests every permission still off, then the battery exemption. */
  void allowAll() {
    // Gathers every permission still off, then requests them together.
    ArrayList<String> missing = new ArrayList<>();
    for (String[] p : permList()) if (!has(p[0])) missing.add(p[0]);
    // Runs after the requests. If the battery exemption is still missing it asks for that and
    // returns without re-rendering. Otherwise it re-renders the page.
    Runnable then = () -> {
      if (!batteryFree()) { batteryRequest(); return; }
      act.renderMenu(true);
    };
    // When nothing is missing, skips the request and goes straight to the battery step.
    if (missing.isEmpty()) { then.run(); return; }
    act.requestPerms(missing.toArray(new String[0]), then);
  }

  void appSettings() { Perms.appSettings(act); }

  boolean batteryFree() { return Perms.batteryFree(act); }

  void batteryRequest() { Perms.batteryRequest(act); }

  boolean has(String permission) { return Perms.has(act, permission); }

  private List<String[]> permList() { return Perms.list(); }

  /* ── Hotspot: this phone's own Wi-Fi for rooms without a router. ── */

  private String hotspotMsg = "";

  /**
   * Shows one of two states: a start screen when the hotspot is off, or its join QR, name and
   * password when it is on.
   */
  private View hotspot() {
    LinearLayout col = ui.col();
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    if (!Hotspot.on()) {
      col.addView(ui.empty("Wi\u2011Fi for this room",
        "No router? This phone can make its own Wi\u2011Fi. Phones join it, then the room \u2014 no internet involved."));
      // hotspotMsg holds the last failure reason and is shown as a note. A successful start clears
      // it.
      if (!hotspotMsg.isEmpty())
        col.addView(ui.note(hotspotMsg, true), ui.margins(Ui.fillW(), 0, 0, 0, 8));
      col.addView(ui.button("Start a hotspot", R.drawable.ic_radar, 0, v -> startHotspot()), ui.margins(Ui.fillW(), 0, 4, 0, 8));
      col.addView(ui.button("Use the phone's hotspot settings", 0, 2,
        v -> Hotspot.openSettings(act)), Ui.fillW());
      col.addView(ui.muted("Also works: any Wi\u2011Fi router (no internet needed), Wi\u2011Fi Direct, or the phone's own portable hotspot.", 12),
        ui.margins(Ui.fillW(), 0, 12, 0, 0));
      return col;
    }
    col.addView(ui.muted(
      "Phones without Wi\u2011Fi: scan this with the camera to join the hotspot, then scan the room code or use Nearby.", 13),
      ui.margins(Ui.fillW(), 0, 4, 0, 10));
    // Encodes the network name and password as a Wi-Fi join payload, so a camera can join without
    // typing. A failed encode leaves out the image.
    Bitmap qr = qr(Hotspot.wifiQr(Hotspot.ssid(), Hotspot.password()), 520);
    if (qr != null) {
      ImageView iv = new ImageView(act); iv.setImageBitmap(qr);
      iv.setBackground(ui.round(0xffffffff, 16, 0));
      iv.setPadding(ui.px(10), ui.px(10), ui.px(10), ui.px(10));
      col.addView(iv, ui.margins(Ui.lp(ui.px(200), ui.px(200)), 0, 4, 0, 10));
    }
    col.addView(ui.text(Hotspot.ssid(), 18, ui.text, true));
    TextView pw = ui.mono("Password: " + Hotspot.password(), 14, ui.accent);
    // Tapping copies only the password, without the "Password: " prefix.
    pw.setOnClickListener(v -> copy(Hotspot.password(), "Password copied"));
    col.addView(pw, ui.margins(Ui.wrap(), 0, 4, 0, 14));
    // Stops the hotspot, then re-renders so the start screen comes back.
    col.addView(ui.button("Turn the hotspot off", 0, 1, v -> { Hotspot.stop(); act.renderMenu(true); }),
      Ui.fillW());
    return col;
  }

  // ── Developer: contact rows and the bug report (sent through the email app). ──

  void startHotspot() {
    // Asks for the hotspot permission first, then starts from the callback. The listener
    // either clears the message and refreshes the LAN beacon, or stores the reason. Both
    // re-render the page.
    act.requestPerms(new String[]{Hotspot.permission()}, () -> {
      Hotspot.start(act, new Hotspot.Listener() {
        @Override public void onStarted(String ssid, String passphrase) {
          hotspotMsg = ""; act.renderMenu(true); s().refreshLanBeacon();
        }
        @Override public void onFailed(String reason) { hotspotMsg = reason; act.renderMenu(true); }
      });
    });
  }

  private View developer() {
    // d is a snapshot of the cached developer info taken when the page is built. The refresh
    // callback below compares against it.
    LinearLayout col = ui.col();
    Developer.Info d = Developer.cached();
    LinearLayout brand = ui.col();
    brand.setPadding(ui.px(18), ui.px(18), ui.px(18), ui.px(18));
    brand.setBackground(ui.round(ui.surface, 20, ui.line));
    brand.setGravity(Gravity.CENTER_HORIZONTAL);
    ImageView logo = new ImageView(act);
    logo.setAdjustViewBounds(true);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setImageResource(R.drawable.bellevo_logo);
    logo.setBackground(ui.round(0xff0b0d14, 14, 0));
    logo.setPadding(ui.px(16), ui.px(14), ui.px(16), ui.px(14));
    // The logo's accessibility label is the developer name from the cached info.
    logo.setContentDescription(d.name);
    brand.addView(logo, ui.margins(Ui.lp(-1, ui.px(64)), 0, 0, 0, 14));
    TextView nm = ui.text(d.name, 20, ui.text, true);
    nm.setGravity(Gravity.CENTER);
    brand.addView(nm, Ui.fillW());
    TextView tag = ui.muted(d.tagline, 13.5f);
    tag.setGravity(Gravity.CENTER);
    brand.addView(tag, ui.margins(Ui.fillW(), 0, 6, 0, 10));
    LinearLayout badges = ui.row();
    badges.setGravity(Gravity.CENTER);
    for (String m : new String[]{"Graphics", "Web", "Animation"})
      badges.addView(ui.badge(m, ui.accent, ui.accentSoft), ui.margins(Ui.wrap(), 3, 0, 3, 0));
    brand.addView(badges, Ui.fillW());
    col.addView(brand, ui.margins(Ui.fillW(), 0, 4, 0, 14));
    col.addView(contactRow(R.drawable.ic_link, "Website", Developer.site().replace("https://", ""),
      v -> openExternalBrowser(Developer.site())), ui.margins(Ui.fillW(), 0, 0, 0, 8));
    col.addView(contactRow(R.drawable.ic_send, "Email", d.email,
      v -> openContactEmail(d.email)), ui.margins(Ui.fillW(), 0, 0, 0, 8));
    col.addView(contactRow(R.drawable.ic_bell, "Report a bug", "Tell us what went wrong",
      v -> act.openMenu("bug")), ui.margins(Ui.fillW(), 0, 0, 0, 8));
    /* Re-render when fresher developer info arrives while this page is open. */
    Developer.refresh(act, () -> {
      // Re-renders only when the fresh info differs from the snapshot and this page is still open.
      // The rebuilt page snapshots the new info, so a second refresh with the same data stops the
      // cycle.
      if (!Developer.cached().equals(d) && "developer".equals(act.tabId())) act.renderMenu(true);
    });
    return col;
  }

  private View developerFoot() {
    // The footer text comes from the cached info, and tapping it opens the site.
    TextView powered = ui.muted(Developer.cached().powered, 12);
    powered.setGravity(Gravity.CENTER);
    powered.setPadding(0, ui.px(4), 0, ui.px(2));
    powered.setOnClickListener(v -> openExternalBrowser(Developer.site()));
    return powered;
  }

  /**
   * Builds the report form. Each field starts from the stored draft and writes every change back
   * through SimpleWatcher, so text survives re-renders of the page.
   */
  private View bug() {
    LinearLayout col = ui.col();
    col.addView(ui.muted("What went wrong? The report goes to " + Developer.bugEmail()
      + " with the app version, Android version and phone model added.", 13),
      ui.margins(Ui.fillW(), 0, 4, 0, 12));
    // Seeded from bugSummary, which sendBug clears after a successful hand-off to an email app.
    EditText summary = ui.input("Short summary", bugSummary);
    summary.addTextChangedListener(new SimpleWatcher(s -> bugSummary = s));
    EditText detail = ui.input("What happened? What did you expect? Steps to make it happen again\u2026", bugDetails);
    detail.setSingleLine(false);
    detail.setMinLines(6);
    detail.setMaxLines(12);
    detail.setGravity(Gravity.TOP | Gravity.START);
    // setSingleLine(false) comes first so the multi-line input type and the min/max line counts
    // take effect, with sentence capitals.
    detail.setInputType(android.text.InputType.TYPE_CLASS_TEXT
      | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
      | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    detail.addTextChangedListener(new SimpleWatcher(s -> bugDetails = s));
    EditText reply = ui.input("you@example.com (optional)", bugReply);
    reply.setInputType(android.text.InputType.TYPE_CLASS_TEXT
      | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    reply.addTextChangedListener(new SimpleWatcher(s -> bugReply = s));
    col.addView(ui.field("Summary", summary));
    col.addView(ui.field("Details", detail));
    col.addView(ui.field("Your email, for a reply", reply));
    return col;
  }

  /**
   * Drafts for the report form. They live as long as this Menus instance.
   */
  String bugSummary = "", bugDetails = "", bugReply = "";

  /** Opens the email app with the report; without one, copies it to the clipboard. */
  private void sendBug() {
    // Trims every part, so whitespace-only input counts as empty.
    String summary = bugSummary.trim();
    String details = bugDetails.trim();
    String reply = bugReply.trim();
    // Needs a summary or details. A reply address alone is not enough to send.
    if (summary.isEmpty() && details.isEmpty()) {
      act.toast("Add a summary or details first");
      return;
    }
    String to = Developer.bugEmail();
    String version = AppUpdate.installedName(act);
    // Empty parts get placeholders. For example, a blank summary gives "Summary: (none)", and an
    // empty version name gives "?". Device and room details are added last.
    String body = "SyncWave bug report\n\nSummary: " + (summary.isEmpty() ? "(none)" : summary)
      + "\n\nDetails:\n" + (details.isEmpty() ? "(none)" : details)
      + "\n\nReply to: " + (reply.isEmpty() ? "(not given)" : reply)
      + "\n\nApp: " + (version == null || version.isEmpty() ? "?" : version)
      + " (" + AppUpdate.installedCode(act)
      + ")\nAndroid: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT
      + ")\nPhone: " + Build.MANUFACTURER + " " + Build.MODEL
      + "\nRoom: " + (s().isLocal() ? "offline" : "online") + "\n";
    // ACTION_SENDTO with a mailto: URI limits the handlers to email apps. The address is also
    // passed as EXTRA_EMAIL.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
    intent.putExtra(Intent.EXTRA_SUBJECT, "SyncWave bug: " + (summary.isEmpty() ? "report" : summary));
    intent.putExtra(Intent.EXTRA_TEXT, body);
    // The summary and details drafts are cleared only once an email app has actually opened.
    try {
      act.startActivity(intent);
      bugDetails = "";
      bugSummary = "";
    } catch (ActivityNotFoundException e) {
      // Without an email app, the full report goes to the clipboard and the toast says where to
      // send it.
      copy(body, "No email app here \u2014 report copied, paste it into a message to " + to);
    }
  }

  /**
   * Opens a blank email to the given address. Without an email app, the address is copied instead.
   */
  void openContactEmail(String email) {
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
    intent.putExtra(Intent.EXTRA_SUBJECT, "SyncWave");
    try {
      act.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      copy(email, "No email app here \u2014 address copied");
    }
  }

  /**
   * BROWSABLE limits the match to apps that can open web links. Any failure, including no handler,
   * becomes a toast.
   */
  void openExternalBrowser(String url) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      act.startActivity(intent);
    } catch (Exception e) {
      act.toast("Couldn't open the browser");
    }
  }

  /**
   * Builds a tappable row: a tinted icon tile, a label with its value, and a trailing chevron.
   */
  private View contactRow(int iconRes, String label, String value, View.OnClickListener tap) {
    LinearLayout r = ui.item(false);
    r.setPadding(ui.px(12), ui.px(12), ui.px(12), ui.px(12));
    ImageView ic = new ImageView(act); ic.setImageResource(iconRes);
    ic.setColorFilter(ui.accent); ic.setPadding(ui.px(7), ui.px(7), ui.px(7), ui.px(7));
    ic.setBackground(ui.round(ui.accentSoft, 10, 0));
    r.addView(ic, ui.margins(Ui.lp(ui.px(36), ui.px(36)), 0, 0, 12, 0));
    r.addView(ui.itemText(label, value), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    r.addView(ui.text("\u203a", 22, ui.muted, false));
    r.setOnClickListener(tap);
    // Screen readers hear the label and the value together, for example "Email, " followed by the
    // address.
    r.setContentDescription(label + ", " + value);
    return r;
  }

  /**
   * Style 0 is the primary button and 1 the secondary. Footer buttons get slightly smaller text
   * and a 40px minimum height.
   */
  public TextView fbtn(int iconRes, String label, boolean primary, View.OnClickListener tap) {
    TextView b = ui.button(label, iconRes, primary ? 0 : 1, tap);
    b.setTextSize(12.5f); b.setMinHeight(ui.px(40));
    return b;
  }

  /** Page title for a menu id. */
  public static String title(String id, boolean admin) {
    // Ids without a case use the id itself as the title.
    switch (id) {
      // The add page is titled "Add music" for the host and "Suggest a track" for listeners.
      case "queue": return "Queue"; case "requests": return "Requests"; case "add": return admin ? "Add music" : "Suggest a track";
      case "library": return "Library"; case "playlists": return "Playlists";
      case "speakers": return "Speakers";
      case "room": return admin ? "Session & invite" : "Invite"; case "session": return "Session";
      case "device": return "This device";
      case "output": return "This device & output";
      case "hotspot": return "Hotspot";
      case "developer": return "Developer"; case "bug": return "Report a bug";
      case "more": return "More";
      case "history": return "History";
      case "permissions": return "Permissions";
      case "share": return "Session";
    }
    return id;
  }

  /**
   * Null entries are skipped, so optional buttons can be passed as null. Each button that remains
   * gets weight 1 and a small side margin.
   */
  public LinearLayout actions(View... buttons) {
    LinearLayout bar = ui.row();
    for (View b : buttons) if (b != null) {
      /* Equal width for every button in the row. */
      LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
      cell.setMargins(ui.px(3), 0, ui.px(3), 0);
      bar.addView(b, cell);
    }
    return bar;
  }

  // ── queue ───────────────────────────────────────────────────────────────────────────────

  @SuppressLint("ClickableViewAccessibility")
  private View queue() {
    // Builds the queue list. Before the playing item, rows are dimmed. The playing row is marked.
    // The host also gets drag handles and per-row actions.
    JSONArray q = s().queue();
    boolean isAdmin = s().isAdmin;
    // An empty queue shows an empty-state message, worded for host or listener.
    if (q.length() == 0) {
      return ui.empty("The queue is empty",
        isAdmin ? "Add music from a file, link, podcast, Archive.org, Jamendo or YouTube."
          : "Suggest something for the host to play.");
    }
    JSONObject pb = s().playback();
    int current = -1;
    // The playing item's id comes from playback, or -1 when there is none. If no queue entry has
    // that id, current stays -1.
    int playingId = pb == null ? -1 : pb.optInt("itemId", -1);
    // When several entries match, the last match becomes current.
    for (int i = 0; i < q.length(); i++) {
      if (q.optJSONObject(i).optInt("id") == playingId) current = i;
    }
    LinearLayout list = ui.col();
    for (int i = 0; i < q.length(); i++) {
      JSONObject item = q.optJSONObject(i);
      Track t = Track.of(item.optJSONObject("track"));
      if (t == null) continue;
      int itemId = item.optInt("id");
      boolean playing = i == current;
      // Rows before the current item count as played and are drawn at 60% opacity. With no current
      // item nothing is dimmed.
      boolean played = current >= 0 && i < current;
      LinearLayout row = ui.item(playing);
      if (played) row.setAlpha(0.6f);
      if (isAdmin) {
        ImageView grip = new ImageView(act);
        grip.setImageResource(R.drawable.ic_grip);
        grip.setColorFilter(ui.muted);
        grip.setContentDescription("Drag to reorder");
        row.addView(grip, ui.margins(Ui.lp(ui.px(22), ui.px(30)), 0, 0, 6, 0));
        // The drag listener goes on the grip only, so touches elsewhere on the row still scroll
        // the list.
        dragToReorder(grip, row, list, itemId);
      }
      // Shows ▶ for the playing row, otherwise the 1-based position in the queue array, counting
      // entries skipped for having no track.
      TextView num = ui.mono(playing ? "\u25b6" : String.valueOf(i + 1), 12, playing ? ui.accent : ui.muted);
      num.setGravity(Gravity.CENTER);
      row.addView(num, Ui.lp(ui.px(26), -2));
      // A JSON null for addedBy is treated as empty, and then no "added by" line is shown.
      String addedBy = item.isNull("addedBy") ? "" : item.optString("addedBy", "");
      row.addView(ui.itemText(t.title, trackSub(t, addedBy.isEmpty() ? null : "added by " + addedBy)));
      if (isAdmin) {
        // A retry button appears only on tracks whose status is "error".
        if ("error".equals(t.status)) {
          row.addView(ui.icon(R.drawable.ic_retry, "Retry download", ui.muted, 40,
            v -> s().call("POST", s().path("/queue/" + itemId + "/retry"), new JSONObject(), o -> s().kick())));
        }
        // "Play now" is offered only for tracks that are ready and not already playing.
        if (!playing && t.isReady()) {
          row.addView(ui.icon(R.drawable.ic_play, "Play now", ui.muted, 40, v -> playItem(itemId)));
        }
        row.addView(ui.icon(R.drawable.ic_x, "Remove", ui.muted, 40,
          v -> s().call("DELETE", s().path("/queue/" + itemId), new JSONObject(), o -> s().kick())));
      }
      list.addView(row);
    }
    return list;
  }

  /**
   * Listeners get a suggest button. A host with an empty queue gets only "Add music". Otherwise
   * there is a row of clear and save buttons above it.
   */
  private View queueFoot() {
    if (!s().isAdmin) {
      return actions(fbtn(R.drawable.ic_plus, "Suggest a track", true, v -> act.openMenu("library")));
    }
    boolean hasItems = s().queue().length() > 0;
    TextView add = fbtn(R.drawable.ic_plus, "Add music", true, v -> act.openMenu("add"));
    // With nothing queued, the clear and save buttons are left out.
    if (!hasItems) return actions(add);
    LinearLayout col = ui.col();
    col.addView(actions(
      labelled(fbtn(R.drawable.ic_trash, "Played", false, v -> clear("played")), "Clear played tracks"),
      labelled(fbtn(R.drawable.ic_x, "Upcoming", false, v -> clear("upcoming")), "Clear upcoming tracks"),
      labelled(fbtn(R.drawable.ic_list, "Save", false, v -> act.openMenu("playlists")), "Save the queue as a playlist")),
      Ui.fillW());
    col.addView(actions(add), ui.margins(Ui.fillW(), 0, 8, 0, 0));
    return col;
  }

  /**
   * Sets an accessibility label. The tooltip is set only from API 26, where setTooltipText exists.
   */
  private static View labelled(TextView b, String label) {
    b.setContentDescription(label);
    // The tooltip gives icon-and-word buttons like "Played" their full meaning on long-press.
    if (Build.VERSION.SDK_INT >= 26) b.setTooltipText(label);
    return b;
  }

  void playItem(int itemId) {
    try { s().control("playItem", new JSONObject().put("itemId", itemId)); } catch (Exception ignored) {}
  }

  /** Moves a queue entry one place up (-1) or down (+1), as a drag and drop would. */
  void moveBy(int itemId, int delta) {
    JSONArray q = s().queue();
    int at = -1;
    for (int i = 0; i < q.length(); i++) if (q.optJSONObject(i).optInt("id") == itemId) at = i;
    int to = at + delta;
    if (at < 0 || to < 0 || to >= q.length()) return;
    // The entry goes before the given id, so moving down skips the entry it swaps with.
    int b = delta < 0 ? to : to + 1;
    Object before = b < q.length() ? q.optJSONObject(b).optInt("id") : JSONObject.NULL;
    try {
      s().call("POST", s().path("/queue/" + itemId + "/move"), new JSONObject().put("before", before), o -> s().kick());
    } catch (Exception ignored) {}
  }

  /**
   * which is "played" or "upcoming". On success kick() is called.
   */
  void clear(String which) {
    try {
      s().call("POST", s().path("/queue/clear"), new JSONObject().put("which", which), o -> s().kick());
    } catch (Exception ignored) {}
  }

  /** Drag a queue row by its grip; the new position is sent when the finger lifts. */
  @SuppressLint("ClickableViewAccessibility")
  private void dragToReorder(View grip, LinearLayout row, LinearLayout list, int itemId) {
    // The row's tag is the item id. On drop, the neighbour's tag tells the server which item the
    // row now sits before.
    row.setTag(itemId);
    /* start[0]: raw Y at touch down, start[1]: scroll offset at touch down. */
    float[] start = new float[2];
    /* slot[0]: original index, slot[1]: current drop index. */
    int[] slot = new int[2];
    // Single-element arrays let the lambda keep start values, slot indices and the current scroll
    // task between touch events.
    Runnable[] autoScroll = new Runnable[1];
    grip.setOnTouchListener((v, event) -> {
      // Looked up on each event, so the nearest scroll container is found even if the page has
      // been reattached.
      ScrollView sv = scrollParent(list);
      int action = event.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        // Stops ancestors, such as the ScrollView, from taking over the vertical drag as a scroll.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        // holding(true) here is paired with holding(false) when the finger lifts or the touch is
        // cancelled.
        act.holding(true);
        start[0] = event.getRawY();
        start[1] = sv != null ? sv.getScrollY() : 0;
        // Both slots start at the row's current index. indexOfChild gives -1 if the row is not in
        // the list.
        slot[0] = slot[1] = list.indexOfChild(row);
        row.setElevation(ui.px(10));
        row.animate().scaleX(1.02f).scaleY(1.02f).setDuration(120).start();
        return true;
      }
      if (action == MotionEvent.ACTION_MOVE) {
        // A negative starting index means the row was not found, so moves are taken but ignored.
        if (slot[0] < 0) return true;
        // Adds the scroll since touch-down to the finger's travel, so the row stays under the
        // finger while content scrolls. For example, finger 30px up and 100px scrolled down gives
        // dy = 70.
        float dy = event.getRawY() - start[0] + (sv != null ? sv.getScrollY() - start[1] : 0);
        row.setTranslationY(dy);
        // Works out where the row would land now, by comparing its shifted centre against the
        // other rows.
        int target = dropIndex(list, row, slot[0], dy);
        // Neighbours are shifted only when the drop slot changes, which avoids restarting their
        // animations on every move.
        if (target != slot[1]) {
          slot[1] = target;
          shiftOthers(list, row, slot[0], target);
        }
        if (sv != null) {
          int[] loc = new int[2];
          sv.getLocationOnScreen(loc);
          float y = event.getRawY();
          // The edge band is 56 units deep at the top and bottom of the scroll view's on-screen
          // box.
          float edge = ui.px(56);
          // loc[1] is the scroll view's top on screen. dir is -1 near the top, +1 near the bottom,
          // and 0 in between.
          int dir = y < loc[1] + edge ? -1 : y > sv.getHeight() + loc[1] - edge ? 1 : 0;
          // Any earlier scroll task is removed on every move, so at most one loop runs.
          if (autoScroll[0] != null) h.removeCallbacks(autoScroll[0]);
          if (dir != 0) {
            /* Keep scrolling while the finger rests near the top or bottom edge. */
            autoScroll[0] = new Runnable() {
              @Override
              public void run() {
                // Scrolls 10 units per tick. When scrollY does not change, the list has reached
                // its end and the loop stops.
                int before = sv.getScrollY();
                sv.scrollBy(0, dir * ui.px(10));
                if (sv.getScrollY() == before) return;
                // Moves the dragged row by the same amount the content scrolled, so it keeps pace
                // with the finger.
                float moved = row.getTranslationY() + (sv.getScrollY() - before);
                row.setTranslationY(moved);
                int to = dropIndex(list, row, slot[0], moved);
                if (to != slot[1]) {
                  slot[1] = to;
                  shiftOthers(list, row, slot[0], to);
                }
                // Reposts itself about every 16ms until it is removed or scrolling stops.
                h.postDelayed(this, 16);
              }
            };
            h.post(autoScroll[0]);
          }
        }
        // Reported on every move, alongside the start and end calls to holding.
        act.interacting();
        return true;
      }
      // Other actions, such as extra pointers going down, are not handled.
      if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) return false;
      // Cancels any running scroll loop before the row is dropped.
      if (autoScroll[0] != null) h.removeCallbacks(autoScroll[0]);
      int from = slot[0];
      int to = slot[1];
      // Clears every translation before the row is moved, so the layout shows real positions
      // again.
      for (int i = 0; i < list.getChildCount(); i++) list.getChildAt(i).setTranslationY(0);
      row.setElevation(0);
      row.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
      act.holding(false);
      // The change is sent only when the row really moved, the start index was valid and the
      // gesture ended normally. A cancel drops the change.
      if (from >= 0 && to != from && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
        // The row is moved in the list at once, so the new order shows before the server answers.
        list.removeView(row);
        list.addView(row, to);
        // The neighbour after the new position gives the anchor.
        View next = to + 1 < list.getChildCount() ? list.getChildAt(to + 1) : null;
        // When no tagged row follows, for example after dropping into last place, "before" is sent
        // as JSON null.
        Object before = next != null && next.getTag() instanceof Integer ? next.getTag() : JSONObject.NULL;
        try {
          s().call("POST", s().path("/queue/" + itemId + "/move"), new JSONObject().put("before", before),
            o -> s().kick());
        } catch (Exception ignored) {}
      }
      return true;
    });
  }

  /** The index a dragged row would land on, judged by its centre against the others. */
  private static int dropIndex(LinearLayout list, View row, int from, float dy) {
    // The dragged row's centre is its layout centre moved by dy. The other rows are judged by
    // their unshifted layout centres.
    float center = row.getTop() + row.getHeight() / 2f + dy;
    int target = from;
    for (int i = 0; i < list.getChildCount(); i++) {
      View child = list.getChildAt(i);
      if (child == row) continue;
      float mid = child.getTop() + child.getHeight() / 2f;
      // Moving up, the target is the smallest index whose midpoint the centre has passed. For
      // example, from index 2, passing the midpoints of rows 1 and 0 gives 0.
      if (i < from && center < mid) target = Math.min(target, i);
      // Moving down is the mirror case: the target is the largest index below the start whose
      // midpoint the centre has passed.
      if (i > from && center > mid) target = Math.max(target, i);
    }
    return target;
  }

  /**
   * Climbs the parent chain to the nearest ScrollView. Without one there is no auto-scroll, and dy
   * counts only finger travel.
   */
  private static ScrollView scrollParent(View view) {
    for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
      if (p instanceof ScrollView) return (ScrollView) p;
    }
    return null;
  }

  /** Slides the rows between the old and new slot out of the dragged row's way. */
  private void shiftOthers(LinearLayout list, View row, int from, int to) {
    // One step is the dragged row's height plus 8, so every row is treated as the same height with
    // an 8px gap.
    int step = row.getHeight() + ui.px(8);
    for (int i = 0; i < list.getChildCount(); i++) {
      View child = list.getChildAt(i);
      if (child == row) continue;
      float ty;
      // Dragging down, rows from+1..to slide up one step. Dragging up, rows to..from-1 slide down.
      // All others go back to 0. For example, from 1 to 3 moves rows 2 and 3 up.
      if (from < to && i > from && i <= to) ty = -step;
      else if (from > to && i >= to && i < from) ty = step;
      else ty = 0;
      // Only rows whose offset changes are animated.
      if (child.getTranslationY() != ty) child.animate().translationY(ty).setDuration(120).start();
    }
  }

  // ── requests ────────────────────────────────────────────────────────────────────────────

  private View requests() {
    // Lists pending suggestions newest first, then up to 15 handled ones under "Earlier".
    // Listeners see only their own requests, judging by the wording.
    JSONArray sugs = s().suggestions();
    boolean isAdmin = s().isAdmin;
    LinearLayout col = ui.col();
    int pending = 0;
    for (int i = 0; i < sugs.length(); i++) {
      if ("pending".equals(sugs.optJSONObject(i).optString("status"))) pending++;
    }
    // With nothing pending, the empty message is shown, but handled requests still follow below
    // it.
    if (pending == 0) {
      col.addView(ui.empty(isAdmin ? "No pending requests" : "No requests from you",
        isAdmin ? "Listeners can suggest tracks from their own devices."
          : "Suggest something and it shows up here until the host plays or declines it. Only you and the host can see your requests."));
    }
    /* Pending requests, newest first. */
    for (int i = sugs.length() - 1; i >= 0; i--) {
      // Walks backward through the array, so entries later in the array appear first.
      JSONObject r = sugs.optJSONObject(i);
      if ("pending".equals(r.optString("status"))) col.addView(requestRow(r, isAdmin));
    }
    /* Up to 15 handled ones below. */
    int shown = 0;
    // Handled requests come in array order and stop after 15, however many more exist.
    for (int i = 0; i < sugs.length() && shown < 15; i++) {
      JSONObject r = sugs.optJSONObject(i);
      if ("pending".equals(r.optString("status"))) continue;
      // shown++ == 0 is true only for the first handled row, so "Earlier" is added once.
      if (shown++ == 0) col.addView(day("Earlier"));
      Track t = Track.of(r.optJSONObject("track"));
      LinearLayout row = ui.item(false);
      // A request whose track cannot be read gets an empty title. The host sees who sent it, and a
      // listener sees "your request".
      row.addView(ui.itemText(t == null ? "" : t.title, isAdmin ? "from " + by(r) : "your request"));
      row.addView(ui.badge(r.optString("status"), ui.muted, ui.surface2));
      col.addView(row);
    }
    return col;
  }

  /**
   * Builds one pending request row with its title, subtitle and an optional quoted note. The host
   * can queue it at the end, queue it next or reject it. The sender can withdraw it.
   */
  public View requestRow(JSONObject r, boolean isAdmin) {
    Track t = Track.of(r.optJSONObject("track"));
    int id = r.optInt("id");
    LinearLayout row = ui.item(false);
    // A JSON null note is treated as empty, so no quote line is added.
    String note = r.isNull("note") ? "" : r.optString("note", "");
    row.addView(ui.itemText(t == null ? "" : t.title,
      (t == null ? "" : trackSub(t, isAdmin ? "from " + by(r) : "waiting for the host"))
        + (!note.isEmpty() ? "\n\u201c" + note + "\u201d" : "")));
    LinearLayout acts = ui.col();
    if (isAdmin) {
      // "Queue" and "Next" both approve the request and differ only in mode. "Reject" sends no
      // mode.
      acts.addView(ui.small("Queue", 0, v -> sug(id, "approve", "end")));
      acts.addView(ui.small("Next", 1, v -> sug(id, "approve", "next")), ui.margins(Ui.wrap(), 0, 4, 0, 0));
      acts.addView(ui.small("Reject", 1, v -> sug(id, "reject", null)), ui.margins(Ui.wrap(), 0, 4, 0, 0));
    } else {
      acts.addView(ui.small("Withdraw", 2, v -> sug(id, "withdraw", null)));
    }
    row.addView(acts);
    return row;
  }

  /**
   * A missing or null sender shows as "someone".
   */
  private static String by(JSONObject r) {
    if (r.isNull("by")) return "someone";
    return r.optString("by", "someone");
  }

  /**
   * Posts an action on a suggestion. mode is included only when given. On success kick() is
   * called.
   */
  public void sug(int id, String action, String mode) {
    try {
      JSONObject body = new JSONObject();
      // Only approve passes a mode. Reject and withdraw send an empty body.
      if (mode != null) body.put("mode", mode);
      s().call("POST", s().path("/suggestions/" + id + "/" + action), body, o -> s().kick());
    } catch (Exception ignored) {}
  }

  // ── playlists ───────────────────────────────────────────────────────────────────────────

  private View playlists() {
    // Lists saved playlists with their track count and creation date. Each one can be appended,
    // can replace the queue, or can be deleted after confirmation.
    JSONArray pls = s().state.optJSONArray("playlists");
    if (pls == null || pls.length() == 0) {
      return ui.empty("No playlists yet",
        "Save the queue as a playlist (below) to reuse it in any session on this server.");
    }
    LinearLayout col = ui.col();
    DateFormat date = DateFormat.getDateInstance(DateFormat.MEDIUM);
    for (int i = 0; i < pls.length(); i++) {
      JSONObject pl = pls.optJSONObject(i);
      int id = pl.optInt("id");
      LinearLayout row = ui.item(false);
      // createdAt is read as epoch milliseconds and formatted in the device's medium date style.
      row.addView(ui.itemText(pl.optString("name"),
        RoomUi.plural(pl.optInt("count"), "track", "tracks") + " \u00b7 "
          + date.format(new Date(pl.optLong("createdAt")))));
      LinearLayout acts = ui.col();
      acts.addView(ui.small("Append", 1, v -> loadPl(id, "append")));
      acts.addView(ui.small("Replace", 1, v -> loadPl(id, "replace")), ui.margins(Ui.wrap(), 0, 4, 0, 0));
      row.addView(acts);
      // Deleting asks first. On success kick() is called, and the next render rebuilds the list.
      row.addView(ui.icon(R.drawable.ic_x, "Delete", ui.muted, 40, v ->
        new SwDialog(act).setTitle("Delete \u201c" + pl.optString("name") + "\u201d?")
          .setPositiveButton("Delete", (di, which) ->
            s().call("DELETE", s().path("/playlists/" + id), new JSONObject(), o -> s().kick()))
          .setNegativeButton("Cancel", null).show()));
      col.addView(row);
    }
    return col;
  }

  /**
   * Builds the save row: a name field, a spinner choosing the whole queue or only from the current
   * track, and a save button.
   */
  private View playlistsFoot() {
    LinearLayout row = ui.row();
    EditText name = ui.input("New playlist name", "");
    Spinner which = spinner(new String[]{"Whole queue", "From current track"}, 0);
    row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    row.addView(which, Ui.wrap());
    row.addView(ui.small("Save queue", 0, v -> {
      String n = name.getText().toString().trim();
      // An empty name is refused with a toast, and nothing is sent.
      if (n.isEmpty()) {
        act.toast("Give the playlist a name");
        return;
      }
      try {
        // Spinner position 1 is sent as "upcoming". Anything else is sent as "all".
        s().call("POST", s().path("/playlists"), new JSONObject().put("name", n)
          .put("which", which.getSelectedItemPosition() == 1 ? "upcoming" : "all"), o -> {
            act.toast("Playlist saved");
            // The name field is cleared only after the save succeeds.
            name.setText("");
            s().kick();
          });
      } catch (Exception ignored) {}
    }));
    return row;
  }

  /**
   * Loads a playlist into the queue. mode "append" adds it at the end. "replace" is the other
   * choice.
   */
  private void loadPl(int id, String mode) {
    try {
      s().call("POST", s().path("/playlists/" + id + "/load"), new JSONObject().put("mode", mode), o -> {
        act.toast("Playlist added");
        s().kick();
      });
    } catch (Exception ignored) {}
  }

  // ── leaving and deleting ────────────────────────────────────────────────────────────────

  public void leaveRoom() {
    // The session is captured before the dialog, so the buttons act on the same session even if
    // act.s changes while it is open.
    RoomSession session = s();
    new SwDialog(act).setTitle("Leave \u201c" + session.roomName() + "\u201d?")
      .setMessage(session.isAdmin
        ? "Playback pauses for everyone. You can come back to the room later."
          + (session.isLocal() ? " This room runs on this phone, so others lose it while you're away." : "")
        : "This phone stops playing. You can join again with the code.")
      .setPositiveButton("Leave", (di, which) -> {
        act.closeDrawer();
        // The host pauses playback for everyone first and exits from pauseAndLeave's callback.
        if (session.isAdmin) {
          session.pauseAndLeave(act::exitToStart);
          return;
        }
        // A listener closes the session and exits straight away.
        session.close();
        act.exitToStart();
      }).setNegativeButton("Cancel", null).show();
  }

  /**
   * Asks for confirmation, then deletes the room. On success it forgets the admin token and the
   * recent entry, closes the drawer and the session, and returns to start.
   */
  public void deleteRoom() {
    RoomSession session = s();
    new SwDialog(act).setTitle("Delete this session?")
      .setMessage("Ends it for everyone and removes the queue, history and devices.")
      .setPositiveButton("Delete", (di, which) -> session.call("DELETE", session.path(""), new JSONObject(), o -> onRoomDeleted(session)))
      .setNegativeButton("Cancel", null).show();
  }

  /** After a delete: forgets the admin token and the recent entry, then leaves to the start. */
  void onRoomDeleted(RoomSession session) {
    Prefs.setAdminToken(act, session.roomId, null);
    Prefs.removeRecentRoom(act, session.roomId);
    act.closeDrawer();
    session.close();
    act.exitToStart();
  }

  /** After a handover this phone forgets its admin token, both in Prefs and in the API client,
   *  and clears isAdmin, so the re-render shows listener pages. */
  void onHostTransferred(String dname) {
    Prefs.setAdminToken(act, s().roomId, null);
    s().api.setAdminToken(null);
    s().isAdmin = false;
    act.toast("Host transferred to " + dname);
    act.renderMenu(true);
    s().kick();
  }

  // ── one panel per device ────────────────────────────────────────────────────────────────

  public View devCard(JSONObject d) {
  // Builds a device card: a header, and a level bar that is always shown. While the card is open
  // it adds actions, channel, delay, an audio level slider and sync health.
  String id = d.optString("id");
  boolean me = s().deviceId.equals(id);
  boolean isHost = s().isAdmin;
  boolean online = d.optBoolean("online");
  boolean open = openDevCards.contains(id);
  // This phone's level combines its system media volume with the app's boost. Other devices
  // convert the reported volume. A missing volume defaults to 1.
  int vol = me ? MediaLevels.combinedUi(act, d.optDouble("volume", 1)) : MediaLevels.remoteUi(d.optDouble("volume", 1));
  /* Whether this device is set to play. */
  boolean play = d.optBoolean("play", true);

  LinearLayout card = ui.col(); card.setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(12));
  // The card for this phone gets the soft accent fill and a half-transparent accent border.
  card.setBackground(ui.round(me ? ui.accentSoft : ui.surface, 14, me ? Ui.alpha(ui.accent, 0.5f) : ui.line));
  card.setLayoutParams(ui.margins(Ui.fillW(), 0, 4, 0, 6));

  /* header: always present, collapsed or open — name, state, device settings */
  LinearLayout head = ui.row(); head.setGravity(Gravity.CENTER_VERTICAL);
  View dot = new View(act); dot.setBackground(ui.round(online ? ui.good : ui.muted, 999, 0));
  head.addView(dot, ui.margins(Ui.lp(ui.px(9), ui.px(9)), 0, 0, 8, 0));
  head.addView(ui.ellipsize(ui.text(d.optString("name", "Device") + (me ? " (this device)" : ""), 15, ui.text, true), 1),
    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
  if (d.optBoolean("isAdmin")) head.addView(ui.badge("host", ui.accent, ui.surface), ui.margins(Ui.wrap(), 0, 0, 6, 0));
  if (!play) head.addView(ui.badge("off", ui.muted, ui.surface), ui.margins(Ui.wrap(), 0, 0, 6, 0));
  ImageView chev = new ImageView(act); chev.setImageResource(R.drawable.ic_down);
  chev.setColorFilter(ui.muted); chev.setRotation(open ? 180 : 0);
  chev.setContentDescription(open ? "Hide device settings" : "Show device settings");
  head.addView(chev, Ui.lp(ui.px(22), ui.px(22)));
  // Toggles the device in openDevCards, then re-renders both the menu and the sub page, because
  // the card can appear in either.
  head.setOnClickListener(v -> { if (open) openDevCards.remove(id); else openDevCards.add(id);
    act.renderMenu(true); act.renderSub(true); });
  card.addView(head);

  /* level: always visible; the bar spans 0–150%, past 100 is SyncWave boost */
  LinearLayout lv = ui.row(); lv.setGravity(Gravity.CENTER_VERTICAL);
  lv.setPadding(0, ui.px(8), 0, ui.px(2));
  TextView num = ui.mono(vol + "%", 11.5f, ui.muted); num.setMinWidth(ui.px(40));
  lv.addView(num);
  // The bar is muted unless the device is set to play and is online. Above 100% it uses the accent
  // colour to mark boost.
  int fill = play && online ? (vol > 100 ? ui.accent : ui.good) : ui.muted;
  LinearLayout wrap = ui.row();
  wrap.setBackground(ui.round(ui.surface3, 999, 0));
  View seg = new View(act); seg.setBackground(ui.round(fill, 999, 0));
  // The bar fills vol/150, kept between 0.02 and 1. For example, 75% fills half, 0% leaves a thin
  // sliver, and 200% fills the whole bar.
  float frac = Math.max(0.02f, Math.min(1f, vol / 150f));
  wrap.addView(seg, new LinearLayout.LayoutParams(0, ui.px(8), frac));
  // A spacer takes the remaining weight, so the coloured part covers frac of the width.
  if (frac < 1f) wrap.addView(new View(act), new LinearLayout.LayoutParams(0, ui.px(8), 1f - frac));
  lv.addView(wrap, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
  lv.addView(ui.muted(RoomUi.roleShort(d.optString("role")), 11.5f), ui.margins(Ui.wrap(), 8, 0, 0, 0));
  card.addView(lv, Ui.fillW());

  /* collapsed = name + state + level only */
  if (!open) {
    // A collapsed card ends after the level bar, with a hint that a tap shows more.
    card.addView(ui.muted("Tap for channel, delay and volume", 11.5f),
      ui.margins(Ui.fillW(), 0, 4, 0, 0));
    return card;
  }

  /* state and device actions */
  LinearLayout top = ui.row();
  // The host or the device itself can switch playing on or off. The patch sends the opposite of
  // the current flag.
  if (isHost || me) top.addView(ui.small(play ? "Turn off" : "Turn on", play ? 1 : 0, v ->
    patch(id, "play", !play)));
  // Identify is offered for online devices only. The call takes no callback.
  if (isHost && online) top.addView(ui.small("Identify", 1, v ->
    s().call("POST", s().path("/devices/" + Api.enc(id) + "/identify"), new JSONObject(), null)),
    ui.margins(Ui.wrap(), 6, 0, 0, 0));
  // Handover and removal are offered for other online devices that are not already host.
  if (isHost && !me && online && !d.optBoolean("isAdmin")) {
    String dname = d.optString("name", "Device");
    top.addView(ui.small("Make host", 0, v -> {
      try {
        s().call("POST", s().path("/transfer-host"), new JSONObject().put("deviceId", id), o -> onHostTransferred(dname));
      } catch (Exception ignored) {}
    }), ui.margins(Ui.wrap(), 6, 0, 0, 0));
    // Removal asks for confirmation first. On success it toasts the device name and calls kick.
    top.addView(ui.small("Remove", 3, v -> new SwDialog(act).setTitle("Remove " + dname + "?")
      .setMessage("They leave this session immediately. You can invite them again with the code.")
      .setPositiveButton("Remove", (di, which) ->
        s().call("DELETE", s().path("/devices/" + Api.enc(id)), new JSONObject(), o -> {
          act.toast(dname + " removed");
          s().kick();
        }))
      .setNegativeButton("Cancel", null).show()), ui.margins(Ui.wrap(), 6, 0, 0, 0));
  }
  /* Offline devices can be forgotten. */
  if (isHost && !online) top.addView(ui.small("Forget", 2, v ->
    s().call("DELETE", s().path("/devices/" + Api.enc(id)), new JSONObject(), o -> s().kick())),
    ui.margins(Ui.wrap(), 6, 0, 0, 0));
  if (me) top.addView(ui.small("Rename", 2, v -> act.renameDevice()), ui.margins(Ui.wrap(), 6, 0, 0, 0));
  card.addView(top, ui.margins(Ui.wrap(), 0, 8, 0, 4));

  /* Channel */
  boolean canEdit = isHost || me;
  // The spinner starts at the device's current role. Only the host or the device itself can change
  // it.
  Spinner ch = spinner(RoomUi.LABELS, RoomUi.roleIndex(d.optString("role")));
  ch.setEnabled(canEdit);
  ch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    /* The first callback is the initial selection, not a user choice. */
    boolean first = true;
    public void onItemSelected(AdapterView<?> p, View v, int i, long l) {
      // The chosen index is mapped through RoomUi.ROLES, which has to line up with RoomUi.LABELS
      // shown in the spinner.
      if (first) { first = false; return; } patch(id, "role", RoomUi.ROLES[i]); }
    public void onNothingSelected(AdapterView<?> p) {} });
  card.addView(ui.field("Channel", ch));

  /* Delay */
  LinearLayout dr = ui.row();
  // The delay field shows the device's delayMs. It takes signed decimal numbers and can be edited
  // only when canEdit is true.
  EditText del = ui.input("0", RoomUi.num(d.optDouble("delayMs")));
  del.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
  del.setGravity(Gravity.END | Gravity.CENTER_VERTICAL); del.setEnabled(canEdit);
  // Both the editor action and losing focus apply the typed value with step 0. Returning false
  // lets the keyboard action go on as usual.
  del.setOnEditorActionListener((v, a, k) -> { setDelay(id, del, 0); return false; });
  del.setOnFocusChangeListener((v, f) -> { if (!f) setDelay(id, del, 0); });
  // −10 and −1 buttons go before the field, and +1 and +10 after it. Each adds its step to
  // whatever is typed.
  for (int step : new int[]{-10, -1}) dr.addView(stepBtn(step, canEdit,
    () -> setDelay(id, del, step)));
  dr.addView(del, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  for (int step : new int[]{1, 10}) dr.addView(stepBtn(step, canEdit,
    () -> setDelay(id, del, step)));
  card.addView(ui.field("Delay (ms)", dr));

  /* Volume: number above slider */
  TextView vNum = ui.muted(MediaLevels.labelText(vol), 12.5f);
  SeekBar sb = new SeekBar(act);
  // MediaLevels wires the slider to vNum and the device, and reports touches through
  // act::interacting.
  MediaLevels.bindSeekBar(act, s(), id, canEdit, sb, vNum, act::interacting);
  card.addView(ui.text("Audio level", 13, ui.text, true), ui.margins(Ui.fillW(), 0, 10, 0, 0));
  card.addView(vNum, ui.margins(Ui.fillW(), 0, 4, 0, 0));
  card.addView(sb, Ui.fillW());
  // The note on boost is shown only on this phone's card, where the level includes the system
  // media volume.
  if (me) card.addView(ui.muted("0\u2013100% is this phone\u2019s media volume. Above 100% boosts SyncWave while media stays at max.",
    11.5f), ui.margins(Ui.fillW(), 0, 4, 0, 0));

  /* Health */
  JSONObject st = !me && s().devStats != null ? s().devStats.optJSONObject(id) : null;
  // This phone shows local clock and engine figures. Other devices show their reported stats.
  // Without stats the line reads "no sync data yet" when online, or "offline".
  String across;
  if (me) {
    // errMs can be null, and then the playback figure shows a dash.
    Double err = s().engine.errMs();
    across = String.format(Locale.US, "round trip %.1f ms \u00b7 clock \u00b1%.2f ms \u00b7 playback %s ms \u00b7 android",
      s().clock.rtt, s().clock.jitter, err != null ? RoomUi.ms(err) : "\u2013");
  } else if (st != null)
    across = String.format(Locale.US, "round trip %s ms \u00b7 clock \u00b1%s ms \u00b7 playback %s ms \u00b7 %s",
      formatStat(st, "rtt"), formatStat(st, "jitter"),
      st.isNull("err") ? "\u2013" : RoomUi.ms(st.optDouble("err")), st.optString("mode"));
  else across = online ? "no sync data yet" : "offline";
  // Small muted monospace keeps the health line compact and lets its figures line up.
  card.addView(ui.mono(across, 10.5f, ui.muted), ui.margins(Ui.fillW(), 0, 6, 0, 0));
  return card;
}

  /**
   * Builds a small monospace step button, for example "+10" or "−1".
   */
  private TextView stepBtn(int delta, boolean enabled, Runnable r) {
  // Negative steps use a true minus sign with the absolute value, so −10 reads "−10".
  TextView b = ui.small((delta > 0 ? "+" : "\u2212") + Math.abs(delta), 1, v -> r.run());
  b.setEnabled(enabled); b.setTypeface(android.graphics.Typeface.MONOSPACE);
  b.setLayoutParams(ui.margins(Ui.wrap(), 2, 0, 2, 0));
  return b;
}

  /** Applies a typed or stepped delay, clamped to ±2000 ms with one decimal. */
  void setDelay(String id, EditText field, int step) {
    // Input that cannot be parsed counts as 0, so a step button still works on an empty field.
    double d = 0;
    try { d = Double.parseDouble(field.getText().toString().trim()); } catch (Exception ignored) {}
    // Adds the step, rounds to 0.1 ms, then clamps. For example, "12.34" with +10 gives 22.3, and
    // "1995" with +10 gives 2000.
    double ms = Math.max(-2000.0, Math.min(2000.0, Math.round((d + step) * 10.0) / 10.0));
    // Writes the cleaned value back, so the field shows exactly what is sent.
    field.setText(RoomUi.num(ms));
    patch(id, "delayMs", ms);
    act.interacting();
  }

  /**
   * Sends a single-key change for a device through patchDevice. JSON errors are swallowed.
   */
  public void patch(String id, String key, Object value) {
    try {
      s().patchDevice(id, new JSONObject().put(key, value));
    } catch (Exception ignored) {}
  }

  /** One sync statistic with one decimal, or a dash when missing. */
  private static String formatStat(JSONObject st, String key) {
    // isNull is true for a missing key as well as for JSON null, so both show a dash.
    if (st.isNull(key)) return "\u2013";
    return String.format(Locale.US, "%.1f", st.optDouble(key));
  }

  /**
   * Builds a styled spinner over a plain string adapter, with the given item selected.
   */
  public Spinner spinner(String[] items, int selected) {
    Spinner sp = new Spinner(act);
    ArrayAdapter<String> adapter = new ArrayAdapter<>(act, android.R.layout.simple_spinner_item, items);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    sp.setAdapter(adapter);
    // The selection is set before the caller adds its listener, yet a listener added afterwards
    // still gets an initial callback. devCard skips that first call.
    sp.setSelection(selected);
    sp.setBackground(ui.round(ui.surface, 10, ui.line));
    sp.setPadding(ui.px(8), ui.px(4), ui.px(8), ui.px(4));
    sp.setPopupBackgroundDrawable(ui.round(ui.surface2, 10, ui.line));
    return sp;
  }

  /**
   * Joins the track's subtitle with a channel-layout note, an optional extra and any error,
   * separated by middle dots.
   */
  public String trackSub(Track t, String extra) {
    StringBuilder b = new StringBuilder(t.subtitle());
    // Only tracks with more than two channels get a note: 6 shows "5.1", 8 shows "7.1", and others
    // show the count, such as "4 ch".
    if (t.channels > 2) {
      b.append(" \u00b7 ");
      b.append(t.channels == 6 ? "5.1" : t.channels == 8 ? "7.1" : t.channels + " ch");
    }
    if (extra != null && !extra.isEmpty()) {
      b.append(" \u00b7 ");
      b.append(extra);
    }
    // The error text is added only when the status is "error" and there is a message.
    if ("error".equals(t.status) && !t.error.isEmpty()) {
      b.append(" \u00b7 ");
      b.append(t.error);
    }
    return b.toString();
  }

  public void copy(String text, String toast) {
    // "clipboard" is the value of Context.CLIPBOARD_SERVICE. The toast is shown even when no
    // clipboard manager is returned.
    ClipboardManager cm = (ClipboardManager) act.getSystemService("clipboard");
    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("SyncWave", text));
    act.toast(toast);
  }

  /** Labels an address by the kind of interface it belongs to. */
  private static String netLabel(String ip) {
    // Names an address by its interface's name prefix, for the network picker chips.
    try {
      NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(ip));
      String name = ni == null ? "" : ni.getName().toLowerCase(Locale.US);
      // Hotspot names are checked before the general "wlan" prefix, so "wlan1" is labelled as a
      // hotspot rather than Wi-Fi.
      if (name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("softap") || name.equals("wlan1")) {
        return "Hotspot " + ip;
      }
      if (name.startsWith("wlan")) return "Wi\u2011Fi " + ip;
      if (name.startsWith("p2p")) return "Wi\u2011Fi Direct " + ip;
      if (name.startsWith("eth") || name.startsWith("rndis") || name.startsWith("usb") || name.startsWith("ncm")) {
        return "Cable " + ip;
      }
    } catch (Exception ignored) {}
    // An unknown interface or a failed lookup leaves just the bare address.
    return ip;
  }

  /**
   * Encodes text as a square QR matrix of the given size and turns it into an ARGB bitmap. Any
   * encoding error returns null, and callers then show no image.
   */
  public static Bitmap qr(String text, int size) {
    try {
      BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
      int w = m.getWidth();
      int hgt = m.getHeight();
      int[] px = new int[w * hgt];
      for (int y = 0; y < hgt; y++) {
        for (int x = 0; x < w; x++) {
          // Pixels are stored row by row, so the index is y*w + x. Set modules get the dark
          // colour, and the rest are white.
          px[y * w + x] = m.get(x, y) ? 0xff06091a : 0xffffffff;
        }
      }
      // The bitmap uses the matrix's own width and height, which may differ from the size that was
      // asked for.
      return Bitmap.createBitmap(px, w, hgt, Bitmap.Config.ARGB_8888);
    } catch (Exception e) {
      return null;
    }
  }

  // ── relays for the dispatcher classes (former lambdas of this class) ───────────────────────

  static void stopHotspot(Menus m, View v) { Hotspot.stop(); m.act.renderMenu(true); }
  static void requestHotspotPermission(Menus m, View v) { m.startHotspot(); }
  static void startHotspot(Menus m) { m.startHotspot(); }
  static void openHotspotSettings(Menus m, View v) { Hotspot.openSettings(m.act); }
  static void toggleSessionExpanded(Menus m, View v) {
    m.sessionExpanded = !m.sessionExpanded;
    if (m.act.drawerOpen()) m.act.openDrawer(); else m.act.renderMenu(true);
  }
  static void onLeaveClick(Menus m, View v) { m.leaveRoom(); }
  static void deleteRoomClick(Menus m, View v) { m.deleteRoom(); }
  static void openLibrary(Menus m, View v) { m.act.openMenu("library"); }
  static void openAddMenu(Menus m, View v) { m.act.openMenu("add"); }
  static void clearPlayed(Menus m, View v) { m.clear("played"); }
  static void clearUpcoming(Menus m, View v) { m.clear("upcoming"); }
  static void openPlaylistsMenu(Menus m, View v) { m.act.openMenu("playlists"); }
  static void openShareMenu(Menus m, View v) { m.act.closeDrawer(); m.act.openMenu("share"); }
  static void renameDeviceClick(Menus m, View v) { m.act.renameDevice(); }

  static void openDrawerTab(Menus m, String id, View v) { m.act.openFromDrawer(id); }
  static void copyAddress(Menus m, String numeric, View v) { m.copy("http://" + numeric + "/", "Address copied"); }
  static void copyLink(Menus m, String link, View v) { m.copy(link, "Link copied"); }
  static void shareSessionText(Menus m, String msg, View v) {
    m.act.startActivity(Intent.createChooser(
      new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg), "Share session"));
  }
  static void identifyDevice(Menus m, String id, View v) {
    m.s().call("POST", m.s().path("/devices/" + Api.enc(id) + "/identify"), new JSONObject(), null);
  }
  static void forgetDevice(Menus m, String id, View v) {
    m.s().call("DELETE", m.s().path("/devices/" + Api.enc(id)), new JSONObject(), o -> m.s().kick());
  }
  static void copyCodeFromShareCard(Menus m, RoomSession r, View v) { m.copy(r.roomId, "Code copied"); }
  static void copyCodeFromShare(Menus m, RoomSession r, View v) { m.copy(r.roomId, "Code copied"); }
  static void copySessionCode(Menus m, RoomSession r, View v) { m.copy(r.roomId, "Code copied"); }

  static void setBugSummary(Menus m, String t) { m.bugSummary = t; }
  static void setBugDetails(Menus m, String t) { m.bugDetails = t; }
  static void setBugReply(Menus m, String t) { m.bugReply = t; }

  static void setPublicVisibility(Menus m, JSONObject room, int idx) { m.setPublic(room, idx == 1); }
  static void setLanVisibility(Menus m, JSONObject room, int idx) { m.setLanVisible(room, idx == 1); }
  static void onWhoResult(Menus m, JSONObject room, boolean want, Object reply) { m.onPublicSet(room, want); }
  static void onMenuResult(Menus m, JSONObject room, boolean want, Object reply) { m.onLanSet(room, want); }

  static void transferHostFromSession(Menus m, String id, String dname, View v) { transferHostTo(m, id, dname, v); }
  static void transferHostTo(Menus m, String id, String dname, View v) {
    try {
      m.s().call("POST", m.s().path("/transfer-host"), new JSONObject().put("deviceId", id), o -> m.onHostTransferred(dname));
    } catch (Exception ignored) {}
  }
  static void confirmRemoveDevice(Menus m, String id, String dname, View v) {
    new SwDialog(m.act).setTitle("Remove " + dname + "?")
      .setMessage("They leave this session immediately. You can invite them again with the code.")
      .setPositiveButton("Remove", (di, which) -> removeDevice(m, id, dname, di, which))
      .setNegativeButton("Cancel", null).show();
  }
  static void removeDevice(Menus m, String id, String dname, DialogInterface d, int w) {
    m.s().call("DELETE", m.s().path("/devices/" + Api.enc(id)), new JSONObject(), o -> onForgetDevice(m, dname, o));
  }
  static void onConfirmMakeHost(Menus m, String dname, Object r) { m.onHostTransferred(dname); }
  static void onConfirmMakeHostDevice(Menus m, String dname, Object r) { m.onHostTransferred(dname); }
  static void onForgetDevice(Menus m, String dname, Object r) { m.act.toast(dname + " removed"); m.s().kick(); }

  static void allowAllAfterBattery(Menus m) {
    if (!m.batteryFree()) { m.batteryRequest(); return; }
    m.act.renderMenu(true);
  }
  static void applyDelayStep(Menus m, String id, EditText field, int step) { m.setDelay(id, field, step); }
  static void applyDelay(Menus m, String id, EditText field, int step) { m.setDelay(id, field, step); }
  static void applyDelayOnFocus(Menus m, String id, EditText field, View v, boolean gained) {
    if (!gained) m.setDelay(id, field, 0);
  }
  static void toggleDevCard(View v, String id, Menus m, boolean open) {
    if (open) m.openDevCards.remove(id); else m.openDevCards.add(id);
    m.act.renderMenu(true); m.act.renderSub(true);
  }
  static void togglePlayback(View v, String id, Menus m, boolean play) { m.patch(id, "play", !play); }
  static void openShareApp(Menus m, String[] a, View v) {
    try { m.act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(a[1]))); }
    catch (Exception e) { m.act.toast("No app for " + a[0]); }
  }
  static void copyShareText(Menus m, String[] a, View v) { m.copy(a[1], "Link copied"); }
  static void queueTrackAtEnd(Menus m, Track t, View v) { m.requeue(t.id, "end"); }
  static void onTrackMenuClick(Menus m, Track t, View v) { m.requeue(t.id, "next"); }

  /** Leave dialog, positive button. */
  static void onSessionDialogClick(Menus m, RoomSession session, DialogInterface d, int w) {
    m.act.closeDrawer();
    if (session.isAdmin) { session.pauseAndLeave(m.act::exitToStart); return; }
    session.close();
    m.act.exitToStart();
  }
  /** Delete dialog, positive button. */
  static void onSessionDialogChoice(Menus m, RoomSession session, DialogInterface d, int w) {
    session.call("DELETE", session.path(""), new JSONObject(), o -> m.onRoomDeleted(session));
  }
  static void deleteRoomRequest(Menus m, DialogInterface d, int w) { onSessionDialogChoice(m, m.s(), d, w); }
  static void finishDeleteRoom(Menus m, RoomSession session, Object r) { m.onRoomDeleted(session); }

  static void savePlaylist(Menus m, EditText name, Spinner which, View v) {
    String n = name.getText().toString().trim();
    if (n.isEmpty()) { m.act.toast("Give the playlist a name"); return; }
    try {
      m.s().call("POST", m.s().path("/playlists"), new JSONObject().put("name", n)
        .put("which", which.getSelectedItemPosition() == 1 ? "upcoming" : "all"), o -> onPlaylistSaved(m, name, o));
    } catch (Exception ignored) {}
  }
  static void onPlaylistSaved(Menus m, EditText name, Object r) { m.act.toast("Playlist saved"); name.setText(""); m.s().kick(); }
  static void confirmDeletePlaylist(Menus m, JSONObject pl, int id, View v) {
    new SwDialog(m.act).setTitle("Delete \u201c" + pl.optString("name") + "\u201d?")
      .setPositiveButton("Delete", (di, which) -> deletePlaylist(m, id, di, which))
      .setNegativeButton("Cancel", null).show();
  }
  static void deletePlaylist(Menus m, int id, DialogInterface d, int w) {
    m.s().call("DELETE", m.s().path("/playlists/" + id), new JSONObject(), o -> m.s().kick());
  }
  static void renameSession(Menus m, EditText name, View v) {
    String n = name.getText().toString().trim();
    if (!n.isEmpty()) try { m.s().call("POST", m.s().path("/rename"), new JSONObject().put("name", n), o -> {
      m.act.toast("Renamed"); m.s().kick();
    }); } catch (Exception ignored) {}
  }
  static void refreshDeveloper(Menus m, Developer.Info d) {
    if (!Developer.cached().equals(d) && "developer".equals(m.act.tabId())) m.act.renderMenu(true);
  }
  static void maybeOpenAppSettings(Menus m, String[] p) {
    if (!m.has(p[0]) && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(m.act, p[0]))
      m.appSettings();
  }
  static void openContact(Menus m, Developer.Info d, View v) { m.openContactEmail(d.email); }
  static void toggleToolsPanel(LinearLayout panel, View toolsFab, View v) {
    boolean open = panel.getVisibility() != android.view.View.VISIBLE;
    panel.setVisibility(open ? android.view.View.VISIBLE : android.view.View.GONE);
    // The casts rely on spkFab's layout: a LinearLayout whose child 0 is the ImageView and child
    // 1 is the TextView.
    LinearLayout labels = (LinearLayout) toolsFab;
    ImageView lead = (ImageView) labels.getChildAt(0);
    if (lead != null) lead.setImageResource(open ? R.drawable.ic_x : R.drawable.ic_plus);
    TextView lab = (TextView) labels.getChildAt(1);
    if (lab != null) lab.setText(open ? "Close" : "Tools");
    v.setContentDescription(open ? "Close tools" : "Speaker tools");
  }
  static void runOnClick(Runnable r, View v) { r.run(); }
  static void toggleSyncClicks(Menus m, boolean on, View v) {
    try { m.s().control("test", new JSONObject().put("on", !on)); } catch (Exception ignored) {}
  }

  /** Passes every text change on to a setter. */
  public static final class SimpleWatcher implements TextWatcher {
    /**
     * Receives the field's full text after every change. The two other TextWatcher callbacks do
     * nothing.
     */
    private final Consumer<String> set;

    public SimpleWatcher(Consumer<String> set) {
      this.set = set;
    }

    @Override
    public void afterTextChanged(Editable editable) {
      // Passes the whole current text rather than the changed part, so the setter always holds the
      // field's full value.
      set.accept(editable.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
  }
}
