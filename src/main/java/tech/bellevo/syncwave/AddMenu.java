/*
 * The Add-music menu for a room builds three views: a pinned search header, a scrolling body of
 * hits and upload rows, and a pinned footer of platform filter chips. It also turns taps on those
 * views into track posts. Submitted text takes one of two paths. A link goes through an inspect
 * step and ends as either a podcast episode list or a single track post; plain words run a
 * multi-source search whose hits are interleaved round-robin. Background work goes through the
 * session's runInBackground, and results come back on the UI thread before a re-render. body() and
 * foot() read the shared fields (input, results, phoneHits, loading, msg, src, done) on every
 * render, so mutators set them before calling refreshMenu or refreshBody.
 */
package tech.bellevo.syncwave;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "Add music" menu: search (YouTube Music, Audius, Archive.org,
 * Jamendo, on-device files), the result/phone-song rows, queue/request posting,
 * podcast episodes, and the upload queue.
 */
final class AddMenu {
  /**
   * This label does four jobs: the phone section heading, a value of the src filter, a key in the
   * chip counts, and a case in platformIcon. It must differ from every platform name the searches
   * attach.
   */
  private static final String PHONE = "This phone";
  private static final Pattern LINK = Pattern.compile("^(https?://|www\\.|youtu\\.?be|m\\.youtube)|^[\\w-]+(\\.[\\w-]+)+/\\S*$", Pattern.CASE_INSENSITIVE);

  /**
   * Also reached from UploadInputStream through menu.act to post progress onto the UI thread.
   */
  final RoomActivity act;
  private final Ui ui;

  /** Current search box text. */
  String input = "";
  /**
   * post only reads this when it gets no override, so an inspected link uses it while an admin row
   * tap passes "now" instead.
   */
  String mode = "end"; // queue mode for admin posts and uploads
  /**
   * The note is trimmed and sent only with guest posts and uploads. A blank note is left off.
   */
  String note = "";
  /**
   * A single status line shown above the hits; an empty string hides it. It holds errors as well
   * as podcast and archive summaries.
   */
  String msg = "";
  /**
   * While true, submit ignores new input, the body shows a spinner and the Search button reads
   * "…".
   */
  boolean loading;
  /**
   * null means no search has finished yet, so the intro can show. An empty list after a search
   * shows "No results". The list holds interleaved hits, podcast episodes or archive files.
   */
  List<JSONObject> results;
  /**
   * Holds the hit list saved when an Archive.org item is opened, so backFromArchive can restore
   * it. It holds only one level: opening another item replaces it.
   */
  private List<JSONObject> archiveBack;
  /**
   * A non-null value marks the archive file view and adds the back row. submit and searchAll clear
   * it.
   */
  private String archiveTitle;
  /**
   * The foot chips set this value. body hides any result whose platform differs, and each new word
   * search resets it to "all".
   */
  String src = "all"; // 'all' or a platform key for the filter chips
  /**
   * Keys are a result's url or a phone song's uri string. In add, the callback handed to
   * session().call removes the key again.
   */
  final Set<String> done = new HashSet<>(); // URLs already added/requested
  /**
   * Rows are changed in place on the UI thread. Slot 2 must stay an integer string because body
   * parses it. Failed rows stay listed with their error as status.
   */
  private final List<String[]> uploads = new ArrayList<>(); // {name, status, progress}
  /**
   * Replaced with a new list rather than mutated, so a render never sees a list that is half
   * filled.
   */
  private List<MusicLibrary.Song> phoneHits = new ArrayList<>();

  // Listen-before-add: play a hit on this phone before pushing it to the room.
  private ExoPlayer preview;
  /**
   * Holds the url of the hit playing on this phone, or null. thumb compares each row key to it to
   * choose the pause icon.
   */
  private String previewKey;

  public AddMenu(RoomActivity act) {
    this.act = act;
    // The ui helper is copied once, so the activity's ui must exist before this menu is
    // constructed.
    this.ui = act.ui;
  }

  /** The text-field contract: only what the search box needs. */
  public interface Str { void set(String value); }

  /**
   * Read from the activity on every call instead of being cached, so later calls follow whatever
   * session act.s holds.
   */
  private RoomSession session() { return act.s; }
  /**
   * refreshMenu asks the activity for a full menu render. refreshBody re-renders only the body and
   * is used when only phone hits or done marks change.
   */
  void refreshMenu() { act.renderMenu(true); }
  void refreshBody() { act.renderMenuBody(); }

  /** Fallback when a room has no server: a best-effort platform guess from the URL shape. */
  private static JSONObject inspectLocally(String url) throws JSONException {
    String u = url.toLowerCase(Locale.US);
    if (LocalHub.youtubeId(url) != null) return new JSONObject().put("kind", "youtube");
    if (u.contains("spotify.com")) return new JSONObject().put("kind", "spotify");
    return new JSONObject().put("kind", "audio");
  }

  // Local rooms search through the saved server.
  private Api searchApi() {
    // Local rooms have no room API, so each call builds a fresh Api from the saved server, device
    // id and name.
    if (session().isLocal()) return new Api(Prefs.server(act), Prefs.deviceId(act), Prefs.name(act));
    return session().api;
  }

