/*
 * Shows a screen that hunts for joinable rooms through four sources at once: a UDP listener, an
 * mDNS browser, LanScan and a Bluetooth beacon scanner. Each distinct room gets a row with a Join
 * action. onResume starts a scan and onPause and onDestroy stop it. Every sighting funnels into
 * addRoom, which deduplicates by normalized server plus room id. scanGen is raised on each stop so
 * late LanScan status and done callbacks from an earlier scan are dropped. A 14-second timer ends
 * the scanning state if LanScan never reports done.
 */
package tech.bellevo.syncwave;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Scan for rooms on the network (UDP, mDNS, server) and nearby (Bluetooth). */
public final class RadarActivity extends AppCompatActivity {
    private Ui ui;
    private FrameLayout root;
    private TextView status;
    private LinearLayout list;
    private View sweep;

    /**
     * Carries the scan timeout posted at the end of startScan. stopScan clears every pending
     * callback on it with removeCallbacksAndMessages(null).
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One listener object is reused across scans: each startScan starts it and each stopScan stops
     * it.
     */
    private final LanUdp.Listener udp = new LanUdp.Listener();
    private LanBeacon.Browser lanBrowse;
    private BleBeacon.Scanner ble;
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private final ActivityResultLauncher<String[]> blePerm =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), this::permissionResult);

    /**
     * Row views keyed the same way as seen. Both are cleared at the start of every scan.
     */
    private final Map<String, View> rows = new LinkedHashMap<>();
    /**
     * Keys of rooms already listed, formed from the normalized server plus the room id. Its size
     * feeds every count shown in the status line.
     */
    private final Set<String> seen = new LinkedHashSet<>();
    /**
     * True from startScan until stopScan, the timeout or LanScan's done callback, whichever comes
     * first. It keeps the pulse looping and gates permissionResult.
     */
    private boolean scanning;
    /**
     * Each onResume restarts the scan, so without this flag a refused Bluetooth request would be
     * launched again on every resume. Scan again clears it.
     */
    private boolean blePermAsked;
    /**
     * Generation counter raised by each stopScan. A scan captures it so that LanScan callbacks
     * arriving after a newer scan began no longer match.
     */
    private int scanGen;

    /**
     * Builds the views once here; scanning only begins in onResume.
     */
    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        App.orient(this, 5);
        Immersive.apply(this);
        ui = new Ui(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(ui.bg);
        setContentView(root);
        Immersive.pad(root);
        build();
    }

    @Override public void onResume() {
        super.onResume();
        Immersive.apply(this);
        startScan();
    }

    /**
     * Stops every source and the timeout so nothing keeps scanning while the screen is hidden.
     */
    @Override public void onPause() {
        super.onPause();
        stopScan();
    }

    /**
     * stopScan may already have run in onPause. It nulls lanBrowse and ble after stopping them, so
     * those two are not stopped again.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        stopScan();
    }

    private void build() {
        root.removeAllViews();
        LinearLayout col = ui.col();
        LinearLayout hd = ui.row();
        hd.setPadding(ui.px(10), ui.px(10), ui.px(10), ui.px(10));
        hd.addView(ui.icon(R.drawable.ic_close, "Close", ui.text, 40,
                this::closeClick));
        hd.addView(ui.text("Nearby radar", 18, ui.text, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        hd.addView(ui.icon(R.drawable.ic_retry, "Scan again", ui.accent, 40,
                this::scanAgainClick));
        col.addView(hd, Ui.fillW());

        FrameLayout box = new FrameLayout(this);
        box.setBackground(ui.round(ui.surface, 999, ui.line));
        int sz = ui.px(160);
        ImageView radarLogo = new ImageView(this);
        radarLogo.setImageResource(R.drawable.ic_radar);
        radarLogo.setColorFilter(ui.accent);
        radarLogo.setAlpha(0.35f);
        int logoPx = ui.px(64);
        box.addView(radarLogo, new FrameLayout.LayoutParams(logoPx, logoPx, android.view.Gravity.CENTER));
        sweep = new View(this);
        sweep.setBackground(ui.round(Ui.alpha(ui.accent, 0.55f), 999, 0));
        int dot = ui.px(14);
        // The dot is 14 dp and pulse grows it sevenfold, so each ring reaches 98 dp inside the 160
        // dp box.
        box.addView(sweep, new FrameLayout.LayoutParams(dot, dot, android.view.Gravity.CENTER));
        TextView hint = ui.muted("Local only — UDP + mDNS + Wi‑Fi scan on the same hotspot or LAN (not public rooms)", 13);
        hint.setGravity(android.view.Gravity.CENTER);
        LinearLayout mid = ui.col();
        mid.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        mid.setPadding(ui.px(20), ui.px(8), ui.px(20), ui.px(4));
        mid.addView(box, Ui.lp(sz, sz));
        mid.addView(hint, ui.margins(Ui.fillW(), 0, 12, 0, 4));
        status = ui.muted("Starting…", 13.5f);
        status.setGravity(android.view.Gravity.CENTER);
        mid.addView(status, Ui.fillW());
        col.addView(mid, Ui.fillW());

        ScrollView sc = new ScrollView(this);
        list = ui.col();
        list.setPadding(ui.px(16), ui.px(8), ui.px(16), ui.px(24));
        sc.addView(list);
        // Zero height with weight 1 gives the room list all the space left below the header and
        // the radar.
        col.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Runs one ring: the dot resets to full size at 0.9 alpha, then grows to 7x while fading out
     * over 1100 ms, and pulseIfActive starts the next ring. Cancelling first stops a running ring,
     * and a ViewPropertyAnimator end action runs only when the animation ends normally, so no
     * second loop is left behind. When not scanning, the dot rests at 1x and 0.4 alpha.
     */
    private void pulse() {
        if (sweep == null || isFinishing()) return;
        sweep.animate().cancel();
        if (!scanning) {
            sweep.setScaleX(1f);
            sweep.setScaleY(1f);
            sweep.setAlpha(0.40f);
            return;
        }
        sweep.setScaleX(1f);
        sweep.setScaleY(1f);
        sweep.setAlpha(0.9f);
        sweep.animate().scaleX(7f).scaleY(7f).alpha(0f)
                .setDuration(1100)
                .withEndAction(RadarActivity.this::pulseIfActive)
                .start();
    }

    void setStatus(String msg) {
        if (status != null) status.setText(msg);
    }

    /**
     * stopScan runs first so its increment lands before gen is captured. The new scan clears
     * earlier results, so a room found before is listed again when seen again.
     */
    private void startScan() {
        stopScan();
        final int gen = scanGen;
        scanning = true;
        seen.clear();
        rows.clear();
        if (list != null) list.removeAllViews();
        // In local mode LanScan is given a null server instead of the saved one.
        boolean localOnly = "local".equals(Prefs.mode(this));
        setStatus(localOnly ? "Looking on Wi‑Fi, hotspot and Bluetooth…" : "Checking your server…");
        pulse();

        // Hopped to the UI thread because addRoom changes views.
        udp.start(this, (server, code, name) ->
                runOnUiThread(() -> RadarActivity.this.networkRoom(server, code, name)));

        // Bluetooth starts at once when permissions are held. Otherwise they are requested once,
        // and permissionResult starts it.
        if (BleBeacon.granted(this, false)) startBle();
        else if (!blePermAsked) {
            blePermAsked = true;
            blePerm.launch(BleBeacon.permissions(false));
        }

        lanBrowse = new LanBeacon.Browser(this, (server, code, name) ->
                RadarActivity.this.mdnsRoom(server, code, name));
        lanBrowse.start();
        LanScan.scanAsync(localOnly ? null : Prefs.server(this), new LanScan.Listener() {
            @Override public void onStatus(String msg) {
                runOnUiThread(() -> { if (gen == scanGen) setStatus(msg); });
            }

            @Override public void onRoom(LanScan.Room r) {
                runOnUiThread(() -> RadarActivity.this.roomOnUi(r));
            }

            // When LanScan reports done, statusOnUi ends scanning early, and the 14-second timer
            // then finds scanning false and does nothing. For example, done at 5 s shows the final
            // count then, and scanFinished at 14 s returns at once.
            @Override public void onDone() {
                runOnUiThread(() -> {
                    if (gen == scanGen) statusOnUi();
                });
            }
        });
        /* ensure scanning clears after wait */
        mainHandler.postDelayed(this::scanFinished, 14000);
    }

    /**
     * Stops any earlier scanner first. If start reports failure the field is set back to null, so
     * stopScan skips it.
     */
    private void startBle() {
        if (ble != null) ble.stop();
        ble = new BleBeacon.Scanner(this);
        if (!ble.start(f -> runOnUiThread(() -> RadarActivity.this.bleFound(f)))) ble = null;
    }

    /**
     * Clears the pending timeout and raises scanGen so in-flight LanScan status and done callbacks
     * are ignored. It then cancels the ring without running its end action and stops every source.
     */
    private void stopScan() {
        mainHandler.removeCallbacksAndMessages(null);
        scanGen++;
        scanning = false;
        if (sweep != null) sweep.animate().cancel();
        if (lanBrowse != null) lanBrowse.stop();
        lanBrowse = null;
        udp.stop();
        if (ble != null) ble.stop();
        ble = null;
    }

    /**
     * Two sightings of the same room, say over UDP and then Bluetooth, give one key and one row
     * whenever Prefs.normalizeServer maps both server strings alike. A room whose id matches the
     * launching intent's "code" extra, ignoring case, is joined straight away instead of listed.
     */
    private void addRoom(String server, String id, String name, String sub, String hostName) {
        if (list == null || isFinishing()) return;
        String key = Prefs.normalizeServer(server) + id;
        if (!seen.add(key)) return;
        Intent launch = getIntent();
        String auto = launch == null ? null : launch.getStringExtra("code");
        if (auto != null && auto.equalsIgnoreCase(id)) {
            join(server, id);
            return;
        }
        LinearLayout row = ui.item(false);
        ImageView ic = new ImageView(this);
        ic.setImageResource(R.drawable.ic_radar);
        ic.setColorFilter(ui.accent);
        ic.setBackground(ui.round(ui.accentSoft, 10, 0));
        ic.setPadding(ui.px(7), ui.px(7), ui.px(7), ui.px(7));
        row.addView(ic, ui.margins(Ui.lp(ui.px(34), ui.px(34)), 0, 0, 10, 0));
        String detail = sub;
        // The host name is prefixed only when given and not already in the subtitle. UDP, mDNS and
        // Bluetooth sightings pass an empty name, so only LanScan rooms can show one.
        if (hostName != null && !hostName.isEmpty() && !sub.contains(hostName))
            detail = "Host " + hostName + " · " + sub;
        row.addView(ui.itemText(name, detail), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(ui.small("Join", 0, v -> RadarActivity.this.joinClick(server, id)));
        row.setOnClickListener(v -> RadarActivity.this.roomRowClick(server, id));
        // Index 0 puts the newest room at the top.
        list.addView(row, 0);
        rows.put(key, row);
        setStatus(seen.size() + " found…");
    }

    /**
     * Records which server the room lives on and adds it to recents before opening RoomActivity
     * with the id. finish removes the radar from the back stack.
     */
    private void join(String server, String id) {
        Prefs.setRoomServer(this, id, server);
        Prefs.addRecentRoom(this, id);
        startActivity(new Intent(this, RoomActivity.class)
                .putExtra("room", id));
        finish();
    }

    void networkRoom(String server, String id, String name) {
        addRoom(server, id, name, "Found on this network", "");
    }

    void mdnsRoom(String server, String id, String name) {
        addRoom(server, id, name, "Found over Wi‑Fi (mDNS)", "");
    }

    /**
     * Offline rooms get an extra hint to join the host's Wi‑Fi or hotspot.
     */
    void bleFound(BleBeacon.Found b) {
        addRoom(b.server, b.code, b.name, (b.offline ? "Offline room" : "Online room")
                + " · found over Bluetooth" + (b.offline ? " · join the host's Wi‑Fi or hotspot" : ""), "");
    }

    /**
     * End action of each ring; the loop stops once scanning is false or the activity is finishing.
     */
    void pulseIfActive() {
        if (scanning && !isFinishing()) pulse();
    }

    /**
     * Timeout path. It does nothing when LanScan's done callback or stopScan already ended the
     * scan.
     */
    void scanFinished() {
        if (!scanning) return;
        scanning = false;
        pulse();
        setStatus(seen.isEmpty() ? "Scan finished — nothing nearby yet." : seen.size() + " room(s) available");
    }

    /**
     * The grant map is ignored: startBle is tried whenever the scan is still running, and a failed
     * start leaves ble null.
     */
    void permissionResult(Map<String, Boolean> result) {
        if (scanning) startBle();
    }

    void closeClick(View v) {
        finish();
    }

    /**
     * Clearing the flag lets a refused Bluetooth request be asked again on rescan.
     */
    void scanAgainClick(View v) {
        blePermAsked = false;
        startScan();
    }

    void roomRowClick(String server, String id) {
        join(server, id);
    }

    void joinClick(String server, String id) {
        join(server, id);
    }

    void roomOnUi(LanScan.Room r) {
        addRoom(r.server, r.id, r.name, r.sub, r.hostName);
    }

    /**
     * Done path from LanScan. One room reads "1 room available" and three read "3 rooms
     * available".
     */
    void statusOnUi() {
        scanning = false;
        pulse();
        setStatus(seen.isEmpty()
                ? "No rooms found. Host a room — it appears here while the host is online."
                : seen.size() + " room" + (seen.size() == 1 ? "" : "s") + " available");
    }

}
