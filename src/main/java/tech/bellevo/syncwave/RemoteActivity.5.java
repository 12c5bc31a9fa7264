package tech.bellevo.syncwave;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import base.AppActivity;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The remote: the Wi\u2011Fi player tab and the Bluetooth / Android TV remote.
 */
public final class RemoteActivity extends AppActivity {
    private static final Map<String, String> RB_APP_PKGS;

    private int btTab;
    private String token;
    private Ui ui;
    private boolean web;
    /**
     * Background work such as state polling runs here, off the UI thread.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();

    private View playerTab() {
        ViewGroup col = ui.col();
        col.addView(Modal.section(ui, "Channel"));
        // Each entry is {icon, label, command}. Bare commands, "key:"-prefixed ones and
        // "open:home" are passed as written.
        col.addView(grid(new Object[][]{{R.drawable.ic_prev, "Previous", "prev"},
                {R.drawable.ic_play, "Play / pause", "playpause"},
                {R.drawable.ic_next, "Next", "next"}}));
        col.addView(grid(new Object[][]{{R.drawable.ic_history, "Last channel", "last"},
                {R.drawable.ic_star, "Favorite", "fav"},
                {R.drawable.ic_list, "Channel list", "list"}}));
        col.addView(Modal.section(ui, "Sound"));
        // the web player takes its own volume commands, anything else gets the key
        col.addView(grid(new Object[][]{{R.drawable.ic_mute, "Mute", "mute"},
                {R.drawable.ic_volume, "Volume \u2212", web ? "voldown" : "key:voldown"},
                {R.drawable.ic_volume, "Volume +", web ? "volup" : "key:volup"}}));
        col.addView(Modal.section(ui, "Picture & more"));
        col.addView(grid(new Object[][]{{R.drawable.ic_fit, "Picture fit", "fit"},
                {R.drawable.ic_speaker, "Audio & subtitles", "audio"},
                {R.drawable.ic_help, "Info", "info"}}));
        col.addView(grid(new Object[][]{{R.drawable.ic_fullscreen, "Full screen", "fullscreen"},
                {R.drawable.ic_remote, "Remote guide", "guide"},
                {R.drawable.ic_home_tv, "Home", "open:home"}}));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(col);
        return scroll;
    }

    private void pollState() {
        // Without a token there is nothing to poll, so no task is queued.
        if (token == null) return;
        io.execute(new ActivityTask(this, 23));
    }

    private View rbAppTile(BtRemote bt, Object[] s) {
        String lab = (String) s[0];
        // s holds {label, text colour, tile base colour}. Labels longer than 8 characters drop
        // from size 17 to 15 to fit in two lines.
        TextView t = ui.text(lab, lab.length() > 8 ? 15 : 17, (Integer) s[1], true);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(2);
        if ("YouTube".equals(lab)) {
            // red play mark, rest in the tile's text colour
            SpannableString ss = new SpannableString("\u25B6 YouTube");
            // The span covers index 0 only, the play mark.
            ss.setSpan(new ForegroundColorSpan(0xFFFF0033), 0, 1, 0);
            t.setText(ss);
        }

        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{DjViews.mix((Integer) s[2], Color.WHITE, 0.08f), (Integer) s[2]});
        bg.setCornerRadius(ui.px(16));
        // Keeps the border at least one pixel wide on low‑density screens.
        bg.setStroke(Math.max(1, ui.px(1)), 0xFF2E3440);
        t.setBackground(ui.ripple(bg, true));
        t.setOnClickListener(new ActionClickRouter(this, bt, lab, 8));
        return t;
    }

    /** Raised dark box behind the remote's controls; an oval when {@code round}. */
    private GradientDrawable rbBox(float radius, boolean round) {
        GradientDrawable box = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF262B34, 0xFF14181F});
        if (round) {
            box.setShape(GradientDrawable.OVAL);
        } else {
            box.setCornerRadius(ui.px(radius));
        }
        box.setStroke(Math.max(1, ui.px(1)), 0xFF2E3440);
        return box;
    }

    private View rbPill(int iconRes, int stroke, String sub,
                           Runnable r) {
        LinearLayout b = ui.col();
        b.setGravity(Gravity.CENTER);
        b.setBackground(ui.ripple(rbBox(18, false), true));
        b.setElevation(ui.px(2));
        if (iconRes != 0) {
            ImageView iv = new ImageView(this);
            iv.setImageResource(iconRes);
            iv.setColorFilter(stroke);
            b.addView(iv, Ui.lp(ui.px(28), ui.px(28)));
        }
        if (sub != null)
            b.addView(ui.text(sub, 15, 0xFFE8ECF2, false),
                      ui.margins(Ui.wrap(), 0, iconRes != 0 ? 6 : 0, 0, 0));
        b.setOnClickListener(new BtRemoteRunnableClickListener(this, r, 0));
        return b;
    }

    /** Up / down pair with the label between them, like a volume or channel rocker. */
    private View rbRocker(String label, int upIcon, int downIcon, boolean active,
                          Runnable up, Runnable down) {
        LinearLayout b = ui.col();
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = rbBox(26, false);
        // An active rocker replaces the thin border with a thicker cyan one.
        if (active) bg.setStroke(ui.px(2.5f), 0xFF2EC8F2);
        b.setBackground(bg);
        b.setElevation(ui.px(3));
        // The up and down icons each have zero height and weight 1, so they split the leftover
        // height equally around the wrapped label.
        b.addView(ui.icon(upIcon, label + " up", 0xFFE8ECF2, 60, new RockerAction(1, up)),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        b.addView(ui.text(label, 17, 0xFFE8ECF2, false), Ui.wrap());
        b.addView(ui.icon(downIcon, label + " down", 0xFFE8ECF2, 60, new RockerAction(2, down)),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return b;
    }

    /** Round button; {@code red} draws it as the red power-style key. */
    private View rbRound(int iconRes, int size, int tint, boolean red, Runnable r) {
        FrameLayout b = new FrameLayout(this);
        if (red) {
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF7A1A1C, 0xFF3A0C0E});
            bg.setShape(GradientDrawable.OVAL);
            bg.setStroke(Math.max(1, ui.px(1)), 0xFF8A2225);
            b.setBackground(ui.ripple(bg, false));
        } else {
            b.setBackground(ui.ripple(rbBox(0, true), false));
        }
        b.setElevation(ui.px(3));
        ImageView iv = new ImageView(this);
        iv.setImageResource(iconRes);
        iv.setColorFilter(red ? 0xFFFF4A4D : tint);
        // The icon is 44% of the button size; for the 46 dp gear that is about 20 dp.
        int px = ui.px(size * 0.44f);
        b.addView(iv, new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
        b.setOnClickListener(new BtRemoteRunnableClickListener(this, r, 1));
        return b;
    }

    private void rbCast() {
        // The return inside each try stops the fallback. An intent that fails to start, such as
        // one with no matching settings screen, moves on to the next one. The toast shows only if
        // both fail.
        try { startActivity(new Intent("android.settings.CAST_SETTINGS")); return; }
        catch (Exception ignored) {}
        try { startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS")); return; }
        catch (Exception ignored) {}
        toast("This phone has no screen cast");
    }

    private View rbTvCard(final BtRemote bt) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.px(14), ui.px(10), ui.px(12), ui.px(10));
        row.setBackground(ui.ripple(rbBox(16, false), true));

        // a small TV drawing: a screen over a stand
        LinearLayout tv = ui.col();
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        View screen = new View(this);
        GradientDrawable face = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF4FC3FF, 0xFF1D5BFF, 0xFF3A2BD8});
        face.setCornerRadius(ui.px(3));
        screen.setBackground(face);
        tv.addView(screen, Ui.lp(ui.px(76), ui.px(42)));
        View stand = new View(this);
        stand.setBackgroundColor(0xFFB8C3D3);
        tv.addView(stand, Ui.lp(ui.px(30), ui.px(2)));
        row.addView(tv, ui.margins(Ui.wrap(), 0, 0, 16, 0));

        LinearLayout text = ui.col();
        String name, detail;
        AtvRemote atv = AtvRemote.get(this);
        // Wi‑Fi Android TV state wins over Bluetooth, so a connected Android TV is shown even
        // while Bluetooth is also linked or off.
        if (atv.connected() && atv.tv() != null) {
            name = atv.tv().name;
            detail = "Android TV \u00b7 Wi\u2011Fi";
        } else if (!atv.connecting() && atv.pairing() == null) {
            // The order of these checks matters: each branch assumes every earlier one failed.
            // Support, permission and adapter state come before connection state, so a remote that
            // is connected never shows the restart or connecting prompt.
            if (!BtRemote.possible(this)) {
                name = "Not available";
                detail = "Needs Android 9+ with Bluetooth";
            } else if (!btAllowed()) {
                name = "Allow Bluetooth";
                detail = "Tap to allow Nearby devices";
            } else if (bt.adapter() == null || !bt.adapter().isEnabled()){
                name = "Bluetooth is off";
                detail = "Tap to turn it on";
            } else if (bt.unsupported()) {
                name = "Not supported";
                detail = "This phone's Bluetooth can't be a remote";
            } else if (bt.connected()) {
                name = btName(bt.host());
                detail = (BtRemote.isTv(bt.host()) ? "Android TV" : "Device")
                         + " \u00b7 Bluetooth";
            } else if (bt.stuck()) {
                name = "Bluetooth needs a restart";
                detail = "Tap: turn Bluetooth off and on";
            } else if (bt.connecting() || bt.autoRunning()) {
                name = "Connecting\u2026";
                detail = bt.note().isEmpty() ? "Looking for your TV" : bt.note();
            } else {
                name = "Choose a TV";
                // The Android TV note is preferred over the Bluetooth note, and a fixed hint is
                // used only when both are empty.
                detail = !atv.note().isEmpty() ? atv.note()
                       : bt.note().isEmpty() ? "Tap to connect or find a TV" : bt.note();
            }
        } else {
            name = "Connecting\u2026";
            detail = atv.note();
        }
        text.addView(ui.ellipsize(ui.text(name, 18, 0xFFE8ECF2, false), 1));
        text.addView(ui.ellipsize(ui.text(detail, 14, 0xFF8A94A6, false), 1),
                     ui.margins(Ui.fillW(), 0, 2, 0, 0));
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        ImageView down = new ImageView(this);
        down.setImageResource(R.drawable.ic_down);
        down.setColorFilter(0xFFE8ECF2);
        row.addView(down, Ui.lp(ui.px(24), ui.px(24)));

        row.setOnClickListener(new BtRemoteButtonListener(this, bt, 1));
        return row;
    }

    private View rbTabHeader(BtRemote bt) {
        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);

        head.addView(ui.icon(R.drawable.ic_back, "Back", 0xFFE8ECF2, 44,
                new RemoteClickListener(this, 5)));

        String[] titles = {"Remote", "Touchpad", "Apps", "Keyboard"};
        // btTab indexes this array, so it must stay within 0..3 and in the same order as the items
        // in rbNav.
        TextView title = ui.text(titles[btTab], 22, 0xFFE8ECF2, true);
        head.addView(ui.ellipsize(title, 1),
                ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1),
                        12, 0, 0, 0));

        boolean atv = AtvRemote.get(this).connected();
        boolean conn = atv || bt.connected();
        LinearLayout status = ui.row();
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setPadding(ui.px(12), ui.px(6), ui.px(14), ui.px(6));
        status.setBackground(ui.round(conn ? 0x2A3DDC84 : 0x22FFFFFF, 999,
                conn ? 0x553DDC84 : 0x33FFFFFF));
        ImageView si = new ImageView(this);
        si.setImageResource(atv
                ? R.drawable.ic_web : R.drawable.ic_bluetooth);
        si.setColorFilter(conn ? 0xFF3DDC84 : 0xFF8A94A6);
        status.addView(si, Ui.lp(ui.px(15), ui.px(15)));
        String lbl;
        // When both links are connected, Wi‑Fi takes priority in the label.
        if (atv) lbl = "Wi\u2011Fi Connected";
        else if (conn) lbl = "BT Connected";
        else lbl = "Not connected";
        status.addView(ui.text(lbl, 13,
                conn ? 0xFF3DDC84 : 0xFF8A94A6, false),
                ui.margins(Ui.wrap(), 4, 0, 0, 0));
        status.setOnClickListener(new BtRemoteButtonListener(this, bt, 0));
        head.addView(status, ui.margins(Ui.wrap(), 0, 0, 8, 0));

        head.addView(rbRound(R.drawable.ic_gear, 46, 0xFFE8ECF2, false,new RemoteActionRunnable(this, bt, 0)),
                Ui.lp(ui.px(46), ui.px(46)));
        return head;
    }

    private View rbMainHeader(BtRemote bt) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);

        //hamburger icon
        row.addView(ui.icon(R.drawable.ic_lines, "Menu", 0xFFE8ECF2, 44,
                new BtRemoteButtonListener(this, bt, 3)));

        // empty framed box as the logo
        FrameLayout logo = new FrameLayout(this);
        GradientDrawable pane = new GradientDrawable();
        pane.setCornerRadius(ui.px(6));
        pane.setStroke(ui.px(3), 0xFF2EC8F2);
        logo.setBackground(pane);
        row.addView(logo, ui.margins(Ui.lp(ui.px(40), ui.px(30)), 8, 0, 14, 0));

        LinearLayout titles = ui.col();
        titles.addView(ui.ellipsize(ui.text("Android TV Remote", 21, 0xFFE8ECF2, true), 1));

        //display connection status + connection type
        LinearLayout status = ui.row();
        status.setGravity(Gravity.CENTER_VERTICAL);
        boolean atv = AtvRemote.get(this).connected();
        boolean conn = atv || bt.connected();
        ImageView si = new ImageView(this);
        // The Wi‑Fi icon appears only when the Android TV link is connected. Otherwise the
        // Bluetooth icon shows, even with nothing connected.
        si.setImageResource(atv ? R.drawable.ic_web : R.drawable.ic_bluetooth);
        si.setColorFilter(conn ? 0xFF3DDC84 : 0xFF8A94A6);
        status.addView(si, Ui.lp(ui.px(15), ui.px(15)));
        // Unlike the tab header, the main header also shows "Connecting…" while either link is
        // connecting.
        boolean sb = bt.connecting() || AtvRemote.get(this).connecting();
        String lbl = atv ? "Wi\u2011Fi Connected"
                   : conn ? "BT Connected"
                   : sb ? "Connecting\u2026" : "Not connected";
        status.addView(ui.text(lbl, 14, conn ? 0xFF3DDC84 : 0xFF8A94A6, false),
                ui.margins(Ui.wrap(), 4, 0, 0, 0));
        titles.addView(status);
        row.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // settings gear
        row.addView(rbRound(R.drawable.ic_gear, 46, 0xFFE8ECF2, false,new RemoteActionRunnable(this, bt, 22)),
                Ui.lp(ui.px(46), ui.px(46)));
        return row;
    }

    private void rbMenu(BtRemote bt) {
        Modal m = Modal.make(this, "Remote", null);
        m.body.addView(Modal.row(ui, R.drawable.ic_tv, "Your TV",
                bt.connected() ? btName(bt.host()) : "Connect or pair a TV",
                Modal.badgeArrow(ui, "BT", bt.connected()),
                new RemoteModalClick(this, m, bt, 1)), Ui.fillW());
        // The Wi‑Fi badge is always drawn in its inactive state.
        m.body.addView(Modal.row(ui, R.drawable.ic_web, "Wi\u2011Fi remote",
                "A TV or computer running SyncWave",
                Modal.badgeArrow(ui, "Wi\u2011Fi", false),
                new RemoteMenuClick(this, m, 0)), Ui.fillW());
        m.body.addView(Modal.row(ui, R.drawable.ic_bluetooth, "Bluetooth settings",
                "This phone's paired devices",
                Modal.badgeArrow(ui, "Open", false),
                new RemoteMenuClick(this, m, 1)), Ui.fillW());
        m.body.addView(Modal.row(ui, R.drawable.ic_help, "Guide",
                "Pairing, and which keys each TV takes",
                Modal.badgeArrow(ui, "Read", false),
                new RemoteMenuClick(this, m, 2)), Ui.fillW());
        m.button("Close", 1, null);
        m.show();
    }

    private View rbNav() {
        LinearLayout nav = ui.row();
        nav.setPadding(ui.px(6), ui.px(8), ui.px(6), ui.px(8));
        nav.setBackground(rbBox(24, false));
        Object[][] items={{R.drawable.ic_remote,"Remote"},{R.drawable.ic_touch,"Touchpad"},
            {R.drawable.ic_apps,"Apps"},{R.drawable.ic_keyboard,"Keyboard"}};
        // The cell index is the tab number passed to the listener; it must match the titles order
        // in rbTabHeader.
        for (int i=0;i<4;i++){
            final int idx=i; final boolean act=(btTab==idx);
            LinearLayout cell=ui.col();
            cell.setGravity(Gravity.CENTER);
            ImageView icon=new ImageView(this);
            icon.setImageResource((Integer) items[i][0]);
            icon.setColorFilter(act?0xFF2EC8F2:0xFFE8ECF2);
            cell.addView(icon,Ui.lp(ui.px(28),ui.px(28)));
            cell.addView(ui.text((String)items[i][1],13,act?0xFF2EC8F2:0xFFE8ECF2,false),
                ui.margins(Ui.wrap(),0,4,0,0));
            cell.setBackground(ui.ripple(null,true));
            cell.setOnClickListener(new RemoteCodeClickListener(this, idx, 0));
            nav.addView(cell,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        }
        return nav;}
    private void rbOpenApp(final BtRemote bt, final String label) {
        AtvRemote w = AtvRemote.get(this);
        String pkg = RB_APP_PKGS.get(label);
        // The app launches on the TV only when the Wi‑Fi remote is connected and the label has a
        // package in RB_APP_PKGS. Any other label, or no Wi‑Fi link, goes through rbSend, which
        // needs a linked Bluetooth remote.
        if (w.connected() && pkg != null) {
            // launch on the TV, not the phone
            toast("Opening " + label + " on the TV\u2026");
            w.openLink("market://launch?id=" + pkg);
            return;
        }
        rbSend(null, bt, new RemoteTask(this, label, bt));
    }

    private LinearLayout rbRow(int size, View... btns) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (View b : btns) {
            LinearLayout cell = ui.col();
            cell.setGravity(Gravity.CENTER);
            // Every cell gets an equal share of the row width; the button inside is a fixed
            // size×size square.
            cell.addView(b, Ui.lp(ui.px(size), ui.px(size)));
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }


    private View rbGap() {
        View v = new View(this);
        // Zero height with weight 1 makes this take the spare height in a vertical column.
        v.setLayoutParams(new LinearLayout.LayoutParams(1, 0, 1));
        return v;
    }

    /** Vibrates if enabled, then runs the action only when a TV is linked;
     * otherwise tells the user to connect one. */
    private void rbSend(View fb, BtRemote bt, Runnable act) {
        // Only the stored value "0" turns vibration off; a missing preference defaults to "1", so
        // it is on.
        if (fb != null && !"0".equals(Prefs.get(this, "btremote.vibrate", "1")))
            fb.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        if (!bt.linked()) {
            toast("Connect a TV first \u2014 tap the TV card");
            return;
        }
        act.run();
    }

    private void rbChoose(BtRemote bt) {
        // Without Bluetooth support the TV chooser opens directly, and permission and adapter
        // checks are skipped.
        if (!BtRemote.possible(this)) { chooseTv(bt); return; }
        if (!btAllowed()) { requestBt(); return; }
        // A null adapter is not treated as off and falls through to chooseTv. After the enable
        // request, this returns without choosing, so the user taps again once Bluetooth is on.
        if (bt.adapter() != null && !bt.adapter().isEnabled()) {
            try { startActivity(new Intent(
                    "android.bluetooth.adapter.action.REQUEST_ENABLE")); }
            catch (Exception ignored) {}
            return;
        }
        chooseTv(bt);
    }

    private void rbSettings(final BtRemote bt) {
        Modal m = Modal.make(this, "Remote settings", null);
        // The vibration setting is read once, when the dialog opens; the row shows the state at
        // that moment.
        final boolean vib = !"0".equals(Prefs.get(this, "btremote.vibrate", "1"));
        m.body.addView(Modal.row(ui, R.drawable.ic_pulse, "Vibrate on key press",
                vib ? "On" : "Off", Modal.badgeArrow(ui, vib ? "On" : "Off", vib),
                new ModalClickListener2(this, vib, m, bt)), Ui.fillW());
        m.body.addView(Modal.row(ui, R.drawable.ic_bluetooth, "Pair a new TV",
                "Make this phone visible to the TV",
                Modal.badgeArrow(ui, "Pair", false),
                new RemoteModalClick(this, m, bt, 0)), Ui.fillW());

        // The disconnect button is offered only for a connected Bluetooth host.
        if (bt.connected())
            m.button("Disconnect " + btName(bt.host()), 2, new RemoteModalTask(m, bt));
        m.button("Close", 1, null);
        m.show();
    }
}
