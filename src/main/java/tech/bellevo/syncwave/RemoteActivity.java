package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.GradientDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

public final class RemoteActivity extends e.o_2 {

    /**
     * Each entry goes to rbAppTile. The same list feeds the grid (three per row) and the pad (four
     * per page).
     */
    private static final Object[][] RB_APPS;

    // page of the TV app grid, kept across redraws of the pad
    private int btAppPage;

    private Ui ui;
    private final List<Row> rows = new ArrayList<>();

    /**
     * Builds the full app grid for the Bluetooth remote, followed by a row of All apps, Home and
     * Search shortcuts.
     */
    private View btApps(BtRemote remote) {
        LinearLayout layout = ui.col();
        layout.addView(ui.text("Tap an app: the TV searches for it and opens it.", 14.0F, -7695194, false),
                ui.margins(Ui.fillW(), 2.0F, 0.0F, 2.0F, 12.0F));
        // three tiles per row; the last row is filled up with empty views
        for (int i = 0; i < RB_APPS.length; i += 3) {
            ViewGroup tiles = ui.row();
            for (int col = 0; col < 3; col++) {
                int index = i + col;
                // Blank views fill the last row so its tiles keep the same third-width as full
                // rows.
                tiles.addView(index < RB_APPS.length ? rbAppTile(remote, RB_APPS[index]) : new View(this),
                        ui.margins(new LinearLayout.LayoutParams(0, -1, 1.0F), col == 0 ? 0.0F : 12.0F, 0.0F, 0.0F, 0.0F));
            }
            // Each row takes an equal share of the height through weight 1.
            layout.addView(tiles,
                    ui.margins(new LinearLayout.LayoutParams(-1, 0, 1.0F), 0.0F, i == 0 ? 0.0F : 12.0F, 0.0F, 0.0F));
        }
        LinearLayout shortcuts = ui.row();
        shortcuts.addView(rbPill(R.drawable.ic_dotgrid, -1512206, "All apps", new RemoteShortcutAction(this, remote, 0)),
                new LinearLayout.LayoutParams(0, -1, 1.0F));
        shortcuts.addView(rbPill(R.drawable.ic_home_tv, -1512206, "Home", new RemoteShortcutAction(this, remote, 1)),
                ui.margins(new LinearLayout.LayoutParams(0, -1, 1.0F), 12.0F, 0.0F, 0.0F, 0.0F));
        shortcuts.addView(rbPill(R.drawable.ic_mic, -7701249, "Search", new RemoteShortcutAction(this, remote, 2)),
                ui.margins(new LinearLayout.LayoutParams(0, -1, 1.0F), 12.0F, 0.0F, 0.0F, 0.0F));
        layout.addView(shortcuts, ui.margins(new LinearLayout.LayoutParams(-1, ui.px(84.0F)), 0.0F, 14.0F, 0.0F, 4.0F));
        // dimmed while no TV is linked
        layout.setAlpha(!remote.linked() ? 0.6F : 1.0F);
        return layout;
    }

    private void btHelp() {
        help("Bluetooth remote",
                "This phone pairs with the TV like a Bluetooth keyboard with TV keys, so it works with Android TV, Google TV, Fire TV and most smart TVs that take a Bluetooth keyboard or remote. Nothing has to be installed on the TV.",
                "First time: tap the TV card \u2192 \u201cMake this phone visible\u201d, then on the TV open Settings \u2192 Remotes & accessories (or Bluetooth) \u2192 Add accessory, and pick this phone. After that, choose the TV from the card to connect.",
                "App shortcuts open the TV's search, type the app's name and press Enter. Power, Apps, Inputs, TV Settings, Screenshot, volume and channel keys depend on the TV: most Android TVs follow them, some TVs only take the arrows, OK, Back and Home.",
                "The volume slider presses the TV's volume key once per step; it doesn't read the TV's level. Screen Cast opens this phone's own cast screen to mirror it on the TV.",
                "While connected, the TV may hide its on-screen keyboard (it sees a keyboard): type in the Keyboard tab. The remote stays ready while SyncWave runs, so the TV reconnects by itself; \u2699 \u2192 Disconnect lets it go.");
    }

