package tech.bellevo.syncwave;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import compat.AppActivity;

import org.json.JSONArray;

public final class TvActivity extends AppActivity {
    /** Engine fit modes (ExoPlayer AspectRatioFrameLayout.RESIZE_MODE_*). */
    private static final int[] FIT_MODES = {
            AspectRatioFrameLayout.RESIZE_MODE_FIT,
            AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
            AspectRatioFrameLayout.RESIZE_MODE_FILL};
    /**
     * Must stay the same length and order as FIT_MODES, because fit indexes both arrays.
     */
    private static final String[] FIT_NAMES = {"Fit", "Fill (zoom)", "Stretch"};
    private ImageView bigLogo;
    private LinearLayout bottomBar;
    private Set<String> broken;
    private View chrome;
    private ImageButton clearSearchBtn;
    private boolean fastScroll;
    private Set<String> favs;
    /**
     * Index into FIT_MODES and FIT_NAMES.
     */
    private int fit;
    private boolean fullscreen;
    private ImageButton guideBtn;
    private Set<String> hiddenChannels;
    private boolean hudVisible;
    private boolean lean;
    private RecyclerView list;
    private boolean muted;
    private Dialog openDialog;
    private TextView osd;
    private FrameLayout panelHost;
    private ExoPlayer player;
    private IptvStore.Channel playing;
    private EditText search;
    private LinearLayout sidePanel;
    /**
     * Number of automatic skips since the last played channel. Capped at 8 in fail().
     */
    private int skipsInRow;
    private TextView status;
    /**
     * Index of the link of playing that is currently tried.
     */
    private int streamAt;
    private boolean topOnly;
    private Ui ui;
    private ImageButton unlockBtn;
    private final Handler h = new Handler(Looper.getMainLooper());
    private boolean panelOpen = true;
    private boolean chromeVisible = true;
    private List<IptvStore.Channel> all = new ArrayList<>();
    private final List<IptvStore.Channel> shown = new ArrayList<>();
    private String countryFilter = "";
    private String languageFilter = "";
    private final Runnable timeout = new TvActivityRunnable(this, 9);

