package tech.bellevo.syncwave;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import java.util.List;

/**
 * Rows come from the shared list that the refresh action clears and refills in place before it
 * calls notifyDataSetChanged.
 */
class RecentSearches$1 extends BaseAdapter {
        final List shown;
        final Ui ui;
        final EditText in;
        final ListPopupWindow pop;
        final RecentSearches.Pick pick;
        final Context context;
        final Runnable[] runnables;

        public RecentSearches$1(List list, Ui viewFactory, EditText text, ListPopupWindow window, RecentSearches.Pick selectedPick, Context ctx, Runnable[] paint) {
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

        /**
         * Removes the first entry equal to s, matching case exactly, from the full stored list,
         * not just the shown ones. Refreshing afterwards rebuilds the rows and closes the popup if
         * nothing matches any more.
         */
        public static void removeRecent(Context context, String s, Runnable[] runnables, View view) {
            List list = RecentSearches.getRecent(context);
            list.remove(s);
            RecentSearches.saveRecent(context, list);
            runnables[0].run();
        }

        public int getCount() { return shown.size(); }
        public Object getItem(int p) { return shown.get(p); }
        public long getItemId(int p) { return p; }
        /**
         * A new row is built on every call, so each row's click handlers capture that row's own
         * query.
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
            // Weight 1 lets the text take the space between the two icons and be cut off to one
            // line.
            LayoutHelpers.addWeightedView(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, row, t);
            row.addView(ui.icon(R.drawable.ic_x,
                            "Remove from recent searches",
                            ui.muted, 34f, x -> removeRecent(context, q, runnables, x)));
            return row;
        }
    }