    private View btKeyboard(BtRemote remote) {
        ViewGroup layout = ui.col();
        EditText keyIn = new EditText(this);
        keyIn.setHint("Type on the TV\u2026");
        keyIn.setTextColor(-1512206);
        keyIn.setHintTextColor(-7695194);
        keyIn.setTextSize(18.0F);
        keyIn.setPadding(ui.px(16.0F), ui.px(16.0F), ui.px(16.0F), ui.px(16.0F));
        keyIn.setBackground(rbBox(18.0F, false));
        // plain text without suggestions, IME action "send"
        keyIn.setInputType(524289);
        keyIn.setImeOptions(4);
        // One send action is shared by the Send pill and the keyboard's action key, so both paths
        // send the text the same way.
        TextSendAction send = new TextSendAction(this, keyIn, remote, 22);
        keyIn.setOnEditorActionListener(new EditorActionRunner(send, 9));
        layout.addView(keyIn, Ui.fillW());
        layout.addView(ui.text("Letters go to the box that's open on the TV (search, sign in\u2026).", 14.0F, -7695194,
                false), ui.margins(Ui.fillW(), 4.0F, 8.0F, 4.0F, 14.0F));
        ViewGroup acts = ui.row();
        acts.addView(rbPill(R.drawable.ic_send, -13711118, "Send", send),
                new LinearLayout.LayoutParams(0, ui.px(86.0F), 1.0F));
        acts.addView(rbPill(R.drawable.ic_back, -1512206, "Delete", new RemoteKeyAction(this, remote, 25)),
                ui.margins(new LinearLayout.LayoutParams(0, ui.px(86.0F), 1.0F), 12.0F, 0.0F, 0.0F, 0.0F));
        acts.addView(rbPill(R.drawable.ic_check, -1512206, "Enter", new RemoteKeyAction(this, remote, 26)),
                ui.margins(new LinearLayout.LayoutParams(0, ui.px(86.0F), 1.0F), 12.0F, 0.0F, 0.0F, 0.0F));
        layout.addView(acts, Ui.fillW());
        ViewGroup cursor = ui.row();
        cursor.addView(rbPill(R.drawable.ic_tri_left, -1512206, null, new RemoteKeyAction(this, remote, 27)),
                new LinearLayout.LayoutParams(0, ui.px(58.0F), 1.0F));
        // Weight 2 makes Space twice as wide as each cursor arrow.
        cursor.addView(rbPill(0, -1512206, "Space", new RemoteKeyAction(this, remote, 28)),
                ui.margins(new LinearLayout.LayoutParams(0, ui.px(58.0F), 2.0F), 12.0F, 0.0F, 12.0F, 0.0F));
        cursor.addView(rbPill(R.drawable.ic_tri_right, -1512206, null, new RemoteKeyAction(this, remote, 29)),
                new LinearLayout.LayoutParams(0, ui.px(58.0F), 1.0F));
        layout.addView(cursor, ui.margins(Ui.fillW(), 0.0F, 12.0F, 0.0F, 0.0F));
        layout.addView(rbGap());
        // Focus starts in the box, so typing goes there when the tab opens.
        keyIn.requestFocus();
        return layout;
    }

    // the TV's name, its address when it has none or may not be read
    private String btName(BluetoothDevice device) {
        // A missing device still gets a label instead of failing.
        if (device == null) {
            return "TV";
        }
        try {
            String name = device.getName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
            // A null or empty name falls back to the address.
            return device.getAddress();
        } catch (SecurityException e) {
            return device.getAddress();
        }
    }

