/*
 * Keeps recent search queries as a JSON array string in Prefs and shows the matching ones in a
 * non-modal popup under a search field. attach wires focus, click and text-change listeners that
 * all run one shared refresh Runnable. That Runnable filters the stored queries against the field
 * text, then shows or dismisses the popup. Rows draws each suggestion: tapping its icon or text
 * goes through chooseSearch, which fills the field and calls Pick, and the remove icon rewrites
 * storage and refreshes. Queries enter storage only through remember.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.view.Gravity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Recent-searches suggestion popup anchored to a search field, backed by Prefs. */
final class RecentSearches {
    /**
     * Called with the chosen query text once a suggestion is picked.
     */
    public interface Pick { void search(String q); }

    private static final String KEY = "search.recent";
    /**
     * Cap on stored entries, applied in remember.
     */
    private static final int MAX = 10;

    /**
     * Cap on suggestions listed at once, applied in updateSuggestions.
     */
    private static final int SHOWN = 5;

    private RecentSearches() {}

    /**
     * If anything throws, the entries read so far are returned, so malformed stored text gives an
     * empty list instead of an error.
     */
    private static List<String> all(Context c) {
        ArrayList<String> out = new ArrayList<>();
        try {
            org.json.JSONArray a =
                    new org.json.JSONArray(Prefs.get(c, KEY, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Overwrites the whole stored array with q in its given order.
     */
    private static void save(Context c, List<String> q) {
        Prefs.put(c, KEY, new org.json.JSONArray(q).toString());
    }

    public static void attach(EditText in, View anchor, Pick pick) {
        Context c = in.getContext();
        Ui ui = new Ui(c);
        ArrayList<String> shown = new ArrayList<>();
        ListPopupWindow pop = new ListPopupWindow(c);
        pop.setAnchorView(anchor);
        pop.setBackgroundDrawable(
                ui.round(ui.surface, 12f, ui.line));
        // Keeps the keyboard usable while the popup is open, and the non-modal setting lets
        // touches still reach the field.
        pop.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
        pop.setModal(false);
        // A one-slot array lets Rows hold the refresh action before the lambda exists; the slot is
        // filled below, before any listener can fire.
        final Runnable[] refresh = new Runnable[1];
        BaseAdapter ad = new Rows(shown, ui, in, pop, pick, c, refresh);
        pop.setAdapter(ad);
        refresh[0] = () -> updateSuggestions(in, shown, c, ad, anchor, pop);
        in.setOnFocusChangeListener((v, focus) -> onFocusChange(refresh, pop, v, focus));
        in.setOnClickListener(x -> onClick(refresh, x));
        in.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int cs) {}
            public void onTextChanged(CharSequence s, int a, int b, int cs) {}
            public void afterTextChanged(Editable s) {
                // Text changes while the field lacks focus do not open the popup.
                if (!in.hasFocus()) return;
                refresh[0].run();
            }
        });
    }

    /**
     * Example: stored ["Jazz","jazz piano","Rock"] with field text "jazz" shows only "jazz piano",
     * because the exact match is excluded. Empty text matches every entry, so the first five
     * stored entries are shown.
     */
    public static void updateSuggestions(EditText in, ArrayList<String> shown, Context c, BaseAdapter ad, View anchor, ListPopupWindow pop) {
        String q = JsFormat.RowLayoutHelper.textOf(in).toLowerCase(Locale.ROOT);
        shown.clear();
        for (String r : all(c)) {
            // Checked before adding, so at most SHOWN entries are collected in stored order.
            if (shown.size() == SHOWN) break;
            if (r.toLowerCase(Locale.ROOT).contains(q)
                    && !r.equalsIgnoreCase(q))
                shown.add(r);
        }
        // The adapter is notified before the popup is shown or dismissed, so its rows match shown.
        ad.notifyDataSetChanged();
        // Closes when nothing matches, when focus is gone, or when the anchor is not in a window
        // to show against.
        if (shown.isEmpty() || !in.hasFocus()
                || !anchor.isAttachedToWindow()) {
            pop.dismiss();
            return;
        }
        // Width is reset on every show to follow the anchor's current size.
        pop.setWidth(anchor.getWidth());
        pop.show();
    }

    /**
     * Tapping the field runs a refresh again, so the popup can reopen after it was dismissed while
     * the field still had focus.
     */
    public static void onClick(Runnable[] refresh, View x) {
        refresh[0].run();
    }

    /**
     * Separate from attach; callers apply it to the field themselves.
     */
    public static void inline(EditText box) {
        // Keep the keyboard from switching to a full-screen extract editor.
        box.setImeOptions(
                box.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    }

    public static void onFocusChange(Runnable[] refresh, ListPopupWindow pop, View v, boolean focus) {
        if (focus) refresh[0].run();
        else pop.dismiss();
    }

    public static List getRecent(Context c) {
        return all(c);
    }

    public static void saveRecent(Context c, List list) {
        save(c, list);
    }

    public static void chooseSearch(EditText in, ListPopupWindow pop, Pick pick, String q) {
        pop.dismiss();
        // setText fires the text watcher, which refreshes; q itself is excluded from matches, but
        // longer entries containing it may still be listed.
        in.setText(q);
        in.setSelection(q.length());
        pick.search(q);
    }

    /** Move the query to the front, keeping at most MAX entries. */
    public static void remember(Context c, String query) {
        // Null counts as empty, and trimmed queries under two characters are not stored.
        String q = query == null ? "" : query.trim();
        if (q.length() < 2) return;
        List<String> all = all(c);
        // Walks backward so removals do not shift unvisited indices. Example: ["Rock","jazz"] plus
        // "Jazz" becomes ["Jazz","Rock"].
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).equalsIgnoreCase(q)) all.remove(i);
        all.add(0, q);
        save(c, all.size() > MAX ? all.subList(0, MAX) : all);
    }

