/*
 * Builds and runs the library tab of the room screen: a search box, a chip strip, a back row, a
 * status line and a paged RecyclerView over the phone's songs, grouped views and internet search
 * results. Reading the library, grouping, filtering and searching run off the main thread, and
 * their results are posted back through a main-looper Handler that folds them into the pane's
 * fields and views. A submitted search sends one request per internet source, each tagged with a
 * sequence number so that answers from an older search are dropped. Taps upload a phone file to
 * the room or POST a web result, and a per-key state map drives each row's button. The host gets
 * the root from view(), calls onResume on return, and calls stop() when finished.
 */
package tech.bellevo.syncwave;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryPane {
  /**
   * A deferred bitmap source that bindArt runs on the art pool; returning null records its key in
   * noArt, so that key is not tried again.
   */
  public interface Loader { Bitmap load(); }

  private static final Pattern LINK = Pattern.compile(
      "^(https?://|www\\.|youtu\\.?be|m\\.youtube)" + "|^[\\w-]+(\\.[\\w-]+)+/\\S*$", Pattern.CASE_INSENSITIVE);
  /**
   * Each pair holds a display name and a search endpoint path for searchApi(). The name also keys
   * web and webState, labels the source chip, and is stamped as each result's platform.
   */
  private static final String[][] SOURCES = {{"YouTube Music", "/search/youtube"}, {"Audius", "/search/audius"},
      {"Jamendo", "/search/jamendo"}, {"Archive.org", "/search/archive"}};
  /**
   * Indexed by MusicLibrary.By ordinal, so its order must follow that enum. It labels the grouping
   * chips, the back button and the group-count summary.
   */
  private static final String[] NAMES = {"Songs", "Albums", "Artists", "Genres", "Folders", "Playlists"};

  /**
   * View types from getItemViewType. HEAD is for section headers. CELL is for phone songs in grid
   * mode outside search, and takes one span. ROW is for everything else (list songs, search songs,
   * web results, groups), and like HEAD it spans the whole row.
   */
  private static final int ROW = 0, HEAD = 1, CELL = 2;
  /**
   * Rows exposed per page. more() adds this many when scrolling nears the end, and a rebuild
   * starts again at this many.
   */
  private static final int PAGE = 40;
  /**
   * Phone hits shown under the All chip before the header offers "Show all".
   */
  private static final int PHONE_PREVIEW = 5;

  private final RoomActivity act;
  private final Ui ui;
  /**
   * Posts background results back to the main thread, where views and the pane's lists change. It
   * also carries the 220 ms search-box debounce.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Three threads decode covers, and the four net threads run internet searches and archive
   * listings. stop() shuts both pools down.
   */
  private final ExecutorService art = Executors.newFixedThreadPool(3);
  private final ExecutorService net = Executors.newFixedThreadPool(4);
  /**
   * Cover cache capped at 16 MiB of bitmap bytes, because sizeOf weighs each entry by
   * getByteCount. Keys are "s" plus a song id or "w" plus an image url.
   */
  private final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(16 * 1024 * 1024) {
    @Override public int sizeOf(String key, Bitmap v) {
      return v.getByteCount();
    }
  };
  /**
   * Keys whose loader returned null. It is synchronized because art threads add to it while the
   * main thread reads it.
   */
  private final Set<String> noArt = Collections.synchronizedSet(new HashSet<>());
  /**
   * Per-item add state, keyed "s" plus song id or "w" plus result url. The values are 1 for in
   * flight, 2 for done and 3 for a failed upload. A web send that fails is removed instead.
   * paintBtn shows 3 and absent the same way, as ready.
   */
  private final Map<String, Integer> sent = new HashMap<>();

  private GridLayoutManager layout;
  private final Adapter adapter = new Adapter();

  private LinearLayout root, backRow, chips;
  private RecyclerView list;
  private TextView status;
  private EditText search;
  private ImageButton clear;
  private androidx.swiperefreshlayout.widget.SwipeRefreshLayout pull;

  private View askView;
  /**
   * Kept as a field so that stop() unwatches the same instance that build() registered.
   */
  private final Runnable onLibraryChange = this::reloadIfGranted;
  /**
   * The last library read. It is null until the first read finishes, and empty when permission is
   * missing. rebuildItems does nothing while it is null.
   */
  private List<MusicLibrary.Song> all;
  private boolean loading;
  private boolean reloadAgain; // a refresh asked while another was running
  private boolean live; // a library change, not a refresh we asked for

  private MusicLibrary.By by = MusicLibrary.By.SONGS;
  /**
   * Name of the group drilled into, or null at the group list. The back row and any grouping chip
   * clear it.
   */
  private String openGroup;
  /**
   * query follows the box on each debounce tick and filters the phone's songs. searched is set
   * only by submit; while it is non-empty the pane is in search mode, with sections and source
   * chips.
   */
  private String query = "";
  private String searched = "";
  /**
   * The phone's songs matching the query in search mode, sorted. rebuildItems replaces it, and
   * sections() lays it out.
   */
  private List<MusicLibrary.Song> phoneHits = new ArrayList<>();
  /**
   * Results per source name, in the order the sources answered, which is also the chip order. A
   * source that found nothing is never put here.
   */
  private final LinkedHashMap<String, List<JSONObject>> web = new LinkedHashMap<>();
  /**
   * Sources still pending, with the value "loading", or failed, with their error message. A source
   * is removed once it answers with results or without an error.
   */
  private final Map<String, String> webState = new HashMap<>();
  /**
   * Raised by each submit and by clearSearch. Posted web answers carrying an older value are
   * dropped.
   */
  private int searchSeq;

  /**
   * Chip filter in search mode: "all", "phone", or a source name from SOURCES.
   */
  private String source = "all";
  private boolean phoneAll;
  /**
   * items is every row of the current view, and shown is how many the adapter exposes.
   * getItemCount returns shown, so shown must stay at or below items.size().
   */
  private final List<Object> items = new ArrayList<>();
  private int shown;
  // A one-line note, folded into the next status paint then forgotten.
  private String note;

  /**
   * Only stores references. The views are built on the first view() call.
   */
  public LibraryPane(RoomActivity act) {
    this.act = act;
    ui = act.ui;
  }

  /**
   * Posts a pasted link to the room's tracks. A recognized YouTube id marks the kind, and a
   * music.youtube host marks the source. On success the session is kicked and the box is emptied,
   * and the box watcher then ends any search.
   */
  private void addLink(String link) {
    RoomSession s = s();
    try {
      JSONObject b = new JSONObject().put("url", link);
      if (LocalHub.youtubeId(link) != null) b.put("kind", "youtube");
      if (link.toLowerCase(Locale.US).contains("music.youtube")) b.put("source", "ytmusic");
      // An admin adds it at the end; anyone else suggests it.
      if (s.isAdmin) {
        b.put("mode", "end");
      } else {
        b.put("suggest", true);
      }
      s.call("POST", s.path("/tracks"), b, r -> onLinkAdded(this, s, r));
    } catch (Exception ignored) {
    }
  }

  // How many songs came or went since the last read, as a one-line note for
  // the status line of the next paint.
  private void announce(List<MusicLibrary.Song> before, List<MusicLibrary.Song> now) {
    // Says nothing on the first read (before is null or empty) or during a search. Example: 120
    // songs before and 123 now gives "3 new songs"; 120 then 119 gives "1 song removed".
    if (before == null || before.isEmpty() || searching()) return;
    int diff = now.size() - before.size();
    if (diff == 0) return;
    note = diff > 0 ? diff + (diff == 1 ? " new song" : " new songs") : -diff + (diff == -1 ? " song removed"
        : " songs removed");
  }

  /**
   * Tags the view with its key first. If the recycled view is later bound to something else, its
   * tag changes and the posted result below no longer applies. A cache hit shows at once.
   * Otherwise the placeholder stays, and unless the key is known to lack art, the loader runs on
   * the art pool and caches any bitmap before posting it.
   */
  private void bindArt(ImageView thumb, String key, Loader load) {
    thumb.setTag(key);
    Bitmap hit = thumbs.get(key);
    if (hit != null) {
      show(thumb, hit);
      return;
    }
    placeholder(thumb);
    if (noArt.contains(key)) return;
    art.execute(() -> {
      Bitmap b = load.load();
      if (b == null) {
        noArt.add(key);
        return;
      }
      thumbs.put(key, b);
      handler.post(() -> {
        // The row may have scrolled away and been reused for something else.
        if (key.equals(thumb.getTag())) show(thumb, b);
      });
    });
  }

  // The phone's own art, decoded small.
  private void bindSongArt(Holder h, MusicLibrary.Song s) {
    // The "s" prefix keeps song ids apart from web urls in the shared cache and in noArt.
    bindArt(h.thumb, "s" + s.id, () -> loadArt(s));
  }

  private void bindWebArt(Holder h, String url) {
    // An empty url clears the tag, so a load still pending for the view's earlier item cannot land
    // on it.
    if (url.isEmpty()) {
      h.thumb.setTag(null);
      placeholder(h.thumb);
      return;
    }
    bindArt(h.thumb, "w" + url, () -> loadWebThumb(url));
  }

  /**
   * Builds the whole view tree once, top to bottom: the search box, the chip strip, the back row,
   * the status row with its refresh button, then the pull-to-refresh list with the A-Z rail laid
   * over it. It ends by painting chips and watching the library, so view() calls it only while
   * root is null.
   */
  private void build() {
    root = ui.col();

    LinearLayout top = ui.col();
    top.setPadding(ui.px(12), ui.px(8), ui.px(12), ui.px(4));

    // One box for everything: a song, an artist, an album, or a link.
    LinearLayout box = ui.row();
    box.setGravity(Gravity.CENTER_VERTICAL);
    box.setBackground(ui.round(ui.surface, 12, ui.line));
    box.setPadding(ui.px(12), ui.px(2), ui.px(4), ui.px(2));
    box.setMinimumHeight(ui.px(48));
    ImageView glass = new ImageView(act);
    glass.setImageResource(R.drawable.ic_search);
    glass.setColorFilter(ui.muted);
    box.addView(glass, ui.lp(ui.px(20), ui.px(20)));
    search = new EditText(act);
    search.setHint("Songs, artists, albums or a link");
    search.setTextSize(15);
    search.setHintTextColor(ui.muted);
    search.setTextColor(ui.text);
    search.setBackground(null);
    search.setSingleLine(true);
    search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    RecentSearches.inline(search);
    // The same Runnable instance is removed and reposted on every edit, so only the last edit
    // within 220 ms reaches onFilterTick.
    Runnable filterPhone = () -> onFilterTick(this);
    clear = ui.icon(R.drawable.ic_x, "Clear search", ui.muted, 36, v -> clearBox());
    clear.setVisibility(View.GONE);
    // Debounced, so filtering does not run on every key.
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {
      }

      public void onTextChanged(CharSequence s, int a, int b, int c) {
      }

      public void afterTextChanged(Editable s) {
        clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        handler.removeCallbacks(filterPhone);
        handler.postDelayed(filterPhone, 220);
      }
    });
    search.setOnEditorActionListener((view, action, keyEvent) -> onSearchAction(this, view, action, keyEvent));
    box.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    box.addView(clear);
    box.addView(ui.icon(R.drawable.ic_attach, "Choose audio files", ui.muted, 40, v -> act.pickFiles()));
    // Unlike the box's own search action, this button submits the same way, so a link typed here
    // is added as well.
    View go = ui.small("Search", 0, v -> submit());
    go.setContentDescription("Search this phone and the internet");
    box.addView(go);
    top.addView(box, Ui.fillW());
    // The callback ignores the text it is given and submits whatever the box holds when it runs.
    RecentSearches.attach(search, box, text -> submit());

    chips = ui.row();
    HorizontalScrollView scroll = new HorizontalScrollView(act);
    scroll.setHorizontalScrollBarEnabled(false);
    scroll.addView(chips);
    top.addView(scroll, ui.margins(Ui.fillW(), 0, 8, 0, 0));

    backRow = ui.row();
    backRow.setGravity(Gravity.CENTER_VERTICAL);
    backRow.setVisibility(View.GONE);
    top.addView(backRow, ui.margins(Ui.fillW(), 0, 6, 0, 0));

    LinearLayout statusRow = ui.row();
    status = ui.ellipsize(ui.muted("", 12.5f), 1);
    statusRow.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    statusRow.addView(ui.icon(R.drawable.ic_refresh, "Refresh the music on this phone", ui.muted, 34,
        v -> refreshNow()));
    top.addView(statusRow, ui.margins(Ui.fillW(), 0, 4, 0, 0));
    root.addView(top, Ui.fillW());

    list = new RecyclerView(act, null);
    layout = new GridLayoutManager(act, 1);
    // Cells take one span each, while headers and rows take all spans. A grid can therefore still
    // show headers and full-width rows between its covers.
    layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override public int getSpanSize(int position) {
        return adapter.getItemViewType(position) == CELL ? 1 : layout.getSpanCount();
      }
    });
    list.setLayoutManager(layout);
    // The column count follows the width, whatever orientation this turned into.
    list.addOnLayoutChangeListener((v, a, b, c, d, e, f, g, h) -> fitColumns());
    list.setAdapter(adapter);
    list.setItemAnimator(null);
    list.setClipToPadding(false);
    list.setPadding(ui.px(12), ui.px(2), ui.px(12), ui.px(12));
    list.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
        // The cast holds because GridLayoutManager extends LinearLayoutManager. The next page is
        // added once the last visible row is within six of the last shown row.
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        if (lm != null && lm.findLastVisibleItemPosition() >= shown - 6) more();
      }
    });

    pull = new androidx.swiperefreshlayout.widget.SwipeRefreshLayout(act);
    pull.setColorSchemeColors(ui.accent);
    pull.setProgressBackgroundColorSchemeColor(ui.surface);
    pull.setOnRefreshListener(this::refreshNow);
    pull.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // The A-Z rail sits over the right edge of the list.
    FrameLayout body = new FrameLayout(act);
    body.addView(pull, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    SongScroller fast = new SongScroller(act, ui.accent);
    fast.attach(list, new SongScroller.Labels() {
      // count() covers all items, not just the shown ones, so the rail spans the whole list.
      // opening() exposes every row at once, so any position the rail picks beyond the current
      // page exists in the adapter.
      @Override public int count() {
        return items.size();
      }

      @Override public String at(int position) {
        Object o = items.get(position);
        // Songs are labelled by the current sort, and groups by the first letter of their name.
        // Headers and web results give an empty label.
        if (o instanceof MusicLibrary.Song) return MusicLibrary.scrollLabel(act, (MusicLibrary.Song) o,
            MusicLibrary.sort(act));
        if (o instanceof MusicLibrary.Group) return MusicLibrary.initial(((MusicLibrary.Group) o).name);
        return "";
      }

      @Override public void opening() {
        if (shown < items.size()) { shown = items.size(); adapter.notifyDataSetChanged(); }
      }
    });
    // The rail is 110 dp wide and sits at the right edge over the list.
    body.addView(fast, new FrameLayout.LayoutParams(ui.px(110), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
    root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    paintChips();
    MusicLibrary.watch(act, onLibraryChange);
  }

  // Repaints one row, if it is among those shown.
  private void changed(Object o) {
    // indexOf compares with equals. Rows past shown are not bound yet, and they read their state
    // when they are bound.
    int at = items.indexOf(o);
    if (at >= 0 && at < shown) adapter.notifyItemChanged(at);
  }

  private void chooseSort(View anchor) {
    // Each menu item's id is its index into MusicLibrary.SORTS, which onSortPicked stores as the
    // sort.
    PopupMenu menu = new PopupMenu(act, anchor);
    for (int i = 0; i < MusicLibrary.SORTS.length; i++) menu.getMenu().add(0, i, i, MusicLibrary.SORTS[i]);
    menu.setOnMenuItemClickListener(item -> onSortPicked(this, item));
    menu.show();
  }

  /**
   * Leaves search mode. Both texts empty, web results and states go, the chip returns to All, and
   * the library view is rebuilt.
   */
  private void clearSearch() {
    searched = "";
    query = "";
    web.clear();
    webState.clear();
    phoneHits = new ArrayList<>();
    // Retire anything still being fetched, so it cannot land on the library.
    searchSeq++;
    source = "all";
    paintChips();
    rebuildItems();
  }

  // A song plays or queues; a group opens; a web result is requested.
  private void click(Object o, boolean addForce) {
    if (o instanceof MusicLibrary.Group) {
      openGroup = ((MusicLibrary.Group) o).name;
      rebuildItems();
    } else if (o instanceof MusicLibrary.Song) {
      send((MusicLibrary.Song) o, addForce);
    } else if (o instanceof JSONObject) {
      sendWeb((JSONObject) o, addForce);
    }
  }

  // One column for the list; for the grid, as many 104dp columns as fit, at
  // least two.
  private void fitColumns() {
    // Example: if ui.px(104) is 312 and the list is 1080 px wide, 1080 / 312 gives 3 columns; a
    // 500 px list still gets 2. Returning when the count is unchanged keeps every layout change
    // from rebinding the list.
    int cols = MusicLibrary.grid(act) ? Math.max(2, list.getWidth() / ui.px(104)) : 1;
    if (layout.getSpanCount() == cols) return;
    layout.setSpanCount(cols);
    // Rebind once the current layout pass is over.
    list.post(adapter::notifyDataSetChanged);
  }

  private void reloadIfGranted() {
    // Runs when the library watcher fires. Nothing happens before build() or without read
    // permission.
    if (root != null && MusicLibrary.granted(root.getContext())) reload(true);
  }

  /**
   * force goes to MusicLibrary.songs. The read runs on the session's background runner, and its
   * list returns through onLoaded on the main thread.
   */
  private void load(boolean force) {
    // One library read at a time. A pull made while another read is running
    // is remembered and answered when the read in hand finishes.
    if (loading) {
      reloadAgain = true;
      return;
    }
    loading = true;
    // A live reload keeps the current status line.
    if (!live) status.setText("Reading your music…");
    s().runInBackground(() -> {
      List<MusicLibrary.Song> fresh = MusicLibrary.songs(act, force);
      handler.post(() -> onLoaded(this, fresh));
    });
  }

  static void onLoaded(LibraryPane p, List<MusicLibrary.Song> fresh) { p.loaded(fresh); }

  /**
   * Clears loading before anything else, so a reload asked for below or by the watcher can start.
   * A live reload that got the same list instance back skips the rebuild. Otherwise the items are
   * rebuilt, and a live reload also sets a note of songs added or removed. The rebuild paints from
   * a later post, so the note set after it is started is still there when that paint reads it. Any
   * number of requests made during the read become one reload here.
   */
  private void loaded(List<MusicLibrary.Song> fresh) {
    List<MusicLibrary.Song> before = all;
    all = fresh;
    loading = false;
    if (pull != null) pull.setRefreshing(false);
    if (live && before == fresh) {
      live = false;
    } else {
      rebuildItems();
    }
    if (live) {
      live = false;
      announce(before, fresh);
    }
    if (reloadAgain) {
      reloadAgain = false;
      reload(true);
    }
  }

  /**
   * On API 29 and later, the resolver makes a 144x144 thumbnail from the song's own uri. Earlier,
   * the album-art uri built from albumId is decoded at inSampleSize 4, so a 1000x1000 cover
   * decodes to 250x250. A negative albumId, a null stream or any exception gives null, which
   * bindArt records in noArt.
   */
  private Bitmap loadArt(MusicLibrary.Song s) {
    try {
      if (Build.VERSION.SDK_INT >= 29) {
        return act.getContentResolver().loadThumbnail(s.uri, new Size(144, 144), null);
      }
      // Before Android 10, the album's cover, read at a quarter of its size.
      if (s.albumId >= 0) {
        Uri u = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), s.albumId);
        try (InputStream in = act.getContentResolver().openInputStream(u)) {
          BitmapFactory.Options o = new BitmapFactory.Options();
          o.inSampleSize = 4;
          return in == null ? null : BitmapFactory.decodeStream(in, null, o);
        }
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  // Shows the next page of rows.
  private void more() {
    // Grows shown by PAGE, capped at items.size(). The insert notice is posted because this runs
    // inside a scroll callback. Example: with 85 items and 80 shown, shown becomes 85 and 5 rows
    // are inserted at 80.
    if (shown >= items.size()) return;
    int from = shown;
    shown = Math.min(items.size(), shown + PAGE);
    list.post(() -> adapter.notifyItemRangeInserted(from, shown - from));
  }

  // An Archive.org item opens into its file listing, which takes its place
  // among the results.
  private void openArchive(JSONObject result) {
    // The listing request runs on the net pool. Each file is stamped with the archive platform,
    // and replaceArchiveItems swaps the folder for its files. Any failure, including an answer of
    // the wrong type, posts its message to the status line.
    status.setText("Opening " + result.optString("title") + "…");
    net.execute(() -> {
      try {
        Api api = searchApi();
        JSONObject listing = (JSONObject) api.call("GET", "/archive/" + Api.enc(result.optString("id")),
            null, null);
        JSONArray files = listing.optJSONArray("files");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; files != null && i < files.length(); i++) {
          out.add(files.getJSONObject(i).put("platform", "Archive.org"));
        }
        handler.post(() -> replaceArchiveItems(this, result, out));
      } catch (Exception e) {
        handler.post(() -> showOpenError(this, e));
      }
    });
  }

  private void paintBack() {
    backRow.removeAllViews();
    // Shown only while a group is open outside search. It holds a back button named after the
    // grouping and the group's name as a title.
    if (openGroup == null || searching()) {
      backRow.setVisibility(View.GONE);
      return;
    }
    backRow.setVisibility(View.VISIBLE);
    backRow.addView(ui.small("← " + NAMES[by.ordinal()], 2, v -> onBackClicked(this, v)));
    backRow.addView(ui.ellipsize(ui.text(openGroup, 15, ui.text, true), 1),
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
  }

  // The add button on a row: done, in flight, or ready.
  private void paintBtn(Holder h, Integer state, boolean admin) {
    // A state of 2 shows a green check. A state of 1 dims the button. Null or 3 shows plus for an
    // admin or send for anyone else.
    boolean done = state != null && state == 2;
    boolean queuedAlready = state != null && state == 1;
    h.btn.setVisibility(View.VISIBLE);
    h.btn.setImageResource(done ? R.drawable.ic_check : admin ? R.drawable.ic_plus
        : R.drawable.ic_send);
    h.btn.setColorFilter(done ? ui.good : 0xffffffff);
    h.btn.setBackground(done ? ui.round(ui.surface, 999, ui.line) : ui.ripple(ui.brand(999), true));
    // A request still in flight dims the button.
    h.btn.setAlpha(queuedAlready ? .5f : 1f);
    h.btn.setContentDescription(admin ? "Add to the queue" : "Request it");
  }

  private void paintChips() {
    // In search mode each chip shows a count: "phone" uses phoneHits, "all" uses phoneHits plus
    // every web list, and a source chip uses its own list. For example, 4 phone hits with 10 and 7
    // web results give "All  21". The chips are repainted after each web answer and each phone
    // rebuild.
    chips.removeAllViews();
    if (searching()) {
      // All, this phone, then each internet source that answered.
      List<String> order = new ArrayList<>();
      order.add("all");
      order.add("phone");
      order.addAll(web.keySet());
      for (String s : order) {
        int n = "phone".equals(s) ? phoneHits.size() : "all".equals(s) ? phoneHits.size() + webCount() : web
            .get(s).size();
        String t = "all".equals(s) ? "All" : "phone".equals(s) ? "This phone" : s;
        chips.addView(ui.chip(t + "  " + n, s.equals(source), v -> onSourceChip(this, s, v)), ui.margins(Ui.wrap(), 0, 0, 6, 0));
      }
      return;
    }
    // Grouping, sort, then list or grid.
    for (MusicLibrary.By b : MusicLibrary.By.values()) {
      chips.addView(ui.chip(NAMES[b.ordinal()], b == by, v -> onByChip(this, b, v)), ui.margins(Ui.wrap(), 0, 0, 6, 0));
    }
    chips.addView(ui.chip("Sort: " + MusicLibrary.SORTS[MusicLibrary.sort(act)] + " ▾", false, this::chooseSort),
        ui.margins(Ui.wrap(), 0, 0, 6, 0));
    boolean grid = MusicLibrary.grid(act);
    chips.addView(ui.chip("☰ List", !grid, v -> setGrid(false)), ui.margins(Ui.wrap(), 0, 0, 6, 0));
    chips.addView(ui.chip("▦ Grid", grid, v -> setGrid(true)), ui.margins(Ui.wrap(), 0, 0, 6, 0));
  }

  private void placeholder(ImageView thumb) {
    // Tints the note icon white and pads it on a brand-coloured square. show() undoes all three
    // changes.
    thumb.setImageResource(R.drawable.ic_music);
    thumb.setColorFilter(0xffffffff);
    int p = ui.px(12);
    thumb.setPadding(p, p, p, p);
    thumb.setBackground(ui.brand(10));
  }

  private void reload(boolean quiet) {
    // Marks the read as live, so load keeps the status line and loaded announces changes. A quiet
    // reload passes force false to the library read.
    live = true;
    load(!quiet);
  }

  private Api searchApi() {
    // A local session has no room api, so searches go to the stored server with this device's id
    // and name. Otherwise the room's api is used.
    return s().isLocal() ? new Api(Prefs.server(act), Prefs.deviceId(act), Prefs.name(act)) : s().api;
  }

  private boolean searching() {
    return !searched.isEmpty();
  }

  // The phone's hits first, then each internet source, as the chosen chip
  // allows.
  private void sections() {
    // Appends to items, which rebuildItems has just cleared. Example: under All with 12 phone hits
    // and phoneAll false, the header reads "12 songs" and offers "Show all", and only the first 5
    // hits follow. The "No results" header appears only under All, once nothing is pending or
    // failed.
    boolean all = "all".equals(source);
    if ((all || "phone".equals(source)) && !phoneHits.isEmpty()) {
      int total = phoneHits.size();
      // Under All, only the first few phone hits until "Show all".
      boolean collapse = all && !phoneAll && total > PHONE_PREVIEW;
      items.add(new Header("On this phone", total + (total == 1 ? " song" : " songs"),
          collapse ? "Show all" : null, collapse ? () -> showAllPhone(this) : null));
      items.addAll(collapse ? phoneHits.subList(0, PHONE_PREVIEW) : phoneHits);
    } else if ("phone".equals(source)) {
      items.add(new Header("On this phone", "Nothing matches on this phone", null, null));
    }
    for (Map.Entry<String, List<JSONObject>> e : web.entrySet()) {
      if (!all && !e.getKey().equals(source)) continue;
      items.add(new Header(e.getKey(), e.getValue().size() + " results · plays for everyone from the internet",
          null, null));
      items.addAll(e.getValue());
    }
    if (all && items.isEmpty() && webState.isEmpty()) {
      items.add(new Header("No results", "Try other words, or paste a link.", null, null));
    }
  }

  /**
   * Requests a web result, or opens an archive folder instead. Fields that are absent or JSON null
   * are not copied. The row turns to in flight before the POST. Success marks it done and kicks
   * the session; failure removes the key, so the button is ready again.
   */
  private void sendWeb(JSONObject r, boolean addForce) {
    RoomSession s = s();
    if (s == null) return;
    // An album from the internet archive is a folder, not a song: open it
    // instead, and its files become results.
    if ("archive-item".equals(r.optString("kind"))) {
      openArchive(r);
      return;
    }
    // Keyed by url; a request still in flight is not sent again.
    String key = "w" + r.optString("url");
    Integer prev = sent.get(key);
    if (prev != null && prev == 1) return;
    try {
      // Forward the fields the search returned.
      JSONObject b = new JSONObject();
      String[] f = {"kind", "source", "title", "artist", "url", "duration", "image"};
      for (String k : f) if (r.has(k) && !r.isNull(k)) b.put(k, r.get(k));
      if (s.isAdmin) {
        b.put("mode", addForce ? "now" : "end");
      } else {
        b.put("suggest", true);
      }
      sent.put(key, 1);
      changed(r);
      s.call("POST", s.path("/tracks"), b, resp -> onWebSent(this, key, r, s, resp), () -> onWebSendFailed(this, key, r));
    } catch (Exception ignored) {
    }
  }

  private void setGrid(boolean grid) {
    // Stores the choice, refits the columns, repaints the toggles and rebinds every row, because
    // getItemViewType reads the grid setting for each row.
    MusicLibrary.setGrid(act, grid);
    fitColumns();
    paintChips();
    adapter.notifyDataSetChanged();
  }

  // Undoes placeholder()'s tint, padding and background, then shows the cover.
  private void show(ImageView thumb, Bitmap b) {
    thumb.clearColorFilter();
    thumb.setPadding(0, 0, 0, 0);
    thumb.setBackground(ui.round(ui.surface3, 10, 0));
    thumb.setImageBitmap(b);
  }

  private void showAsk() {
    // Inserted at index 1 of root, between the top bar and the list body. askView doubles as the
    // flag that the panel is present.
    if (askView != null) return;
    LinearLayout layout = ui.col();
    layout.setPadding(ui.px(16), ui.px(4), ui.px(16), ui.px(8));
    layout.addView(ui.muted("Allow SyncWave to read your music to play songs from this "
        + "phone. Search still finds music online.", 13));
    layout.addView(ui.button("Allow access to music", R.drawable.ic_music, 0, v -> askPermission()),
        ui.margins(Ui.fillW(), 0, 6, 0, 0));
    askView = layout;
    root.addView(layout, 1, Ui.fillW());
  }

  // Searches still running, else an error, else the query itself.
  private String statusLine() {
    // Example: two sources still loading gives "(2 left)". With none pending, no results at all
    // and some error recorded, a local session gets the offline message and any other session gets
    // one of the errors. Otherwise the line shows the submitted query in quotes.
    int pending = 0;
    String err = null;
    for (String s : webState.values()) {
      if ("loading".equals(s)) pending++;
      else
        err = s;
    }
    if (pending > 0) return "Searching the internet… (" + pending + " left)";
    if (web.isEmpty() && err != null) {
      return s().isLocal()
          ? "No internet results: this phone isn't online. Songs on this phone still work."
          : "Internet search failed: " + err;
    }
    return "“" + searched + "”";
  }

  private void submit() {
    // Empty input does nothing, and a link is added instead of searched. Otherwise search mode
    // starts: both texts take the input, the chip returns to All, old web results go, the sequence
    // number rises, each enabled source gets a request, and rebuildItems filters the phone's
    // songs.
    String text = search.getText().toString().trim();
    act.hideKeyboard();
    if (text.isEmpty()) return;
    // Links are added, not remembered.
    if (!LINK.matcher(text).find()) RecentSearches.remember(act, text);
    if (LINK.matcher(text).find()) {
      addLink(text.matches("(?i)^https?:.*") ? text : "https://" + text);
      return;
    }
    query = text;
    searched = text;
    phoneAll = false;
    source = "all";
    web.clear();
    webState.clear();

    // Each request captures seq, so applyWebResults can tell its answers from those of a newer
    // search.
    int seq = ++searchSeq;
    for (String[] src : SOURCES) {
      // Jamendo only where the room's config enables it, or in a local session.
      if ("Jamendo".equals(src[0]) && !act.config.optBoolean("jamendo") && !s().isLocal()) {
        continue;
      }
      webState.put(src[0], "loading");
      // One request per source, in parallel.
      net.execute(() -> searchWeb(src, text, seq));
    }
    paintChips();
    rebuildItems();
  }

  // One source's search; its answer is dropped if a newer search started.
  private void searchWeb(String[] src, String text, int seq) {
    // Runs on the net pool. Each result is stamped with its source name, archive results become
    // openable folders, and results that Track.isShort accepts are left out. An exception keeps
    // whatever was found before it and records its message.
    List<JSONObject> found = new ArrayList<>();
    String error;
    try {
      JSONArray results = (JSONArray) searchApi().call("GET", src[1], "q=" + Api.enc(text), null);
      error = null;
      for (int i = 0; i < results.length(); i++) {
        JSONObject r = results.getJSONObject(i).put("platform", src[0]);
        if ("Archive.org".equals(src[0])) r.put("kind", "archive-item");
        if (!Track.isShort(r)) found.add(r);
      }
    } catch (Exception e) {
      error = e.getMessage();
    }
    String failure = error;
    handler.post(() -> applyWebResults(this, seq, found, src, failure));
  }

  private int webCount() {
    int n = 0;
    for (List<JSONObject> v : web.values()) n += v.size();
    return n;
  }

  public void onResume() {
    // Runs only after a non-empty read, with permission and after build. The reload is live, so
    // rows already shown stay and any change is announced.
    if (root != null && MusicLibrary.granted(act) && all != null && !all.isEmpty()) {
      // Files downloaded or deleted while we were away must show on return.
      reload(true);
    }
  }

  public void send(MusicLibrary.Song s, boolean addForce) {
    // Uploads a phone file to the room. A song already in flight is ignored, but a done or failed
    // one can be sent again. Admins pass "mode=now" or "mode=end", and others pass "suggest=1", as
    // the mode string handed to the upload.
    RoomSession rs = s();
    if (rs == null) return;
    String key = "s" + s.id;
    Integer prev = sent.get(key);
    if (prev != null && prev == 1) return;
    String mode = rs.isAdmin ? "mode=" + (addForce ? "now" : "end") : "suggest=1";
    sent.put(key, 1);
    changed(s);
    rs.runInBackground(() -> queueSongInRoom(this, s, rs, key, mode));
  }

  public void stop() {
    // Unregister, or later library changes would call into a dead pane.
    MusicLibrary.unwatch(act, onLibraryChange);
    art.shutdownNow();
    net.shutdownNow();
  }

  public View view() {
    // Builds on the first call and rechecks permission on every call, so showing the tab again
    // picks up a grant made in the meantime.
    if (root == null) build();
    refreshPermission();
    return root;
  }

  private RoomSession s() {
    return act.s;
  }

  private void refreshPermission() {
    // Without permission, the library becomes empty, the ask panel shows and the list is rebuilt.
    // With it, the panel is removed. Example: all null (never read) loads with force false; all
    // empty (permission was missing before) loads with force true; anything else gets a live
    // reload.
    if (!MusicLibrary.granted(act)) {
      all = new ArrayList<>();
      showAsk();
      rebuildItems();
    } else {
      if (askView != null) {
        root.removeView(askView);
        askView = null;
      }
      // A library already read is reloaded live; otherwise it is read now.
      if (all == null || all.isEmpty()) load(all != null);
      else reload(true);
    }
  }

  private void refreshNow() {
    // Without permission the spinner stops at once. Otherwise the library is rescanned in the
    // background, then a non-quiet live reload runs, and its loaded() stops the spinner.
    if (!MusicLibrary.granted(act)) {
      pull.setRefreshing(false);
      return;
    }
    pull.setRefreshing(true);
    s().runInBackground(() -> rescanAndRefresh(this));
  }

  private void clearBox() {
    // Emptying the text fires the box watcher, whose debounced tick then ends the search.
    search.setText("");
    act.hideKeyboard();
  }

  private void askPermission() {
    // The callback reads the library with force once the grant is confirmed.
    act.requestPerms(new String[]{MusicLibrary.permission()}, () -> onPermissionGranted(this));
  }

  // ── relays for the dispatcher classes (former lambdas of this class) ──────────────────────

  static void rescanAndRefresh(LibraryPane p) {
    // Runs on the background runner, then posts the reload to the main thread, where load's flags
    // are read and written.
    MusicLibrary.rescan(p.act);
    p.handler.post(() -> p.reload(false));
  }
  static void onPermissionGranted(LibraryPane p) {
    // Acts only if permission now holds. It drops the ask panel and reads the library with force.
    if (MusicLibrary.granted(p.act)) {
      p.root.removeView(p.askView);
      p.askView = null;
      p.load(true);
    }
  }
  static void reloadIfGranted(LibraryPane p) { p.reloadIfGranted(); }
  static void showAllPhone(LibraryPane p) { p.phoneAll = true; p.rebuildItems(); }
  static void reloadFromRefresh(LibraryPane p) { p.reload(false); }
  static void onFilterTick(LibraryPane p) {
    // Runs 220 ms after the last edit. Non-empty text refilters the phone's songs without a new
    // web search, so web results still belong to the last submitted text.
    p.query = p.search.getText().toString();
    // An emptied box ends the search as a whole.
    if (p.query.trim().isEmpty()) p.clearSearch(); else p.rebuildItems();
  }
  static void triggerRefresh(LibraryPane p) { p.refreshNow(); }
  static void submitQuery(LibraryPane p, String query) { p.submit(); }
  static void onBackClicked(LibraryPane p, View v) { p.openGroup = null; p.rebuildItems(); }
  static void clearSearchBox(LibraryPane p, View v) { p.clearBox(); }
  static void pickFilesClicked(LibraryPane p, View v) { p.act.pickFiles(); }
  static void submitClicked(LibraryPane p, View v) { p.submit(); }
  static void refreshFromButton(LibraryPane p, View v) { p.refreshNow(); }
  static void openSortMenu(LibraryPane p, View v) { p.chooseSort(v); }
  static void setListOn(LibraryPane p, View v) { p.setGrid(false); }
  static void setGridOn(LibraryPane p, View v) { p.setGrid(true); }
  static void requestPermission(LibraryPane p, View v) { p.askPermission(); }
  static boolean onSortPicked(LibraryPane p, MenuItem item) {
    // The item id is the SORTS index set in chooseSort. Returning true marks the click as handled.
    MusicLibrary.setSort(p.act, item.getItemId());
    p.paintChips();
    p.rebuildItems();
    return true;
  }
  /**
   * Only refilters the sections already fetched; no request is sent.
   */
  static void onSourceChip(LibraryPane p, String source, View v) { p.source = source; p.paintChips(); p.rebuildItems(); }
  /**
   * Changing the grouping closes any open group, because group names differ between groupings.
   */
  static void onByChip(LibraryPane p, MusicLibrary.By b, View v) { p.by = b; p.openGroup = null; p.paintChips(); p.rebuildItems(); }
  static boolean onSearchAction(LibraryPane p, TextView view, int action, KeyEvent keyEvent) {
    // Takes the keyboard's search or go action, or a hardware Enter. Anything else returns false,
    // so the default handling runs.
    if (action != EditorInfo.IME_ACTION_SEARCH && action != EditorInfo.IME_ACTION_GO
        && (keyEvent == null || keyEvent.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
      return false;
    }
    p.submit();
    return true;
  }
  static void loadSongs(LibraryPane p, boolean force) { p.load(force); }
  static Bitmap loadSongArt(LibraryPane p, MusicLibrary.Song s) { return p.loadArt(s); }
  static Bitmap loadWebThumb(String url) {
    // The cover cache is asked first; only a miss loads the thumbnail.
    Bitmap cached = CoverArt.cachedThumb(url);
    if (cached != null) return cached;
    return CoverArt.loadThumb(url);
  }
  static void loadArchiveFiles(LibraryPane p, JSONObject result) { p.openArchive(result); }
  static void showOpenError(LibraryPane p, Exception e) { p.status.setText("Couldn't open it: " + e.getMessage()); }
  static void onListLayoutChange(LibraryPane p, View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) { p.fitColumns(); }
  static void notifyMoreInserted(LibraryPane p, int from) { p.adapter.notifyItemRangeInserted(from, p.shown - from); }
  static void searchWeb(LibraryPane p, String[] src, String text, int seq) { p.searchWeb(src, text, seq); }
  static void applyArtIfTagged(LibraryPane p, String key, ImageView thumb, Bitmap b) {
    // The same tag check as bindArt's posted step: art lands only if the view still shows this
    // key.
    if (key.equals(thumb.getTag())) p.show(thumb, b);
  }
  static void loadArtAsync(LibraryPane p, Loader load, String key, ImageView thumb) { p.bindArt(thumb, key, load); }
  static void onLinkAdded(LibraryPane p, RoomSession s, Object r) { s.kick(); p.search.setText(""); }
  /**
   * Runs when the POST succeeds. It marks the result done, repaints its row and kicks the session.
   */
  static void onWebSent(LibraryPane p, String key, JSONObject r, RoomSession s, Object res) {
    p.sent.put(key, 2);
    p.changed(r);
    s.kick();
  }
  /**
   * Removing the key, rather than storing 3, returns the button to ready.
   */
  static void onWebSendFailed(LibraryPane p, String key, JSONObject r) { p.sent.remove(key); p.changed(r); }
  static void queueSongInRoom(LibraryPane p, MusicLibrary.Song s, RoomSession rs, String key, String mode) {
    // Runs on the background runner. It opens the song's content uri and streams it to the room
    // with its size, file name and mode. Any exception counts as failure, and the outcome is
    // posted back to the main thread.
    boolean ok = false;
    try {
      try (InputStream in = p.act.getContentResolver().openInputStream(s.uri)) {
        rs.api.upload(rs.roomId, in, s.size, s.file, mode);
      }
      ok = true;
    } catch (Exception ignored) {
    }
    boolean done = ok;
    p.handler.post(() -> onSendResult(p, key, done, s, rs));
  }
  static void onSendResult(LibraryPane p, String key, boolean done, MusicLibrary.Song s, RoomSession rs) {
    // Done becomes state 2 and kicks the session. Failure becomes 3, which paintBtn shows as
    // ready, and a toast names the song.
    p.sent.put(key, done ? 2 : 3);
    p.changed(s);
    if (done) rs.kick();
    else p.act.toast("Couldn't add “" + s.title + "”");
  }
  static void replaceArchiveItems(LibraryPane p, JSONObject result, List<JSONObject> out) {
    // The folder is found with indexOf in the archive list and replaced in place by its files, so
    // they keep its position. If that list no longer holds it, only the rebuild happens.
    List<JSONObject> web = p.web.get("Archive.org");
    if (web != null) {
      int at = web.indexOf(result);
      if (at >= 0) {
        web.remove(at);
        web.addAll(at, out);
      }
    }
    p.rebuildItems();
  }
  static void applyWebResults(LibraryPane p, int seq, List<JSONObject> found, String[] src, String failure) {
    // Answers from an older search are dropped. Any results, even partial ones, are kept. A source
    // is marked failed only when it found nothing and reported an error; otherwise it leaves
    // webState, which is what lets statusLine and the "No results" header settle.
    if (seq != p.searchSeq) return;
    if (!found.isEmpty()) p.web.put(src[0], found);
    if (failure != null && found.isEmpty()) {
      p.webState.put(src[0], failure);
    } else {
      p.webState.remove(src[0]);
    }
    p.paintChips();
    p.rebuildItems();
  }

  private void rebuildItems() {
    // Copies the fields the background step needs, since they can change before it runs. Off the
    // main thread it searches and sorts every song once. It then keeps them for search sections,
    // or lists the songs, the groups, or the open group's songs, each with a summary. Back on the
    // main thread the result is dropped if the query or grouping changed, then items is refilled
    // and the page is reset.
    List<MusicLibrary.Song> all = this.all;
    if (all == null || root == null) return;
    String q = query;
    MusicLibrary.By b = by;
    String group = openGroup;
    boolean searching = searching();
    boolean fresh = live;
    s().runInBackground(() -> {
      // One sort on the whole set, not one inside each section afterward.
      List<MusicLibrary.Song> hits = MusicLibrary.sorted(act, MusicLibrary.search(all, q),
          MusicLibrary.sort(act));
      List<Object> out = new ArrayList<>();
      String summary;
      if (searching) {
        summary = null;
      } else if (b == MusicLibrary.By.SONGS) {
        out.addAll(hits);
        // Example: 250 songs and an empty query give "250 songs on this phone"; a query matching 3
        // gives "3 songs match".
        summary = hits.size() + (q.trim().isEmpty() ? " songs on this phone" : " songs match");
      } else {
        List<MusicLibrary.Group> all2 = MusicLibrary.group(act, hits, b);
        if (group != null) {
          for (MusicLibrary.Group g : all2) {
            if (g.name.equals(group)) out.addAll(g.songs);
          }
          summary = out.size() + " songs";
        } else {
          out.addAll(all2);
          // Example: 14 groups under Albums give "14 albums".
          summary = all2.size() + " " + NAMES[b.ordinal()].toLowerCase(Locale.ROOT);
        }
      }
      handler.post(() -> {
        // A run for an older query or grouping is dropped.
        if (!q.equals(query) || b != by) return;
        int keep = shown;
        items.clear();
        if (searching) {
          // The phone's hits for this query; sections() lays them out.
          phoneHits = hits;
          // The chips count the phone's hits too; web answers may have painted them before.
          paintChips();
          sections();
          status.setText(statusLine());
        } else if (all.isEmpty() && MusicLibrary.granted(act)) {
          items.add(new Header("No music on this phone yet",
              "Songs you download or copy here show up on their own. Pull down " + "to look again, or search "
                  + "the internet above.", "Choose files", act::pickFiles));
          status.setText("");
        } else {
          items.addAll(out);
          // Only at the top level of a grouping. An empty open group or an empty Songs list gets
          // no header.
          if (out.isEmpty() && group == null && b != MusicLibrary.By.SONGS) {
            items.add(new Header("Nothing here", "No "
                + NAMES[b.ordinal()].toLowerCase(Locale.ROOT) + " on this phone.", null, null));
          }
          // The note from announce shows once, as in "3 new songs · 253 songs on this phone", and
          // is then cleared.
          status.setText(note != null ? note + " · " + summary : summary);
          note = null;
        }
        // A live reload keeps the rows already shown; anything else starts
        // again at one page.
        shown = Math.min(fresh ? Math.max(PAGE, keep) : PAGE, items.size());
        adapter.notifyDataSetChanged();
        paintBack();
      });
    });
  }

  /**
   * A section row with a title, a subtitle and an optional action. The action's label goes on the
   * header's small button, and a null action hides that button.
   */
  public static final class Header {
    final String title, sub, actionLabel;
    final Runnable action;

    public Header(String t, String s, String a, Runnable r) {
      title = t;
      sub = s;
      actionLabel = a;
      action = r;
    }
  }

  /**
   * One holder for all three layouts, so a field that a layout does not build stays null: headers
   * have no thumb or btn, and rows and cells have no action. item is the object last bound, and
   * the click listeners read it.
   */
  public final class Holder extends RecyclerView.ViewHolder {
    ImageView thumb;
    TextView title, sub, action;
    ImageButton btn;
    Object item;

    public Holder(View v) {
      super(v);
    }
  }

  /**
   * Exposes only the first shown items. A row's layout is fixed when its holder is created, so any
   * change to which type a row has must rebind.
   */
  public final class Adapter extends RecyclerView.Adapter<Holder> {
    @Override public int getItemCount() {
      return shown;
    }

    @Override public int getItemViewType(int position) {
      // Songs become cells only in grid mode outside search. Search results and groups keep list
      // rows.
      Object o = items.get(position);
      return o instanceof Header ? HEAD : o instanceof MusicLibrary.Song
          && MusicLibrary.grid(act) && !searching() ? CELL : ROW;
    }

    // A row or cell tap plays (addForce) and its button adds; both go through click.
    void clickRow(Holder h, boolean addForce) { click(h.item, addForce); }

    static void runHeaderAction(Holder h, View v) {
      // Runs the bound header's action, if it has one, when its button is tapped.
      Object o = h.item;
      if (o instanceof Header && ((Header) o).action != null) ((Header) o).action.run();
    }

    /**
     * Builds one of three layouts. Listeners read h.item at tap time, so a recycled holder acts on
     * whatever it was last bound to.
     */
    @Override public Holder onCreateViewHolder(ViewGroup parent, int kind) {
      if (kind == HEAD) {
        LinearLayout r = ui.row();
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(ui.px(4), ui.px(12), ui.px(2), ui.px(6));
        r.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout text = ui.col();
        Holder h = new Holder(r);
        // Title and count, with an optional action on the right.
        h.title = ui.text("", 14, ui.text, true);
        h.sub = ui.ellipsize(ui.muted("", 11.5f), 1);
        text.addView(h.title);
        text.addView(h.sub);
        r.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        h.action = ui.small("", 2, v -> runHeaderAction(h, v));
        r.addView(h.action);
        return h;
      }
      if (kind == CELL) {
        LinearLayout cell = ui.col();
        cell.setPadding(ui.px(5), ui.px(5), ui.px(5), ui.px(6));
        cell.setBackground(ui.ripple(ui.round(ui.surface, 10, ui.line), true));
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(ui.px(2), ui.px(2), ui.px(2), ui.px(2));
        cell.setLayoutParams(lp);
        Holder h = new Holder(cell);
        // Height follows width, so the cover is square.
        h.thumb = new ImageView(act) {
          @Override public void onMeasure(int w, int unused) {
            super.onMeasure(w, w);
          }
        };
        h.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        h.thumb.setClipToOutline(true);
        // The button sits on the cover's bottom-right corner.
        FrameLayout art = new FrameLayout(act);
        art.addView(h.thumb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        h.btn = ui.icon(R.drawable.ic_plus, "Add", 0xffffffff, 30, null);
        int pad = ui.px(6);
        h.btn.setPadding(pad, pad, pad, pad);
        art.addView(h.btn, new FrameLayout.LayoutParams(ui.px(30), ui.px(30),
            Gravity.END | Gravity.BOTTOM));
        cell.addView(art, Ui.fillW());
        h.title = ui.ellipsize(ui.text("", 12, ui.text, true), 1);
        h.sub = ui.ellipsize(ui.muted("", 11), 1);
        cell.addView(h.title, ui.margins(Ui.fillW(), 0, 4, 0, 0));
        cell.addView(h.sub, Ui.fillW());
        cell.setOnClickListener(v -> click(h.item, true));
        h.btn.setOnClickListener(v -> click(h.item, false));
        return h;
      }
      LinearLayout row = ui.row();
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(ui.px(6), ui.px(5), ui.px(26), ui.px(5));
      row.setBackground(ui.ripple(ui.round(ui.surface, 10, ui.line), true));
      RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.bottomMargin = ui.px(4);
      row.setLayoutParams(lp);
      Holder h = new Holder(row);
      h.thumb = new ImageView(act);
      h.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
      h.thumb.setClipToOutline(true);
      row.addView(h.thumb, ui.margins(ui.lp(ui.px(38), ui.px(38)), 0, 0, 10, 0));
      LinearLayout col = ui.col();
      h.title = ui.ellipsize(ui.text("", 13.5f, ui.text, true), 1);
      h.sub = ui.ellipsize(ui.muted("", 11), 1);
      col.addView(h.title, Ui.fillW());
      col.addView(h.sub, Ui.fillW());
      row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      h.btn = ui.icon(R.drawable.ic_plus, "Add", 0xffffffff, 30, null);
      int pad = ui.px(6);
      h.btn.setPadding(pad, pad, pad, pad);
      row.addView(h.btn, ui.margins(ui.lp(ui.px(30), ui.px(30)), 8, 0, 0, 0));
      row.setOnClickListener(v -> click(h.item, true));
      h.btn.setOnClickListener(v -> click(h.item, false));
      return h;
    }

    @Override public void onBindViewHolder(Holder h, int i) {
      // Binds by the item's class: headers, phone songs, web results, and groups as the final
      // cast.
      Object o = items.get(i);
      h.item = o;
      if (o instanceof Header) {
        Header x = (Header) o;
        h.title.setText(x.title);
        h.sub.setText(x.sub);
        h.action.setVisibility(x.action == null ? View.GONE : View.VISIBLE);
        // A null label keeps the text from an earlier bind. In this file a null label always comes
        // with a null action, so the button is hidden then anyway.
        if (x.actionLabel != null) h.action.setText(x.actionLabel);
        return;
      }
      boolean admin = s() != null && s().isAdmin;
      if (o instanceof MusicLibrary.Song) {
        MusicLibrary.Song s = (MusicLibrary.Song) o;
        h.title.setText(s.title);
        // Parts are joined with " · ", and empty or zero parts are skipped, giving for example
        // artist · album · duration · 128 BPM · drop time.
        StringBuilder sub = new StringBuilder();
        if (!s.artist.isEmpty()) sub.append(s.artist);
        if (!s.album.isEmpty()) sub.append(sub.length() > 0 ? " · " : "").append(s.album);
        if (s.duration > 0) sub.append(sub.length() > 0 ? " · " : "").append(Track
            .fmt(s.duration));
        double bpm = BpmSync.bpm(act, s);
        if (bpm > 0) sub.append(sub.length() > 0 ? " · " : "").append(Math.round(bpm)).append(
            " BPM");
        double drop = BpmSync.drop(act, s);
        if (drop > 0) sub.append(sub.length() > 0 ? " · " : "").append("drop ").append(Track
            .fmt(drop));
        h.sub.setText(sub);
        paintBtn(h, sent.get("s" + s.id), admin);
        bindSongArt(h, s);
        h.itemView.setContentDescription(s.title + (admin ? ". Tap to play now" : ". Tap to request"));
        return;
      }
      if (o instanceof JSONObject) {
        JSONObject r = (JSONObject) o;
        boolean archive = "archive-item".equals(r.optString("kind"));
        h.title.setText(r.optString("title", "Untitled"));
        StringBuilder sub = new StringBuilder();
        // JSON null is checked first, because optString on a JSON null returns the text "null".
        String artist = r.isNull("artist") ? "" : r.optString("artist", "");
        if (!artist.isEmpty()) sub.append(artist);
        double dur = r.isNull("duration") ? 0 : r.optDouble("duration", 0);
        if (dur > 0) sub.append(sub.length() > 0 ? " · " : "").append(Track.fmt(dur));
        sub.append(sub.length() > 0 ? " · " : "").append(archive ? "Archive.org folder · tap to open"
            : r.optString("platform"));
        h.sub.setText(sub);
        // An archive result opens instead of playing, so a request button would
        // take a tap that belongs to the row and do something else.
        if (archive) h.btn.setVisibility(View.GONE);
        else paintBtn(h, sent.get("w" + r.optString("url")), admin);
        // A null or missing image gives an empty url, which bindWebArt shows as the placeholder.
        bindWebArt(h, r.isNull("image") ? "" : r.optString("image", ""));
        h.itemView.setContentDescription(r.optString("title") + (archive ? ". Tap to open" : admin ?
            ". Tap to play now" : ". Tap to request"));
        return;
      }
      MusicLibrary.Group g = (MusicLibrary.Group) o;
      h.title.setText(g.name);
      h.sub.setText(g.songs.size() + (g.songs.size() == 1 ? " song" : " songs"));
      // A group opens instead of playing, so its button is hidden. Its cover comes from its first
      // song, or the placeholder if it has none.
      h.btn.setVisibility(View.GONE);
      // A group opens rather than plays, so it has no button; the cover is
      // borrowed from its first song, or it is a placeholder.
      if (!g.songs.isEmpty()) bindSongArt(h, g.songs.get(0));
      else placeholder(h.thumb);
      h.itemView.setContentDescription(g.name + ", " + g.songs.size() + " songs");
    }
  }
}
