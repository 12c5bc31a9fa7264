/*
 * Runs the phone's remote-control screen in three modes, each of which redraws one FrameLayout
 * root: a find screen that lists recent and discovered SyncWave TVs, a pad for a paired SyncWave
 * TV or a computer's TV page, and a Bluetooth / Android TV remote. Pairing, commands and polling
 * run on the io executor. A TV is reached with JSON over HTTP at its address, and a computer
 * through the server's Api relay. Every result is posted back to the main-thread handler h before
 * any view or field changes. Channels load page by page, and a loadGen counter drops replies that
 * outlived a reload. The session and a capped recent-device list persist in Prefs so onCreate can
 * reopen the last screen, and the static methods near the end relay calls from listener and task
 * classes into private members.
 */
package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.content.Context;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONArray;
import org.json.JSONObject;

/** The remote control screen: connects to TVs and computers over Wi-Fi or Bluetooth and browses their channels. */
public final class RemoteActivity extends AppCompatActivity {


    /**
     * Each entry is {label, text colour, tile colour}. rbAppTile draws the label in the second
     * value and blends the third 8% toward white for the top of the tile's gradient. The labels
     * are also the keys into RB_APP_PKGS and the text typed into the TV's search, so a renamed
     * label has to match both. Ten entries give btApps four rows of three tiles and btRemotePad
     * three pages of four.
     */
    private static final Object[][] RB_APPS = {
            {"YouTube", 0xFFFFFFFF, 0xFF212121}, {"Netflix", 0xFFE50914, 0xFF141414},
            {"Prime Video", 0xFFFFFFFF, 0xFF00A8E1}, {"Disney+", 0xFFFFFFFF, 0xFF0E2A6B},
            {"Max", 0xFFFFFFFF, 0xFF002BE7}, {"Spotify", 0xFF1DB954, 0xFF191414},
            {"Twitch", 0xFFFFFFFF, 0xFF9146FF}, {"Plex", 0xFFE5A00D, 0xFF1F2326},
            {"Kodi", 0xFFFFFFFF, 0xFF17B2E7}, {"SyncWave", 0xFFFFFFFF, 0xFF3B5BDB}};

    // page of the TV app grid, kept across redraws of the pad
    private int btAppPage;

    /**
     * Set in onCreate before any screen is built. Every view builder in the class reads it, so no
     * builder may run before onCreate has assigned it.
     */
    private Ui ui;
    /**
     * Backing list of the channel list, shared with ChannelAdapter through getRows, with the span
     * lookup and with followCategory. Only main-thread code changes it: onPageLoaded appends
     * pages, and restartChannels and paired clear it.
     */
    private final List<Row> rows = new ArrayList<>();

