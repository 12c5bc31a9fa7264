package tech.bellevo.syncwave;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Use the phone as a remote for the TV, over the LAN, through the server, or over Bluetooth.
 */
public final class RemoteActivity extends e.o_2 {
    private int btAppPage;
    // Bluetooth remote state.
    private boolean btAutoTried;
    private boolean btOn;
    private int btTab;
    private JSONArray groups;
    private LinearLayout nearbyBox;
    private LinearLayout recentBox;
    private int recentGen;
    private String token;
    /** The open TV chooser, if any. */
    private Modal tvChooser;
    private Ui ui;
    private boolean web;
    private LinearLayout wifiBox;
    private final Handler h = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newCachedThreadPool();
    private final Map<String, Boolean> recentState = new HashMap<>();
    private String tab = "pad";
    private String chQuery = "";

    /** Chains puts on a JSONObject, ignoring the checked exception. */
    public static final class JSONObjectBuilder {
        private final JSONObject o;

        public JSONObjectBuilder() { this(new JSONObject()); }

        public JSONObjectBuilder(JSONObject o) { this.o = o; }

        public JSONObject get() { return o; }

        public JSONObjectBuilder put(String key, Object value) {
            try { o.put(key, value); } catch (Exception ignored) {}
            return this;
        }
    }

    public interface Page { void got(JSONObject reply, String error); }