  // ===== body ================================================================

  /** Progress + the grouped search hits (or the empty intro). */
  public View body() {
    // Children are added in a fixed order: upload rows, the archive back row, the message, the
    // spinner, then hits or the empty state. The intro appears only if none of these were added.
    LinearLayout body = ui.col();
    boolean admin = session().isAdmin;

    for (String[] u : uploads) {
      LinearLayout row = ui.item(false);
      row.addView(ui.itemText(u[0], u[1]));
      ProgressBar pb = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
      pb.setMax(100);
      // Progress comes from the upload row's third slot, which UploadInputStream updates as bytes
      // go out.
      pb.setProgress(Integer.parseInt(u[2]));
      row.addView(pb, Ui.lp(ui.px(80), ViewGroup.LayoutParams.WRAP_CONTENT));
      body.addView(row);
    }

    if (archiveTitle != null) {
      LinearLayout topRow = ui.row();
      topRow.addView(ui.small("← Results", 2, v -> backFromArchive(v)));
      topRow.addView(ui.muted(archiveTitle, 12));
      body.addView(topRow, ui.margins(Ui.fillW(), 0, 6, 0, 6));
    }

    if (!msg.isEmpty()) body.addView(ui.note(msg, false));
    if (loading) {
      ProgressBar spin = new ProgressBar(act);
      body.addView(spin, ui.margins(Ui.wrap(), 0, 24, 0, 24));
      ((LinearLayout.LayoutParams) spin.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
    }

    if ((results != null && !results.isEmpty()) || !phoneHits.isEmpty()) {
      // Clear guidance so people know what the two row buttons do.
      if (!admin) {
        body.addView(ui.muted(
                "Tap a song to request it. Press ▶ on a picture to listen on this phone first.", 12),
            ui.margins(Ui.fillW(), 0, 0, 0, 6));
      }
      // Phone hits show under "All" or the phone chip. Under "All" at most 4 show, and under the
      // phone chip at most 60. For example, with 10 hits "All" lists 4 and the phone chip lists
      // all 10.
      if (!phoneHits.isEmpty() && (("all".equals(src)) || PHONE.equals(src))) {
        TextView head = ui.text(PHONE, 13, ui.muted, true);
        body.addView(head, ui.margins(Ui.fillW(), 2, 2, 0, 6));
        int limit = PHONE.equals(src) ? phoneHits.size() : Math.min(4, phoneHits.size());
        for (int i = 0; i < Math.min(limit, 60); i++) body.addView(phoneRow(phoneHits.get(i), admin));
      }
      // The Internet block is hidden under the phone filter. Its heading appears only when both
      // blocks share the "All" view.
      if (results != null && !results.isEmpty() && !PHONE.equals(src)) {
        if (!phoneHits.isEmpty() && "all".equals(src)) {
          TextView head = ui.text("Internet", 13, ui.muted, true);
          body.addView(head, ui.margins(Ui.fillW(), 2, 10, 0, 6));
        }
        for (JSONObject r : results) {
          // A result with no platform matches only the "All" filter.
          if (!"all".equals(src) && !src.equals(r.optString("platform"))) continue;
          body.addView(resultRow(r, admin));
        }
      }
    } else if (results != null && !loading) {
      body.addView(ui.empty("No results", "Try other words, or paste a link."));
    }

    // No uploads, message, spinner or hits means nothing has happened yet, so the intro fills the
    // body.
    if (body.getChildCount() == 0) {
      body.addView(intro(admin));
    }
    return body;
  }

  /** Platform filter chips — the pinned footer, available while results exist. */
  public View foot() {
    // With no hits at all this returns null, so there is no chip row.
    boolean hasResults = (results != null && !results.isEmpty()) || !phoneHits.isEmpty();
    if (!hasResults) return null;
    // Count per platform so the chips show how much is behind each.
    LinkedHashMap<String, Integer> src = new LinkedHashMap<>();
    // "All" counts every result, including those with no platform. For example, 3 phone hits, 5
    // YouTube Music and 2 Audius give All 10, This phone 3, YouTube Music 5, Audius 2.
    src.put("all", phoneHits.size() + (results == null ? 0 : results.size()));
    if (!phoneHits.isEmpty()) src.put(PHONE, phoneHits.size());
    if (results != null) for (JSONObject r : results) {
      String p = r.optString("platform");
      if (!p.isEmpty()) src.put(p, (src.containsKey(p) ? src.get(p) : 0) + 1);
    }
    LinearLayout srcRow = ui.row();
    for (Map.Entry<String, Integer> en : src.entrySet()) {
      String key = en.getKey();
      // The local map is also named src, so the field needs "this." here.
      boolean on = this.src.equals(key);
      TextView chip = ui.text(
          ("all".equals(key) ? "All" : key) + "  " + en.getValue(), 13,
          on ? ui.accentInk : ui.text, true);
      chip.setGravity(Gravity.CENTER);
      chip.setPadding(ui.px(14), ui.px(9), ui.px(14), ui.px(9));
      chip.setBackground(ui.ripple(on ? ui.round(ui.accent, 12f, 0) : ui.round(ui.surface, 12f, ui.line), true));
      Drawable glyph = androidx.core.content.ContextCompat.getDrawable(act, platformIcon(key));
      if (glyph != null) {
        // The drawable is mutated before tinting so the tint stays on this chip rather than on
        // other users of the same drawable.
        glyph = glyph.mutate();
        glyph.setTint(on ? ui.accentInk : ui.accent);
        glyph.setBounds(0, 0, ui.px(16), ui.px(16));
        chip.setCompoundDrawables(glyph, null, null, null);
        chip.setCompoundDrawablePadding(ui.px(6));
      }
      chip.setOnClickListener(v -> setSourceFilter(this, key, v));
      srcRow.addView(chip, ui.margins(Ui.wrap(), 0, 0, 8, 0));
    }
    HorizontalScrollView scroll = new HorizontalScrollView(act);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.addView(srcRow);
    return scroll;
  }

  /**
   * Unknown keys, including "all", fall back to the search icon.
   */
  private static int platformIcon(String platform) {
    switch (platform) {
      case PHONE: return ResourceIds.drawable.ic_device;
      case "YouTube Music": return ResourceIds.drawable.ic_play;
      case "Audius": return ResourceIds.drawable.ic_music;
      case "Jamendo": return ResourceIds.drawable.ic_music;
      case "Archive.org": return ResourceIds.drawable.ic_list;
      case "Podcast": return ResourceIds.drawable.ic_mic;
      default: return ResourceIds.drawable.ic_search;
    }
  }

  /**
   * Text that depends on config comes from act.config: Jamendo is named only when the "jamendo"
   * flag is on, and the size limit falls back to 500 MB.
   */
  private View intro(boolean admin) {
    LinearLayout col = ui.col();
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.setPadding(ui.px(12), ui.px(28), ui.px(12), ui.px(12));
    ImageView icon = new ImageView(act);
    icon.setImageResource(ResourceIds.drawable.ic_upload);
    icon.setColorFilter(ui.accent);
    col.addView(icon, Ui.lp(ui.px(42), ui.px(42)));
    TextView head = ui.text("Search for a song, paste a link, or upload audio files with the box above.", 15, ui.text, true);
    head.setGravity(Gravity.CENTER);
    col.addView(head, ui.margins(Ui.fillW(), 0, 10, 0, 6));
    if (!admin) {
      TextView rules = ui.muted(
          "Found something? Press ▶ to listen to it on this phone, then Request it. The host gets your request and decides what plays.", 13);
      rules.setGravity(Gravity.CENTER);
      col.addView(rules, ui.margins(Ui.fillW(), 0, 4, 0, 6));
    }
    TextView hint = ui.muted(
        "Audio links (mp3, m4a, ogg, flac, wav…), YouTube, Spotify, Google Drive, Dropbox and podcast feeds " +
        "are detected automatically. Words search YouTube Music, Audius, Archive.org" +
        (act.config.optBoolean("jamendo") ? " and Jamendo" : "") + ". Files up to " +
        act.config.optInt("maxUploadMb", 500) + " MB.", 12);
    hint.setGravity(Gravity.CENTER);
    col.addView(hint, Ui.fillW());
    TextView spotify = ui.muted(
        "Spotify: paste an open.spotify.com track/album link — SyncWave matches it on YouTube Music (Spotify itself can’t stream in-app).", 12);
    spotify.setGravity(Gravity.CENTER);
    spotify.setPadding(0, ui.px(10), 0, 0);
    col.addView(spotify, Ui.fillW());
    return col;
  }

  /**
   * Search bar — the pinned header.
   * While typing, a recent-searches dropdown pops under it (see RecentSearches).
   */
  public View searchBar() {
    // The bar is rebuilt on each render. The box is seeded from input, so typed text survives
    // re-renders.
    ViewGroup col = ui.col();
    boolean admin = session().isAdmin;

    LinearLayout box = ui.row();
    box.setBackground(ui.round(ui.surface, 12f, ui.line));
    box.setPadding(ui.px(10), ui.px(4), ui.px(4), ui.px(4));
    ImageView link = new ImageView(act);
    link.setImageResource(ResourceIds.drawable.ic_link);
    link.setColorFilter(ui.muted);
    box.addView(link, Ui.lp(ui.px(20), ui.px(20)));
    EditText et = new EditText(act);
    et.setText(input); et.setHint("Search songs, artists or paste a link");
    et.setHintTextColor(ui.muted); et.setTextColor(ui.text); et.setBackground(null);
    et.setSingleLine(true); et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    RecentSearches.inline(et);
    // submit reads the input field, not the EditText, so each edit must be copied back here.
    et.addTextChangedListener(watch(t -> input = t));
    // The keyboard's search or go action, or Enter, triggers the same submit as the button.
    et.setOnEditorActionListener((tv, actionId, ev) -> onSearchEditorAction(this, tv, actionId, ev));
    box.addView(et, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    box.addView(ui.icon(ResourceIds.drawable.ic_attach, "Choose audio files", ui.muted, 40, v -> act.pickFiles()));
    TextView go = ui.small(loading ? "…" : "Search", 0, v -> submit());
    // This icon is mutated before tinting white so the shared drawable keeps its own tint.
    Drawable goIc = androidx.core.content.ContextCompat.getDrawable(act, ResourceIds.drawable.ic_search).mutate();
    goIc.setTint(0xFFFFFFFF);
    goIc.setBounds(0, 0, ui.px(16), ui.px(16));
    go.setCompoundDrawables(goIc, null, null, null);
    go.setCompoundDrawablePadding(ui.px(6));
    go.setContentDescription("Search");
    box.addView(go);
    col.addView(box, Ui.fillW());
    // Picking a recent search fills the box and searches it.
    RecentSearches.attach(et, box, picked -> { input = picked; submit(); });

    // Only guests see the note field; admin posts never carry a note.
    if (!admin) {
      // Note to the host — guests only.
      TextView noteEt = ui.input("Note for the host (optional)", note);
      noteEt.addTextChangedListener(watch(t -> note = t));
      col.addView(noteEt, ui.margins(Ui.fillW(), 8, 0, 0, 0));
    }
    return col;
  }

  /**
   * Input is handled in one of three ways. Blank input, or input while a request is running, is
   * ignored. Plain words are saved as a recent search and searched. A link is normalized and
   * inspected in the background, then becomes an episode list or one posted track.
   */
  public void submit() {
    String t = input.trim();
    if (t.isEmpty() || loading) return;
    act.hideKeyboard();
    if (!LINK.matcher(t).find()) {
      RecentSearches.remember(act, t);
      searchAll(t); // plain words → search the services
      return;
    }
    String url = t.matches("(?i)^https?:.*") ? t : "https://" + t;
    loading = true;
    msg = "";
    archiveTitle = null;
    // Setting results to null clears the old hits, so the spinner shows alone while the link is
    // inspected.
    results = null;
    refreshMenu();
    session().runInBackground(() -> {
      try {
        String kind;
        // Local rooms use the URL-shape guess; other rooms ask the server's /inspect endpoint.
        if (session().isLocal()) kind = inspectLocally(url).optString("kind");
        else kind = ((JSONObject) searchApi().call("GET", "/inspect", "url=" + Api.enc(url), null)).optString("kind");
        if ("podcast".equals(kind)) {
          JSONObject data = (JSONObject) searchApi().call("GET", "/podcast", "url=" + Api.enc(url), null);
          JSONArray eps = data.optJSONArray("episodes");
          List<JSONObject> list = new ArrayList<>();
          for (int i = 0; eps != null && i < eps.length(); i++) {
            // Episodes are tagged "Podcast" so the chips count them and show the mic icon.
            JSONObject e = eps.getJSONObject(i).put("platform", "Podcast");
            list.add(e);
          }
          act.runOnUiThread(() -> showPodcastEpisodes(list, data));
        } else {
          // For any kind other than youtube or spotify, the track carries only its url, plus the
          // ytmusic source for music.youtube links.
          JSONObject tr = new JSONObject().put("url", url);
          if ("youtube".equals(kind)) tr.put("kind", "youtube");
          if ("spotify".equals(kind)) tr.put("kind", "spotify");
          if (url.toLowerCase(Locale.US).contains("music.youtube")) tr.put("source", "ytmusic");
          act.runOnUiThread(() -> postInspectedTrack(tr));
        }
      } catch (Exception e) {
        // Any failure, including a JSON shape that fails the cast, ends up as the message line.
        act.runOnUiThread(() -> showSubmitError(e));
      }
    });
  }

  void showPodcastEpisodes(List<JSONObject> eps, JSONObject show) {
    loading = false; results = eps;
    // The message reads, for example, "My Show · 12 episodes. Pick one to add." for an admin, or
    // "…suggest." for a guest. "Podcast" is used if the feed gives no show name.
    msg = show.optString("show", "Podcast") + " · " + eps.size() + " episodes. Pick one to " + (session().isAdmin ? "add." : "suggest.");
    refreshMenu();
  }

  void postInspectedTrack(JSONObject track) {
    // The input is cleared so the box is empty on the next render. post uses the field mode and
    // the re-render comes from onPosted.
    loading = false; input = "";
    post(track, null);
  }

  /**
   * Falls back to toString when the exception has no message.
   */
  void showSubmitError(Exception e) { loading = false; msg = e.getMessage() != null ? e.getMessage() : e.toString(); refreshMenu(); }

  void searchAll(String t) {
    // The search resets the filter to "All" and drops the previous phone hits and archive view
    // before the spinner shows.
    loading = true; msg = ""; archiveTitle = null; src = "all"; results = null; phoneHits = new ArrayList<>();
    refreshMenu();
    session().runInBackground(() -> {
      // This phone's own library first.
      List<MusicLibrary.Song> mine = MusicLibrary.granted(act)
          ? MusicLibrary.search(MusicLibrary.songs(act, false), t) : new ArrayList<>();
      act.runOnUiThread(() -> setPhoneHits(mine));
      Api api = searchApi();
      String[][] srcs = {{"YouTube Music", "/search/youtube"}, {"Audius", "/search/audius"},
          {"Jamendo", "/search/jamendo"}, {"Archive.org", "/search/archive"}};
      List<List<JSONObject>> per = new ArrayList<>();
      String err = null;
      for (String[] s : srcs) {
        List<JSONObject> part = new ArrayList<>();
        // Jamendo is searched only when the config enables it.
        if ("Jamendo".equals(s[0]) && !act.config.optBoolean("jamendo")) { per.add(part); continue; }
        try {
          // Sources are queried one after another. A failing source records its message and the
          // loop goes on, so err keeps only the last failure.
          JSONArray a = (JSONArray) api.call("GET", s[1], "q=" + Api.enc(t), null);
          for (int i = 0; i < a.length(); i++) {
            JSONObject r = a.getJSONObject(i).put("platform", s[0]);
            // Archive.org hits get the archive-item kind, which gives them the Open button instead
            // of add or request.
            if ("Archive.org".equals(s[0])) r.put("kind", "archive-item");
            // Hits that Track.isShort flags are dropped before interleaving.
            if (!Track.isShort(r)) part.add(r);
          }
        } catch (Exception e) { err = e.getMessage(); }
        per.add(part);
      }
      // Interleave the sources round-robin.
      List<JSONObject> all = new ArrayList<>();
      // Interleaving takes the i-th hit of each source in turn and stops when a round adds
      // nothing. For example, YouTube [a,b,c], Audius [x] and Archive [p,q] give a,x,p,b,q,c.
      for (int i = 0; ; i++) {
        boolean got = false;
        for (List<JSONObject> p : per) { if (i < p.size()) { all.add(p.get(i)); got = true; } }
        if (!got) break;
      }
      // A final copy is needed because the lambda cannot capture err, which the loop reassigns.
      String finalErr = err;
      act.runOnUiThread(() -> showSearchResults(all, finalErr));
    });
  }

  void setPhoneHits(List<MusicLibrary.Song> mine) { phoneHits = mine; refreshBody(); }

  void showSearchResults(List<JSONObject> all, String err) {
    loading = false; results = all;
    // An error is shown only when nothing came back at all; a partial failure stays silent. Local
    // rooms get a fixed offline text instead of the raw error.
    if (all.isEmpty() && err != null) {
      msg = session().isLocal()
          ? "No internet results: this phone isn't online. Songs on this phone still work." : err;
    }
    refreshMenu();
  }

  /** A hit from this phone's own library. */
  private View phoneRow(MusicLibrary.Song s, boolean admin) {
    // Phone rows are keyed in done by the song's uri string. The button sends with false and a row
    // tap sends with true.
    LinearLayout row = ui.item(false);
    row.setPadding(ui.px(8), ui.px(8), ui.px(8), ui.px(8));
    ImageView th = new ImageView(act);
    th.setImageResource(ResourceIds.drawable.ic_music);
    th.setColorFilter(0xFFFFFFFF);
    int pad = ui.px(14);
    th.setPadding(pad, pad, pad, pad);
    th.setBackground(ui.brand(10));
    row.addView(th, ui.margins(Ui.lp(ui.px(52), ui.px(52)), 0, 0, 10, 0));

    StringBuilder sub = new StringBuilder(PHONE);
    if (!s.artist.isEmpty()) sub.append(" · ").append(s.artist);
    if (s.duration > 0) sub.append(" · ").append(Track.fmt(s.duration));
    row.addView(ui.itemText(s.title, sub),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

    boolean taken = done.contains(s.uri.toString());
    if (taken) {
      TextView ok = ui.text("✓", 15, ui.good, true);
      ok.setGravity(Gravity.CENTER);
      row.addView(ok, Ui.lp(ui.px(34), ui.px(34)));
    } else {
      row.addView(roundBtn(admin ? ResourceIds.drawable.ic_plus : ResourceIds.drawable.ic_send,
          admin ? "Add to queue" : "Request it", true,
          v -> requestPhoneSong(s, v)));
    }
    // taken is captured when the row is built; onSongClick does nothing for a song already marked.
    row.setOnClickListener(v -> onSongClick(this, taken, s, v));
    return row;
  }

  void requestPhoneSong(MusicLibrary.Song s, View v) {
    // The song is marked before sending so the next render shows the check instead of the button.
    done.add(s.uri.toString());
    act.library().send(s, false);
    refreshBody();
  }

  private View resultRow(JSONObject r, boolean admin) {
    // Each row shows one of three states: archive rows get Open, rows already sent get a check,
    // and other rows get an add or request button plus a tappable body. All of these are keyed by
    // the result's url.
    LinearLayout row = ui.item(false);
    row.setPadding(ui.px(8), ui.px(8), ui.px(8), ui.px(8));

    boolean archive = "archive-item".equals(r.optString("kind"));
    boolean youtube = "youtube".equals(r.optString("kind"));
    String key = r.optString("url");
    View th = thumb(r, archive, youtube, key);
    row.addView(th, ui.margins(Ui.lp(ui.px(52), ui.px(52)), 0, 0, 10, 0));

    StringBuilder sub = new StringBuilder();
    // isNull is checked first because org.json's optString returns the text "null" for an explicit
    // JSON null.
    String artist = r.isNull("artist") ? "" : r.optString("artist", "");
    if (!artist.isEmpty()) sub.append(artist);
    double duration = r.isNull("duration") ? 0 : r.optDouble("duration", 0);
    // A separator is added only when text comes before it. For example, a missing artist gives
    // "duration · platform".
    if (duration > 0) sub.append(sub.length() > 0 ? " · " : "").append(Track.fmt(duration));
    // Archive items always show Archive.org, whatever platform they carry.
    String platform = archive ? "Archive.org" : r.optString("platform", "");
    if (!platform.isEmpty()) sub.append(sub.length() > 0 ? " · " : "").append(platform);
    row.addView(ui.itemText(r.optString("title", "Untitled"), sub));

    if (archive) {
      row.addView(roundBtn(ResourceIds.drawable.ic_list, "Open", false, v -> openResultArchive(r, v)));
    } else if (done.contains(key)) {
      TextView done = ui.text("✓", 15, ui.good, true);
      done.setGravity(Gravity.CENTER);
      done.setBackground(ui.round(ui.surface, 999f, ui.line));
      done.setContentDescription(admin ? "Added" : "Requested");
      row.addView(done, ui.margins(Ui.lp(ui.px(34), ui.px(34)), 4, 0, 0, 0));
    } else {
      // The button adds to the end of the queue (admins) or requests it (guests).
      row.addView(roundBtn(admin ? ResourceIds.drawable.ic_plus : ResourceIds.drawable.ic_send,
          admin ? "Add to queue" : "Request it", true,
          v -> addResultToQueue(r, admin, v)));
      // Tapping the row plays it now (admins) or requests it (guests).
      row.setOnClickListener(v -> playResultNow(r, admin, v));
    }
    return row;
  }

  void playResultNow(JSONObject r, boolean admin, View v) {
    // Admins get mode "now". Guests pass no override, so post falls back to the field mode and
    // marks the post as a suggestion.
    add(r, admin ? "now" : null);
  }

  // Listen-before-add: the hit becomes this phone's own audio — never the
  // room's — until a button sends it to the host.
  private View thumb(JSONObject r, boolean archive, boolean youtube, String key) {
    // A cached thumbnail is set at once; otherwise it loads in the background. Only playable hits,
    // meaning neither archive nor YouTube, get a click that toggles the preview.
    FrameLayout fr = new FrameLayout(act);
    fr.setBackground(ui.round(ui.surface3, 10f, Color.TRANSPARENT));
    fr.setClipToOutline(true);
    ImageView img = new ImageView(act);
    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    fr.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    String url = r.isNull("image") ? "" : r.optString("image", "");
    if (!url.isEmpty()) {
      Bitmap cached = CoverArt.cachedThumb(url);
      if (cached != null) img.setImageBitmap(cached);
      else session().runInBackground(() -> loadThumbInto(url, img));
    }
    // One fixed overlay: an Archive folder, a play button that toggles
    // preview, or a music note for YouTube hits (which aren't previewed).
    ImageView badge = new ImageView(act);
    boolean playable = !archive && !youtube;
    // Only the row whose key equals previewKey shows the pause icon.
    boolean active = playable && key.equals(previewKey);
    badge.setImageResource(archive ? ResourceIds.drawable.ic_list
        : active ? ResourceIds.drawable.ic_pause
        : playable ? ResourceIds.drawable.ic_play : ResourceIds.drawable.ic_music);
    badge.setColorFilter(0xFFFFFFFF);
    // The badge backdrop is fully transparent when the hit has no image, and 35% black over a
    // picture.
    badge.setBackground(ui.round(Ui.alpha(Color.BLACK, url.isEmpty() ? 0f : .35f), 999f, Color.TRANSPARENT));
    badge.setPadding(ui.px(4), ui.px(4), ui.px(4), ui.px(4));
    fr.addView(badge, new FrameLayout.LayoutParams(ui.px(30), ui.px(30), Gravity.CENTER));
    if (playable) {
      fr.setContentDescription("Listen on this phone");
      fr.setOnClickListener(v -> togglePreview(key));
    }
    return fr;
  }

  private static void loadThumbInto(String url, ImageView img) {
    Bitmap bm = CoverArt.loadThumb(url);
    // Posting to the view puts setImageBitmap on the UI thread. A null bitmap leaves the frame
    // empty.
    if (bm != null) img.post(() -> setThumbBitmap(img, bm));
  }

  // ===== relays for the dispatcher classes (former lambdas of this class) ====

  static void setSourceFilter(AddMenu menu, String key, View v) { menu.src = key; menu.refreshMenu(); }
  static boolean onSearchEditorAction(AddMenu menu, TextView tv, int actionId, KeyEvent ev) {
    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_GO ||
        (ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER)) { menu.submit(); return true; }
    return false;
  }
  static void onSongClick(AddMenu menu, boolean taken, MusicLibrary.Song s, View v) {
    // Marks the song before sending it with the true flag, so a repeated tap before the re-render
    // does nothing.
    if (!taken) { menu.done.add(s.uri.toString()); menu.act.library().send(s, true); menu.refreshBody(); }
  }
  static void loadThumb(String url, ImageView img) { loadThumbInto(url, img); }
  static void setThumbBitmap(ImageView img, Bitmap bm) { img.setImageBitmap(bm); }
  static void setPhoneHits(AddMenu menu, List<MusicLibrary.Song> mine) { menu.setPhoneHits(mine); }
  static void showSearchResults(AddMenu menu, List<JSONObject> all, String err) { menu.showSearchResults(all, err); }
  static void showPodcastEpisodes(AddMenu menu, List<JSONObject> eps, JSONObject show) { menu.showPodcastEpisodes(eps, show); }
  static void openResultArchive(AddMenu menu, JSONObject r, View v) { menu.openResultArchive(r, v); }
  static void requestPhoneSong(AddMenu menu, MusicLibrary.Song s, View v) { menu.requestPhoneSong(s, v); }
  static void showArchiveFiles(AddMenu menu, JSONObject item, JSONObject data, List<JSONObject> files) { menu.showArchiveFiles(item, data, files); }
  static void markUploadFailed(AddMenu menu, String[] row, Exception e, String name) { menu.markUploadFailed(row, e, name); }

  void togglePreview(String url) {
    // Tapping the hit that is already playing stops it. Any other hit takes over the same player
    // with a new media item.
    if (url.equals(previewKey)) { stopPreview(); refreshMenu(); return; }
    if (preview == null) {
      preview = new ExoPlayer.Builder(act).build();
      // The listener is attached only once, when the player is created. It ends the preview and
      // clears the pause icon when a track finishes.
      preview.addListener(new Player.Listener() {
        @Override public void onPlaybackStateChanged(int state) {
          if (state == Player.STATE_ENDED) { stopPreview(); refreshMenu(); }
        }
      });
    }
    previewKey = url;
    // Resolve server-relative urls, and duck the room audio under the preview.
    preview.setMediaItem(MediaItem.fromUri(session().api.abs(url)));
    preview.prepare();
    preview.play();
    // Room audio drops to 0.2 under the preview; stopPreview puts it back to 1.
    session().engine.duck = 0.2f;
    refreshMenu(); // shows the pause icon on the row being heard
  }

  /** Idempotent — safe to call any time. */
  public void stopPreview() {
    previewKey = null;
    if (preview != null) { preview.release(); preview = null; }
    // act.s may be null when there is no session, so the duck reset is skipped then.
    if (act.s != null) act.s.engine.duck = 1f;
  }

  private View roundBtn(int icon, String label, boolean filled, View.OnClickListener click) {
    View v = ui.icon(icon, label, filled ? 0xFFFFFFFF : ui.text, 34, click);
    // Filled buttons use the brand background with a white icon. Outlined ones use the surface
    // colour with a border.
    v.setBackground(ui.ripple(filled ? ui.brand(999) : ui.round(ui.surface, 999f, ui.line), true));
    int pad = ui.px(8); v.setPadding(pad, pad, pad, pad);
    v.setLayoutParams(ui.margins(Ui.lp(ui.px(34), ui.px(34)), 6, 0, 0, 0));
    return v;
  }

  void openResultArchive(JSONObject r, View v) { openArchive(r); }

  void addResultToQueue(JSONObject r, boolean admin, View v) { add(r, admin ? "end" : null); }

  /**
   * Only the listed fields are copied, and JSON nulls are skipped. The url is marked done first,
   * so the check appears at once; the callback passed to post removes it again and re-renders. Any
   * exception is ignored.
   */
  private void add(JSONObject r, String modeOverride) {
    try {
      JSONObject track = new JSONObject();
      String[] copy = {"kind", "source", "title", "artist", "url", "duration", "image"};
      for (String k : copy) if (r.has(k) && !r.isNull(k)) track.put(k, r.get(k));
      // archive-item is a marker used only inside this menu, so it is removed before posting.
      if ("archive-item".equals(track.optString("kind"))) track.remove("kind");
      String key = r.optString("url");
      done.add(key);
      post(track, modeOverride, () -> { done.remove(key); refreshMenu(); });
      refreshMenu();
    } catch (Exception ignored) {}
  }

  void backFromArchive(View v) {
    // If there was no saved list, results becomes null and the body falls back to the intro.
    results = archiveBack; archiveBack = null; archiveTitle = null; refreshMenu();
  }

  // ===== Archive.org =========================================================

  void openArchive(JSONObject item) {
    // The current hits stay in place while the item loads, so the spinner shows above them.
    loading = true; refreshMenu();
    session().runInBackground(() -> {
      try {
        // The item id is URL-encoded into the path. Each returned file is tagged Archive.org for
        // the chips.
        JSONObject data = (JSONObject) searchApi().call("GET", "/archive/" + Api.enc(item.optString("id")), null, null);
        JSONArray files = data.optJSONArray("files");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; files != null && i < files.length(); i++) {
          JSONObject f = files.getJSONObject(i).put("platform", "Archive.org");
          list.add(f);
        }
        act.runOnUiThread(() -> showArchiveFiles(item, data, list));
      } catch (Exception e) {
        act.runOnUiThread(() -> showArchiveError(e));
      }
    });
  }

  void showArchiveFiles(JSONObject item, JSONObject data, List<JSONObject> files) {
    // The current list is saved before being replaced. The title comes from the server response,
    // or from the hit if the response has none.
    loading = false; archiveBack = results; archiveTitle = data.optString("title", item.optString("title"));
    results = files;
    msg = files.isEmpty() ? "This item has no playable audio files." : "";
    refreshMenu();
  }

  void showArchiveError(Exception e) { loading = false; msg = e.getMessage() != null ? e.getMessage() : e.toString(); refreshMenu(); }

  // ===== queue posting =======================================================

  private void post(JSONObject track, String modeOverride) { post(track, modeOverride, null); }

  /**
   * An override mode wins over the field mode. Guests also send suggest=true and their trimmed
   * note. onPosted runs on the server's reply, and onResult goes to session().call as its last
   * argument. Exceptions from building the JSON are ignored.
   */
  private void post(JSONObject track, String modeOverride, Runnable onResult) {
    try {
      // Guests post suggestions, with their optional note.
      boolean admin = session().isAdmin;
      track.put("mode", modeOverride == null ? mode : modeOverride);
      if (!admin) {
        track.put("suggest", true);
        if (!note.trim().isEmpty()) track.put("note", note.trim());
      }
      session().call("POST", session().path("/tracks"), track, data -> onPosted(data), onResult);
    } catch (Exception ignored) {}
  }

  void onPosted(Object data) {
    // kick runs before the re-render. The reply data itself is not used.
    session().kick();
    refreshMenu();
  }

  // ===== uploads =============================================================

  public void upload(List<Uri> uris) {
    // The query is built once for the whole batch, from the current mode for admins or from
    // suggest plus the note for guests.
    if (uris == null || uris.isEmpty()) return;
    boolean admin = session().isAdmin;
    String query = admin ? ("mode=" + mode) : ("suggest=1" + (note.trim().isEmpty() ? "" : "&note=" + Api.enc(note.trim())));
    for (Uri uri : uris) {
      String name = "upload";
      // The name falls back to "upload" and the size to -1 when the provider gives no value. With
      // size -1 the stream never counts, so progress stays at 0.
      long size = -1;
      try (Cursor c = act.getContentResolver().query(uri, null, null, null, null)) {
        if (c != null && c.moveToFirst()) {
          int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME), si = c.getColumnIndex(OpenableColumns.SIZE);
          if (ni >= 0) name = c.getString(ni);
          if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
        }
      } catch (Exception ignored) {}
      // The row is listed as "waiting" before the background task starts, so the render at the end
      // shows every picked file.
      String[] row = {name, "waiting", "0"};
      uploads.add(row);
      final long fileSize = size;
      final String fileName = name;
      session().runInBackground(() -> {
        // One upload at a time.
        synchronized (this) {
          act.runOnUiThread(() -> markUploading(row));
          try (InputStream in = act.getContentResolver().openInputStream(uri)) {
            // Count bytes as they're sent.
            InputStream counted = new UploadInputStream(this, in, fileSize, row);
            // The upload always goes through the room's own api, not searchApi.
            session().api.upload(session().roomId, counted, fileSize, fileName, query);
            act.runOnUiThread(() -> finishUpload(row));
          } catch (Exception e) { act.runOnUiThread(() -> markUploadFailed(row, e, fileName)); }
        }
      });
    }
    refreshMenu();
  }

