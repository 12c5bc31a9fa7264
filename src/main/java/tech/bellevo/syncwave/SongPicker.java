package tech.bellevo.syncwave;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks a song for the room: the phone's library and DJ Loads, the queue,
 * requests, recently played songs and web search results, filtered by a
 * search box and a row of chips.
 */
final class SongPicker
{
    /** Where a finished pick went, and the file behind it when there was one. */
    public interface Picked
    {
        /**
         * Reached through done(): entryId is the positive queue entry id the room reported, and
         * localFile is the uploaded song's URI as text for phone and file uploads, or null for
         * links, web results, requests and queue rows.
         */
        void picked(int entryId, String localFile);
    }

    /** Opens a link in the browser panel. */
    public interface Browse
    {
        /**
         * Called from openTypedUrl() after the search box has been cleared and the keyboard
         * hidden; when no Browse was given, the link is offered on the clip card instead.
         */
        void open(String url);
    }

    // Filters: -1 all songs, 0 phone, one per platform, then queue, requests and recent.
    static final int FILTER_PHONE    = 0;
    /**
     * FILTER_ALL is the only negative filter, so render() and paintBar() test it before treating
     * positive values as platform pages.
     */
    static final int FILTER_ALL      = -1;
    /**
     * Each pair is a chip name and a server search path; entry i is shown under filter i + 1, its
     * name keys the web map and is written into every result's "platform" field.
     */
    private static final String[][] PLATFORMS = {
            {"YouTube", "/search/youtube"},
            {"Audius", "/search/audius"},
            {"Jamendo", "/search/jamendo"},
            {"Archive.org", "/search/archive"},
    };
    /**
     * With four platforms these come out as queue 5, requests 6 and recent 7, after the platform
     * filters 1 to 4; adding a platform moves all three up.
     */
    static final int FILTER_QUEUE    = PLATFORMS.length + 1;
    static final int FILTER_REQUESTS = PLATFORMS.length + 2;
    static final int FILTER_RECENT = PLATFORMS.length + 3;

    // Streaming, share links, or a file that plays.
    private static final Pattern LOADABLE = Pattern.compile(
        "(?i)^https?://\\S*(youtube\\.com|youtu\\.be|spotify\\.com"
        + "|soundcloud\\.com|audius\\.co|jamendo\\.com|archive\\.org"
        + "|drive\\.google\\.com|dropbox\\.com"
        + "|\\.(mp3|m4a|aac|ogg|oga|opus|flac|wav)(\\?\\S*)?$)\\S*$");
    private static final Pattern LINK = Pattern.compile(
        "(?i)^(https?://|www\\.|youtu\\.?be|m\\.youtube)\\S*$");
    /**
     * Found anywhere with find(), so an audio extension right before an optional query string at
     * the end of a link makes offer() show a Download button.
     */
    private static final Pattern AUDIO_FILE = Pattern.compile(
        "(?i)\\.(mp3|m4a|aac|ogg|oga|opus|flac|wav)(\\?\\S*)?$");
    /**
     * 15 × 60,000 = 900,000 ms: a clip stamped more than fifteen minutes ago is not offered.
     */
    private static final long CLIP_FRESH_MS = 15 * 60_000L;

    private final Activity act;
    private final RoomSession room;
    private final Ui ui;
    /**
     * Every background result is posted through this handler, so rows, web, filter and the views
     * are only changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Network work stays off the UI thread, a few requests at a time.
    private final ExecutorService net = Executors.newFixedThreadPool(4);
    /**
     * Cover art loads run on their own pool, so they never wait in line behind the four platform
     * searches on net.
     */
    private final ExecutorService artPool = Executors.newFixedThreadPool(3);
    /**
     * Kept as one Runnable instance so destroy() can unwatch the same object view() registered.
     */
    private final Runnable phoneWatch = this::loadPhone;
    // Cover art cache, sized by bitmap bytes.
    private final LruCache<String, Bitmap> arts =
        new LruCache<String, Bitmap>(16 * 1024 * 1024)
        {
            @Override
            public int sizeOf(String key, Bitmap value)
            {
                // Counting bytes makes the 16 MiB limit a memory budget: a 160×160 bitmap at 4
                // bytes per pixel is 102,400 bytes, so roughly 163 of them fit before the least
                // recently used are evicted.
                return value.getByteCount();
            }
        };
    private final Adapter adapter = new Adapter();

    private final Picked callback;
    private final Browse browse;

    // Which deck the current search is aimed at (0=A, 1=B), or -1 for general.
    private int target = -1;

    // Either show a toolbar filter or search everything at once.
    private int filter = FILTER_PHONE;
    // The phone can be browsed by folder; a typed search flattens it out.
    private String dir = "";
    /**
     * The trimmed text of the search box, refreshed by typed() on every change; empty means no
     * search.
     */
    private String query = "";
    // Everything on the phone, read once — rows filter out of this without
    // touching the system media store again.
    private List<MusicLibrary.Song> allPhone = new ArrayList<>();
    /**
     * The rows on screen; the adapter, the fast scroller labels and the tap relays all read this
     * list, and only show() replaces its contents.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Platform name to its results for the current searchSeq; typed() clears it on every change,
     * and a missing key means that platform has not answered yet, which paintBar() reports as
     * still searching.
     */
    private final Map<String, List<JSONObject>> web = new HashMap<>();

    /**
     * Null until view() runs; showFilter() and checkClipboard() return early while it is null.
     */
    private LinearLayout root;
    private EditText search;
    private ImageButton clear;
    private FrameLayout recentBtn;
    private LinearLayout chips;
    private TextView sortBtn;
    private TextView viewBtn;
    private TextView status;
    private ProgressBar loading;
    private RecyclerView list;
    private GridLayoutManager layout;
    private LinearLayout clipCard;

    /**
     * Raised on every text change; queryApi() compares its captured copy and drops replies from an
     * older search.
     */
    private int searchSeq;
    /**
     * Raised by each render; background builds carry the value they started with and
     * onAllRowsReady() or onPhoneReady() drop their rows when it no longer matches.
     */
    private int phoneSeq;
    // How many phone songs match the query.
    private int phoneHits;
    /**
     * Platform replies still outstanding; set to the platform count when a web search is scheduled
     * and counted down per reply, driving the spinner.
     */
    private int waiting;
    /**
     * True from working() until done() or failed(); while set, row taps do nothing and paintBar()
     * leaves the working message in the status line.
     */
    private boolean busy;
    /**
     * The debounce Runnables are fields so typed() can remove exactly the instances it posted.
     */
    private final Runnable searchPhone = this::render;
    private final Runnable searchWeb = this::searchPlatforms;
    // A typed address opens after a pause, so further typing cancels it.
    private final Runnable openLink = this::onTypedSubmit;

    // Set when a search moved the filter on its own, so clearing the query
    // puts the filter back.
    private boolean filterMoved;

    /**
     * Set in onTextChanged, which runs before afterTextChanged calls typed(), so typed() sees
     * whether the current change was a paste.
     */
    private boolean pasted;

    /**
     * Static, so a clip already offered is not offered again by a picker built later in the same
     * process.
     */
    private static String clipSeen;
    private static long clipSeenAt;

    /**
     * Only stores its collaborators; view() must run before showFilter(), checkClipboard() or any
     * search does anything.
     */
    public SongPicker(Activity act, RoomSession room, Picked callback, Browse browse)
    {
        this.act = act;
        this.room = room;
        this.ui = new Ui(act);
        this.callback = callback;
        this.browse = browse;
    }

    // ── Placement and filter ────────────────────────────────────────────────

    /**
     * Which deck the search is aimed at: 0=A, 1=B, or -1 when it isn't aimed
     * anywhere.
     */
    public void setTarget(int deck)
    {
        // Before view() there is no search box, so only the number is kept; view() calls
        // setTarget(target) again to put the hint on the box.
        target = deck;
        if (search != null)
        {
            search.setHint(deck < 0 ? "Search everywhere, or paste a link"
                : "Search for deck " + (deck == 0 ? "A" : "B"));
        }
    }

    public int target()
    {
        return target;
    }

    /** What the picker is showing: {@link #FILTER_ALL} for a global search. */
    public int filterNow()
    {
        return filter;
    }

    /** Whether a key mixes with a song loaded on a live deck. */
    private static boolean mixesWithLive(int camelot)
    {
        // With no engine there are no live keys, so nothing counts as a match.
        DjEngine dj = DjEngine.get();
        if (dj == null)
        {
            return false;
        }
        // Checks both decks, skipping empty ones; keyNow() below zero is treated as no known key,
        // and one compatible deck is enough.
        for (int d = 0; d < 2; d++)
        {
            if (dj.decks[d].track == null)
            {
                continue;
            }
            int liveKey = dj.keyNow(d);
            if (liveKey >= 0 && KeyFinder.compatible(liveKey, camelot))
            {
                return true;
            }
        }
        return false;
    }

    /** Switches to a filter once the view has been built. */
    public void showFilter(int f)
    {
        // Before view() the chips, list and status bar do not exist yet, so the request is
        // ignored.
        if (root == null)
        {
            return;
        }
        setFilter(f);
    }

