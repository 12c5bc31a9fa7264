/*
 * Builds and runs the DJ screen's library workspace: a web browser, a list of downloaded tracks,
 * saved sessions, a single session's song list, recorded mix files and an embedded song picker.
 * All pages are stacked in one FrameLayout, and show() makes just one of them visible. Which page
 * that is comes from a private back/forward history of string entries: navigate() appends to it,
 * and goBack and goForward walk it. Each page can be reached from a tab strip or, in compact mode,
 * from a side rail whose keys light to match. Actions leave the pane through the activity, the
 * LoadToDeck callback, AudioDownloads, DjSessions and the room session. Background work such as
 * thumbnails, media scans and uploads hands its results back through a main-thread Handler.
 */
package tech.bellevo.syncwave;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONTokener;

/** The library workspace: an in-app browser, DJ downloads, past sessions,
 * recorded mixes and the song picker, with a side rail for the compact layout. */
final class DjLibraryPane {

    /**
     * Receives a downloaded file to put on a deck; onItemClick passes deck -1 when no deck is
     * chosen, loadSelected passes 0 or 1.
     */
    public interface LoadToDeck { void loadFile(java.io.File f, String title, int deck); }
    /**
     * Start page of the browser tab, loaded once when the browser is built and again by the Home
     * key.
     */
    private static final String HOME = "https://www.google.com/search?q=free+music+download+mp3";
    /**
     * Tab number of the song picker and the starting value of tab, so a fresh pane opens on Songs.
     */
    private static final int SONGS = 5;
    /**
     * Quick links shown as chips under the browser; each entry is a label at index 0 and the URL
     * it loads at index 1.
     */
    private static final String[][] QUICK = new String[][]{
        new String[]{"YouTube", "https://m.youtube.com"},
        new String[]{"YT Music", "https://music.youtube.com"},
        new String[]{"SoundCloud", "https://m.soundcloud.com"},
        new String[]{"Bandcamp", "https://bandcamp.com"},
        new String[]{"Archive", "https://archive.org/details/audio"},
        new String[]{"Jamendo", "https://www.jamendo.com"}};
    /**
     * Titles for the nav row, indexed by tab number; index 1 is empty and, being absent from the
     * order array in build(), never gets a chip or a rail key.
     */
    private static final String[] TAB_NAMES = {"Browser", "", "DJ Loads", "Sessions", "Recorded mixes", "Songs"};
    /**
     * Subtitles under the nav title, indexed the same way as TAB_NAMES; show() reads both with the
     * same tab number.
     */
    private static final String[] TAB_SUBS = {"Find music on the web · download what you play", "",
        "Music/SyncWave/Library", "Every DJ session and the songs it played", "Music/SyncWave/Mixes · record with REC under the crossfader", "This phone, online, the queue and requests"};

    private final DjActivity act;
    private final Ui ui;
    private final RoomSession room;
    private final LoadToDeck loadToDeck;

    // shell
    private LinearLayout root, frame, tabsBar, sideBar, compactCol, compactBar;
    private LinearLayout navRow;
    private View navBack, navFwd;
    private TextView navTitle, navSub;
    private android.widget.TextView desktopHint;
    private FrameLayout body;
    private LinearLayout browserPage, downloadsPage, sessionsPage, sessionPage, mixesPage;
    private View songsPage;
    /**
     * Per-tab widgets indexed by tab number, six slots so index 5 (SONGS) fits; slot 1 stays null,
     * and litKey and the chip loop in show() skip nulls.
     */
    private final TextView[] tabChips = new TextView[6];
    private final LinearLayout[] sideKeys = new LinearLayout[6];
    private final ImageView[] sideIcons = new ImageView[6];
    private final TextView[] sideNames = new TextView[6];
    private LinearLayout queueKey, requestsKey;

    // browser
    private WebView web;
    private ProgressBar webProgress;
    private android.widget.EditText urlBar;
    /**
     * Pane history: entries are "tab:N" or "session:<id>", histAt is the index of the entry shown,
     * and -1 means nothing has been shown yet, which restore() uses to pick the first page.
     */
    private final List<String> hist = new ArrayList<>();
    private int histAt = -1;