    /**
     * Builds the main remote pad: top keys, volume and channel rockers around the d-pad, nav and
     * media keys, then paged app shortcuts. It is rebuilt whenever the app page changes.
     */
    private View btRemotePad(BtRemote remote) {
        LinearLayout layout = ui.col();
        layout.setGravity(1);
        layout.addView(rbGap());
        layout.addView(rbRow(66, rbRound(R.drawable.ic_power, 66, -1512206, true, new RemoteKeyAction(this, remote, 1)),
                rbRound(R.drawable.ic_home_tv, 66, -1512206, false, new RemoteKeyAction(this, remote, 15)),
                rbRound(R.drawable.ic_dotgrid, 66, -1512206, false, new RemoteKeyAction(this, remote, 16)),
                rbRound(R.drawable.ic_input, 66, -1512206, false, new RemoteKeyAction(this, remote, 17))), Ui.fillW());
        layout.addView(rbGap());

        // volume rocker, d-pad ring, channel rocker
        LinearLayout middle = ui.row();
        middle.setGravity(16);
        middle.addView(rbRocker("VOL", R.drawable.ic_plus, R.drawable.ic_minus, true,
                new RemoteKeyAction(this, remote, 18), new RemoteKeyAction(this, remote, 19)),
                Ui.lp(ui.px(66.0F), ui.px(206.0F)));
        FrameLayout ring = new FrameLayout(this);
        GradientDrawable ringBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-13486013, -15328735});
        // The oval shape on the square 212 by 212 frame makes the ring a circle.
        ringBg.setShape(1);
        // The stroke never drops below one pixel, even when px(1) rounds down to zero.
        ringBg.setStroke(Math.max(1, ui.px(1.0F)), -13749184);
        ring.setBackground(ringBg);
        ring.setElevation(ui.px(6.0F));
        // {icon, label, key code, gravity inside the ring}
        Object[][] arrows = {
                {R.drawable.ic_tri_up, "Up", 82, 49},
                {R.drawable.ic_tri_down, "Down", 81, 81},
                {R.drawable.ic_tri_left, "Left", 80, 8388627},
                {R.drawable.ic_tri_right, "Right", 79, 8388629}};
        for (Object[] arrow : arrows) {
            View view = ui.icon((Integer) arrow[0], (String) arrow[1], -1512206, 64.0F, null);
            view.setOnClickListener(new DpadClickAction(this, remote, (Integer) arrow[2], 4));
            ring.addView(view, new FrameLayout.LayoutParams(ui.px(64.0F), ui.px(64.0F), (Integer) arrow[3]));
        }
        TextView ok = ui.text("OK", 24.0F, -1512206, true);
        ok.setGravity(17);
        GradientDrawable okBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-14536643, -15722464});
        okBg.setShape(1);
        okBg.setStroke(ui.px(3.0F), -13711118);
        ok.setBackground(ui.ripple(okBg, false));
        ok.setElevation(ui.px(5.0F));
        ok.setContentDescription("OK");
        ok.setOnClickListener(new RemoteClickAction(this, remote, 2));
        // The OK button is added after the arrows, so it is drawn over them at the centre of the
        // ring.
        ring.addView(ok, new FrameLayout.LayoutParams(ui.px(78.0F), ui.px(78.0F), 17));
        LinearLayout center = ui.col();
        center.setGravity(17);
        center.addView(ring, Ui.lp(ui.px(212.0F), ui.px(212.0F)));
        // Weight 1 with zero width lets the ring column take all the width left between the two
        // 66-wide rockers.
        middle.addView(center, new LinearLayout.LayoutParams(0, -2, 1.0F));
        middle.addView(rbRocker("CH", R.drawable.ic_up, R.drawable.ic_down, false,
                new RemoteKeyAction(this, remote, 20), new RemoteKeyAction(this, remote, 21)),
                Ui.lp(ui.px(66.0F), ui.px(206.0F)));
        layout.addView(middle, Ui.fillW());
        layout.addView(rbGap());

        View nav = rbRow(64, rbRound(R.drawable.ic_return, 64, -1512206, false, new RemoteKeyAction(this, remote, 2)),
                rbRound(R.drawable.ic_mic, 64, -12417548, false, new RemoteKeyAction(this, remote, 9)),
                rbRound(R.drawable.ic_menu, 64, -1512206, false, new RemoteKeyAction(this, remote, 11)));
        nav.setPadding(ui.px(24.0F), 0, ui.px(24.0F), 0);
        layout.addView(nav, Ui.fillW());
        layout.addView(rbGap());

        ViewGroup media = ui.row();
        media.addView(rbPill(R.drawable.ic_rew, -1512206, null, new RemoteKeyAction(this, remote, 12)),
                new LinearLayout.LayoutParams(0, ui.px(54.0F), 1.0F));
        media.addView(rbPill(R.drawable.ic_playpause, -1512206, null, new RemoteKeyAction(this, remote, 13)),
                ui.margins(new LinearLayout.LayoutParams(0, ui.px(54.0F), 1.15F), 22.0F, 0.0F, 22.0F, 0.0F));
        media.addView(rbPill(R.drawable.ic_ff, -1512206, null, new RemoteKeyAction(this, remote, 14)),
                new LinearLayout.LayoutParams(0, ui.px(54.0F), 1.0F));
        layout.addView(media, ui.margins(Ui.fillW(), 10.0F, 0.0F, 10.0F, 0.0F));
        layout.addView(rbGap());

        // app shortcuts, four per page
        int pages = (RB_APPS.length + 3) / 4;
        // Clamps a page kept from an earlier draw into 0..pages-1, since pages is rounded up. With
        // 10 apps, (10 + 3) / 4 = 3 pages, and a stale page 5 becomes 2. With no apps the clamp
        // still yields 0.
        btAppPage = Math.max(0, Math.min(pages - 1, btAppPage));
        ViewGroup apps = ui.row();
        for (int i = 0; i < 4; i++) {
            // Page 2 starts at index 8. Slots past the end get a blank View so the remaining tiles
            // keep a quarter width each.
            int index = btAppPage * 4 + i;
            apps.addView(index < RB_APPS.length ? rbAppTile(remote, RB_APPS[index]) : new View(this),
                    ui.margins(new LinearLayout.LayoutParams(0, ui.px(64.0F), 1.0F), i == 0 ? 0.0F : 10.0F,
                    0.0F, 0.0F, 0.0F));
        }
        // a sideways fling over the tiles turns the page, wrapping around
        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                // down may be null, and then the fling is ignored. Horizontal travel under px(40)
                // counts as no fling, so a short slide over a tile does not turn the page.
                if (down != null
                        && !(Math.abs(up.getX() - down.getX()) < RemoteActivity.uiOf(RemoteActivity.this).px(40.0F))) {
                    RemoteActivity activity = RemoteActivity.this;
                    // A leftward fling (finger ends left of where it started) moves to the next
                    // page. A rightward one adds pages - 1, which is one page back modulo pages.
                    // With 3 pages, going back from page 0 gives (0 + 2) % 3 = 2.
                    RemoteActivity.setAppPage(activity,
                            (RemoteActivity.appPage(activity) + (up.getX() < down.getX() ? 1 : pages - 1)) % pages);
                    // The page only shows after the pad is rebuilt; this view tree is not updated
                    // in place.
                    RemoteActivity.redraw(RemoteActivity.this);
                    return true;
                }
                return false;
            }
        });
        for (int i = 0; i < apps.getChildCount(); i++) {
            // The listener goes on every tile rather than the row, because the tiles sit on top
            // and receive the touches. This only covers the children present now, so it must run
            // after the four tiles are added.
            apps.getChildAt(i).setOnTouchListener(new GestureTouchListener(detector, 2));
        }
        layout.addView(apps, Ui.fillW());
        LinearLayout dots = ui.row();
        dots.setGravity(17);
        for (int i = 0; i < pages; i++) {
            View dot = new View(this);
            // The current page's dot is highlighted and twice as wide (16 against 8).
            dot.setBackground(ui.round(i == btAppPage ? -13711118 : -12959411, 999.0F, 0));
            dot.setOnClickListener(new PageClickAction(this, i, 1));
            dots.addView(dot,
                    ui.margins(Ui.lp(ui.px(i == btAppPage ? 16.0F : 8.0F), ui.px(8.0F)), 4.0F, 0.0F, 4.0F, 0.0F));
        }
        layout.addView(dots, ui.margins(Ui.fillW(), 0.0F, 10.0F, 0.0F, 0.0F));
        layout.setAlpha(!remote.linked() ? 0.6F : 1.0F);
        return layout;
    }

    /**
     * The pad's touch listener hands events to a gesture detector instead of performClick, so the
     * lint check is silenced.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View btTouchpad(BtRemote remote) {
        LinearLayout layout = ui.col();
        FrameLayout pad = new FrameLayout(this);
        GradientDrawable padBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{-14801352, -15657436});
        padBg.setCornerRadius(ui.px(26.0F));
        // The same one-pixel floor applies to the pad border.
        padBg.setStroke(Math.max(1, ui.px(1.5F)), -12957850);
        pad.setBackground(padBg);
        LinearLayout hint = ui.col();
        hint.setGravity(17);
        ImageView hintIcon = new ImageView(this);
        hintIcon.setImageResource(R.drawable.ic_touch);
        hintIcon.setColorFilter(-7693377);
        hint.addView(hintIcon, Ui.lp(ui.px(68.0F), ui.px(68.0F)));
        TextView hintText = ui.text("Swipe to navigate\nTap to OK\nTwo-finger scroll", 17.0F, -7695194, false);
        hintText.setGravity(17);
        hintText.setLineSpacing(ui.px(4.0F), 1.0F);
        hint.addView(hintText, ui.margins(Ui.wrap(), 0.0F, 14.0F, 0.0F, 0.0F));
        pad.addView(hint, new FrameLayout.LayoutParams(-2, -2, 17));
        float stepPx = ui.px(56.0F);
        // One-element arrays serve as mutable holders shared with the listener, because captured
        // locals cannot be reassigned.
        float[] touchPoint = new float[2];
        boolean[] touchState = {false};
        GestureDetector detector = new GestureDetector(this,
                new TouchpadGestureListener(this, touchPoint, touchState, pad, remote, stepPx));
        pad.setOnTouchListener(new GestureTouchListener(detector, 1));
        layout.addView(pad, new LinearLayout.LayoutParams(-1, 0, 1.0F));

        ViewGroup keys = ui.row();
        int[] icons = {R.drawable.ic_return, R.drawable.ic_home_tv, R.drawable.ic_menu, R.drawable.ic_keyboard};
        Runnable[] actions = {new RemoteKeyAction(this, remote, 4), new RemoteKeyAction(this, remote, 5),
                new RemoteKeyAction(this, remote, 6), new ActivityAction(this, 19)};
        // icons and actions are parallel arrays; both must keep four entries for this loop.
        for (int i = 0; i < 4; i++) {
            keys.addView(rbPill(icons[i], -1512206, null, actions[i]),
                    ui.margins(new LinearLayout.LayoutParams(0, ui.px(58.0F), 1.0F), i == 0 ? 0.0F : 12.0F, 0.0F, 0.0F,
                    0.0F));
        }
        layout.addView(keys, ui.margins(Ui.fillW(), 0.0F, 14.0F, 0.0F, 14.0F));
        View divider = new View(this);
        divider.setBackgroundColor(352321535);
        // The same one-pixel floor applies to the divider height.
        layout.addView(divider, new LinearLayout.LayoutParams(-1, Math.max(1, ui.px(1.0F))));

        // {icon, tint, label, action}, two rows of three
        Object[][] pills = {{R.drawable.ic_mic, -7701249, "Voice Search", new RemoteKeyAction(this, remote, 7)},
                {R.drawable.ic_apps, -3642369, "Apps", new ActivityAction(this, 20)},
                {R.drawable.ic_input, -1512206, "Inputs", new RemoteKeyAction(this, remote, 8)},
                {R.drawable.ic_camera, -1512206, "Screenshot", new RemoteKeyAction(this, remote, 10)},
                {R.drawable.ic_cast, -1512206, "Screen Cast", new ActivityAction(this, 21)},
                {R.drawable.ic_gear, -1512206, "TV Settings", new RemoteKeyAction(this, remote, 3)}};
        // pills holds exactly six entries, read as i * 3 + col. Row 1, column 2 is entry 5, TV
        // Settings.
        for (int i = 0; i < 2; i++) {
            ViewGroup pillRow = ui.row();
            for (int col = 0; col < 3; col++) {
                Object[] pill = pills[i * 3 + col];
                pillRow.addView(rbPill((Integer) pill[0], (Integer) pill[1], (String) pill[2], (Runnable) pill[3]),
                        ui.margins(new LinearLayout.LayoutParams(0, ui.px(92.0F), 1.0F), col == 0 ? 0.0F : 12.0F, 0.0F,
                        0.0F, 0.0F));
            }
            layout.addView(pillRow, ui.margins(Ui.fillW(), 0.0F, i == 0 ? 14.0F : 12.0F, 0.0F, 0.0F));
        }
        layout.addView(rbVolume(remote), ui.margins(Ui.fillW(), 0.0F, 16.0F, 0.0F, 4.0F));
        layout.setAlpha(!remote.linked() ? 0.6F : 1.0F);
        return layout;
    }

    private boolean btUsable(BtRemote remote) {
        // The checks short-circuit, so adapter() is only asked for isEnabled once it is known not
        // to be null.
        return BtRemote.possible(this) && btAllowed() && remote.adapter() != null && remote.adapter().isEnabled();
    }

    public static void padTabTask(RemoteActivity activity) {
        activity._lambda$padTab$2();
    }

    public static void remotePadTask(BtRemote remote) {
        _lambda$btRemotePad$3(remote);
    }

    public static void volumeTask(BtRemote remote) {
        _lambda$rbVolume$1(remote);
    }

    /**
     * Returns the activity's own list, not a copy.
     */
    public static List<Row> rowsOf(RemoteActivity activity) {
        return activity.rows;
    }
}