  void markUploading(String[] row) { row[1] = "uploading"; refreshMenu(); }

  void finishUpload(String[] row) {
    // Finished rows are removed; failed rows stay, showing their error.
    uploads.remove(row);
    session().kick();
    refreshMenu();
  }

  void markUploadFailed(String[] row, Exception e, String name) {
    row[1] = "failed: " + e.getMessage(); act.toast("Couldn't add " + name + ": " + e.getMessage()); refreshMenu();
  }

  private static TextWatcher watch(Str sink) {
    // Only afterTextChanged passes the text on, so the sink gets the full text after each edit.
    return new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
      @Override public void afterTextChanged(Editable s) { sink.set(s.toString()); }
    };
  }

  /**
   * The upload body stream: pass bytes through, and report transfer progress to
   * the menu's upload row as they go out.
   */
  static class UploadInputStream extends FilterInputStream {
    private final long fileSize;
    private final String[] row;
    /**
     * -1 makes sure the first counted read, even at 0%, posts an update.
     */
    private int lastPct = -1;
    private long sent;
    private final AddMenu menu;

    UploadInputStream(AddMenu menu, InputStream in, long fileSize, String[] row) {
      super(in); this.fileSize = fileSize; this.row = row; this.menu = menu;
    }

    @Override public int read(byte[] buf, int off, int len) throws IOException {
      // Counting happens only in this bulk read, and only when the size is known.
      int n = super.read(buf, off, len);
      if (n > 0 && fileSize > 0) {
        sent += n;
        // long arithmetic keeps large files from overflowing. For example, 512000 of 2048000 bytes
        // gives 25.
        int pct = (int) (sent * 100 / fileSize);
        // An update is posted only when the whole percent changes, which limits UI posts to about
        // one per percent.
        if (pct != lastPct) { lastPct = pct; menu.act.runOnUiThread(() -> setUploadPercent(row, pct)); }
      }
      return n;
    }

    /**
     * Runs on the UI thread and writes the row slot that body parses into the progress bar.
     */
    void setUploadPercent(String[] row, int pct) { row[2] = String.valueOf(pct); menu.refreshMenu(); }
  }

}