    // downloads
    private LinearLayout dlList, dlBar;
    private TextView dlEmpty;
    /**
     * Keys from dlKey of the picked DJ Loads rows; a non-empty set switches row taps and the top
     * bar into selection mode.
     */
    private final java.util.Set<String> dlSelected = new java.util.HashSet<>();
    /** The order a sort key chose for DJ Loads; null keeps newest first. */
    private java.util.Comparator<AudioDownloads.Item> dlOrder;
    /**
     * Cover cache keyed by the string passed to thumb(); sizeOf makes the 12 MiB limit count
     * bitmap bytes rather than entries.
     */
    private final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override public int sizeOf(String k, Bitmap v) { return v.getByteCount(); }
    };
    /**
     * Keys whose loader gave no bitmap; written from thumbnail pool threads, hence the
     * synchronized wrapper, and read on the main thread by thumb() to skip another load.
     */
    private final java.util.Set<String> noThumb = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    private final ExecutorService thumbPool = Executors.newFixedThreadPool(2);

    // sessions
    private LinearLayout sessionsList, sessionList, mixesList;
    /**
     * Id of the session page show() last displayed, or null while another page shows.
     */
    private String shownSession;
    private SongPicker songs;

    // state
    private int tab = SONGS;
    private boolean desktopUa, compactOn, compactRight;
    /**
     * Supplied by setCompact and run by closeIt when a second tap on a lit rail key should close
     * the compact pane.
     */
    private Runnable closeHalf;
    /**
     * The open YouTube deck-or-download dialog, kept so a new one replaces it and destroy() can
     * dismiss it.
     */
    private Modal pickDialog;

    /**
     * Main-thread handler: background callbacks post here before touching views, and destroy()
     * clears its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService net = Executors.newFixedThreadPool(2);
    /**
     * Rebuilds DJ Loads whenever AudioDownloads reports a change; registered in view() and onShow,
     * removed in onHide and destroy.
     */
    private final AudioDownloads.Listener dlListener = () -> rebuildDownloads();

    /**
     * Reads the skin colours first, then keeps the collaborators; no views are built here. The
     * colour fields are static, so each construction overwrites them for every pane.
     */
    public DjLibraryPane(DjActivity activity, RoomSession roomSession, LoadToDeck deckLoader) {
        BG = DjSkin.pick(activity, "bg", 0xFF0B0E14); CARD = DjSkin.pick(activity, "card", 0xFF12161F);
        LINE = DjSkin.pick(activity, "line", 0xFF2A3148); TEXT = DjSkin.pick(activity, "text", 0xFFF2F4FA);
        DIM = DjSkin.pick(activity, "dim", 0xFF8B92A8); NEON = DjSkin.pick(activity, "deckA", 0xFF00A3FF);
        PINK = DjSkin.pick(activity, "deckB", 0xFFFF2D55);
        act = activity;
        ui = activity.ui;
        room = roomSession;
        loadToDeck = deckLoader;
    }

    /**
     * Builds the views once, starts listening for download changes and re-shows the current
     * history entry before handing back the outer frame.
     */
    public View view() {
        if (root == null) build();
        AudioDownloads.watch(dlListener);
        restore();
        return frame;
    }

    /**
     * Same as the three-argument form with the rail on the left of the pane.
     */
    public void setCompact(boolean on, Runnable close) { setCompact(on, close, false); }

    // Compact mode shows the side rail instead of the tab strip. With rightPane
    // the rail sits right of the pane, otherwise on its left.
    public void setCompact(boolean on, Runnable close, boolean rightPane) {
        // The rail and column must exist before they can be moved, so a first call here may build
        // the whole pane.
        if (root == null) build();
        closeHalf = close;
        compactOn = on;
        compactRight = rightPane;
        boolean pane = on;
        sideBar.setVisibility(pane ? View.VISIBLE : View.GONE);
        tabsBar.setVisibility(pane ? View.GONE : View.VISIBLE);
        compactBar.setVisibility(View.GONE);
        // Both children are removed and re-added in the order the mode needs, with the rail
        // ui.px(66) wide and the column taking the remaining weight.
        frame.removeAllViews();
        LinearLayout.LayoutParams sideLp = new LinearLayout.LayoutParams(ui.px(66), LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        if (pane && rightPane) { frame.addView(compactCol, colLp); frame.addView(sideBar, sideLp); }
        else { frame.addView(sideBar, sideLp); frame.addView(compactCol, colLp); }
    }

    /**
     * Creates every page once and nests them: root holds the nav row, the stacked pages and the
     * tab strip; compactCol holds compactBar and root; frame is a row of sideBar and compactCol.
     * Which page is visible is settled later by show().
     */
    private void build() {
        root = ui.col();
        root.setPadding(ui.px(8), 0, ui.px(8), 0);

        navRow = ui.row();
        navRow.setGravity(Gravity.CENTER_VERTICAL);
        navRow.setPadding(0, ui.px(6), 0, ui.px(6));
        // The nav arrows walk the pane history, not the WebView's own history.
        navBack = navBtn(R.drawable.ic_left, v -> goBack());
        navFwd = navBtn(R.drawable.ic_right, v -> goForward());
        navRow.addView(navBack, Ui.lp(ui.px(42), ui.px(40)));
        navRow.addView(navFwd, ui.margins(Ui.lp(ui.px(42), ui.px(40)), 6, 0, 0, 0));
        LinearLayout navTexts = ui.col();
        navTitle = ui.ellipsize(ui.text("Library", 16, TEXT, true), 1);
        navSub = ui.ellipsize(ui.text("", 11, DIM, false), 1);
        navTexts.addView(navTitle);
        navTexts.addView(navSub);
        navRow.addView(navTexts, ui.margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), 12, 0, 0, 0));
        root.addView(navRow, Ui.fillW());

        body = new FrameLayout(act);
        browserPage = buildBrowser();
        downloadsPage = buildDownloads();
        body.addView(browserPage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        body.addView(downloadsPage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // listPage stores its inner list column as the tag of the page it returns, which is how
        // the three list fields are reached.
        sessionsPage = listPage();
        sessionsList = (LinearLayout) sessionsPage.getTag();
        sessionPage = listPage();
        sessionList = (LinearLayout) sessionPage.getTag();
        mixesPage = listPage();
        mixesList = (LinearLayout) mixesPage.getTag();
        body.addView(sessionsPage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        body.addView(sessionPage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        body.addView(mixesPage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // A picked song goes to the activity with the picker's current target; a typed link opens
        // in the browser tab.
        songs = new SongPicker(act, room, (deck, link) -> act.songPicked(deck, link, songs.target()),
            url -> openBrowser(url));
        songsPage = songs.view();
        body.addView(songsPage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        // Tab strip; SONGS comes first
        tabsBar = ui.row();
        tabsBar.setPadding(0, ui.px(6), 0, ui.px(4));
        tabsBar.setBackgroundColor(0xFF0A0C12);
        // Labels indexed by tab number; order lists which tabs get a chip and in what sequence, so
        // chip k shows tab order[k] and index 1 is left out.
        String[] labels = {"BROWSER", "", "DJ LOADS", "SESSIONS", "MIXES", "SONGS"};
        int[] order = {SONGS, 0, 2, 3, 4};
        // The tab number is copied to a final local so each click lambda keeps its own value.
        for (int k = 0; k < order.length; k++) { final int which = order[k];
            TextView ch = ui.text(labels[which], 11, DIM, true);
            ch.setGravity(Gravity.CENTER);
            ch.setMinHeight(ui.px(44));
            ch.setLetterSpacing(0.04f);
            ch.setOnClickListener(w -> showSub(which));
            tabChips[which] = ch;
            ch.setMaxLines(1);
            tabsBar.addView(ch, ui.margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), k == 0 ? 0 : 5, 0, 0, 0));
        }
        root.addView(tabsBar, Ui.fillW());

        sideBar = ui.col();
        sideBar.setGravity(Gravity.CENTER_HORIZONTAL);
        sideBar.setPadding(ui.px(5), ui.px(6), ui.px(5), ui.px(6));
        sideBar.setBackgroundColor(0xFF0A0C12);
        // Rail labels, descriptions and icons, indexed by tab number like the tab strip arrays.
        String[] st = {"Web", "", "Loads", "Sessions", "Mixes", "Songs"};
        String[] sub = {"Browser", "", "DJ loads", "Sessions", "Recorded mixes", "Songs"};
        int[] ico = {R.drawable.ic_web, 0, R.drawable.ic_download,
            R.drawable.ic_history, R.drawable.ic_rings, R.drawable.ic_music};
        for (int k = 0; k < order.length; k++) { final int which = order[k];
            // A second tap on the key showing in the compact pane closes it.
            LinearLayout key = sideKey(ico[which], st[which], sub[which], v -> {
                if (showing(which, -1)) { closeIt(); return; }
                showSub(which);
            });
            // litKey later reads the icon as child 0 and the label as child 1 of each key,
            // matching how sideKey builds them.
            sideKeys[which] = key;
            sideIcons[which] = (ImageView) key.getChildAt(0);
            sideNames[which] = (TextView) key.getChildAt(1);
            sideBar.addView(key, ui.margins(Ui.fillW(), 0, 4, 0, 0));
            if (which == SONGS) { // the queue and requests keys sit right under Songs
                queueKey = sideKey(R.drawable.ic_queue, "Queue", "The queue", v -> showSongsFilter(SongPicker.FILTER_QUEUE));
                requestsKey = sideKey(R.drawable.ic_inbox, "Requests", "Requests from the room", v -> showSongsFilter(SongPicker.FILTER_REQUESTS));
                sideBar.addView(queueKey, ui.margins(Ui.fillW(), 0, 4, 0, 0));
                sideBar.addView(requestsKey, ui.margins(Ui.fillW(), 0, 4, 0, 0));
            }
        }
        // The rail stays hidden until setCompact turns compact mode on.
        sideBar.setVisibility(View.GONE);

        compactBar = ui.row();
        compactBar.setGravity(Gravity.CENTER_VERTICAL);
        compactBar.setPadding(ui.px(4), ui.px(4), ui.px(4), ui.px(2));
        compactBar.setVisibility(View.GONE);

        compactCol = ui.col();
        compactCol.addView(compactBar, Ui.fillW());
        compactCol.addView(root, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        // Default frame: rail on the left at ui.px(58), column filling the rest; setCompact
        // replaces this arrangement.
        frame = ui.row();
        frame.addView(sideBar, new LinearLayout.LayoutParams(ui.px(58), MATCH_PARENT));
        frame.addView(compactCol, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
    }

    /**
     * A second tap on a lit queue or requests key closes the compact pane instead of reopening the
     * filter.
     */
    private void showSongsFilter(int filter) {
        if (showing(SONGS, filter)) { closeIt(); return; }
        // Navigates first so the Songs page is visible, then switches the picker's filter and
        // repaints the keys, because show() painted them before the filter changed.
        navigate("tab:5");
        songs.showFilter(filter);
        paintListKeys();
        paintSide();
    }

    private void closeIt() {
        if (closeHalf != null) closeHalf.run();
    }

    /**
     * Rounded button with a centred ui.px(18) icon tinted TEXT, used for the back and forward
     * arrows of the nav row.
     */
    private View navBtn(int drawable, View.OnClickListener click) {
        FrameLayout f = new FrameLayout(act);
        f.setBackground(act.flat(false, NEON, 10));
        ImageView img = new ImageView(act);
        img.setImageResource(drawable);
        img.setColorFilter(TEXT);
        f.addView(img, new FrameLayout.LayoutParams(ui.px(18), ui.px(18), Gravity.CENTER));
        f.setOnClickListener(click);
        return f;
    }

    // ---- browser ----------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    private LinearLayout buildBrowser() {
        LinearLayout col = ui.col();

        webProgress = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        webProgress.setMax(100);
        webProgress.setProgressTintList(android.content.res.ColorStateList.valueOf(NEON));

        // One WebView serves the whole browser tab; scripts and DOM storage are on, and media
        // waits for a user gesture before it plays.
        web = new WebView(act);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Compatibility mode lets the WebView decide which insecure subresources a secure page may
        // still load.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        android.webkit.CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient() {
            // Shows the progress bar and mirrors the page URL into the address field as each load
            // starts, then hides the bar when it finishes.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                webProgress.setVisibility(View.VISIBLE);
                if (url != null) urlBar.setText(url);
            }
            @Override public void onPageFinished(WebView view, String url) {
                webProgress.setVisibility(View.GONE);
                if (url != null) urlBar.setText(url);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // only http and https load in the page; other schemes are ignored
                String scheme = req.getUrl().getScheme();
                // A URL without a scheme becomes an empty string and is blocked too; returning
                // true keeps the WebView from loading the link.
                scheme = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
                return !(scheme.equals("http") || scheme.equals("https"));
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int progress) { webProgress.setProgress(progress); }
        });
        // Tapping a file link downloads instead of navigating the browser away.
        web.setDownloadListener((u, ua, disposition, mime, len) -> {
            // guessFileName builds a name from the URL, Content-Disposition and MIME type;
            // enqueueUrl may hand back an item that exists already, and a finished one only
            // changes the toast.
            String name = android.webkit.URLUtil.guessFileName(u, disposition, mime);
            var existing = AudioDownloads.enqueueUrl(act, name, u, mime);
            App.toast(act, existing != null && "done".equals(existing.status) ? "Already in DJ Loads" : "Downloading " + name);
            // Switches to DJ Loads so the new row is in view.
            showSub(2);
        });
        col.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        col.addView(webProgress, new LinearLayout.LayoutParams(MATCH_PARENT, ui.px(2)));

        LinearLayout dock = ui.col();
        dock.setPadding(0, ui.px(4), 0, ui.px(2));
        dock.setBackgroundColor(0xFF0E121A);

        LinearLayout quick = ui.row();
        for (String[] qk : QUICK) {
            TextView ch = ui.text(qk[0], 10, TEXT, false);
            ch.setPadding(ui.px(8), ui.px(4), ui.px(8), ui.px(4));
            ch.setBackground(ui.ripple(ui.round(0xFF1A1F2E, 999, LINE), true));
            ch.setOnClickListener(v -> { if (web != null) web.loadUrl(qk[1]); });
            quick.addView(ch, ui.margins(Ui.wrap(), 0, 0, 4, 0));
        }
        android.widget.HorizontalScrollView qScroll = new android.widget.HorizontalScrollView(act);
        qScroll.setHorizontalScrollBarEnabled(false);
        qScroll.addView(quick);
        dock.addView(qScroll, ui.margins(Ui.fillW(), 0, 0, 0, 4));

        // Shown only while the desktop user agent is on; toggleDesktop fills and clears it.
        desktopHint = ui.muted("", 10);
        dock.addView(desktopHint, Ui.fillW());

        LinearLayout addrRow = ui.row();
        addrRow.setGravity(Gravity.CENTER_VERTICAL);
        addrRow.setBackground(ui.round(CARD, 10, LINE));
        addrRow.setPadding(ui.px(8), ui.px(2), ui.px(4), ui.px(2));
        urlBar = new android.widget.EditText(act);
        urlBar.setHint("Search or enter URL");
        urlBar.setHintTextColor(DIM);
        urlBar.setTextColor(TEXT);
        urlBar.setBackground(null);
        urlBar.setSingleLine(true);
        urlBar.setImeOptions(EditorInfo.IME_ACTION_GO);
        RecentSearches.inline(urlBar);
        urlBar.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // The action goes to a static relay that reads the pane's address field rather than the v
        // argument.
        urlBar.setOnEditorActionListener((v, actionId, e) -> onUrlEditorAction(this, v, actionId, e));
        addrRow.addView(urlBar, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        addrRow.addView(ui.icon(R.drawable.ic_search, "Go", NEON, 28, v -> goUrl(urlBar.getText().toString())));
        dock.addView(addrRow, ui.margins(Ui.fillW(), 0, 0, 0, 4));

        LinearLayout navK = ui.row();
        navK.setGravity(Gravity.CENTER_VERTICAL);
        // These keys drive the WebView's own history, unlike the nav-row arrows, which walk the
        // pane history.
        navK.addView(ui.icon(R.drawable.ic_left, "Back", TEXT, 30, v -> { if (web != null && web.canGoBack()) web.goBack(); }));
        navK.addView(ui.icon(R.drawable.ic_right, "Forward", TEXT, 30, v -> { if (web != null && web.canGoForward()) web.goForward(); }));
        navK.addView(ui.icon(R.drawable.ic_refresh, "Reload", TEXT, 30, v -> { if (web != null) web.reload(); }));
        navK.addView(ui.icon(R.drawable.ic_home_tv, "Home", TEXT, 30, v -> { if (web != null) web.loadUrl(HOME); }));
        navK.addView(ui.icon(R.drawable.ic_web, "Desktop site", TEXT, 30, v -> toggleDesktop()));
        TextView getMp3 = ui.text("↓ MP3", 11, 0xFFFFFFFF, true);
        getMp3.setGravity(Gravity.CENTER);
        getMp3.setPadding(ui.px(10), ui.px(6), ui.px(10), ui.px(6));
        getMp3.setBackground(ui.ripple(ui.round(NEON, 10, 0), true));
        getMp3.setOnClickListener(v -> downloadCurrentPage());
        navK.addView(getMp3, ui.margins(Ui.wrap(), 4, 0, 0, 0));
        TextView qAll = ui.text("+ QUEUE", 11, 0xFFFFFFFF, true);
        qAll.setGravity(Gravity.CENTER);
        qAll.setPadding(ui.px(10), ui.px(6), ui.px(10), ui.px(6));
        qAll.setBackground(ui.ripple(ui.round(0xFF7A2CFF, 10, 0), true));
        qAll.setContentDescription("Add this page's songs to the auto mix queue");
        qAll.setOnClickListener(v -> queueCurrentPage());
        navK.addView(qAll, ui.margins(Ui.wrap(), 4, 0, 0, 0));
        dock.addView(navK, Ui.fillW());

        col.addView(dock, Ui.fillW());

        // The home page starts loading as soon as the browser is built, even when another tab is
        // shown first.
        web.loadUrl(HOME);
        return col;
    }

    /**
     * Handles both the IME Go action and a hardware Enter key; any other action returns false so
     * the field keeps its default handling.
     */
    static boolean onUrlEditorAction(DjLibraryPane p, TextView v, int actionId, KeyEvent e) {
        if (actionId != EditorInfo.IME_ACTION_GO && (e == null || e.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
        p.goUrl(p.urlBar.getText().toString());
        return true;
    }

    // A URL loads as is, a bare host gets https://, anything else is a search.
    private void goUrl(String raw) {
        if (raw == null) return;
        String url = raw.trim();
        if (url.isEmpty()) return;
        if (!url.matches("(?i)^https?://.+")) {
            if (url.contains(".") && !url.contains(" ")) url = "https://" + url;
            else url = "https://www.google.com/search?q=" + Api.enc(url);
        }
        web.loadUrl(url);
    }

    // Switches between a desktop and the default user agent, then reloads.
    private void toggleDesktop() {
        // desktopUa is the only record of the mode; the hint text and user agent follow it on each
        // toggle.
        desktopUa = !desktopUa;
        WebSettings s = web.getSettings();
        if (desktopUa) {
            s.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36");
            desktopHint.setText("Desktop site on — reload if the page looks wrong");
        } else {
            // A null user agent puts the WebView back on its default string.
            s.setUserAgentString(null);
            desktopHint.setText("");
        }
        // Reloads so the page is fetched again under the new user agent.
        web.reload();
    }

    /**
     * Works only from the page URL: YouTube links ask where the song goes, direct audio links are
     * queued as downloads, and any other page just gets a toast.
     */
    private void downloadCurrentPage() {
        String url = web == null ? null : web.getUrl();
        if (url == null || url.isEmpty()) { App.toast(act, "Nothing to download"); return; }
        // LocalHub.youtubeId gives null for links it doesn't read as YouTube, which sends the URL
        // on to the audio test.
        String id = LocalHub.youtubeId(url);
        if (id != null) { askYoutube(id, web.getTitle()); return; }
        if (url.matches("(?i).+\\.(mp3|m4a|aac|ogg|opus|flac|wav)(\\?.*)?$")) {
            AudioDownloads.Item item = AudioDownloads.enqueueUrl(act, web.getTitle(), url, null);
            App.toast(act, item != null && "done".equals(item.status) ? "Already in DJ Loads" : "Downloading…");
            showSub(2);
            return;
        }
        App.toast(act, "Open a YouTube video or a direct audio link, then tap ↓ MP3");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void askYoutube(String id, String title) {
        // Nothing opens once the activity is finishing, since the dialog needs a live window.
        if (id == null || act.isFinishing()) return;
        String url = "https://www.youtube.com/watch?v=" + id;
        String heading = title != null && !title.isEmpty() ? title : "This YouTube song";
        // Only one pick dialog lives at a time; the previous one is dismissed before the new one
        // is stored.
        if (pickDialog != null) pickDialog.dismiss();
        ArrayList<Modal.Choice> ch = new ArrayList<>();
        ch.add(new Modal.Choice("0", "DECK A", null));
        ch.add(new Modal.Choice("1", "DECK B", null));
        ch.add(new Modal.Choice("dl", "DOWNLOAD MP3", null));
        // The answer is "0" or "1" for a deck or "dl" for the download, matching the Choice keys
        // above.
        pickDialog = act.padHelp(heading, null,
            "Play the video on a deck, or download its MP3 for full deck controls: cues, loops, effects.", ch, null,
            ans -> handleYoutubeChoice(this, id, title, url, ans));
    }

    /**
     * Deck answers are parsed back into the deck index 0 or 1, and the watch URL is loaded onto
     * that deck.
     */
    static void handleYoutubeChoice(DjLibraryPane p, String id, String title, String url, String ans) {
        if ("dl".equals(ans)) { p.download(id, title); return; }
        p.act.loadUrlToDeck(url, Integer.parseInt(ans), title);
    }

    private void download(String id, String title) {
        String url = "https://www.youtube.com/watch?v=" + id;
        // The callback runs with the finished item and reports the saved title or the error in a
        // toast.
        AudioDownloads.Item item = AudioDownloads.enqueueYoutube(act, title, "", url, finished -> showDownloadResult(this, finished));
        // A null or unfinished item means a new download started; an item already done skips this
        // toast.
        if (item == null || !"done".equals(item.status)) App.toast(act, "Downloading the audio…");
        showSub(2);
    }

    /**
     * Chooses the toast by status; any status other than done is reported as a failure, with
     * "error" when the item carries no message.
     */
    static void showDownloadResult(DjLibraryPane p, AudioDownloads.Item finished) {
        if ("done".equals(finished.status)) {
            App.toast(p.act, "Saved “" + finished.title + "” · tap it in DJ Loads to load a deck");
            return;
        }
        App.toast(p.act, "Download failed: " + (finished.error == null ? "error" : finished.error));
    }

    // Collects YouTube and direct audio links from the page and offers to queue them.
    private void queueCurrentPage() {
        // Runs a script in the page that gathers candidate links and returns them as JSON; the
        // callback builds the list and asks before queueing.
        if (web == null) return;
        // The script checks the page URL and every anchor with an href. YouTube watch, youtu.be
        // and shorts links become watch URLs keyed by their 11-character id; other links stay only
        // when they end in an audio extension. Each key is added once, and the title comes from
        // the anchor's title, aria-label or text, with whitespace collapsed and cut to 120
        // characters.
        web.evaluateJavascript("(function(){var out=[],seen={};function add(u,t){if(!u)return;var k=u;var m=u.match(/(?:[?&]v=|youtu\\.be\\/|\\/shorts\\/)([A-Za-z0-9_-]{11})/);if(m){k='yt:'+m[1];u='https://www.youtube.com/watch?v='+m[1];}else if(!/\\.(mp3|m4a|aac|ogg|opus|flac|wav)(\\?|#|$)/i.test(u))return;if(seen[k])return;seen[k]=1;out.push([u,(t||'').trim().replace(/\\s+/g,' ').slice(0,120)]);}add(location.href,document.title);var as=document.querySelectorAll('a[href]');for(var i=0;i<as.length;i++){var a=as[i];var t=a.getAttribute('title')||a.getAttribute('aria-label')||a.innerText;add(a.href,t);}return JSON.stringify(out);})()",
            result -> {
                ArrayList<String[]> links = new ArrayList<>();
                // evaluateJavascript hands back the script's return value JSON-encoded, so the
                // string is unwrapped once before it parses as an array. A JSON null or any parse
                // error leaves links empty and ends in the no-songs toast.
                try {
                    // the result arrives as a JSON string holding the JSON array
                    String json = result == null ? "" : new JSONTokener(result).nextValue().toString();
                    JSONArray array = new JSONArray(json);
                    // At most 200 links are taken, and a pair with no title gets an empty string.
                    for (int i = 0; i < array.length() && links.size() < 200; i++) {
                        JSONArray pair = array.getJSONArray(i);
                        links.add(new String[]{pair.getString(0), pair.optString(1, "")});
                    }
                } catch (Exception ignored) {}
                if (links.isEmpty()) {
                    App.toast(act, "No songs found on this page — open a YouTube playlist or a page with audio links");
                    return;
                }
                // The dialog names the first link by its title, or by its URL when the title is
                // empty.
                String first = links.get(0)[1].isEmpty() ? links.get(0)[0] : links.get(0)[1];
                new SwDialog(act)
                    .setTitle("Queue " + links.size() + (links.size() == 1 ? " song?" : " songs?"))
                    .setMessage("Found on this page" + (links.size() > 1 ? ", starting with “" : ": “") + first + "”"
                        + ". They go to the end of the queue and auto mix plays them in this order.")
                    .setPositiveButton("Queue", (d, w) -> act.queueLinks(links))
                    .setNegativeButton("Cancel", null)
                    .show();
            });
    }

    // ---- downloads --------------------------------------------------------

    private LinearLayout buildDownloads() {
        LinearLayout col = ui.col();

        // The bar's contents are redrawn by paintDlBar on every rebuild.
        dlBar = ui.row();
        dlBar.setGravity(Gravity.CENTER_VERTICAL);
        dlBar.setMinimumHeight(ui.px(40));
        col.addView(dlBar, ui.margins(Ui.fillW(), 0, 0, 0, 4));

        ScrollView sc = new ScrollView(act);
        dlList = ui.col();
        sc.addView(dlList);
        col.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        dlEmpty = ui.muted("Nothing downloaded yet. Search in Songs and tap the download arrow on a YouTube result.", 13);
        dlEmpty.setGravity(Gravity.CENTER);
        col.addView(dlEmpty, ui.margins(Ui.fillW(), 0, 24, 0, 0));
        return col;
    }

    /**
     * Returns early until the page is built. The work is posted to the main-thread handler, so a
     * listener call from another thread still updates the views on the main thread.
     */
    private void rebuildDownloads() {
        if (dlList == null) return;
        handler.post(() -> {
            dlList.removeAllViews();
            List<AudioDownloads.Item> items = AudioDownloads.all(act);
            // Without a chosen order the list keeps the order AudioDownloads.all returns.
            if (dlOrder != null) items.sort(dlOrder);
            dlEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            java.util.Set<String> live = new java.util.HashSet<>();
            for (AudioDownloads.Item item : items) {
                live.add(dlKey(item));
                dlList.addView(downloadRow(item), ui.margins(Ui.fillW(), 0, 0, 0, 6));
            }
            dlSelected.retainAll(live); // forget selections for files that are gone
            paintDlBar(items);
        });
    }

    /**
     * A file is keyed by its path and an item without a path by its id, so a selection survives
     * rebuilds that create new row views.
     */
    private static String dlKey(AudioDownloads.Item item) { return item.path != null ? item.path : item.id; }

    private static boolean selectable(AudioDownloads.Item item) {
        // rows still waiting or downloading can't be selected
        return !"running".equals(item.status) && !"queued".equals(item.status);
    }

    private void toggleSelect(AudioDownloads.Item item) {
        String key = dlKey(item);
        // remove returns false when the key was absent, so one call flips the selection either
        // way.
        if (!dlSelected.remove(key)) dlSelected.add(key);
        rebuildDownloads();
    }

    /** The bar above the downloads: a count and refresh, or the selection actions. */
    private void paintDlBar(List<AudioDownloads.Item> items) {
        // With nothing selected the bar shows the song count and a refresh key; otherwise it shows
        // clear, the number selected, ALL and DELETE.
        dlBar.removeAllViews();
        if (dlSelected.isEmpty()) {
            dlBar.addView(ui.ellipsize(ui.text(items.size() + (items.size() == 1 ? " song" : " songs") + "  ·  hold one to select", 12, DIM, false), 1),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            dlBar.addView(ui.icon(R.drawable.ic_refresh, "Refresh", TEXT, 34, v -> rebuildDownloads()));
            return;
        }
        dlBar.addView(ui.icon(R.drawable.ic_x, "Clear the selection", TEXT, 36, v -> { dlSelected.clear(); rebuildDownloads(); }));
        dlBar.addView(ui.text(dlSelected.size() + " selected", 14, TEXT, true), ui.margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), 4, 0, 0, 0));
        // ALL and DELETE act on the item list captured by this rebuild.
        dlBar.addView(chip("ALL", DIM, v -> selectAllDownloads(this, items, v)), Ui.wrap());
        dlBar.addView(chip("DELETE", PINK, v -> deleteSelected(items)),
            ui.margins(Ui.wrap(), 6, 0, 0, 0));
    }

    private void deleteSelected(List<AudioDownloads.Item> items) {
        int n = dlSelected.size();
        new SwDialog(act)
            .setTitle("Delete " + n + (n == 1 ? " song?" : " songs?"))
            .setMessage("The files are removed from this phone.")
            .setPositiveButton("Delete", (d, w) -> confirmDeleteSelected(this, items, d, w))
            .setNegativeButton("Cancel", null)
            .show();
    }

    static void confirmDeleteSelected(DjLibraryPane p, List<AudioDownloads.Item> items, android.content.DialogInterface d, int w) {
        // Deletes each listed item whose key is selected, then clears the selection and rebuilds
        // the list.
        for (AudioDownloads.Item item : items) if (p.dlSelected.contains(dlKey(item))) AudioDownloads.delete(p.act, item);
        p.dlSelected.clear();
        p.rebuildDownloads();
    }

    static void selectAllDownloads(DjLibraryPane p, List<AudioDownloads.Item> items, View v) {
        // Queued and running items are skipped, so ALL selects only rows that can also be
        // long-pressed.
        for (AudioDownloads.Item it : items) if (selectable(it)) p.dlSelected.add(dlKey(it));
        p.rebuildDownloads();
    }

    // A chip passed DIM gets cream text on a neon accent; any other colour is used for both.
    private TextView chip(String label, int fillColour, View.OnClickListener click) {
        TextView chip = ui.text(label, 11, fillColour == DIM ? TEXT : fillColour, true);
        chip.setGravity(Gravity.CENTER);
        chip.setMaxLines(1);
        chip.setLetterSpacing(0.04f);
        chip.setPadding(ui.px(10), 0, ui.px(10), 0);
        chip.setMinHeight(ui.px(40));
        int accent = fillColour == DIM ? NEON : fillColour;
        chip.setBackground(act.flat(false, accent, 9));
        chip.setOnClickListener(click);
        return chip;
    }

    private View downloadRow(AudioDownloads.Item item) {
        // picked, canPick and broken decide the background, the check overlay, the progress line
        // and which listeners the row gets.
        boolean picked = dlSelected.contains(dlKey(item));
        boolean canPick = selectable(item);
        boolean broken = "error".equals(item.status);
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.px(8), ui.px(8), ui.px(10), ui.px(8));
        // Selected rows get a tinted fill; failed rows a pink border, busy rows a neon one.
        row.setBackground(picked ? ui.round(Ui.alpha(NEON, 0.24f), 14, NEON)
            : ui.ripple(ui.round(CARD, 14, broken ? PINK : (canPick ? 0 : NEON)), true));

        // The cover, with a check mark laid over it once the row is picked.
        FrameLayout art = new FrameLayout(act);
        // The "dl" prefix keeps these cache keys apart from session thumbnails, which use "ss".
        art.addView(thumb(60, "dl" + dlKey(item), () -> artOf(item.path, item.sourceUrl)), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        if (picked) {
            ImageView check = new ImageView(act);
            check.setImageResource(R.drawable.ic_check);
            check.setColorFilter(0xFF0A0C12);
            int p = ui.px(14);
            check.setPadding(p, p, p, p);
            check.setBackground(ui.round(Ui.alpha(NEON, 0.85f), 10, 0));
            art.addView(check, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        row.addView(art, ui.margins(Ui.lp(ui.px(60), ui.px(60)), 0, 0, 10, 0));

        LinearLayout col = ui.col();
        col.addView(ui.ellipsize(ui.text(item.title, 13.5f, TEXT, true), 2), Ui.fillW());
        if (item.artist != null && !item.artist.isEmpty())
            col.addView(ui.ellipsize(ui.text(item.artist, 11.5f, DIM, false), 1), Ui.fillW());

        // Source, and for a saved file its type and size.
        String ext = item.path != null ? item.path.replaceAll("^.*\\.", "").toUpperCase(Locale.US) : "";
        // The source pill is pink for YouTube items; the type and size pill appears only for items
        // with a file path, and pills() skips the null.
        col.addView(pills(pill(sourceOf(item), item.fromYoutube ? PINK : NEON),
            item.path == null ? null : pill(ext + " · " + fmtSize(item.bytes), TEXT)),
            ui.margins(Ui.fillW(), 0, 4, 0, 0));

        // A zero or negative createdAt means no known time, so no date line is added.
        if (item.createdAt > 0L) {
            String when = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT)
                .format(new Date(item.createdAt));
            col.addView(ui.text(when, 11, DIM, false), ui.margins(Ui.fillW(), 0, 3, 0, 0));
        }

        if (!canPick) {
            ProgressBar pb = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
            pb.setMax(100);
            // Without a known total the bar shows a fixed guess.
            long total = item.total;
            // Example: 3,000,000 of 4,000,000 bytes gives 75; with no total a queued item shows 5
            // and a running one 40. Math.min keeps the bar at 100 if bytes pass the total.
            int pct = total > 0 ? (int) Math.min(100, item.bytes * 100 / total) : ("queued".equals(item.status) ? 5 : 40);
            pb.setProgress(pct);
            pb.setProgressTintList(android.content.res.ColorStateList.valueOf(NEON));
            col.addView(pb, ui.margins(new LinearLayout.LayoutParams(MATCH_PARENT, ui.px(4)), 0, 6, 0, 0));
            col.addView(ui.text(statusLabel(item), 10, DIM, false));
        } else if (broken) {
            col.addView(ui.ellipsize(ui.text(item.error != null ? item.error : "Failed", 11, PINK, false), 2), ui.margins(Ui.fillW(), 0, 3, 0, 0));
        }
        row.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        row.setOnClickListener(v -> onItemClick(this, item, canPick, v));
        // Long-press toggles the row's selection.
        if (canPick) row.setOnLongClickListener(v -> toggleSelectItem(this, item, v));
        return row;
    }

    /**
     * Selection mode comes first: while anything is selected a tap toggles selectable rows and
     * does nothing on busy ones. Otherwise a failed row may retry, and a row with a file goes to
     * LoadToDeck with deck -1.
     */
    static void onItemClick(DjLibraryPane p, AudioDownloads.Item item, boolean canPick, View v) {
        if (!p.dlSelected.isEmpty()) { if (canPick) p.toggleSelect(item); return; }
        if ("error".equals(item.status)) {
            // only YouTube downloads are retried
            if (item.fromYoutube) AudioDownloads.retry(p.act, item, null);
            return;
        }
        // Rows without a path do nothing on tap, and neither does any row when no LoadToDeck was
        // supplied.
        if (item.path != null && p.loadToDeck != null) p.loadToDeck.loadFile(new java.io.File(item.path), item.title, -1);
    }

    static boolean toggleSelectItem(DjLibraryPane p, AudioDownloads.Item item, View v) { p.toggleSelect(item); return true; }

    // Thumbnails load on a background pool, cropped square and cached; a load
    // that finds nothing is remembered and not tried again.
    private android.widget.ImageView thumb(int dp, String key, ThumbLoader loader) {
        android.widget.ImageView iv = new android.widget.ImageView(act);
        iv.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
        iv.setClipToOutline(true);
        iv.setBackground(ui.round(0xFF0D1015, 10, 0));
        iv.setTag(key);
        // A cached bitmap is shown at once and no load starts.
        Bitmap c = thumbs.get(key);
        if (c != null) { iv.setImageBitmap(c); return iv; }
        iv.setImageResource(R.drawable.ic_music);
        iv.setColorFilter(DIM);
        // The placeholder icon is padded by a quarter of the requested size so it sits inside the
        // frame; applyThumb removes the padding.
        int pad = ui.px(dp / 4);
        iv.setPadding(pad, pad, pad, pad);
        // Keys that failed before stay on the placeholder without another load.
        if (noThumb.contains(key)) return iv;
        thumbPool.execute(() -> loadThumbAsync(this, loader, key, iv));
        return iv;
    }

    /** The thumbnail worker: loads, crops, caches, then shows the art on the main thread. */
    static void loadThumbAsync(DjLibraryPane p, ThumbLoader loader, String key, android.widget.ImageView iv) {
        Bitmap bmp;
        // Any throwable from the loader counts as no art.
        try { bmp = loader.load(); } catch (Throwable t) { bmp = null; }
        // A failure is remembered for the life of the pane, so thumb() won't queue this key again.
        if (bmp == null) { p.noThumb.add(key); return; }
        // Crops the centre square: a 320x180 bitmap gives s = 180 and a crop starting at x = 70, y
        // = 0.
        int s = Math.min(bmp.getWidth(), bmp.getHeight());
        bmp = Bitmap.createBitmap(bmp, (bmp.getWidth() - s) / 2, (bmp.getHeight() - s) / 2, s, s);
        // Then scales to 160x160 with filtering, so every cached entry has the same dimensions.
        bmp = Bitmap.createScaledBitmap(bmp, 160, 160, true);
        p.thumbs.put(key, bmp);
        Bitmap fin = bmp;
        // Views may only be touched on the main thread, so the bitmap is applied from a post
        // there.
        p.handler.post(() -> applyThumb(iv, fin));
    }

    /**
     * Runs on a thumbnail pool thread; returning null or throwing marks the key as having no art.
     */
    public interface ThumbLoader { Bitmap load(); }

    /**
     * Undoes the placeholder tint and padding set by thumb() before showing the art.
     */
    static void applyThumb(android.widget.ImageView iv, Bitmap b) {
        iv.clearColorFilter();
        iv.setPadding(0, 0, 0, 0);
        iv.setImageBitmap(b);
    }

    // The embedded cover of a local file, else the YouTube thumbnail of the link.
    private Bitmap artOf(String path, String link) {
        // Embedded art wins; the network thumbnail is tried only when the file has none and the
        // link yields a YouTube id, otherwise the result is null.
        Bitmap art = path != null && !path.isEmpty() ? CoverArt.loadEmbedded(act, path) : null;
        String thumbUrl = art == null ? ytThumb(link) : null;
        return thumbUrl != null ? CoverArt.loadThumb(thumbUrl) : art;
    }

    // ---- sessions ---------------------------------------------------------

    private LinearLayout listPage() {
        // The outer column is what gets shown or hidden, while the inner column holds the rows and
        // is handed back through the tag. Pages start hidden until show() picks one.
        LinearLayout col = ui.col();
        ScrollView sc = new ScrollView(act);
        sc.setVerticalScrollBarEnabled(false);
        LinearLayout inner = ui.col();
        inner.setPadding(0, ui.px(2), 0, ui.px(8));
        sc.addView(inner);
        col.addView(sc, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        col.setTag(inner);
        col.setVisibility(View.GONE);
        return col;
    }

    /**
     * Redraws the sessions list from DjSessions on each call and returns early before build.
     */
    public void rebuildSessions() {
        if (sessionsList == null) return;
        sessionsList.removeAllViews();
        List<DjSessions.Session> list = DjSessions.all(act);
        if (list.isEmpty()) {
            sessionsList.addView(emptyNote("No sessions yet — every song you play on the decks is kept here, with its links"), Ui.fillW());
            return;
        }
        java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
        for (DjSessions.Session s : list) {
            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ui.px(12), ui.px(10), ui.px(10), ui.px(10));
            row.setBackground(ui.ripple(act.panel(), true));

            // The cover comes from the first song, or a plain music tile for an empty session.
            DjSessions.Song first = s.songs.isEmpty() ? null : s.songs.get(0);
            View cover = first != null ? songThumb(first, 52) : well(R.drawable.ic_music, NEON);
            row.addView(cover, ui.margins(Ui.lp(ui.px(52), ui.px(52)), 0, 0, 12, 0));

            LinearLayout texts = ui.col();
            texts.addView(ui.ellipsize(ui.text(s.title(), 15, TEXT, true), 1));
            // The end time falls back to the last song's play time, then to the start, giving a
            // span of 0 that span() prints as under a minute.
            long end = s.end > 0 ? s.end : (s.songs.isEmpty() ? s.start : s.songs.get(s.songs.size() - 1).at);
            long span = end - s.start;
            int yt = 0;
            // Counts YouTube songs for the extra pill, which is left out when there are none.
            for (DjSessions.Song so : s.songs) if (so.youtube()) yt++;
            LinearLayout pills = pills(
                pill(s.songs.size() + (s.songs.size() == 1 ? " song" : " songs"), NEON),
                pill(span(span), TEXT),
                yt > 0 ? pill(yt + " YouTube", PINK) : null);
            texts.addView(pills, ui.margins(Ui.fillW(), 0, 4, 0, 0));
            texts.addView(ui.ellipsize(ui.text(df.format(new Date(s.start)), 11, DIM, false), 1), ui.margins(Ui.fillW(), 0, 3, 0, 0));
            row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

            // PLAY hands the session to the activity and switches to the mixer, while a tap
            // elsewhere on the row opens the session page.
            TextView play = chip("▶ PLAY", NEON, v -> { act.playSession(s); act.showMixer(); });
            row.addView(play, ui.margins(Ui.lp(WRAP_CONTENT, WRAP_CONTENT), 8, 0, 0, 0));
            android.widget.ImageView chev = new android.widget.ImageView(act);
            chev.setImageResource(R.drawable.ic_right);
            chev.setColorFilter(DIM);
            row.addView(chev, ui.margins(Ui.lp(ui.px(22), ui.px(22)), 8, 0, 0, 0));

            // Opening a session goes through navigate, so it gets a history entry and back returns
            // to the list.
            row.setOnClickListener(v -> navigate("session:" + s.id));
            row.setOnLongClickListener(v -> { sessionMenu(s); return true; });
            sessionsList.addView(row, ui.margins(Ui.fillW(), 0, 0, 0, 8));
        }
    }

    /**
     * Rebuilds the detail page for one session: a header card with actions, then one numbered row
     * per song. show() calls it each time a session entry is shown.
     */
    private void rebuildSession(DjSessions.Session s) {
        sessionList.removeAllViews();
        java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);

        // Header card: title, when, room and song count, then the session actions.
        LinearLayout head = ui.col();
        head.setBackground(act.panel());
        head.setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(12));
        head.addView(ui.ellipsize(ui.text(s.title(), 20, TEXT, true), 1));
        String when = df.format(new Date(s.start));
        // The room is appended only when both the session name and its room are non-empty.
        String room = s.name.isEmpty() || s.room.isEmpty() ? "" : " · " + s.room;
        head.addView(ui.text(when + room + " · " + s.songs.size() + (s.songs.size() == 1 ? " song" : " songs"), 12, DIM, false));

        LinearLayout acts = ui.row();
        acts.addView(chip("▶ PLAY ALL", NEON, v -> { act.playSession(s); act.showMixer(); }),
            new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.3f));
        // SHUFFLE shuffles the song list of a copy, not of s, before handing it to the activity.
        acts.addView(chip("SHUFFLE", NEON, v -> {
            DjSessions.Session shuffled = s.copy();
            java.util.Collections.shuffle(shuffled.songs);
            act.playSession(shuffled); act.showMixer();
        }), ui.margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), 6, 0, 0, 0));
        acts.addView(chip("COPY LINKS", DIM, v -> copySession(s)), ui.margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1.2f), 6, 0, 0, 0));
        acts.addView(chip("RENAME", DIM, v -> renameSession(s)), ui.margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), 6, 0, 0, 0));
        acts.addView(chip("DELETE", PINK, v -> deleteSession(s)), ui.margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), 6, 0, 0, 0));
        head.addView(acts, ui.margins(Ui.fillW(), 0, 10, 0, 0));
        sessionList.addView(head, ui.margins(Ui.fillW(), 0, 0, 0, 10));

        // The header and its actions still show for an empty session.
        if (s.songs.isEmpty()) sessionList.addView(emptyNote("No songs left in this session"), Ui.fillW());

        for (int i = 0; i < s.songs.size(); i++) {
            // idx and song are copied to finals so each row's menu and deck keys act on their own
            // song.
            final int idx = i;
            final DjSessions.Song song = s.songs.get(i);
            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ui.px(10), ui.px(8), ui.px(8), ui.px(8));
            row.setBackground(act.panel());
            TextView num = ui.text(String.valueOf(i + 1), 13, DIM, true);
            num.setGravity(Gravity.CENTER);
            row.addView(num, Ui.lp(ui.px(24), WRAP_CONTENT));
            row.addView(songThumb(song, 44), ui.margins(Ui.lp(ui.px(44), ui.px(44)), 2, 0, 8, 0));

            LinearLayout meta = ui.col();
            meta.addView(ui.ellipsize(ui.text(song.title, 14, TEXT, true), 1));
            if (!song.artist.isEmpty()) meta.addView(ui.ellipsize(ui.text(song.artist, 11, DIM, false), 1));
            // The source pill reads YouTube, Phone when there is a local file, or File otherwise.
            // The at pill is the offset from the session start: 90,000 ms passes 90.0 to
            // Track.fmt.
            LinearLayout chips = pills(
                pill(song.youtube() ? "YouTube" : (song.local.isEmpty() ? "File" : "Phone"), song.youtube() ? PINK : NEON),
                song.at > 0 && s.start > 0 ? pill("at " + Track.fmt((song.at - s.start) / 1000.0), TEXT) : null);
            meta.addView(chips, ui.margins(Ui.fillW(), 0, 3, 0, 0));
            row.addView(meta, ui.margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), 6, 0, 0, 0));

            row.addView(chip("A", NEON, v -> { act.loadSessionSong(song, 0); act.showMixer(); }),
                ui.margins(Ui.lp(ui.px(44), WRAP_CONTENT), 6, 0, 0, 0));
            row.addView(chip("B", PINK, v -> { act.loadSessionSong(song, 1); act.showMixer(); }),
                ui.margins(Ui.lp(ui.px(44), WRAP_CONTENT), 6, 0, 0, 0));
            // The ⋮ chip and a long press open the same song menu.
            row.addView(chip("⋮", DIM, v -> songMenu(s, idx)), ui.margins(Ui.lp(ui.px(40), WRAP_CONTENT), 6, 0, 0, 0));
            row.setOnLongClickListener(v -> { songMenu(s, idx); return true; });
            sessionList.addView(row, ui.margins(Ui.fillW(), 0, 0, 0, 6));
        }
    }

    /** PLAY, PLAY ALL and SHUFFLE of a saved session (relay for SessionClickListener). */
    static void playSessionOf(DjLibraryPane p, DjSessions.Session s, boolean shuffle) {
        // With shuffle set, the list of a copy is shuffled rather than that of the session passed
        // in.
        DjSessions.Session list = s;
        if (shuffle) { list = s.copy(); java.util.Collections.shuffle(list.songs); }
        p.act.playSession(list); p.act.showMixer();
    }

    void copySession(DjSessions.Session s) {
        StringBuilder sb = new StringBuilder();
        for (DjSessions.Song song : s.songs) {
            sb.append(song.title);
            // Each line is "Title — link", or just the title when the song has no link.
            if (!song.link.isEmpty()) sb.append(" — ").append(song.link);
            sb.append('\n');
        }
        // A null clipboard service skips the copy, but the toast still shows.
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("SyncWave session", sb.toString()));
        App.toast(act, "Copied " + s.songs.size() + " songs and their links");
    }

    void deleteSession(DjSessions.Session s) {
        List<Modal.Choice> ch = new ArrayList<>();
        ch.add(new Modal.Choice("del", "DELETE", "Remove this session and its song list"));
        act.padChoose("Delete this session?", s.title() + " · " + s.songs.size() + " songs", ch, null,
            ans -> finishDeleteSession(this, s, ans));
    }

    /**
     * After deleting, removes every history entry of that session and moves histAt back for each
     * one removed at or before it. Example: [tab:3, session:x, tab:2] at 1 becomes [tab:3, tab:2]
     * at 0, and tab:3 shows.
     */
    static void finishDeleteSession(DjLibraryPane p, DjSessions.Session s, String ans) {
        DjSessions.delete(p.act, s);
        // Drop the deleted session's pages from history.
        for (int i = p.hist.size() - 1; i >= 0; i--) {
            if (p.hist.get(i).equals("session:" + s.id)) {
                p.hist.remove(i);
                if (p.histAt >= i) p.histAt--;
            }
        }
        // histAt below zero means nothing at or before the old position survived. The
        // sessions list is added at the start and histAt is reset to 0.
        if (p.histAt < 0) { p.hist.add(0, "tab:3"); p.histAt = 0; }
        // Re-shows the entry now at histAt so the view leaves the deleted session.
        p.show(p.hist.get(p.histAt));
    }

    // ---- recorded mixes -----------------------------------------------------

    public void rebuildMixes() {
        // Lists the recordings folder from disk on each call and returns early before build.
        if (mixesList == null) return;
        mixesList.removeAllViews();
        java.io.File dir = DjRecorder.dir(act);
        // Only .wav and .m4a names are listed; listFiles gives null when the folder can't be read,
        // handled like an empty folder.
        java.io.File[] files = dir.listFiles(DjLibraryPane::isRecordingName);
        if (files == null || files.length == 0) {
            mixesList.addView(emptyNote("No recordings yet — tap ● REC under the crossfader to record your mix"), Ui.fillW());
            return;
        }
        // Newest first.
        java.util.Arrays.sort(files, DjLibraryPane::compareByModified);
        java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT);
        for (java.io.File f : files) {
            LinearLayout row = ui.col();
            row.setPadding(ui.px(12), ui.px(10), ui.px(12), ui.px(10));
            row.setBackground(act.panel());

            String name = f.getName();
            // The extension decides both the duration and the type label, WAV or, for .m4a, AAC.
            boolean wav = name.endsWith(".wav");
            // A WAV's duration comes from its size (44-byte header, 48 kHz 16-bit
            // stereo); AAC files show none.
            String dur = wav ? Track.fmt(Math.max(0, f.length() - 44) / (48000.0 * 2 * 2)) : null;
            // Size uses binary megabytes, so 5,242,880 bytes shows 5.0 MB. For the duration above,
            // a 19,200,044-byte WAV gives 19,200,000 / 192,000 = 100 seconds.
            String size = String.format(Locale.US, "%.1f MB", f.length() / (1024.0 * 1024));

            LinearLayout head = ui.row();
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.addView(well(R.drawable.ic_wavebars, 0xFFFF3B5C), ui.margins(Ui.lp(ui.px(40), ui.px(40)), 0, 0, 12, 0));
            LinearLayout texts = ui.col();
            // The shown name drops the .wav or .m4a ending, while the deck, share and delete
            // actions use the full file name.
            texts.addView(ui.ellipsize(ui.text(name.replaceFirst("\\.(wav|m4a)$", ""), 15, TEXT, true), 1));
            texts.addView(ui.ellipsize(ui.text(df.format(new java.util.Date(f.lastModified())) + " · "
                + (dur != null ? dur + " · " : "") + size + " · " + (wav ? "WAV" : "AAC"), 12, DIM, false), 1));
            head.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            row.addView(head, Ui.fillW());

            LinearLayout acts = ui.row();
            // Recordings go to a deck through the activity directly, not through LoadToDeck.
            acts.addView(chip("DECK A", NEON, v -> act.loadDownloadToDeck(f, name, 0)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            acts.addView(chip("DECK B", PINK, v -> act.loadDownloadToDeck(f, name, 1)),
                ui.margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), 6, 0, 0, 0));
            acts.addView(chip("SHARE", DIM, v -> shareMix(f)),
                ui.margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), 6, 0, 0, 0));
            acts.addView(chip("RENAME", DIM, v -> renameMix(f)),
                ui.margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), 6, 0, 0, 0));
            acts.addView(chip("DELETE", PINK, v -> deleteMixClick(this, name, size, f, v)), ui.margins(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f), 6, 0, 0, 0));
            row.addView(acts, ui.margins(Ui.fillW(), 0, 10, 0, 0));
            mixesList.addView(row, ui.margins(Ui.fillW(), 0, 0, 0, 8));
        }
    }

    static boolean isRecordingName(java.io.File d, String n) { return n.endsWith(".wav") || n.endsWith(".m4a"); }

    /** Newest first. */
    static int compareByModified(java.io.File a, java.io.File b) { return Long.compare(b.lastModified(), a.lastModified()); }

    /**
     * Shows the delete prompt with the file's name and size; choosing runs deleteMix.
     */
    static void deleteMixClick(DjLibraryPane p, String name, String size, java.io.File f, View v) {
        List<Modal.Choice> ch = new ArrayList<>();
        ch.add(new Modal.Choice("del", "DELETE", "The file is removed from this phone"));
        p.act.padChoose("Delete this recording?", name + " · " + size, ch, null,
            ans -> p.deleteMix(f, name));
    }

    /** Scans the file first to get a content Uri for the share sheet. */
    private void shareMix(java.io.File f) {
        // The scan callback's Uri is passed on through the main-thread handler before the share
        // sheet starts.
        android.media.MediaScannerConnection.scanFile(act, new String[]{f.getAbsolutePath()}, null,
            (path, uri) -> handler.post(() -> sendMixIntent(this, uri, f)));
    }

    static void sendMixIntent(DjLibraryPane p, android.net.Uri uri, java.io.File f) {
        // A null Uri means the scan gave no content entry for the file.
        if (uri == null) { App.toast(p.act, "Couldn't share this file"); return; }
        // The MIME type follows the extension, and the read grant lets the receiving app open the
        // content Uri.
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND)
            .setType(f.getName().endsWith(".wav") ? "audio/wav" : "audio/mp4")
            .putExtra(android.content.Intent.EXTRA_STREAM, uri)
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        p.act.startActivity(android.content.Intent.createChooser(send, "Share mix"));
    }

    private void renameMix(java.io.File f) {
        // only the base name is edited; the extension is kept
        String ext = f.getName().substring(f.getName().lastIndexOf('.'));
        // Prefills the field with the name minus its extension; listed files end in .wav or .m4a,
        // so a dot is there to find.
        android.widget.EditText in = ui.input("Name", f.getName().substring(0, f.getName().length() - ext.length()));
        new SwDialog(act).setTitle("Rename recording").setView(in)
            .setPositiveButton("Save", (d, w) -> onFileNameEntered(this, in, f, ext, d, w))
            .setNegativeButton("Cancel", null)
            .show();
    }

    /**
     * Characters that file systems commonly forbid are replaced: "Set 1/2?" becomes "Set 1_2_". An
     * empty name does nothing, and a name already taken is refused with a toast.
     */
    static void onFileNameEntered(DjLibraryPane p, android.widget.EditText in, java.io.File f, String ext, android.content.DialogInterface d, int w) {
        String base = in.getText().toString().trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        if (base.isEmpty()) return;
        java.io.File dst = new java.io.File(f.getParentFile(), base + ext);
        if (dst.exists()) { App.toast(p.act, "A recording with that name exists"); return; }
        if (f.renameTo(dst)) {
            // Both paths are rescanned so the media store drops the old name and picks up the new
            // one.
            android.media.MediaScannerConnection.scanFile(p.act, new String[]{f.getAbsolutePath(), dst.getAbsolutePath()}, null, null);
            p.rebuildMixes();
        } else App.toast(p.act, "Couldn't rename it");
    }

    private void deleteMix(java.io.File f, String name) {
        if (f.delete()) {
            // rescan so the media store forgets the file
            android.media.MediaScannerConnection.scanFile(act, new String[]{f.getAbsolutePath()}, null, null);
            App.toast(act, "Deleted " + name);
        } else App.toast(act, "Couldn't delete " + name);
        // The list is rebuilt whether or not the delete worked.
        rebuildMixes();
    }

    /**
     * Long-press menu of a sessions-list row; handleSessionMenu maps each choice key to an action.
     */
    private void sessionMenu(DjSessions.Session s) {
        List<Modal.Choice> ch = new ArrayList<>();
        ch.add(new Modal.Choice("open", "SONGS", "Open the session"));
        ch.add(new Modal.Choice("rename", "RENAME", "Give it a name"));
        ch.add(new Modal.Choice("delete", "DELETE", "Remove it and its song list"));
        act.padChoose(s.title(), s.songs.size() + " songs", ch, null, ans -> handleSessionMenu(this, s, ans));
    }

    static void handleSessionMenu(DjLibraryPane p, DjSessions.Session s, String ans) {
        // Answers that match none of the keys do nothing.
        if ("open".equals(ans)) p.navigate("session:" + s.id);
        else if ("rename".equals(ans)) p.renameSession(s);
        else if ("delete".equals(ans)) p.deleteSession(s);
    }

    /**
     * Prefills the current title; Save stores the text through DjSessions.rename and re-shows the
     * current history entry to redraw the title.
     */
    void renameSession(DjSessions.Session s) {
        android.widget.EditText in = ui.input("Name", s.title());
        new SwDialog(act).setTitle("Rename session").setView(in)
            .setPositiveButton("Save", (d, w) -> confirmRenameSession(this, s, in, d, w))
            .setNegativeButton("Cancel", null)
            .show();
    }

    static void confirmRenameSession(DjLibraryPane p, DjSessions.Session s, android.widget.EditText in, android.content.DialogInterface d, int w) {
        DjSessions.rename(p.act, s, in.getText().toString()); p.show(p.hist.get(p.histAt));
    }

    private void songMenu(DjSessions.Session s, int idx) {
        // An idx outside the list opens nothing.
        if (idx < 0 || idx >= s.songs.size()) return;
        DjSessions.Song song = s.songs.get(idx);
        List<Modal.Choice> ch = new ArrayList<>();
        ch.add(new Modal.Choice("from", "PLAY FROM HERE", "Auto mix plays this song and the ones after it"));
        ch.add(new Modal.Choice("a", "DECK A", "Load it on deck A"));
        ch.add(new Modal.Choice("b", "DECK B", "Load it on deck B"));
        // Move choices appear only where a move is possible: up from the second song on, down up
        // to the next-to-last.
        if (idx > 0) ch.add(new Modal.Choice("up", "MOVE UP", "One place earlier"));
        if (idx < s.songs.size() - 1) ch.add(new Modal.Choice("down", "MOVE DOWN", "One place later"));
        // Copy appears only when the song has a link or an audio address to copy.
        if (!song.link.isEmpty() || !song.audio.isEmpty()) ch.add(new Modal.Choice("copy", "COPY LINK", song.youtube() ? "Its YouTube link" : "Its file link"));
        ch.add(new Modal.Choice("remove", "REMOVE", "Take it out of this session"));
        act.padChoose(song.title, (idx + 1) + " of " + s.songs.size() + " · " + s.title(), ch, null, ans -> handleSongMenu(this, s, idx, song, ans));
    }

    static void handleSongMenu(DjLibraryPane p, DjSessions.Session s, int idx, DjSessions.Song song, String ans) {
        // The up, down and remove cases change the stored session, then re-show the current
        // history entry so the page redraws.
        switch (ans) {
            case "a": p.act.loadSessionSong(song, 0); p.act.showMixer(); break;
            case "b": p.act.loadSessionSong(song, 1); p.act.showMixer(); break;
            // Plays a copy holding this song and the ones after it: five songs and idx 2 give
            // songs 3, 4 and 5.
            case "from": {
                DjSessions.Session fromHere = s.copy();
                fromHere.songs.clear();
                fromHere.songs.addAll(s.songs.subList(idx, s.songs.size()));
                p.act.playSession(fromHere); p.act.showMixer();
                break;
            }
            case "up": DjSessions.moveSong(p.act, s, idx, -1); p.show(p.hist.get(p.histAt)); break;
            case "down": DjSessions.moveSong(p.act, s, idx, 1); p.show(p.hist.get(p.histAt)); break;
            case "copy": {
                ClipboardManager cm = (ClipboardManager) p.act.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the link when there is one, else the audio address.
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("SyncWave song", song.link.isEmpty() ? song.audio : song.link));
                App.toast(p.act, "Link copied");
                break;
            }
            case "remove":
                DjSessions.removeSong(p.act, s, idx);
                App.toast(p.act, "Removed " + song.title);
                p.show(p.hist.get(p.histAt));
                break;
        }
    }

    /**
     * The cache key joins title, link and local path behind an "ss" prefix, so a song gets the
     * same thumbnail on the list and detail pages.
     */
    private View songThumb(DjSessions.Song song, int dp) {
        return thumb(dp, "ss" + song.title + song.link + song.local, () -> artOf(song.local, song.link));
    }

    /**
     * Icon tile used where there is no cover: a dark rounded frame with a border in the colour at
     * 40% alpha.
     */
    private View well(int drawable, int color) {
        FrameLayout f = new FrameLayout(act);
        f.setBackground(ui.round(0xFF0D1015, 10, Ui.alpha(color, 0.4f)));
        ImageView img = new ImageView(act);
        img.setImageResource(drawable);
        img.setColorFilter(color);
        f.addView(img, new FrameLayout.LayoutParams(ui.px(20), ui.px(20), Gravity.CENTER));
        return f;
    }

    /** A row of metadata pills; null entries are skipped. */
    private LinearLayout pills(View... chips) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (View chip : chips) {
            if (chip == null) continue;
            row.addView(chip, ui.margins(Ui.wrap(), 0, 0, 5, 0));
        }
        return row;
    }

    /**
     * Small rounded label with text in the colour and a fill of the same colour at 16% alpha.
     */
    private View pill(String text, int color) {
        TextView pl = ui.text(text, 10.5f, color, true);
        pl.setMaxLines(1);
        pl.setPadding(ui.px(7), ui.px(2), ui.px(7), ui.px(2));
        pl.setBackground(ui.round(Ui.alpha(color, 0.16f), 999, 0));
        return pl;
    }

    /** "1 h 42 min" / "38 min" / "under a minute". */
    private static String span(long millis) {
        // Negative spans count as zero. Example: 6,120,000 ms is 6,120 s or 102 min and prints "1
        // h 42 min"; 59,999 ms prints under a minute.
        long s = Math.max(0, millis) / 1000;
        long m = s / 60;
        if (m < 1) return "under a minute";
        if (m < 60) return m + " min";
        return (m / 60) + " h " + (m % 60) + " min";
    }

    /**
     * A rail key is a column of icon then label; litKey reads them by position, so this order must
     * stay.
     */
    private LinearLayout sideKey(int drawable, String label, String desc, View.OnClickListener click) {
        LinearLayout key = ui.col();
        key.setGravity(Gravity.CENTER);
        key.setPadding(0, ui.px(6), 0, ui.px(5));
        ImageView img = new ImageView(act);
        img.setImageResource(drawable);
        img.setColorFilter(DIM);
        key.addView(img, Ui.lp(ui.px(20), ui.px(20)));
        TextView t = ui.ellipsize(ui.text(label, 9, DIM, true), 1);
        t.setGravity(Gravity.CENTER);
        key.addView(t, ui.margins(Ui.fillW(), 0, 3, 0, 0));
        key.setContentDescription(desc);
        // Starts unlit; litKey swaps in the lit or unlit background later.
        key.setBackground(ui.ripple(act.flat(false, NEON, 10), true));
        key.setOnClickListener(click);
        return key;
    }

    // ---- shared widgets ---------------------------------------------------

    private View emptyNote(String text) {
        TextView t = ui.text(text, 13, DIM, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(ui.px(16), ui.px(40), ui.px(16), ui.px(40));
        return t;
    }

    // ---- routing ----------------------------------------------------------

    public void openTab(int tab) { if (root == null) build(); navigate("tab:" + tab); }

    /**
     * Builds if needed, switches to the browser tab, then shows the URL in the address bar and
     * loads it through goUrl, which ignores null or blank input.
     */
    public void openBrowser(String url) {
        if (root == null) build();
        navigate("tab:0");
        if (urlBar != null && url != null) urlBar.setText(url);
        goUrl(url);
    }

    public void openSongs(int target) {
        if (root == null) build();
        // The picker's target is set before navigating, so the Songs page shows with it already in
        // place.
        songs.setTarget(target);
        navigate("tab:" + SONGS);
    }

    private void restore() {
        // With no history yet the remembered tab, Songs at first, becomes the first entry; after
        // that the current entry is shown again.
        if (histAt < 0) navigate("tab:" + tab); else show(hist.get(histAt));
    }

    /**
     * Pushes an entry like a browser: entries after histAt are dropped, the new one is appended,
     * the list is cut to the 50 newest, and histAt points at the end. Example: [a, b, c] at 0 plus
     * d gives [a, d] at 1.
     */
    void navigate(String entry) {
        // Repeating the current entry only refreshes it.
        if (histAt >= 0 && entry.equals(hist.get(histAt))) { show(entry); return; }

        while (hist.size() > histAt + 1) hist.remove(hist.size() - 1);
        hist.add(entry);
        while (hist.size() > 50) hist.remove(0);
        // Set after trimming, so dropping old entries from the front leaves histAt on the new
        // entry.
        histAt = hist.size() - 1;
        show(entry);
    }

    /**
     * Applies one history entry to the views without changing the history. Page visibility, tab
     * chips, rail keys, nav texts and arrow dimming all follow from the entry, and the list pages
     * are rebuilt on each visit.
     */
    private void show(String entry) {
        String id = entry;
        int open;
        DjSessions.Session ofSession = null;
        // Session pages are addressed by their id; if the session has since been
        // deleted the visit falls back to the list.
        if (id.startsWith("session:")) {
            // substring(8) strips "session:"; a missing session makes the entry render as the
            // sessions list while the history keeps it as written.
            ofSession = DjSessions.find(act, id.substring(8));
            if (ofSession == null) id = "tab:3";
        }
        // A session page counts as tab 3 for chips and keys; otherwise substring(4) reads N from
        // "tab:N".
        if (ofSession != null) open = 3;
        else open = Integer.parseInt(id.substring(4));
        tab = open;

        browserPage.setVisibility(open == 0 ? View.VISIBLE : View.GONE);
        downloadsPage.setVisibility(open == 2 ? View.VISIBLE : View.GONE);
        sessionsPage.setVisibility(open == 3 && ofSession == null ? View.VISIBLE : View.GONE);
        sessionPage.setVisibility(ofSession != null ? View.VISIBLE : View.GONE);
        mixesPage.setVisibility(open == 4 ? View.VISIBLE : View.GONE);
        songsPage.setVisibility(open == SONGS ? View.VISIBLE : View.GONE);
        navRow.setVisibility(open == SONGS ? View.GONE : View.VISIBLE);
        if (open == SONGS) songs.onShow();

        // Chips and keys are painted per tab number; null slots such as index 1 are skipped.
        for (int i = 0; i < tabChips.length; i++) {
            boolean on = i == open;
            TextView ch = tabChips[i];
            if (ch != null) {
                ch.setTextColor(on ? TEXT : DIM);
                ch.setBackground(act.flat(on, NEON, 10));
            }
            // The Songs key stays dark while the queue or requests filter shows;
            // those have their own keys.
            boolean side = on && !(i == SONGS && songs != null
                && (songs.filterNow() == SongPicker.FILTER_QUEUE || songs.filterNow() == SongPicker.FILTER_REQUESTS));
            litKey(sideKeys[i], side, TEXT, DIM, NEON);
        }
        paintListKeys();
        // The WebView is resumed only while the browser tab shows and paused otherwise.
        if (web != null) { if (open == 0) web.onResume(); else web.onPause(); }

        shownSession = ofSession != null ? ofSession.id : null;
        if (ofSession != null) {
            navTitle.setText("Sessions  ›  " + ofSession.title());
            navSub.setText(ofSession.songs.size() + (ofSession.songs.size() == 1 ? " song" : " songs"));
            rebuildSession(ofSession);
        } else {
            navTitle.setText(TAB_NAMES[open]);
            navSub.setText(TAB_SUBS[open]);
        }
        // The arrows dim to 35% when there is nothing to go back or forward to.
        navBack.setAlpha(histAt > 0 ? 1f : 0.35f);
        navFwd.setAlpha(histAt < hist.size() - 1 ? 1f : 0.35f);

        // DJ Loads, sessions and mixes are rebuilt from their stores each time their page is
        // shown.
        if (open == 2) rebuildDownloads();
        if (open == 3 && ofSession == null) rebuildSessions();
        if (open == 4) rebuildMixes();
    }

    private void showSub(int which) { navigate("tab:" + which); }

    /** Whether the compact pane shows this tab; for Songs with a filter of 0 or
     * more, whether that filter shows, and with a negative one, whether neither
     * the queue nor the requests filter does. */
    private boolean showing(int which, int filter) {
        // Outside compact mode this is false for every tab, so a rail-key tap just switches tabs.
        if (!compactOn || tab != which) return false;

        if (which == SONGS && songs != null) {
            int held = songs.filterNow();

            // held2 is true while the queue or requests filter shows. Example: in compact mode on
            // Songs with the queue filter, showing(SONGS, -1) is false and showing(SONGS,
            // FILTER_QUEUE) is true.
            boolean held2 = held == SongPicker.FILTER_QUEUE || held == SongPicker.FILTER_REQUESTS;
            if (filter < 0) return !held2;
            return held == filter;
        }
        return filter < 0;
    }

    /**
     * Unlike show(), which lights the current tab's key in either mode, this lights a key only
     * when showing() holds, which needs compact mode.
     */
    private void paintSide() {
        for (int i = 0; i < sideKeys.length; i++) litKey(sideKeys[i], showing(i, -1), TEXT, DIM, NEON);
    }

    private void litKey(LinearLayout key, boolean lit, int onColour, int offColour, int accent) {
        // Null keys such as slot 1 are ignored; child 0 is the icon and child 1 the label.
        if (key == null) return;
        key.setBackground(act.flat(lit, accent, 10));
        ((ImageView) key.getChildAt(0)).setColorFilter(lit ? onColour : offColour);
        ((TextView) key.getChildAt(1)).setTextColor(lit ? onColour : offColour);
    }

    /** Lights the queue and requests keys for the filter the song picker shows. */
    public void paintListKeys() {
        // Each key lights only while Songs is the current tab and the picker's filter matches it.
        int held = songs == null ? -99 : songs.filterNow();

        litKey(queueKey, tab == SONGS && held == SongPicker.FILTER_QUEUE, TEXT, DIM, NEON);
        litKey(requestsKey, tab == SONGS && held == SongPicker.FILTER_REQUESTS, TEXT, DIM, NEON);
    }

    /** Steps back in the pane's own history. True when there was a page to
     * step back to. */
    public boolean goBack() {
        // histAt of 0 or -1 means no earlier entry, and false lets the caller handle the key.
        if (histAt <= 0) return false;
        histAt--;
        show(hist.get(histAt));
        return true;
    }

    /**
     * Moves to the entry after histAt if there is one and returns whether it moved.
     */
    public boolean goForward() {
        if (histAt >= hist.size() - 1) return false;
        histAt++;
        show(hist.get(histAt));
        return true;
    }

    // ---- lifecycle --------------------------------------------------------

    public void onFocus() { if (tab == SONGS && songs != null) songs.checkClipboard(); }

    /** Mutes and pauses any media in the page, since hiding the view doesn't stop it. */
    public void onHide() {
        // Stops following download changes while hidden and clears the picker's target.
        AudioDownloads.unwatch(dlListener);
        if (songs != null) songs.setTarget(-1);
        // The script mutes and pauses every video and audio element, swallowing errors per
        // element, before onPause.
        if (web != null) web.evaluateJavascript(
            "document.querySelectorAll('video,audio').forEach(function(v){try{v.muted=true;v.pause();}catch(e){}})", null);
        if (web != null) web.onPause();
    }

    public void onShow() {
        // Mirrors onHide: the WebView resumes only on the browser tab, and DJ Loads is refreshed
        // if it shows, since changes while hidden were not followed.
        if (tab == 0 && web != null) web.onResume();
        if (tab == SONGS) songs.onShow();
        AudioDownloads.watch(dlListener);
        if (tab == 2) rebuildDownloads();
    }

    public void destroy() {
        AudioDownloads.unwatch(dlListener);
        if (songs != null) songs.destroy();
        if (pickDialog != null) pickDialog.dismiss();
        // Pending posts are dropped so no queued callback touches the views after teardown.
        handler.removeCallbacksAndMessages(null);
        // The WebView is stopped, emptied with about:blank and destroyed; the field is then
        // cleared, so later web != null checks skip it.
        for (WebView w : new WebView[]{web}) {
            if (w != null) { w.stopLoading(); w.loadUrl("about:blank"); w.destroy(); }
        }
        web = null;
        // shutdownNow interrupts running tasks on both pools.
        net.shutdownNow();
        thumbPool.shutdownNow();
    }

    /** Uploads the file to the room as the next song. */
    public void uploadToRoom(java.io.File file, String title, RoomSession.Result result) {
        // A missing room, a null file or a file not on disk all get the same toast and no upload.
        if (room == null || file == null || !file.exists()) { App.toast(act, "File missing"); return; }
        App.toast(act, "Sending to room…");
        // The upload runs on the room's background thread, and its outcome comes back through the
        // main-thread handler.
        room.runInBackground(() -> uploadMixToRoom(this, file, result, title));
    }

    /** The upload itself, on the room's background thread. */
    static void uploadMixToRoom(DjLibraryPane p, java.io.File file, RoomSession.Result result, String title) {
        // try-with-resources closes the stream whether the upload returns or throws.
        try (var is = new java.io.FileInputStream(file)) {
            org.json.JSONObject r = p.room.api.upload(p.room.roomId, is, file.length(),
                file.getName(), "mode=next");
            // queued is -1 when the response is null or lacks the field, which finishRoomUpload
            // treats as a failure.
            int queued = r != null ? r.optInt("queued", -1) : -1;
            p.handler.post(() -> finishRoomUpload(p, queued, result, r, title));
        } catch (Exception error) {
            p.handler.post(() -> showUploadError(p, error));
        }
    }

    static void finishRoomUpload(DjLibraryPane p, int queued, RoomSession.Result result, org.json.JSONObject r, String title) {
        // The room session is kicked before the outcome is reported, on success and failure alike.
        p.room.kick();
        // A positive queued count is success: the result callback gets the raw response, or a
        // toast names the title when no callback was given.
        if (queued > 0) {
            if (result != null) result.ok(r);
            else App.toast(p.act, "Added: " + title);
        } else App.toast(p.act, "Couldn't add file");
    }

    /**
     * Shows the exception's message, or a fixed text when it has none.
     */
    static void showUploadError(DjLibraryPane p, Exception error) {
        App.toast(p.act, error.getMessage() == null ? "Upload failed" : error.getMessage());
    }

    /**
     * Back is taken in order: clear a DJ Loads selection, step back in the web page, let the song
     * picker use it, then step back in the pane history. False means nothing took it.
     */
    public boolean onBack() {
        if (tab == 2 && !dlSelected.isEmpty()) { dlSelected.clear(); rebuildDownloads(); return true; }
        if (tab == 0 && web != null && web.canGoBack()) { web.goBack(); return true; }
        if (tab == SONGS && songs.onBack()) return true;
        return goBack();
    }

    // ---- relays for the click and callback dispatchers ----------------------

    static void refreshDownloadsClick(DjLibraryPane p, View v) { p.rebuildDownloads(); }

    /**
     * This and the relays around it take the pane as their first argument and forward to its
     * members.
     */
    static void refreshDownloads(DjLibraryPane p) { p.rebuildDownloads(); }

    static void refreshDownloadList(DjLibraryPane p) { p.rebuildDownloads(); }

    static void closePane(DjLibraryPane p, View v) { p.closeIt(); }

    static void selectTab(DjLibraryPane p, int position, View v) { p.showSub(position); }

    /** A tab's menu: the tab shows, and on Songs the sort menu opens at the tab. */
    static void tabMenu(DjLibraryPane p, int position, View v) {
        p.showSub(position);
        // The sort menu is anchored at the tapped view.
        if (position == SONGS) p.songs.chooseSort(v);
    }

    static void openQuickLink(DjLibraryPane p, String[] qk, View v) { if (p.web != null) p.web.loadUrl(qk[1]); }

    static void openSongMenu(DjLibraryPane p, DjSessions.Session s, int idx, View v) { p.songMenu(s, idx); }

    static boolean openSongMenuLong(DjLibraryPane p, DjSessions.Session s, int idx, View v) { p.songMenu(s, idx); return true; }

    static boolean openSessionMenuLong(DjLibraryPane p, DjSessions.Session s, View v) { p.sessionMenu(s); return true; }

    static void queueLinksConfirmed(DjLibraryPane p, ArrayList<String[]> links, android.content.DialogInterface d, int w) { p.act.queueLinks(links); }

    static void deleteSelectedClick(DjLibraryPane p, List<AudioDownloads.Item> items, View v) { p.deleteSelected(items); }

    static Bitmap downloadArt(DjLibraryPane p, AudioDownloads.Item item) { return p.artOf(item.path, item.sourceUrl); }

    static Bitmap songArt(DjLibraryPane p, DjSessions.Song song) { return p.artOf(song.local, song.link); }

    static void finishDeleteMix(DjLibraryPane p, java.io.File f, String name, String ans) { p.deleteMix(f, name); }

    static void shareMixFile(DjLibraryPane p, java.io.File f, View v) { p.shareMix(f); }

    /** The other action on a recorded mix: rename it. */
    static void onFileAction(DjLibraryPane p, java.io.File f, View v) { p.renameMix(f); }

    static void loadMixToDeckA(DjLibraryPane p, java.io.File f, String name, View v) { p.act.loadDownloadToDeck(f, name, 0); }

    static void loadMixToDeckB(DjLibraryPane p, java.io.File f, String name, View v) { p.act.loadDownloadToDeck(f, name, 1); }

    static void loadSongToDeckA(DjLibraryPane p, DjSessions.Song song, View v) { p.act.loadSessionSong(song, 0); p.act.showMixer(); }

    static void loadSongToDeckB(DjLibraryPane p, DjSessions.Song song, View v) { p.act.loadSessionSong(song, 1); p.act.showMixer(); }

    /**
     * The target is read from the picker when the pick arrives, not when the picker was built.
     */
    static void songPickedFrom(DjLibraryPane p, int deck, String link) { p.act.songPicked(deck, link, p.songs.target()); }

    // The entries of an older pane layout: its search, folder, recent and favourites entries
    // open the song picker's filters, playlists open the sessions, and the sort keys order
    // DJ Loads.
    static void openSearch(DjLibraryPane p, View v) { p.openSongsFilter(SongPicker.FILTER_ALL); }

    static void openFolders(DjLibraryPane p, View v) { p.openSongsFilter(SongPicker.FILTER_PHONE); }

    static void openRecent(DjLibraryPane p, View v) { p.openSongsFilter(SongPicker.FILTER_RECENT); }

    static void openFavorites(DjLibraryPane p, View v) { p.openSongsFilter(SongPicker.FILTER_QUEUE); }

    static void openPlaylists(DjLibraryPane p, View v) { p.showSub(3); }

    static void openDownloads(DjLibraryPane p, View v) { p.showSub(2); }

    static void clearSearch(DjLibraryPane p, View v) { p.songs.clearSearch(v); }

    static void sortByTitle(DjLibraryPane p, View v) { p.sortDownloads((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title)); }

    static void sortByArtist(DjLibraryPane p, View v) {
        // A null artist sorts as an empty string, so such items come first.
        p.sortDownloads((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.artist == null ? "" : a.artist, b.artist == null ? "" : b.artist));
    }

    /** Slowest first; files without a BPM reading go last. */
    static void sortByBpm(DjLibraryPane p, View v) {
        // Unknown BPM becomes Double.MAX_VALUE and sorts last: 90, 128, then unknown.
        p.sortDownloads((a, b) -> Double.compare(bpmOf(p, a) > 0 ? bpmOf(p, a) : Double.MAX_VALUE, bpmOf(p, b) > 0 ? bpmOf(p, b) : Double.MAX_VALUE));
    }

    /** The BPM the library scan read for the file of a DJ Load, 0 when unknown. */
    private static double bpmOf(DjLibraryPane p, AudioDownloads.Item item) {
        // Matches only by file name against the phone library scan; items without a path or
        // without a matching song read 0.
        if (item.path == null) return 0;
        String name = new java.io.File(item.path).getName();
        // Each call walks the library list, and the BPM sort calls this for both items on every
        // comparison.
        for (MusicLibrary.Song s : MusicLibrary.songs(p.act, false)) if (name.equals(s.file)) return BpmSync.bpm(p.act, s);
        return 0;
    }

    static void loadToDeckA(DjLibraryPane p, View v) { p.loadSelected(0); }

    static void loadToDeckB(DjLibraryPane p, View v) { p.loadSelected(1); }

    /**
     * Like showSongsFilter but without the close-on-second-tap check or the rail repaint.
     */
    private void openSongsFilter(int filter) {
        navigate("tab:" + SONGS);
        songs.showFilter(filter);
        paintListKeys();
    }

    /**
     * The order stays in dlOrder, so it holds for later rebuilds until another sort replaces it.
     */
    private void sortDownloads(java.util.Comparator<AudioDownloads.Item> order) {
        dlOrder = order;
        showSub(2);
        rebuildDownloads();
    }

    /** Loads the first selected DJ Load onto a deck. */
    private void loadSelected(int deck) {
        // Walks the list in AudioDownloads order, not dlOrder, and loads the first selected item
        // with a file; without a LoadToDeck every item is skipped and the toast shows.
        for (AudioDownloads.Item item : AudioDownloads.all(act)) {
            if (item.path == null || !dlSelected.contains(dlKey(item)) || loadToDeck == null) continue;
            loadToDeck.loadFile(new java.io.File(item.path), item.title, deck);
            return;
        }
        App.toast(act, "Select a song in DJ Loads first");
    }

    // Skin colours; the constructor replaces them with the skin's picks.
    private static int BG = 0xFF0B0E14;
    /**
     * These defaults hold only until the first pane is constructed and writes the skin's picks
     * over them.
     */
    private static int NEON = 0xFF00A3FF;
    private static int PINK = 0xFFFF2D55;
    private static int LINE = 0xFF2A3148;
    private static int CARD = 0xFF12161F;
    private static int TEXT = 0xFFF2F4FA;
    private static int DIM = 0xFF8B92A8;

    private static String sourceOf(AudioDownloads.Item item) {
        if (item.fromYoutube) return "YouTube";
        if (item.sourceUrl == null || item.sourceUrl.isEmpty()) return "This phone";
        String host = android.net.Uri.parse(item.sourceUrl).getHost();
        return host == null ? "Web" : host.replaceFirst("^www\\.", "");
    }

    private static String ytThumb(String url) {
        String id = url == null ? null : LocalHub.youtubeId(url);
        // Builds the still-image URL for the video id; other links give null, which artOf then
        // returns as no art.
        return id == null ? null : "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
    }

    /**
     * Binary units: 500 prints "500 B", 1,536 prints "1.5 KB" and 5,242,880 prints "5.0 MB".
     */
    private static String fmtSize(long b) {
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format(Locale.US, "%.1f KB", b / 1024.0);
        return String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024));
    }

    private static String statusLabel(AudioDownloads.Item item) {
        if ("queued".equals(item.status)) return "Waiting…";
        // Example: 1,000,000 of 4,000,000 bytes prints "Downloading 25%"; with no total or no
        // bytes yet the text depends on the source.
        if ("running".equals(item.status)) {
            if (item.total > 0 && item.bytes > 0) return "Downloading " + (item.bytes * 100 / item.total) + "%";
            // Before any bytes arrive a YouTube download is still finding its audio.
            if (item.fromYoutube) return "Finding the audio on YouTube…";
            return "Downloading…";
        }
        if ("error".equals(item.status)) return "Error";
        // Any other status, such as done, shows the byte size.
        return fmtSize(item.bytes);
    }

}