    /**
     * Adapter over the same shown list that updateSuggestions clears and refills.
     */
    static final class Rows extends BaseAdapter {
        final List shown;
        final Ui ui;
        final EditText in;
        final ListPopupWindow pop;
        final RecentSearches.Pick pick;
        final Context context;
        final Runnable[] runnables;

        public Rows(List list, Ui viewFactory, EditText text, ListPopupWindow window, RecentSearches.Pick selectedPick, Context ctx, Runnable[] paint) {
            this.shown = list;
            this.ui = viewFactory;
            this.in = text;
            this.pop = window;
            this.pick = selectedPick;
            this.context = ctx;
            this.runnables = paint;
        }

        public static void onSearchClick(EditText text, ListPopupWindow window, RecentSearches.Pick pick, String s, View view) {
            RecentSearches.chooseSearch(text, window, pick, s);
        }

        public static void onTextClick(EditText text, ListPopupWindow window, RecentSearches.Pick pick, String s, View view) {
            RecentSearches.chooseSearch(text, window, pick, s);
        }

        public static void removeRecent(Context context, String s, Runnable[] runnables, View view) {
            List list = RecentSearches.getRecent(context);
            // Removes the first exact, case-sensitive match. Suggestions come from storage, so the
            // entry is found.
            list.remove(s);
            RecentSearches.saveRecent(context, list);
            // Refreshing re-filters the list, and the popup closes if nothing is left.
            runnables[0].run();
        }

        /** Removes s from the stored list; the popup closes, and shows the rest when opened again. */
        public static void onDeleteClick(EditText text, ListPopupWindow window, RecentSearches.Pick pick, String s, View view) {
            List list = RecentSearches.getRecent(text.getContext());
            list.remove(s);
            RecentSearches.saveRecent(text.getContext(), list);
            window.dismiss();
        }

        public int getCount() { return shown.size(); }
        public Object getItem(int p) { return shown.get(p); }
        public long getItemId(int p) { return p; }
        /**
         * Builds a new row on every call and does not reuse v.
         */
        public View getView(int p, View v, ViewGroup g) {
            String q = (String) shown.get(p);
            LinearLayout row = ui.row();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(ui.px(12f), 0, ui.px(2f), 0);
            row.setMinimumHeight(ui.px(42f));
            row.addView(ui.icon(R.drawable.ic_search,
                            "Search again", ui.muted, 28f,
                            x -> onSearchClick(in, pop, pick, q, x)));
            TextView t = ui.ellipsize(
                    ui.text(q, 14f, ui.text, false), 1);
            t.setPadding(ui.px(6f), ui.px(10f), ui.px(6f), ui.px(10f));
            t.setOnClickListener(x -> onTextClick(in, pop, pick, q, x));
            // Zero width with weight 1 lets the text fill the space between the two icons, cut to
            // one line.
            LayoutHelpers.addWeightedView(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, row, t);
            row.addView(ui.icon(R.drawable.ic_x,
                            "Remove from recent searches",
                            ui.muted, 34f, x -> removeRecent(context, q, runnables, x)));
            return row;
        }
    }
}