    /** Pairs from an intent or link that carries a web pairing code ("c") or a TV address ("addr" or "a"). Returns whether it carried one. */
    private boolean handleDeepLink(Intent intent) {
        if (intent == null) return false;
        Uri uri = intent.getData(); String code = uri == null ? null : uri.getQueryParameter("c");
        if (code != null && code.replaceAll("\\D", "").length() == 4) {
            String base = uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() > 0 ? ":" + uri.getPort() : "")
                + (uri.getPath() == null ? "/" : uri.getPath().replaceAll("[^/]*$", ""));
            token = null;
            pairWeb(base, code.replaceAll("\\D", ""));
            return true;
        }
        String addr = intent.getStringExtra("addr");
        if ((addr == null || addr.isEmpty()) && uri != null) addr = uri.getQueryParameter("a");
        if (addr == null || addr.isEmpty()) return false;
        addr = addr.trim().replaceAll("^https?://", "").replaceAll("/.*$", "");
        if (!addr.contains(":")) addr += ":8790"; // A bare host gets the default port
        String name = intent.getStringExtra("name"); if (name == null || name.isEmpty()) name = "TV";
        token = null;
        pair(name, addr);
        return true;
    }

    /** Shows a titled sheet of plain-words notes. */
    private void help(String title, String... notes) {
        Modal modal = Modal.make(this, title, null);
        for (String n : notes) modal.body.addView(ui.text(n, 14, ui.text, false), ui.margins(Ui.fillW(), 0, 0, 0, 10));
        modal.button("Got it", 0, null); modal.show();
    }

    /** The help button a screen shows; the runnable opens its notes. */
    private ImageButton helpButton(Runnable runnable) { return ui.icon(R.drawable.ic_help, "Guide", ui.text, 42, v -> runnable.run()); }

    /** One blocking JSON request against host + path. Throws on a dead link or an error reply. */
    private static JSONObject http(String host, String method, String path, JSONObject body, int timeout) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + path).openConnection();
        c.setConnectTimeout(Math.min(timeout, 4000)); c.setReadTimeout(timeout); c.setRequestMethod(method);
        try {
            if (body != null) { byte[] b = body.toString().getBytes(StandardCharsets.UTF_8); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); c.setFixedLengthStreamingMode(b.length); try (OutputStream os = c.getOutputStream()) { os.write(b); } }
            int code = c.getResponseCode(); InputStream s = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (s != null) { byte[] b = new byte[16384]; int n; while ((n = s.read(b)) > 0) out.write(b, 0, n); s.close(); }
            JSONObject j = new JSONObject(out.size() == 0 ? "{}" : out.toString("UTF-8"));
            if (code >= 400) throw new Exception(j.optString("error", "Error " + code));
            return j;
        } finally { c.disconnect(); }
    }

    public static void runPairResult(RemoteActivity activity, String s, String s1) { activity.onPairResult(s, s1); }
    public static void runKeyboardSendBackspace(RemoteActivity activity, BtRemote remote) { activity.keyboardSendBackspace(remote); }
    public static void runTouchPressMenu(BtRemote remote) { touchPressMenu(remote); }
    public static void runPadTabTap(RemoteActivity activity) { activity.onPadTabTap(); }
    public static void clearBtAutoTried(RemoteActivity activity) { activity.btAutoTried = false; }

    private int indexOfGroup(String id) { for (int i = 0; groups != null && i < groups.length(); i++) if (groups.optJSONObject(i).optString("id").equals(id)) return i; return -1; }

    public static void runPairWebError(RemoteActivity activity, Exception e) { activity.onPairWebError(e); }
    public static void runPadTabClick(RemoteActivity activity, View view) { activity.onPadTabClick(view); }
    public static void runFacetClick(RemoteActivity activity, View view) { activity.onFacetClick(view); }
    public static void runTouchPress443(BtRemote remote) { touchPress443(remote); }
    public static void clearBtOn(RemoteActivity activity) { activity.btOn = false; }
    public static void runRbOpenApp(RemoteActivity activity, String s, BtRemote remote) { activity.rbOpenAppSend(s, remote); }
    public static void runPadSendKey(RemoteActivity activity, BtRemote remote, int usage, View view) { activity.padSendKey(remote, usage, view); }
    public static void runPageFetched(RemoteActivity activity, String s, Page page, JSONObject object) { activity.onPageFetched(s, page, object); }
    public static void runMainHeaderClick(RemoteActivity activity, BtRemote remote, View view) { activity.onMainHeaderClick(remote, view); }
    public static void setChQuery(RemoteActivity activity, String chQuery) { activity.chQuery = chQuery; }

    private void key(View v, String key) { if (v != null) v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); if (web) relay(new JSONObjectBuilder().put("type", "key").put("key", key).get()); else lan("/remote/key", "key", key); }

    public static void runTouchPressBack(BtRemote remote) { touchPressBack(remote); }
    public static void runAppTileClick(RemoteActivity activity, BtRemote remote, String s, View view) { activity.onAppTileClick(remote, s, view); }
    public static void runSubmitWebCode(RemoteActivity activity, boolean[] fired, EditText code, Modal modal) { activity.submitWebCode(fired, code, modal); }
    public static void runScanOrRequestBt(RemoteActivity activity, BtRemote remote) { activity.scanOrRequestBt(remote); }
    public static void resetTab(RemoteActivity activity) { activity.tab = "pad"; }

    private void onAddTvClick(String n, String h, View v) { pair(n, h); }
    private void onAddTvAltClick(String n, String h, View v) { pair(n, h); }
    private void onArrowClick(String d, View v) { key(v, d); }
    // Guarded so one code never pairs twice.
    private void submitAskCode(boolean[] fired, EditText code, Modal m, String addr, String name) { if (fired[0] || code.getText().length() < 4) return; fired[0] = true; m.dismiss(); String entered = code.getText().toString().replaceAll("\\D", ""); io.execute(() -> sendPairCode(addr, entered, name)); }
    private void sendPairCode(String addr, String entered, String name) { try { JSONObject r = http(addr, "POST", "/remote/pair", new JSONObject().put("code", entered), 4000); final String token = r.optString("token", ""); if (token.isEmpty()) throw new Exception(r.optString("error", "The TV said no")); h.post(() -> onCodePaired(addr, name, token)); } catch(Exception e) { h.post(() -> onCodeRejected(addr, name, e)); } }
    private void onCodePaired(String addr, String name, String token) { paired(false, addr, name, token, ""); }
    private void onCodeRejected(String addr, String name, Exception e) { askCode(addr, name, e.getMessage()); }
    private void backToFind(Modal d) { d.dismiss(); showFind(); }
    private void onTvCodeEntered(AtvRemote r, EditText in, AtvRemote.Tv tv, DialogInterface d, int w) { r.submitCode(in.getText().toString(), () -> onTvPaired(tv)); }
    private void onTvPaired(AtvRemote.Tv tv) { toast("Paired with " + tv.name); }
    private static void onTvCodeCancelled(AtvRemote r, DialogInterface d, int w) { r.cancelPair(); }
    private void submitWebCode(boolean[] fired, EditText code, Modal m) { if (fired[0] || code.getText().length() < 4) return; fired[0] = true; m.dismiss(); pairWeb(Prefs.server(this), code.getText().toString().replaceAll("\\D", "")); }
    private void backToSearch(Modal m) { m.dismiss(); search(); }
    private static boolean onAutoSubmitAction(Runnable submit, TextView v, int id, KeyEvent e) { submit.run(); return true; }

    private void appsSend418(BtRemote r) { rbSend(null, r, () -> appsPress418(r)); }
    private static void appsPress418(BtRemote r) { r.consumer(418); }
    private void appsSendHome(BtRemote r) { rbSend(null, r, () -> appsPressHome(r)); }
    private static void appsPressHome(BtRemote r) { r.consumer(547); }
    private void appsSendSearch(BtRemote r) { rbSend(null, r, () -> appsPressSearch(r)); }
    private static void appsPressSearch(BtRemote r) { r.consumer(545); }

    private void keyboardSendText(EditText in, BtRemote r) { String text = in.getText().toString(); if (text.isEmpty()) return; rbSend(null, r, () -> keyboardTypeText(r, text, in)); }
    private static void keyboardTypeText(BtRemote r, String text, EditText in) { r.type(text); in.setText(""); }
    private static void keyboardPressSpace(BtRemote r) { r.key(44); }
    private void keyboardSendRight(BtRemote r) { rbSend(null, r, () -> keyboardPressRight(r)); }
    private static void keyboardPressRight(BtRemote r) { r.key(79); }
    // Only Go (4) and Done (6) submit.
    private static boolean onKeyboardEditorAction(Runnable submit, TextView v, int id, KeyEvent e) { if (id != 4 && id != 6) return false; submit.run(); return true; }
    private void keyboardSendBackspace(BtRemote r) { rbSend(null, r, () -> keyboardPressBackspace(r)); }
    private static void keyboardPressBackspace(BtRemote r) { r.key(42); }
    private void keyboardSendEnter(BtRemote r) { rbSend(null, r, () -> keyboardPressEnter(r)); }
    private static void keyboardPressEnter(BtRemote r) { r.key(40); }
    private void keyboardSendLeft(BtRemote r) { rbSend(null, r, () -> keyboardPressLeft(r)); }
    private static void keyboardPressLeft(BtRemote r) { r.key(80); }
    private void keyboardSendSpace(BtRemote r) { rbSend(null, r, () -> keyboardPressSpace(r)); }

    private void padSendPower(BtRemote r) { rbSend(null, r, () -> padPressPower(r)); }
    private static void padPressPower(BtRemote r) { r.consumer(48); }
    private void padSendVolumeDown(BtRemote r) { rbSend(null, r, () -> padPressVolumeDown(r)); }
    private static void padPressVolumeDown(BtRemote r) { r.consumer(234); }
    private void padSendKey(BtRemote r, int usage, View v) { rbSend(v, r, () -> padPressKey(r, usage)); }
    private static void padPressKey(BtRemote r, int usage) { r.key(usage); }
    private void padSendEnter(BtRemote r, View v) { rbSend(v, r, () -> padPressEnter(r)); }
    private static void padPressEnter(BtRemote r) { r.key(40); }
    private void padSendChannelUp(BtRemote r) { rbSend(null, r, () -> padPressChannelUp(r)); }
    private static void padPressChannelUp(BtRemote r) { r.consumer(156); }
    private void padSendChannelDown(BtRemote r) { rbSend(null, r, () -> padPressChannelDown(r)); }
    private static void padPressChannelDown(BtRemote r) { r.consumer(157); }
    private void padSendHome(BtRemote r) { rbSend(null, r, () -> padPressHome(r)); }
    private void padSendBack(BtRemote r) { rbSend(null, r, () -> padPressBack(r)); }
    private static void padPressBack(BtRemote r) { r.consumer(548); }
    private void padSendSearch(BtRemote r) { rbSend(null, r, () -> padPressSearch(r)); }
    private static void padPressSearch(BtRemote r) { r.consumer(545); }
    private void padSendMenu(BtRemote r) { rbSend(null, r, () -> padPressMenu(r)); }
    private static void padPressMenu(BtRemote r) { r.consumer(64); }
    private void padSendRewind(BtRemote r) { rbSend(null, r, () -> padPressRewind(r)); }
    private static void padPressRewind(BtRemote r) { r.consumer(180); }
    private void padSendPlayPause(BtRemote r) { rbSend(null, r, () -> padPressPlayPause(r)); }
    private static void padPressPlayPause(BtRemote r) { r.consumer(205); }
    private static void padPressHome(BtRemote r) { r.consumer(547); }
    private void padSendFastForward(BtRemote r) { rbSend(null, r, () -> padPressFastForward(r)); }
    private static void padPressFastForward(BtRemote r) { r.consumer(179); }
    private static boolean onPadTouch(GestureDetector d, View v, MotionEvent m) { d.onTouchEvent(m); return false; }
    private void onAppPageClick(int page, View v) { btAppPage = page; showBt(); }
    private void padSend418(BtRemote r) { rbSend(null, r, () -> padPress418(r)); }
    private static void padPress418(BtRemote r) { r.consumer(418); }
    private void padSend443(BtRemote r) { rbSend(null, r, () -> padPress443(r)); }
    private static void padPress443(BtRemote r) { r.consumer(443); }
    private void padSendVolumeUp(BtRemote r) { rbSend(null, r, () -> padPressVolumeUp(r)); }
    private static void padPressVolumeUp(BtRemote r) { r.consumer(233); }

    private static boolean onTouchpadTouch(GestureDetector d, View v, MotionEvent m) { return d.onTouchEvent(m); }
    private void touchSendBack(BtRemote r) { rbSend(null, r, () -> touchPressBack(r)); }
    private void openBtTab2() { btTab = 2; showBt(); }
    private void touchSend443(BtRemote r) { rbSend(null, r, () -> touchPress443(r)); }
    private static void touchPress443(BtRemote r) { r.consumer(443); }
    private void touchSendPrintScreen(BtRemote r) { rbSend(null, r, () -> touchPressPrintScreen(r)); }
    private static void touchPressPrintScreen(BtRemote r) { r.key(70); }
    private void touchSend415(BtRemote r) { rbSend(null, r, () -> touchPress415(r)); }
    private static void touchPress415(BtRemote r) { r.consumer(415); }
    private static void touchPressBack(BtRemote r) { r.consumer(548); }
    private void touchSendHome(BtRemote r) { rbSend(null, r, () -> touchPressHome(r)); }
    private static void touchPressHome(BtRemote r) { r.consumer(547); }
    private void touchSendMenu(BtRemote r) { rbSend(null, r, () -> touchPressMenu(r)); }
    private static void touchPressMenu(BtRemote r) { r.consumer(64); }
    private void openBtTab3() { btTab = 3; showBt(); }
    private void touchSendSearch(BtRemote r) { rbSend(null, r, () -> touchPressSearch(r)); }
    private static void touchPressSearch(BtRemote r) { r.consumer(545); }

    private void toggleGrid(View v) { Prefs.put(this, "remote.grid", grid() ? "0" : "1"); showPad(); }
    private void onFacetClick(View v) { pickFacet(true); }
    private void onOtherFacetClick(View v) { pickFacet(false); }

    // A "Not paired" reply marks the token stale; any other failure shows the TV offline.
    private void checkOneInBackground(String tok, boolean isWeb, String server, String addr, int gen, String key) {
        boolean online = true; boolean stale;
        try {
            JSONObject body = new JSONObject().put("token", tok);
            if (isWeb) online = new Api(server, Prefs.deviceId(this), Prefs.name(this)).post("/rc/status", body).optBoolean("online");
            else http(addr, "POST", "/remote/state", body, 2500);
            stale = false;
        } catch (Exception e) {
            if (e.getMessage() == null || !e.getMessage().contains("Not paired")) online = false;
            stale = online;
        }
        final boolean drop = stale; final boolean state = online;
        h.post(() -> onCheckedOne(gen, drop, key, state));
    }
    private void onCheckedOne(int gen, boolean drop, String key, boolean online) { if (gen == recentGen && recentBox != null) { if (drop) dropToken(key); recentState.put(key, online); paintRecent(); } }

    private void onChooserDismissed(Modal owner, DialogInterface d) { if (tvChooser == owner) { tvChooser = null; wifiBox = null; } if (btOn) showBt(); }
    private void openBtSettings(View v) { try { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } catch(Exception ignored){} }
    private static void onDeviceClick(Modal d, boolean live, BtRemote r, BluetoothDevice dev, View x) { d.dismiss(); if (!live) r.connect(dev); }
    private void makeDiscoverable(BtRemote r, View v) { r.disguise(); try { startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120)); } catch (Exception e) { toast("Couldn't open Bluetooth"); } }
    private static void disconnectAndClose(BtRemote r, Modal d) { r.disconnect(); d.dismiss(); }
    private void scanOrRequestBt(BtRemote r) { if (scanAllowed()) r.scan(); else requestBt(); }
    private void onScanChooserDismissed(Modal owner, BtRemote r, DialogInterface d) { if (tvChooser == owner) { tvChooser = null; wifiBox = nearbyBox = null; } r.stopScan(); if (btOn) showBt(); }
}
