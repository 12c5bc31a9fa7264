package tech.bellevo.syncwave;

import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import compat.AppActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RemoteActivity extends AppActivity {

    private final Handler h = new Handler(Looper.getMainLooper());
    private Ui ui;
    private FrameLayout root;

    // Find mode
    private LinearLayout tvList;
    private TextView status;
    private final ExecutorService io = Executors.newCachedThreadPool();
    private final AtomicBoolean listening = new AtomicBoolean();
    private DatagramSocket sock;
    /**
     * Insertion order keeps found TVs in the order they were discovered.
     */
    private final Map<String, String[]> found = new LinkedHashMap<>();
    private final Map<String, Boolean> recentState = new HashMap<>();

    // Connected mode
    private String token, base, tvAddr, tvName;
    private boolean web;
    private String tab = "pad";
    private final List<Row> rows = new ArrayList<>();
    private LinearLayout recentBox;
    private View recentHead, goneHead;
    private LinearLayout goneBox;
    private LinearLayout keyboardBox;
    private EditText keyboardIn;
    private boolean keyboardOn;
    private TextView nowName;
    private TextView nowSub;
    private ImageButton nowPlay;
    private TextView onlineBadge;
    private RecyclerView.Adapter<?> chAdapter;
    private TextView chInfo;
    private HorizontalScrollView chipScroll;
    private final List<TextView> chipViews = new ArrayList<>();
    private JSONArray groups;
    private int highlighted;
    private int loadGen, groupAt, offsetAt;
    private boolean finished, channelsLoading;
    private String chQuery = "", chGroup = "";

    // Bluetooth remote
    private boolean btOn;
    private int btTab;
    private boolean btAutoTried;
    private boolean btWifiTried;

    // Poll the TV's state while on the pad.
    private final Runnable stateTick = new Runnable() {
        @Override
        public void run() {
            pollState();
            // Repeats every 3 seconds until stateTick is removed from the handler.
            h.postDelayed(this, 3000L);
        }
    };

    private final AtvRemote.Listener atvListener;
    private final BtRemote.Listener btListener;

    public static final class JSONObjectBuilder {
        private final JSONObject o;

        public JSONObjectBuilder() {
            this(new JSONObject());
        }

        public JSONObjectBuilder(JSONObject o) {
            this.o = o;
        }

        public JSONObject get() {
            return o;
        }

        /**
         * A put that throws, such as a NaN or infinite number, is swallowed and the key is left
         * out, so chained calls always continue.
         */
        public JSONObjectBuilder put(String key, Object value) {
            try {
                o.put(key, value);
            } catch (Exception ignored) {}
            return this;
        }
    }

    private View rbVolume(BtRemote bt) {
        LinearLayout layout = ui.row();
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(ui.px(8f), ui.px(8f), ui.px(8f), ui.px(8f));
        layout.setBackground(rbBox(44f, false));
        // HID consumer usage 226 is mute.
        layout.addView(rbRound(R.drawable.ic_mute, 62, -1512206, false, () -> bt.consumer(226)),
                Ui.lp(ui.px(62f), ui.px(62f)));
        SeekBar bar = new SeekBar(this);
        bar.setMax(30);
        // A one-element array lets the listener below update the value it captured. The range is 0
        // to 30, defaulting to 18.
        int[] last = {Prefs.getInt(this, "btremote.vol", 18)};
        bar.setProgress(last[0]);
        bar.setProgressTintList(ColorStateList.valueOf(-13711118));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(-14012096));
        bar.setThumbTintList(ColorStateList.valueOf(-1));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // The delta is measured against the last stored position, not the bar's start,
                    // so dragging from 18 to 21 sends three 233 presses and back to 19 sends two
                    // 234.
                    int delta = progress - last[0];
                    // The position and pref update even when not linked, so moves made while
                    // disconnected are never replayed later.
                    last[0] = progress;
                    Prefs.putInt(RemoteActivity.this, "btremote.vol", progress);
                    if (bt.linked()) {
                        // One volume step per unit moved: 233 raises, 234 lowers.
                        for (int i = 0; i < Math.abs(delta); i++) {
                            bt.consumer(delta > 0 ? 233 : 234);
                        }
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the bar while not linked asks to connect; nothing was sent during the
                // drag.
                if (!bt.linked()) {
                    promptConnect();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
        });
        layout.addView(bar, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                8f, 0f, 8f, 0f));
        layout.addView(rbRound(R.drawable.ic_vol_up, 62, -1512206, false, () -> bt.consumer(233)),
                Ui.lp(ui.px(62f), ui.px(62f)));
        return layout;
    }

    private boolean scanAllowed() {
        // From API 31 Bluetooth scanning has its own permission; before that it needs fine
        // location.
        String perm = Build.VERSION.SDK_INT >= 31
                ? android.Manifest.permission.BLUETOOTH_SCAN
                : android.Manifest.permission.ACCESS_FINE_LOCATION;
        return ActivityCompat.checkSelfPermission(this, perm)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Keeps at most 12 entries.
    private void saveRecent(List<JSONObject> list) {
        JSONArray arr = new JSONArray();
        // The newest entries sit at the front, so the oldest beyond 12 are dropped.
        for (int i = 0; i < list.size() && i < 12; i++) arr.put(list.get(i));
        Prefs.put(this, "remote.recent", arr.toString());
    }

    private void requestBt() {
        // 71 is this request's code in the permission result.
        ActivityCompat.requestPermissions(this, Build.VERSION.SDK_INT >= 31
                ? new String[]{android.Manifest.permission.BLUETOOTH_CONNECT,
                        android.Manifest.permission.BLUETOOTH_SCAN}
                : new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 71);
    }

    private List<JSONObject> recentDevices() {
        ArrayList<JSONObject> list = new ArrayList<>();
        try {
            // Stored text that is not a JSON array leaves the list empty; entries that are not
            // objects are skipped.
            JSONArray arr = new JSONArray(Prefs.get(this, "remote.recent", "[]"));
            for (int i = 0; i < arr.length(); i++) if (arr.optJSONObject(i) != null) list.add(arr.optJSONObject(i));
        } catch (Exception ignored) {}
        return list;
    }

    private static String recentKey(JSONObject r) {
        return "web".equals(r.optString("kind"))
                ? "web:" + r.optString("base") + "|" + r.optString("name")
                : "tv:" + r.optString("addr");
    }

    private View recentRow(JSONObject r, String key, Boolean state) {
        boolean w = "web".equals(r.optString("kind"));
        String name = r.optString("name", w ? "Computer" : "TV");
        // An empty token means the device must pair again; this badge only shows once the device
        // is known to be online.
        boolean unpaired = r.optString("token").isEmpty();
        // null means not yet checked, false means offline, true means online.
        TextView badge = state == null ? ui.badge("Checking\u2026", ui.muted,
                        Ui.alpha(ui.muted, 0.12f))
                : !state ? ui.badge("Offline", ui.warn,
                        Ui.alpha(ui.warn, 0.14f))
                : unpaired ? ui.badge("Pair again", ui.accent,
                        Ui.alpha(ui.accent, 0.14f))
                : ui.badge("\u25cf Online", ui.good,
                        Ui.alpha(ui.good, 0.14f));
        badge.setAllCaps(false);
        LinearLayout right = ui.row();
        right.setGravity(Gravity.CENTER_VERTICAL);
        right.addView(badge);
        right.addView(ui.icon(R.drawable.ic_x, "Remove " + name, ui.muted, 36f, v -> removeDevice(key)),
                ui.margins(Ui.wrap(), 4f, 0f, 0f, 0f));
        View row = Modal.row(ui, w ? R.drawable.ic_web : R.drawable.ic_tv, name,
                (w ? "Computer \u00b7 through the server" : "TV \u00b7 " + r.optString("addr")), right,
                v -> connect(w, r.optString("addr"), name, r.optString("base"), false, r.optString("token")));
        // Boolean.FALSE.equals is also false for null, so only devices known to be offline are
        // dimmed.
        if (Boolean.FALSE.equals(state)) row.setAlpha(0.6f);
        return row;
    }

    private void relay(JSONObject cmd) {
        // Copy both fields first so the background send uses the values at call time. If either is
        // null the command is dropped.
        String t = token, b = base;
        if (t != null && b != null) io.execute(() -> sendRelay(b, t, cmd));
    }

    // Puts the device first in the recent list, replacing any older entry for it.
    private void rememberDevice(boolean w, String addr, String name, String token, String base) {
        // Blank addr for computers and blank base for TVs keep the stored fields matching what
        // recentKey reads.
        JSONObject d = new JSONObjectBuilder().put("kind", w ? "web" : "tv").put("addr", w ? "" : addr)
                .put("name", name).put("token", token).put("base", w ? base : "")
                .put("at", System.currentTimeMillis()).get();
        // The key decides duplicates: a TV is keyed by address, a computer by base and name, so
        // the same server under two names is kept twice.
        String key = recentKey(d);
        List<JSONObject> keep = recentDevices();
        keep.removeIf(r -> recentKey(r).equals(key));
        keep.add(0, d);
        saveRecent(keep);
        // A device just connected to is shown as online without waiting for a check.
        recentState.put(key, Boolean.TRUE);
    }

    private void removeDevice(String key) {
        List<JSONObject> keep = recentDevices();
        keep.removeIf(r -> recentKey(r).equals(key));
        saveRecent(keep);
        recentState.remove(key);
    }

    private void restartChannels(boolean force) {
        // Bump the generation before capturing it below, so each page callback is tied to this
        // load; a page from an earlier load arrives carrying a smaller number than loadGen.
        loadGen++;
        rows.clear();
        groupAt = offsetAt = 0;
        finished = channelsLoading = false;
        if (chAdapter != null) chAdapter.notifyDataSetChanged();
        // Fetch from scratch when forced, when the groups were never loaded, or while a search
        // query is active; otherwise reuse the cached groups and resume at the chosen group.
        if (force || groups == null || !chQuery.isEmpty()) {
            if (chInfo != null) chInfo.setText("Loading the channels\u2026");
            int gen = loadGen;
            fetchPage("", 0, 1, true, page -> onChannelPage(gen, page));
        } else {
            // A negative index for chGroup falls back to the first group, so highlighted and
            // groupAt never go below 0.
            highlighted = groupAt = Math.max(0, indexOfGroup(chGroup));
            paintChips();
            loadMore();
        }
    }

    private void scrollChipIntoView(int index) {
        // Indexes outside the chips drawn so far are ignored.
        if (chipScroll != null && index >= 0 && index < chipViews.size()) {
            View chip = chipViews.get(index);
            // Leave 24 dp of the previous chips visible, clamped so the scroll never goes
            // negative.
            chipScroll.smoothScrollTo(Math.max(0, chip.getLeft() - ui.px(24f)), 0);
        }
    }

    private void search() {
        checkRecent();
        found.clear();
        if (tvList != null) tvList.removeAllViews();
        if (status != null) status.setText("Looking for TVs\u2026");
        // Close any earlier listening socket before setting the flag again; stopListening clears
        // the flag, so the order matters.
        stopListening();
        listening.set(true);
        io.execute(this::listenForTvs);
        io.execute(this::scanForTvs);
    }

    private void sendTyped() {
        if (keyboardIn == null) return;
        String text = keyboardIn.getText().toString();
        // Empty text is not sent; the field is cleared only after a send.
        if (text.isEmpty()) return;
        if (web) {
            relay(new JSONObjectBuilder().put("type", "text").put("text", text).get());
        } else {
            lan("/remote/text", "text", text);
        }
        keyboardIn.setText("");
    }

    private void setKeyboard(boolean on) {
        keyboardOn = on;
        if (keyboardBox != null) keyboardBox.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on && keyboardIn != null) {
            keyboardIn.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(keyboardIn, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // btTab: 0 remote pad (with header card), 1 touchpad, 2 apps, 3 keyboard.
    private void showBt() {
        btOn = true;
        // The TV state poll only serves the pad, so it stops in Bluetooth mode.
        h.removeCallbacks(stateTick);
        root.removeAllViews();
        BtRemote bt = BtRemote.get(this);
        bt.listen(btListener);
        AtvRemote atv = AtvRemote.get(this);
        atv.listen(atvListener);
        Prefs.put(this, "remote.bt", "1");
        // Reconnect the last Wi-Fi TV once per open.
        if (!btWifiTried && !atv.connected() && !atv.connecting()) {
            btWifiTried = true;
            AtvRemote.Tv tv = atv.last();
            if (tv != null) atv.connect(tv);
        }
        if (btUsable(bt)) {
            bt.start();
            if (!btAutoTried && !bt.connected()) {
                btAutoTried = true;
                // Auto-connect runs on a later pass of the main looper, after this screen is
                // built; btAutoTried limits it to one try.
                h.post(bt::autoConnect);
                bt.keepConnected();
            }
        }
        LinearLayout col = ui.col();
        col.setBackgroundColor(-16184302);
        col.setPadding(ui.px(16f), ui.px(6f), ui.px(16f), ui.px(6f));
        col.addView(btTab == 0 ? rbMainHeader(bt) : rbTabHeader(bt),
                ui.margins(Ui.fillW(), 0f, 0f, 0f, 10f));
        if (btTab == 0) {
            col.addView(rbTvCard(bt), ui.margins(Ui.fillW(), 0f, 0f, 0f, 6f));
        }
        // Any btTab other than 1, 2 or 3 shows the remote pad.
        View body = btTab == 1 ? btTouchpad(bt)
                : btTab == 2 ? btApps(bt) : btTab == 3 ? btKeyboard(bt) : btRemotePad(bt);
        col.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        col.addView(rbNav(), ui.margins(Ui.fillW(), 0f, 8f, 0f, 2f));
        Immersive.padFooter(col);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
    }

    private void showFind() {
        h.removeCallbacks(stateTick);
        // The pad's now-playing views are removed below, so their reference is dropped.
        nowName = null;
        root.removeAllViews();
        keyboardOn = false;
        LinearLayout col = ui.col();
        col.setPadding(ui.px(16), ui.px(8), ui.px(16), ui.px(16));

        LinearLayout head = topBar("Remote", "Control a TV or a computer from this phone");
        head.addView(helpButton(() -> help(R.string.rem_find_help)));
        col.addView(head, Ui.fillW());

        LinearLayout list = ui.col();
        LinearLayout recentLabel = ui.row();
        recentLabel.setGravity(Gravity.CENTER_VERTICAL);
        recentLabel.addView(Modal.section(ui, "Recent devices"),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        recentLabel.addView(ui.icon(R.drawable.ic_refresh,
                "Check the recent devices again", ui.text, 40f, v -> paintRecent()));
        recentHead = recentLabel;
        list.addView(recentHead, Ui.fillW());
        recentBox = ui.col();
        list.addView(recentBox, Ui.fillW());
        goneHead = Modal.section(ui, "Unavailable");
        list.addView(goneHead, Ui.fillW());
        goneBox = ui.col();
        list.addView(goneBox, Ui.fillW());
        list.addView(Modal.section(ui, "TVs on this Wi\u2011Fi"));
        status = ui.muted("Looking for TVs\u2026", 13f);
        list.addView(status, ui.margins(Ui.fillW(), 4f, 0f, 0f, 6f));
        tvList = ui.col();
        list.addView(tvList, Ui.fillW());
        LinearLayout actions = ui.row();
        actions.addView(ui.button("Search again", R.drawable.ic_refresh, 1, v -> search()),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        actions.addView(ui.button("Type the address", 0, 2, v -> showAddTv(null)),
                ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f), 8, 0, 0, 0));
        list.addView(actions, ui.margins(Ui.fillW(), 0, 6, 0, 0));
        list.addView(Modal.section(ui, "Any smart TV \u00b7 Wi\u2011Fi or Bluetooth"));
        boolean btDirect = BtRemote.get(this).linked();
        list.addView(Modal.row(ui, R.drawable.ic_remote, "TV remote",
                        btDirect ? "Connected"
                                : "Android TV over Wi\u2011Fi \u00b7 any smart TV over Bluetooth \u00b7 no app on the TV",
                        Modal.badgeArrow(ui, "Open", btDirect), v -> showBt()), Ui.fillW());
        list.addView(Modal.section(ui, "Computer \u00b7 type a code"));
        list.addView(Modal.row(ui, R.drawable.ic_web, "A computer's TV page",
                "Type the code its TV page shows", Modal.badgeArrow(ui, "Code", false),
                v -> playbackWeb("")), Ui.fillW());
        ScrollView sc = new ScrollView(this);
        sc.addView(list);
        col.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        paintRecent();
        search();
    }

    private void showPad() {
        // Stop TV discovery; its results only matter on the find screen.
        stopListening();
        // The find screen's list views are removed below, so their reference is dropped.
        recentBox = null;
        keyboardOn = false;
        root.removeAllViews();
        LinearLayout col = ui.col();
        col.setPadding(ui.px(16), ui.px(8), ui.px(16), ui.px(10));

        LinearLayout head = topBar(tvName.isEmpty() ? (web ? "Computer" : "TV") : tvName,
                web ? "Computer \u00b7 through the server" : "TV \u00b7 " + tvAddr);
        onlineBadge = ui.badge("\u2026", ui.muted, Ui.alpha(ui.muted, 0.12f));
        onlineBadge.setAllCaps(false);
        head.addView(onlineBadge, ui.margins(Ui.wrap(), 4f, 0f, 6f, 0f));
        head.addView(ui.small("Change", 2, v -> showFind()));
        head.addView(helpButton(() -> help(R.string.rem_pad_help)));
        col.addView(head, Ui.fillW());

        // "Now playing" strip: current channel, plus play/pause.
        LinearLayout now = ui.row();
        now.setPadding(ui.px(12), ui.px(8), ui.px(6), ui.px(8));
        now.setBackground(ui.round(ui.surface, 16, ui.line));
        ImageView nowGlyph = new ImageView(this);
        nowGlyph.setImageResource(R.drawable.ic_tv);
        nowGlyph.setColorFilter(ui.accent);
        now.addView(nowGlyph, ui.margins(Ui.lp(ui.px(26), ui.px(26)), 0, 0, 10, 0));
        LinearLayout nowText = ui.col();
        // One clipped line each, so a long title keeps the strip at its size.
        nowName = ui.ellipsize(ui.text("Nothing playing", 15, ui.text, true), 1);
        nowSub = ui.ellipsize(ui.muted("Pick a channel under Channels", 12f), 1);
        nowText.addView(nowName);
        nowText.addView(nowSub);
        now.addView(nowText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        nowPlay = ui.icon(R.drawable.ic_play, "Play / pause", ui.text, 44f,
                v -> lan("/remote/key", "key", "play-pause"));
        now.addView(nowPlay);
        col.addView(now, ui.margins(Ui.fillW(), 0, 8, 0, 8));

        // Segmented tabs; the selected one follows `tab`.
        String[] keys = {"pad", "channels", "player"}, labels = {"Remote", "Channels", "Player"};
        int sel = 0;
        // An unknown tab selects the first cell, and the switch below also falls back to the pad.
        for (int i = 0; i < 3; i++) if (keys[i].equals(tab)) sel = i;
        LinearLayout seg = ui.row();
        seg.setBackground(ui.round(ui.surface2, 14, ui.line));
        seg.setPadding(ui.px(4), ui.px(4), ui.px(4), ui.px(4));
        for (int i = 0; i < 3; i++) {
            String key = keys[i];
            boolean on = i == sel;
            TextView cell = ui.text(labels[i], 14f, on ? ui.accentInk : ui.text, on);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(ui.px(6), ui.px(9), ui.px(6), ui.px(9));
            cell.setBackground(on ? ui.round(ui.accent, 10, Color.TRANSPARENT)
                    : ui.ripple(ui.round(Color.TRANSPARENT, 10, Color.TRANSPARENT), true));
            // Each tab tap rebuilds the whole pad.
            cell.setOnClickListener(v -> { tab = key; showPad(); });
            seg.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        col.addView(seg, ui.margins(Ui.fillW(), 0, 0, 0, 10));

        View body;
        switch (tab) {
            case "channels": body = channelsTab(); break;
            case "player": body = playerTab(); break;
            default: body = padTab(); break;
        }
        col.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        paintNow();
        // showPad runs again on every tab tap, so remove the pending tick before posting to keep
        // only one poll loop.
        h.removeCallbacks(stateTick);
        h.post(stateTick);
    }

    // The highlighted group, or the first one while a search is active.
    private int shownGroup() {
        // A search gives -1, which clamps to 0.
        return Math.max(0, chQuery.isEmpty() ? highlighted : -1);
    }

    private void stopListening() {
        listening.set(false);
        // Read the field once so the close and the clear act on the same socket.
        DatagramSocket s = sock;
        if (s != null) s.close();
        sock = null;
    }
}