    private View buildSearchBar(boolean tall) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(ui.round(tall ? 0x33FFFFFF : ui.surface, tall ? 14 : 12, tall ? 0x44FFFFFF : ui.line));
        row.setPadding(ui.px(10), ui.px(tall ? 4 : 2), ui.px(4), ui.px(tall ? 4 : 2));
        ImageView mag = new ImageView(this);
        mag.setImageResource(R.drawable.ic_search);
        mag.setColorFilter(tall ? 0xCCFFFFFF : ui.muted);
        row.addView(mag, Ui.lp(ui.px(20), ui.px(20)));
        search = new EditText(this);
        search.setHint(tall ? "Search channels, countries…" : "Search channels, categories, countries");
        search.setHintTextColor(tall ? 0x99FFFFFF : ui.muted);
        search.setTextColor(tall ? 0xFFFFFFFF : ui.text);
        search.setBackground(null);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setFocusable(true);
        search.setFocusableInTouchMode(true);
        if (tall) search.setMinHeight(ui.px(44));
        TvActivityRunnable apply = new TvActivityRunnable(this, 3);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is debounced. The pending apply is removed before a new one is
                // posted, so only the last edit within 250 ms runs the search.
                TvActivity.runPaintClearSearch(TvActivity.this);
                h.removeCallbacks(apply);
                h.postDelayed(apply, 250);
            }
        });
        // The IME search action gets the same runnable, so it can apply the query without waiting
        // for the debounce.
        search.setOnEditorActionListener(new TvEditorActionListener(this, apply, 1));
        row.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        clearSearchBtn = ui.icon(R.drawable.ic_x, "Clear search",
                tall ? 0xCCFFFFFF : ui.muted, tall ? 44 : 36, new SettingsAction(this, 26));
        clearSearchBtn.setFocusable(true);
        clearSearchBtn.setVisibility(View.GONE);
        row.addView(clearSearchBtn);
        View mic = ui.icon(R.drawable.ic_mic, "Search by voice",
                tall ? 0xCCFFFFFF : ui.muted, tall ? 44 : 36,
                new TvClickListener(this, 1));
        mic.setFocusable(true);
        row.addView(mic);
        return row;
    }

    private View buildSidePanel() {
        sidePanel = ui.col();
        sidePanel.setBackgroundColor(Ui.alpha(ui.bg, 0.96f));
        sidePanel.setElevation(ui.px(12));
        sidePanel.setClickable(true);

        LinearLayout header = ui.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(ui.px(14), ui.px(8), ui.px(6), ui.px(4));
        LayoutHelpers.addWeightedView(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1,
                header, ui.text("Channels", 16, ui.text, true));
        header.addView(ui.icon(R.drawable.ic_x, "Hide channels", ui.muted, 40, new SettingsAction(this, 11)));
        sidePanel.addView(header, Ui.fillW());
        sidePanel.setVisibility(View.GONE);
        return sidePanel;
    }

    /** True when moving focus up lands in the bottom bar, the chrome or the guide button. */
    private boolean canMoveUp() {
        View focused = getCurrentFocus();
        if (focused == null) return false;
        View above = focused.focusSearch(View.FOCUS_UP);
        // The candidate must be a different, on-screen view. Otherwise moving up would stay put or
        // land on something hidden.
        if (above != null && above != focused && above.isShown()) {
            return isInside(above, bottomBar) || isInside(above, chrome) || above == guideBtn;
        }
        return false;
    }

    private String catName(String id) {
        switch (id) {
            case "broken":
                return "⚠ Not working";
            case "locked":
                return "🔒 Locked";
            case "recent":
                return "⏲ Recent";
            case "featured":
                return "★ Featured";
            case "all":
                return "All";
            case "fav":
                return "♥ Favorites";
            // Unknown ids are shown as they are.
            default:
                return id;
        }
    }

    private void channelOptions(final IptvStore.Channel c) {
        boolean fav = favs.contains(c.key());
        ArrayList<String> label = new ArrayList<>();
        // label and run are parallel lists. Each entry added to one must be added to the other at
        // the same position, or a tap runs the wrong action.
        ArrayList run = new ArrayList<>();
        label.add("▶  Play");
        run.add(new TvChannelAction(this, c, 2));
        label.add(fav ? "♥  Remove from favorites" : "♥  Add to favorites");
        run.add(new TvChannelAction(this, c, 3));
        if (c.epg != null) {
            label.add("📅  Programme guide");
            run.add(new TvChannelAction(this, c, 4));
        }
        label.add("🚫  Hide this channel");
        run.add(new TvChannelAction(this, c, 5));
        if (isBroken(c)) {
            label.add("↺  Try it again");
            run.add(new TvChannelAction(this, c, 6));
        }

        // For example: "News · <country> · <language> · 3 links". The error line is added only for
        // broken channels with a recorded error.
        String info = c.group
                + (country(c).isEmpty() ? "" : " · " + country(c))
                + (c.language == null ? "" : " · " + c.language)
                + (c.streams.size() > 1 ? " · " + c.streams.size() + " links" : "")
                + (isBroken(c) && c.err != null ? "\nNot working: " + c.err : "");
        openDialog = new SwDialog(this)
                .setTitle(c.name)
                .setMessage(null)
                .setItems(label.toArray(new String[0]), new DialogDispatcher(run, 8))
                .setNegativeButton("Close", null)
                .create();
        // The title is set again after create() so it also carries the info line under the channel
        // name.
        openDialog.setTitle(c.name + "\n" + info);
        openDialog.show();
    }

    private TextView chip(String label, boolean on, View.OnClickListener onClick) {
        TextView c = ui.chip(label, on, onClick);
        c.setFocusable(true);
        c.setMinHeight(ui.px(lean ? 40 : 32));
        // In lean mode, unselected chips get white text on a translucent pill so they stay
        // readable over video.
        if (lean && !on) {
            c.setTextColor(0xFFFFFFFF);
            c.setBackground(ui.ripple(ui.round(0x22FFFFFF, 999, 0x33FFFFFF), true));
        }
        return c;
    }

    private View choice(String label, String desc, boolean on, View.OnClickListener onClick) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.px(12), ui.px(10), ui.px(10), ui.px(10));
        row.setFocusable(true);
        row.setClickable(true);
        row.setBackground(ui.ripple(ui.round(on ? 0x22FFFFFF : 0x0FFFFFFF, 10, 0), true));
        row.setOnClickListener(onClick);
        row.addView(ui.text(label, lean ? 15 : 14, 0xFFFFFFFF, on));
        if (desc != null) {
            row.addView(ui.text("  " + desc, lean ? 12.5f : 11.5f, 0x99FFFFFF, false));
        }
        row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        ImageView mark = new ImageView(this);
        mark.setImageResource(on ? R.drawable.ic_check : R.drawable.ic_x);
        mark.setColorFilter(on ? 0xFFE50914 : 0x00000000);
        row.addView(mark, Ui.lp(ui.px(20), ui.px(20)));
        LinearLayout.LayoutParams lp = Ui.fillW();
        lp.bottomMargin = ui.px(4);
        row.setLayoutParams(lp);
        return row;
    }

    private void clearSearch() {
        // Applied directly first, because setText("") only reaches the search through the 250 ms
        // debounce in the text watcher.
        applySearch("", true);
        if (search != null) {
            search.setText("");
            search.requestFocus();
        }
        paintClearSearch();
    }

    private static String clock(long ms) {
        long s = ms / 1000;
        // At an hour or more the hours field is added. 3725000 ms gives "1:02:05" and 125000 ms
        // gives "2:05". Locale.ROOT keeps ASCII digits.
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /** Country of a channel, with the stored code mapped to a name when one is known. */
    private String country(IptvStore.Channel c) {
        // Returns "" for a missing code, and the raw code when the catalog has no name for it.
        if (c.country == null || c.country.isEmpty()) return "";
        String name = Catalog.meta().countryNames.get(c.country);
        return name != null ? name : c.country;
    }

    /** Languages of the channels that pass the current filters, with channel counts. */
    private List<Catalog.Item> countryLanguages() {
        Map<String, Integer> present = new HashMap<>();
        Set<String> offCo = TvPrefs.off(this, "country");
        Set<String> offCat = TvPrefs.off(this, "category");
        Set<String> offLang = TvPrefs.off(this, "language");
        for (IptvStore.Channel c : all) {
            // The same exclusions as the channel list apply: broken, locked and user-hidden
            // channels never count toward a language.
            if (isBroken(c) || isLocked(c) || userHides(c, offCo, offCat, offLang)) {
                continue;
            }
            // An empty countryFilter means every country.
            if (!countryFilter.isEmpty()
                    && !countryFilter.equals(c.country)) {
                continue;
            }
            // Only the first code of a comma-separated list counts, so "en, fr" is tallied once
            // under "en". A blank or missing language is skipped.
            String code = c.language == null ? "" : c.language.split(",")[0].trim();
            if (code.isEmpty()) continue;
            present.put(code, present.containsKey(code) ? present.get(code) + 1 : 1);
        }
        Map<String, Catalog.Item> known = new HashMap<>();
        for (Catalog.Item l : Catalog.meta().languages) known.put(l.id, l);
        List<Catalog.Item> result = new ArrayList<>();
        for (Map.Entry<String, Integer> e : present.entrySet()) {
            Catalog.Item k = known.get(e.getKey());
            // Codes missing from the catalog keep the code as their name and get an empty flag.
            result.add(new Catalog.Item(e.getKey(),
                    k != null ? k.name : e.getKey(),
                    k != null ? k.flag : "", e.getValue()));
        }
        Collections.sort(result, new ItemComparator(17));
        return result;
    }

    private String currentUrl() {
        if (playing == null) return null;
        if (playing.streams.isEmpty()) return playing.url;
        // Out-of-range indexes are clamped to the last link. With 3 links and streamAt 5, index 2
        // is used. Element 0 of each stream entry is its url. A channel with no streams plays its
        // own url.
        return playing.streams.get(Math.min(streamAt, playing.streams.size() - 1))[0];
    }

    private void cycleFit() {
        // Wraps around: 0 → 1 → 2 → 0.
        setFit((fit + 1) % FIT_MODES.length);
    }

    private static void detach(View v) {
        // A view can have only one parent, and ViewGroup.addView throws if the child is still
        // attached, so detach before re-adding.
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    /** A bold key label with a small caption below it. */
    private View diagramKey(String label, String action) {
        LinearLayout col = ui.col();
        col.setGravity(Gravity.CENTER);
        TextView pill = ui.text(label, 14, ui.text, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(ui.px(8), ui.px(6), ui.px(8), ui.px(6));
        col.addView(pill);
        TextView cap = ui.muted(action, 9);
        cap.setGravity(Gravity.CENTER);
        col.addView(cap);
        return col;
    }

    /** Clears the chosen language when none of the listed languages matches it. */
    private void dropForeignLanguage() {
        // Depends on countryFilter, so a country change must be made before this runs, or a
        // language with no channels left could stay selected.
        if (languageFilter.isEmpty()) return;
        for (Catalog.Item l : countryLanguages()) {
            if (l.id.equals(languageFilter)) return;
        }
        languageFilter = "";
    }

    /** A stream failed: try the next backup link, else mark the channel broken and maybe skip on. */
    private void fail(String reason) {
        if (playing == null) return;
        h.removeCallbacks(timeout);
        // Timeout callback is cancelled first so a pending timeout cannot report this same stream
        // a second time.
        if (streamAt + 1 < playing.streams.size()) {
            streamAt++;
            osd("Trying a backup link (" + (streamAt + 1) + " of " + playing.streams.size() + ")");
            startStream();
            return;
        }
        player.stop();
        setLoading(false);
        bigLogo.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        IptvStore.Channel failed = playing;
        // currentUrl() clamps streamAt, so the report names the last link that was tried.
        Catalog.report(this, failed, currentUrl(), false, reason);
        // Broken state is keyed by the channel's url, both in memory and in the "tv.broken" mark.
        broken.add(failed.url);
        IptvStore.mark(this, "tv.broken", failed.url, true);
        setNotify(failed, true);
        // Auto-skip defaults to on. When the current source is "catalog:server" it also needs the
        // catalog's own autoSkip switch.
        if (TvPrefs.flag(this, "autoSkip", true)
                && (!"catalog:server".equals(IptvStore.current(this)) || Catalog.meta().autoSkip)) {
            // At most 8 automatic skips in a row. After that playback stops advancing and the
            // connection message below is shown.
            if (skipsInRow < 8) {
                skipsInRow++;
                status.setText(sorry(failed) + "\nNext channel…");
                // The next channel is picked from shown as it stands at the failure, wrapping
                // around the end. With 5 shown and the failed one at 3, it tries 4, 0, 1, 2. If
                // every other entry is broken, next stays null.
                int at = shown.indexOf(failed);
                IptvStore.Channel next = null;
                for (int i = 1; i < shown.size() && next == null; i++) {
                    IptvStore.Channel candidate = shown.get((Math.max(at, 0) + i) % shown.size());
                    if (!isBroken(candidate)) {
                        next = candidate;
                    }
                }
                refilter();
                paintChips();
                // The 1500 ms delay leaves the "Next channel…" message on screen before switching.
                h.postDelayed(new TvChannelsRunnable(this, failed, next, 8), 1500);
                return;
            }
        }
        status.setText(skipsInRow >= 8 ? "Several channels in a row didn't play: please check the connection."
                : sorry(failed));
        refilter();
        paintChips();
    }

    private void finishGuide(Dialog d, View content, int w, int h, Runnable after,
                             View focusTarget) {
        d.setContentView(content);
        openDialog = d;
        d.setOnDismissListener(new DismissRouter(this, d, after, 2));
        d.show();
        // Window background, size and keep-screen-on are applied after show(). getWindow() can
        // return null, and then the dialog keeps its default window.
        Window win = d.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(ui.bg));
            win.setLayout(w, h);
            win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // focusTarget must not be null. It is focused after the dialog is shown so D-pad input
        // starts there.
        focusTarget.requestFocus();
    }

    private View firstFocusable(View v) {
        // Depth-first search. The first visible focusable view wins, and a focusable group is
        // returned before its children.
        if (v.isFocusable() && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = firstFocusable(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void flashUnlock() {
        if (unlockBtn == null) return;
        unlockBtn.setVisibility(View.VISIBLE);
        // The unlock button is hidden again after 2500 ms by runnable 0.
        h.postDelayed(new TvActivityRunnable(this, 0), 2500);
    }

    private void focusSearch() {
        // The search field's container is shown first so that requestFocus lands on a visible
        // view.
        if (lean) {
            setLeanChrome(true, false);
        } else if (wide() && !panelOpen) {
            panelOpen = true;
            applyLayout();
        }
        if (search == null) return;
        search.requestFocus();
        search.setSelection(search.getText().length());
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT only asks for the keyboard. The IME may decline to show it.
        if (imm != null) imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
        armAutoHide();
    }

    private void focusTile(int position) {
        // When H gives no holder, f0 is called with the position and focusing is retried in a
        // posted runnable.
        RecyclerView.ViewHolder vh = list.H(position);
        if (vh != null) {
            vh.itemView.requestFocus();
            return;
        }
        list.f0(position);
        list.post(new TvIndexRunnable(this, position, 2));
    }

    private LinearLayout.LayoutParams gapBelow() {
        return ui.margins(Ui.fillW(), 0, 0, 0, 8);
    }

    /** Back closes the topmost open layer first, and the activity last. */
    private void goBack() {
        // Order matters here. Each press closes only the topmost layer, from dialog to side panel
        // to HUD to chrome, and the activity finishes only when nothing else is open.
        if (openDialog != null && openDialog.isShowing()) {
            openDialog.dismiss();
        } else if (panelHost != null && panelHost.getVisibility() == View.VISIBLE) {
            hidePanel();
        } else if (hudVisible) {
            showHud(false, false);
        } else if (lean) {
            // In lean mode a non-empty search field is cleared before the chrome is hidden.
            if (topOnly) {
                showTopBar(false);
            } else if (search != null && search.hasFocus()
                    && search.getText().length() > 0) {
                clearSearch();
            } else if (chromeVisible) {
                setLeanChrome(false);
            } else {
                finish();
            }
        } else if (wide() && panelOpen) {
            panelOpen = false;
            hideKeyboard();
            applyLayout();
        } else if (fullscreen) {
            setFullscreen(false);
        } else {
            finish();
        }
    }

    /**
     * Static accessors let the helper listener and runnable classes reach this activity's private
     * state and handlers.
     */
    public static void forwardSettingsChange(final TvActivity a,final Boolean r){a.settingsChanged(r);}
    public static void forwardGuideLoad(final TvActivity a,final IptvStore.Channel c){a.guideLoaded(c);}
    public static boolean isFastScroll(final TvActivity a){return a.fastScroll;}
    public static void forwardTogglePlay(final TvActivity a){a.togglePlay();}
    public static void forwardBuildClick(final TvActivity a,final View v){a.buildClicked(v);}
    public static void forwardSettingsClick(final TvActivity a,final View v){a.settingsClicked(v);}
    public static Set getFavs(final TvActivity a){return a.favs;}
    public static List forwardVisibleForGroups(final TvActivity a){return a.visibleForGroups();}
    public static void forwardChannelOptions(final TvActivity a,final IptvStore.Channel c){a.channelOptionChosen(c);}
    public static void forwardMyTvClick(final TvActivity a,final Dialog d,final View v){a.myTvClicked(d,v);}
    public static void forwardMenuItemClick(final TvActivity a,final View v){a.menuItemClicked(v);}
    public static int getFit(final TvActivity a){return a.fit;}
    public static String[] getFitNames(){return FIT_NAMES;}
    public static void forwardSettingsChannelClick(final TvActivity a,final IptvStore.Channel c,final View v){a.settingsChannelClicked(c,v);}
    public static void forwardAudioPanelClick(final TvActivity a,final Tracks.Group g,final int i,final String l,final View v){a.audioPanelClicked(g,i,l,v);}
    public static boolean isFullscreen(final TvActivity a){return a.fullscreen;}
    public static void forwardHudClick(final TvActivity a,final View v){a.hudClicked(v);}
    public static void forwardMenuHeaderClick(final TvActivity a,final View v){a.menuHeaderClicked(v);}
    public static void forwardBuildFirstClick(final TvActivity a,final View v){a.buildFirstClick(v);}
    public static Handler getHandler(final TvActivity a){return a.h;}
    public static void forwardHudControlClick(final TvActivity a,final View v){a.hudControlClicked(v);}
    public static void forwardGuideNowNext(final TvActivity a,final IptvStore.Channel c,final JSONArray nn){a.guideNowNextLoaded(c,nn);}
    public static boolean forwardSearchEditorAction(final TvActivity a,final TvActivityRunnable apply,final TextView v,final int id,final KeyEvent e){return a.searchEditorAction(apply,v,id,e);}
    public static Set getHiddenChannels(final TvActivity a){return a.hiddenChannels;}
}
