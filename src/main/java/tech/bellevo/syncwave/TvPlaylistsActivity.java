/*
 * Lets the user pick the playlist source: server lists, or a single whole-catalog entry when the
 * catalog is available, plus M3U links added on the device, which can be opened, removed or added.
 * Opening or adding makes the link IptvStore's current playlist, remembers it and finishes,
 * returning it to the caller under the "open" extra. Back finishes without the extra. paint
 * rebuilds the whole view tree from the store and config each time it runs: on create, after a
 * removal and through the static repaint helper.
 */
package tech.bellevo.syncwave;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;
import java.util.List;

import tech.bellevo.syncwave.JsFormat.RowLayoutHelper;

public final class TvPlaylistsActivity extends AppCompatActivity {
    private FrameLayout root;

    /**
     * Link opened on this screen; null means the result carries no extra.
     */
    private String pendingOpen;
    private Ui ui;

    /**
     * Each static helper forwards to the matching private method on the given activity.
     */
    public static void onRemoveClick(TvPlaylistsActivity activity, String link, View view) {
        activity.remove(link);
    }

    public static void onOpenClick(TvPlaylistsActivity activity, String link, View view) {
        activity.open(link);
    }

    public static void onAddClick(TvPlaylistsActivity activity, EditText editText, View view) {
        activity.openUserList(editText);
    }

    public static void onBackClick(TvPlaylistsActivity activity, View view) {
        activity.finishWithResult();
    }

    public static void repaint(TvPlaylistsActivity activity) {
        activity.paint();
    }

    public static void onBackRequested(TvPlaylistsActivity activity) {
        activity.finishWithResult();
    }

