/*
 * Lists rooms from the current server: the saved recent rooms that live on it, plus its public
 * rooms, with a delayed text filter and a public list shown a page at a time. load runs on the UI
 * thread and hands the saved ids to loadRooms on the io thread, which posts applyLoadResult back.
 * loadGen tags each load so only the newest result reaches the views. paint rebuilds both lists
 * from recentAll, publicAll and query. tick reloads every 30 seconds between onResume and onPause,
 * and opening a row records the room as recent on this server.
 */
package tech.bellevo.syncwave;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Searchable, paged list of (a) recently joined rooms and (b) the server's public rooms.
 * The lists are reloaded from the server every 30 seconds while the screen is shown; recent
 * rooms that the server no longer returns are pruned from the saved recent list.
 */
public final class PublicRoomsActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Rows per page of the public list: publicShown starts here, grows by this on Load more, and
     * returns to it on each new search.
     */
    private static final int PAGE = 8;

    private FrameLayout root;
    private Ui ui;
    private EditText search;
    private TextView status;
    private LinearLayout recentList;
    private TextView recentHead;
    private LinearLayout publicList;
    private TextView publicHead;
    private TextView moreBtn;
    /**
     * One thread, so queued loads run one at a time in the order load submits them.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Replaced as a whole by applyLoadResult and trimmed by removeRecent; both run only on the UI
     * thread.
     */
    private final List<JSONObject> recentAll = new ArrayList<>();
    private final List<JSONObject> publicAll = new ArrayList<>();
    /**
     * Upper bound, not a count: with 20 matches it shows 8, then 16, then 20, because paint caps
     * it at the match count.
     */
    private int publicShown = PAGE;
    /**
     * Trimmed search text; empty means every row matches.
     */
    private String query = "";
    /** Bumped each load so the results of an older, superseded load are dropped. */
    private int loadGen;
    private final Runnable tick = new Runnable() {
        // Schedules itself again after each load, which is what repeats the reload every 30000 ms.
        @Override public void run() { load(); handler.postDelayed(this, 30000); }
    };
    /**
     * Filters only the lists already loaded; it fetches nothing and restarts paging at the first
     * page.
     */
    final Runnable searchDebounce = () -> {
        query = search == null ? "" : search.getText().toString().trim();
        publicShown = PAGE;
        paint();
    };

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        App.orient(this, 5);
        Immersive.apply(this);
        ui = new Ui(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(ui.bg);
        setContentView(root);
        Immersive.pad(root);
        build();
    }

    private void build() {
        // The root is cleared first, so the view tree is built from scratch.
        root.removeAllViews();
        LinearLayout col = ui.col();

        LinearLayout top = ui.row();
        top.setPadding(ui.px(10), ui.px(10), ui.px(10), ui.px(10));
        top.addView(ui.icon(R.drawable.ic_close, "Close", ui.text, 40, v -> finish()));
        top.addView(ui.text("Public rooms", 18, ui.text, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        // Reloads at once without touching the tick schedule.
        top.addView(ui.icon(R.drawable.ic_retry, "Refresh", ui.accent, 40, v -> load()));
        col.addView(top, Ui.fillW());

        TextView hint = ui.muted("Live public rooms with an active host. For rooms on your Wi‑Fi, use Nearby radar.", 13.5f);
        hint.setPadding(ui.px(18), 0, ui.px(18), ui.px(8));
        col.addView(hint, Ui.fillW());

        search = ui.input("Search by name or code", "");
        search.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending filter and reschedules it 220 ms later, so
                // fast typing filters once after a pause.
                handler.removeCallbacks(searchDebounce);
                handler.postDelayed(searchDebounce, 220);
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        // searchNow returns true, so the editor action is consumed.
        search.setOnEditorActionListener((v, id, e) -> searchNow());
        LinearLayout sbox = ui.col();
        sbox.setPadding(ui.px(16), 0, ui.px(16), ui.px(4));
        sbox.addView(ui.field("Search", search));
        col.addView(sbox, Ui.fillW());

        status = ui.muted("Looking for rooms…", 12.5f);
        status.setPadding(ui.px(18), 0, ui.px(18), ui.px(6));
        col.addView(status, Ui.fillW());

        ScrollView scroll = new ScrollView(this);
        LinearLayout body = ui.col();
        body.setPadding(ui.px(16), ui.px(4), ui.px(16), ui.px(24));
        recentHead = ui.text("Recent", 14, ui.text, true);
        recentHead.setVisibility(View.GONE);
        // Both headers stay hidden until paint decides whether their sections have rows.
        body.addView(recentHead, ui.margins(Ui.fillW(), 0, 0, 0, 6));
        recentList = ui.col();
        body.addView(recentList, Ui.fillW());
        publicHead = ui.text("Public", 14, ui.text, true);
        publicHead.setVisibility(View.GONE);
        body.addView(publicHead, ui.margins(Ui.fillW(), 0, 14, 0, 6));
        publicList = ui.col();
        body.addView(publicList, Ui.fillW());
        moreBtn = ui.button("Load more", 0, 2, v -> showMore());
        moreBtn.setVisibility(View.GONE);
        body.addView(moreBtn, ui.margins(Ui.fillW(), 0, 10, 0, 0));
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll area fill whatever space is left below the
        // fixed rows.
        col.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The keyboard's search action: applies the query now. */
    boolean searchNow() { handler.removeCallbacks(searchDebounce); searchDebounce.run(); return true; }

    @Override
    public void onResume() {
        super.onResume();
        Immersive.apply(this);
        // Removing first keeps a second tick chain from starting when onResume runs again; the
        // post then loads at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void showMore() { publicShown += PAGE; paint(); }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the reload chain and any pending filter; a load already handed to io still
        // finishes.
        handler.removeCallbacks(tick);
        handler.removeCallbacks(searchDebounce);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        io.shutdown();
    }

    // ---- data ---------------------------------------------------------------------------------

    /** Fetch current recent + public rooms in the background, then apply them on the UI thread; a newer generation supersedes it. */
    void load() {
        final int g = ++loadGen;
        status.setText("Looking for rooms…");
        // Built from the prefs on every load, so a server changed between loads is picked up.
        Api api = new Api(Prefs.server(this), Prefs.deviceId(this), Prefs.name(this));
        // The saved ids are read here on the UI thread. The background task works on this list.
        // Rooms kept on another server (an offline hub, a LAN room) are not asked for here.
        final List<String> ids = Prefs.recentRooms(this);
        // removeIf edits the list returned by Prefs in place, before the background task gets it.
        ids.removeIf(id -> !onThisServer(id));
        io.execute(() -> loadRooms(ids, api, g));
    }

    /** Whether a recent room lives on the server this screen lists. */
    private boolean onThisServer(String id) {
        return Prefs.normalizeServer(Prefs.server(this)).equals(Prefs.normalizeServer(Prefs.roomServer(this, id)));
    }

    /**
     * Runs on the io thread, so it touches no views; its results reach the UI only through
     * runOnUiThread.
     */
    void loadRooms(List<String> ids, Api api, int g) {
            List<JSONObject> recent = new ArrayList<>();
            List<JSONObject> pub = new ArrayList<>();
            Set<String> liveIds = new HashSet<>();
            String err = null;
            boolean recentOk = false;
            try {
                // Recent: look up the saved ids; only rooms the server returns are kept.
                if (!ids.isEmpty()) {
                    // All ids go in one request, joined with commas and encoded, for example ids a
                    // and b become "ids=" plus the encoding of "a,b".
                    JSONArray rr = asArray(api.call("GET", "/rooms", "ids=" + Api.enc(String.join(",", ids)), null));
                    for (int i = 0; i < rr.length(); i++) {
                        JSONObject row = rr.optJSONObject(i);
                        if (row == null) continue;
                        String id = row.optString("id");
                        // Rows without an id are neither listed nor counted as live.
                        if (!id.isEmpty()) { liveIds.add(id); recent.add(row); }
                    }
                    recent.sort((a, b) -> compareByListOrder(ids, a, b)); // follow the recent-list order
                    recentOk = true;
                }
                // Sent only after the recent lookup succeeds; if that lookup throws, this request
                // is never sent and pub stays empty.
                JSONArray pr = asArray(api.call("GET", "/public-rooms", null, null));
                for (int i = 0; i < pr.length(); i++) { JSONObject row = pr.optJSONObject(i); if (row != null) pub.add(row); }
            } catch (Exception e) {
                // Any failure becomes one message; recent rows read before a failure of the public
                // request are still passed on.
                err = e.getMessage() == null ? "Network error" : e.getMessage();
            }
            // Recents are only pruned when both requests succeeded.
            boolean prune = err == null && recentOk;
            // Copied into a variable that is not reassigned so the lambda can capture it.
            String message = err;
            runOnUiThread(() -> applyLoadResult(g, prune, liveIds, recent, pub, message));
    }

    /** Apply a finished load on the UI thread in one step (replace lists, prune, repaint), unless superseded. */
    void applyLoadResult(int g, boolean prune, Set<String> liveIds, List<JSONObject> recent,
                                 List<JSONObject> pub, String err) {
        // A newer load has raised loadGen, or the screen is closing; either way this result is
        // dropped.
        if (g != loadGen || isFinishing()) return;          // a newer load owns the UI now
        if (prune) {
            // Only this server's rooms can be gone from it; the others stay with their tokens.
            for (String id : Prefs.recentRooms(this)) if (!onThisServer(id)) liveIds.add(id);
            Prefs.pruneGoneRooms(this, liveIds);
        }
        // The lists are replaced even on error, so partial results still show.
        recentAll.clear(); recentAll.addAll(recent);
        publicAll.clear(); publicAll.addAll(pub);
        // The error is shown only when the load failed and nothing at all could be listed.
        if (err != null && publicAll.isEmpty() && recentAll.isEmpty()) {
            status.setText("Public rooms could not be loaded.");
            recentList.removeAllViews();
            publicList.removeAllViews();
            publicList.addView(ui.muted(err, 13));
            recentHead.setVisibility(View.GONE);
            publicHead.setVisibility(View.GONE);
            moreBtn.setVisibility(View.GONE);
            return;
        }
        paint();
    }

    /** Orders rooms by their position in {@code ids}; rooms not in it go last. */
    static int compareByListOrder(List<String> ids, JSONObject a, JSONObject b) {
        int ai = ids.indexOf(a.optString("id")), bi = ids.indexOf(b.optString("id"));
        // Ids not found map to 999, so with ids [x, y] a row for y (1) sorts before an unknown row
        // (999).
        return Integer.compare(ai < 0 ? 999 : ai, bi < 0 ? 999 : bi);
    }

    private static JSONArray asArray(Object o) {
        // The server may answer with a bare array or an object holding "rooms"; any other shape
        // yields an empty array, so nothing is listed and nothing is thrown.
        if (o instanceof JSONArray) return (JSONArray) o;
        if (o instanceof JSONObject) { JSONArray a = ((JSONObject) o).optJSONArray("rooms"); if (a != null) return a; }
        return new JSONArray();
    }

    private boolean matches(JSONObject row) {
        if (query.isEmpty()) return true;
        // Case-insensitive substring test on name or id, for example "jazz" matches the name "Late
        // Jazz Night".
        String q = query.toLowerCase(Locale.US);
        return row.optString("name").toLowerCase(Locale.US).contains(q)
                || row.optString("id").toLowerCase(Locale.US).contains(q);
    }

    private void paint() {
        List<JSONObject> shownRecent = new ArrayList<>();
        for (JSONObject r : recentAll) if (matches(r)) shownRecent.add(r);
        List<JSONObject> shownPublic = new ArrayList<>();
        for (JSONObject r : publicAll) if (matches(r)) shownPublic.add(r);

        recentList.removeAllViews();
        publicList.removeAllViews();
        // The count covers both filtered lists: 1 gives "1 match", 3 gives "3 matches".
        if (!query.isEmpty()) status.setText((shownRecent.size() + shownPublic.size()) + " match" + ((shownRecent.size() + shownPublic.size()) == 1 ? "" : "es") + " for \"" + query + "\"");
        else status.setText(publicAll.size() + " public room" + (publicAll.size() == 1 ? "" : "s")
                + (recentAll.isEmpty() ? "" : " · " + recentAll.size() + " recent"));

        recentHead.setVisibility(shownRecent.isEmpty() ? View.GONE : View.VISIBLE);
        for (JSONObject r : shownRecent) recentList.addView(roomRow(r, true));

        // The public header is always shown, because this section also holds the empty message.
        publicHead.setVisibility(View.VISIBLE);
        if (shownPublic.isEmpty()) {
            String msg = query.isEmpty()
                    ? "No public rooms right now. Host a room and set it to Public so others can find it here."
                    : "No public rooms match \"" + query + "\".";
            publicList.addView(ui.muted(msg, 13.5f));
            moreBtn.setVisibility(View.GONE);
        } else {
            // For example, 20 matches with publicShown 8 adds 8 rows and labels the button "Load
            // more (12 left)".
            int n = Math.min(publicShown, shownPublic.size());
            for (int i = 0; i < n; i++) publicList.addView(roomRow(shownPublic.get(i), false));
            moreBtn.setVisibility(n < shownPublic.size() ? View.VISIBLE : View.GONE);
            if (n < shownPublic.size()) moreBtn.setText("Load more (" + (shownPublic.size() - n) + " left)");
        }
    }

    private View roomRow(JSONObject row, boolean recent) {
        String id = row.optString("id");
        JSONObject track = row.optJSONObject("nowPlaying");
        LinearLayout r = ui.item(false);
        ImageView thumb = new ImageView(this);
        // Recent rows get the history icon; public rows show the eq-bars icon while playing and
        // the music icon otherwise.
        thumb.setImageResource(recent ? R.drawable.ic_history : row.optBoolean("playing") ? R.drawable.ic_eqbars : R.drawable.ic_music);
        thumb.setColorFilter(ui.accent);
        thumb.setBackground(ui.round(ui.accentSoft, 10, 0));
        thumb.setPadding(ui.px(7), ui.px(7), ui.px(7), ui.px(7));
        r.addView(thumb, ui.margins(Ui.lp(ui.px(34), ui.px(34)), 0, 0, 10, 0));
        // A missing createdAt is passed as 0, and an empty result leaves the age suffix out.
        String ago = RoomUi.createdAgo(row.optLong("createdAt", 0));
        String sub;
        // The track title is shown only when the room is playing and nowPlaying is present;
        // otherwise recent rows show their id, and rooms with a saved admin token are marked host.
        if (row.optBoolean("playing") && track != null) {
            sub = "▶ " + track.optString("title") + " · " + row.optInt("listeners") + " listening";
        } else {
            sub = (recent ? id + " · " : "") + row.optInt("listeners") + " listening" + (Prefs.adminToken(this, id) != null ? " · host" : "");
        }
        if (!ago.isEmpty()) sub += " · " + ago;
        r.addView(ui.itemText(row.optString("name", id), sub), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        // Recent rows get a remove button and public rows get Listen; a tap anywhere on the row
        // also opens the room.
        if (recent) r.addView(ui.icon(R.drawable.ic_x, "Remove from recent", ui.muted, 38, v -> removeRecent(id)));
        else r.addView(ui.small("Listen", 0, v -> openRoom(id)));
        r.setOnClickListener(v -> openRoom(id));
        return r;
    }

    void removeRecent(String id) {
            // Removes the room from Prefs and from the loaded list, then repaints without a
            // reload.
            Prefs.removeRecentRoom(this, id);
            recentAll.removeIf(j -> id.equals(j.optString("id")));
            paint();
    }

    void openRoom(String id) {
        Prefs.addRecentRoom(this, id);
        // Every listed room is on this server; a server kept from an earlier LAN visit is replaced.
        Prefs.setRoomServer(this, id, Prefs.server(this));
        startActivity(new Intent(this, RoomActivity.class).putExtra("room", id));
    }
}