    /**
     * Handles a back press one level at a time; false when there is nothing
     * left to step back from.
     */
    public boolean onBack()
    {
        // Step out of a folder before it leaves the phone.
        if (filter == FILTER_PHONE && !dir.isEmpty() && query.isEmpty())
        {
            // Steps up one folder level; goUp() maps the "All songs" view back to the root.
            goUp();
            return true;
        }
        if (filter != FILTER_PHONE)
        {
            // setFilter() also clears filterMoved, so a later clear of the box leaves the phone
            // page in place.
            setFilter(FILTER_PHONE);
            return true;
        }
        // Then clear the search box.
        if (!query.isEmpty())
        {
            // Clearing the text runs typed() with an empty query, which hides the clip card,
            // re-renders and looks at the clipboard again.
            search.setText("");
            return true;
        }
        return false;
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    /** Reads the phone and looks at the clipboard each time the search opens. */
    public void onShow()
    {
        // Reloading on each show picks up songs added while the picker was closed, then the
        // clipboard gets a fresh look.
        loadPhone();
        checkClipboard();
    }

    /** Looks at the clipboard for a link worth offering to load. */
    public void checkClipboard()
    {
        // A query already typed is never covered by a clipboard offer, and before view() there is
        // no card to show it on.
        if (root == null || !query.isEmpty())
        {
            return;
        }
        ClipboardManager cb =
            (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cb == null || !cb.hasPrimaryClip())
        {
            return;
        }
        ClipDescription d = cb.getPrimaryClipDescription();
        // Only plain text or HTML clips are read; anything else, such as an image or a URI-only
        // clip, is skipped.
        if (d == null || (!d.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
            && !d.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)))
        {
            return;
        }
        // Ignore a clip already looked at, or copied too long ago.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // On Android O and later the clip's timestamp is recorded before its content is read,
            // so a clip seen once is not re-read even when its text turns out unusable.
            long stamped = d.getTimestamp();
            if (stamped == clipSeenAt
                || System.currentTimeMillis() - stamped > CLIP_FRESH_MS)
            {
                return;
            }
            clipSeenAt = stamped;
        }
        ClipData clip = cb.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0)
        {
            return;
        }
        // coerceToText turns HTML or a URI item into text; a null result becomes the empty string,
        // which matches no offer.
        CharSequence said = clip.getItemAt(0).coerceToText(act);
        String link = said == null ? "" : said.toString().trim();
        // Below Android O, where there is no timestamp, this text comparison alone stops the same
        // clip from being offered twice.
        if (link.equals(clipSeen))
        {
            return;
        }
        clipSeen = link;
        // Known streaming hosts, share hosts and direct audio links get a Load card; otherwise a
        // single line of 2 to 80 characters that is not address-like, such as a copied song title,
        // is offered as a search.
        if (LOADABLE.matcher(link).matches())
        {
            offer(link, true);
        }
        else if (!LINK.matcher(link).matches() && link.length() >= 2
            && link.length() <= 80 && link.indexOf('\n') < 0)
        {
            // Short plain text is offered as a search.
            offerName(link);
        }
    }

    private void loadPhone()
    {
        // Without music permission nothing is read; paintBar() puts the tap-to-allow message in
        // the status line.
        if (!MusicLibrary.granted(act))
        {
            paintBar();
            return;
        }
        // The media store is read on a plain thread and the result posted back; allPhone is
        // replaced as a whole, so builds already running keep the list they captured.
        new Thread(() ->
        {
            List<MusicLibrary.Song> songs = MusicLibrary.byLength(act,
                MusicLibrary.songs(act, false));
            handler.post(() ->
            {
                allPhone = songs;
                // Only the phone and combined pages are built from allPhone, so other pages are
                // not disturbed by a reload.
                if (filter == FILTER_PHONE)
                {
                    renderPhone();
                }
                else if (filter == FILTER_ALL)
                {
                    renderAll();
                }
                // When the "bpm.bg" preference is on (its default), background BPM analysis is
                // started after each library read.
                if (Prefs.getBool(act, "bpm.bg", true))
                {
                    BpmSync.ensure(act);
                }
            });
        }, "sw-picker-phone").start();
    }

    public View view()
    {
        // Built once; later calls return the same tree so the caller can re-add it without losing
        // state.
        if (root != null)
        {
            return root;
        }
        root = ui.col();
        root.setPadding(ui.px(4), ui.px(8), ui.px(4), ui.px(2));
        LinearLayout box = ui.row();
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setBackground(ui.round(ui.surface, 14, ui.line));
        box.setPadding(ui.px(12), 0, ui.px(4), 0);
        box.setMinimumHeight(ui.px(48));
        ImageView glass = new ImageView(act);
        glass.setImageResource(R.drawable.ic_search);
        glass.setColorFilter(ui.muted);
        box.addView(glass, Ui.lp(ui.px(20), ui.px(20)));
        search = new EditText(act);
        search.setHintTextColor(ui.muted);
        search.setTextColor(ui.text);
        search.setBackground(null);
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // The box's editor action, text watcher and recent-search hooks all run typed() or
        // onSearchAction() as the user edits.
        RecentSearches.inline(search);
        search.setOnEditorActionListener(this::onSearchAction);
        search.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                typed();
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count)
            {
                // More than one character at once counts as a paste.
                pasted = count - before > 1;
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
        });
        box.addView(search, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The clear button stays hidden until typed() sees a non-empty query.
        clear = ui.icon(R.drawable.ic_x, "Clear the search", ui.muted, 38, this::clearSearch);
        clear.setVisibility(View.GONE);
        box.addView(clear);
        LinearLayout top = ui.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(box, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        recentBtn = new FrameLayout(act);
        ImageView clock = new ImageView(act);
        clock.setImageResource(R.drawable.ic_history);
        clock.setColorFilter(ui.text);
        recentBtn.addView(clock, new FrameLayout.LayoutParams(ui.px(22), ui.px(22),
            Gravity.CENTER));
        recentBtn.setContentDescription("Recently played songs");
        recentBtn.setOnClickListener(this::toggleRecent);
        top.addView(recentBtn, ui.margins(Ui.lp(ui.px(46), ui.px(46)), 6, 0, 0, 0));
        root.addView(top, Ui.fillW());
        RecentSearches.attach(search, box, this::onHideKeyboard);
        clipCard = ui.row();
        clipCard.setGravity(Gravity.CENTER_VERTICAL);
        clipCard.setPadding(ui.px(12), ui.px(6), ui.px(4), ui.px(6));
        clipCard.setBackground(ui.round(ui.accentSoft, 12, 0));
        clipCard.setVisibility(View.GONE);
        root.addView(clipCard, ui.margins(Ui.fillW(), 0, 6, 0, 0));
        chips = ui.row();
        HorizontalScrollView chipScroll = new HorizontalScrollView(act);
        chipScroll.setHorizontalScrollBarEnabled(false);
        chipScroll.addView(chips);
        root.addView(chipScroll, ui.margins(Ui.fillW(), 0, 8, 0, 0));
        LinearLayout bar = ui.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        status = ui.ellipsize(ui.muted("", 12), 1);
        status.setPadding(ui.px(2), ui.px(6), ui.px(6), ui.px(6));
        // The status line doubles as a button: it asks for music permission, or steps up a folder
        // level.
        status.setOnClickListener(this::onUpClick);
        bar.addView(status, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        loading = new ProgressBar(act);
        loading.setVisibility(View.GONE);
        bar.addView(loading, ui.margins(Ui.lp(ui.px(16), ui.px(16)), 0, 0, 6, 0));
        sortBtn = quiet("", this::chooseSort);
        bar.addView(sortBtn);
        viewBtn = quiet("", this::toggleGrid);
        bar.addView(viewBtn, ui.margins(Ui.wrap(), 2, 0, 0, 0));
        root.addView(bar, ui.margins(Ui.fillW(), 0, 2, 0, 2));
        // One shared adapter and a grid manager whose span count fitColumns() changes between 1
        // for the list and several for the grid.
        list = new RecyclerView(act, null);
        layout = new GridLayoutManager(act, 1);
        list.setLayoutManager(layout);
        list.setAdapter(adapter);
        // With no item animator, every show() swaps the rows in at once.
        list.setItemAnimator(null);
        list.addOnLayoutChangeListener(this::onLayoutChanged);
        FrameLayout frame = new FrameLayout(act);
        frame.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        SongScroller scroller = new SongScroller(act, ui.accent);
        // The fast scroller reads labels straight from rows, so its labels follow whatever show()
        // last put there.
        scroller.attach(list, new SongScroller.Labels()
        {
            @Override
            public String at(int i)
            {
                return rows.get(i).label;
            }

            @Override
            public int count()
            {
                return rows.size();
            }

            @Override
            public void opening() { }
        });
        frame.addView(scroller, new FrameLayout.LayoutParams(ui.px(110),
            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        root.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // These calls need the box, chips, status and spinner created above, so they come after
        // the widgets exist.
        setTarget(target);
        paintChips();
        paintBar();
        loadPhone();
        // The library changed on disk: read it again.
        MusicLibrary.watch(act, phoneWatch);
        return root;
    }

    /** The screen is going: stop watching the library and end the worker pools. */
    public void destroy()
    {
        // Unwatches with the same Runnable view() registered; shutdownNow() interrupts running
        // searches and art loads and refuses new tasks.
        MusicLibrary.unwatch(act, phoneWatch);
        net.shutdownNow();
        artPool.shutdownNow();
    }

    // ── Searching ───────────────────────────────────────────────────────────

    private void typed()
    {
        query = search.getText().toString().trim();
        clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        // Cancelling all three debounced jobs means only the latest text schedules anything.
        handler.removeCallbacks(searchPhone);
        handler.removeCallbacks(searchWeb);
        handler.removeCallbacks(openLink);
        // Raising searchSeq and clearing web makes every platform reply still in flight land as
        // stale, and the chips lose their old counts.
        searchSeq++;
        web.clear();
        waiting = 0;
        if (query.isEmpty())
        {
            // An empty box drops the offer card and, when a search had moved the filter, returns
            // to the phone page before re-rendering.
            hideClip();
            // Clearing the query puts the filter back.
            if (filterMoved)
            {
                filterMoved = false;
                filter = FILTER_PHONE;
            }
            paintChips();
            render();
            checkClipboard();
            return;
        }
        // The first letter typed on the phone page switches to the combined view; filterMoved
        // records that so clearing the box switches back.
        if (filter == FILTER_PHONE)
        {
            // A search covers everything, not just the phone.
            filter = FILTER_ALL;
            filterMoved = true;
            paintChips();
        }
        if (LINK.matcher(query).matches())
        {
            String maybe = query.matches("(?i)^https?:.*")
                ? query : "https://" + query;
            // A pasted web address opens right away; a typed one waits 700 ms, and the next
            // keystroke removes the pending openLink.
            if (webAddress(maybe) && pasted)
            {
                openTypedUrl(maybe);
                return;
            }
            if (webAddress(maybe))
            {
                handler.postDelayed(openLink, 700);
                return;
            }
            // Address-like text that is not a web address, such as "youtube" alone (no dot), is
            // offered as a link card instead of being searched.
            offer(maybe, false);
            paintChips();
            render();
            return;
        }
        hideClip();
        // The phone search always runs; the web search needs at least two characters, and waiting
        // is set now so the spinner shows during the 500 ms delay.
        handler.postDelayed(searchPhone, 120);
        if (query.length() >= 2)
        {
            waiting = PLATFORMS.length;
            paintBar();
            handler.postDelayed(searchWeb, 500);
        }
    }

    /**
     * Filters the library — a plain word, a {@code bpm:} window, or a {@code key:}
     * (a Camelot code, or {@code match} for the song playing live).
     */
    private List<MusicLibrary.Song> searchPhone(List<MusicLibrary.Song> source, String text)
    {
        StringBuilder words = new StringBuilder();
        double bpmLow = -1, bpmHigh = -1;
        int wantKey = -1;
        boolean matchLive = false;
        // Each whitespace-separated token is either a bpm: or key: filter or part of the word
        // query; word tokens keep their original case.
        for (String p : text.split("\\s+"))
        {
            String part = p.toLowerCase(Locale.US);
            if (part.startsWith("bpm:"))
            {
                String value = part.substring(4);
                try
                {
                    // "bpm:120-128" keeps 120 to 128; "bpm:124" keeps 121 to 127; a malformed
                    // value throws before bpmLow is set, so no BPM filter applies.
                    if (value.contains("-"))
                    {
                        bpmHigh = Double.parseDouble(value.substring(value.indexOf('-') + 1));
                        bpmLow = Double.parseDouble(value.substring(0, value.indexOf('-')));
                    }
                    else
                    {
                        bpmLow = Double.parseDouble(value) - 3;
                        bpmHigh = Double.parseDouble(value) + 3;
                    }
                }
                catch (Exception ignored) { }
            }
            else if (part.startsWith("key:"))
            {
                String value = part.substring(4);
                if ("match".equals(value))
                {
                    matchLive = true;
                }
                else
                {
                    // A key: value that is not "match" is parsed as a Camelot code; a negative
                    // result means no key filter.
                    wantKey = KeyFinder.parseCamelot(value);
                }
            }
            else if (!p.isEmpty())
            {
                words.append(words.length() > 0 ? " " : "").append(p);
            }
        }
        // The word query goes through the library's own search first; the BPM and key filters only
        // narrow that list.
        List<MusicLibrary.Song> byWords = MusicLibrary.search(source, words.toString());
        // With no BPM or key filter the library's result is returned as it is.
        if (bpmLow < 0 && wantKey < 0 && !matchLive)
        {
            return byWords;
        }
        List<MusicLibrary.Song> kept = new ArrayList<>();
        for (MusicLibrary.Song s : byWords)
        {
            if (bpmLow >= 0)
            {
                double bpm = BpmSync.bpm(act, s);
                // Half- and double-time count too: a 121–127 window keeps a song read at 62 BPM
                // (124 when doubled) and one at 248 BPM (124 when halved).
                boolean rate = (bpm >= bpmLow && bpm <= bpmHigh)
                    || (bpm * 2 >= bpmLow && bpm * 2 <= bpmHigh)
                    || (bpm / 2 >= bpmLow && bpm / 2 <= bpmHigh);
                if (!rate)
                {
                    continue;
                }
            }
            if (wantKey >= 0 || matchLive)
            {
                int key = BpmSync.key(act, s);
                // A song with no known key (below zero) never equals a wanted key and never passes
                // key:match.
                if (wantKey >= 0 && key != wantKey)
                {
                    continue;
                }
                if (matchLive && !(key >= 0 && mixesWithLive(key)))
                {
                    continue;
                }
            }
            kept.add(s);
        }
        return kept;
    }

    private void searchPlatforms()
    {
        // The search number is captured now so replies can be told apart from a newer search.
        int seq = searchSeq;
        // Strip library syntax (bpm:, key:) from web searches to avoid garbage results.
        String search = query.replaceAll("(?i)\\b(bpm|key):\\S*", "").trim();
        if (search.isEmpty())
        {
            waiting = 0;
            paintBar();
            return;
        }
        // A local room searches through an Api built from the saved server, device id and name;
        // otherwise the room's own Api is used.
        Api api = room.isLocal()
            ? new Api(Prefs.server(act), Prefs.deviceId(act), Prefs.name(act))
            : room.api;
        waiting = PLATFORMS.length;
        for (String[] p : PLATFORMS)
        {
            // One task per platform on the four-thread pool, so all searches run at once and
            // answer independently.
            net.execute(() -> queryApi(this, api, p, search, seq));
        }
    }

    /** One platform's search, on the network pool; the rows go to the page on the main thread. */
    static void queryApi(SongPicker sp, Api api, String[] p, String search, int seq)
    {
        List<JSONObject> found = new ArrayList<>();
        try
        {
            // Each platform's path is called with the encoded query as q=; the reply is expected
            // to be a JSON array.
            JSONArray list = (JSONArray)api.call("GET", p[1],
                "q=" + Api.enc(search), null);
            // Keeps at most 30 results per platform, after dropping those Track.isShort() rejects.
            for (int i = 0; i < list.length() && found.size() < 30; i++)
            {
                // Tagging each result with its platform lets webRow() give YouTube results a
                // download action; Archive.org results are marked as items to open rather than
                // tracks.
                JSONObject r = list.getJSONObject(i).put("platform", p[0]);
                if ("Archive.org".equals(p[0]))
                {
                    r.put("kind", "archive-item");
                }
                if (!Track.isShort(r))
                {
                    found.add(r);
                }
            }
        }
        catch (Exception ignored) { }
        sp.handler.post(() ->
        {
            // A reply for an older searchSeq is dropped without touching waiting, which typed()
            // has already reset.
            if (seq != sp.searchSeq)
            {
                return;
            }
            sp.waiting--;
            sp.web.put(p[0], found);
            // Each reply may move an empty phone or combined page to the first platform with
            // results before the chips are redrawn.
            sp.moveToResults();
            sp.paintChips();
            // Only the page showing this platform is rebuilt.
            if (sp.filter > 0 && sp.filter <= PLATFORMS.length
                && PLATFORMS[sp.filter - 1][0].equals(p[0]))
            {
                sp.render();
            }
            else
            {
                sp.paintBar();
            }
        });
    }

    // ── Rendering ───────────────────────────────────────────────────────────

    private void renderAll()
    {
        // Query, library and sort are captured on the main thread, so the background build works
        // on a fixed snapshot.
        int seq = ++phoneSeq;
        String text = query;
        List<MusicLibrary.Song> source = allPhone;
        int sort = MusicLibrary.sort(act);
        new Thread(() ->
        {
            // Copied because downloaded files are appended below; hits is taken before that so the
            // Phone chip counts phone matches only.
            List<MusicLibrary.Song> found = new ArrayList<>(searchPhone(source, text));
            int hits = found.size();
            // Downloaded files the phone's library doesn't index.
            Set<String> indexed = new HashSet<>();
            for (MusicLibrary.Song s : source)
            {
                if (s.file != null)
                {
                    indexed.add(s.file.toLowerCase(Locale.US));
                }
            }
            for (AudioDownloads.Item it : AudioDownloads.files(act))
            {
                if (it.path == null)
                {
                    continue;
                }
                File file = new File(it.path);
                String name = file.getName();
                if (indexed.contains(name.toLowerCase(Locale.US))
                    || !hit(text, it.title, it.artist, name))
                {
                    continue;
                }
                MusicLibrary.Song s = new MusicLibrary.Song();
                // Negative ids can never collide with a media-store one.
                s.id = -1L - (it.path.hashCode() & 0x7fffffff);
                s.uri = Uri.fromFile(file);
                s.title = it.title != null && !it.title.isEmpty() ? it.title : name;
                s.artist = it.artist == null ? "" : it.artist;
                s.album = "";
                s.genre = "";
                s.folder = "Downloaded";
                s.file = name;
                s.dir = "Music/SyncWave/Library";
                // Seconds, like the library's added time: the download's creation time in ms
                // divided by 1000, or the file's modification time when none was recorded.
                s.added = it.createdAt > 0 ? it.createdAt / 1000 : file.lastModified() / 1000;
                found.add(s);
            }
            List<Row> built = new ArrayList<>();
            for (MusicLibrary.Song s : MusicLibrary.sorted(act, found, sort))
            {
                built.add(songRow(s, sort));
            }
            handler.post(() -> onAllRowsReady(seq, text, hits, built));
        }, "sw-picker-all").start();
    }

    private void onAllRowsReady(int seq, String text, int hits, List<Row> built)
    {
        // A newer render has started since this build began, so its rows would be out of date.
        if (seq != phoneSeq)
        {
            return;
        }
        // The Phone chip only shows a count while there is a query, so an empty query leaves
        // phoneHits alone.
        if (!text.isEmpty())
        {
            phoneHits = hits;
        }
        show(built);
        paintChips();
    }

    private void renderPhone()
    {
        int seq = ++phoneSeq;
        String text = query;
        String at = dir;
        List<MusicLibrary.Song> source = allPhone;
        int sort = MusicLibrary.sort(act);
        new Thread(() ->
        {
            List<Row> built = new ArrayList<>();
            int total = source.size();
            // With no query the phone page browses folders; the "\0all" folder and any typed query
            // list songs flat instead.
            if (text.isEmpty() && !"\0all".equals(at))
            {
                folderRows(source, at, sort, built);
            }
            else
            {
                // A typed search flattens the library.
                List<MusicLibrary.Song> found =
                    MusicLibrary.sorted(act, searchPhone(source, text), sort);
                total = found.size();
                for (MusicLibrary.Song s : found)
                {
                    built.add(songRow(s, sort));
                }
            }
            // A final copy of total for the lambda; in folder mode it is the whole library size.
            int shown = total;
            handler.post(() -> onPhoneReady(seq, shown, built));
        }, "sw-picker-list").start();
    }

    private void onPhoneReady(int seq, int total, List<Row> built)
    {
        if (seq != phoneSeq)
        {
            return;
        }
        phoneHits = total;
        show(built);
        // An empty phone page with a query may move to the first platform that already has
        // results.
        moveToResults();
        paintChips();
    }

    private void moveToResults()
    {
        // Only the phone and combined pages move, and only when they came back empty for a
        // non-empty query.
        if ((filter != FILTER_PHONE && filter != FILTER_ALL) || !rows.isEmpty()
            || query.isEmpty())
        {
            return;
        }
        // Nothing local matches: move to the first platform with results.
        for (int i = 0; i < PLATFORMS.length; i++)
        {
            List<JSONObject> list = web.get(PLATFORMS[i][0]);
            if (list != null && !list.isEmpty())
            {
                // Filter i + 1 is platform i; the loop order makes YouTube the first choice.
                filter = i + 1;
                filterMoved = true;
                render();
                return;
            }
        }
    }

    private void render()
    {
        if (filter == FILTER_ALL)
        {
            renderAll();
            return;
        }
        if (filter == FILTER_PHONE)
        {
            renderPhone();
            return;
        }
        // Any results about to arrive were asked about something else.
        phoneSeq++;
        List<Row> built = new ArrayList<>();
        if (filter == FILTER_RECENT)
        {
            recentRows(built);
        }
        else if (filter == FILTER_QUEUE)
        {
            queueRows(built);
        }
        else if (filter == FILTER_REQUESTS)
        {
            requestRows(built);
        }
        else
        {
            // Any filter not handled above is a platform page; a platform that has not answered
            // yet shows no rows.
            List<JSONObject> found = web.get(PLATFORMS[filter - 1][0]);
            if (found != null)
            {
                for (JSONObject r : found)
                {
                    built.add(webRow(r));
                }
            }
        }
        show(built);
    }

    /** The current directory's subfolders first, then its songs. */
    private void folderRows(List<MusicLibrary.Song> source, String where
        , int sort, List<Row> into)
    {
        // With where "Music", a song in "Music" is listed here, one in "Music/House/Deep" counts
        // toward subfolder "House", and one in "Musicals" fails the "Music/" prefix.
        String prefix = where.isEmpty() ? "" : where + "/";
        // Case-insensitive keys merge "house" and "House" into one folder and keep subfolders in
        // alphabetical order; each count includes songs in all deeper folders.
        Map<String, Integer> subs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        List<MusicLibrary.Song> here = new ArrayList<>();
        for (MusicLibrary.Song s : source)
        {
            if (s.dir.equalsIgnoreCase(where))
            {
                here.add(s);
                continue;
            }
            if (!s.dir.regionMatches(true, 0, prefix, 0, prefix.length()))
            {
                continue;
            }
            int slash = s.dir.indexOf('/', prefix.length());
            String sub = slash < 0 ? s.dir.substring(prefix.length())
                : s.dir.substring(prefix.length(), slash);
            Integer count = subs.get(sub);
            subs.put(sub, count == null ? 1 : count + 1);
        }
        // The root starts with a flat "All songs" entry, opened through the "\0all" marker,
        // whenever the library is not empty.
        if (where.isEmpty() && !source.isEmpty())
        {
            into.add(folderRow("All songs", source.size(), "\0all"));
        }
        for (Map.Entry<String, Integer> sub : subs.entrySet())
        {
            // A subfolder's path is the prefix plus its name as first seen, and openFolder() makes
            // that path the new dir.
            into.add(folderRow(sub.getKey(), sub.getValue(), prefix + sub.getKey()));
        }
        for (MusicLibrary.Song s : MusicLibrary.sorted(act, here, sort))
        {
            into.add(songRow(s, sort));
        }
    }

    private Row folderRow(String name, int songs, String target)
    {
        Row row = new Row();
        // Row keys are prefixed by kind (d folder, s song, w web, r request, q queue, h recent),
        // so the art cache and view tags never mix two kinds of row.
        row.key = "d" + target;
        row.folder = true;
        row.title = name;
        row.sub = songs + (songs == 1 ? " song" : " songs");
        row.label = MusicLibrary.initial(name);
        row.go = () -> openFolder(target);
        return row;
    }

    /** A phone or downloaded song. */
    private Row songRow(MusicLibrary.Song s, int sort)
    {
        Row row = new Row();
        row.key = "s" + s.id;
        row.song = s;
        row.title = s.title;
        double bpm = BpmSync.bpm(act, s);
        double drop = BpmSync.drop(act, s);
        row.bpm = bpm;
        // 2 analysed, 1 waiting for analysis, 0 neither.
        row.scan = BpmSync.analysed(act, s) ? 2 : BpmSync.pending(s) ? 1 : 0;
        row.songKey = BpmSync.key(act, s);
        // match is computed when the row is built, so it reflects the decks at render time.
        row.match = row.songKey >= 0 && mixesWithLive(row.songKey);
        row.sub = sub(s.artist, drop > 0 ? "drop " + Track.fmt(drop) : "", s.duration);
        // The scroller label depends on the sort, so a sort change needs a re-render for the
        // labels to follow.
        row.label = MusicLibrary.scrollLabel(act, s, sort);
        // Tapping a song row uploads it to the room and queues it next.
        row.go = () -> upload(s);
        return row;
    }

    private Row webRow(JSONObject r)
    {
        String link = r.optString("url", "");
        boolean archiveItem = "archive-item".equals(r.optString("kind"));
        Row row = new Row();
        row.key = "w" + link;
        row.title = r.optString("title", "Untitled");
        // A JSON null or missing image leaves the row without one, so bindArt() shows a
        // placeholder.
        row.image = r.isNull("image") ? null : r.optString("image", null);
        String artist = r.isNull("artist") ? "" : r.optString("artist", "");
        double duration = r.isNull("duration") ? 0 : r.optDouble("duration", 0);
        row.sub = sub(artist, archiveItem ? "Folder" : "", duration);
        row.label = MusicLibrary.initial(row.title);
        // Archive.org items are folders of files: without an image they get the folder icon, and
        // tapping opens them instead of adding them.
        row.folder = archiveItem && row.image == null;
        row.go = archiveItem ? () -> openArchive(r) : () -> addResult(r);
        if ("YouTube".equals(r.optString("platform")))
        {
            // Only YouTube results can be saved to DJ Loads, which makes the row's download button
            // visible.
            row.download = () -> saveYoutube(row.title, artist, link);
        }
        return row;
    }

    private void requestRows(List<Row> into)
    {
        for (JSONObject s : pendingRequests())
        {
            Track track = Track.of(s.optJSONObject("track"));
            if (track != null && matches(track.title, track.artist))
            {
                // Each request row shows who asked and the source; tapping approves it into the
                // queue.
                into.add(trackRow("r" + s.optInt("id"), track,
                    "from " + s.optString("by", "a listener") + " · " + track.sourceLabel()
                        , () -> approve(s, track)));
            }
        }
    }

    /** Requests from the room still waiting for approval. */
    private List<JSONObject> pendingRequests()
    {
        List<JSONObject> out = new ArrayList<>();
        JSONArray all = room.suggestions();
        for (int i = 0; i < all.length(); i++)
        {
            // Only suggestions whose status is "pending" are returned; other statuses are left
            // out.
            if ("pending".equals(all.optJSONObject(i).optString("status")))
            {
                out.add(all.optJSONObject(i));
            }
        }
        return out;
    }

    /**
     * Recently played songs, newest first: a phone song when it is still on
     * the phone, otherwise the link it was played from.
     */
    private void recentRows(List<Row> into)
    {
        Set<String> seen = new HashSet<>();
        // Sessions are visited in the order DjSessions.all() gives them, and each session's songs
        // from last to first.
        for (DjSessions.Session session : DjSessions.all(act))
        {
            // The size check stops every session's loop once 100 rows exist, so the page holds at
            // most 100 songs.
            for (int i = session.songs.size() - 1; i >= 0 && into.size() < 100; i--)
            {
                DjSessions.Song s = session.songs.get(i);
                // A song is identified by its local file, else its link, else its title; seen
                // drops repeats across sessions, and a song with none of the three is skipped.
                String ident = !s.local.isEmpty() ? s.local
                    : !s.link.isEmpty() ? s.link : s.title;
                if (ident.isEmpty() || !seen.add(ident) || !matches(s.title, s.artist))
                {
                    continue;
                }
                MusicLibrary.Song local = null;
                // A local file still present in allPhone becomes a normal song row, so it uploads
                // from the phone like a library pick.
                if (!s.local.isEmpty())
                {
                    for (MusicLibrary.Song hit : allPhone)
                    {
                        if (hit.uri != null && s.local.equals(hit.uri.toString()))
                        {
                            local = hit;
                            break;
                        }
                    }
                }
                if (local != null)
                {
                    into.add(songRow(local, 0));
                    continue;
                }
                // A non-YouTube song with a direct http audio address is replayed from that;
                // otherwise its original link is used.
                String url = !s.youtube() && !s.audio.isEmpty()
                    && s.audio.startsWith("http") ? s.audio : s.link;
                if (url == null || url.isEmpty())
                {
                    continue;
                }
                Row row = new Row();
                row.key = "h" + ident;
                row.title = s.title.isEmpty() ? url : s.title;
                row.sub = sub(s.artist, s.youtube() ? "YouTube" : "Link", 0);
                row.label = MusicLibrary.initial(row.title);
                String ytId = LocalHub.youtubeId(url);
                // YouTube links get a thumbnail built from the video id, loaded through the same
                // art path as web results.
                if (ytId != null)
                {
                    row.image = "https://i.ytimg.com/vi/" + ytId + "/mqdefault.jpg";
                }
                // The tap builds a result with the link and title (plus kind for YouTube) and
                // sends it through addResult() like a search result.
                row.go = () ->
                {
                    try
                    {
                        JSONObject body = new JSONObject().put("url", url).put("title", row.title);
                        if (ytId != null)
                        {
                            body.put("kind", "youtube");
                        }
                        addResult(body);
                    }
                    catch (Exception ignored) { }
                };
                into.add(row);
            }
        }
    }

    private void queueRows(List<Row> into)
    {
        JSONArray items = room.queue();
        JSONObject playback = room.playback();
        // The entry now playing, from the room's playback itemId; −1 when there is no playback.
        int liveItem = playback == null ? -1 : playback.optInt("itemId", -1);
        // Oldest first, as the queue plays.
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject item = items.optJSONObject(i);
            Track track = Track.of(item.optJSONObject("track"));
            if (track != null && matches(track.title, track.artist))
            {
                int entryId = item.optInt("id");
                // Picking a queue row needs no server call: it reports the existing entry id
                // straight to the callback.
                into.add(trackRow("q" + entryId, track,
                    sub(track.artist, track.sourceLabel(), track.duration)
                        + (entryId == liveItem ? " · playing" : ""), () -> done(entryId, null)));
            }
        }
    }

    private Row trackRow(String key, Track track, String sub, Runnable go)
    {
        Row row = new Row();
        row.key = key;
        row.track = track;
        row.title = track.title;
        // A track without a thumbnail gets a drawn cover from bindArt() instead of a download.
        row.image = track.thumb();
        row.sub = sub;
        row.label = MusicLibrary.initial(track.title);
        row.go = go;
        return row;
    }

    // ── Chips, paging, status ───────────────────────────────────────────────

    private void paintChips()
    {
        // The chip row is rebuilt from scratch each time, since counts and the selected chip
        // change with every search and reply.
        chips.removeAllViews();
        // The recent button sits outside the chip row but is highlighted here, whenever the recent
        // page is showing.
        if (recentBtn != null)
        {
            recentBtn.setBackground(filter == FILTER_RECENT
                ? ui.round(ui.accentSoft, 12, ui.accent)
                : ui.round(ui.surface, 12, 0));
        }
        addChip("All songs", FILTER_ALL);
        addChip("Phone" + (query.isEmpty() ? "" : "  " + phoneHits), FILTER_PHONE);
        for (int i = 0; i < PLATFORMS.length; i++)
        {
            List<JSONObject> found = web.get(PLATFORMS[i][0]);
            // A platform shows a count once it has answered, even when that count is 0; before
            // that only its name is shown.
            addChip(PLATFORMS[i][0] + (found == null ? "" : "  " + found.size()), i + 1);
        }
        addChip("Queue  " + room.queue().length(), FILTER_QUEUE);
        // A local count of pending requests, separate from the waiting field that tracks platform
        // replies.
        int waiting = pendingRequests().size();
        addChip("Requests" + (waiting > 0 ? "  " + waiting : ""), FILTER_REQUESTS);
    }

    private void addChip(String text, int value)
    {
        // A chip is selected when its value equals filter; tapping it runs setFilter(), which
        // clears filterMoved.
        chips.addView(ui.chip(text, filter == value, v -> setFilter(value)),
            ui.margins(Ui.wrap(), 0, 0, 6, 0));
    }

    private TextView quiet(String text, View.OnClickListener onClick)
    {
        TextView view = ui.text(text, 12, ui.text, false);
        view.setGravity(Gravity.CENTER);
        view.setPadding(ui.px(10), ui.px(6), ui.px(10), ui.px(6));
        view.setBackground(ui.ripple(ui.round(0, 999, 0), true));
        view.setOnClickListener(onClick);
        return view;
    }

    private void paintBar()
    {
        // Sorting only applies to the phone and combined pages, so the sort button is hidden
        // elsewhere.
        sortBtn.setVisibility(filter == FILTER_PHONE || filter == FILTER_ALL
            ? View.VISIBLE : View.GONE);
        sortBtn.setText(MusicLibrary.SORTS[MusicLibrary.sort(act)] + " ▾");
        viewBtn.setText(MusicLibrary.grid(act) ? "☰ List" : "▦ Grid");
        // The spinner shows while platform replies are outstanding for a query, or whenever a pick
        // is under way.
        loading.setVisibility(waiting > 0 && !query.isEmpty() || busy
            ? View.VISIBLE : View.GONE);
        // While busy, the status line keeps the message working() put there.
        if (busy)
        {
            return;
        }
        int shown = rows.size();
        if (filter == FILTER_ALL)
        {
            if (!query.isEmpty())
            {
                status.setText(shown == 0 ? "Nothing saved matches"
                    : shown + (shown == 1 ? " song" : " songs"));
            }
            else
            {
                status.setText(shown == 0 ? "No songs on this phone or in DJ Loads"
                    : "Phone and DJ Loads");
            }
            return;
        }
        if (filter == FILTER_PHONE)
        {
            if (!MusicLibrary.granted(act))
            {
                status.setText("Tap here to allow music access");
            }
            else if (!query.isEmpty())
            {
                status.setText(shown == 0 ? "Nothing on this phone matches"
                    : shown + (shown == 1 ? " song" : " songs"));
            }
            else if (dir.isEmpty())
            {
                status.setText("Phone storage");
            }
            else
            {
                // In a folder the status line becomes a breadcrumb: "Music/House" shows as "‹
                // Music  ›  House", and tapping it goes up.
                status.setText("‹  " + ("\0all".equals(dir) ? "All songs"
                    : dir.replace("/", "  ›  ")));
            }
            return;
        }
        if (filter == FILTER_RECENT)
        {
            status.setText(shown == 0 ? "Nothing played yet" : "Played lately");
            return;
        }
        if (filter == FILTER_QUEUE)
        {
            status.setText(shown == 0 ? "The queue is empty" : "In the queue");
            return;
        }
        if (filter == FILTER_REQUESTS)
        {
            status.setText(shown == 0 ? "No requests waiting" : "Requests from the room");
            return;
        }
        String platform = PLATFORMS[filter - 1][0];
        // Queries shorter than two characters never reach the platforms, so the page only prompts
        // for typing.
        if (query.length() < 2)
        {
            status.setText("Type above to search " + platform);
        }
        else if (!web.containsKey(platform))
        {
            status.setText("Searching " + platform + "…");
        }
        else
        {
            status.setText(shown == 0 ? "No results on " + platform
                : shown + " on " + platform);
        }
    }

    private void openFolder(String target)
    {
        dir = target;
        render();
        // A new folder always opens scrolled to the top.
        list.scrollToPosition(0);
    }

    private void goUp()
    {
        int slash = dir.lastIndexOf('/');
        // "Music/House/Deep" goes up to "Music/House", "Music" to the root, and the "\0all" view
        // back to the root.
        dir = "\0all".equals(dir) || slash < 0 ? "" : dir.substring(0, slash);
        render();
    }

    /**
     * Binds rows to holders; the holder's click handlers read holder.row when tapped, so a
     * recycled view always acts on the row it shows now.
     */
    public final class Adapter extends RecyclerView.Adapter<Holder>
    {
        static void onHolderClick(Adapter adapter, Holder holder, View v)
        {
            // Both static helpers just forward to the holder's tap, which applies the busy check.
            holder.tap();
        }

        static void onRowClick(Holder holder, View v)
        {
            holder.tap();
        }

        @Override
        public int getItemCount()
        {
            return rows.size();
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int type)
        {
            // View type 1 builds a grid tile and 0 a list row; getItemViewType() returns the same
            // type for every row.
            boolean grid = type == 1;
            // In the grid the art is square: its height follows its width.
            ImageView artView = grid ? new ImageView(act){
            @Override
            public void onMeasure(int widthSpec, int heightSpec) {
                super.onMeasure(widthSpec, widthSpec);
            }} : new ImageView(act);
            artView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Clipping to the outline rounds the art to its rounded background.
            artView.setClipToOutline(true);
            TextView title = ui.ellipsize(ui.text("", grid ? 12 : 14, ui.text, true), 1);
            TextView sub = ui.ellipsize(ui.muted("", 11.5f), 1);
            // The save button's click handler is set once the holder exists, below.
            ImageButton save = ui.icon(R.drawable.ic_download, "Download to DJ Loads",
                ui.text, 36, null);
            LinearLayout row;
            if (grid)
            {
                // A music-player grid: the square art owns the tile, with its
                // action laid over the corner instead of planted beside a title.
                row = ui.col();
                row.setPadding(ui.px(5), ui.px(5), ui.px(5), ui.px(6));
                FrameLayout artFrame = new FrameLayout(act);
                artFrame.addView(artView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT
                    , ViewGroup.LayoutParams.WRAP_CONTENT));
                artFrame.addView(save, new FrameLayout.LayoutParams(ui.px(36), ui.px(36)
                    , Gravity.END | Gravity.BOTTOM));
                row.addView(artFrame, Ui.fillW());
                row.addView(title, ui.margins(Ui.fillW(), 0, 4, 0, 0));
                row.addView(sub, Ui.fillW());
            }
            else
            {
                row = ui.row();
                row.setGravity(Gravity.CENTER_VERTICAL);
                int small = ui.px(8);
                row.setPadding(small, ui.px(7), ui.px(26), ui.px(7));
                row.addView(artView, ui.margins(Ui.lp(ui.px(44), ui.px(44))
                    , 0, 0, 12, 0));
                LinearLayout text = ui.col();
                text.addView(title, Ui.fillW());
                text.addView(sub, Ui.fillW());
                row.addView(text, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                row.addView(save, ui.margins(Ui.lp(ui.px(36), ui.px(36)), 6, 0, 0, 0));
            }
            row.setBackground(ui.ripple(ui.round(ui.surface, 12, 0), true));
            RecyclerView.LayoutParams lp =
                    new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            int gap = ui.px(grid ? 2 : 0);
            lp.setMargins(gap, ui.px(2), gap, ui.px(2));
            row.setLayoutParams(lp);
            // BPM + key as one badge.
            TextView badge = ui.text("", 10, 0xFFFFFFFF, true);
            badge.setPadding(ui.px(7), ui.px(2), ui.px(7), ui.px(2));
            badge.setBackground(ui.round(0xCC0B0E14, 999, 0x66FFFFFF));
            // The analysis state, as a dot.
            View dot = new View(act);
            // In the grid both sit on the corners of the art frame.
            if (grid)
            {
                // In the grid the art sits in its own frame, so the badge and dot are laid over
                // its bottom-start and top-end corners.
                FrameLayout artHost = artView.getParent() instanceof FrameLayout
                    ? (FrameLayout)artView.getParent() : null;
                if (artHost != null)
                {
                    artHost.addView(badge, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT
                        , ViewGroup.LayoutParams.WRAP_CONTENT
                        , Gravity.START | Gravity.BOTTOM));
                    FrameLayout.LayoutParams dd = new FrameLayout.LayoutParams(ui.px(9), ui.px(9)
                        , Gravity.END | Gravity.TOP);
                    dd.setMargins(0, ui.px(4), ui.px(4), 0);
                    artHost.addView(dot, dd);
                }
            }
            else
            {
                // In the list the badge and dot go just before the save button: art, text, badge,
                // dot, save.
                int at = row.indexOfChild(save);
                row.addView(badge, at, ui.margins(Ui.wrap(), 6, 0, 0, 0));
                row.addView(dot, at + 1, ui.margins(Ui.lp(ui.px(9), ui.px(9))
                    , 8, 0, 2, 0));
            }
            Holder holder = new Holder(row, artView, title, sub, save);
            holder.badge = badge;
            holder.dot = dot;
            row.setOnClickListener(v -> onRowTap(holder));
            save.setOnClickListener(v -> onDownloadTap(holder));
            return holder;
        }

        @Override
        public int getItemViewType(int pos)
        {
            // The layout preference decides the type for all rows, so setGrid() rebinds the whole
            // list after changing it.
            return MusicLibrary.grid(act) ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(Holder holder, int pos)
        {
            Row row = rows.get(pos);
            holder.row = row;
            holder.title.setText(row.title);
            holder.sub.setText(row.sub);
            // Only rows with a download action show the save button.
            holder.save.setVisibility(row.download == null ? View.GONE : View.VISIBLE);
            bindArt(holder.art, row);
            String cam = KeyFinder.camelot(row.songKey);
            boolean any = row.bpm > 0 || !cam.isEmpty();
            holder.badge.setVisibility(any ? View.VISIBLE : View.GONE);
            if (any)
            {
                // A 124.4 BPM song in 8A reads "124 · 8A"; with no BPM the badge shows only the
                // key, and with neither it is hidden.
                holder.badge.setText((row.bpm > 0
                        ? String.format(Locale.US, "%.0f", row.bpm) : "")
                        + (cam.isEmpty() ? "" : (row.bpm > 0 ? " · " : "") + cam));
            }
            // Highlighted when the key mixes with a live deck.
            holder.badge.setBackground(ui.round(row.match ? 0xE01B7F4F : 0xCC0B0E14, 999
                , row.match ? 0xFF2BE38B : 0x66FFFFFF));
            // Rows that are not songs keep scan at −1 and show no dot.
            holder.dot.setVisibility(row.scan >= 0 ? View.VISIBLE : View.GONE);
            if (row.scan >= 0)
            {
                holder.dot.setBackground(scanDot(row.scan));
            }
        }
    }

    /** The analysis state as a dot: analysed, waiting, or not looked at yet. */
    private GradientDrawable scanDot(int rank)
    {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(rank == 2 ? 0xFF2BE38B : rank == 1 ? 0xFFF5B81B : 0x55FFFFFF);
        return d;
    }

    /** Runs a row's action, unless a pick is already under way. */
    private void onRowTap(Holder holder)
    {
        // busy blocks a second pick while one is waiting on the room; a holder not yet bound has
        // no row.
        if (busy || holder.row == null)
        {
            return;
        }
        holder.row.go.run();
    }

    /** Runs a row's download action, when it has one. */
    private void onDownloadTap(Holder holder)
    {
        if (holder.row == null || holder.row.download == null)
        {
            return;
        }
        holder.row.download.run();
    }

    private void bindArt(ImageView imageView, Row row)
    {
        // The view is tagged with the row key so a late load can tell whether the view still shows
        // this row.
        imageView.setTag(row.key);
        Bitmap cached = arts.get(row.key);
        if (cached != null)
        {
            showArt(imageView, cached);
            return;
        }
        // A track can draw its own cover before any image download happens.
        if (row.track != null && row.image == null)
        {
            // A drawn cover is not cached, so it is drawn again on each bind.
            showArt(imageView, CoverArt.render(row.track, 96));
            return;
        }
        placeholder(imageView, row.folder);
        // Only phone songs and rows with an image address fetch art; folders and bare tracks keep
        // their placeholder or drawn cover.
        if (row.song != null || row.image != null)
        {
            artPool.execute(() -> loadArtAsync(row, imageView));
        }
    }

    private void loadArtAsync(Row row, ImageView imageView)
    {
        // Skips the work when the view was rebound to another row before this task ran.
        if (!row.key.equals(imageView.getTag()))
        {
            return;
        }
        Bitmap art = row.song != null ? MusicLibrary.loadArt(act, row.song, 160)
            : CoverArt.loadThumb(row.image);
        if (art != null)
        {
            // Cached under the row key even when the view has moved on, so the next bind of this
            // row finds it.
            arts.put(row.key, art);
            handler.post(() -> applyArt(row, imageView, art));
        }
    }

    private void applyArt(Row row, ImageView imageView, Bitmap art)
    {
        // Checked again on the main thread, since the view may have been rebound while the image
        // loaded.
        if (row.key.equals(imageView.getTag()))
        {
            showArt(imageView, art);
        }
    }

    private void showArt(ImageView imageView, Bitmap bitmap)
    {
        // Undoes the placeholder's tint and padding, which a recycled view may still carry.
        imageView.clearColorFilter();
        imageView.setPadding(0, 0, 0, 0);
        imageView.setBackground(ui.round(ui.surface3, 10, 0));
        imageView.setImageBitmap(bitmap);
    }

    private void placeholder(ImageView imageView, boolean folder)
    {
        if (folder)
        {
            imageView.setImageResource(R.drawable.ic_folder);
            imageView.setColorFilter(ui.accent);
            int p = ui.px(10);
            imageView.setPadding(p, p, p, p);
            imageView.setBackground(ui.round(ui.accentSoft, 10, 0));
        }
        else
        {
            imageView.clearColorFilter();
            imageView.setImageResource(R.mipmap.ic_launcher);
            // The launcher icon is inset by a quarter of the view's width, at least 8 px scaled: a
            // 176-px-wide grid tile gets 44 on each side.
            int pad = Math.max(ui.px(8), imageView.getWidth() / 4);
            imageView.setPadding(pad, pad, pad, pad);
            imageView.setBackground(ui.round(ui.surface3, 10, 0));
        }
    }

    public final class Holder extends RecyclerView.ViewHolder
    {
        /**
         * Set on each bind, so a tap runs the row shown now.
         */
        Row row;
        TextView badge;
        View dot;
        final ImageView art;
        final TextView title;
        final TextView sub;
        final ImageButton save;

        /** Runs the row's action, as a tap on it does. */
        void tap()
        {
            onRowTap(this);
        }

        public Holder(View itemView, ImageView art, TextView title, TextView sub,
               ImageButton save)
        {
            super(itemView);
            this.art = art;
            this.title = title;
            this.sub = sub;
            this.save = save;
        }
    }

    public static final class Row
    {
        String key;
        String title;
        String sub;
        String image;
        String label;
        boolean folder;
        // The phone's BPM/key readings, when the library has read the song — and
        // whether the wheel says it mixes with what's playing live.
        double bpm;
        /**
         * Stays −1 for rows that are not songs, which hides the dot.
         */
        int scan = -1;       // 0 none, 1 pending, 2 analysed
        /**
         * −1 when the key is unknown; the badge and key match then ignore it.
         */
        int songKey = -1;
        boolean match;
        // The song or track behind the row, if any.
        MusicLibrary.Song song;
        Track track;
        Runnable go;
        // Saves the row to DJ Loads; only YouTube results have it.
        Runnable download;
    }

    /** The row's second line: artist, duration and source. */
    private static String sub(String artist, String source, double seconds)
    {
        StringBuilder s = new StringBuilder();
        if (artist != null && !artist.isEmpty())
        {
            s.append(artist);
        }
        // Artist, duration and source are joined with " · ", skipping empty parts: an artist, 215
        // s and "YouTube" give "Artist · " + Track.fmt(215) + " · YouTube", and none of them gives
        // an empty line.
        if (seconds > 0)
        {
            s.append(s.length() > 0 ? " · " : "").append(Track.fmt(seconds));
        }
        if (source != null && !source.isEmpty())
        {
            s.append(s.length() > 0 ? " · " : "").append(source);
        }
        return s.toString();
    }

    private void addResult(JSONObject r)
    {
        // working() sets busy first, so taps made while the request is out do nothing.
        working("Adding “" + r.optString("title") + "”…");
        try
        {
            JSONObject body = new JSONObject();
            // Only these fields are copied, and JSON nulls are skipped, so local fields such as
            // "platform" never reach the room.
            for (String field : new String[]{"kind", "source", "title", "artist",
                    "url", "duration", "image"})
            {
                if (r.has(field) && !r.isNull(field))
                {
                    body.put(field, r.get(field));
                }
            }
            // Every add asks for the track to play next.
            body.put("mode", "next");
            post(body);
        }
        catch (Exception e)
        {
            failed("Couldn't add it");
        }
    }

    /** Queues the track next in the room. */
    private void post(JSONObject body)
    {
        // A reply goes to onPostReply(), a failure to onPostFailed(); either clears busy.
        room.call("POST", room.path("/tracks"), body, this::onPostReply, this::onPostFailed);
    }

    /** Approves a request, queueing it next. */
    private void approve(JSONObject request, Track track)
    {
        working("Adding the request…");
        try
        {
            // A positive "queued" id in the reply finishes the pick; otherwise onApproveReply()
            // looks the track up in the queue later.
            room.call("POST", room.path("/suggestions/" + request.optInt("id") + "/approve"),
                new JSONObject().put("mode", "next"), response -> onApproveReply(track, response),
                this::onApproveFailed);
        }
        catch (Exception e)
        {
            failed("Couldn't add the request");
        }
    }

    /** Offers to load or download a recognized link. */
    private void offer(String link, boolean copied)
    {
        String youtubeId = LocalHub.youtubeId(link);
        // The card says "Copied" for a clipboard link and "Link" for a typed one; YouTube links
        // show as "YouTube link" rather than the address.
        clipText(copied ? "Copied" : "Link", youtubeId != null ? "YouTube link" : link);
        // Download is offered for YouTube links and direct audio files, the two kinds the download
        // paths accept.
        boolean audioFile = youtubeId != null || AUDIO_FILE.matcher(link).find();
        clipCard.addView(ui.small("Load", 0, v ->
            {
                hideClip();
                // Load hides the card and sends the link to the room.
                addLink(link);
            }),
            ui.margins(Ui.wrap(), 6, 0, 0, 0));
        if (audioFile)
        {
            clipCard.addView(ui.small("Download", 1, v ->
                {
                    hideClip();
                    if (youtubeId != null)
                    {
                        saveYoutube(null, "", link);
                    }
                    else
                    {
                        // A link already downloaded comes back with status "done", so the toast
                        // says it is already there.
                        AudioDownloads.Item item = AudioDownloads.enqueueUrl(act, null, link, null);
                        App.toast(act, item != null && "done".equals(item.status)
                            ? "Already in DJ Loads" : "Downloading · it will be in DJ Loads");
                    }
                }),
                ui.margins(Ui.wrap(), 4, 0, 0, 0));
        }
        clipCard.addView(ui.icon(R.drawable.ic_x, "Not now", ui.muted, 34, v -> hideClip()));
    }

    /** Shows the offer card with its one line of text. */
    private TextView clipText(String heading, String body)
    {
        // Clearing first means the card only ever holds one offer.
        hideClip();
        clipCard.setVisibility(View.VISIBLE);
        TextView textView = ui.ellipsize(ui.text(heading + ": " + body, 12.5f, ui.text
            , false), 1);
        clipCard.addView(textView, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        return textView;
    }

    private void hideClip()
    {
        clipCard.removeAllViews();
        clipCard.setVisibility(View.GONE);
    }

    /** Opens a typed link in the browser panel, or offers it when there is none. */
    private void openTypedUrl(String link)
    {
        hideKeyboard();
        if (browse == null)
        {
            // No browser panel here: still a link to act on.
            offer(link, false);
            return;
        }
        search.setText("");
        browse.open(link);
    }

    /** The clipboard only ever reaches the search box, never a remote call. */
    private void offerName(String textValue)
    {
        clipText("Copied", textValue);
        clipCard.addView(ui.small("Search", 0, v ->
            {
                hideClip();
                // Putting the text in the box runs typed(), which starts the search.
                search.setText(textValue);
            }), ui.margins(Ui.wrap(), 6, 0, 0, 0));
        clipCard.addView(ui.icon(R.drawable.ic_x, "Not now", ui.muted, 34,
            v -> hideClip()));
    }

    /** Whether a typed entry looks like a web address. */
    private static boolean webAddress(String value)
    {
        if (value == null || !LINK.matcher(value).matches())
        {
            return false;
        }
        String full = value.matches("(?i)^https?:.*") ? value : "https://" + value;
        return LocalHub.youtubeId(full) != null
            || full.matches("(?i)^https?://[^\\s/]+\\.[a-z]{2,}(?:[/?#].*)?$");
    }

    /** Sends a link to the room's queue. */
    private void addLink(String url)
    {
        working("Checking the link…");
        try
        {
            JSONObject body = new JSONObject().put("url", url).put("mode", "next");
            if (LocalHub.youtubeId(url) != null)
            {
                body.put("kind", "youtube");
            }
            // YouTube Music links are marked with source "ytmusic".
            if (url.toLowerCase(Locale.US).contains("music.youtube"))
            {
                body.put("source", "ytmusic");
            }
            // Clearing the box resets the search and page before the post goes out.
            search.setText("");
            post(body);
        }
        catch (Exception e)
        {
            failed("Couldn't add the link");
        }
    }

    /** Downloads a YouTube song to DJ Loads. */
    private void saveYoutube(String title, String artist, String url)
    {
        AudioDownloads.Item item =
                AudioDownloads.enqueueYoutube(act, title, artist, url, this::onYoutubeSaved);
        // A download already done gives no toast here; onYoutubeSaved() reports how a new one
        // ends.
        if (item == null || !"done".equals(item.status))
        {
            App.toast(act, "Downloading · it will be in DJ Loads");
        }
    }

    private void onYoutubeSaved(AudioDownloads.Item it)
    {
        if ("done".equals(it.status))
        {
            App.toast(act, "“" + it.title + "” is in DJ Loads");
        }
        else
        {
            App.toast(act, "Download failed: " + (it.error == null ? "error" : it.error));
        }
    }

    private void onArchiveFetched(JSONObject item, List<JSONObject> files)
    {
        // Clears busy set by openArchive(), whether or not any files came back.
        busy = false;
        List<JSONObject> list = web.get("Archive.org");
        int index = list == null ? -1 : list.indexOf(item);
        if (index >= 0 && !files.isEmpty())
        {
            // The item is replaced in place by its files, so they appear where the item was; an
            // empty listing leaves the item in the list.
            list.remove(index);
            list.addAll(index, files);
        }
        render();
    }

    /** Reports a finished pick. */
    private void done(int entryId, String localFile)
    {
        // Clears busy before the callback so the picker accepts taps again, then refreshes counts
        // that the pick may have changed.
        busy = false;
        callback.picked(entryId, localFile);
        paintBar();
        paintChips();
    }

    /** Ends a pick that didn't go through, with a message. */
    private void failed(String message)
    {
        busy = false;
        paintBar();
        App.toast(act, message);
    }

    private void working(String message)
    {
        // Sets busy and shows the spinner and message until done() or failed() runs.
        busy = true;
        status.setText(message);
        loading.setVisibility(View.VISIBLE);
    }

    private void onTypedSubmit()
    {
        // Runs after the 700 ms pause; the current query is checked again before opening it.
        if (!webAddress(query))
        {
            return;
        }
        openTypedUrl(query.matches("(?i)^https?:.*") ? query : "https://" + query);
    }

    private void onPostReply(Object response)
    {
        // kick() is called before the reply is read, whatever it says.
        room.kick();
        // A positive "queued" id completes the pick; any other reply ends the pick with a toast
        // and nothing reaches the callback.
        int queued = response instanceof JSONObject ? ((JSONObject)response).optInt("queued", -1) : -1;
        if (queued > 0)
        {
            done(queued, null);
        }
        else
        {
            failed("Added to the queue");
        }
    }

    private void onPostFailed()
    {
        failed("Couldn't add it");
    }

    private void onApproveReply(Track track, Object response)
    {
        room.kick();
        int approvedId = response instanceof JSONObject ? ((JSONObject)response).optInt("queued", -1) : -1;
        if (approvedId > 0)
        {
            done(approvedId, null);
        }
        else
        {
            // With no id in the reply, the queue is searched for the track 1.5 s later.
            handler.postDelayed(() -> onApproveTrack(track), 1500);
        }
    }

    private void onApproveTrack(Track track)
    {
        // byTrack() takes the newest queue entry holding this track, so an approval is matched to
        // the entry it just made.
        int entryId = byTrack(track.id);
        if (entryId > 0)
        {
            done(entryId, null);
        }
        else
        {
            failed("Added — pick it from Queue");
        }
    }

    private void onApproveFailed()
    {
        failed("Couldn't add the request");
    }

    private void onUploaded(int id, MusicLibrary.Song song)
    {
        room.kick();
        if (id > 0)
        {
            // The song's content URI as text becomes localFile, so the caller knows which file was
            // sent.
            done(id, song.uri.toString());
        }
        else
        {
            failed("Couldn't send “" + song.title + "”");
        }
    }

    private void onFileUploaded(int id, File file, String title)
    {
        room.kick();
        if (id > 0)
        {
            // A file is reported as a file: URI.
            done(id, Uri.fromFile(file).toString());
        }
        else
        {
            failed("Couldn't send “" + title + "”");
        }
    }

    private boolean onSearchAction(TextView v, int a, KeyEvent e)
    {
        String typed = search.getText().toString().trim();
        // Enter on an address opens it at once; otherwise the words are saved as a recent search,
        // and the results typed() already started stay on screen.
        if (LINK.matcher(typed).matches())
        {
            openTypedUrl(typed);
        }
        else
        {
            RecentSearches.remember(act, typed);
            hideKeyboard();
        }
        // Always consumes the editor action.
        return true;
    }

    void clearSearch(View v)
    {
        search.setText("");
    }

    private void toggleRecent(View v)
    {
        // The clock button switches between recent songs and the combined view.
        setFilter(filter == FILTER_RECENT ? FILTER_ALL : FILTER_RECENT);
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
        search.clearFocus();
    }

    private void onHideKeyboard(String value)
    {
        hideKeyboard();
    }

    private void onUpClick(View v)
    {
        if (!MusicLibrary.granted(act))
        {
            // Without permission the status line asks for it instead of navigating.
            ActivityCompat.requestPermissions(act,
                new String[]{MusicLibrary.permission()}, 77);
        }
        else if (filter == FILTER_PHONE && !dir.isEmpty() && query.isEmpty())
        {
            goUp();
        }
    }

    private void toggleGrid(View v)
    {
        setGrid(!MusicLibrary.grid(act));
    }

    private void onLayoutChanged(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob)
    {
        fitColumns();
    }

    /** Replaces an Archive.org item with the files inside it. */
    private void openArchive(JSONObject row)
    {
        working("Opening " + row.optString("title") + "…");
        Api api = room.isLocal()
            ? new Api(Prefs.server(act), Prefs.deviceId(act), Prefs.name(act)) : room.api;
        net.execute(() ->
        {
            List<JSONObject> files = new ArrayList<>();
            try
            {
                JSONObject listing = (JSONObject)api.call("GET", "/archive/"
                    + Api.enc(row.optString("id")), null, null);
                JSONArray found = listing.optJSONArray("files");
                for (int i = 0; found != null && i < found.length(); i++)
                {
                    files.add(found.getJSONObject(i).put("platform", "Archive.org"));
                }
            }
            catch (Exception ignored) { }
            handler.post(() -> onArchiveFetched(row, files));
        });
    }

    /** Uploads a phone song to the room and queues it next. */
    private void upload(MusicLibrary.Song song)
    {
        if (song.uri != null && "file".equals(song.uri.getScheme()))
        {
            uploadFile(new File(song.uri.getPath()), song.title);
            return;
        }
        working("Loading “" + song.title + "”…");
        room.runInBackground(() ->
        {
            int queued = -1;
            try (InputStream in = act.getContentResolver().openInputStream(song.uri))
            {
                JSONObject resp = room.api.upload(room.roomId, in, song.size, song.file,
                    "mode=next");
                queued = resp == null ? -1 : resp.optInt("queued", -1);
            }
            catch (Exception ignored) { }
            int id = queued;
            handler.post(() -> onUploaded(id, song));
        });
    }

    /** Uploads a local file to the room and queues it next. */
    private void uploadFile(File file, String title)
    {
        working("Loading “" + title + "”…");
        room.runInBackground(() ->
        {
            int queued = -1;
            try (InputStream in = new FileInputStream(file))
            {
                JSONObject resp = room.api.upload(room.roomId, in, file.length(),
                    file.getName(), "mode=next");
                queued = resp == null ? -1 : resp.optInt("queued", -1);
            }
            catch (Exception ignored) { }
            int id = queued;
            handler.post(() -> onFileUploaded(id, file, title));
        });
    }

    /** The newest queue entry holding the track, or -1. */
    private int byTrack(int trackId)
    {
        JSONArray entries = room.queue();
        for (int i = entries.length() - 1; i >= 0; i--)
        {
            JSONObject item = entries.optJSONObject(i).optJSONObject("track");
            if (item != null && item.optInt("id") == trackId)
            {
                return entries.optJSONObject(i).optInt("id");
            }
        }
        return -1;
    }

    private void setGrid(boolean value)
    {
        MusicLibrary.setGrid(act, value);
        // Columns change before the full rebind so the new view type is laid out at the right
        // width.
        fitColumns();
        adapter.notifyDataSetChanged();
        paintBar();
    }

    private void fitColumns()
    {
        int wanted;
        if (!MusicLibrary.grid(act))
        {
            wanted = 1;
        }
        else
        {
            // With a 1080-px-wide list and ui.px(104) at 312, 1080 / 312 = 3 columns; narrow lists
            // still get 2.
            wanted = Math.max(2, list.getWidth() / ui.px(104));  // snug cells, not stretched
        }
        // Only a real change of column count touches the layout, and the rebind is posted so it
        // runs after the layout-change callback that called this.
        if (layout.getSpanCount() != wanted)
        {
            layout.setSpanCount(wanted);
            list.post(adapter::notifyDataSetChanged);
        }
    }

    void chooseSort(View anchor)
    {
        PopupMenu menu = new PopupMenu(act, anchor);
        for (int i = 0; i < MusicLibrary.SORTS.length; i++)
        {
            // Each menu item's id is its index into SORTS, which onSortSelected() stores as the
            // sort.
            menu.getMenu().add(0, i, i, MusicLibrary.SORTS[i]);
        }
        menu.setOnMenuItemClickListener(this::onSortSelected);
        menu.show();
    }

    boolean onSortSelected(MenuItem item)
    {
        MusicLibrary.setSort(act, item.getItemId());
        // Re-rendering applies the new order and the scroller labels that depend on it.
        render();
        return true;
    }

    /** Whether the current query matches any of the texts. */
    private boolean matches(String... texts)
    {
        // Used by the queue, request and recent pages, which filter in memory rather than through
        // the library search.
        return hit(query, texts);
    }

    /** Whether every word of the query appears somewhere in the texts. */
    private static boolean hit(String query, String... texts)
    {
        if (query == null || query.isEmpty())
        {
            // An empty query matches everything, so those pages list all their items.
            return true;
        }
        StringBuilder hay = new StringBuilder();
        for (String t : texts)
        {
            // The texts are joined with spaces and lower-cased, so each query word may be found in
            // any of them: "daft punk" matches a song by "Daft Punk", and "one" also matches
            // inside "phone".
            hay.append(t == null ? "" : t).append(' ');
        }
        String haystack = hay.toString().toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).split("\\s+"))
        {
            if (!word.isEmpty() && !haystack.contains(word))
            {
                return false;
            }
        }
        return true;
    }

    private void show(List<Row> built)
    {
        // Replaces the rows and rebinds the whole list, then refreshes the status line, which
        // reads the new row count.
        rows.clear();
        rows.addAll(built);
        adapter.notifyDataSetChanged();
        paintBar();
    }

    private void setFilter(int value)
    {
        filter = value;
        // An explicit choice clears filterMoved, so clearing the box later does not switch the
        // page back.
        filterMoved = false;
        paintChips();
        render();
        list.scrollToPosition(0);
    }

    // ── Relays for the dispatchers ──────────────────────────────────────────
    // Each runs the existing code of its job. The older picker's paging entries (applySongs,
    // applyResults, applyPage, listLoaded) show the rows they carry.

    static void onDownloadDone(SongPicker p, AudioDownloads.Item item)
    {
        // Each relay takes the picker as its first argument and calls one instance method with it.
        p.onYoutubeSaved(item);
    }

    static void onResultOk(SongPicker p, Object response)
    {
        p.onPostReply(response);
    }

    static void onRecentSearchPicked(SongPicker p, String term)
    {
        p.onHideKeyboard(term);
    }

    static void onTrackResult(SongPicker p, Track track, Object response)
    {
        p.onApproveReply(track, response);
    }

    static boolean handleEditorAction(SongPicker p, TextView v, int a, KeyEvent e)
    {
        return p.onSearchAction(v, a, e);
    }

    static void applyRowArt(SongPicker p, Row row, ImageView imageView, Bitmap art)
    {
        p.applyArt(row, imageView, art);
    }

    static void bindRowImage(ImageView imageView, Row row, SongPicker p)
    {
        p.loadArtAsync(row, imageView);
    }

    static void onListLayoutChange(SongPicker p, View v, int l, int t, int r, int b, int ol, int ot, int or, int ob)
    {
        p.onLayoutChanged(v, l, t, r, b, ol, ot, or, ob);
    }

    static void onSongPicked(SongPicker p, MusicLibrary.Song song)
    {
        p.upload(song);
    }

    static void onSongChosen(SongPicker p, MusicLibrary.Song song)
    {
        p.upload(song);
    }

    static void chooseSong(int n, MusicLibrary.Song song, SongPicker p)
    {
        p.upload(song);
    }

    static void onSongPicked(SongPicker p, JSONObject result)
    {
        p.addResult(result);
    }

    static void onSongCancelled(SongPicker p, JSONObject result)
    {
        p.failed("Couldn't add it");
    }

    static void handleFile(SongPicker p, File file, String title)
    {
        p.uploadFile(file, title);
    }

    static void fileChosen(SongPicker p, int n, File file, String title)
    {
        p.uploadFile(file, title);
    }

    static void applyTrackJson(SongPicker p, JSONObject request, Track track)
    {
        p.approve(request, track);
    }

    static void pickTrack(SongPicker p, Track track)
    {
        p.onApproveTrack(track);
    }

    static void applyQuery(SongPicker p, String q)
    {
        // Setting the text runs typed(), so this starts a search like typing.
        p.search.setText(q);
    }

    static void showResults(SongPicker p, List<Row> built)
    {
        p.show(built);
    }

    static void applySongs(SongPicker p, JSONObject reply, ArrayList<Row> built)
    {
        p.show(built);
    }

    static void applyResults(SongPicker p, List<Row> built, String text, int seq, int total)
    {
        p.show(built);
    }

    static void applyPage(SongPicker p, int seq, String text, int total, ArrayList<Row> built)
    {
        p.show(built);
    }

    static void listLoaded(SongPicker p, int seq, String[] names, ArrayList<Row> built)
    {
        p.show(built);
    }

    static void fetchSongs(SongPicker p, Api api, JSONObject body)
    {
        p.searchPlatforms();
    }

    static void updateAt(SongPicker p, int index)
    {
        // Rebinds one row, such as after its art or analysis state changed.
        p.adapter.notifyItemChanged(index);
    }

    /** Runs the row at a position of a row list, as a tap on it does. */
    static void playFrom(SongPicker p, int from, int count, ArrayList<Row> built)
    {
        // Runs a row from the given list with the same busy and range checks a tap gets.
        if (!p.busy && from >= 0 && from < built.size())
        {
            built.get(from).go.run();
        }
    }

    static void onRowTapped(SongPicker p, int position, View v)
    {
        // Runs the row at a list position, skipping out-of-range positions and taps while a pick
        // is under way.
        if (!p.busy && position >= 0 && position < p.rows.size())
        {
            p.rows.get(position).go.run();
        }
    }

    static void pickLibrary(SongPicker p, String title, Row row, String file)
    {
        // Runs the given row's action unless a pick is under way or the row has none.
        if (!p.busy && row != null && row.go != null)
        {
            row.go.run();
        }
    }

    static void pickPad(SongPicker p, String title, Row row, String file)
    {
        pickLibrary(p, title, row, file);
    }

    /** A tapped entry with a title and a link: the link is added to the room. */
    static void onPickerTap(SongPicker p, String title, String link, View v)
    {
        p.addLink(link);
    }

    static void onEntryClick(SongPicker p, String link, View v)
    {
        // Hides the offer card first, as the card's Load button does, then sends the link to the
        // room.
        p.hideClip();
        p.addLink(link);
    }

    static void onEntryActionClick(SongPicker p, String text, View v)
    {
        p.hideClip();
        // Hides the card and searches for the text, as the card's Search button does.
        p.search.setText(text);
    }

    static void reloadSongs(SongPicker p)
    {
        p.loadPhone();
    }

    static void applyFilter(SongPicker p)
    {
        p.render();
    }

    static void updateHeader(SongPicker p)
    {
        p.paintChips();
    }

    static void scrollToPlaying(SongPicker p)
    {
        // Scrolls the list back to its first row.
        p.list.scrollToPosition(0);
    }

    static void showResults(SongPicker p)
    {
        p.searchPlatforms();
    }

    static void updateEmptyState(SongPicker p)
    {
        p.paintBar();
    }

    static void dismissPicker(SongPicker p)
    {
        // Closes the offer card and the keyboard together.
        p.hideClip();
        p.hideKeyboard();
    }

    static void onBackClick(SongPicker p, View v)
    {
        p.onUpClick(v);
    }

    static void onSearchClick(SongPicker p, View v)
    {
        // Focuses the search box.
        p.search.requestFocus();
    }

    static void onSortClick(SongPicker p, View v)
    {
        p.chooseSort(v);
    }

    static void onFilterClick(SongPicker p, View v)
    {
        p.toggleRecent(v);
    }

    static void onSelectAllClick(SongPicker p, View v)
    {
        // Switches to the combined view and clears filterMoved.
        p.setFilter(FILTER_ALL);
    }

    static void onClearClick(SongPicker p, View v)
    {
        p.clearSearch(v);
    }

    static void onDoneClick(SongPicker p, View v)
    {
        p.hideKeyboard();
    }
}
