package tech.bellevo.syncwave;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.OnBackPressedCallback;
import androidx.recyclerview.widget.RecyclerView;
import compat.AppActivity;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class RemoteActivity extends AppActivity {

    private Ui ui;
    private FrameLayout root;
    private final Handler h = new Handler(Looper.getMainLooper());
    private final ExecutorService io = Executors.newCachedThreadPool();
    private String base, token;
    private boolean web;
    private boolean btOn;
    private boolean btAutoTried;
    private String tvAddr, tvName;
    private TextView nowName;
    private final AtvRemote.Listener atvListener;
    private final BtRemote.Listener btListener;

    // Refreshes the remote state every 3 seconds while the activity is resumed
    private final Runnable stateTick = new Runnable() {
        @Override
        public void run() {
            refreshState(RemoteActivity.this);
            // The tick reposts itself, so it runs until onPause or onDestroy removes it from the
            // handler.
            getHandler(RemoteActivity.this).postDelayed(this, 3000);
        }
    };

    /**
     * The initial letter sits under the image, so it shows while no thumbnail is drawn; child 0 is
     * the text and child 1 the image, and onBindViewHolder reads them by those indexes. The letter
     * size is s / 2.6, e.g. 56 gives about 21.5.
     */
    private FrameLayout thumbBox(int s) {
        FrameLayout box = new FrameLayout(this);
        box.setBackground(ui.round(ui.surface2, 12, ui.line));
        TextView ini = ui.text("", s / 2.6f, ui.muted, true);
        ini.setGravity(Gravity.CENTER);
        box.addView(ini, new FrameLayout.LayoutParams(-1, -1));
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int px = ui.px(4);
        img.setPadding(px, px, px, px);
        box.addView(img, new FrameLayout.LayoutParams(-1, -1));
        // Clips the thumbnail to the rounded background.
        box.setClipToOutline(true);
        return box;
    }

    private void toast(String m) {
        App.toast(this, m);
    }

    private LinearLayout topBar(String title, String sub) {
        LinearLayout bar = ui.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // The back icon finishes the activity directly and skips the staged back handling.
        bar.addView(ui.icon(R.drawable.ic_back, "Back", ui.text, 42, v -> finish()));
        ViewGroup col = ui.col();
        col.addView(ui.ellipsize(ui.text(title, 18, ui.text, true), 1));
        col.addView(ui.ellipsize(ui.muted(sub, 12), 1));
        // Weight 1 lets the title column take the width left after the back icon.
        bar.addView(col, ui.margins(new LinearLayout.LayoutParams(0, -2, 1), 6, 0, 0, 0));
        return bar;
    }

    /**
     * Replaces everything in root with a centred title and message.
     */
    private void waiting(String title, String body) {
        root.removeAllViews();
        LinearLayout col = ui.col();
        col.setGravity(Gravity.CENTER);
        col.setPadding(ui.px(24), ui.px(24), ui.px(24), ui.px(24));
        TextView h = ui.text(title, 18, ui.text, true);
        h.setGravity(Gravity.CENTER);
        col.addView(h);
        TextView m = ui.muted(body, 13);
        m.setGravity(Gravity.CENTER);
        col.addView(m, ui.margins(Ui.fillW(), 0, 8, 0, 0));
        LayoutHelpers.addLayoutView(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, root, col);
    }

    /**
     * Each item must be {drawable id as Integer, label String, action String}; other types throw
     * ClassCastException. Tiles share the row width equally.
     */
    private View grid(Object[][] items) {
        ViewGroup row = ui.row();
        for (Object[] it : items) {
            LinearLayout tile = ui.col();
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(ui.px(6), ui.px(14), ui.px(6), ui.px(12));
            tile.setBackground(ui.ripple(ui.round(ui.surface, 16, ui.line), true)); // tap feedback
            tile.setClickable(true);
            ImageView ic = new ImageView(this);
            ic.setImageResource((Integer) it[0]);
            ic.setColorFilter(ui.accent);
            tile.addView(ic, Ui.lp(ui.px(26), ui.px(26)));
            TextView l = ui.ellipsize(ui.text((String) it[1], 12.5f, ui.text, true), 1);
            l.setGravity(Gravity.CENTER);
            tile.addView(l, ui.margins(Ui.fillW(), 0, 6, 0, 0));
            tile.setContentDescription((String) it[1]);
            String action = (String) it[2];
            tile.setOnClickListener(new RemoteClickRouter(this, action, 1));
            row.addView(tile, ui.margins(new LinearLayout.LayoutParams(0, -2, 1), 4, 4, 4, 4));
        }
        return row;
    }

    public static final class JSONObjectBuilder {
        private final JSONObject o;

        public JSONObjectBuilder() {
            this(new JSONObject());
        }

        public JSONObjectBuilder(JSONObject o) {
            this.o = o;
        }

        // JSON errors are ignored so calls can be chained
        public JSONObjectBuilder put(String k,Object v){try{o.put(k,v);}catch(Exception ignored){}return this;}
        public JSONObject get(){return o;}
    }

    /**
     * Rows with a non-null header draw as section headers; all others draw their channel object as
     * a list row or a grid card.
     */
    public final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int H = 0, LIST = 1, CARD = 2;
        private final boolean grid;

        public ChannelAdapter(boolean grid) {
            this.grid = grid;
        }

        @Override
        public int getItemViewType(int p) {
            Row r = (Row) getRows(RemoteActivity.this).get(p);
            if (r.header != null) return H;
            return grid ? CARD : LIST;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
            View v;
            if (vt == H) {
                TextView h = getUi(RemoteActivity.this).text("", 13, getUi(RemoteActivity.this).muted, true);
                h.setLetterSpacing(.06f);
                h.setPadding(getUi(RemoteActivity.this).px(6), getUi(RemoteActivity.this).px(14), getUi(RemoteActivity.this).px(6), getUi(RemoteActivity.this).px(6));
                v = h;
            } else if (vt == CARD) {
                LinearLayout card = getUi(RemoteActivity.this).col();
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                card.setPadding(getUi(RemoteActivity.this).px(6), getUi(RemoteActivity.this).px(10), getUi(RemoteActivity.this).px(6), getUi(RemoteActivity.this).px(8));
                FrameLayout box = thumbBox(56);
                card.addView(box, Ui.lp(getUi(RemoteActivity.this).px(56), getUi(RemoteActivity.this).px(56)));
                TextView nm = getUi(RemoteActivity.this).ellipsize(getUi(RemoteActivity.this).text("", 12.5f, getUi(RemoteActivity.this).text, true), 2);
                nm.setGravity(Gravity.CENTER);
                card.addView(nm, getUi(RemoteActivity.this).margins(Ui.fillW(), 0, 6, 0, 0));
                TextView gl = getUi(RemoteActivity.this).ellipsize(getUi(RemoteActivity.this).muted("", 11), 1);
                gl.setGravity(Gravity.CENTER);
                card.addView(gl, Ui.fillW());
                v = card;
            } else {
                LinearLayout row = getUi(RemoteActivity.this).row();
                row.setPadding(getUi(RemoteActivity.this).px(8), getUi(RemoteActivity.this).px(8), getUi(RemoteActivity.this).px(8), getUi(RemoteActivity.this).px(8));
                FrameLayout box = thumbBox(44);
                LinearLayout.LayoutParams bl = Ui.lp(getUi(RemoteActivity.this).px(44), getUi(RemoteActivity.this).px(44));
                row.addView(box, getUi(RemoteActivity.this).margins(bl, 0, 0, 12, 0));
                ViewGroup col = getUi(RemoteActivity.this).col();
                TextView nm = getUi(RemoteActivity.this).ellipsize(getUi(RemoteActivity.this).text("", 15, getUi(RemoteActivity.this).text, false), 1);
                col.addView(nm);
                col.addView(getUi(RemoteActivity.this).ellipsize(getUi(RemoteActivity.this).muted("", 12), 1));
                row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
                TextView badge = getUi(RemoteActivity.this).badge("On now", getUi(RemoteActivity.this).good, Ui.alpha(getUi(RemoteActivity.this).good, .14f));
                badge.setAllCaps(false);
                row.addView(badge);
                v = row;
            }
            // Items fill the width; only cards get a 3dp margin on each side.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -2);
            if (vt == CARD) lp.setMargins(getUi(RemoteActivity.this).px(3), getUi(RemoteActivity.this).px(3), getUi(RemoteActivity.this).px(3), getUi(RemoteActivity.this).px(3));
            v.setLayoutParams(lp);
            return new RecyclerView.ViewHolder(v) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {
            Row r = (Row) getRows(RemoteActivity.this).get(p);
            if (r.header != null) {
                ((TextView) h.itemView).setText(r.header.toUpperCase(Locale.ROOT));
                return;
            }
            JSONObject c = r.ch;
            String name = c.optString("n"), key = c.optString("k");
            // A channel counts as now playing when its "k" equals the current state's "key".
            boolean nowp = key.equals(getNowState(RemoteActivity.this).optString("key"));
            // Falls back to "g" when "c" is empty.
            String meta = c.optString("c").isEmpty() ? c.optString("g") : c.optString("c");
            ViewGroup root = (ViewGroup) h.itemView;
            if (grid) {
                // These child indexes must match the layouts built in onCreateViewHolder.
                FrameLayout box = (FrameLayout) root.getChildAt(0);
                ((TextView) box.getChildAt(0)).setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT));
                ImageView img = (ImageView) box.getChildAt(1);
                Thumbs.load(img, c.optString("l", ""));
                TextView nm = (TextView) root.getChildAt(1);
                nm.setText((c.optInt("f") == 1 ? "\u2665 " : "") + name);
                nm.setTextColor(nowp ? getUi(RemoteActivity.this).accent : getUi(RemoteActivity.this).text);
                TextView gl = (TextView) root.getChildAt(2);
                gl.setText(nowp ? "\u25B6 On now" : meta);
                // Text colour and background are set on every bind because recycled holders keep
                // the previous channel's highlight.
                root.setBackground(getUi(RemoteActivity.this).ripple(
                        nowp ? getUi(RemoteActivity.this).round(getUi(RemoteActivity.this).accentSoft, 14, getUi(RemoteActivity.this).accent)
                                : getUi(RemoteActivity.this).round(getUi(RemoteActivity.this).surface, 14, getUi(RemoteActivity.this).line), true));
            } else {
                FrameLayout box = (FrameLayout) root.getChildAt(0);
                ((TextView) box.getChildAt(0)).setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT));
                Thumbs.load((ImageView) box.getChildAt(1), c.optString("l", ""));
                LinearLayout col = (LinearLayout) root.getChildAt(1);
                TextView nm = (TextView) col.getChildAt(0);
                nm.setText((c.optInt("f") == 1 ? "\u2665 " : "") + name);
                nm.setTextColor(nowp ? getUi(RemoteActivity.this).accent : getUi(RemoteActivity.this).text);
                ((TextView) col.getChildAt(1)).setText(c.optString("g") + (c.optString("c").isEmpty() ? "" : " \u00B7 " + c.optString("c")));
                // The badge is hidden with GONE so the name column takes its width.
                root.getChildAt(2).setVisibility(nowp ? View.VISIBLE : View.GONE);
                root.setBackground(getUi(RemoteActivity.this).ripple(nowp ? getUi(RemoteActivity.this).round(getUi(RemoteActivity.this).accentSoft, 12, 0) : getUi(RemoteActivity.this).round(0, 12, 0), true));
            }
            root.setOnClickListener(v -> {
                v.performHapticFeedback(3);
                runPlayOn(RemoteActivity.this, c);
            });
        }

        @Override
        public int getItemCount() {
            return getRows(RemoteActivity.this).size();
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        App.orient(this, ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        Immersive.apply(this);
        ui = new Ui(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(ui.bg);
        setContentView(root);
        Immersive.pad(root);
        // Back unwinds one level at a time: leave Bluetooth mode, then close the keyboard, then
        // return to the pad tab, then disconnect, and only then finish.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isBtOn(RemoteActivity.this)) {
                    stopBt(RemoteActivity.this);
                    resetBt(RemoteActivity.this);
                    // Storing "0" keeps the next launch from reopening the Bluetooth screen.
                    Prefs.put(RemoteActivity.this, "remote.bt", "0");
                    showFind();
                } else if (isKeyboardOn(RemoteActivity.this)) {
                    closeKeyboard(RemoteActivity.this);
                } else if (tech.bellevo.syncwave.RemoteActivity.this.token != null && !"pad".equals(getTab(RemoteActivity.this))) {
                    setTabToPad(RemoteActivity.this);
                    showPad();
                } else if (tech.bellevo.syncwave.RemoteActivity.this.token != null) {
                    disconnect(RemoteActivity.this);
                    showFind();
                } else {
                    finish();
                }
            }
        });

        // Any stored kind other than "web", including the default "tv", means TV mode.
        tech.bellevo.syncwave.RemoteActivity.this.web = "web".equals(Prefs.get(this, "remote.kind", "tv"));
        tech.bellevo.syncwave.RemoteActivity.this.tvAddr = Prefs.get(this, "remote.addr", "");
        tech.bellevo.syncwave.RemoteActivity.this.tvName = Prefs.get(this, "remote.name", "");
        tech.bellevo.syncwave.RemoteActivity.this.token = Prefs.get(this, "remote.token", "");
        tech.bellevo.syncwave.RemoteActivity.this.base = Prefs.get(this, "remote.base", Prefs.server(this));

        // Seeds the recent-device list from the saved connection when the list is still empty,
        // using the same web-or-address test as the pad check below.
        if (recentDevices().isEmpty() && !token.isEmpty() && (web || !tvAddr.isEmpty()))
            rememberDevice(web, tvAddr, tvName, token, base);
        // A handled deep link has already chosen the screen, so the normal startup choice is
        // skipped.
        if (handleDeepLink(getIntent())) return;

        // Bluetooth mode takes precedence over a saved TV or web connection.
        if ("1".equals(Prefs.get(this, "remote.bt", "0"))) {
            showBt();
        } else if (!token.isEmpty() && (web || !tvAddr.isEmpty())) {
            showPad();
        } else {
            // A null token, not an empty one, is what the back handler and onResume read as "not
            // connected", so the empty value read from prefs is cleared here.
            token = null;
            tech.bellevo.syncwave.RemoteActivity.this.showFind();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a stuck Bluetooth session is stopped, the auto-connect flag is cleared so the
        // redrawn screen may try again.
        if (btOn && BtRemote.get(this).stuck()) {
            BtRemote.get(this).stop();
            btAutoTried = false;
            showBt();
        }
        // Polling starts only when connected and once nowName exists.
        if (token != null && nowName != null) {
            // Removing before posting keeps a repeated onResume from starting a second refresh
            // loop alongside the first.
            h.removeCallbacks(stateTick);
            h.post(stateTick);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        h.removeCallbacks(stateTick);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the launching one.
        setIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        super.onRequestPermissionsResult(code, p, g);
        // Only results for request code 71 redraw the Bluetooth screen, and only while Bluetooth
        // mode is on.
        if (code == 71 && btOn) showBt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are detached so the remotes stop calling into a destroyed activity.
        BtRemote.get(this).unlisten(btListener);
        AtvRemote.get(this).unlisten(atvListener);
        AtvRemote.get(this).stopDiscovery();
        stopListening();
        // Clears every pending callback, including the state tick; shutdownNow also interrupts
        // running io tasks.
        h.removeCallbacksAndMessages(null);
        io.shutdownNow();
    }

    public interface Page {
        void got(JSONObject j, String err);
    }

    public static final class Row {
        final String header;
        final JSONObject ch;

        public Row(String header, JSONObject ch) {
            this.header = header;
            this.ch = ch;
        }
    }
}