    /**
     * The result code is RESULT_OK on every path, so callers must look for the "open" extra to
     * know whether a list was chosen.
     */
    private void finishWithResult() {
        if (this.pendingOpen != null) {
            Intent intent = new Intent();
                intent.putExtra("open", this.pendingOpen);
                setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_OK, null);
        }
        finish();
    }

    private void open(String link) {
        // The store is switched before finishing, so it already points at the link when the caller
        // reads the result.
        IptvStore.setCurrent(this, link);
        this.pendingOpen = link;
        finishWithResult();
    }

    private void remove(String link) {
        IptvStore.removePlaylist(this, link);
        paint();
    }

    private void openUserList(EditText editText) {
        final String link = RowLayoutHelper.textOf(editText);
        if (!link.matches("(?i)^https?://.+")) {
            App.toast(this, "Paste a link that starts with http:// or https://");
        } else {
            IptvStore.addPlaylist(this, link);
            IptvStore.setCurrent(this, link);
            this.pendingOpen = link;
            finishWithResult();
        }
    }

    private LinearLayout listRow(String title, final String link, boolean current, boolean removable) {
        LinearLayout item = this.ui.item(current);
        item.setPadding(this.ui.px(14.0f), this.ui.px(12.0f), this.ui.px(8.0f), this.ui.px(12.0f));
        // A current row always reads "Playing from this list", even for the special ids; otherwise
        // "lists:all" and "catalog:server" get fixed descriptions and other links show the URL.
        String subtitle = current ? "Playing from this list" : "lists:all".equals(link) ? "Every server list, merged" : "catalog:server".equals(link) ? "Every channel the server offers, by country and category" : link;
        RowLayoutHelper.addWeighted(0, -2, 1.0f, item, this.ui.itemText(title, subtitle));
        if (removable) {
            item.addView(this.ui.icon(R.drawable.ic_x, "Remove", this.ui.muted, 38.0f, new PlaylistClickListener(this, link, 0)));
        }
        item.setOnClickListener(new PlaylistClickListener(this, link, 1));
        // Makes the row able to take key focus, so it can be reached without touch.
        item.setFocusable(true);
        return item;
    }

    private void paint() {
        // Clearing first makes repeated calls replace the screen rather than stack copies.
        this.root.removeAllViews();
        LinearLayout content = this.ui.col();
        content.setPadding(this.ui.px(16.0f), this.ui.px(8.0f), this.ui.px(16.0f), this.ui.px(16.0f));
        LinearLayout header = this.ui.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(this.ui.icon(R.drawable.ic_back, "Back", this.ui.text, 42.0f, new MultiClickListener2(this, 9)));
        LinearLayout titles = this.ui.col();
        titles.addView(this.ui.ellipsize(this.ui.text("Playlists", 18.0f, this.ui.text, true), 1));
        titles.addView(this.ui.ellipsize(this.ui.muted("Server lists and your own M3U links", 12.0f), 1));
        header.addView(titles, this.ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f), 6.0f, 0.0f, 0.0f, 0.0f));
        content.addView(header, this.ui.margins(Ui.fillW(), 0.0f, 0.0f, 0.0f, 12.0f));
        ScrollView scrollView = new ScrollView(this);
        LinearLayout list = this.ui.col();
        list.addView(section("From the server", "Set in the manager panel · can't remove here").head, this.ui.margins(Ui.fillW(), 0.0f, 0.0f, 0.0f, 6.0f));
        List serverLists = AppConfig.tvLists(this);
        // When the catalog is available, only the single "All channels" row is shown and the
        // server lists are not listed. Otherwise a merged "All lists" row comes first, followed by
        // one row per entry, with [0] as the title and [1] as the link. Server rows are never
        // removable.
        if (Catalog.available(this)) {
            list.addView(listRow("All channels", "catalog:server", "catalog:server".equals(IptvStore.current(this)), false), this.ui.margins(Ui.fillW(), 0.0f, 0.0f, 0.0f, 6.0f));
        } else if (serverLists.isEmpty()) {
            list.addView(this.ui.muted("No channels on the server yet: they appear here once the manager adds playlists.", 13.0f), this.ui.margins(Ui.fillW(), 0.0f, 0.0f, 0.0f, 10.0f));
        } else {
            String strCurrent = IptvStore.current(this);
            list.addView(listRow("All lists", "lists:all", "lists:all".equals(strCurrent), false), this.ui.margins(Ui.fillW(), 0.0f, 0.0f, 0.0f, 6.0f));
            Iterator it = serverLists.iterator();
            while (it.hasNext()) {
                String[] entry = (String[]) it.next();
                list.addView(listRow(entry[0], entry[1], entry[1].equals(strCurrent), false), this.ui.margins(Ui.fillW(), 0.0f, 0.0f, 0.0f, 6.0f));
            }
        }
        list.addView(this.ui.gap(1.0f, 14.0f));
        list.addView(section("Added on this device", "Paste any https://…/playlist.m3u link").head, this.ui.margins(Ui.fillW(), 0.0f, 0.0f, 0.0f, 6.0f));
        List<String> userPlaylists = IptvStore.userPlaylists(this);
        // The current link is read once and compared against each user link.
        String strCurrent2 = IptvStore.current(this);
        if (userPlaylists.isEmpty()) {
            list.addView(this.ui.muted("No manual playlists yet.", 13.0f), this.ui.margins(Ui.fillW(), 0.0f, 0.0f, 0.0f, 8.0f));
        } else {
            for (String link : userPlaylists) {
                list.addView(listRow(IptvStore.name(this, link), link, link.equals(strCurrent2), true), this.ui.margins(Ui.fillW(), 0.0f, 0.0f, 0.0f, 6.0f));
            }
        }
        // The input is recreated on every paint, so text typed before a repaint is lost.
        final EditText editTextInput = this.ui.input("https://…/playlist.m3u", "");
        editTextInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        list.addView(this.ui.field("Add a playlist link", editTextInput), this.ui.margins(Ui.fillW(), 0.0f, 8.0f, 0.0f, 0.0f));
        list.addView(this.ui.button("Add and open", 0, 0, new ArgClickListener(this, editTextInput, 15)), this.ui.margins(Ui.fillW(), 0.0f, 6.0f, 0.0f, 0.0f));
        scrollView.addView(list);
        // Zero height with weight 1 lets the scroll area fill the space left below the header.
        content.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        LayoutHelpers.addLayoutView(-1, -1, this.root, content);
    }

    private ListSection section(String title, String subtitle) {
        LinearLayout column = this.ui.col();
        column.addView(this.ui.text(title, 15.0f, this.ui.text, true));
        column.addView(this.ui.muted(subtitle, 12.0f));
        return new ListSection(column);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        App.orient(this, 5);
        Immersive.apply(this);

        this.ui = new Ui(this);
        FrameLayout frameLayout = new FrameLayout(this);
        this.root = frameLayout;
        frameLayout.setBackgroundColor(this.ui.bg);
        setContentView(this.root);
        Immersive.pad(this.root);
        // Back goes through finishWithResult, so it returns the same result shape as the back
        // icon.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishWithResult();
            }
        });
        AppConfig.refresh(this, new SwitchRunnable(this, 28));
        paint();
    }

    /**
     * Holds the title and subtitle column that paint adds as a section header.
     */
    public static final class ListSection {
        final LinearLayout head;

        public ListSection(LinearLayout linearLayout) {
            this.head = linearLayout;
        }
    }
}
