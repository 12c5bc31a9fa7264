package tech.bellevo.syncwave;

import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import support.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A remote for a SyncWave screen: a TV reached over the LAN (/remote/*),
 * or the web player in a browser, reached over the relay.
 */
public final class RemoteActivity extends AppActivity {
    /**
     * Number of channels asked for per page.
     */
    private static final int PAGE = 40;

    /**
     * A cached pool adds threads as tasks pile up, so a slow request doesn't hold up the others.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();
    /**
     * Keyed by recentKey. FALSE marks a screen that didn't answer, and a missing key counts as not
     * gone.
     */
    private final Map<String, Boolean> recentState = new HashMap<>();

    private Ui ui;
    private LinearLayout keyboardBox;
    private EditText keyboardIn;
    private TextView nowName;
    private ImageButton nowPlay;

    private boolean web;
    private String base;

    private String tvAddr;
    private String tvName;

    private String token;

    private String tab = "pad";

    private JSONObject nowState = new JSONObject();

    private JSONArray groups;
    private int groupAt;

    private int offsetAt;
    private int totalHits;
    private final List<Row> rows = new ArrayList<>();
    private RecyclerView.Adapter<?> chAdapter;
    private String chQuery = "";
    private String chGroup = "";
    private String chCountry = "";
    private String chCountryName = "";
    private String chLanguage = "";
    private String chLanguageName = "";
    private JSONArray facetCountries;
    private JSONArray facetLanguages;
    private boolean channelsLoading;
    private boolean finished;
    private int loadGen;
    private final List<TextView> chipViews = new ArrayList<>();

    // Chained puts on a JSONObject, without the checked exception.
    public static final class JSONObjectBuilder {
        private final JSONObject o;

        public JSONObjectBuilder() {
            this(new JSONObject());
        }

        public JSONObject get() {
            return o;
        }

        /**
         * A put that throws is dropped and the chain goes on, so the result may lack that key.
         */
        public JSONObjectBuilder put(String key, Object value) {
            try {
                this.o.put(key, value);
            } catch (Exception ignore) {
            }
            return this;
        }

        public JSONObjectBuilder(JSONObject o) {
            this.o = o;
        }
    }

    public static final class Row {
        final String header;
        final JSONObject ch;

        public Row(String header, JSONObject ch) {
            this.header = header;
            this.ch = ch;
        }

    }

    /**
     * Only one page request runs at a time, and none after the last group is used up. With a
     * search query, groups are ignored and the page is asked for with an empty group id.
     */
    private void loadMore() {
        if (channelsLoading || finished) {
            return;
        }
        boolean searching = !chQuery.isEmpty();
        JSONObject group = null;
        if (!searching) {
            // A null or used-up group list ends loading; paintInfo then shows either the count or
            // the empty message.
            if (groups == null || groupAt >= groups.length()) {
                finished = true;
                paintInfo();
                return;
            }
            group = groups.optJSONObject(groupAt);
        }
        String groupId = group == null ? "" : group.optString("id");
        channelsLoading = true;
        // The generation is copied here so the callback gets the value from when the request was
        // made, not the field's value when the reply arrives.
        int loadGen = this.loadGen;
        // The lambda needs an effectively final copy because group is assigned twice above.
        JSONObject chosen = group;
        fetchPage(groupId, offsetAt, PAGE, false,
                (reply, error) -> onPageLoaded(loadGen, searching, chosen, reply, error));
    }

    private void manual() {
        // The address shown is only a hint of the format; the field starts empty.
        EditText address = ui.input("192.168.1.20", "");
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        Modal modal = Modal.make(this, "The TV's address",
                "On the TV it's under the remote guide's code, or in its network settings");
        modal.body.addView(address, Ui.fillW());
        modal.button("Cancel", 2, null);
        modal.button("Connect", 0, new ModalAction(this, address, modal, 20));
        modal.show();
        address.requestFocus();
    }

    private void open(String what) {
        // For the web player every open request sends the home key, and what is ignored. It is
        // only forwarded on the LAN.
        if (web) {
            relay(new JSONObjectBuilder().put("type", "key").put("key", "home").get());
        } else {
            lan("/remote/open", "what", what);
        }
    }

    private void openRecent(JSONObject recent, String key) {
        boolean webRow = "web".equals(recent.optString("kind"));
        String name = recent.optString("name");
        String recentToken = recent.optString("token");

        // FALSE means this screen didn't answer the last check; a missing entry means it hasn't
        // been checked yet and falls through. The tap re-checks it instead of connecting.
        if (Boolean.FALSE.equals(recentState.get(key))) {
            toast(JsFormat.RowLayoutHelper.join(name, " isn't answering: is it on, with SyncWave open?"));
            checkOne(recent, recentGen);
            return;
        }
        // A stored token reconnects with no pairing step. Without one, a web screen asks for its
        // code and a TV starts LAN pairing.
        if (!recentToken.isEmpty()) {
            paired(webRow, recent.optString("addr"), name, recentToken, recent.optString("base"));
            return;
        }
        if (webRow) {
            askWebCode(null);
        } else {
            pair(name, recent.optString("addr"));
        }
    }

    private View padBtn(int icon, String label, Runnable onClick) {
        LinearLayout slot = ui.col();
        slot.setGravity(Gravity.CENTER_HORIZONTAL);
        View button = ui.icon(icon, label, ui.text, 54, view -> onClick.run());
        button.setBackground(ui.ripple(ui.round(ui.surface, 999f, ui.line), true));
        slot.addView(button);
        TextView caption = ui.muted(label, 11.5f);
        caption.setGravity(Gravity.CENTER);
        slot.addView(caption);
        return slot;
    }

    private void padHelp() {
        String them = web ? "the computer" : "the TV";
        switch (tab) {
            case "channels" -> help("Channels",
                    LayoutHelpers.concat3("Tap a channel to play it on ", them, "."),
                    "More channels load as you scroll; at the end of a category the next one starts. "
                            + "The chips jump to a category, the dropdowns filter by country and language, "
                            + "and the button beside the search switches between grid and list.");
            case "player" -> help("Player",
                    LayoutHelpers.concat3("These buttons work the player on ", them, ": channel, sound, picture and its guide."),
                    web ? "A browser only goes full screen after a click on the computer itself."
                            : "Volume − / + change the TV's own volume.");
            default -> help("Remote",
                    LayoutHelpers.concat3("The arrows and OK move around ", them, "'s screen, like its own remote. "
                            + "Back steps back, Menu opens the menu (channels, search, settings)."),
                    "Long-press ▶ to show or hide the channel list.",
                    "Keyboard: " + (web
                            ? "types into the channel search on the computer."
                            : "types into the focused field on any SyncWave TV screen."),
                    LayoutHelpers.concat3("The badge at the top shows if ", them,
                            " answers (Online) or not (Offline). Change: connect to another screen."));
        }
    }

    // The remote pad tab.
    private View padTab() {
        LinearLayout column = ui.col();
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout open = ui.row();
        open.setGravity(Gravity.CENTER);
        open.addView(padBtn(R.drawable.ic_home_tv, "Home", new ActivityRunnable(this, 4)),
                ui.margins(Ui.wrap(), 6, 0, 6, 0));
        open.addView(padBtn(R.drawable.ic_tv, "Live", new ActivityRunnable(this, 8)),
                ui.margins(Ui.wrap(), 6, 0, 6, 0));
        // The Player shortcut is only offered for a TV on the LAN.
        if (!web) {
            open.addView(padBtn(R.drawable.ic_music, "Player", new ActivityRunnable(this, 9)),
                    ui.margins(Ui.wrap(), 6, 0, 6, 0));
        }
        open.addView(padBtn(R.drawable.ic_list, "Channels", new ActivityRunnable(this, 10)),
                ui.margins(Ui.wrap(), 6, 0, 6, 0));
        column.addView(open, ui.margins(Ui.fillW(), 0, 4, 0, 14));

        // The D-pad: a round panel with the arrows around an OK.
        FrameLayout dpad = new FrameLayout(this);
        // The D-pad is a square of 250 dp that holds 78 dp arrows at its edges around a 92 dp OK.
        int pad = ui.px(250);
        dpad.setBackground(ui.round(ui.surface, 999f, ui.line));
        dpad.setElevation(ui.px(4));
        dpad.addView(arrow(R.drawable.ic_up, "Up", "up"),
                new FrameLayout.LayoutParams(ui.px(78), ui.px(78), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        dpad.addView(arrow(R.drawable.ic_down, "Down", "down"),
                new FrameLayout.LayoutParams(ui.px(78), ui.px(78), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        dpad.addView(arrow(R.drawable.ic_left, "Left", "left"),
                new FrameLayout.LayoutParams(ui.px(78), ui.px(78), Gravity.START | Gravity.CENTER_VERTICAL));
        dpad.addView(arrow(R.drawable.ic_right, "Right", "right"),
                new FrameLayout.LayoutParams(ui.px(78), ui.px(78), Gravity.END | Gravity.CENTER_VERTICAL));
        TextView ok = ui.text("OK", 20, Color.WHITE, true);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(ui.ripple(ui.brand(999f), true));
        ok.setContentDescription("OK");
        ok.setOnClickListener(new ActivityClick(this, 3));
        dpad.addView(ok, new FrameLayout.LayoutParams(ui.px(92), ui.px(92), Gravity.CENTER));
        column.addView(dpad, new LinearLayout.LayoutParams(pad, pad));

        LinearLayout nav = ui.row();
        nav.setGravity(Gravity.CENTER);
        nav.addView(padBtn(R.drawable.ic_back, "Back", new ActivityRunnable(this, 11)),
                ui.margins(Ui.wrap(), 8, 0, 8, 0));
        nav.addView(padBtn(R.drawable.ic_menu, "Menu", new ActivityRunnable(this, 12)),
                ui.margins(Ui.wrap(), 8, 0, 8, 0));
        View play = padBtn(R.drawable.ic_play, "Play", new ActivityRunnable(this, 13));
        // padBtn returns the slot column with the round button at index 0, so the long-press goes
        // on the button itself. This breaks if padBtn changes its child order.
        if (play instanceof LinearLayout pb && pb.getChildCount() > 0) {
            pb.getChildAt(0).setOnLongClickListener(new ActivityLongClick(this, 1));
        }
        nav.addView(play, ui.margins(Ui.wrap(), 8, 0, 8, 0));
        nav.addView(padBtn(R.drawable.ic_search, "Keyboard", new ActivityRunnable(this, 14)),
                ui.margins(Ui.wrap(), 8, 0, 8, 0));
        column.addView(nav, ui.margins(Ui.fillW(), 0, 18, 0, 10));

        // Channel down/up and mute.
        LinearLayout channel = ui.row();
        channel.setGravity(Gravity.CENTER);
        channel.addView(padBtn(R.drawable.ic_prev, "CH −", new ActivityRunnable(this, 5)),
                ui.margins(Ui.wrap(), 10, 0, 10, 0));
        channel.addView(ui.text("CH", 15, ui.muted, true));
        channel.addView(padBtn(R.drawable.ic_next, "CH +", new ActivityRunnable(this, 6)),
                ui.margins(Ui.wrap(), 10, 0, 10, 0));
        channel.addView(padBtn(R.drawable.ic_mute, "Mute", new ActivityRunnable(this, 7)),
                ui.margins(Ui.wrap(), 16, 0, 0, 0));
        column.addView(channel, Ui.fillW());

        // The keyboard, hidden until asked for.
        keyboardBox = ui.col();
        // Starts hidden; the Keyboard button shows it.
        keyboardBox.setVisibility(View.GONE);
        keyboardBox.setPadding(0, ui.px(12), 0, 0);
        keyboardIn = ui.input(web ? "Search on the computer…" : "Type on the TV…", "");
        keyboardIn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        keyboardIn.setImeOptions(EditorInfo.IME_ACTION_SEND);
        keyboardIn.setOnEditorActionListener(new EditorAction(this, 7));
        keyboardBox.addView(ui.field(web ? "Keyboard on the computer" : "Keyboard on TV", keyboardIn),
                Ui.fillW());
        LinearLayout keys = ui.row();
        LayoutHelpers.addWithParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, keys,
                ui.button("Send", 0, 0, new ActivityClick(this, 0)));
        keys.addView(ui.button("Space", 0, 1, new ActivityClick(this, 1)),
                ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 6, 0, 0, 0));
        keys.addView(ui.button("Delete", 0, 2, new ActivityClick(this, 2)),
                ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 6, 0, 0, 0));
        keyboardBox.addView(keys, ui.margins(Ui.fillW(), 0, 8, 0, 0));
        column.addView(keyboardBox, Ui.fillW());

        ScrollView scroll = new ScrollView(this);
        // The column stretches to fill the screen when it is shorter than the viewport, so the
        // centred layout holds.
        scroll.setFillViewport(true);
        scroll.addView(column);
        return scroll;
    }

    private LinearLayout chChips;
    private TextView chInfo;
    private TextView countryBtn;
    private TextView languageBtn;

    private void paintChips() {
        if (chChips == null) {
            return;
        }
        chChips.removeAllViews();
        chipViews.clear();
        // While searching, the group chips give way to one selected "Search results" chip.
        if (!chQuery.isEmpty()) {
            chChips.addView(ui.chip("Search results", true, null),
                    ui.margins(Ui.wrap(), 0, 0, 6, 0));
            return;
        }
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            String id = group.optString("id");
            TextView chip = ui.chip(group.optString("name") + "  " + group.optInt("count"),
                    i == shownGroup(), new ClickRouter2(this, id, i, 6));
            // chipViews keeps the same order as groups, so index i here is group i.
            chipViews.add(chip);
            chChips.addView(chip, ui.margins(Ui.wrap(), 0, 0, 6, 0));
        }
    }

    // Shows the hit count for a search, else how many channels are listed.
    private void paintInfo() {
        if (chInfo == null) {
            return;
        }
        int shown = 0;
        // Rows with no channel are headers and are not counted.
        for (Row row : rows) {
            if (row.ch != null) {
                shown++;
            }
        }
        // An empty group list (not a null one) or a finished load with no channels shows a
        // message. The wording depends on whether a search or filter is set.
        if ((groups != null && groups.length() == 0) || (finished && shown == 0)) {
            chInfo.setText(chQuery.isEmpty() && chCountry.isEmpty() && chLanguage.isEmpty()
                    ? "No channels on the screen yet" : "Nothing matches these filters");
            return;
        }
        // A search shows the server's total hits, not the rows loaded so far.
        chInfo.setText(!chQuery.isEmpty()
                ? JsFormat.RowLayoutHelper.appendCount(new StringBuilder(), totalHits, " found")
                : JsFormat.RowLayoutHelper.countLabel(shown, " shown"));
    }

    private void paintNow() {
        if (nowName == null) {
            return;
        }
        String name = nowState.optString("name", "");
        // Favourites get a heart prefix.
        nowName.setText(name.isEmpty() ? "Nothing playing" : (nowState.optBoolean("fav") ? "♥ " : "").concat(name));
        // The country is appended only when present, e.g. group "News" and country "FR" give "News
        // · FR", while "News" alone stays "News".
        String where = nowState.optString("group", "")
                + (!nowState.optString("country", "").isEmpty() ? " · " + nowState.optString("country") : "");
        String sub = nowState.optBoolean("muted") ? JsFormat.RowLayoutHelper.concat("🔇 ", where) : where;
        nowSub.setText(name.isEmpty() ? "Pick a channel under Channels" : sub);
        boolean playing = nowState.optBoolean("playing");
        nowPlay.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private void paintDropdowns() {
        if (countryBtn != null) {
            countryBtn.setText((chCountry.isEmpty() ? "All countries" : chCountryName) + "  ▾");
            countryBtn.setTextColor(chCountry.isEmpty() ? ui.text : ui.accent);
        }
        if (languageBtn != null) {
            languageBtn.setText((chLanguage.isEmpty() ? "All languages" : chLanguageName) + "  ▾");
            languageBtn.setTextColor(chLanguage.isEmpty() ? ui.text : ui.accent);
        }
    }

    private void pickFacet(boolean country) {
        JSONArray facets = country ? facetCountries : facetLanguages;
        if (facets == null || facets.length() == 0) {
            toast(country ? "No countries to choose yet" : "No languages to choose yet");
            return;
        }
        ArrayList<Modal.Choice> choices = new ArrayList<>();
        // The empty id stands for "all" and clears the filter; null facet entries are skipped. The
        // current selection is passed so it shows as chosen.
        choices.add(new Modal.Choice("", country ? "All countries" : "All languages", null));
        for (int i = 0; i < facets.length(); i++) {
            JSONObject item = facets.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String flag = item.optString("flag", "");
            choices.add(new Modal.Choice(
                    item.optString("id"),
                    (flag.isEmpty() ? "" : flag + "  ") + item.optString("name"),
                    item.optInt("count") + " channels"));
        }
        Modal.chooseOne(this, country ? "Country" : "Language", null,
                choices, country ? chCountry : chLanguage,
                new ChoicePicked(this, choices, country, 1));
    }

    private TextView nowSub;
    private TextView onlineBadge;
    private LinearLayout recentBox;
    private int recentGen;
    private View recentHead;
    private LinearLayout goneBox;
    private View goneHead;

    // Shows whether this screen answers: an Online or an Offline badge.
    private void paintOnline(boolean online) {
        if (onlineBadge == null) {
            return;
        }
        onlineBadge.setText(online ? "● Online" : "Offline");
        onlineBadge.setTextColor(online ? ui.good : ui.warn);
        // The fill uses the state colour at 14% alpha and the border at 35%.
        onlineBadge.setBackground(ui.round(Ui.alpha(online ? ui.good : ui.warn, 0.14f),
                999f, Ui.alpha(online ? ui.good : ui.warn, 0.35f)));
    }

    // The phone's Bluetooth name, or "this phone" when it can't be read.
    private String phoneName(BtRemote remote) {
        // Reading the adapter name can throw SecurityException when the Bluetooth connect
        // permission is missing.
        try {
            String name = remote.adapter().getName();
            return name == null ? "this phone" : name;
        } catch (SecurityException e) {
            return "this phone";
        }
    }

    // Lists the remembered screens: those that answer on top, those that
    // don't under their own header.
    private void paintRecent() {
        if (recentBox == null) {
            return;
        }
        recentBox.removeAllViews();
        // Screens that didn't answer (FALSE) go into goneBox. Unchecked ones (null) stay in the
        // main list.
        goneBox.removeAllViews();
        List<JSONObject> recents = recentDevices();
        int shown = 0;
        int hidden = 0;
        for (JSONObject recent : recents) {
            String key = recentKey(recent);
            Boolean state = recentState.get(key);
            boolean gone = Boolean.FALSE.equals(state);
            View row = recentRow(recent, key, state);
            (gone ? goneBox : recentBox)
                    .addView(row, ui.margins(Ui.fillW(), 0, 0, 0, 8));
            if (gone) {
                hidden++;
            } else {
                shown++;
            }
        }
        // Shown only when every remembered screen is gone, so the main list isn't left blank.
        if (shown == 0 && hidden > 0) {
            recentBox.addView(ui.muted("None of them answers right now: tap ⟳ to check again.", 12.5f),
                    ui.margins(Ui.fillW(), 4, 0, 0, 8));
        }
        // The main header hides only when nothing is remembered, and the gone header only when
        // nothing is gone.
        recentHead.setVisibility(recents.isEmpty() ? View.GONE : View.VISIBLE);
        goneHead.setVisibility(hidden > 0 ? View.VISIBLE : View.GONE);
    }

    private void pair(String name, String addr) {
        // Listening is stopped before pairing starts. The pairing work runs on the io pool, off
        // the UI thread.
        stopListening();
        waiting("Connecting…", "Look at the TV: it shows a 4-digit code");
        io.execute(new ActivityTask(this, addr, name, 1));
    }

    private void pairWeb(String code, String name) {
        stopListening();
        waiting("Connecting…", "Checking the code with the computer");
        io.execute(new ActivityTask(this, code, name, 2));
    }

    private void paired(boolean webTv, String addr, String name, String tokenValue, String baseUrl) {
        web = webTv;
        tvAddr = addr;
        tvName = name;
        token = tokenValue;
        // A web screen keeps the relay base it was paired with. A TV uses the server from Prefs.
        base = webTv ? baseUrl : Prefs.server(this);
        // The connection is saved before it is added to the remembered list, so the app can
        // reconnect on the next start.
        Prefs.put(this, "remote.kind", webTv ? "web" : "tv");
        Prefs.put(this, "remote.addr", addr);
        Prefs.put(this, "remote.name", name);
        Prefs.put(this, "remote.token", tokenValue);
        Prefs.put(this, "remote.base", base);
        rememberDevice(webTv, addr, name, tokenValue, base);
        // A new screen starts from scratch: a null group list forces the groups to be fetched
        // again, and the filters and the tab go back to their defaults.
        groups = null;
        rows.clear();
        chQuery = "";
        chGroup = "";
        chLanguage = "";
        chCountry = "";
        tab = "pad";
        toast(JsFormat.RowLayoutHelper.concat("Connected to ", name));
        showPad();
    }

    private void playOn(JSONObject channel) {
        String key = channel.optString("k");
        // The keys k, n, g and c are the channel's key, name, group and country. nowState is
        // updated before the command is sent, so the bar and list repaint right away without
        // waiting for the screen.
        try {
            nowState.put("key", key)
                    .put("name", channel.optString("n"))
                    .put("group", channel.optString("g"))
                    .put("country", channel.optString("c"));
        } catch (Exception ignore) {
        }
        paintNow();
        // The whole list is redrawn so rows tied to the playing channel update.
        if (chAdapter != null) {
            chAdapter.notifyDataSetChanged();
        }
        if (web) {
            relay(new JSONObjectBuilder().put("type", "play").put("key", key).get());
        } else {
            lan("/remote/play", "key", key);
        }
    }

}