    /**
     * Builds the Apps tab of the Bluetooth remote. A hint sits on top, then the app tiles in rows
     * of three, then three shortcut pills, and the whole column is dimmed while no TV is linked.
     * The tile rows have height 0 with weight 1, so they share whatever height the hint and
     * shortcuts leave.
     */
    private View btApps(BtRemote remote) {
        LinearLayout layout = ui.col();
        layout.addView(ui.text("Tap an app: the TV searches for it and opens it.", 14.0F, -7695194, false),
                ui.margins(Ui.fillW(), 2.0F, 0.0F, 2.0F, 12.0F));
        // three tiles per row; the last row is filled up with empty views
        for (int i = 0; i < RB_APPS.length; i += 3) {
            ViewGroup tiles = ui.row();
            for (int col = 0; col < 3; col++) {
                // The index walks i, i + 1 and i + 2. With ten apps, the row that starts at i = 9
                // gets app 9 and two blank views, and the blanks keep that tile the same width as
                // the tiles in the rows above.
                int index = i + col;
                // Only the first column has no left margin. The other two get 12dp, so the gaps
                // stay even while the weights split the rest of the width.
                tiles.addView(index < RB_APPS.length ? rbAppTile(remote, RB_APPS[index]) : new View(this),
                        ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F), col == 0 ? 0.0F : 12.0F, 0.0F, 0.0F, 0.0F));
            }
            // Each row after the first gets a 12dp top margin. Weight 1 with height 0 makes the
            // four rows equally tall.
            layout.addView(tiles,
                    ui.margins(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F), 0.0F, i == 0 ? 0.0F : 12.0F, 0.0F, 0.0F));
        }
        LinearLayout shortcuts = ui.row();
        // The three shortcut pills share one RemoteTask3 type, told apart only by its last
        // argument (0, 1 or 2). rbPill turns each one into the pill's click action.
        shortcuts.addView(rbPill(R.drawable.ic_dotgrid, -1512206, "All apps", new RemoteTask3(this, remote, 0)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
        shortcuts.addView(rbPill(R.drawable.ic_home_tv, -1512206, "Home", new RemoteTask3(this, remote, 1)),
                ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F), 12.0F, 0.0F, 0.0F, 0.0F));
        shortcuts.addView(rbPill(R.drawable.ic_mic, -7701249, "Search", new RemoteTask3(this, remote, 2)),
                ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F), 12.0F, 0.0F, 0.0F, 0.0F));
        // The shortcut row has a fixed height of 84dp. The tile rows above it take the spare
        // height instead.
        layout.addView(shortcuts, ui.margins(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.px(84.0F)), 0.0F, 14.0F, 0.0F, 4.0F));
        // dimmed while no TV is linked
        layout.setAlpha(!remote.linked() ? 0.6F : 1.0F);
        return layout;
    }

    /**
     * Opens the Bluetooth guide through help(title, notes...). Each note becomes one paragraph, in
     * the order it is passed.
     */
    private void btHelp() {
        help("Bluetooth remote",
                "This phone pairs with the TV like a Bluetooth keyboard with TV keys, so it works with Android TV, Google TV, Fire TV and most smart TVs that take a Bluetooth keyboard or remote. Nothing has to be installed on the TV.",
                "First time: tap the TV card \u2192 \u201cMake this phone visible\u201d, then on the TV open Settings \u2192 Remotes & accessories (or Bluetooth) \u2192 Add accessory, and pick this phone. After that, choose the TV from the card to connect.",
                "App shortcuts open the TV's search, type the app's name and press Enter. Power, Apps, Inputs, TV Settings, Screenshot, volume and channel keys depend on the TV: most Android TVs follow them, some TVs only take the arrows, OK, Back and Home.",
                "The volume slider presses the TV's volume key once per step; it doesn't read the TV's level. Screen Cast opens this phone's own cast screen to mirror it on the TV.",
                "While connected, the TV may hide its on-screen keyboard (it sees a keyboard): type in the Keyboard tab. The remote stays ready while SyncWave runs, so the TV reconnects by itself; \u2699 \u2192 Disconnect lets it go.");
    }

    /**
     * Builds the Keyboard tab of the Bluetooth remote. It has a text box, a row with Send, Delete
     * and Enter pills, and a row with the two cursor pills around a wider Space pill. Except for
     * Send, each pill's action is a GearClick picked by its number.
     */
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
        keyIn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        keyIn.setImeOptions(EditorInfo.IME_ACTION_SEND);
        // The IME action and the Send pill share this one runnable, so both paths send the same
        // text in the same way.
        MultiCallRunnable send = new MultiCallRunnable(this, keyIn, remote, 22);
        keyIn.setOnEditorActionListener(new EditorActionDispatcher(send, 9));
        layout.addView(keyIn, Ui.fillW());
        layout.addView(ui.text("Letters go to the box that's open on the TV (search, sign in\u2026).", 14.0F, -7695194,
                false), ui.margins(Ui.fillW(), 4.0F, 8.0F, 4.0F, 14.0F));
        ViewGroup acts = ui.row();
        acts.addView(rbPill(R.drawable.ic_send, -13711118, "Send", send),
                new LinearLayout.LayoutParams(0, ui.px(86.0F), 1.0F));
        acts.addView(rbPill(R.drawable.ic_back, -1512206, "Delete", new GearClick(this, remote, 25)),
                ui.margins(new LinearLayout.LayoutParams(0, ui.px(86.0F), 1.0F), 12.0F, 0.0F, 0.0F, 0.0F));
        acts.addView(rbPill(R.drawable.ic_check, -1512206, "Enter", new GearClick(this, remote, 26)),
                ui.margins(new LinearLayout.LayoutParams(0, ui.px(86.0F), 1.0F), 12.0F, 0.0F, 0.0F, 0.0F));
        layout.addView(acts, Ui.fillW());
        ViewGroup cursor = ui.row();
        // The cursor row uses weights 1, 2 and 1, so Space is twice as wide as each arrow. Its
        // 12dp side margins set it apart from the arrows.
        cursor.addView(rbPill(R.drawable.ic_tri_left, -1512206, null, new GearClick(this, remote, 27)),
                new LinearLayout.LayoutParams(0, ui.px(58.0F), 1.0F));
        cursor.addView(rbPill(0, -1512206, "Space", new GearClick(this, remote, 28)),
                ui.margins(new LinearLayout.LayoutParams(0, ui.px(58.0F), 2.0F), 12.0F, 0.0F, 12.0F, 0.0F));
        cursor.addView(rbPill(R.drawable.ic_tri_right, -1512206, null, new GearClick(this, remote, 29)),
                new LinearLayout.LayoutParams(0, ui.px(58.0F), 1.0F));
        layout.addView(cursor, ui.margins(Ui.fillW(), 0.0F, 12.0F, 0.0F, 0.0F));
        layout.addView(rbGap());
        // Puts the cursor in the box as the tab is built, so typing can start without tapping the
        // field first.
        keyIn.requestFocus();
        return layout;
    }

    // the TV's name, its address when it has none or may not be read
    private String btName(BluetoothDevice device) {
        if (device == null) {
            return "TV";
        }
        // getName can throw SecurityException when the Bluetooth connect permission is missing.
        // For that reason, both the denied path and the empty-name path fall back to the hardware
        // address.
        try {
            String name = device.getName();
            if (name != null && !name.isEmpty()) {
                return name;
            }
            return device.getAddress();
        } catch (SecurityException e) {
            return device.getAddress();
        }
    }

    /**
     * Builds the main Bluetooth pad from top to bottom: four round keys, the volume rocker, d-pad
     * ring and channel rocker, three navigation keys, three media pills, paged app tiles and page
     * dots. rbGap spacers with weight 1 go between the groups, so spare height spreads out evenly
     * instead of collecting at the bottom.
     */
    private View btRemotePad(BtRemote remote) {
        LinearLayout layout = ui.col();
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(rbGap());
        // Only the first round key is drawn in the red style. Each key's action is a GearClick,
        // and the number passed to it picks what the key sends.
        layout.addView(rbRow(66, rbRound(R.drawable.ic_power, 66, -1512206, true, new GearClick(this, remote, 1)),
                rbRound(R.drawable.ic_home_tv, 66, -1512206, false, new GearClick(this, remote, 15)),
                rbRound(R.drawable.ic_dotgrid, 66, -1512206, false, new GearClick(this, remote, 16)),
                rbRound(R.drawable.ic_input, 66, -1512206, false, new GearClick(this, remote, 17))), Ui.fillW());
        layout.addView(rbGap());

        // volume rocker, d-pad ring, channel rocker
        LinearLayout middle = ui.row();
        middle.setGravity(Gravity.CENTER_VERTICAL);
        // The rockers are fixed at 66 by 206dp on both sides. The centre column takes the
        // remaining width with weight 1, so the ring stays centred between them.
        middle.addView(rbRocker("VOL", R.drawable.ic_plus, R.drawable.ic_minus, true,
                new GearClick(this, remote, 18), new GearClick(this, remote, 19)),
                Ui.lp(ui.px(66.0F), ui.px(206.0F)));
        FrameLayout ring = new FrameLayout(this);
        GradientDrawable ringBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-13486013, -15328735});
        ringBg.setShape(1);
        // The stroke is at least one pixel, so it still shows on screens where one dp rounds to
        // less.
        ringBg.setStroke(Math.max(1, ui.px(1.0F)), -13749184);
        ring.setBackground(ringBg);
        ring.setElevation(ui.px(6.0F));
        // {icon, label, key code, gravity inside the ring}
        Object[][] arrows = {
                {R.drawable.ic_tri_up, "Up", 82, 49},
                {R.drawable.ic_tri_down, "Down", 81, 81},
                {R.drawable.ic_tri_left, "Left", 80, 8388627},
                {R.drawable.ic_tri_right, "Right", 79, 8388629}};
        // Each row of arrows gives one 64dp icon, placed inside the ring by that row's gravity
        // value. ClickRouter2 receives the key code from the row, so one listener class serves all
        // four directions.
        for (Object[] arrow : arrows) {
            View view = ui.icon((Integer) arrow[0], (String) arrow[1], -1512206, 64.0F, null);
            view.setOnClickListener(new ClickRouter2(this, remote, (Integer) arrow[2], 4));
            ring.addView(view, new FrameLayout.LayoutParams(ui.px(64.0F), ui.px(64.0F), (Integer) arrow[3]));
        }
        // OK is added to the ring after the arrows. A FrameLayout draws its children in the order
        // they were added, so OK's 78dp circle sits on top at the centre.
        TextView ok = ui.text("OK", 24.0F, -1512206, true);
        ok.setGravity(Gravity.CENTER);
        GradientDrawable okBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{-14536643, -15722464});
        okBg.setShape(1);
        okBg.setStroke(ui.px(3.0F), -13711118);
        ok.setBackground(ui.ripple(okBg, false));
        ok.setElevation(ui.px(5.0F));
        ok.setContentDescription("OK");
        // RemoteButtonListener is built with mode 2. The same class, with other modes, serves the
        // TV card, the status pill and the chooser's visibility button.
        ok.setOnClickListener(new RemoteButtonListener(this, remote, 2));
        ring.addView(ok, new FrameLayout.LayoutParams(ui.px(78.0F), ui.px(78.0F), Gravity.CENTER));
        LinearLayout center = ui.col();
        center.setGravity(Gravity.CENTER);
        center.addView(ring, Ui.lp(ui.px(212.0F), ui.px(212.0F)));
        middle.addView(center, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
        middle.addView(rbRocker("CH", R.drawable.ic_up, R.drawable.ic_down, false,
                new GearClick(this, remote, 20), new GearClick(this, remote, 21)),
                Ui.lp(ui.px(66.0F), ui.px(206.0F)));
        layout.addView(middle, Ui.fillW());
        layout.addView(rbGap());

        View nav = rbRow(64, rbRound(R.drawable.ic_return, 64, -1512206, false, new GearClick(this, remote, 2)),
                rbRound(R.drawable.ic_mic, 64, -12417548, false, new GearClick(this, remote, 9)),
                rbRound(R.drawable.ic_menu, 64, -1512206, false, new GearClick(this, remote, 11)));
        nav.setPadding(ui.px(24.0F), 0, ui.px(24.0F), 0);
        layout.addView(nav, Ui.fillW());
        layout.addView(rbGap());

        ViewGroup media = ui.row();
        media.addView(rbPill(R.drawable.ic_rew, -1512206, null, new GearClick(this, remote, 12)),
                new LinearLayout.LayoutParams(0, ui.px(54.0F), 1.0F));
        media.addView(rbPill(R.drawable.ic_playpause, -1512206, null, new GearClick(this, remote, 13)),
                ui.margins(new LinearLayout.LayoutParams(0, ui.px(54.0F), 1.15F), 22.0F, 0.0F, 22.0F, 0.0F));
        media.addView(rbPill(R.drawable.ic_ff, -1512206, null, new GearClick(this, remote, 14)),
                new LinearLayout.LayoutParams(0, ui.px(54.0F), 1.0F));
        layout.addView(media, ui.margins(Ui.fillW(), 10.0F, 0.0F, 10.0F, 0.0F));
        layout.addView(rbGap());

        // app shortcuts, four per page
        int pages = (RB_APPS.length + 3) / 4;
        // Clamps the saved page into 0..pages-1, because the field keeps its value across redraws.
        // With ten apps, pages is (10 + 3) / 4 = 3, so a stored 5 becomes 2 and a negative value
        // becomes 0.
        btAppPage = Math.max(0, Math.min(pages - 1, btAppPage));
        ViewGroup apps = ui.row();
        for (int i = 0; i < 4; i++) {
            // Page p shows indexes 4p to 4p + 3. On page 2 that is apps 8 and 9, followed by two
            // blank views that keep the tiles the same width.
            int index = btAppPage * 4 + i;
            apps.addView(index < RB_APPS.length ? rbAppTile(remote, RB_APPS[index]) : new View(this),
                    ui.margins(new LinearLayout.LayoutParams(0, ui.px(64.0F), 1.0F), i == 0 ? 0.0F : 10.0F,
                    0.0F, 0.0F, 0.0F));
        }
        // a sideways fling over the tiles turns the page, wrapping around
        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                // The first event of a fling may be null, and the detector can then deliver it
                // without a down event. That case and any sideways travel under 40dp are both
                // ignored, so a small slip during a tap doesn't turn the page.
                if (down != null
                        && !(Math.abs(up.getX() - down.getX()) < RemoteActivity.uiOf(RemoteActivity.this).px(40.0F))) {
                    RemoteActivity activity = RemoteActivity.this;
                    // A leftward fling adds 1. Any other fling adds pages - 1, which is one step
                    // back modulo pages: from page 0 of 3, (0 + 2) % 3 = 2, so it wraps to the
                    // last page. redraw then rebuilds the whole Bluetooth screen with the new
                    // page.
                    RemoteActivity.setAppPage(activity,
                            (RemoteActivity.appPage(activity) + (up.getX() < down.getX() ? 1 : pages - 1)) % pages);
                    RemoteActivity.redraw(RemoteActivity.this);
                    return true;
                }
                return false;
            }
        });
        // The detector is attached to every tile, not to the row, because the tiles receive the
        // touches. A fling that starts on any tile therefore turns the page.
        for (int i = 0; i < apps.getChildCount(); i++) {
            apps.getChildAt(i).setOnTouchListener(new TouchDispatcher(detector, 2));
        }
        layout.addView(apps, Ui.fillW());
        LinearLayout dots = ui.row();
        dots.setGravity(Gravity.CENTER);
        for (int i = 0; i < pages; i++) {
            View dot = new View(this);
            // The dot for the current page uses the accent colour and is 16dp wide against 8dp for
            // the others. Each dot's TabClick carries its page index.
            dot.setBackground(ui.round(i == btAppPage ? -13711118 : -12959411, 999.0F, 0));
            dot.setOnClickListener(new TabClick(this, i, 1));
            dots.addView(dot,
                    ui.margins(Ui.lp(ui.px(i == btAppPage ? 16.0F : 8.0F), ui.px(8.0F)), 4.0F, 0.0F, 4.0F, 0.0F));
        }
        layout.addView(dots, ui.margins(Ui.fillW(), 0.0F, 10.0F, 0.0F, 0.0F));
        // The pad is dimmed while no TV is linked, but its keys stay tappable. rbSend is where an
        // unlinked press turns into the connect message.
        layout.setAlpha(!remote.linked() ? 0.6F : 1.0F);
        return layout;
    }

    @SuppressLint("ClickableViewAccessibility")
    private View btTouchpad(BtRemote remote) {
        LinearLayout layout = ui.col();
        FrameLayout pad = new FrameLayout(this);
        GradientDrawable padBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{-14801352, -15657436});
        padBg.setCornerRadius(ui.px(26.0F));
        padBg.setStroke(Math.max(1, ui.px(1.5F)), -12957850);
        pad.setBackground(padBg);
        LinearLayout hint = ui.col();
        hint.setGravity(Gravity.CENTER);
        ImageView hintIcon = new ImageView(this);
        hintIcon.setImageResource(R.drawable.ic_touch);
        hintIcon.setColorFilter(-7693377);
        hint.addView(hintIcon, Ui.lp(ui.px(68.0F), ui.px(68.0F)));
        TextView hintText = ui.text("Swipe to navigate\nTap to OK\nTwo-finger scroll", 17.0F, -7695194, false);
        hintText.setGravity(Gravity.CENTER);
        hintText.setLineSpacing(ui.px(4.0F), 1.0F);
        hint.addView(hintText, ui.margins(Ui.wrap(), 0.0F, 14.0F, 0.0F, 0.0F));
        pad.addView(hint, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // One swipe step is 56dp. Touchpad sends an arrow key each time the finger has travelled
        // that far from its last anchor point.
        float stepPx = ui.px(56.0F);
        // touchPoint and touchState are one-element arrays so that the Touchpad listener can
        // update them in place. Java lambdas and inner classes cannot reassign captured locals.
        float[] touchPoint = new float[2];
        boolean[] touchState = {false};
        GestureDetector detector = new GestureDetector(this,
                new Touchpad(this, touchPoint, touchState, pad, remote, stepPx));
        pad.setOnTouchListener(new TouchDispatcher(detector, 1));
        layout.addView(pad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));

        ViewGroup keys = ui.row();
        int[] icons = {R.drawable.ic_return, R.drawable.ic_home_tv, R.drawable.ic_menu, R.drawable.ic_keyboard};
        // The actions line up with the icons by index, so both arrays must keep the same order and
        // length four. The first three are GearClick numbers, and the fourth is a
        // RemoteActionTask.
        Runnable[] actions = {new GearClick(this, remote, 4), new GearClick(this, remote, 5),
                new GearClick(this, remote, 6), new RemoteActionTask(this, 19)};
        for (int i = 0; i < 4; i++) {
            keys.addView(rbPill(icons[i], -1512206, null, actions[i]),
                    ui.margins(new LinearLayout.LayoutParams(0, ui.px(58.0F), 1.0F), i == 0 ? 0.0F : 12.0F, 0.0F, 0.0F,
                    0.0F));
        }
        layout.addView(keys, ui.margins(Ui.fillW(), 0.0F, 14.0F, 0.0F, 14.0F));
        View divider = new View(this);
        divider.setBackgroundColor(352321535);
        layout.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, ui.px(1.0F))));

        // {icon, tint, label, action}, two rows of three
        Object[][] pills = {{R.drawable.ic_mic, -7701249, "Voice Search", new GearClick(this, remote, 7)},
                {R.drawable.ic_apps, -3642369, "Apps", new RemoteActionTask(this, 20)},
                {R.drawable.ic_input, -1512206, "Inputs", new GearClick(this, remote, 8)},
                {R.drawable.ic_camera, -1512206, "Screenshot", new GearClick(this, remote, 10)},
                {R.drawable.ic_cast, -1512206, "Screen Cast", new RemoteActionTask(this, 21)},
                {R.drawable.ic_gear, -1512206, "TV Settings", new GearClick(this, remote, 3)}};
        // Pill i * 3 + col walks the six entries row by row. The first row gets a 14dp top margin
        // and the second 12dp, and each pill after the first in a row gets 12dp on its left.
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

    /**
     * True only when BtRemote reports support, the connect permission is granted, and an adapter
     * exists and is switched on. chooseTv and showBt check it before touching scans or starting
     * the remote.
     */
    private boolean btUsable(BtRemote remote) {
        return BtRemote.possible(this) && btAllowed() && remote.adapter() != null && remote.adapter().isEnabled();
    }

    /**
     * One of the static bridges that listener and task classes call. Each bridge forwards straight
     * to the call in its body, whatever its own name suggests.
     */
    public static void padTabTask(RemoteActivity activity) {
        activity.open("player");
    }

    public static void remotePadTask(BtRemote remote) {
        padPressHome(remote);
    }

    public static void volumeTask(BtRemote remote) {
        remote.consumer(226);
    }

    /**
     * Returns the activity's own list, not a copy. Anything added or removed through it shows up
     * in the adapter on the next notify.
     */
    public static List<Row> rowsOf(RemoteActivity activity) {
        return activity.rows;
    }
  /**
   * Main-thread handler. Every io result comes back through it before views or fields are touched,
   * and stateTick, searchLater and the delayed key sequences are scheduled on it.
   */
  private final Handler h = new Handler(Looper.getMainLooper());
  // Background work runs off the main thread.
  private final ExecutorService io = Executors.newCachedThreadPool();

  /**
   * TVs found by the current search, mapped from the TV's id (or its address when it sends none)
   * to {name, address}. Insertion order is kept, addFound uses it to skip repeats, and search
   * clears it.
   */
  private final Map<String, String[]> found = new LinkedHashMap<String, String[]>();
  private final Map<String, Boolean> recentState = new HashMap<>(); // recent-device key -> whether it answered
  /**
   * checkRecent increments this for each pass. onCheckedOne drops any answer whose pass number no
   * longer matches, so a slow reply from an earlier pass can't overwrite a newer one.
   */
  private int recentGen;                               // generation of the last recent-check pass
  // The current screen.
  private String base;
  /**
   * host:port of the paired SyncWave TV. It is empty for a computer, since onPairWebDone passes an
   * empty address.
   */
  private String tvAddr;
  private String tvName;
  /**
   * Pairing token sent with every command. null means no session. onCreate turns a stored empty
   * string into null on the find and Bluetooth paths, and forgotten and disconnect reset it.
   */
  private String token;
  private boolean web;                                  // true: a computer's page, commands go through the relay

  // UI
  private String tab = "pad";
  /**
   * Null until the Channels tab is built for the first time, which is why every refresh checks it
   * before notifying.
   */
  private RecyclerView.Adapter<?> chAdapter;
  /**
   * chQuery is the trimmed search text. chCountry and chLanguage are facet ids, and an empty
   * string means no filter.
   */
  private String chQuery = "", chCountry = "", chLanguage = "";
  private JSONArray groups;                            // channel groups, each with a "name"
  /**
   * Index into groups of the chip drawn as selected. followCategory moves it as the list scrolls,
   * and a chip tap sets it directly.
   */
  private int highlighted;
  /**
   * Chip views in the same order as groups, rebuilt by paintChips. followCategory restyles them by
   * that index, so the two must stay aligned.
   */
  private final List<TextView> chipViews = new ArrayList<TextView>();
  private LinearLayout chChips;
  private HorizontalScrollView chipScroll;
  private TextView chInfo;
  private TextView countryBtn, languageBtn;               // the dropdowns

  /**
   * A single instance, so the text watcher can cancel a pending search with removeCallbacks. Only
   * the last pause in typing reloads the list.
   */
  private final Runnable searchLater = () -> restartChannels(true);
  /**
   * Callback for one channel request. It is run on the main thread with either the parsed reply or
   * an error message.
   */
  public interface Page { void got(JSONObject reply, String error); }

  // The TV chooser and its sections, kept so fillWifi and fillNearby can refresh them.
  private Modal tvChooser;
  private LinearLayout wifiBox;                      // Wi-Fi section body of the modal
  private LinearLayout nearbyBox;                    // Bluetooth scan results

  /**
   * Chains put calls and swallows JSONException, so a value that can't be stored is skipped
   * silently. Wrapping an existing object writes into that same object, which dropToken relies on
   * to blank tokens in place.
   */
  public static final class JSONObjectBuilder { private final JSONObject json; public JSONObjectBuilder() { this(new JSONObject()); } public JSONObject get() { return json; } public JSONObjectBuilder put(String k, Object v) { try { json.put(k, v); } catch (Exception ignored) {} return this; } public JSONObjectBuilder(JSONObject j) { json = j; } }

  // One row of the channel list: a group header or a channel.
  public static final class Row {
    final String header;      // set for a row that is a group header, otherwise null
    final JSONObject ch;      // set for a channel row

    public Row(String header, JSONObject ch) { this.header = header; this.ch = ch; }
  }

  // ------------------------------------------------------------------------------ channels

  private View channelsTab() {
    // Builds the Channels tab from top to bottom: a search box with a list/grid toggle, the
    // country and language dropdowns, the group chip strip, a count line, and a RecyclerView that
    // fills the rest.
    LinearLayout col = ui.col();

    LinearLayout search = ui.row();
    TextView q = ui.input("Search channels", chQuery);
    q.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    q.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      public void onTextChanged(CharSequence s, int a, int b, int c) {}
      public void afterTextChanged(Editable s) {
        String v = s.toString().trim();
        // Typing only schedules a reload. Unchanged trimmed text is ignored, and each real change
        // cancels the pending searchLater and posts it again 400ms later, so a burst of keystrokes
        // sends one request.
        if (v.equals(chQuery)) return;
        chQuery = v;
        h.removeCallbacks(searchLater);
        h.postDelayed(searchLater, 400);
      }
    });
    search.addView(q, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    boolean grid = grid();
    // The toggle shows the mode it will switch to: a list icon while in grid mode, and a grid icon
    // in list mode.
    View toggle = ui.icon(grid ? R.drawable.ic_list : R.drawable.ic_grid,
        grid ? "Show as a list" : "Show as a grid", ui.text, 44, new RemoteClickListener(this, 16));
    toggle.setBackground(ui.ripple(ui.round(ui.surface, 12, ui.line), true));
    search.addView(toggle, ui.margins(Ui.wrap(), 8, 0, 0, 0));
    col.addView(search, ui.fillW());

    LinearLayout filters = ui.row();   // country + language
    countryBtn = dropdown(R.drawable.ic_web, "Country", new RemoteClickListener(this, 17));
    languageBtn = dropdown(R.drawable.ic_list, "Language", new RemoteClickListener(this, 18));
    LayoutHelpers.addWeightedView(0, -2, 1, filters, countryBtn);
    filters.addView(languageBtn, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 8, 0, 0, 0));
    col.addView(filters, ui.margins(ui.fillW(), 0, 8, 0, 0));
    // Runs right after the buttons exist so they show the current filters when the tab is rebuilt,
    // for example after the grid toggle.
    paintDropdowns();

    chChips = ui.row();
    chipScroll = new HorizontalScrollView(this);
    chipScroll.setHorizontalScrollBarEnabled(false);
    chipScroll.addView(chChips);
    col.addView(chipScroll, ui.margins(ui.fillW(), 0, 8, 0, 4));

    chInfo = ui.muted("Loading the channels…", 12.5f);
    col.addView(chInfo, ui.margins(ui.fillW(), 2, 2, 0, 4));

    RecyclerView rv = new RecyclerView(this, null);
    // Grid columns follow the screen width, one per 120dp but never fewer than 3. A 400dp-wide
    // screen gets 3 columns and a 600dp one gets 5, while list mode always uses 1.
    final int cols = grid ? Math.max(3, getResources().getConfiguration().screenWidthDp / 120) : 1;
    final GridLayoutManager lm = new GridLayoutManager(this, cols);
    // Header rows span every column. Positions at or past the end of rows get a span of 1.
    lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      public int getSpanSize(int position) {
        // A group header takes the full row.
        return position < rows.size() && rows.get(position).header != null ? cols : 1;
      }
    });
    rv.setLayoutManager(lm);
    chAdapter = new ChannelAdapter(grid);
    rv.setAdapter(chAdapter);
    rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
      public void onScrolled(RecyclerView recycler, int dx, int dy) {
        // When the last visible item comes within 12 rows of the end, the next page is requested.
        // loadMore ignores the call while a page is in flight or the list is finished, so repeated
        // scroll events don't stack requests.
        if (lm.findLastVisibleItemPosition() >= rows.size() - 12) loadMore();
        // Keeps the selected chip in step with the category being scrolled through.
        followCategory(lm.findFirstVisibleItemPosition());
      }
    });
    col.addView(rv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    if (groups == null) restartChannels(true);   // nothing loaded yet
    else { paintChips(); paintInfo(); }          // already loaded: just repaint
    return col;
  }

  /**
   * Reads the entry's kind, address, token and base on the main thread, then hands them to
   * RoomFilterTask on io. The pass number and the entry's key travel with them so the answer can
   * be matched back.
   */
  private void checkOne(final JSONObject r, final int gen) {
    final String k = recentKey(r);
    final boolean isWeb = "web".equals(r.optString("kind"));
    final String ip = r.optString("addr");
    final String code = r.optString("token");
    final String l = r.optString("base");
    io.execute(new RoomFilterTask(this, code, isWeb, l, ip, gen, k));
  }

  private void checkRecent() {
    // Starts a new pass. Answers still in flight from earlier passes carry an older number and are
    // dropped in onCheckedOne.
    final int gen = ++recentGen;
    final List<JSONObject> list = recentDevices();
    // Clearing each entry's state first makes paintRecent show it as Checking… until its own
    // answer comes back.
    for (JSONObject r : list) recentState.remove(recentKey(r));   // forget any earlier answer
    paintRecent();
    // Every remembered device is checked in parallel on io. Nothing waits here, and paintRecent
    // runs again as each answer lands.
    for (JSONObject r : list) checkOne(r, gen);
  }

  // The TV picker: Wi-Fi (Android TV) and Bluetooth in one place.
  private void chooseTv(final BtRemote remote) {
    // Builds the TV chooser. The Wi-Fi section comes first, then either a short note when
    // Bluetooth can't be used, or the paired devices, pairing steps, a Nearby section and the
    // Disconnect, Search again and Close buttons. The section bodies are kept in fields so
    // listeners can refill them while the modal is open.
    final Modal m = Modal.make(this, "Your TV", "Wi\u2011Fi or Bluetooth");

    m.body.addView(Modal.section(ui, "Wi\u2011Fi · Android TV / Google TV"), ui.fillW());
    wifiBox = ui.col();
    m.body.addView(wifiBox, ui.fillW());
    // Discovery is stopped and started again so each opening of the chooser begins a fresh Android
    // TV search. Results arrive through atvListener, which calls fillWifi.
    AtvRemote.get(this).stopDiscovery();
    AtvRemote.get(this).discover();
    // Without a usable adapter the chooser shows only the Wi-Fi part and a hint. It gets its own
    // dismiss listener type and fills only the Wi-Fi section.
    if (!btUsable(remote)) {
      m.body.addView(Modal.section(ui, "Bluetooth"), ui.margins(ui.fillW(), 0, 10, 0, 0));
      m.body.addView(ui.muted("Bluetooth is off or not allowed — tap the TV card again to fix it.", 13), ui.fillW());
      m.button("Close", 1, null);
      // Kept so onWifiTvClick can close the chooser, and so the dismiss handler can tell whether
      // the modal being dismissed is still the current chooser.
      tvChooser = m;
      m.dialog.setOnDismissListener(new DismissDispatcher(this, m, 0));
      m.show();
      fillWifi();
      return;
    }
    m.body.addView(Modal.section(ui, "Bluetooth"), ui.margins(ui.fillW(), 0, 10, 0, 0));
    if (remote.stuck()) {
      m.body.addView(ui.muted("Bluetooth needs a restart: turn it off, wait a few seconds, turn it on, then come back.", 13), ui.margins(ui.fillW(), 0, 2, 0, 6));
      m.body.addView(ui.button("Bluetooth settings", R.drawable.ic_bluetooth, 1, new RemoteClickListener(this, 10)), ui.margins(ui.fillW(), 0, 0, 0, 8));
    }
    // One row per paired device.
    String last = Prefs.get(this, "btremote.last", "");
    List<BluetoothDevice> paired = remote.paired();
    if (paired.isEmpty()) m.body.addView(ui.muted("Nothing paired yet.", 13), ui.margins(ui.fillW(), 0, 0, 0, 8));
    for (final BluetoothDevice d : paired) {
      boolean isTv = BtRemote.isTv(d);
      boolean linked = d.equals(remote.host());
      // The status is the first case that holds: Connected for the current host, Used last time
      // when the address matches btremote.last, TV when BtRemote.isTv says so, and Paired device
      // otherwise.
      String info = linked ? "Connected" : d.getAddress().equals(last) ? "Used last time" : isTv ? "TV" : "Paired device";
      m.body.addView(Modal.row(ui, isTv ? R.drawable.ic_tv : R.drawable.ic_bluetooth, btName(d), info,
          Modal.badgeArrow(ui, linked ? "On" : "Connect", linked), new ModalClickListener2(m, linked, remote, d)), ui.fillW());
    }

    // Pairing starts on the TV, so the owner gets the steps to follow.
    m.body.addView(Modal.section(ui, "A new TV"), ui.fillW());
    m.body.addView(ui.muted("1. Tap “Make this phone visible”.\n2. On the TV: Settings → Remotes & accessories (or Bluetooth) → Add / Pair.\n3. Pick “TV Remote” and accept the pairing on both. After that the TV connects by itself.", 13),
        ui.margins(ui.fillW(), 4, 0, 0, 8));
    m.body.addView(ui.button("Make this phone visible", R.drawable.ic_bluetooth, 0, new RemoteButtonListener(this, remote, 4)), ui.fillW());

    // Nearby devices found by the scan.
    m.body.addView(Modal.section(ui, "Nearby"), ui.margins(ui.fillW(), 0, 10, 0, 0));
    nearbyBox = ui.col();
    m.body.addView(nearbyBox, ui.fillW());

    // Disconnect is offered only while a Bluetooth link is up, and it is added before the other
    // buttons.
    if (remote.connected()) m.button("Disconnect", 2, new RemoteModalTask(remote, m));
    m.button("Search again", 1, new RemoteTask3(this, remote, 3));
    m.button("Close", 1, null);
    tvChooser = m;
    m.dialog.setOnDismissListener(new DismissRouter(this, m, remote, 0));
    m.show();
    // A scan starts only with the scan permission. fillNearby then lists what is found, or shows
    // an Allow button when the permission is missing.
    if (scanAllowed()) remote.scan();
    fillNearby(remote);
    fillWifi();
  }

  /**
   * A centred numeric box limited to four characters by a LengthFilter, shared by askCode and
   * askWebCode. autoSubmit watches it for the fourth digit.
   */
  private EditText codeInput() {
    EditText c = ui.input("• • • •", "");
    c.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
    c.setGravity(Gravity.CENTER);
    c.setTextSize(34);
    c.setLetterSpacing(0.4f);
    c.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    return c;
  }

  // ------------------------------------------------------------------------------ helpers

  private String currentKey() {
    // Builds a throwaway entry shaped like a stored recent device, so recentKey gives the same key
    // the list uses. For a TV only the address counts; for a computer the base and the name count.
    return recentKey(
        new JSONObjectBuilder().put("kind", web ? "web" : "tv").put("addr", tvAddr)
            .put("base", web ? base : "").put("name", tvName).get());
  }

  public static void btRemotePadPress(BtRemote remote) {
    padPressSearch(remote);
  }

  public static void btRemotePadSwitch(RemoteActivity activity, BtRemote remote) {
    activity.padSendFastForward(remote);
  }

  public static void rbVolumeStep(RemoteActivity activity, BtRemote remote) {
    activity.rbSend(null, remote, () -> remote.consumer(226));
  }

  /**
   * Returns the shared instance, so a caller can cancel the pending search as well as post it.
   */
  public static Runnable getSearchLater(RemoteActivity activity) {
    return activity.searchLater;
  }

  /**
   * Sends a named player command the same way key does: through the relay for a computer, or POST
   * /remote/do for a TV. 600ms later it posts a RemoteActionTask on the main thread.
   */
  private void doCmd(View anchor, final String what) {
    if (anchor != null) anchor.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    if (web) relay(new JSONObjectBuilder().put("type", "do").put("what", what).get());
    else lan("/remote/do", "what", what);
    h.postDelayed(new RemoteActionTask(this, 17), 600);
  }

  /**
   * Blanks the token of each matching recent entry in place, through a JSONObjectBuilder that
   * wraps the same object, then writes the list back. The entry stays listed without a token, so
   * openRecent will ask for pairing again.
   */
  private void dropToken(String key) {
    List<JSONObject> list = recentDevices();
    for (JSONObject r : list) if (recentKey(r).equals(key)) new JSONObjectBuilder(r).put("token", "");
    saveRecent(list);
  }

  // Returns the button without adding it to a row.
  private TextView dropdown(int icon, String text, View.OnClickListener onclick) {
    // Ellipsizes at the end so a long country or language name still fits half of the filter row.
    TextView b = ui.button(text, icon, 1, onclick);
    b.setTextSize(13);
    b.setEllipsize(TextUtils.TruncateAt.END);
    return b;
  }

  public static void restartChannelsRow(int i, String query, JSONObject country, RemoteActivity activity) {
    activity.onChannelPage(i, country, query);
  }

  public static void rbVolumeChange(RemoteActivity activity, BtRemote remote) {
    activity.rbSend(null, remote, () -> remote.consumer(233));
  }

  public static void btKeyboardSend(RemoteActivity activity, BtRemote remote) {
    activity.keyboardSendRight(remote);
  }

  /**
   * The row view is not used. Only the modal reaches onWifiRemote.
   */
  public static void rbMenuClick2(RemoteActivity activity, Modal menu, View row) {
    activity.onWifiRemote(menu);
  }

  public static String getTab(RemoteActivity activity) {
    return activity.tab;
  }

  public static void chooseTvDismiss(RemoteActivity activity, Modal m, BtRemote remote, DialogInterface dialog) {
    activity.onScanChooserDismissed(m, remote, dialog);
  }

  public static void btRemotePadTap(BtRemote remote) {
    padPressChannelDown(remote);
  }

  public static void btKeyboardKey(RemoteActivity activity, BtRemote remote) {
    activity.keyboardSendEnter(remote);
  }

  public static void btTouchpadMove2(RemoteActivity activity, BtRemote remote) {
    activity.touchSendPrintScreen(remote);
  }

  public static String getToken(RemoteActivity activity) {
    return activity.token;
  }

  /**
   * Starts one channel request on io. The reply comes back on the main thread through the Page
   * callback.
   */
  private void fetchPage(String group, int offset, int limit, boolean facets, final Page then) {
    // Snapshot the filters as they are when the request starts.
    final String q0 = chQuery, c0 = chCountry, l0 = chLanguage;
    // offset and limit travel with the request along with the snapshot taken above.
    io.execute(() -> fetchPageNow(group, c0, l0, q0, offset, limit, facets, then));
  }

  /**
   * Rebuilds the Nearby section of the open chooser. It returns at once when no full chooser is
   * showing (nearbyBox is null), which lets btListener call it at any time.
   */
  private void fillNearby(final BtRemote remote) {
    if (nearbyBox == null) return;
    nearbyBox.removeAllViews();
    if (!scanAllowed()) {
      nearbyBox.addView(ui.muted("Allow Nearby devices to find TVs around you.", 13), ui.margins(ui.fillW(), 0, 4, 0, 6));
      nearbyBox.addView(ui.button("Allow", R.drawable.ic_bluetooth, 1, new RemoteClickListener(this, 9)), ui.fillW());
      return;
    }
    // Each found device becomes a row. The device BtRemote is currently pairing with shows a
    // waiting label and an ellipsis badge instead of Pair.
    for (final BluetoothDevice d : remote.found()) {
      boolean tv = BtRemote.isTv(d);
      boolean doing = d.equals(remote.pairing());
      nearbyBox.addView(Modal.row(ui, tv ? R.drawable.ic_tv : R.drawable.ic_bluetooth, BtRemote.name(d),
          doing ? "Pairing… accept it on the TV" : tv ? "TV · tap to pair and connect" : "Tap to pair and connect",
          Modal.badgeArrow(ui, doing ? "…" : "Pair", false), new ClickDispatcher(remote, d, 20)), ui.fillW());
    }
    // While scanning, the text is Looking for TVs… until the first hit and Still looking… after
    // it. Once the scan stops, an empty result gets the guidance text, and a non-empty result gets
    // no text at all.
    String info = remote.scanning() ? (remote.found().isEmpty() ? "Looking for TVs…" : "Still looking…")
        : remote.found().isEmpty() ? "No TVs found. Turn the TV on and open its Bluetooth / remote pairing screen, then Search again." : "";
    if (!info.isEmpty()) nearbyBox.addView(ui.muted(info, 13), ui.margins(ui.fillW(), 4, 4, 0, 6));
  }

  /**
   * Rebuilds the Wi-Fi section from AtvRemote's current results. It returns when the chooser is
   * closed, since wifiBox is then null.
   */
  private void fillWifi() {
    if (wifiBox == null) return;
    wifiBox.removeAllViews();
    final AtvRemote atv = AtvRemote.get(this);
    List<AtvRemote.Tv> tvs = atv.found();
    AtvRemote.Tv last = atv.last();
    // The last TV used goes first when discovery hasn't seen it, so it can be reconnected without
    // waiting for a search.
    if (last != null && !tvs.contains(last)) tvs.add(0, last);
    for (final AtvRemote.Tv tv : tvs) {
      // A TV counts as linked only while AtvRemote is connected to this very TV, not just to any
      // TV.
      boolean linked = atv.connected() && tv.equals(atv.tv());
      boolean paired = AtvRemote.paired(this, tv.host);
      String info = linked ? "Connected" : paired ? "Paired · tap to connect" : "Tap to pair (the TV shows a code)";
      wifiBox.addView(Modal.row(ui, R.drawable.ic_tv, tv.name, info + " · " + tv.host,
          Modal.badgeArrow(ui, linked ? "On" : paired ? "Connect" : "Pair", linked),
          v -> onWifiTvClick(linked, paired, atv, tv, v)), ui.fillW());
    }
    // Off Wi-Fi, the section gets a note and a settings button. On Wi-Fi with no results it gets a
    // searching note. In every case the manual IP button is added last.
    if (!atv.onWifi()) {
      wifiBox.addView(ui.muted("This phone isn't on Wi\u2011Fi. Connect it to the same Wi\u2011Fi as the TV.", 13), ui.margins(ui.fillW(), 0, 2, 0, 6));
      wifiBox.addView(ui.button("Wi\u2011Fi settings", R.drawable.ic_web, 1, new RemoteClickListener(this, 4)), ui.margins(ui.fillW(), 0, 0, 0, 6));
    } else if (tvs.isEmpty()) {
      wifiBox.addView(ui.muted("Looking for Android TVs on this Wi\u2011Fi… (the TV must be on, same network)", 13), ui.margins(ui.fillW(), 0, 2, 0, 6));
    }

    wifiBox.addView(ui.button("Type the TV's IP address", 0, 2, new ClickDispatcher(this, atv, 19)), ui.fillW());
  }

  /**
   * Shows the connecting guide, one paragraph per note in the given order.
   */
  private void findHelp() {
    help("Connecting",
        "A TV: same Wi\u2011Fi as this phone, with SyncWave open on it. Tap Connect: the TV shows a 4-digit code, type it here.",
        "A computer: open Live TV on it and press I (the guide). It shows a 4-digit code: tap “A computer's TV page” and type it.",
        "You can also scan the QR code in the TV's or the computer's remote guide.",
        "Recent devices: the screens this phone controlled before, tap one to connect again. ⟳ checks which ones answer; the ones that don't (switched off, SyncWave closed, another Wi\u2011Fi) move to Unavailable. ✕ removes one.");
  }

  // Highlights the chip of the group whose header is at or above the first visible row.
  private void followCategory(int first) {
    // Skipped while searching, because the chips then show only Search results. Also skipped
    // before groups have loaded, or when the layout manager reports no visible item (-1).
    if (!chQuery.isEmpty() || groups == null || first < 0) return;
    String name = null;
    // Walks back from the first visible row, clamped to the last row, to the nearest header. For
    // example, with first visible = 17 and headers at 0 and 10, the header at 10 is picked.
    for (int i = Math.min(first, rows.size() - 1); i >= 0; i--)
      if (rows.get(i).header != null) { name = rows.get(i).header; break; }
    if (name == null) return;
    for (int i = 0; i < groups.length(); i++) {
      String g = groups.optJSONObject(i).optString("name");
      // onPageLoaded builds headers as name + "  ·  " + count, so this prefix test matches the
      // group by name whatever its count. For example, the header "News  ·  12" matches the group
      // "News".
      if (!name.startsWith(g + "  ·  ")) continue;     // two spaces around the dot
      // The group is already highlighted, so the chips are left as they are and the strip isn't
      // scrolled.
      if (i == highlighted) return;
      highlighted = i;
      for (int j = 0; j < chipViews.size(); j++) {
        TextView view = chipViews.get(j);
        boolean sel = j == i;
        view.setTextColor(sel ? ui.accentInk : ui.text);
        view.setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
        view.setBackground(ui.ripple(sel ? ui.round(ui.accent, 999, 0)
            : ui.round(ui.surface, 999, ui.line), true));
      }
      scrollChipIntoView(i);
      return;
    }
  }

  /**
   * Called when the TV or server answers Not paired. It blanks the stored token, including in the
   * recent list, ends the session and returns to the find screen, where the device's row starts
   * pairing again.
   */
  private void forgotten() {
    if (token != null) dropToken(currentKey());
    Prefs.put(this, "remote.token", "");
    token = null;
    toast(web ? "The computer forgot this phone. Connect again." : "The TV forgot this phone. Pair again.");
    showFind();
  }

  public static void padTabUpdate(RemoteActivity activity) {
    activity.open("live");
  }

  public static void padTabStart(RemoteActivity activity) {
    activity.open("home");
  }

  /**
   * Matching is by recentKey, so an entry matches when the key built from it equals the given key.
   */
  public static boolean matchesRemovedDevice(String key, JSONObject device) {
    return recentKey(device).equals(key);
  }

  public static void checkOneInBackground(RemoteActivity activity, String token, boolean isWeb, String base, String addr, int gen, String key) {
    activity.checkOneInBackground(token, isWeb, base, addr, gen, key);
  }

  public static Ui getUi(RemoteActivity activity) {
    return activity.ui;
  }

  /**
   * Grid is the default: a missing remote.grid pref reads as "1".
   */
  private boolean grid() {
    return "1".equals(Prefs.get(this, "remote.grid", "1"));
  }

  public static void btKeyboardPress(BtRemote remote) {
    keyboardPressBackspace(remote);
  }

  /**
   * Removes the device from the stored list and its check state, then repaints. The name and view
   * are not used.
   */
  public static void recentRowClick(RemoteActivity activity, String key, String name, View view) {
    activity.removeDevice(key);
    activity.paintRecent();
  }

  public static void paintChipsClick(RemoteActivity activity, int index) {
    activity.scrollChipIntoView(index);
  }

  public static void padTabAction(RemoteActivity activity) {
    activity.key(null, "playpause");
  }

  public static void setBtAppPage(RemoteActivity activity, int btAppPage) {
    activity.btAppPage = btAppPage;
  }
    // Bluetooth remote state.
    private boolean btAutoTried;
    /**
     * True while the Bluetooth screen is showing. atvListener, btListener and both chooser dismiss
     * handlers redraw it only then.
     */
    private boolean btOn;
    /**
     * Bluetooth tab from 0 to 3. It indexes the header titles and picks the body in showBt, so it
     * must stay inside that range.
     */
    private int btTab;
    /**
     * Non-null only while the find screen is up, and showPad clears it. paintRecent and
     * onCheckedOne do nothing while it is null.
     */
    private LinearLayout recentBox;

    /** Pairs from an intent or link that carries a web pairing code ("c") or a TV address ("addr" or "a"). Returns whether it carried one. */
    private boolean handleDeepLink(Intent intent) {
        if (intent == null) return false;
        Uri uri = intent.getData(); String code = uri == null ? null : uri.getQueryParameter("c");
        // Non-digits are stripped before the length test, so "12-34" counts as the code 1234 while
        // "123" is ignored.
        if (code != null && code.replaceAll("\\D", "").length() == 4) {
            // The base is the link's scheme and host, the port only when the link has one, and the
            // path up to its last slash. A path /tv/remote.html keeps /tv/, and a missing path
            // becomes /.
            String base = uri.getScheme() + "://" + uri.getHost()
                + (uri.getPort() > 0 ? ":" + uri.getPort() : "")
                + (uri.getPath() == null ? "/" : uri.getPath().replaceAll("[^/]*$", ""));
            // The old session's token is dropped before pairing starts, so nothing is sent with it
            // while the new pairing is under way.
            token = null;
            pairWeb(base, code.replaceAll("\\D", ""));
            return true;
        }
        String addr = intent.getStringExtra("addr");
        // The addr extra wins. The link's a parameter is used only when the extra is missing or
        // empty.
        if ((addr == null || addr.isEmpty()) && uri != null) addr = uri.getQueryParameter("a");
        if (addr == null || addr.isEmpty()) return false;
        addr = addr.trim().replaceAll("^https?://", "").replaceAll("/.*$", "");
        if (!addr.contains(":")) addr += ":" + RemoteServer.PORT; // A bare host gets the default port
        String name = intent.getStringExtra("name"); if (name == null || name.isEmpty()) name = "TV";
        token = null;
        pair(name, addr);
        return true;
    }

    /** Shows a titled sheet of plain-words notes. */
    private void help(String title, String... notes) {
        // Each note becomes one body paragraph with a 10dp bottom margin, and the single Got it
        // button simply closes the modal.
        Modal modal = Modal.make(this, title, null);
        for (String n : notes) modal.body.addView(ui.text(n, 14, ui.text, false), ui.margins(Ui.fillW(), 0, 0, 0, 10));
        modal.button("Got it", 0, null); modal.show();
    }

    /** The help button a screen shows; the runnable opens its notes. */
    private ImageButton helpButton(Runnable runnable) { return ui.icon(R.drawable.ic_help, "Guide", ui.text, 42, v -> runnable.run()); }

    /** One blocking JSON request against host + path. Throws on a dead link or an error reply. */
    private static JSONObject http(String host, String method, String path, JSONObject body, int timeout) throws Exception {
        // Always plain http, to whatever host:port the caller passes, with the path appended as
        // given.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + path).openConnection();
        // Connecting waits at most 4s even when the read timeout is longer. The 8000ms channel
        // request still gives up on connecting after 4000ms, and the 400ms subnet probe uses 400ms
        // for both.
        c.setConnectTimeout(Math.min(timeout, 4000)); c.setReadTimeout(timeout); c.setRequestMethod(method);
        try {
            // Only a request with a body opens the output, with a fixed length and a JSON content
            // type. GET probes pass null and send nothing.
            if (body != null) { byte[] b = body.toString().getBytes(StandardCharsets.UTF_8); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); c.setFixedLengthStreamingMode(b.length); try (OutputStream os = c.getOutputStream()) { os.write(b); } }
            // A status of 400 or more reads the error stream, so the server's JSON error message
            // can be shown instead of a bare failure.
            int code = c.getResponseCode(); InputStream s = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // getErrorStream can return null when there is no body. The buffer then stays empty
            // and parses as {}.
            if (s != null) { byte[] b = new byte[16384]; int n; while ((n = s.read(b)) > 0) out.write(b, 0, n); s.close(); }
            // An empty body parses as an empty object. A body that isn't JSON throws here, and
            // callers treat that like any other failure.
            JSONObject j = new JSONObject(out.size() == 0 ? "{}" : out.toString("UTF-8"));
            // The thrown message is the reply's error field, or "Error <code>" when it has none; a
            // 404 with no body, for example, gives "Error 404". Callers look for "Not paired" in
            // this message.
            if (code >= 400) throw new Exception(j.optString("error", "Error " + code));
            return j;
        } finally { c.disconnect(); }
    }

    public static void runPairResult(RemoteActivity activity, String s, String s1) { activity.onPairResult(s, s1); }
    public static void runKeyboardSendBackspace(RemoteActivity activity, BtRemote remote) { activity.keyboardSendBackspace(remote); }
    public static void runTouchPressMenu(BtRemote remote) { touchPressMenu(remote); }
    public static void runPadTabTap(RemoteActivity activity) { activity.onPadTabTap(); }
    /**
     * Clearing the flag lets the next showBt try the automatic Bluetooth connect again.
     */
    public static void clearBtAutoTried(RemoteActivity activity) { activity.btAutoTried = false; }

    /**
     * Linear search of groups by id. It returns -1 when the id is not found or groups is null, and
     * callers clamp that to 0, the first group.
     */
    private int indexOfGroup(String id) { for (int i = 0; groups != null && i < groups.length(); i++) if (groups.optJSONObject(i).optString("id").equals(id)) return i; return -1; }

    public static void runPairWebError(RemoteActivity activity, Exception e) { activity.onPairWebError(e); }
    public static void runPadTabClick(RemoteActivity activity, View view) { activity.onPadTabClick(view); }
    public static void runFacetClick(RemoteActivity activity, View view) { activity.onFacetClick(view); }
    public static void runTouchPress443(BtRemote remote) { touchPress443(remote); }
    /**
     * Clearing the flag stops the listeners and dismiss handlers from redrawing the Bluetooth
     * screen.
     */
    public static void clearBtOn(RemoteActivity activity) { activity.btOn = false; }
    public static void runRbOpenApp(RemoteActivity activity, String s, BtRemote remote) { activity.rbOpenAppSend(s, remote); }
    public static void runPadSendKey(RemoteActivity activity, BtRemote remote, int usage, View view) { activity.padSendKey(remote, usage, view); }
    public static void runPageFetched(RemoteActivity activity, String s, Page page, JSONObject object) { activity.onPageFetched(s, page, object); }
    public static void runMainHeaderClick(RemoteActivity activity, BtRemote remote, View view) { activity.onMainHeaderClick(remote, view); }
    public static void setChQuery(RemoteActivity activity, String chQuery) { activity.chQuery = chQuery; }

    /**
     * Sends a remote key by name. There is haptic feedback only when a view was tapped, then the
     * relay for a computer or POST /remote/key for a TV.
     */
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
    /**
     * Trades the typed digits for a token with POST /remote/pair, and an empty token counts as a
     * failure. Either way the result is posted to the main thread: success goes to onCodePaired,
     * and failure reopens the code box with the reason.
     */
    private void sendPairCode(String addr, String entered, String name) { try { JSONObject r = http(addr, "POST", "/remote/pair", new JSONObject().put("code", entered), 4000); final String token = r.optString("token", ""); if (token.isEmpty()) throw new Exception(r.optString("error", "The TV said no")); h.post(() -> onCodePaired(addr, name, token)); } catch(Exception e) { h.post(() -> onCodeRejected(addr, name, e)); } }
    private void onCodePaired(String addr, String name, String token) { paired(false, addr, name, token, ""); }
    private void onCodeRejected(String addr, String name, Exception e) { askCode(addr, name, e.getMessage()); }
    private void backToFind(Modal d) { d.dismiss(); showFind(); }
    /**
     * The typed code goes to AtvRemote.submitCode. Only its success callback leads to onTvPaired's
     * toast.
     */
    private void onTvCodeEntered(AtvRemote r, EditText in, AtvRemote.Tv tv, DialogInterface d, int w) { r.submitCode(in.getText().toString(), () -> onTvPaired(tv)); }
    private void onTvPaired(AtvRemote.Tv tv) { toast("Paired with " + tv.name); }
    private static void onTvCodeCancelled(AtvRemote r, DialogInterface d, int w) { r.cancelPair(); }
    /**
     * A computer's page is paired against the app's own server, Prefs.server, not against an
     * address typed by the user.
     */
    private void submitWebCode(boolean[] fired, EditText code, Modal m) { if (fired[0] || code.getText().length() < 4) return; fired[0] = true; m.dismiss(); pairWeb(Prefs.server(this), code.getText().toString().replaceAll("\\D", "")); }
    private void backToSearch(Modal m) { m.dismiss(); search(); }
    /**
     * Every editor action submits and is reported as handled, whatever the action id.
     */
    private static boolean onAutoSubmitAction(Runnable submit, TextView v, int id, KeyEvent e) { submit.run(); return true; }

    /**
     * Each xSend wraps its press in rbSend so the link check and connect message apply. Each
     * xPress is the bare BtRemote call, which the static bridges further down also call.
     */
    private void appsSend418(BtRemote r) { rbSend(null, r, () -> appsPress418(r)); }
    private static void appsPress418(BtRemote r) { r.consumer(418); }
    private void appsSendHome(BtRemote r) { rbSend(null, r, () -> appsPressHome(r)); }
    private static void appsPressHome(BtRemote r) { r.consumer(547); }
    private void appsSendSearch(BtRemote r) { rbSend(null, r, () -> appsPressSearch(r)); }
    private static void appsPressSearch(BtRemote r) { r.consumer(545); }

    /**
     * Empty text sends nothing. The text is captured before rbSend, and the box is cleared only
     * inside the action, so nothing is lost when no TV is linked.
     */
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
    /**
     * The one pad sender that passes its view, so rbSend itself gives the haptic tap for the
     * ring's arrows. The other senders pass null.
     */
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
    /**
     * Feeds the detector but returns false, so the tile's own click still fires after a touch that
     * wasn't a fling.
     */
    private static boolean onPadTouch(GestureDetector d, View v, MotionEvent m) { d.onTouchEvent(m); return false; }
    /**
     * Jumps to the tapped page dot's page and rebuilds the Bluetooth screen.
     */
    private void onAppPageClick(int page, View v) { btAppPage = page; showBt(); }
    private void padSend418(BtRemote r) { rbSend(null, r, () -> padPress418(r)); }
    private static void padPress418(BtRemote r) { r.consumer(418); }
    private void padSend443(BtRemote r) { rbSend(null, r, () -> padPress443(r)); }
    private static void padPress443(BtRemote r) { r.consumer(443); }
    private void padSendVolumeUp(BtRemote r) { rbSend(null, r, () -> padPressVolumeUp(r)); }
    private static void padPressVolumeUp(BtRemote r) { r.consumer(233); }

    /**
     * Returns the detector's answer. Touchpad.onDown returns true, so the pad keeps receiving the
     * rest of each gesture.
     */
    static boolean onTouchpadTouch(GestureDetector d, View v, MotionEvent m) { return d.onTouchEvent(m); }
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

    /**
     * Flips the pref and rebuilds the pad so channelsTab reads the new mode. rows and groups
     * survive, so the list redraws from what is already loaded without a new request.
     */
    private void toggleGrid(View v) { Prefs.put(this, "remote.grid", grid() ? "0" : "1"); showPad(); }
    private void onFacetClick(View v) { pickFacet(true); }
    private void onOtherFacetClick(View v) { pickFacet(false); }

    // A "Not paired" reply marks the token stale; any other failure shows the TV offline.
    private void checkOneInBackground(String tok, boolean isWeb, String server, String addr, int gen, String key) {
        boolean online = true; boolean stale;
        try {
            JSONObject body = new JSONObject().put("token", tok);
            // For a computer, the server's status reply decides whether it is online. For a TV,
            // any successful /remote/state reply counts as online.
            if (isWeb) online = new Api(server, Prefs.deviceId(this), Prefs.name(this)).post("/rc/status", body).optBoolean("online");
            else http(addr, "POST", "/remote/state", body, 2500);
            stale = false;
        } catch (Exception e) {
            // Worked cases. A Not paired error leaves online true and sets stale, so the token is
            // dropped while the device stays outside Unavailable. A timeout gives online false and
            // stale false, so the device is shown Offline with its token kept.
            if (e.getMessage() == null || !e.getMessage().contains("Not paired")) online = false;
            stale = online;
        }
        final boolean drop = stale; final boolean state = online;
        // The result goes back to the main thread with the pass number, so onCheckedOne can ignore
        // it if a newer check started.
        h.post(() -> onCheckedOne(gen, drop, key, state));
    }
    /**
     * Ignored when a newer pass has started or the find screen is gone. Otherwise it drops the
     * token if needed, records the state and repaints.
     */
    private void onCheckedOne(int gen, boolean drop, String key, boolean online) { if (gen == recentGen && recentBox != null) { if (drop) dropToken(key); recentState.put(key, online); paintRecent(); } }

    /**
     * Clears the chooser fields only if the dismissed modal is still the current one. Closing an
     * old chooser after a new one opened therefore doesn't blank the new chooser's sections.
     */
    private void onChooserDismissed(Modal owner, DialogInterface d) { if (tvChooser == owner) { tvChooser = null; wifiBox = null; } if (btOn) showBt(); }
    private void openBtSettings(View v) { try { startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); } catch(Exception ignored){} }
    /**
     * Tapping the device that is already connected just closes the chooser. Any other device
     * starts a connect after the chooser closes.
     */
    private static void onDeviceClick(Modal d, boolean live, BtRemote r, BluetoothDevice dev, View x) { d.dismiss(); if (!live) r.connect(dev); }
    /**
     * disguise runs first, then the system's discoverable request for 120 seconds. A phone without
     * that screen gets a toast instead.
     */
    private void makeDiscoverable(BtRemote r, View v) { r.disguise(); try { startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120)); } catch (Exception e) { toast("Couldn't open Bluetooth"); } }
    private static void disconnectAndClose(BtRemote r, Modal d) { r.disconnect(); d.dismiss(); }
    private void scanOrRequestBt(BtRemote r) { if (scanAllowed()) r.scan(); else requestBt(); }
    /**
     * Like onChooserDismissed, but it also clears nearbyBox and always stops the Bluetooth scan,
     * even when a newer chooser has replaced this one.
     */
    private void onScanChooserDismissed(Modal owner, BtRemote r, DialogInterface d) { if (tvChooser == owner) { tvChooser = null; wifiBox = nearbyBox = null; } r.stopScan(); if (btOn) showBt(); }
    /**
     * Channels asked for per request in loadMore. onPageLoaded also reads a page shorter than this
     * as the end of a category.
     */
    private static final int PAGE = 40;
    private LinearLayout keyboardBox;
    private EditText keyboardIn;
    private TextView nowName;
    private ImageButton nowPlay;

    /**
     * Last now-playing state from the TV or computer. onState replaces it and playOn patches it.
     * paintNow and the adapter read key, name, group, country, fav, muted and playing from it.
     */
    private JSONObject nowState = new JSONObject();
    /**
     * Index into groups of the category being paged. onPageLoaded moves it on when a category runs
     * out.
     */
    private int groupAt;

    /**
     * Offset of the next page within the current category or search. It goes back to 0 when the
     * category changes.
     */
    private int offsetAt;
    private int totalHits;
    /**
     * Id of the chip last tapped. A restart that keeps the groups starts paging from it.
     */
    private String chGroup = "";
    private String chCountryName = "";
    private String chLanguageName = "";
    private JSONArray facetCountries;
    private JSONArray facetLanguages;
    /**
     * True while a page request is in flight. loadMore refuses to start another until onPageLoaded
     * clears it.
     */
    private boolean channelsLoading;
    /**
     * Set when the search is exhausted, every category is done, or a request failed. It stops
     * further loadMore calls until restartChannels clears it.
     */
    private boolean finished;
    /**
     * Incremented by restartChannels. Replies tagged with an older value are dropped, so a slow
     * page from a previous filter never lands in the new list.
     */
    private int loadGen;

    private void loadMore() {
        if (channelsLoading || finished) {
            return;
        }
        // A search pages one flat result list with an empty group id. Browsing pages
        // groups[groupAt] instead.
        boolean searching = !chQuery.isEmpty();
        JSONObject group = null;
        if (!searching) {
            // Past the last group, or with no groups at all, the list is complete.
            if (groups == null || groupAt >= groups.length()) {
                finished = true;
                paintInfo();
                return;
            }
            group = groups.optJSONObject(groupAt);
        }
        String groupId = group == null ? "" : group.optString("id");
        channelsLoading = true;
        // A local copy of the generation, captured before the request, so onPageLoaded can tell
        // whether the list was reset while it waited.
        int loadGen = this.loadGen;
        JSONObject chosen = group;
        fetchPage(groupId, offsetAt, PAGE, false,
                (reply, error) -> onPageLoaded(loadGen, searching, chosen, reply, error));
    }

    /**
     * Asks for a SyncWave TV's address. Connect passes the box and the modal to onManual through
     * MultiCallRunnable, and onManual normalises the address and starts pairing.
     */
    private void manual() {
        EditText address = ui.input("192.168.1.20", "");
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        Modal modal = Modal.make(this, "The TV's address",
                "On the TV it's under the remote guide's code, or in its network settings");
        modal.body.addView(address, Ui.fillW());
        modal.button("Cancel", 2, null);
        modal.button("Connect", 0, new MultiCallRunnable(this, address, modal, 20));
        modal.show();
        address.requestFocus();
    }

    /**
     * For a TV, the screen name is posted to /remote/open.
     */
    private void open(String what) {
        if (web) {
            relay(new JSONObjectBuilder().put("type", "key").put("key", "home").get());
        } else {
            lan("/remote/open", "what", what);
        }
    }

    /**
     * Decides what a tap on a recent device does, in this order. A device that failed its last
     * check gets a message and a fresh check. One with a saved token reconnects at once without
     * pairing. Otherwise a computer asks for its page code and a TV starts pairing at the stored
     * address.
     */
    private void openRecent(JSONObject recent, String key) {
        boolean webRow = "web".equals(recent.optString("kind"));
        String name = recent.optString("name");
        String recentToken = recent.optString("token");

        if (Boolean.FALSE.equals(recentState.get(key))) {
            toast(JsFormat.RowLayoutHelper.join(name, " isn't answering: is it on, with SyncWave open?"));
            // Checked under the current pass number so the answer is kept and repaints the row.
            checkOne(recent, recentGen);
            return;
        }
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

    /**
     * A round ripple icon with a small caption under it. The click goes on the icon only, not on
     * the whole slot.
     */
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

    /**
     * Help text for the current pad tab. `them` switches the wording between the TV and the
     * computer, and any unknown tab gets the Remote text.
     */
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
        // Builds the Remote tab: shortcut buttons, the D-pad, navigation, the channel row and a
        // hidden keyboard. All of it sits in a ScrollView whose fillViewport lets the column use
        // the full height on tall screens.
        LinearLayout column = ui.col();
        column.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout open = ui.row();
        open.setGravity(Gravity.CENTER);
        open.addView(padBtn(R.drawable.ic_home_tv, "Home", new RemoteActionTask(this, 4)),
                ui.margins(Ui.wrap(), 6, 0, 6, 0));
        open.addView(padBtn(R.drawable.ic_tv, "Live", new RemoteActionTask(this, 8)),
                ui.margins(Ui.wrap(), 6, 0, 6, 0));
        // The Player shortcut appears only for a TV. A computer's page gets Home, Live and
        // Channels.
        if (!web) {
            open.addView(padBtn(R.drawable.ic_music, "Player", new RemoteActionTask(this, 9)),
                    ui.margins(Ui.wrap(), 6, 0, 6, 0));
        }
        open.addView(padBtn(R.drawable.ic_list, "Channels", new RemoteActionTask(this, 10)),
                ui.margins(Ui.wrap(), 6, 0, 6, 0));
        column.addView(open, ui.margins(Ui.fillW(), 0, 4, 0, 14));

        // The D-pad: a round panel with the arrows around an OK.
        FrameLayout dpad = new FrameLayout(this);
        // The D-pad is a 250dp square. Its 78dp arrows sit on the four edges and the 92dp OK in
        // the middle.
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
        ok.setOnClickListener(new RemoteClickListener(this, 3));
        dpad.addView(ok, new FrameLayout.LayoutParams(ui.px(92), ui.px(92), Gravity.CENTER));
        column.addView(dpad, new LinearLayout.LayoutParams(pad, pad));

        LinearLayout nav = ui.row();
        nav.setGravity(Gravity.CENTER);
        nav.addView(padBtn(R.drawable.ic_back, "Back", new RemoteActionTask(this, 11)),
                ui.margins(Ui.wrap(), 8, 0, 8, 0));
        nav.addView(padBtn(R.drawable.ic_menu, "Menu", new RemoteActionTask(this, 12)),
                ui.margins(Ui.wrap(), 8, 0, 8, 0));
        View play = padBtn(R.drawable.ic_play, "Play", new RemoteActionTask(this, 13));
        // The long press goes on the icon, the first child of the slot, because that is the view
        // padBtn gave the click to. The caption doesn't respond.
        if (play instanceof LinearLayout pb && pb.getChildCount() > 0) {
            pb.getChildAt(0).setOnLongClickListener(new LongClickDispatcher(this, 1));
        }
        nav.addView(play, ui.margins(Ui.wrap(), 8, 0, 8, 0));
        nav.addView(padBtn(R.drawable.ic_search, "Keyboard", new RemoteActionTask(this, 14)),
                ui.margins(Ui.wrap(), 8, 0, 8, 0));
        column.addView(nav, ui.margins(Ui.fillW(), 0, 18, 0, 10));

        // Channel down/up and mute.
        LinearLayout channel = ui.row();
        channel.setGravity(Gravity.CENTER);
        channel.addView(padBtn(R.drawable.ic_prev, "CH −", new RemoteActionTask(this, 5)),
                ui.margins(Ui.wrap(), 10, 0, 10, 0));
        channel.addView(ui.text("CH", 15, ui.muted, true));
        channel.addView(padBtn(R.drawable.ic_next, "CH +", new RemoteActionTask(this, 6)),
                ui.margins(Ui.wrap(), 10, 0, 10, 0));
        channel.addView(padBtn(R.drawable.ic_mute, "Mute", new RemoteActionTask(this, 7)),
                ui.margins(Ui.wrap(), 16, 0, 0, 0));
        column.addView(channel, Ui.fillW());

        // The keyboard, hidden until asked for.
        keyboardBox = ui.col();
        // The keyboard stays hidden until setKeyboard shows it. showPad and showFind reset
        // keyboardOn to match.
        keyboardBox.setVisibility(View.GONE);
        keyboardBox.setPadding(0, ui.px(12), 0, 0);
        // The hint names the target so the user knows where the text goes: the computer's search,
        // or the TV's focused field.
        keyboardIn = ui.input(web ? "Search on the computer…" : "Type on the TV…", "");
        keyboardIn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        keyboardIn.setImeOptions(EditorInfo.IME_ACTION_SEND);
        keyboardIn.setOnEditorActionListener(new EditorActionDispatcher(this, 7));
        keyboardBox.addView(ui.field(web ? "Keyboard on the computer" : "Keyboard on TV", keyboardIn),
                Ui.fillW());
        LinearLayout keys = ui.row();
        LayoutHelpers.addWithParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f, keys,
                ui.button("Send", 0, 0, new RemoteClickListener(this, 0)));
        keys.addView(ui.button("Space", 0, 1, new RemoteClickListener(this, 1)),
                ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 6, 0, 0, 0));
        keys.addView(ui.button("Delete", 0, 2, new RemoteClickListener(this, 2)),
                ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 6, 0, 0, 0));
        keyboardBox.addView(keys, ui.margins(Ui.fillW(), 0, 8, 0, 0));
        column.addView(keyboardBox, Ui.fillW());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(column);
        return scroll;
    }

    /**
     * Rebuilds the chip strip. While searching there is one Search results chip; otherwise one
     * chip per group, labelled name plus count, with shownGroup's chip selected.
     */
    private void paintChips() {
        if (chChips == null) {
            return;
        }
        chChips.removeAllViews();
        // chipViews is cleared along with the views, so its indexes keep matching groups.
        chipViews.clear();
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
            chipViews.add(chip);
            chChips.addView(chip, ui.margins(Ui.wrap(), 0, 0, 6, 0));
        }
    }

    // Shows the hit count for a search, else how many channels are listed.
    private void paintInfo() {
        if (chInfo == null) {
            return;
        }
        // Counts only channel rows. Headers don't count toward the shown number.
        int shown = 0;
        for (Row row : rows) {
            if (row.ch != null) {
                shown++;
            }
        }
        // The empty state covers two cases: the first reply listed no groups, or everything loaded
        // and nothing was shown. The wording depends on whether any filter or search is set.
        if ((groups != null && groups.length() == 0) || (finished && shown == 0)) {
            chInfo.setText(chQuery.isEmpty() && chCountry.isEmpty() && chLanguage.isEmpty()
                    ? "No channels on the screen yet" : "Nothing matches these filters");
            return;
        }
        // A search shows the server's total hits. Browsing shows how many channels are loaded so
        // far.
        chInfo.setText(!chQuery.isEmpty()
                ? JsFormat.RowLayoutHelper.appendCount(new StringBuilder(), totalHits, " found")
                : JsFormat.RowLayoutHelper.countLabel(shown, " shown"));
    }

    private void paintNow() {
        // nowName is non-null only while the pad is shown, because showFind clears it.
        if (nowName == null) {
            return;
        }
        String name = nowState.optString("name", "");
        // A favourite gets a heart before its name. With no name, the strip reads Nothing playing.
        nowName.setText(name.isEmpty() ? "Nothing playing" : (nowState.optBoolean("fav") ? "♥ " : "").concat(name));
        // The subtitle is the group, with " · country" appended when a country is set.
        String where = nowState.optString("group", "")
                + (!nowState.optString("country", "").isEmpty() ? " · " + nowState.optString("country") : "");
        String sub = nowState.optBoolean("muted") ? JsFormat.RowLayoutHelper.concat("🔇 ", where) : where;
        nowSub.setText(name.isEmpty() ? "Pick a channel under Channels" : sub);
        boolean playing = nowState.optBoolean("playing");
        nowPlay.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
    }

    private void paintDropdowns() {
        if (countryBtn != null) {
            // The dropdown shows the picked name in the accent colour, or the All label when its
            // filter is empty.
            countryBtn.setText((chCountry.isEmpty() ? "All countries" : chCountryName) + "  ▾");
            countryBtn.setTextColor(chCountry.isEmpty() ? ui.text : ui.accent);
        }
        if (languageBtn != null) {
            languageBtn.setText((chLanguage.isEmpty() ? "All languages" : chLanguageName) + "  ▾");
            languageBtn.setTextColor(chLanguage.isEmpty() ? ui.text : ui.accent);
        }
    }

    /**
     * Offers an All entry with id "" first, then one choice per facet with its flag when it has
     * one and its channel count. The picked id goes to onFacetPicked through PickedRouter.
     */
    private void pickFacet(boolean country) {
        JSONArray facets = country ? facetCountries : facetLanguages;
        // Facets arrive with the first reply of a load, so before that there is only a toast.
        if (facets == null || facets.length() == 0) {
            toast(country ? "No countries to choose yet" : "No languages to choose yet");
            return;
        }
        ArrayList<Modal.Choice> choices = new ArrayList<>();
        choices.add(new Modal.Choice("", country ? "All countries" : "All languages", null));
        for (int i = 0; i < facets.length(); i++) {
            JSONObject item = facets.optJSONObject(i);
            // Entries that aren't objects are skipped, not shown as blank choices.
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
                new PickedRouter(this, choices, country, 1));
    }

    private TextView nowSub;
    private TextView onlineBadge;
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
        // The badge is a pill tinted with the status colour: 14% alpha fill and 35% alpha stroke.
        onlineBadge.setBackground(ui.round(Ui.alpha(online ? ui.good : ui.warn, 0.14f),
                999f, Ui.alpha(online ? ui.good : ui.warn, 0.35f)));
    }

    // The phone's Bluetooth name, or "this phone" when it can't be read.
    private String phoneName(BtRemote remote) {
        // Reading the adapter's name can throw without the connect permission, so this falls back
        // to a fixed label.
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
        goneBox.removeAllViews();
        List<JSONObject> recents = recentDevices();
        int shown = 0;
        int hidden = 0;
        for (JSONObject recent : recents) {
            String key = recentKey(recent);
            // null means the device hasn't been checked yet. Only an explicit false moves it under
            // Unavailable.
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
        // When every device failed its check, the main list shows a hint to check again instead of
        // being empty.
        if (shown == 0 && hidden > 0) {
            recentBox.addView(ui.muted("None of them answers right now: tap ⟳ to check again.", 12.5f),
                    ui.margins(Ui.fillW(), 4, 0, 0, 8));
        }
        // The Recent header hides when nothing is stored. Unavailable shows only while at least
        // one device is in it.
        recentHead.setVisibility(recents.isEmpty() ? View.GONE : View.VISIBLE);
        goneHead.setVisibility(hidden > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Stops beacon listening, shows the waiting screen and starts the pairing request on io
     * through RemoteStringTask. The reply leads to the code box or back to the find screen.
     */
    private void pair(String name, String addr) {
        stopListening();
        waiting("Connecting…", "Look at the TV: it shows a 4-digit code");
        io.execute(new RemoteStringTask(this, addr, name, 1));
    }

    /**
     * Same flow for a computer's page. The server checks the code, and the answer reaches
     * onPairWebDone or onPairWebError.
     */
    private void pairWeb(String code, String name) {
        stopListening();
        waiting("Connecting…", "Checking the code with the computer");
        io.execute(new RemoteStringTask(this, code, name, 2));
    }

    /**
     * Makes a session current. It sets the fields, saves them to Prefs for the next launch and
     * adds the device to the recent list. Then it resets every channel filter and cache so the new
     * screen's channels load fresh, and opens the Remote tab.
     */
    private void paired(boolean webTv, String addr, String name, String tokenValue, String baseUrl) {
        web = webTv;
        tvAddr = addr;
        tvName = name;
        token = tokenValue;
        // A TV session still keeps the app's own server as base. That value is saved and stored
        // with the recent entry.
        base = webTv ? baseUrl : Prefs.server(this);
        Prefs.put(this, "remote.kind", webTv ? "web" : "tv");
        Prefs.put(this, "remote.addr", addr);
        Prefs.put(this, "remote.name", name);
        Prefs.put(this, "remote.token", tokenValue);
        Prefs.put(this, "remote.base", base);
        rememberDevice(webTv, addr, name, tokenValue, base);
        // Dropping groups makes channelsTab refetch groups and facets for the new screen instead
        // of showing the old ones.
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
        // Short JSON keys from the channel reply: k is the key, n the name, g the group and c the
        // country.
        String key = channel.optString("k");
        try {
            // nowState is updated before the command goes out, so the strip and the list highlight
            // change at once. The next poll replaces it with the screen's real state.
            nowState.put("key", key)
                    .put("name", channel.optString("n"))
                    .put("group", channel.optString("g"))
                    .put("country", channel.optString("c"));
        } catch (Exception ignore) {
        }
        paintNow();
        if (chAdapter != null) {
            chAdapter.notifyDataSetChanged();
        }
        if (web) {
            relay(new JSONObjectBuilder().put("type", "play").put("key", key).get());
        } else {
            lan("/remote/play", "key", key);
        }
    }
    /**
     * Android package names by app label. They are used only when an Android TV is connected over
     * Wi-Fi, and any label without an entry falls back to the Bluetooth search path.
     */
    private static final Map<String, String> RB_APP_PKGS = Map.of(
            "YouTube", "com.google.android.youtube.tv", "Netflix", "com.netflix.ninja",
            "Prime Video", "com.amazon.amazonvideo.livingroom", "Disney+", "com.disney.disneyplus",
            "Max", "com.wbd.stream", "Spotify", "com.spotify.tv.android", "Twitch", "tv.twitch.android.app",
            "Plex", "com.plexapp.android", "Kodi", "org.xbmc.kodi", "SyncWave", "tech.bellevo.syncwave");

    /**
     * Builds the Player tab as rows of three command tiles. Each action string is routed by
     * gridItemClick, so the prefixes key: and open: choose how it is sent.
     */
    private View playerTab() {
        ViewGroup col = ui.col();
        col.addView(Modal.section(ui, "Channel"));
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
        // Without a session there is nothing to poll. The request itself runs on io through
        // RemoteActionTask.
        if (token == null) return;
        io.execute(new RemoteActionTask(this, 25));
    }

    private View rbAppTile(BtRemote bt, Object[] s) {
        String lab = (String) s[0];
        // Labels longer than 8 characters get 15sp instead of 17sp. "Prime Video" (11 characters)
        // is drawn smaller than "Plex".
        TextView t = ui.text(lab, lab.length() > 8 ? 15 : 17, (Integer) s[1], true);
        t.setGravity(Gravity.CENTER);
        t.setMaxLines(2);
        if ("YouTube".equals(lab)) {
            // red play mark, rest in the tile's text colour
            SpannableString ss = new SpannableString("\u25B6 YouTube");
            // The span covers only the first character, the play mark, so it stands out from the
            // rest of the label in the tile's own text colour.
            ss.setSpan(new ForegroundColorSpan(0xFFFF0033), 0, 1, 0);
            t.setText(ss);
        }

        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{DjViews.mix((Integer) s[2], Color.WHITE, 0.08f), (Integer) s[2]});
        bg.setCornerRadius(ui.px(16));
        bg.setStroke(Math.max(1, ui.px(1)), 0xFF2E3440);
        t.setBackground(ui.ripple(bg, true));
        // The tile's click goes through ActionClickRouter with its label. That path checks
        // vibration and then calls rbOpenApp.
        t.setOnClickListener(new ActionClickRouter(this, bt, lab, 8));
        return t;
    }

    /** Raised dark box behind the remote's controls; an oval when {@code round}. */
    private GradientDrawable rbBox(float radius, boolean round) {
        GradientDrawable box = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF262B34, 0xFF14181F});
        // A round box becomes an oval, which rbRound uses for its circular keys. Otherwise the box
        // gets corners of the given radius in dp.
        if (round) {
            box.setShape(GradientDrawable.OVAL);
        } else {
            box.setCornerRadius(ui.px(radius));
        }
        box.setStroke(Math.max(1, ui.px(1)), 0xFF2E3440);
        return box;
    }

    /**
     * An icon of 0 means text only, and a null label means icon only. The label's top margin is
     * dropped when there is no icon above it.
     */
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
        b.setOnClickListener(new RemoteRunnableClickListener(this, r, 0));
        return b;
    }

    /** Up / down pair with the label between them, like a volume or channel rocker. */
    private View rbRocker(String label, int upIcon, int downIcon, boolean active,
                          Runnable up, Runnable down) {
        LinearLayout b = ui.col();
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = rbBox(26, false);
        // The active rocker gets a thicker cyan stroke, drawn over the thin default one.
        if (active) bg.setStroke(ui.px(2.5f), 0xFF2EC8F2);
        b.setBackground(bg);
        b.setElevation(ui.px(3));
        // The up and down icons each take weight 1 of the rocker's height around the label.
        b.addView(ui.icon(upIcon, label + " up", 0xFFE8ECF2, 60, new RunnableClickListener(1, up)),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        b.addView(ui.text(label, 17, 0xFFE8ECF2, false), Ui.wrap());
        b.addView(ui.icon(downIcon, label + " down", 0xFFE8ECF2, 60, new RunnableClickListener(2, down)),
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
        // The icon is 44% of the key: a 66dp key gets a 29.04dp icon, and a 46dp gear gets about
        // 20dp.
        int px = ui.px(size * 0.44f);
        b.addView(iv, new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
        b.setOnClickListener(new RemoteRunnableClickListener(this, r, 1));
        return b;
    }

    private void rbCast() {
        // Tries the system cast screen first, then the older wireless display screen. Only when
        // both are missing is there a toast.
        try { startActivity(new Intent("android.settings.CAST_SETTINGS")); return; }
        catch (Exception ignored) {}
        try { startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS")); return; }
        catch (Exception ignored) {}
        toast("This phone has no screen cast");
    }

    /**
     * Draws the TV card: a small TV picture, a name and a detail line chosen from the connection
     * state, and a down arrow. Tapping anywhere on it goes through RemoteButtonListener.
     */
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
        // A connected Android TV wins. While an Android TV connect or pairing runs, the card shows
        // Connecting… with its note. Otherwise the Bluetooth checks run in order, so the first
        // missing requirement is what the card shows.
        if (atv.connected() && atv.tv() != null) {
            name = atv.tv().name;
            detail = "Android TV \u00b7 Wi\u2011Fi";
        } else if (!atv.connecting() && atv.pairing() == null) {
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
                // With nothing running, an Android TV note beats a Bluetooth note, and a default
                // hint shows when both are empty.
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

        row.setOnClickListener(new RemoteButtonListener(this, bt, 1));
        return row;
    }

    private View rbTabHeader(BtRemote bt) {
        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);

        head.addView(ui.icon(R.drawable.ic_back, "Back", 0xFFE8ECF2, 44,
                new RemoteClickListener(this, 5)));

        String[] titles = {"Remote", "Touchpad", "Apps", "Keyboard"};
        // The titles are indexed by btTab, which is why btTab has to stay from 0 to 3.
        TextView title = ui.text(titles[btTab], 22, 0xFFE8ECF2, true);
        head.addView(ui.ellipsize(title, 1),
                ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1),
                        12, 0, 0, 0));

        boolean atv = AtvRemote.get(this).connected();
        boolean conn = atv || bt.connected();
        LinearLayout status = ui.row();
        status.setGravity(Gravity.CENTER_VERTICAL);
        status.setPadding(ui.px(12), ui.px(6), ui.px(14), ui.px(6));
        // Connected gets a green tint and stroke; not connected gets faint white.
        status.setBackground(ui.round(conn ? 0x2A3DDC84 : 0x22FFFFFF, 999,
                conn ? 0x553DDC84 : 0x33FFFFFF));
        ImageView si = new ImageView(this);
        si.setImageResource(atv
                ? R.drawable.ic_web : R.drawable.ic_bluetooth);
        si.setColorFilter(conn ? 0xFF3DDC84 : 0xFF8A94A6);
        status.addView(si, Ui.lp(ui.px(15), ui.px(15)));
        String lbl;
        if (atv) lbl = "Wi\u2011Fi Connected";
        else if (conn) lbl = "BT Connected";
        else lbl = "Not connected";
        status.addView(ui.text(lbl, 13,
                conn ? 0xFF3DDC84 : 0xFF8A94A6, false),
                ui.margins(Ui.wrap(), 4, 0, 0, 0));
        // Tapping the status pill goes through RemoteButtonListener with mode 0.
        status.setOnClickListener(new RemoteButtonListener(this, bt, 0));
        head.addView(status, ui.margins(Ui.wrap(), 0, 0, 8, 0));

        head.addView(rbRound(R.drawable.ic_gear, 46, 0xFFE8ECF2, false,new GearClick(this, bt, 0)),
                Ui.lp(ui.px(46), ui.px(46)));
        return head;
    }

    private View rbMainHeader(BtRemote bt) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);

        //hamburger icon
        row.addView(ui.icon(R.drawable.ic_lines, "Menu", 0xFFE8ECF2, 44,
                new RemoteButtonListener(this, bt, 3)));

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
        si.setImageResource(atv ? R.drawable.ic_web : R.drawable.ic_bluetooth);
        si.setColorFilter(conn ? 0xFF3DDC84 : 0xFF8A94A6);
        status.addView(si, Ui.lp(ui.px(15), ui.px(15)));
        // Unlike the tab header, the main header also has a Connecting… state while either link is
        // being set up.
        boolean sb = bt.connecting() || AtvRemote.get(this).connecting();
        String lbl = atv ? "Wi\u2011Fi Connected"
                   : conn ? "BT Connected"
                   : sb ? "Connecting\u2026" : "Not connected";
        status.addView(ui.text(lbl, 14, conn ? 0xFF3DDC84 : 0xFF8A94A6, false),
                ui.margins(Ui.wrap(), 4, 0, 0, 0));
        titles.addView(status);
        row.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // settings gear
        row.addView(rbRound(R.drawable.ic_gear, 46, 0xFFE8ECF2, false,new GearClick(this, bt, 22)),
                Ui.lp(ui.px(46), ui.px(46)));
        return row;
    }

    /**
     * The remote menu: the Bluetooth TV row, the Wi-Fi remote, Bluetooth settings and the guide.
     * Each row's listener gets the modal so it can close it first.
     */
    private void rbMenu(BtRemote bt) {
        Modal m = Modal.make(this, "Remote", null);
        m.body.addView(Modal.row(ui, R.drawable.ic_tv, "Your TV",
                bt.connected() ? btName(bt.host()) : "Connect or pair a TV",
                Modal.badgeArrow(ui, "BT", bt.connected()),
                new RemoteModalClick(this, m, bt, 1)), Ui.fillW());
        m.body.addView(Modal.row(ui, R.drawable.ic_web, "Wi\u2011Fi remote",
                "A TV or computer running SyncWave",
                Modal.badgeArrow(ui, "Wi\u2011Fi", false),
                new RemoteActivityClick(this, m, 0)), Ui.fillW());
        m.body.addView(Modal.row(ui, R.drawable.ic_bluetooth, "Bluetooth settings",
                "This phone's paired devices",
                Modal.badgeArrow(ui, "Open", false),
                new RemoteActivityClick(this, m, 1)), Ui.fillW());
        m.body.addView(Modal.row(ui, R.drawable.ic_help, "Guide",
                "Pairing, and which keys each TV takes",
                Modal.badgeArrow(ui, "Read", false),
                new RemoteActivityClick(this, m, 2)), Ui.fillW());
        m.button("Close", 1, null);
        m.show();
    }

    private View rbNav() {
        LinearLayout nav = ui.row();
        nav.setPadding(ui.px(6), ui.px(8), ui.px(6), ui.px(8));
        nav.setBackground(rbBox(24, false));
        Object[][] items={{R.drawable.ic_remote,"Remote"},{R.drawable.ic_touch,"Touchpad"},
            {R.drawable.ic_apps,"Apps"},{R.drawable.ic_keyboard,"Keyboard"}};
        for (int i=0;i<4;i++){
            // The selected tab is tinted cyan; the others are light grey.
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
            cell.setOnClickListener(new TabClick(this, idx, 0));
            nav.addView(cell,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        }
        return nav;}
    /**
     * Opens an app shortcut. With an Android TV connected over Wi-Fi and a known package, it sends
     * a store launch link.
     */
    private void rbOpenApp(final BtRemote bt, final String label) {
        AtvRemote w = AtvRemote.get(this);
        String pkg = RB_APP_PKGS.get(label);
        if (w.connected() && pkg != null) {
            // launch on the TV, not the phone
            toast("Opening " + label + " on the TV\u2026");
            w.openLink("market://launch?id=" + pkg);
            return;
        }
        // Otherwise, or for an app without a package, the Bluetooth path runs through rbSend, so
        // an unlinked TV only gets the connect message.
        rbSend(null, bt, new RemoteTask(this, label, bt));
    }

    /**
     * Each button sits centred in an equal-width cell, so the buttons are evenly spaced whatever
     * their count.
     */
    private LinearLayout rbRow(int size, View... btns) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        for (View b : btns) {
            LinearLayout cell = ui.col();
            cell.setGravity(Gravity.CENTER);
            cell.addView(b, Ui.lp(ui.px(size), ui.px(size)));
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }


    /**
     * A 1px-wide view with height 0 and weight 1. In the vertical pad it takes a share of the
     * spare height, spreading the rows apart.
     */
    private View rbGap() {
        View v = new View(this);
        v.setLayoutParams(new LinearLayout.LayoutParams(1, 0, 1));
        return v;
    }

    /** Vibrates if enabled, then runs the action only when a TV is linked;
     * otherwise tells the user to connect one. */
    private void rbSend(View fb, BtRemote bt, Runnable act) {
        // Vibration is on unless btremote.vibrate is "0", and a null view skips it.
        if (fb != null && !"0".equals(Prefs.get(this, "btremote.vibrate", "1")))
            fb.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        if (!bt.linked()) {
            toast("Connect a TV first \u2014 tap the TV card");
            return;
        }
        act.run();
    }

    private void rbChoose(BtRemote bt) {
        // Without HID support the chooser still opens for Wi-Fi TVs. A missing permission is asked
        // for, and a switched-off adapter gets the system enable request and stops there.
        if (!BtRemote.possible(this)) { chooseTv(bt); return; }
        if (!btAllowed()) { requestBt(); return; }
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
        // The current setting is captured here, and the row's listener stores the opposite value.
        final boolean vib = !"0".equals(Prefs.get(this, "btremote.vibrate", "1"));
        m.body.addView(Modal.row(ui, R.drawable.ic_pulse, "Vibrate on key press",
                vib ? "On" : "Off", Modal.badgeArrow(ui, vib ? "On" : "Off", vib),
                new ModalClickListener2(this, vib, m, bt)), Ui.fillW());
        m.body.addView(Modal.row(ui, R.drawable.ic_bluetooth, "Pair a new TV",
                "Make this phone visible to the TV",
                Modal.badgeArrow(ui, "Pair", false),
                new RemoteModalClick(this, m, bt, 0)), Ui.fillW());

        // Disconnect appears only while a Bluetooth link is up, and its label names the device.
        if (bt.connected())
            m.button("Disconnect " + btName(bt.host()), 2, new RemoteModalTask(m, bt));
        m.button("Close", 1, null);
        m.show();
    }
    /**
     * The single content view. Each screen (find, pad, waiting, Bluetooth) removes all its
     * children and adds its own.
     */
    private FrameLayout root;

    // Find mode
    private LinearLayout tvList;
    private TextView status;
    /**
     * Read by the listener loop and every scan worker on io threads, so it is an AtomicBoolean.
     * Clearing it winds all of them down.
     */
    private final AtomicBoolean listening = new AtomicBoolean();
    /**
     * The socket of the current beacon listener. stopListening closes it so a blocked receive
     * returns, and a listener that finds a different socket here stops.
     */
    private DatagramSocket sock;
    private boolean keyboardOn;
    /**
     * Set once per visit to the Bluetooth screen so the last Wi-Fi TV is reconnected only once.
     * resetBt clears it.
     */
    private boolean btWifiTried;

    // Poll the TV's state while on the pad.
    private final Runnable stateTick = new Runnable() {
        @Override
        public void run() {
            pollState();
            // Posts itself again every 3 seconds until removed. Callers remove it before posting,
            // so only one polling loop runs at a time.
            h.postDelayed(this, 3000L);
        }
    };

    /**
     * Redraws the Bluetooth screen only while it is showing. fillWifi does nothing when the
     * chooser is closed.
     */
    private final AtvRemote.Listener atvListener = () -> { if (btOn) showBt(); fillWifi(); };
    /**
     * Same pattern for Bluetooth events. fillNearby does nothing without an open full chooser.
     */
    private final BtRemote.Listener btListener = () -> { if (btOn) showBt(); fillNearby(BtRemote.get(this)); };

    private View rbVolume(BtRemote bt) {
        LinearLayout layout = ui.row();
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(ui.px(8f), ui.px(8f), ui.px(8f), ui.px(8f));
        layout.setBackground(rbBox(44f, false));
        // HID consumer usage 226 is mute.
        layout.addView(rbRound(R.drawable.ic_mute, 62, -1512206, false, new GearClick(this, bt, 23)),
                Ui.lp(ui.px(62f), ui.px(62f)));
        SeekBar bar = new SeekBar(this);
        // A slider from 0 to 30 with no link to the TV's real level. Its position is remembered in
        // btremote.vol, defaulting to 18.
        bar.setMax(30);
        int[] last = {Prefs.getInt(this, "btremote.vol", 18)};
        bar.setProgress(last[0]);
        bar.setProgressTintList(ColorStateList.valueOf(-13711118));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(-14012096));
        bar.setThumbTintList(ColorStateList.valueOf(-1));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Sends one key per unit of change. Dragging from 18 to 21 sends 233 three
                    // times, and from 21 to 20 sends 234 once. The slider position is stored even
                    // with no TV linked, in which case no keys go out.
                    int delta = progress - last[0];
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
                if (!bt.linked()) {
                    // The connect message is shown once, when the drag ends, not for every step of
                    // progress.
                    promptConnect();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
        });
        layout.addView(bar, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                8f, 0f, 8f, 0f));
        layout.addView(rbRound(R.drawable.ic_vol_up, 62, -1512206, false, new GearClick(this, bt, 24)),
                Ui.lp(ui.px(62f), ui.px(62f)));
        return layout;
    }

    private boolean scanAllowed() {
        // Android 12 and later need BLUETOOTH_SCAN to scan. Earlier versions need fine location
        // instead.
        String perm = Build.VERSION.SDK_INT >= 31
                ? android.Manifest.permission.BLUETOOTH_SCAN
                : android.Manifest.permission.ACCESS_FINE_LOCATION;
        return ActivityCompat.checkSelfPermission(this, perm)
                == PackageManager.PERMISSION_GRANTED;
    }

    // Keeps at most 12 entries.
    private void saveRecent(List<JSONObject> list) {
        JSONArray arr = new JSONArray();
        // rememberDevice puts the newest device first, so the oldest entries are the ones past 12
        // that get dropped.
        for (int i = 0; i < list.size() && i < 12; i++) arr.put(list.get(i));
        Prefs.put(this, "remote.recent", arr.toString());
    }

    private void requestBt() {
        // The request code 71 is matched in onRequestPermissionsResult, which redraws the
        // Bluetooth screen once the answer is in.
        ActivityCompat.requestPermissions(this, Build.VERSION.SDK_INT >= 31
                ? new String[]{android.Manifest.permission.BLUETOOTH_CONNECT,
                        android.Manifest.permission.BLUETOOTH_SCAN}
                : new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 71);
    }

    private List<JSONObject> recentDevices() {
        ArrayList<JSONObject> list = new ArrayList<>();
        try {
            // Entries that aren't objects are skipped, and unreadable JSON gives an empty list.
            // Each call parses fresh objects, so any edit has to be written back with saveRecent.
            JSONArray arr = new JSONArray(Prefs.get(this, "remote.recent", "[]"));
            for (int i = 0; i < arr.length(); i++) if (arr.optJSONObject(i) != null) list.add(arr.optJSONObject(i));
        } catch (Exception ignored) {}
        return list;
    }

    private static String recentKey(JSONObject r) {
        // A TV is keyed by address alone, as tv:host:port. A computer is keyed by server base and
        // name, as web:base|name.
        return "web".equals(r.optString("kind"))
                ? "web:" + r.optString("base") + "|" + r.optString("name")
                : "tv:" + r.optString("addr");
    }

    private View recentRow(JSONObject r, String key, Boolean state) {
        boolean w = "web".equals(r.optString("kind"));
        String name = r.optString("name", w ? "Computer" : "TV");
        boolean unpaired = r.optString("token").isEmpty();
        // The badge is Checking… before an answer, Offline after a failed check, Pair again when
        // online but without a token, and Online otherwise.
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
        // The ✕ removes the entry and its check state, then repaints both lists.
        right.addView(ui.icon(R.drawable.ic_x, "Remove " + name, ui.muted, 36f, v -> { removeDevice(key); paintRecent(); }),
                ui.margins(Ui.wrap(), 4f, 0f, 0f, 0f));
        View row = Modal.row(ui, w ? R.drawable.ic_web : R.drawable.ic_tv, name,
                (w ? "Computer \u00b7 through the server" : "TV \u00b7 " + r.optString("addr")), right,
                v -> openRecent(r, key));
        if (Boolean.FALSE.equals(state)) row.setAlpha(0.6f);
        return row;
    }

    private void relay(JSONObject cmd) {
        // Token and base are read now, not when the task runs, so a command queued before a
        // reconnect still goes to the session it was sent in. Nothing is sent without both.
        String t = token, b = base;
        if (t != null && b != null) io.execute(() -> sendRelay(b, t, cmd));
    }

    // Puts the device first in the recent list, replacing any older entry for it.
    private void rememberDevice(boolean w, String addr, String name, String token, String base) {
        // A computer's entry keeps no address, and a TV's keeps no base, so their keys follow
        // recentKey exactly. "at" records when the device was connected.
        JSONObject d = new JSONObjectBuilder().put("kind", w ? "web" : "tv").put("addr", w ? "" : addr)
                .put("name", name).put("token", token).put("base", w ? base : "")
                .put("at", System.currentTimeMillis()).get();
        String key = recentKey(d);
        List<JSONObject> keep = recentDevices();
        // Removes any older entry with the same key before adding this one first, so a device
        // appears only once.
        keep.removeIf(r -> recentKey(r).equals(key));
        keep.add(0, d);
        saveRecent(keep);
        // The device is marked as answering because it was just paired or reconnected.
        recentState.put(key, Boolean.TRUE);
    }

    private void removeDevice(String key) {
        List<JSONObject> keep = recentDevices();
        keep.removeIf(r -> recentKey(r).equals(key));
        saveRecent(keep);
        recentState.remove(key);
    }

    private void restartChannels(boolean force) {
        // Incrementing the generation makes any page still in flight be dropped when it lands.
        loadGen++;
        rows.clear();
        groupAt = offsetAt = 0;
        finished = channelsLoading = false;
        if (chAdapter != null) chAdapter.notifyDataSetChanged();
        // A forced restart, a first load or any search asks for one channel with facets, to
        // refresh groups, countries, languages and totals. A plain chip jump with groups already
        // loaded skips that and starts paging from the chosen group.
        if (force || groups == null || !chQuery.isEmpty()) {
            if (chInfo != null) chInfo.setText("Loading the channels\u2026");
            int gen = loadGen;
            // A limit of 1 is enough because only the groups, facets and total are used. The
            // channels then come from loadMore.
            fetchPage("", 0, 1, true, (page, err) -> onChannelPage(gen, page, err));
        } else {
            // An unknown or empty chGroup gives -1, which is clamped to the first group.
            highlighted = groupAt = Math.max(0, indexOfGroup(chGroup));
            paintChips();
            loadMore();
        }
    }

    private void scrollChipIntoView(int index) {
        if (chipScroll != null && index >= 0 && index < chipViews.size()) {
            View chip = chipViews.get(index);
            // Scrolls so the chip's left edge is 24dp from the strip's edge, leaving part of the
            // previous chip in view.
            chipScroll.smoothScrollTo(Math.max(0, chip.getLeft() - ui.px(24f)), 0);
        }
    }

    private void search() {
        // Starts a new search. It rechecks the recent devices, clears the found TVs and restarts
        // the listener. stopListening closes any old socket before the flag is set again, then the
        // UDP listener and the subnet scan run in parallel on io.
        checkRecent();
        found.clear();
        if (tvList != null) tvList.removeAllViews();
        if (status != null) status.setText("Looking for TVs\u2026");
        stopListening();
        listening.set(true);
        io.execute(this::listenForTvs);
        io.execute(this::scanForTvs);
    }

    private void sendTyped() {
        // The keyboard box exists only on the Remote tab, and empty text sends nothing.
        if (keyboardIn == null) return;
        String text = keyboardIn.getText().toString();
        if (text.isEmpty()) return;
        if (web) {
            relay(new JSONObjectBuilder().put("type", "text").put("text", text).get());
        } else {
            lan("/remote/text", "text", text);
        }
        // Cleared after sending, ready for the next text.
        keyboardIn.setText("");
    }

    private void setKeyboard(boolean on) {
        keyboardOn = on;
        if (keyboardBox != null) keyboardBox.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on && keyboardIn != null) {
            keyboardIn.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the soft keyboard without forcing it, after focus has moved
            // to the box.
            if (imm != null) imm.showSoftInput(keyboardIn, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    // btTab: 0 remote pad (with header card), 1 touchpad, 2 apps, 3 keyboard.
    private void showBt() {
        btOn = true;
        // Polling stops, because the Bluetooth screen doesn't show now-playing.
        h.removeCallbacks(stateTick);
        root.removeAllViews();
        BtRemote bt = BtRemote.get(this);
        bt.listen(btListener);
        AtvRemote atv = AtvRemote.get(this);
        atv.listen(atvListener);
        // Remembering Bluetooth mode makes onCreate reopen this screen on the next launch.
        Prefs.put(this, "remote.bt", "1");
        // Reconnect the last Wi-Fi TV once per open.
        if (!btWifiTried && !atv.connected() && !atv.connecting()) {
            btWifiTried = true;
            AtvRemote.Tv tv = atv.last();
            if (tv != null) atv.connect(tv);
        }
        // The Bluetooth remote starts only with a usable adapter. The automatic connect is posted
        // so it runs after this redraw, and it is tried only once until resetBt or onResume clears
        // the flag.
        if (btUsable(bt)) {
            bt.start();
            if (!btAutoTried && !bt.connected()) {
                btAutoTried = true;
                h.post(bt::autoConnect);
                bt.keepConnected();
            }
        }
        LinearLayout col = ui.col();
        col.setBackgroundColor(-16184302);
        col.setPadding(ui.px(16f), ui.px(6f), ui.px(16f), ui.px(6f));
        // Tab 0 gets the main header and the TV card. The other tabs get the compact header with
        // their title.
        col.addView(btTab == 0 ? rbMainHeader(bt) : rbTabHeader(bt),
                ui.margins(Ui.fillW(), 0f, 0f, 0f, 10f));
        if (btTab == 0) {
            col.addView(rbTvCard(bt), ui.margins(Ui.fillW(), 0f, 0f, 0f, 6f));
        }
        View body = btTab == 1 ? btTouchpad(bt)
                : btTab == 2 ? btApps(bt) : btTab == 3 ? btKeyboard(bt) : btRemotePad(bt);
        col.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        col.addView(rbNav(), ui.margins(Ui.fillW(), 0f, 8f, 0f, 2f));
        Immersive.padFooter(col);
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Opens the find screen. nowName is cleared so paintNow and onResume know the pad is gone, and
     * paintRecent and search then fill the new sections.
     */
    private void showFind() {
        h.removeCallbacks(stateTick);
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
        // The refresh icon starts a new check pass for every recent device without touching the
        // Wi-Fi search.
        recentLabel.addView(ui.icon(R.drawable.ic_refresh,
                "Check the recent devices again", ui.text, 40f, v -> checkRecent()));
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
        // The Bluetooth row shows Connected while a TV is linked over Bluetooth.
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
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        paintRecent();
        search();
    }

    /**
     * Opens the pad for the current session. It stops discovery, marks the find screen as gone,
     * and builds the header, now-playing strip, tab switcher and the tab body, then starts
     * polling.
     */
    private void showPad() {
        stopListening();
        // Clearing recentBox makes recent checks that are still in flight do nothing when they
        // land.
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
                v -> key(v, "playpause"));
        now.addView(nowPlay);
        col.addView(now, ui.margins(Ui.fillW(), 0, 8, 0, 8));

        // Segmented tabs; the selected one follows `tab`.
        String[] keys = {"pad", "channels", "player"}, labels = {"Remote", "Channels", "Player"};
        int sel = 0;
        // An unknown tab value leaves the selection on Remote, and the switch below then builds
        // the Remote tab too.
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
            // A tab tap rebuilds the whole pad. Channels already loaded stay in rows, so switching
            // back shows them again without a request.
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

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        paintNow();
        // Removed first, so repeated showPad calls never start a second polling loop.
        h.removeCallbacks(stateTick);
        h.post(stateTick);
    }

    // The highlighted group, or the first one while a search is active.
    private int shownGroup() {
        // While searching, max(0, -1) gives 0, so the single Search results chip is the one
        // marked.
        return Math.max(0, chQuery.isEmpty() ? highlighted : -1);
    }

    private void stopListening() {
        // Clearing the flag stops scan workers before their next probe. Closing the socket makes a
        // blocked receive throw, so listenForTvs leaves its loop.
        listening.set(false);
        DatagramSocket s = sock;
        if (s != null) s.close();
        sock = null;
    }

    /**
     * Child 0 is the initial letter and child 1 the image. The image is added last so it draws
     * over the letter. ChannelAdapter relies on this order.
     */
    private FrameLayout thumbBox(int s) {
        FrameLayout box = new FrameLayout(this);
        box.setBackground(ui.round(ui.surface2, 12, ui.line));
        // The letter's size is the box size divided by 2.6: a 56dp box gives about 21.5 and a 44dp
        // box about 16.9.
        TextView ini = ui.text("", s / 2.6f, ui.muted, true);
        ini.setGravity(Gravity.CENTER);
        box.addView(ini, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int px = ui.px(4);
        img.setPadding(px, px, px, px);
        box.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        box.setClipToOutline(true);
        return box;
    }

    private void toast(String m) {
        App.toast(this, m);
    }

    private LinearLayout topBar(String title, String sub) {
        LinearLayout bar = ui.row();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        // Back on the top bar leaves the activity from any screen.
        bar.addView(ui.icon(R.drawable.ic_back, "Back", ui.text, 42, v -> finish()));
        ViewGroup col = ui.col();
        col.addView(ui.ellipsize(ui.text(title, 18, ui.text, true), 1));
        col.addView(ui.ellipsize(ui.muted(sub, 12), 1));
        bar.addView(col, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 6, 0, 0, 0));
        return bar;
    }

    /**
     * Replaces the screen with a centred title and message while a pairing request is on io. The
     * result path then draws the next screen.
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
     * Builds one row of command tiles from {icon, label, action} entries. Each tile's action
     * string goes to RemoteClickRouter.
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
            row.addView(tile, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 4, 4, 4, 4));
        }
        return row;
    }

    /**
     * Binds rows to three view types: header, list row and grid card. onBindViewHolder reads
     * children by position, so the child order built in onCreateViewHolder must match it.
     */
    public final class ChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int H = 0, LIST = 1, CARD = 2;
        private final boolean grid;

        static void onItemClick(ChannelAdapter adapter, JSONObject c, View v) {
            v.performHapticFeedback(3);
            runPlayOn(adapter.owner(), c);
        }

        RemoteActivity owner() { return RemoteActivity.this; }

        public ChannelAdapter(boolean grid) {
            this.grid = grid;
        }

        @Override
        public int getItemViewType(int p) {
            // Headers use type H in both modes. Channels use CARD in grid mode and LIST otherwise.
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
                row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // The On now badge is created for every list row. onBindViewHolder shows it only
                // for the channel that is playing.
                TextView badge = getUi(RemoteActivity.this).badge("On now", getUi(RemoteActivity.this).good, Ui.alpha(getUi(RemoteActivity.this).good, .14f));
                badge.setAllCaps(false);
                row.addView(badge);
                v = row;
            }
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Cards get 3dp margins on all sides so the grid cells stand apart. Headers and list
            // rows fill the width.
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
            // The now-playing channel is found by comparing keys with nowState, which is why
            // onState and playOn notify the adapter.
            boolean nowp = key.equals(getNowState(RemoteActivity.this).optString("key"));
            // The card's subtitle is the country, falling back to the group when there is no
            // country.
            String meta = c.optString("c").isEmpty() ? c.optString("g") : c.optString("c");
            ViewGroup root = (ViewGroup) h.itemView;
            if (grid) {
                FrameLayout box = (FrameLayout) root.getChildAt(0);
                ((TextView) box.getChildAt(0)).setText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT));
                ImageView img = (ImageView) box.getChildAt(1);
                Thumbs.load(img, c.optString("l", ""));
                TextView nm = (TextView) root.getChildAt(1);
                nm.setText((c.optInt("f") == 1 ? "\u2665 " : "") + name);
                nm.setTextColor(nowp ? getUi(RemoteActivity.this).accent : getUi(RemoteActivity.this).text);
                TextView gl = (TextView) root.getChildAt(2);
                gl.setText(nowp ? "\u25B6 On now" : meta);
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
                root.getChildAt(2).setVisibility(nowp ? View.VISIBLE : View.GONE);
                root.setBackground(getUi(RemoteActivity.this).ripple(nowp ? getUi(RemoteActivity.this).round(getUi(RemoteActivity.this).accentSoft, 12, 0) : getUi(RemoteActivity.this).round(0, 12, 0), true));
            }
            // Tapping a channel plays it on the paired screen through playOn.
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
        // Sets up the activity in order: fixed orientation, immersive mode, the shared Ui and the
        // root view, then the back handler. After that it restores the session and chooses the
        // first screen.
        super.onCreate(b);
        App.orient(this, ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        Immersive.apply(this);
        ui = new Ui(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(ui.bg);
        setContentView(root);
        Immersive.pad(root);
        // Back steps out one level at a time. The Bluetooth screen goes to the find screen and
        // forgets Bluetooth mode. An open keyboard closes. Another pad tab returns to Remote. The
        // pad disconnects and goes to the find screen. The find screen finishes the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isBtOn(RemoteActivity.this)) {
                    stopBt(RemoteActivity.this);
                    resetBt(RemoteActivity.this);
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

        // The session is restored from Prefs, and base falls back to the app's server when none
        // was saved.
        tech.bellevo.syncwave.RemoteActivity.this.web = "web".equals(Prefs.get(this, "remote.kind", "tv"));
        tech.bellevo.syncwave.RemoteActivity.this.tvAddr = Prefs.get(this, "remote.addr", "");
        tech.bellevo.syncwave.RemoteActivity.this.tvName = Prefs.get(this, "remote.name", "");
        tech.bellevo.syncwave.RemoteActivity.this.token = Prefs.get(this, "remote.token", "");
        tech.bellevo.syncwave.RemoteActivity.this.base = Prefs.get(this, "remote.base", Prefs.server(this));

        // When the recent list is empty but a session was saved, that session is added to the list
        // so it shows up there.
        if (recentDevices().isEmpty() && !token.isEmpty() && (web || !tvAddr.isEmpty()))
            rememberDevice(web, tvAddr, tvName, token, base);
        // A link that carries a code or an address takes over and starts pairing, skipping the
        // normal first screen.
        if (handleDeepLink(getIntent())) return;

        if ("1".equals(Prefs.get(this, "remote.bt", "0"))) {
            // An empty token becomes null, the value the rest of the class treats as no session.
            if (token.isEmpty()) token = null;
            showBt();
        } else if (!token.isEmpty() && (web || !tvAddr.isEmpty())) {
            showPad();
        } else {
            token = null;
            tech.bellevo.syncwave.RemoteActivity.this.showFind();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A stuck Bluetooth link is stopped and the screen rebuilt, with the automatic connect
        // allowed again.
        if (btOn && BtRemote.get(this).stuck()) {
            BtRemote.get(this).stop();
            btAutoTried = false;
            showBt();
        }
        // Polling restarts only while the pad is shown (nowName non-null) with a session.
        if (token != null && nowName != null) {
            h.removeCallbacks(stateTick);
            h.post(stateTick);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Polling stops while the screen is hidden, and onResume restarts it.
        h.removeCallbacks(stateTick);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the stored one, so getIntent returns it later.
        setIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] g) {
        super.onRequestPermissionsResult(code, p, g);
        // Redraws the Bluetooth screen once the nearby-devices answer is in, so the card and
        // chooser show the new state.
        if (code == 71 && btOn) showBt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters both listeners and stops discovery. The handler's posted work is cleared and
        // the io pool is shut down with shutdownNow, which interrupts running tasks.
        BtRemote.get(this).unlisten(btListener);
        AtvRemote.get(this).unlisten(atvListener);
        AtvRemote.get(this).stopDiscovery();
        stopListening();
        h.removeCallbacksAndMessages(null);
        io.shutdownNow();
    }

    // ------------------------------------------------------------------------------ pairing, LAN and relay

    /** Shows the help text held in a string resource. */
    private void help(int res) { help("Guide", getString(res)); }

    /** One D-pad arrow of the SyncWave pad; a tap sends its key. */
    private View arrow(int icon, String label, String key) {
        // One arrow of the SyncWave D-pad. RemoteClickRouter carries its key name to onArrowClick.
        return ui.icon(icon, label, ui.text, 78, new RemoteClickRouter(this, key, 0));
    }

    /** Asks for the 4-digit code the TV shows; the fourth digit sends it. */
    private void askCode(String addr, String name, String error) {
        // On a retry, the previous failure's message replaces the default subtitle.
        Modal m = Modal.make(this, "Type the TV's code", error != null ? error : "The TV shows a 4-digit code");
        EditText code = codeInput();
        m.body.addView(code, Ui.fillW());
        // One shared flag, so the fourth digit, the action key and the Connect button can together
        // pair only once.
        boolean[] fired = {false};
        Runnable submit = new DeferredCall(this, fired, code, m, addr, name, 2);
        autoSubmit(code, submit);
        // Cancel returns to the find screen.
        m.button("Cancel", 2, new RemoteRunnable2(this, m, 1));
        m.button("Connect", 0, submit);
        m.show();
        code.requestFocus();
    }

    /** Asks for the code a computer's TV page shows. */
    private void askWebCode(String error) {
        // Like askCode, but the code is checked by the app's server rather than a TV.
        Modal m = Modal.make(this, "A computer's TV page", error != null ? error : "Type the code its TV page shows");
        EditText code = codeInput();
        m.body.addView(code, Ui.fillW());
        boolean[] fired = {false};
        Runnable submit = new GenericDispatchRunnable(this, fired, code, m, 13);
        autoSubmit(code, submit);
        m.button("Cancel", 2, new RemoteRunnable2(this, m, 0));
        m.button("Connect", 0, submit);
        m.show();
        code.requestFocus();
    }

    // The code goes as soon as 4 digits are typed, or with the keyboard's action key.
    private void autoSubmit(EditText code, Runnable submit) {
        code.setOnEditorActionListener(new EditorActionDispatcher(submit, 8));
        code.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Posting instead of calling lets the text change finish before the modal closes. The
            // submit's fired flag keeps the action key and the fourth digit from both pairing.
            public void afterTextChanged(Editable s) { if (s.length() == 4) h.post(submit); }
        });
    }

    // Nearby-devices permission (Android 12+) for connecting Bluetooth devices.
    private boolean btAllowed() {
        // Before Android 12 there is no nearby-devices permission, so it counts as granted.
        return Build.VERSION.SDK_INT < 31
                || checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /** Sends one command to the paired SyncWave TV in the background. */
    private void lan(String path, String field, String value) {
        String addr = tvAddr, t = token;
        // Nothing is sent without a session or a TV address. The values are read now, so a queued
        // command keeps its session.
        if (addr == null || t == null || addr.isEmpty()) return;
        io.execute(new DeferredCall(this, path, field, value, addr, t, 4));
    }

    private void lanSend(String path, String field, String value, String addr, String t) {
        try {
            JSONObject r = http(addr, "POST", path, new JSONObject().put("token", t).put(field, value), 4000);
            // A reply with opening true means the TV is switching to Live TV first, so the user
            // hears about the delay.
            if (r.optBoolean("opening")) h.post(() -> toast("Opening Live TV on the TV\u2026"));
        } catch (Exception e) {
            // Any failure goes back to the main thread, where onSendFailed decides between a lost
            // pairing and an offline badge.
            h.post(new RemoteStringTask2(this, String.valueOf(e.getMessage()), 3));
        }
    }

    // A failed send: a TV that forgot this phone drops the token, anything else shows offline.
    private void onSendFailed(String msg) {
        // Only a message containing Not paired ends the session. Timeouts and other errors just
        // show Offline.
        if (msg != null && msg.contains("Not paired")) forgotten();
        else paintOnline(false);
    }

    /** Sends a command to a computer's TV page through the server's relay. */
    private void sendRelay(String b, String t, JSONObject cmd) {
        try {
            new Api(b, Prefs.deviceId(this), Prefs.name(this)).post("/rc/send", new JSONObject().put("token", t).put("cmd", cmd));
        } catch (Exception e) {
            // Relay failures take the same route as LAN failures, so a computer that forgot this
            // phone also ends the session.
            h.post(new RemoteStringTask2(this, String.valueOf(e.getMessage()), 0));
        }
    }

    // Runs on io: asks the TV to show its code.
    private void pairAsk(String addr, String name) {
        try {
            // An empty code asks the TV to start pairing and show its code. The TV's name in the
            // reply, when present, replaces the name we had.
            JSONObject r = http(addr, "POST", "/remote/pair", new JSONObject().put("code", ""), 4000);
            h.post(new RemoteStringTask(this, addr, r.optString("name", name), 0));
        } catch (Exception e) {
            h.post(new ErrorRunnable(this, e, 0));
        }
    }

    // Runs on io: trades the computer page's code for a token.
    private void pairWebAsk(String b, String code) {
        try {
            // The server checks the code. Its reply, or the failure, is handed back on the main
            // thread.
            JSONObject r = new Api(b, Prefs.deviceId(this), Prefs.name(this)).post("/rc/pair", new JSONObject().put("code", code));
            h.post(new RemoteRequest(this, r, b, code));
        } catch (Exception e) {
            h.post(new ErrorRunnable(this, e, 1));
        }
    }

    private void onPairResult(String addr, String name) { askCode(addr, name, null); }

    private void onPairWebError(Exception e) { askWebCode(e.getMessage()); }

    /**
     * An empty token or a missing reply means the code failed. The code box then reopens with the
     * server's error, or a default message.
     */
    private void onPairWebDone(String b, JSONObject reply) {
        String t = reply == null ? "" : reply.optString("token", "");
        if (t.isEmpty()) askWebCode(reply == null ? null : reply.optString("error", "That code didn't work"));
        else paired(true, "", reply.optString("name", "Computer"), t, b);
    }

    // Runs on io: the TV's (or computer's) now-playing state, every 3 s while the pad shows.
    private void pollStateNow() {
        // The session is read before the request, so a disconnect during the poll doesn't mix old
        // and new values.
        String t = token, addr = tvAddr, b = base;
        if (t == null) return;
        try {
            JSONObject body = new JSONObject().put("token", t);
            JSONObject r = web ? new Api(b, Prefs.deviceId(this), Prefs.name(this)).post("/rc/state", body)
                    : http(addr, "POST", "/remote/state", body, 2500);
            // A computer's page counts as online unless the server says otherwise. A TV is online
            // because it answered.
            h.post(new MultiTask(5, this, r.optJSONObject("state"), !web || r.optBoolean("online", true)));
        } catch (Exception e) {
            h.post(new RemoteStringTask2(this, String.valueOf(e.getMessage()), 2));
        }
    }

    private void onState(JSONObject state, boolean online) {
        // A reply without a state keeps the last known one, but the online badge still updates.
        if (state != null) nowState = state;
        paintNow();
        paintOnline(online);
        if (chAdapter != null) chAdapter.notifyDataSetChanged();
    }

    // Runs on io: one page of channels from the TV or the computer's relay.
    private void fetchPageNow(String group, String c0, String l0, String q0, int offset, int limit, boolean facets, Page then) {
        JSONObject json = null; String err = null;
        try {
            // Short body keys: g is the group id, q the query, c the country and lg the language.
            // facets asks for the group and filter lists too.
            JSONObject body = new JSONObject().put("token", token).put("g", group).put("q", q0).put("c", c0)
                    .put("lg", l0).put("offset", offset).put("limit", limit).put("facets", facets);
            // Channel requests get an 8 second read timeout on the LAN, longer than other calls,
            // since a page can be large.
            json = web ? new Api(base, Prefs.deviceId(this), Prefs.name(this)).post("/rc/channels", body)
                    : http(tvAddr, "POST", "/remote/channels", body, 8000);
        } catch (Exception e) {
            err = e.getMessage() == null ? "Couldn't load the channels" : e.getMessage();
        }
        // The reply or the error reaches the Page callback on the main thread.
        h.post(new GenericDispatchRunnable(this, err, then, json));
    }

    private void onPageFetched(String err, Page page, JSONObject json) { page.got(json, err); }

    /** The first reply of a (re)load: groups and filters, then the first page. */
    private void onChannelPage(int gen, JSONObject page, String err) {
        // A reply from before the latest restart is ignored.
        if (gen != loadGen) return;
        if (err != null || page == null) {
            finished = true;
            if (chInfo != null) chInfo.setText(err != null ? err : "Couldn't load the channels");
            // Losing the pairing on the first request ends the session at once.
            if (err != null && err.contains("Not paired")) forgotten();
            return;
        }
        groups = page.optJSONArray("groups");
        facetCountries = page.optJSONArray("countries");
        facetLanguages = page.optJSONArray("languages");
        totalHits = page.optInt("total");
        paintChips();
        paintDropdowns();
        paintInfo();
        // Paging starts from the chip last picked, or the first group when it no longer exists.
        highlighted = groupAt = Math.max(0, indexOfGroup(chGroup));
        loadMore();
    }

    /** A page of one category (or of the search) arrived. */
    private void onPageLoaded(int gen, boolean searching, JSONObject group, JSONObject reply, String error) {
        // A stale reply is dropped without clearing channelsLoading. restartChannels already reset
        // that flag for the new load.
        if (gen != loadGen) return;
        channelsLoading = false;
        if (error != null || reply == null) {
            finished = true;
            if (chInfo != null) chInfo.setText(error != null ? error : "Couldn't load the channels");
            return;
        }
        JSONArray list = reply.optJSONArray("channels");
        int n = list == null ? 0 : list.length();
        // A header row goes in only on the first page of a non-empty category. An empty category
        // adds nothing, so no header stands alone.
        if (!searching && offsetAt == 0 && group != null && n > 0)
            rows.add(new Row(group.optString("name") + "  \u00b7  " + group.optInt("count"), null));
        for (int i = 0; i < n; i++) rows.add(new Row(null, list.optJSONObject(i)));
        // Worked example with PAGE = 40 and total 95: pages of 40, 40 and 15 come back. The third
        // has 15 < 40, so the next category starts. With total 80, the second page already reaches
        // offset 80 >= 80, so no empty third page is asked for.
        offsetAt += n;
        // A search's total is refreshed from each page. A missing total keeps the old value.
        if (searching) totalHits = reply.optInt("total", totalHits);
        if (n < PAGE || offsetAt >= reply.optInt("total", offsetAt)) {
            if (searching) finished = true;
            else { groupAt++; offsetAt = 0; }
        }
        if (chAdapter != null) chAdapter.notifyDataSetChanged();
        paintInfo();
        // A short category leaves the list too short to scroll, so the next one loads at once.
        if (!finished && rows.size() < 24) loadMore();
    }

    /**
     * An empty error is treated as none, so the default subtitle shows.
     */
    private void playbackWeb(String error) { askWebCode(error == null || error.isEmpty() ? null : error); }

    private void promptConnect() { toast("Connect a TV first \u2014 tap the TV card"); }

    /** The TV's address typed by hand, starting from prefill. */
    private void showAddTv(String prefill) {
        // Always opens the manual address box.
        manual();
    }

    private void onManual(EditText in, Modal m) {
        // A scheme prefix and everything from the first slash are cut, and a bare host gets the
        // server's port. An empty box only gets a toast and the modal stays open.
        String addr = in.getText().toString().trim().replaceAll("^https?://", "").replaceAll("/.*$", "");
        if (addr.isEmpty()) { toast("Type the TV's address"); return; }
        if (!addr.contains(":")) addr += ":" + RemoteServer.PORT;
        m.dismiss();
        pair("TV", addr);
    }

    // ------------------------------------------------------------------------------ finding TVs

    /** Listens for the UDP beacon SyncWave TVs send every 2 s while the find screen is open. */
    private void listenForTvs() {
        DatagramSocket s = null;
        try {
            // Created unbound so that address reuse can be turned on before binding. A new
            // listener can then bind the beacon port while an old socket is still closing.
            s = new DatagramSocket(null);
            s.setReuseAddress(true);
            s.bind(new java.net.InetSocketAddress(RemoteServer.BEACON_PORT));
            // A 1 second timeout lets the loop recheck the flag and the socket roughly once a
            // second even when no beacons arrive.
            s.setSoTimeout(1000);
            sock = s;
            byte[] buf = new byte[2048];
            // Stops when listening is cleared, or when a newer search has put its own socket in
            // sock.
            while (listening.get() && sock == s) {
                java.net.DatagramPacket p = new java.net.DatagramPacket(buf, buf.length);
                try { s.receive(p); } catch (java.net.SocketTimeoutException e) { continue; }
                try {
                    JSONObject j = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                    // Anything that isn't a SyncWaveTV JSON beacon is skipped. A malformed packet
                    // throws into the inner catch and the loop goes on.
                    if (!"SyncWaveTV".equals(j.optString("service"))) continue;
                    // The address is the packet's source IP plus the port the beacon announces, or
                    // the default port.
                    String addr = p.getAddress().getHostAddress() + ":" + j.optInt("port", RemoteServer.PORT);
                    h.post(new RemoteActivityRunnable(0, addr, j, this));
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {
        } finally {
            if (s != null) s.close();
        }
    }

    /** Asks every address of the local /24 networks for /remote/info, for TVs whose beacon doesn't arrive. */
    private void scanForTvs() {
        // 32 threads probe each subnet. The pool is separate from io, so the scan doesn't fill the
        // shared pool.
        java.util.concurrent.ExecutorService pool = Executors.newFixedThreadPool(32);
        for (String ip : LanScan.allIpv4()) {
            // Assumes a /24: the prefix is everything up to the last dot. An own address a.b.c.7
            // gives a.b.c., and the scan probes a.b.c.1 to a.b.c.254 except a.b.c.7.
            String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
            for (int i = 1; i < 255; i++) {
                String host = prefix + i + ":" + RemoteServer.PORT;
                if ((prefix + i).equals(ip)) continue;
                pool.execute(() -> {
                    // Each probe checks the flag first, so stopping a search skips probes that
                    // haven't started yet.
                    if (!listening.get()) return;
                    try {
                        // 400ms for the connection and for the reply, so a silent host costs at
                        // most about 0.8s. 253 hosts over 32 threads take about 8 rounds, roughly
                        // 6.4s per subnet.
                        JSONObject j = http(host, "GET", "/remote/info", null, 400);
                        if ("SyncWaveTV".equals(j.optString("service")))
                            h.post(new RemoteActivityRunnable(1, j.optString("addr", host).isEmpty() ? host : j.optString("addr", host), j, this));
                    } catch (Exception ignored) {}
                });
            }
        }
        pool.shutdown();
        // Waits up to 30 seconds for all probes before reporting.
        try { pool.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        // The summary is written only if the search is still running, so an old scan can't
        // overwrite a newer status.
        h.post(() -> { if (status != null && listening.get())
            status.setText(found.isEmpty() ? "No TVs found. Is SyncWave open on the TV, on the same Wi\u2011Fi?" : "Found " + found.size()); });
    }

    /** Lists a TV that answered, once. */
    private void addFound(JSONObject info, String addr) {
        // TVs are de-duplicated by their id, or by address when they send none, so a TV found by
        // both the beacon and the scan is listed once.
        String key = info.optString("id", addr);
        if (found.containsKey(key) || tvList == null) return;
        String name = info.optString("name", "TV");
        found.put(key, new String[]{name, addr});
        tvList.addView(Modal.row(ui, R.drawable.ic_tv, name, addr, Modal.badgeArrow(ui, "Connect", false),
                new ClickDispatcher2(this, name, addr, 1)), Ui.fillW());
        // Counts what has been found so far. The scan's final summary may replace it later.
        if (status != null) status.setText(found.size() == 1 ? "Found 1 TV" : "Found " + found.size() + " TVs");
    }

    // ------------------------------------------------------------------------------ Bluetooth and Android TV

    private void onPadTabTap() { setKeyboard(!keyboardOn); }

    /**
     * Sends whatever is typed in the pad's keyboard box.
     */
    private void onPadTabClick(View v) { sendTyped(); }

    private void onMainHeaderClick(BtRemote r, View v) { rbMenu(r); }

    private void onAppTileClick(BtRemote r, String label, View v) {
        // The vibration check is repeated here because rbOpenApp's paths don't vibrate.
        if (!"0".equals(Prefs.get(this, "btremote.vibrate", "1"))) v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        rbOpenApp(r, label);
    }

    /** An app shortcut over Bluetooth: the TV's search, the app's name, then Enter. */
    private void rbOpenAppSend(String label, BtRemote r) {
        // Opens the TV's search first. 1500ms later RemoteTask carries on with the app name,
        // giving the search box time to appear.
        r.consumer(545);
        h.postDelayed(new RemoteTask(this, r, label), 1500);
    }

    private void onWifiTvClick(boolean linked, boolean paired, AtvRemote atv, AtvRemote.Tv tv, View v) {
        // A linked TV just closes the chooser. A paired one connects, and an unpaired one starts
        // pairing, with CallbackRouter taking the code prompt.
        if (linked) { if (tvChooser != null) tvChooser.dismiss(); }
        else if (paired) atv.connect(tv);
        else atv.pair(tv, new CallbackRouter(this, 0));
    }

    /** Asks for the 6-character code the Android TV shows. */
    private void askTvCode(AtvRemote.Tv tv) {
        AtvRemote atv = AtvRemote.get(this);
        // Six characters in capitals, matching the code the Android TV shows, with suggestions
        // off.
        EditText in = ui.input("A1B2C3", "");
        in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        in.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6), new InputFilter.AllCaps()});
        new AlertDialog.Builder(this).setTitle("Type the code shown on " + tv.name).setView(in)
                .setPositiveButton("Pair", new DialogConfirmListener(this, atv, in, tv))
                .setNegativeButton("Cancel", new DialogDispatcher(atv, 1)).show();
    }

    /** The Android TV's address typed by hand. */
    private void askTvAddress(AtvRemote atv) {
        EditText in = ui.input("192.168.1.30", "");
        in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(this).setTitle("The TV's IP address").setView(in)
                .setPositiveButton("Connect", new DialogClickListener(this, in, atv, 3))
                .setNegativeButton("Cancel", null).show();
    }

    private void onTvAddress(EditText in, AtvRemote atv) {
        String ip = in.getText().toString().trim();
        if (ip.isEmpty()) return;
        // A typed address stands in as both the TV's name and host. The saved pairing for that
        // host decides between connecting and pairing.
        AtvRemote.Tv tv = new AtvRemote.Tv(ip, ip);
        if (AtvRemote.paired(this, ip)) atv.connect(tv);
        else atv.pair(tv, new CallbackRouter(this, 0));
    }

    // rbMenu "Wi-Fi remote": leave the Bluetooth screen for the SyncWave TV remote.
    private void onWifiRemote(Modal m) {
        // Leaves the Bluetooth screen for the SyncWave remote. With a token it goes to the pad,
        // otherwise to the find screen, and Bluetooth mode is forgotten for the next launch.
        m.dismiss();
        btOn = false;
        resetBt(this);
        Prefs.put(this, "remote.bt", "0");
        if (token != null && !token.isEmpty()) showPad();
        else showFind();
    }

    private void onFacetPicked(ArrayList choices, boolean country, String id) {
        String label = "";
        // Looks up the picked choice's label. An empty id means All, so the stored name is
        // cleared.
        for (Object o : choices) if (o instanceof Modal.Choice c && id.equals(c.id)) label = c.label;
        if (country) { chCountry = id; chCountryName = id.isEmpty() ? "" : label; }
        else { chLanguage = id; chLanguageName = id.isEmpty() ? "" : label; }
        paintDropdowns();
        // A new filter forces a full reload of groups and facets for that filter.
        restartChannels(true);
    }

    private static void vibrate(Context c, View v) {
        // Same vibration rule as rbSend: on unless btremote.vibrate is "0".
        if (v != null && !"0".equals(Prefs.get(c, "btremote.vibrate", "1"))) v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    // ------------------------------------------------------------------------------ relays the dispatchers call

    static Ui uiOf(RemoteActivity a) { return a.ui; }
    /**
     * Read and set by the app grid's fling listener in btRemotePad.
     */
    static int appPage(RemoteActivity a) { return a.btAppPage; }
    static void setAppPage(RemoteActivity a, int page) { a.btAppPage = page; }
    /**
     * Rebuilds the whole Bluetooth screen, which re-reads btAppPage.
     */
    static void redraw(RemoteActivity a) { a.showBt(); }
    /**
     * Lets the Touchpad listener send through rbSend, so its gestures get the link check and
     * vibration too.
     */
    static void runRemoteAction(RemoteActivity a, View pad, BtRemote r, Runnable act) { a.rbSend(pad, r, act); }
    static List<Row> getRows(RemoteActivity a) { return a.rows; }
    static JSONObject getNowState(RemoteActivity a) { return a.nowState; }
    static void runPlayOn(RemoteActivity a, JSONObject c) { a.playOn(c); }
    static boolean isBtOn(RemoteActivity a) { return a.btOn; }
    // Leaves the Bluetooth screen; the HID registration stays so the TV can reconnect.
    static void stopBt(RemoteActivity a) { a.btOn = false; BtRemote.get(a).stopScan(); }
    /**
     * Back to the Remote tab, with the automatic Bluetooth and Wi-Fi connects allowed again on the
     * next visit.
     */
    static void resetBt(RemoteActivity a) { a.btTab = 0; a.btAutoTried = false; a.btWifiTried = false; }
    static boolean isKeyboardOn(RemoteActivity a) { return a.keyboardOn; }
    static void closeKeyboard(RemoteActivity a) { a.setKeyboard(false); }
    static void setTabToPad(RemoteActivity a) { a.tab = "pad"; }
    // Ends the session; the device stays in the recent list to reconnect from.
    static void disconnect(RemoteActivity a) {
        // Stops polling and forgets the token. The address, name and recent entry stay stored.
        a.h.removeCallbacks(a.stateTick);
        a.token = null;
        Prefs.put(a, "remote.token", "");
    }

    // GearClick: the Bluetooth remote's keys.
    static void btRemotePadInit(RemoteActivity a, BtRemote r) { a.rbSettings(r); }
    static void btRemotePadStart(RemoteActivity a, BtRemote r) { a.padSendPower(r); }
    static void btRemotePadRunTwenty(RemoteActivity a, BtRemote r) { a.padSendBack(r); }
    static void runBtTouchpad(RemoteActivity a, BtRemote r) { a.touchSend415(r); }
    static void btTouchpadDown(RemoteActivity a, BtRemote r) { a.touchSendBack(r); }
    static void onTouchpadRemote(RemoteActivity a, BtRemote r) { a.touchSendHome(r); }
    static void onTouchpadPad(RemoteActivity a, BtRemote r) { a.touchSendMenu(r); }
    static void btTouchpadMove(RemoteActivity a, BtRemote r) { a.touchSendSearch(r); }
    static void btTouchpadLift(RemoteActivity a, BtRemote r) { a.touchSend443(r); }
    static void onPadRemoteReady(RemoteActivity a, BtRemote r) { a.padSendSearch(r); }
    static void btRemotePadCancel(RemoteActivity a, BtRemote r) { a.padSendMenu(r); }
    static void btRemotePadRun26(RemoteActivity a, BtRemote r) { a.padSendRewind(r); }
    static void runRemotePadBt(RemoteActivity a, BtRemote r) { a.padSendPlayPause(r); }
    static void btRemotePadPress(RemoteActivity a, BtRemote r) { a.padSendHome(r); }
    static void btRemotePadFlick(RemoteActivity a, BtRemote r) { a.padSend418(r); }
    static void btRemotePadSide(RemoteActivity a, BtRemote r) { a.padSend443(r); }
    static void runBtRemotePad(RemoteActivity a, BtRemote r) { a.padSendVolumeUp(r); }
    static void btRemotePadRelease(RemoteActivity a, BtRemote r) { a.padSendVolumeDown(r); }
    static void btRemotePadDrag(RemoteActivity a, BtRemote r) { a.padSendChannelUp(r); }
    static void btRemotePadLift(RemoteActivity a, BtRemote r) { a.padSendChannelDown(r); }
    static void onMainHeaderTap(RemoteActivity a, BtRemote r) { a.rbSettings(r); }
    static void callBtKeyboard3(RemoteActivity a, BtRemote r) { a.keyboardSendBackspace(r); }
    static void runBtKeyboard(RemoteActivity a, BtRemote r) { a.keyboardSendLeft(r); }
    static void btKeyboardSideNine(RemoteActivity a, BtRemote r) { a.keyboardSendSpace(r); }

    // BtRemoteTask and RemoteAction: the presses themselves, after the link check.
    static void refreshRemoteState(BtRemote r) { padPressPower(r); }
    static void btAppsRun(BtRemote r) { appsPress418(r); }
    static void btKeyboardSide(BtRemote r) { keyboardPressLeft(r); }
    static void updateRemoteStatus(BtRemote r) { padPressHome(r); }
    static void btRemotePadSwipe(BtRemote r) { padPress443(r); }
    static void btRemotePadSwipeTwo(BtRemote r) { padPressVolumeUp(r); }
    static void runRbVolume(BtRemote r) { r.consumer(233); }
    static void btKeyboardRunTen(BtRemote r) { keyboardPressSpace(r); }
    static void btRemotePadHoldFive(BtRemote r) { padPress418(r); }
    static void runBtApps(BtRemote r) { appsPressHome(r); }
    static void btRemotePadRunTwentyOne(BtRemote r) { padPressBack(r); }
    static void btTouchpadTap(BtRemote r) { touchPressSearch(r); }
    static void btTouchpadHold(BtRemote r) { touchPressPrintScreen(r); }
    static void showRemoteStatus(BtRemote r) { padPressVolumeDown(r); }
    static void callBtTouchpad6(BtRemote r) { touchPressMenu(r); }
    static void btRemotePadHold(BtRemote r) { padPressEnter(r); }
    static void onPadRemoteTap(BtRemote r) { padPressMenu(r); }
    static void btKeyboardRelease(BtRemote r) { keyboardPressBackspace(r); }
    static void btTouchpadMoveFour(BtRemote r) { touchPressHome(r); }
    static void btKeyboardKeySix(BtRemote r) { keyboardPressEnter(r); }
    static void btRemotePadScroll(BtRemote r) { padPressPlayPause(r); }
    static void onPadRemote(BtRemote r) { padPressFastForward(r); }
    static void rbOpenAppClick(BtRemote r) { r.key(40); }
    static void btRemotePadRunSeventeen(BtRemote r) { padPressChannelUp(r); }
    static void btTouchpadEnd(BtRemote r) { touchPress415(r); }
    static void runBtRemotePad(BtRemote r) { appsPressSearch(r); }
    static void callBtTouchpad2(BtRemote r) { touchPressBack(r); }
    static void btKeyboardOpen(BtRemote r) { keyboardPressRight(r); }
    static void callBtTouchpad12(BtRemote r) { touchPress443(r); }
    static void onRemoteEvent(BtRemote r) { r.consumer(226); }
    static void btRemotePadRunTwentySeven(BtRemote r) { padPressRewind(r); }
    static void btRemotePadDigit(BtRemote r, int code) { padPressKey(r, code); }
    static void paintChipsSelect(RemoteActivity a, int i) { a.scrollChipIntoView(i); }
    static void runManual(RemoteActivity a, EditText in, Modal m) { a.onManual(in, m); }
    static void btKeyboardText(BtRemote r, String text, EditText in) { keyboardTypeText(r, text, in); }
    static void onKeyboardText(RemoteActivity a, EditText in, BtRemote r) { a.keyboardSendText(in, r); }
    static void callBtRemotePad12(RemoteActivity a, BtRemote r, int code, View v) { a.padSendKey(r, code, v); }
    /**
     * A chip tap selects the group and restarts without forcing. With groups already loaded and no
     * search, paging starts at that group without a new request.
     */
    static void paintChipsClick(RemoteActivity a, String id, int i, View v) {
        a.chGroup = id;
        a.highlighted = i;
        a.restartChannels(false);
    }
    /**
     * A bottom-nav tap switches tab and rebuilds the Bluetooth screen.
     */
    static void onBtNavClick(RemoteActivity a, int tab, View v) { a.btTab = tab; a.showBt(); }
    static void btRemotePadKeyAt(RemoteActivity a, int page, View v) { a.onAppPageClick(page, v); }
    static boolean onSwipeAreaTouch(GestureDetector d, View v, MotionEvent m) { return onPadTouch(d, v, m); }
    static void rbRockerClick(Runnable r, View v) { vibrate(v.getContext(), v); r.run(); }
    static void runRbRocker(Runnable r, View v) { vibrate(v.getContext(), v); r.run(); }
    static void helpButtonClick(Runnable r, View v) { r.run(); }
    static void padBtnClick(Runnable r, View v) { r.run(); }
    /**
     * Pill and round keys vibrate through vibrate() before running their action, which is why
     * their senders pass no view to rbSend.
     */
    static void rbPillClick(RemoteActivity a, Runnable r, View v) { vibrate(a, v); r.run(); }
    static void rbRoundClick(RemoteActivity a, Runnable r, View v) { vibrate(a, v); r.run(); }

    // RemoteButtonListener
    static void onRbMenuOpen(RemoteActivity a, BtRemote r, View v) { a.rbChoose(r); }
    static void onChooseTvView(RemoteActivity a, BtRemote r, View v) { a.rbChoose(r); }
    static void onMainClick(RemoteActivity a, BtRemote r, View v) { a.padSendEnter(r, v); }
    static void onShowMenuSeven(RemoteActivity a, BtRemote r, View v) { a.rbMenu(r); }
    static void onRbTabHeader(RemoteActivity a, BtRemote r, View v) { a.makeDiscoverable(r, v); }

    // RemoteClickListener
    static void callPadTab14(RemoteActivity a, View v) { a.sendTyped(); }
    static void onPadTab(RemoteActivity a, View v) { a.key(v, "space"); }
    static void padTabClick(RemoteActivity a, View v) { a.key(v, "delete"); }
    static void padTabClickFour(RemoteActivity a, View v) { a.key(v, "ok"); }
    static void fillWifiClick(RemoteActivity a, View v) {
        try { a.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); } catch (Exception ignored) {}
    }
    static void runRbTabHeader(RemoteActivity a, View v) { a.btTab = 0; a.showBt(); }
    static void topBarClick(RemoteActivity a, View v) { a.finish(); }
    static void showPadClickZero(RemoteActivity a, View v) { a.showFind(); }
    static void showPadClick(RemoteActivity a, View v) { a.key(v, "playpause"); }
    static void fillNearbyClick(RemoteActivity a, View v) { a.requestBt(); }
    static void chooseTvClick(RemoteActivity a, View v) { a.openBtSettings(v); }
    static void showFindClick(RemoteActivity a, View v) { a.checkRecent(); }
    static void showFindSubmit(RemoteActivity a, View v) { a.search(); }
    static void onPadRowTap(RemoteActivity a, View v) { a.manual(); }
    static void onChannelRowTap(RemoteActivity a, View v) { a.showBt(); }
    static void onFindClick(RemoteActivity a, View v) { a.askWebCode(null); }
    static void channelsTabClickZero(RemoteActivity a, View v) { a.toggleGrid(v); }
    static void callChannelsTab1(RemoteActivity a, View v) { a.onFacetClick(v); }
    static void channelsTabClick(RemoteActivity a, View v) { a.onOtherFacetClick(v); }

    // RemoteClickRouter
    static void openConnectTv(RemoteActivity a, String key, View v) { a.onArrowClick(key, v); }
    /**
     * Routes a player tile's action string. "key:voldown" sends the key voldown, "open:home" calls
     * open("home"), and any other string such as "fav" goes to doCmd.
     */
    static void gridItemClick(RemoteActivity a, String what, View v) {
        if (what.startsWith("key:")) a.key(v, what.substring(4));
        else if (what.startsWith("open:")) a.open(what.substring(5));
        else a.doCmd(v, what);
    }
    static void showPadItemClick(RemoteActivity a, String tab, View v) { a.tab = tab; a.showPad(); }

    // Menus and modals
    static void rbMenuClick(RemoteActivity a, Modal m, View v) { m.dismiss(); a.openBtSettings(v); }
    static void runRbMenuItem(RemoteActivity a, Modal m, View v) { m.dismiss(); a.btHelp(); }
    static void runRbMenu(RemoteActivity a, Modal m, BtRemote r, View v) { m.dismiss(); a.makeDiscoverable(r, v); }
    static void runRbSettings(RemoteActivity a, Modal m, BtRemote r, View v) { m.dismiss(); a.rbChoose(r); }
    static void runChooseTv(BtRemote r, Modal m) { disconnectAndClose(r, m); }
    static void rbSettingsOpen(BtRemote r, Modal m) { disconnectAndClose(r, m); }
    /**
     * Saves the opposite of the captured setting, then reopens the modal so its row shows the new
     * value.
     */
    static void onSettingsClick(RemoteActivity a, boolean vib, Modal m, BtRemote r, View v) {
        Prefs.put(a, "btremote.vibrate", vib ? "0" : "1");
        m.dismiss();
        a.rbSettings(r);
    }
    static void chooseTvPick(Modal m, boolean linked, BtRemote r, BluetoothDevice d, View v) { onDeviceClick(m, linked, r, d, v); }
    static void chooseTvDismiss(RemoteActivity a, Modal m, DialogInterface d) { a.onChooserDismissed(m, d); }

    // Apps, recent devices, channels, pairing
    static void relayBtRemoteTap(RemoteActivity a, BtRemote r) { a.appsSend418(r); }
    static void btAppsClick(RemoteActivity a, BtRemote r) { a.appsSendHome(r); }
    static void onAppsRemote(RemoteActivity a, BtRemote r) { a.appsSendSearch(r); }
    static void callChooseTv5(RemoteActivity a, BtRemote r) { a.scanOrRequestBt(r); }
    static void openAppRemote(RemoteActivity a, String label, BtRemote r) { a.rbOpenAppSend(label, r); }
    // Types the app's name into the TV's search, then presses Enter.
    static void renderZap(RemoteActivity a, String label, BtRemote r) {
        r.type(label);
        a.h.postDelayed(new RemoteAction(r, 0), 800);
    }
    static void callRbAppTile0(RemoteActivity a, BtRemote r, String label, View v) { a.onAppTileClick(r, label, v); }
    static void recentRowClick(RemoteActivity a, JSONObject r, String key, View v) { a.openRecent(r, key); }
    static void addTvClick(RemoteActivity a, String name, String addr, View v) { a.onAddTvClick(name, addr, v); }
    static void rowActionClick(RemoteActivity a, String name, String addr, View v) { a.onAddTvAltClick(name, addr, v); }
    static boolean matchesDevice(String key, JSONObject r) { return recentKey(r).equals(key); }
    static boolean matchesRecentKey(String key, JSONObject r) { return recentKey(r).equals(key); }
    static void checkOneResult(RemoteActivity a, String tok, boolean isWeb, String b, String addr, int gen, String key) {
        a.checkOneInBackground(tok, isWeb, b, addr, gen, key);
    }
    static void onFacetPicked(RemoteActivity a, ArrayList choices, boolean country, String id) { a.onFacetPicked(choices, country, id); }
    static void callAskWebCode0(RemoteActivity a, boolean[] fired, EditText code, Modal m) { a.submitWebCode(fired, code, m); }
    static void applyPageData(RemoteActivity a, String err, Page page, JSONObject json) { a.onPageFetched(err, page, json); }
    static void askCodeFail(RemoteActivity a, String addr, String name, Exception e) { a.onCodeRejected(addr, name, e); }
    static void submitModalInput(RemoteActivity a, boolean[] fired, EditText code, Modal m, String addr, String name) {
        a.submitAskCode(fired, code, m, addr, name);
    }
    static void lanResult(RemoteActivity a, String path, String field, String value, String addr, String t) {
        a.lanSend(path, field, value, addr, t);
    }
    static void pollStateUpdate(RemoteActivity a, JSONObject state, boolean online) { a.onState(state, online); }
    static boolean padTabLongClick(RemoteActivity a, View v) { a.doCmd(v, "list"); return true; }
    static boolean padTabKey(RemoteActivity a, TextView v, int id, KeyEvent e) { a.sendTyped(); return true; }
    static boolean autoSubmitKey(Runnable submit, TextView v, int id, KeyEvent e) { return onAutoSubmitAction(submit, v, id, e); }
    static boolean btKeyboardKey(MultiCallRunnable send, TextView v, int id, KeyEvent e) { return onKeyboardEditorAction(send, v, id, e); }
    static void askTvCodeFor(RemoteActivity a, AtvRemote.Tv tv) { a.askTvCode(tv); }
    static void onTvCodeEntered(RemoteActivity a, AtvRemote r, EditText in, AtvRemote.Tv tv, DialogInterface d, int w) {
        a.onTvCodeEntered(r, in, tv, d, w);
    }
    static void onTvCodeCancel(AtvRemote r, DialogInterface d, int w) { onTvCodeCancelled(r, d, w); }
    static void fillWifiConfirm(RemoteActivity a, EditText in, AtvRemote atv, DialogInterface d, int w) { a.onTvAddress(in, atv); }
    static void fillWifiClickTwo(RemoteActivity a, AtvRemote atv, View v) { a.askTvAddress(atv); }
    static void runFillNearby(BtRemote r, BluetoothDevice d, View v) { r.pair(d); }
    static void onTvAsk(RemoteActivity a, AtvRemote.Tv tv) { a.onTvPaired(tv); }
    static void askCodeResult(RemoteActivity a, String addr, String name, String t) { a.onCodePaired(addr, name, t); }
    static void askCodeSubmit(RemoteActivity a, String addr, String entered, String name) { a.sendPairCode(addr, entered, name); }
    static void askWebCodeDone(RemoteActivity a, Modal m) { a.backToFind(m); }
    static void askCodeCancel(RemoteActivity a, Modal m) { a.backToFind(m); }
    static void callPair(RemoteActivity a, String addr, String name) { a.onPairResult(addr, name); }
    static void pairReply(RemoteActivity a, String addr, String name) { a.pairAsk(addr, name); }
    static void pairWebResult(RemoteActivity a, String b, String code) { a.pairWebAsk(b, code); }
    /**
     * Pairing couldn't reach the TV at all, so the reason is shown and the user returns to the
     * find screen.
     */
    static void pairFail(RemoteActivity a, Exception e) {
        a.toast("Couldn't reach the TV: " + e.getMessage());
        a.showFind();
    }
    static void callPairWebError(RemoteActivity a, Exception e) { a.onPairWebError(e); }
    static void pairWebDone(RemoteActivity a, String b, String code, JSONObject reply) { a.onPairWebDone(b, reply); }
    /**
     * Only a non-null message counts as a failure here.
     */
    static void relayEvent(RemoteActivity a, String msg, String b, JSONObject reply) { if (msg != null) a.onSendFailed(msg); }
    static void relayMessage(RemoteActivity a, String msg) { a.onSendFailed(msg); }
    static void pollStateError(RemoteActivity a, String msg) { a.onSendFailed(msg); }
    static void runLan(RemoteActivity a, String msg) { a.onSendFailed(msg); }
    /**
     * Sets the query directly and forces a reload, without the text watcher's 400ms delay.
     */
    static void onSearchQuery(RemoteActivity a, String q) { a.chQuery = q; a.restartChannels(true); }
    static void onSearchResult(RemoteActivity a, JSONObject info, String addr) { a.addFound(info, addr); }
    static void searchResult(RemoteActivity a, JSONObject info, String addr) { a.addFound(info, addr); }

    // RemoteActionTask
    static void runOnInit(RemoteActivity a) { a.showFind(); }
    /**
     * Pairs again with the current TV's stored name and address.
     */
    static void connectRemote(RemoteActivity a) { a.pair(a.tvName, a.tvAddr); }
    static void refreshStatus(RemoteActivity a) { a.pollState(); }
    static void showConnected(RemoteActivity a) { a.showPad(); }
    static void padTabInit(RemoteActivity a) { a.open("home"); }
    static void showDisconnected(RemoteActivity a) { a.key(null, "chdown"); }
    static void runPadTab(RemoteActivity a) { a.key(null, "chup"); }
    static void sendPlayPause(RemoteActivity a) { a.key(null, "mute"); }
    static void sendNext(RemoteActivity a) { a.open("live"); }
    static void sendPrevious(RemoteActivity a) { a.open("player"); }
    static void padTabShow(RemoteActivity a) { a.tab = "channels"; a.showPad(); }
    static void updateVolume(RemoteActivity a) { a.key(null, "back"); }
    static void hideKeyboard(RemoteActivity a) { a.key(null, "menu"); }
    static void padTabRefresh(RemoteActivity a) { a.key(null, "playpause"); }
    static void refreshDeviceList(RemoteActivity a) { a.setKeyboard(!a.keyboardOn); }
    static void startDiscovery(RemoteActivity a) { a.search(); }
    static void stopDiscovery(RemoteActivity a) { a.stopListening(); }
    static void updateNowPlaying(RemoteActivity a) { a.pollState(); }
    static void showPairHint(RemoteActivity a) { a.findHelp(); }
    static void onTouchpadTick(RemoteActivity a) { a.openBtTab3(); }
    static void retryConnect(RemoteActivity a) { a.openBtTab2(); }
    static void updateSearchResults(RemoteActivity a) { a.rbCast(); }
    static void lanRun(RemoteActivity a) { a.paintOnline(true); }
    static void showPadHelp(RemoteActivity a) { a.padHelp(); }
    static void closeRemote(RemoteActivity a) { a.finish(); }
    static void pollStateFor(RemoteActivity a) { a.pollStateNow(); }

    /**
     * Turns gestures on the touchpad into key presses. A drag sends one arrow key per step of
     * travel, and a tap sends key 40. Each press goes through rbSend with the pad as the haptic
     * view.
     */
    static final class Touchpad extends GestureDetector.SimpleOnGestureListener {
        /**
         * The anchor point of the current drag, in pad coordinates. It moves each time a key is
         * sent.
         */
        final float[] at;

        /**
         * Cleared on every down event.
         */
        final boolean[] two;

        final FrameLayout pad;

        final BtRemote remote;

        /**
         * Pixels of travel per arrow key, from the 56dp step in btTouchpad.
         */
        final float step;

        final RemoteActivity activity;

        Touchpad(RemoteActivity owner, float[] fs, boolean[] zs, FrameLayout layout, BtRemote bt, float f) {
            this.at = fs;
            this.two = zs;
            this.pad = layout;
            this.remote = bt;
            this.step = f;
            this.activity = owner;
        }

        public static void sendEnter(BtRemote remote) {
            remote.key(40);
        }

        public static void sendKeyRepeat(BtRemote remote, int key, boolean repeat) {
            remote.key(key);
            // A vertical swipe with more than one finger presses the key three times, a quick
            // scroll. Horizontal swipes press once.
            if (repeat && (key == 82 || key == 81)) {
                remote.key(key);
                remote.key(key);
            }
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true from onDown is what lets the detector deliver the scroll and tap
            // events that follow.
            this.at[0] = event.getX();
            this.at[1] = event.getY();
            this.two[0] = false;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
            float dx = current.getX() - this.at[0];
            float dy = current.getY() - this.at[1];
            boolean multi = current.getPointerCount() > 1;
            // Two fingers need only 60% of a step. At 2x density a step is 112px, so one finger
            // must move 112px and two fingers 67.2px before a key is sent.
            float threshold = multi ? this.step * 0.6f : this.step;
            if (Math.abs(dx) < threshold && Math.abs(dy) < threshold) {
                return true;
            }
            // Swipe direction as key codes: right, left, down, up.
            int dir = Math.abs(dx) > Math.abs(dy)
                    ? dx > 0 ? 79 : 80
                    : dy > 0 ? 81 : 82;
            // A 130px drag to the right at that density sends key 79. The anchor then jumps to the
            // finger, so a further 112px is needed for the next key.
            RemoteActivity.runRemoteAction(this.activity, this.pad, this.remote, () -> sendKeyRepeat(this.remote, dir, multi));
            this.at[0] = current.getX();
            this.at[1] = current.getY();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // A tap sends key 40, after the same link check and vibration as a swipe.
            RemoteActivity.runRemoteAction(this.activity, this.pad, this.remote, () -> sendEnter(this.remote));
            return true;
        }
    }
}
