/*
 * Builds and rebuilds the home screen, and routes the user from it into rooms, the DJ mixer,
 * sheets and other activities. build() throws the whole view tree away and lays it out again from
 * current state: the pending update, the live RoomSession, config features and the nearby-room
 * map. Because of this, most state changes just set a field and call build(). Bottom sheets all go
 * through sheet(), which keeps at most one open at a time. Room creation runs on the single-thread
 * io executor and hops back with runOnUiThread. Rooms found on the LAN flow from the beacon
 * browser through foundNearby into the nearby map, which a 4-second prune loop expires while the
 * screen is resumed.
 */
package tech.bellevo.syncwave;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Home screen: the Music Player card (host or join a room), the DJ Studio
 * card, a row of extra features, and rooms found nearby.
 */
public final class MainActivity extends AppCompatActivity {
    static final String STAY = "stay";

    private FrameLayout root;
    private Ui ui;
    /**
     * One background thread, so room creations run one after another and never overlap. onDestroy
     * shuts it down, which stops new tasks but lets tasks already queued finish.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Latest update offered by AppUpdate, or null. It drives the top-bar badge, the footer label
     * and updateSheet(), which returns without doing anything while this is null.
     */
    private AppUpdate.Info pendingUpdate;

    private static final String UPDATE_CHANNEL = "updates";

    /**
     * Creating a channel that already exists only refreshes its name and description, so calling
     * this on every onCreate is harmless. Below Android 8 there are no channels, so it returns
     * early.
     */
    private void ensureUpdateChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel c = new NotificationChannel(UPDATE_CHANNEL, "Updates",
                NotificationManager.IMPORTANCE_DEFAULT);
        c.setDescription("New versions of the app");
        nm.createNotificationChannel(c);
    }

    /**
     * Posts one notification about an available update. Tapping it brings
     * this screen forward with the "openUpdate" extra.
     */
    private void notifyUpdate(AppUpdate.Info u) {
        try {
            // Android 12 and later require an explicit mutability flag. FLAG_UPDATE_CURRENT puts
            // the new extras into a pending intent that already exists instead of keeping the old
            // ones.
            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            Intent open = new Intent(this, MainActivity.class);
            open.putExtra("openUpdate", true);
            open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The same number 41 serves as request code and as notification id, so a second update
            // notification replaces the first rather than stacking. Any failure while posting is
            // swallowed and leaves the screen unchanged.
            PendingIntent pi = PendingIntent.getActivity(this, 41, open, flags);
            NotificationCompat.Builder n = new NotificationCompat.Builder(this, UPDATE_CHANNEL)
                    .setSmallIcon(R.drawable.ic_download)
                    .setContentTitle("SyncWave " + u.versionName + " available")
                    .setContentText(u.notes != null && !u.notes.isEmpty()
                            ? u.notes : "Tap to download and update")
                    .setContentIntent(pi)
                    .setAutoCancel(true);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(41, n.build());
        } catch (Exception ignored) {}
    }
    private MiniPlayerBar mini;
    /**
     * Makes sure notifyUpdate fires at most once per activity instance; checkUpdateTap clears it
     * so a later check may notify again.
     */
    private boolean updateNotified;
    /**
     * Action handed to DjActivity once waitForHost sees host rights. It is stored here because the
     * room is created on another thread and polled for before the mixer opens.
     */
    private String djAction;
    /**
     * One-shot follow-up for the next permission result. runPermsThen clears it before running it,
     * so a stale callback never fires twice.
     */
    private Runnable permsThen;
    /**
     * The single bottom sheet currently owned by this screen. sheet() dismisses and replaces it,
     * so handlers that call sheet.dismiss() act on whichever sheet is newest.
     */
    private BottomSheetDialog sheet;
    /**
     * True only while the Settings sheet is the open sheet. sheet() resets it and settingsSheet
     * sets it, which lets onRestart rebuild Settings after the user returns from system screens.
     */
    private boolean settingsShown;
    /**
     * Blocks a second DJ start while one is in progress. It is cleared on every way the DJ start
     * can end: mixer opened, give-up, or failure.
     */
    private boolean startingDj;
    /**
     * One-element holders, so lambdas in createSheet can change them and doCreateRoom can read
     * them later on the io thread.
     */
    private final boolean[] makePublic = {false};
    private final boolean[] offlineMode = {false};
    /**
     * Registered as a field initializer so the launcher exists before the activity is started, as
     * the result API requires. Every result is routed to runPermsThen.
     */
    private final ActivityResultLauncher<String[]> perms = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), this::runPermsThen);
    /**
     * QR scan results arrive in scanned() as raw text.
     */
    private final ActivityResultLauncher scanner = QrJoin.register(this, this::scanned);
    /**
     * Each row holds three strings: the large symbol, the heading and the body of one guide step.
     * guideStep indexes them by position, and the row count sets both the "n / total" title and
     * the point where Next turns into Done.
     */
    private static final String[][] GUIDE = {
            {"🔊", "What SyncWave does", "It turns phones, laptops and speakers into one synchronized sound system. Every device plays the same queue at the same moment, and each one can play its own channel: left, right, center, subwoofer or surrounds."},
            {"🏠", "1. Host a room", "On the device that will control the music, tap Host a room and give it a name. As the host you control play, pause, skipping, the queue and every speaker. The host key is saved on this phone, so you can come back to it."},
            {"📲", "2. Invite devices", "In the room, tap Share to show a QR code, the 6-character room code and the link. On every other device, scan the QR code or tap Join a room and type the code. Or use Nearby radar on Wi‑Fi."},
            {"👆", "3. Join with sound", "Each device names itself and taps Join with sound. The app keeps playing with the screen locked, and the lock screen has the controls."},
            {"🎛️", "4. Set up the speakers", "Open Speakers to see the room map. Pick a layout (2.0, 2.1, 3.1, 5.1 or 7.1) and assign each device a role, or use auto-assign. Calibrate uses the host's microphone to line every speaker up, including Bluetooth delay."},
            {"🎵", "5. Add music", "Upload files, paste links, or search podcasts, Archive.org, Audius, Jamendo and YouTube. Listeners can preview a song and send a request; only the host sees it and approves or rejects it."},
            {"💾", "6. Pick up later", "The queue, play history, speakers and playlists are saved. Reopen a room from Join a room → Public (Recent), or type its code."},
    };

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        App.orient(this, 5);
        // Seed the night-mode baseline so a later configuration change can
        // tell a real theme switch from other changes.
        nightChanged(getResources().getConfiguration());
        Immersive.apply(this);
        ui = new Ui(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(ui.bg);
        setContentView(root);
        Immersive.pad(root);
        // Android 8+ only shows a notification if it belongs to a channel.
        ensureUpdateChannel();
        // Only missing permissions are requested, and permsThen is left null, so the first-launch
        // prompt has no follow-up sheet.
        askRunPerms();
        // Back returns to a room still open in the background; otherwise it
        // asks before leaving the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                RoomSession s = RoomSession.current();
                if (s != null && !s.isClosed()) {
                    startActivity(new Intent(MainActivity.this, RoomActivity.class)
                            .putExtra("room", s.roomId)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    return;
                }
                // The callback passes itself in so exitConfirmed can switch it off for exactly one
                // back press.
                confirmExit(this);
            }
        });
        // build() must run before handleLink/toLivePlayer start another activity. handleLink runs
        // first so that a VIEW intent with data is opened as a link; toLivePlayer then skips that
        // intent because it carries data.
        build();
        handleLink(getIntent());
        toLivePlayer(getIntent());
    }

    /**
     * On every return to the front the screen is rebuilt, because room, update, account and config
     * state may have changed while it was hidden. It also restarts LAN discovery and checks for
     * updates again.
     */
    @Override public void onResume() {
        super.onResume();
        BugReport.offer(this);
        Immersive.apply(this);
        toLivePlayer(getIntent());
        build();
        startNearby();
        checkAppUpdate();
        // Refresh the remote app config, then repaint.
        AppConfig.refresh(this, () -> build());
        // The store catalog is only checked when no room is live.
        if (RoomSession.current() == null || RoomSession.current().isClosed()) {
            StoreSync.check(this, null);
        }
    }

    /**
     * setIntent makes later getIntent() calls see this intent. checkAppUpdate relies on that to
     * find the "openUpdate" extra that the update notification delivers through here.
     */
    @Override public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        handleLink(i);
        toLivePlayer(i);
    }

    /**
     * Returning from another activity, for example the app's system settings after a permission
     * denial, rebuilds Settings so the permission rows show their current state.
     */
    @Override public void onRestart() {
        super.onRestart();
        if (sheet != null && sheet.isShowing() && settingsShown) settingsSheet();
    }

    /**
     * Discovery and the mini player run only while this screen is in front; onResume starts them
     * again.
     */
    @Override public void onPause() {
        super.onPause();
        stopNearby();
        if (mini != null) mini.stop();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (mini != null) mini.stop();
        io.shutdown();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) Immersive.apply(this);
    }

    /**
     * Removing the prune runnable stops the 4-second loop, because each run reposts itself.
     */
    private void stopNearby() {
        if (nearMdns != null) nearMdns.stop();
        nearH.removeCallbacks(nearPrune);
    }

    /**
     * The browser is created once and restarted on each resume. removeCallbacks before postDelayed
     * keeps only one prune loop pending even if this is called twice.
     */
    private void startNearby() {
        if (nearMdns == null) nearMdns = new LanBeacon.Browser(this, this::foundNearby);
        nearMdns.start();
        nearH.removeCallbacks(nearPrune);
        nearH.postDelayed(nearPrune, 4000);
    }

    /** With a live room (and not a DJ session joined as a listener), go back
     *  to it, unless the intent carries a link to open instead. */
    private void toLivePlayer(Intent i) {
        // A VIEW intent with data is a room link that must be opened, so the jump back to the live
        // room is skipped for it.
        boolean hasData = i != null && Intent.ACTION_VIEW.equals(i.getAction())
                && i.getData() != null;
        RoomSession s = RoomSession.current();
        // Jumps back for a music room, or for a DJ session this phone hosts. A DJ session joined
        // as a listener stays on the home screen. Because onResume calls this too, coming back
        // here with such a room open goes straight to RoomActivity.
        if (!hasData && s != null && !s.isClosed()
                && (!s.djStudio || s.isAdmin)) {
            Intent room = new Intent(this, RoomActivity.class)
                    .putExtra("room", s.roomId)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(room);
        }
    }

    /** Opens a room link (?r=<id>, optionally #admin=<token>). */
    private void handleLink(Intent i) {
        if (i == null || !Intent.ACTION_VIEW.equals(i.getAction())
                || i.getData() == null) return;
        parseLink(i.getData());
    }

    /** Top bar, the Music Player and DJ Studio cards, the feature icon row,
     *  the footer and, with a live room, the mini player. */
    void build() {
        // The old mini player is stopped before the tree is dropped, since a new one is created
        // below when a room is still live.
        if (mini != null) mini.stop();
        // Landscape puts the two cards side by side, portrait stacks them; both use weight 1 so
        // they share the available height.
        boolean wide = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // Everything is rebuilt from scratch, including nearbyBox, which hero() creates again.
        root.removeAllViews();
        LinearLayout col = ui.col();

        LinearLayout top = ui.row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(ui.px(16), ui.px(10), ui.px(10), ui.px(6));
        // The app icon (from the config iconUrl when there is one).
        ImageView appIcon = new ImageView(this);
        appIcon.setImageResource(R.drawable.brand_mark);
        // The bundled mark is shown first and AppConfig.image may replace it with the config icon;
        // the same pattern is used for the card mark in hero().
        AppConfig.image(appIcon, AppConfig.iconUrl(this));
        top.addView(appIcon, ui.margins(Ui.lp(ui.px(32), ui.px(32)), 0, 0, 10, 0));
        TextView title = ui.text(AppConfig.name(this), 18, ui.text, true);
        top.addView(ui.ellipsize(title, 1), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The badge appears only while pendingUpdate is set, so any change to it needs a build()
        // to show or hide the badge.
        if (pendingUpdate != null) top.addView(updateBadge(),
                ui.margins(Ui.wrap(), 0, 0, 4, 0));
        // Account: greeting when signed in, call to action when not.
        top.addView(ui.icon(R.drawable.ic_device, Account.signedIn(this)
                            ? "Account: " + Account.name(this) : "Sign in or sign up",
                    Account.signedIn(this) ? ui.accent : ui.text, 42,
                    v -> openAccount(v)));
        top.addView(ui.icon(R.drawable.ic_gear, "Settings", ui.text, 42,
                v -> openSettings(v)));
        col.addView(top, Ui.fillW());

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true); // lets the panels weight-fill the screen
        LinearLayout start = ui.col();
        start.setPadding(ui.px(14), ui.px(wide ? 2 : 4),
                ui.px(14), ui.px(8));
        // In landscape the row gets weight 1 of the scroll column, so the two cards fill its full
        // height, each taking half of the width.
        if (wide) {
            LinearLayout panels = ui.row();
            panels.addView(picCard(hero(true), R.drawable.card_player, 0xFF8B5CF6),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            panels.addView(picCard(djCard(true), R.drawable.card_dj, djAccent()),
                    ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1),
                            12, 0, 0, 0));
            start.addView(panels, ui.margins(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1),
                    0, 4, 0, 0));
        } else {
            start.addView(picCard(hero(false), R.drawable.card_player, 0xFF8B5CF6),
                    ui.margins(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1),
                            0, 4, 0, 0));
            start.addView(picCard(djCard(false), R.drawable.card_dj, djAccent()),
                    ui.margins(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1),
                            0, 12, 0, 0));
        }
        start.addView(moreIcons(), ui.margins(Ui.fillW(),
                0, wide ? 8 : 14, 0, 0));
        scroll.addView(start, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Bottom: installed version + developer credit.
        col.addView(homeFooter(), Ui.fillW());

        // mini stays null when no room is live, so onPause and onDestroy have nothing to stop.
        mini = null;
        RoomSession live = RoomSession.current();
        if (live != null && !live.isClosed()) {
            mini = new MiniPlayerBar(this);
            View bar = mini.build();
            if (bar != null) col.addView(bar, mini.linearLp());
        }
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Full-bleed image card: the artwork fills edge to edge, a scrim keeps
     *  the text readable, and the real content sits on top. The tint ring
     *  outlines the card. */
    private View picCard(View root, int artRes, int accent) {
        // Layer order matters: artwork, then scrim, then content, then the outline ring on top.
        // Clipping to the rounded outline trims all four to the same 22dp corners.
        FrameLayout card = new FrameLayout(this);
        card.setClipToOutline(true);
        card.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), ui.px(22));
            }
        });
        card.setElevation(ui.px(6));
        ImageView art = new ImageView(this);
        art.setImageResource(artRes);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(art, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View scrim = new View(this);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xF50A0D14, 0xE60A0D14, 0x8C0A0D14,
                        0x1A0A0D14, 0x400A0D14, 0xF20A0D14}));
        card.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The content's own gradient and shadow are removed so the artwork behind it shows
        // through; the card supplies the elevation instead.
        root.setBackground(null);
        root.setElevation(0);
        card.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View ring = new View(this);
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(ui.px(22));
        g.setStroke(ui.px(1.5f), Ui.alpha(accent, 0.65f));
        ring.setBackground(g);
        card.addView(ring, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Only content that has its own click listener makes the card tappable. djCard sets one,
        // so the whole DJ card is a button, while hero() sets none on its root and only its two
        // buttons react to taps.
        if (root.hasOnClickListeners()) {
            // The whole card forwards taps to the content's own listener.
            card.setOnClickListener(v -> forwardClick(root, v));
            card.setForeground(ui.ripple(ui.round(0, 22, 0), true));
        }
        // Copies the content's accessibility label onto the tappable card; for hero() that label
        // is null.
        card.setContentDescription(root.getContentDescription());
        return card;
    }

    /** Accent color for the DJ card: the skin's accent when a DJ skin is set. */
    private int djAccent() {
        return DjSkin.theme(this) != null ? ui.accent : 0xFF16C8FF;
    }

    private View djCard(boolean landscape) {
        LinearLayout card = ui.col();
        card.setPadding(ui.px(16), ui.px(14), ui.px(16), ui.px(14));
        // With a DJ skin active, the card's gradient and text take theme colors; otherwise it uses
        // fixed dark colors.
        boolean remote = DjSkin.theme(this) != null;
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                remote ? new int[] {ui.surface2, ui.surface, ui.accentSoft}
                       : new int[] {0xFF0A1A2A, 0xFF0C141F, 0xFF231030});
        g.setCornerRadius(ui.px(22));
        g.setStroke(ui.px(1), Ui.alpha(djAccent(), 0.4f));
        card.setBackground(ui.ripple(g, true));
        card.setElevation(ui.px(4));
        // Both the card and its Start DJ button lead to the same startOfflineDj path.
        card.setOnClickListener(v -> startDjFromCard(v));
        card.setContentDescription("DJ Studio. Start a DJ session");

        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout col = ui.col();
        TextView kicker = ui.text("MIX LIKE A DJ", 10.5f, Ui.alpha(djAccent(), 0.8f), true);
        kicker.setLetterSpacing(0.2f);
        col.addView(kicker);
        col.addView(ui.text("DJ Studio", landscape ? 20 : 26,
                remote ? ui.text : 0xFFF2F6FC, true),
                ui.margins(Ui.fillW(), 0, 4, 0, 0));
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        FrameLayout orb = new FrameLayout(this);
        orb.setBackground(ui.round(Ui.alpha(djAccent(), 0.15f),
                999, djAccent()));
        ImageView orbIcon = new ImageView(this);
        orbIcon.setImageResource(R.drawable.ic_decks);
        orbIcon.setColorFilter(djAccent());
        orb.addView(orbIcon, new FrameLayout.LayoutParams(ui.px(28), ui.px(28), Gravity.CENTER));
        int orbSize = ui.px(landscape ? 52 : 68);
        row.addView(orb, Ui.lp(orbSize, orbSize));
        card.addView(row, Ui.fillW());

        TextView line1 = ui.text("Two decks, auto mix, effects and mix recording.",
                13, 0xFFDCE3EE, false);
        line1.setShadowLayer(ui.px(6), 0, ui.px(1), 0xE6000000);
        card.addView(line1, ui.margins(Ui.fillW(), 0, 6, 0, 0));
        card.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1)); // flexible gap
        TextView cta = ui.text("Start DJ", 14, remote ? ui.accentInk : 0xFF061018, true);
        cta.setGravity(Gravity.CENTER);
        cta.setMinHeight(ui.px(44));
        cta.setBackground(ui.ripple(ui.round(djAccent(), 14, 0), true));
        cta.setOnClickListener(v -> startDjFromButton(v));
        card.addView(cta, ui.margins(Ui.fillW(), 0, 12, 0, 0));
        return card;
    }

    /** The Music Player card: text explains, the buttons host or join. */
    private View hero(boolean landscape) {
        // Builds the Music Player card content; picCard then removes this gradient background and
        // draws it over artwork.
        LinearLayout hero = ui.col();
        hero.setPadding(ui.px(16), ui.px(14), ui.px(16), ui.px(14));
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] {ui.col(R.color.grad1), ui.col(R.color.grad2),
                        ui.col(R.color.grad3)});
        g.setCornerRadius(ui.px(22));
        hero.setBackground(g);
        hero.setElevation(ui.px(4));

        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout col = ui.col();
        TextView eyebrow = ui.text("PLAY TOGETHER", 10.5f, 0xCCFFFFFF, true);
        eyebrow.setLetterSpacing(0.2f);
        col.addView(eyebrow);
        col.addView(ui.text("Music Player", landscape ? 20 : 26, 0xFFFFFFFF, true),
                ui.margins(Ui.fillW(), 0, 4, 0, 0));
        head.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.brand_mark);
        AppConfig.image(mark, AppConfig.iconUrl(this));
        head.addView(mark, Ui.lp(ui.px(landscape ? 52 : 68), ui.px(landscape ? 52 : 68)));
        hero.addView(head, Ui.fillW());

        TextView line1 = ui.text(AppConfig.tagline(this,
                "Play music in sync on every phone, laptop and speaker."),
                13, 0xE6FFFFFF, false);
        line1.setShadowLayer(ui.px(6), 0, ui.px(1), 0xE6000000); // legible over the artwork
        hero.addView(line1, ui.margins(Ui.fillW(), 0, 6, 0, 0));

        // Nearby section: the live room and rooms found on the network.
        nearbyBox = ui.col();
        hero.addView(nearbyBox, ui.margins(Ui.fillW(), 0, 8, 0, 0));
        // nearbyBox has just been recreated, so it is filled right away from the current nearby
        // map instead of waiting for the next discovery event.
        paintNearby();

        hero.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1)); // flexible gap
        LinearLayout buttons = ui.row();
        TextView host = ui.text("Host a room", 14, ui.col(R.color.grad2), true);
        host.setGravity(Gravity.CENTER);
        host.setMinHeight(ui.px(44));
        host.setBackground(ui.ripple(ui.round(0xFFFFFFFF, 14, 0), true));
        // Both buttons check the "music_player" access rule before opening their sheet, so a
        // blocked user gets nothing, or whatever Access.allow shows.
        host.setOnClickListener(v -> hostRoomTap(v));
        TextView join = ui.text("Join a room", 14, 0xFFFFFFFF, true);
        join.setGravity(Gravity.CENTER);
        join.setMinHeight(ui.px(44));
        join.setBackground(ui.ripple(ui.round(0x26FFFFFF, 14, 0x99FFFFFF), true));
        join.setOnClickListener(v -> joinRoomTap(v));
        buttons.addView(host, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(join, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1),
                8, 0, 0, 0));
        hero.addView(buttons, ui.margins(Ui.fillW(), 0, 12, 0, 0));
        return hero;
    }

    /** Live TV, Remote, Store, Samples, extra config features and Guide. */
    private View moreIcons() {
        LinearLayout row = ui.row();
        row.setPadding(ui.px(2), 0, ui.px(2), 0);
        // Each built-in item is shown only if Access.visible allows it; tapping one also checks
        // Access.allow before opening.
        if (Access.visible(this, "live_tv")) {
            row.addView(iconItem(R.drawable.ic_tv, "Live TV", v -> openLiveTv(v)));
        }
        if (Access.visible(this, "remote")) {
            row.addView(iconItem(R.drawable.ic_remote, "Remote", v -> openRemote(v)));
        }
        if (Access.visible(this, "store")) {
            row.addView(iconItem(R.drawable.ic_download, "Store", v -> openStore(v)));
        }
        if (Access.visible(this, "samples")) {
            row.addView(iconItem(R.drawable.ic_dotgrid, "Samples", v -> openSamples(v)));
        }
        // Config features of type "live" or "player" are left out of this row; every other feature
        // becomes an icon in config order, after the built-in ones.
        for (JSONObject f : AppConfig.features(this)) {
            String type = f.optString("type");
            if ("live".equals(type) || "player".equals(type)) continue;
            row.addView(iconItem(AppConfig.iconRes(f.optString("icon")),
                    f.optString("title"), v -> openFeature(f, v)));
        }
        // Guide is added last with no access check, so the row always has at least one item.
        row.addView(iconItem(R.drawable.ic_help, "Guide", v -> showGuide(v)));
        // Horizontal scroll keeps every icon a fixed readable size.
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        scroll.addView(row);
        return scroll;
    }

    /**
     * True when the night-mode bit flipped since the last call; the first
     * call only records it.
     */
    private boolean nightChanged(Configuration c) {
        // Example: onCreate records NIGHT_NO. A later configuration with NIGHT_YES returns true,
        // while a rotation that keeps NIGHT_NO returns false and only updates the stored value.
        int nightBit = c.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean flipped = uiNight != -1 && nightBit != uiNight;
        uiNight = nightBit;
        return flipped;
    }

    /**
     * -1 means no configuration has been seen yet, so the first call cannot report a flip.
     */
    private int uiNight = -1;

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);
        // A theme flip needs a fresh activity so resources and colors reload; any other handled
        // change, such as rotation, only needs the layout rebuilt for the new shape.
        if (nightChanged(c)) recreate();
        else build();
    }

    /** Icon-over-text item for the feature row. */
    private View iconItem(int icon, String label,
                          View.OnClickListener l) {
        LinearLayout item = ui.col();
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        item.setPadding(ui.px(4), ui.px(6), ui.px(4), ui.px(6));
        // The whole tile is the touch target, with a ripple over its area and the label as its
        // spoken name.
        item.setBackground(ui.ripple(null, true));
        item.setOnClickListener(l);
        item.setContentDescription(label);
        FrameLayout well = new FrameLayout(this); // outlined circular well
        well.setBackground(ui.round(ui.surface, 999, ui.line));
        ImageView iv = new ImageView(this);
        iv.setImageResource(icon);
        iv.setColorFilter(ui.accent);
        well.addView(iv, new FrameLayout.LayoutParams(
                ui.px(24), ui.px(24), Gravity.CENTER));
        item.addView(well, Ui.lp(ui.px(54), ui.px(54)));
        TextView t = ui.ellipsize(ui.text(label, 12, ui.text, false), 1);
        t.setGravity(Gravity.CENTER);
        item.addView(t, ui.margins(Ui.fillW(),
                0, 6, 0, 0));
        // Fixed 74dp width: the row never squeezes items, and the horizontal scroll takes the
        // overflow.
        return wrapLp(item, new LinearLayout.LayoutParams(ui.px(74), ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sets the params on the view itself, so a later addView(view) without params keeps this
     * width.
     */
    private View wrapLp(View view, LinearLayout.LayoutParams params) {
        view.setLayoutParams(params);
        return view;
    }

    /** A join option tile: big round icon + label over a helper caption. */
    private LinearLayout joinOption(int icon, String label, String hint,
                                    View.OnClickListener l) {
        LinearLayout o = ui.col();
        o.setGravity(Gravity.CENTER_HORIZONTAL);
        // The round icon and the whole tile share one listener, so a tap anywhere on the tile does
        // the same thing.
        View circle = ui.icon(icon, label, ui.accent, 52, l);
        circle.setBackground(ui.round(ui.surface, 14, ui.line));
        o.addView(circle);
        TextView lab = ui.text(label, 13, ui.text, true);
        lab.setGravity(Gravity.CENTER);
        o.addView(lab, ui.margins(Ui.wrap(), 0, 6, 0, 0));
        TextView sub = ui.muted(hint, 11.5f);
        sub.setGravity(Gravity.CENTER);
        o.addView(sub);
        o.setOnClickListener(l);
        o.setClickable(true);
        o.setFocusable(true);
        return o;
    }

    private LinearLayout nearbyBox;
    /**
     * LinkedHashMap keeps discovery order, so rows stay in the order rooms were first seen;
     * refreshing a known code keeps its place. The lastSeen value is stored as a decimal string.
     */
    private final Map<String, String[]> nearby = new LinkedHashMap<>(); // code → {server, name, lastSeen}
    /**
     * Main-looper handler, so the prune runs on the UI thread and may touch both the map and the
     * views.
     */
    private final Handler nearH = new Handler(Looper.getMainLooper());
    private final Runnable nearPrune = new Runnable() {
        @Override public void run() {
            // Drop rooms not seen for 12 seconds.
            long dead = System.currentTimeMillis() - 12_000;
            // lastSeen is always written with String.valueOf(currentTimeMillis), so parsing it
            // succeeds. Example: a room last seen at time T is dropped by the first prune after
            // T+12000 ms, which with the 4-second period can be up to about 16 s after T.
            if (nearby.values().removeIf(v -> Long.parseLong(v[2]) < dead)) paintNearby();
            nearH.postDelayed(this, 4000);
        }
    };
    /**
     * Created lazily in startNearby and kept for the life of the activity.
     */
    private LanBeacon.Browser nearMdns;

    /**
     * Rebuilds every row from scratch. It returns at once until hero() has created nearbyBox.
     */
    private void paintNearby() {
        if (nearbyBox == null) return;
        nearbyBox.removeAllViews();
        RoomSession cur = RoomSession.current();
        // The room this phone is in comes first and opens the existing room screen instead of
        // joining again.
        if (cur != null && !cur.isClosed()) { // the room this phone is in
            String id = cur.roomId;
            LinearLayout r = ui.row();
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(ui.px(12), ui.px(8), ui.px(8), ui.px(8));
            r.setBackground(ui.ripple(ui.round(0x33000000, 14, 0x9916C8FF), true));
            r.addView(ui.text(cur.isAdmin ? "● HOSTING" : "● LISTENING",
                    10.5f, 0xFF2BE38B, true), ui.margins(Ui.wrap(), 0, 0, 8, 0));
            r.addView(ui.ellipsize(ui.text(cur.roomName(), 14, 0xFFFFFFFF, true), 1),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView act = ui.text("Open", 13, ui.col(R.color.grad2), true);
            act.setGravity(Gravity.CENTER);
            act.setPadding(ui.px(14), ui.px(6), ui.px(14), ui.px(6));
            act.setBackground(ui.round(0xFFFFFFFF, 999, 0));
            r.addView(act);
            // The room id is copied into a local before the lambda, so a later session change does
            // not alter where this row leads.
            View.OnClickListener open = v -> openRoomTap(id, v);
            r.setOnClickListener(open);
            act.setOnClickListener(open);
            nearbyBox.addView(r, ui.margins(Ui.fillW(), 0, 6, 0, 0));
        }
        // Each discovered room joins through its own server address, so a LAN room can be entered
        // without the saved server.
        for (Map.Entry<String, String[]> e : nearby.entrySet()) {
            String code = e.getKey(), server = e.getValue()[0];
            LinearLayout r = ui.row();
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(ui.px(12), ui.px(8), ui.px(8), ui.px(8));
            r.setBackground(ui.ripple(ui.round(0x33000000, 14, 0x55FFFFFF), true));
            r.addView(ui.text("● LIVE", 10.5f, 0xFF2BE38B, true),
                    ui.margins(Ui.wrap(), 0, 0, 8, 0));
            r.addView(ui.ellipsize(ui.text(e.getValue()[1], 14, 0xFFFFFFFF, true), 1),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView act = ui.text("Join", 13, ui.col(R.color.grad2), true);
            act.setGravity(Gravity.CENTER);
            act.setPadding(ui.px(14), ui.px(6), ui.px(14), ui.px(6));
            act.setBackground(ui.round(0xFFFFFFFF, 999, 0));
            r.addView(act);
            View.OnClickListener join = v -> joinNearbyRoom(code, server, v);
            r.setOnClickListener(join);
            act.setOnClickListener(join);
            nearbyBox.addView(r, ui.margins(Ui.fillW(), 0, 6, 0, 0));
        }
    }

    /** Called by the LAN browser for every room it sees. */
    void foundNearby(String server, String code, String name) {
        // The browser may call from a non-UI thread, so work moves to the UI thread before the map
        // or views are touched. The argument order changes here to (code, server, name).
        runOnUiThread(() -> addNearbyRoom(code, server, name));
    }

    void addNearbyRoom(String code, String server, String name) {
        // An empty or missing code cannot be joined, so it is ignored.
        if (code == null || code.isEmpty()) return;
        RoomSession cur = RoomSession.current();
        // The room this phone is in already has its own row.
        if (cur != null && !cur.isClosed() && code.equals(cur.roomId)) return;
        boolean known = nearby.containsKey(code);
        // Every sighting overwrites the entry, refreshing lastSeen and the server. A missing or
        // empty name falls back to the code, so a row always has a label.
        nearby.put(code, new String[] {server, name == null || name.isEmpty() ? code : name,
                String.valueOf(System.currentTimeMillis())});
        // Only a new code triggers a repaint; a repeat sighting just keeps the room alive for the
        // prune.
        if (!known) paintNearby();
    }

    private void guide() {
        guideStep(0);
    }

    /**
     * Each step opens a brand-new sheet, which dismisses the one for the previous step.
     */
    void guideStep(int idx) {
        // Example: idx 2 of the seven rows shows "Guide  3 / 7".
        ViewGroup sh = sheet("Guide  " + (idx + 1) + " / " + GUIDE.length);
        TextView art = ui.text(GUIDE[idx][0], 44, ui.text, false);
        art.setGravity(Gravity.CENTER);
        sh.addView(art, ui.margins(Ui.fillW(), 0, 12, 0, 6));
        TextView head = ui.text(GUIDE[idx][1], 19, ui.text, true);
        head.setGravity(Gravity.CENTER);
        sh.addView(head, Ui.fillW());
        TextView body = ui.muted(GUIDE[idx][2], 14.5f);
        body.setGravity(Gravity.CENTER);
        sh.addView(body, ui.margins(Ui.fillW(), 0, 8, 0, 16));
        LinearLayout nav = ui.row();
        View prev = ui.button("Back", 0, 1,
                v -> guideStep(idx - 1));
        // INVISIBLE rather than GONE keeps the empty slot, so on the first step the Next button
        // stays on the right half.
        prev.setVisibility(idx == 0 ? View.INVISIBLE : View.VISIBLE);
        nav.addView(prev, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        nav.addView(ui.gap(10, 1));
        // On the last row the button reads Done and guideNext closes the sheet; on any other row
        // it moves one step forward.
        nav.addView(ui.button(idx == GUIDE.length - 1 ? "Done" : "Next",
                0, 0, v -> guideNext(idx)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        sh.addView(nav, Ui.fillW());
        Immersive.show(sheet);
    }

    void guideNext(int idx) {
        if (idx == GUIDE.length - 1) sheet.dismiss();
        else guideStep(idx + 1);
    }

    /** Bottom-of-home credits: installed version (tap → update check or the
     *  update sheet) and the developer credit (tap → website). */
    private View homeFooter() {
        // The label and the tap action depend on pendingUpdate, so the footer changes only when
        // build() runs again.
        LinearLayout f = ui.row();
        f.setGravity(Gravity.CENTER);
        f.setPadding(ui.px(16), ui.px(6), ui.px(16), ui.px(12));
        String nm = AppUpdate.installedName(this);
        // A missing or empty version name shows as a dash, while the version code always follows
        // in parentheses.
        String ver = "v" + (nm == null || nm.isEmpty() ? "—" : nm)
                + " (" + AppUpdate.installedCode(this) + ")";
        String label = pendingUpdate != null
                ? ver + " · update to " + pendingUpdate.versionName : ver;
        TextView v = ui.ellipsize(ui.muted(label, 12), 1);
        v.setContentDescription(pendingUpdate != null
                ? "Update available, tap to update"
                : "Version " + ver + ", tap to check for an update");
        // With an update waiting, the label turns to the warning color and opens the update sheet;
        // otherwise tapping starts a manual check.
        if (pendingUpdate != null) {
            v.setTextColor(ui.warn);
            v.setOnClickListener(x -> footerUpdateTap(x));
        } else {
            v.setOnClickListener(x -> checkUpdateTap(x));
        }
        f.addView(v);
        f.addView(ui.muted("  ·  ", 12));
        Developer.Info d = Developer.cached();
        // The cached developer info's credit line is used when it is non-empty; otherwise a
        // built-in credit text is shown.
        TextView credit = ui.ellipsize(ui.muted(d.powered.isEmpty() ? "Powered by devstudio.example" : d.powered, 12), 1);
        credit.setOnClickListener(x -> openDeveloperSite(x));
        f.addView(credit);
        return f;
    }

    /** Join by code or link, or through Nearby, Public rooms or a QR scan. */
    private void joinSheet() {
        ViewGroup sh = sheet("Join a room");
        sh.addView(ui.muted("Enter a room code or link, or open one of the options below.",
                13.5f), ui.margins(Ui.fillW(), 0, 0, 0, 8));
        EditText code = ui.input("Room code or link", "");
        code.setImeOptions(EditorInfo.IME_ACTION_GO);
        sh.addView(ui.field("Code or link", code));
        // The keyboard Go action and the Join button share one runnable, so both validate the text
        // the same way.
        Runnable go = () -> submitJoinText(code);
        code.setOnEditorActionListener((v, id, e) -> runOnJoinEditorAction(go, v, id, e));
        sh.addView(ui.button("Join", 0, 0, b -> invokeJoinClick(go, b)),
                ui.margins(Ui.fillW(), 0, 4, 0, 12));
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER);
        row.addView(joinOption(R.drawable.ic_radar, "Nearby", "Wi‑Fi · Bluetooth",
                v -> openRadar(v)),
                ui.margins(Ui.wrap(), 0, 0, 18, 0));
        row.addView(joinOption(R.drawable.ic_list, "Public", "Browse rooms",
                v -> openPublicRooms(v)),
                ui.margins(Ui.wrap(), 0, 0, 18, 0));
        row.addView(joinOption(R.drawable.ic_grid, "QR scan", "Camera",
                v -> openQrScan(v)));
        sh.addView(row, ui.margins(Ui.fillW(), 0, 4, 0, 4));
        Immersive.show(sheet);
    }

    /** Host a room: name, online or offline on this phone, private or public. */
    private void createSheet() {
        // The name field starts with a random name; clearing it still works, because createNamed
        // picks another random name when it is empty.
        ViewGroup sh = sheet("Host a room");
        EditText name = ui.input("Room name", RoomNames.random());
        name.setImeOptions(EditorInfo.IME_ACTION_GO);
        sh.addView(ui.field("Room name", name));
        LinearLayout shuffleRow = ui.row();
        shuffleRow.setGravity(Gravity.END);
        shuffleRow.addView(ui.small("Random name", 2, v -> randomizeRoomName(name, v)));
        sh.addView(shuffleRow, ui.margins(Ui.fillW(), 0, -6, 0, 4));
        // Each new sheet starts as Private, while Online/Offline is restored from the saved mode.
        makePublic[0] = false;
        offlineMode[0] = "local".equals(Prefs.mode(this));
        ViewGroup where = ui.row();
        TextView online = ui.chip("Online", !offlineMode[0], null);
        TextView offline = ui.chip("Offline \u00b7 this phone", offlineMode[0], null);
        where.addView(online, ui.margins(Ui.wrap(), 0, 0, 8, 0));
        where.addView(offline);
        sh.addView(ui.field("Where", where));
        View note = ui.note("Runs on this phone. Phones on the same Wi\u2011Fi or this phone's hotspot join it, and nearby phones see it over Bluetooth. No internet is used.",
                false);
        LinearLayout privacy = ui.col();
        ViewGroup privacyChips = ui.row();
        TextView priv = ui.chip("Private", true, null);
        TextView pub = ui.chip("Public", false, null);
        priv.setOnClickListener(v -> selectPrivate(priv, pub, v));
        pub.setOnClickListener(v -> selectPublic(priv, pub, v));
        privacyChips.addView(priv, ui.margins(Ui.wrap(), 0, 0, 8, 0));
        privacyChips.addView(pub);
        privacy.addView(privacyChips, ui.margins(Ui.fillW(), 0, 0, 0, 6));
        privacy.addView(ui.muted("Public rooms are listed for everyone; private ones need the code or link. Nearby phones also find it over Wi\u2011Fi and Bluetooth.",
                12));
        sh.addView(note, ui.margins(Ui.fillW(), 0, 4, 0, 10));
        sh.addView(privacy, ui.margins(Ui.fillW(), 0, 4, 0, 10));
        // showMode refreshes the Where chips and switches between the offline note and the privacy
        // block; it runs once now so the first view matches offlineMode.
        Runnable showMode = () -> applyPrivacyMode(online, offline, note, privacy);
        online.setOnClickListener(v -> selectBothMode(showMode, v));
        offline.setOnClickListener(v -> selectLocalMode(showMode, v));
        showMode.run();
        // Both the keyboard action and the Create button run the same runnable.
        Runnable create = () -> createNamed(name);
        name.setOnEditorActionListener((v, id, e) -> runOnEditorAction(create, v, id, e));
        sh.addView(ui.button("Create", 0, 0, v -> invokeOnClick(create, v)), Ui.fillW());
        Immersive.show(sheet);
    }

    /**
     * Opened by config features through openFeature. Its buttons dismiss it before opening the
     * host or join sheet.
     */
    void playerSheet() {
        ViewGroup sh = sheet("Player");
        sh.addView(ui.muted("Host a room to play music, or join one nearby / online.", 13.5f),
                ui.margins(Ui.fillW(), 0, 0, 0, 12));
        sh.addView(section("Create"));
        TextView host = ui.button("Host a room", 0, 0, v -> playerHostTap(v));
        host.setMinHeight(ui.px(50));
        sh.addView(host, ui.margins(Ui.fillW(), 0, 4, 0, 12));
        sh.addView(section("Join"));
        TextView join = ui.button("Join a room", 0, 1, v -> playerJoinTap(v));
        join.setMinHeight(ui.px(50));
        sh.addView(join, ui.margins(Ui.fillW(), 0, 4, 0, 8));
        TextView server;
        if ("local".equals(Prefs.mode(this))) {
            server = ui.muted("Local \u00b7 Wi\u2011Fi, LAN, hotspot or Bluetooth \u00b7 no internet", 12);
        } else {
            server = ui.muted("Server: " + Prefs.server(this).replaceAll("^https?://|/$", "") + "  \u00b7  change",
                    12);
            server.setOnClickListener(v -> playerServerTap(v));
        }
        server.setGravity(Gravity.CENTER);
        sh.addView(server, ui.margins(Ui.fillW(), 0, 10, 0, 0));
        Immersive.show(sheet);
    }

    /**
     * Save and the default button both rebuild the home screen after storing the address, so the
     * new server takes effect on screen right away.
     */
    private void serverSheet() {
        ViewGroup sh = sheet("Server");
        sh.addView(ui.muted("Where SyncWave runs. Rooms live on this server; every device in a room must use the same one.",
                14), ui.margins(Ui.fillW(), 0, 4, 0, 4));
        // The default server is the hint, and the current setting is the starting text.
        EditText url = ui.input(Prefs.DEFAULT_SERVER, Prefs.server(this));
        sh.addView(ui.field("Server address", url));
        sh.addView(ui.button("Save", 0, 0, v -> saveServer(url, v)), ui.margins(Ui.fillW(), 0, 8, 0, 0));
        sh.addView(ui.button("Use " + Uri.parse(Prefs.DEFAULT_SERVER).getHost(), 0, 2, v -> useDefaultServer(v)),
                ui.margins(Ui.fillW(), 0, 6, 0, 0));
        Immersive.show(sheet);
    }

    /**
     * Each opening reads live state: the name, theme, session, permissions and battery exemption.
     * It is rebuilt rather than updated in place, which is why onRestart and afterPermsAsked
     * simply call it again.
     */
    private void settingsSheet() {
        ViewGroup sh = sheet("Settings");
        // Set after sheet(), which has just reset it to false.
        settingsShown = true;
        sh.addView(section("This phone"));
        EditText name = ui.input(Build.MODEL, Prefs.get(this, "name", ""));
        name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The device name is saved on the keyboard action, on focus loss and on dismiss (set
        // below), so an edit is kept however the user leaves the field.
        name.setOnEditorActionListener((v, id, e) -> saveNameOnEditor(name, v, id, e));
        name.setOnFocusChangeListener((v, hasFocus) -> saveNameOnFocusLoss(name, v, hasFocus));
        sh.addView(ui.field("Device name (what others see in a room)", name));
        String theme = Prefs.get(this, "theme", "system");
        String[] themes = {"system", "light", "dark"};
        // Maps the stored theme to a segment index; any value other than "light" or "dark" selects
        // Auto. The themes array keeps the same order, so a tapped index maps back to the stored
        // value.
        int picked = "light".equals(theme) ? 1 : "dark".equals(theme) ? 2 : 0;
        LinearLayout seg = ui.seg(new String[] {"Auto", "Day", "Night"}, picked,
                i -> pickTheme(name, themes, i));
        sh.addView(ui.field("Theme", seg));
        RoomSession s = RoomSession.current();
        // Sound rows appear only with a live room, and each opens that room's screen on a given
        // panel.
        if (s != null && !s.isClosed()) {
            sh.addView(section("Sound \u00b7 " + s.roomName()));
            sh.addView(settingRow(R.drawable.ic_eqbars, "Equalizer", "Bands, bass and loudness",
                    v -> openEqualizer(s, v)));
            sh.addView(settingRow(R.drawable.ic_device, "This device & output",
                    "Level, channel, delay \u00b7 headset, Bluetooth", v -> openOutput(s, v)));
            sh.addView(settingRow(R.drawable.ic_history, "Sleep timer", "Stop this phone later",
                    v -> openSleepTimer(s, v)));
        }
        sh.addView(section("Updates"));
        boolean devMode = AppConfig.devMode(this);
        com.google.android.material.switchmaterial.SwitchMaterial devSwitch = new com.google.android.material.switchmaterial.SwitchMaterial(this);
        devSwitch.setText("Developer mode \u00b7 get test releases");
        devSwitch.setTextColor(ui.text);
        devSwitch.setChecked(devMode);
        devSwitch.setOnCheckedChangeListener((button, on) -> onDevModeChanged(button, on));
        sh.addView(devSwitch, Ui.fillW());
        sh.addView(ui.muted("Version " + AppUpdate.installedName(this) + " ("
                + AppUpdate.installedCode(this) + ")" + (devMode ? " \u00b7 developer mode" : ""),
                12), ui.margins(Ui.fillW(), 0, 2, 0, 0));
        sh.addView(section("Online server"));
        sh.addView(settingRow(R.drawable.ic_link, Prefs.server(this).replaceAll("^https?://|/$", ""),
                "local".equals(Prefs.mode(this)) ? "Not used by Local rooms \u00b7 tap to change"
                        : "Where online rooms live \u00b7 tap to change", v -> openServerSheet(v)));
        sh.addView(section("Permissions \u00b7 " + Perms.summary(this)));
        // Each group is read as {permission, title, detail}; only the first entry is checked and
        // requested.
        for (String[] group : Perms.list()) {
            boolean has = Perms.has(this, group[0]);
            sh.addView(permRow(group[1], group[2], has, v -> askSinglePerm(group, v)));
        }
        boolean batteryFree = Perms.batteryFree(this);
        sh.addView(permRow("Keep playing in the background",
                "Stops the phone from freezing SyncWave with the screen locked", batteryFree,
                v -> requestBattery(v)));
        // "Allow all" appears while any listed permission is missing or the battery exemption is
        // off.
        if (!Perms.missing(this).isEmpty() || !batteryFree) {
            sh.addView(ui.button("Allow all", R.drawable.ic_check, 0, v -> allowPerms(v)),
                    ui.margins(Ui.fillW(), 0, 4, 0, 0));
        }
        sh.addView(section("Developer"));
        Developer.Info d = Developer.cached();
        sh.addView(settingRow(R.drawable.ic_link, "Website", Developer.site().replace("https://", ""),
                v -> openWebsite(v)));
        sh.addView(settingRow(R.drawable.ic_send, "Email", d.email, v -> mailDeveloper(d, v)));
        sh.addView(settingRow(R.drawable.ic_bell, "Report a bug",
                "Opens your email app with the phone's details filled in", v -> reportBug(v)));
        TextView powered = ui.muted(d.powered, 12);
        powered.setGravity(Gravity.CENTER);
        sh.addView(powered, ui.margins(Ui.fillW(), 0, 14, 0, 0));
        // Registered last, on the same dialog sheet() created for this Settings view.
        sheet.setOnDismissListener(di -> saveNameOnDismiss(name, di));
        Immersive.show(sheet);
    }

    /**
     * Reads pendingUpdate once, so the buttons act on the update shown even if a later check
     * replaces the field.
     */
    private void updateSheet() {
        AppUpdate.Info u = pendingUpdate;
        if (u == null) return;
        ViewGroup sh = sheet("Update available");
        sh.addView(ui.muted("SyncWave " + u.versionName + " is ready (you have "
                + AppUpdate.installedName(this) + ").", 14), ui.margins(Ui.fillW(), 0, 0, 0, 10));
        if (u.notes != null && !u.notes.isEmpty()) {
            sh.addView(ui.muted(u.notes, 13), ui.margins(Ui.fillW(), 0, 0, 0, 14));
        }
        sh.addView(ui.button("Download & update", R.drawable.ic_download, 0, v -> downloadUpdate(u, v)),
                ui.margins(Ui.fillW(), 0, 0, 0, 8));
        sh.addView(ui.button("Open download page", 0, 2, v -> openUpdateBrowser(u, v)), Ui.fillW());
        Immersive.show(sheet);
    }

    /** Update icon with a red dot, shown in the top bar. */
    private View updateBadge() {
        // The red dot sits in the top-right corner, 6dp in, over the warning-colored download
        // icon.
        FrameLayout badge = new FrameLayout(this);
        badge.addView(ui.icon(R.drawable.ic_download, "Update available", ui.warn, 40,
                v -> updateBadgeTap(v)));
        View dot = new View(this);
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        g.setColor(ui.bad);
        dot.setBackground(g);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ui.px(10), ui.px(10));
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.topMargin = ui.px(6);
        lp.rightMargin = ui.px(6);
        badge.addView(dot, lp);
        return badge;
    }

    /** Replaces any open sheet with a new bottom sheet and returns its body. */
    private LinearLayout sheet(String title) {
        // Only one sheet exists at a time; opening any sheet closes the previous one, which is how
        // the guide steps replace each other.
        if (sheet != null) sheet.dismiss();
        sheet = new BottomSheetDialog(this);
        // Reset here so every non-Settings sheet clears the flag; settingsSheet sets it again
        // afterwards.
        settingsShown = false;
        LinearLayout body = ui.col();
        body.setPadding(ui.px(20), ui.px(14), ui.px(20), ui.px(24));
        body.setBackground(ui.round(ui.surface, 22, ui.line));
        LinearLayout head = ui.row();
        head.addView(ui.text(title, 20, ui.text, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(ui.icon(R.drawable.ic_x, "Close", ui.muted, 40, v -> dismissSheet(v)));
        body.addView(head, Ui.fillW());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(body);
        sheet.setContentView(scroll);
        // The listener runs once the dialog's views exist, which is when the container can be
        // found and restyled.
        sheet.setOnShowListener(d -> styleSheetShown(d));
        return body;
    }

    /**
     * After the permission dialog: if a permission is still missing and
     * Android will no longer ask for it, open the app's system settings;
     * otherwise show Settings again.
     */
    void afterPermsAsked(String[] denied) {
        // A permission that is still denied while shouldShowRequestPermissionRationale returns
        // false cannot be asked for again by dialog, so the app's system settings page is the only
        // remaining way. One such permission is enough to go there.
        for (String p : denied) {
            if (!Perms.has(this, p)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
                Perms.appSettings(this);
                return;
            }
        }
        // Otherwise Settings is rebuilt so the rows show the new grant state.
        settingsSheet();
    }

    void runPermsThen(Map<String, Boolean> result) {
        Runnable then = permsThen;
        // Cleared before running, so a callback that starts another request can set a fresh
        // follow-up without it being lost.
        permsThen = null;
        if (then != null) then.run();
    }

    /**
     * Every request from Settings is followed by afterPermsAsked with the same list.
     */
    private void askPerms(String[] wanted) {
        permsThen = () -> afterPermsAsked(wanted);
        perms.launch(wanted);
    }

    /** Asks once at start for the runtime permissions this Android version uses. */
    private void askRunPerms() {
        // Example: on SDK 32 five permissions are wanted (storage, fine location and the three
        // Bluetooth ones); on SDK 33 and later six (nearby Wi-Fi, audio media, notifications and
        // the Bluetooth three); below 31 only the first two.
        List<String> wanted = new ArrayList<>();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 33) {
            wanted.add("android.permission.NEARBY_WIFI_DEVICES");
            wanted.add("android.permission.READ_MEDIA_AUDIO");
            wanted.add("android.permission.POST_NOTIFICATIONS");
        } else {
            wanted.add("android.permission.READ_EXTERNAL_STORAGE");
            wanted.add("android.permission.ACCESS_FINE_LOCATION");
        }
        if (sdk >= 31) {
            wanted.add("android.permission.BLUETOOTH_SCAN");
            wanted.add("android.permission.BLUETOOTH_ADVERTISE");
            wanted.add("android.permission.BLUETOOTH_CONNECT");
        }
        List<String> missing = new ArrayList<>();
        for (String p : wanted) {
            if (!Perms.has(this, p)) missing.add(p);
        }
        if (!missing.isEmpty()) {
            // Clears any leftover follow-up, so this startup request ends silently.
            permsThen = null;
            try {
                perms.launch(missing.toArray(new String[0]));
            } catch (Exception ignored) {}
        }
    }

    void openAccount(View v) {
        startActivity(new Intent(this, AccountActivity.class));
    }

    /** Fills an account block: name and email when signed in, with the signed-in block shown
     *  and the sign-in prompt hidden; the reverse when signed out. */
    static void showAccountInfo(MainActivity a, TextView name, TextView email, View prompt, LinearLayout block) {
        // Name and email are filled in even when signed out; only the visibility of the two blocks
        // depends on the signed-in state.
        boolean in = Account.signedIn(a);
        name.setText(Account.name(a));
        email.setText(Account.user(a).optString("email"));
        prompt.setVisibility(in ? View.GONE : View.VISIBLE);
        block.setVisibility(in ? View.VISIBLE : View.GONE);
    }

    void openSettings(View v) {
        settingsSheet();
    }

    /**
     * Cancel has no listener, so it just closes the dialog and the callback stays enabled.
     */
    private void confirmExit(OnBackPressedCallback self) {
        new SwDialog(this).setTitle("Exit " + AppConfig.name(this) + "?")
                .setPositiveButton("Exit", (d, w) -> exitConfirmed(self, d, w))
                .setNegativeButton("Cancel", null).show();
    }

    void exitConfirmed(OnBackPressedCallback self, DialogInterface d, int w) {
        // Let the system handle this one back press, then restore the callback.
        self.setEnabled(false);
        // With the callback disabled, the dispatcher falls through to the default back behavior
        // and leaves the screen instead of showing this dialog again. The callback is switched
        // back on afterwards for later back presses.
        getOnBackPressedDispatcher().onBackPressed();
        self.setEnabled(true);
    }

    void openDjFromRoom(String id, String adminToken) {
        openDj(id, adminToken);
    }

    /**
     * Clears startingDj so the user can try again after the toast.
     */
    void onDjRoomFailed(Exception e) {
        startingDj = false;
        toast("Could not start the decks: " + e.getMessage());
    }

    static void randomizeRoomName(EditText name, View v) {
        name.setText(RoomNames.random());
    }

    /**
     * Updates both the stored choice and the chip colors; doCreateRoom reads makePublic only when
     * Create is pressed.
     */
    void selectPrivate(TextView priv, TextView pub, View v) {
        makePublic[0] = false;
        markPrivacyChips(priv, pub, false);
    }

    void toastCreateError(Exception e) {
        toast("Could not create the room: " + e.getMessage());
    }

    /**
     * Returning true marks every editor action as handled, whatever key or action id triggered it.
     */
    static boolean runOnEditorAction(Runnable r, TextView v,
                                             int id, KeyEvent e) {
        r.run();
        return true;
    }

    static void invokeOnClick(Runnable r, View v) {
        r.run();
    }

    void selectPublic(TextView priv, TextView pub, View v) {
        makePublic[0] = true;
        markPrivacyChips(priv, pub, true);
    }

    /** Offline: show the offline note and hide the privacy choice. */
    private void applyPrivacyMode(TextView online, TextView offline,
                                  View note, LinearLayout privacy) {
        // The same chip styling helper is used here: the second chip (Offline) is highlighted when
        // offlineMode is set.
        markPrivacyChips(online, offline, offlineMode[0]);
        note.setVisibility(offlineMode[0] ? View.VISIBLE : View.GONE);
        privacy.setVisibility(offlineMode[0] ? View.GONE : View.VISIBLE);
    }

    void selectBothMode(Runnable show, View v) {
        offlineMode[0] = false;
        // The mode is saved immediately, so it sticks even if the sheet is closed without creating
        // a room, and it also changes how typed codes are handled in submitJoinText.
        Prefs.setMode(this, "both");
        show.run();
    }

    void selectLocalMode(Runnable show, View v) {
        offlineMode[0] = true;
        Prefs.setMode(this, "local");
        show.run();
    }

    /**
     * Trims the name and falls back to a random one when it is empty, then hands the network or
     * hub work to the io thread.
     */
    void createNamed(EditText name) {
        String n = name.getText().toString().trim();
        String finalName = n.isEmpty() ? RoomNames.random() : n;
        io.execute(() -> doCreateRoom(finalName));
    }

    /**
     * Runs on the io thread. Every path back to the screen goes through runOnUiThread, and any
     * exception from either branch becomes an error toast.
     */
    void doCreateRoom(String n) {
        try {
            // Offline: the room is created by the on-phone hub and mapped to its loopback URL, so
            // the room screen talks to this phone.
            if (offlineMode[0]) {
                JSONObject r = LocalHub.get(this).createRoom(n, true);
                String id = r.getString("id"), token = r.getString("adminToken");
                Prefs.setRoomServer(this, id, LocalHub.loopbackUrl());
                runOnUiThread(() -> dismissAndOpenRoom(id, token));
            } else {
                Api api = api();
                // Online: the server returns the new id and the admin token; LAN visibility is
                // requested both in the create body and, below, through a separate call.
                JSONObject r = api.post("/rooms", new JSONObject().put("name", n)
                        .put("public", makePublic[0]).put("lanVisible", true));
                String id = r.getString("id"), token = r.getString("adminToken");
                try { // best effort: a failure here does not stop the room
                    api.setAdminToken(token);
                    api.call("POST", "/rooms/" + id + "/lan-visibility", null,
                            new JSONObject().put("visible", true));
                } catch (Exception ignored) {}
                runOnUiThread(() -> dismissAndOpenRoomAlt(id, token));
            }
        } catch (Exception e) {
            runOnUiThread(() -> toastCreateError(e));
        }
    }

    /**
     * Closes the Host sheet, then stores the admin token and opens the room as host.
     */
    void dismissAndOpenRoom(String id, String adminToken) {
        sheet.dismiss();
        openRoom(id, adminToken);
    }

    void dismissAndOpenRoomAlt(String id, String adminToken) {
        sheet.dismiss();
        openRoom(id, adminToken);
    }

    /**
     * Card and button taps both start the DJ flow with no preset action.
     */
    void startDjFromCard(View v) {
        startOfflineDj();
    }

    void startDjFromButton(View v) {
        startOfflineDj();
    }

    void hostRoomTap(View v) {
        if (Access.allow(this, "music_player")) createSheet();
    }

    void joinRoomTap(View v) {
        if (Access.allow(this, "music_player")) joinSheet();
    }

    void footerUpdateTap(View v) {
        updateSheet();
    }

    /** Manual update check from the footer. */
    void checkUpdateTap(View v) {
        // Unlike the onResume check, this listener rebuilds and opens the update sheet every time
        // it finds an update, and says so when there is none.
        toast("Checking for an update…");
        updateNotified = false; // an update found now notifies again
        AppUpdate.check(this, new AppUpdate.Listener() {
            @Override public void onUpdate(AppUpdate.Info u) {
                pendingUpdate = u; // shows the update badge
                build();
                updateSheet();
            }

            @Override public void onNone() {
                toast("You're on the latest version ("
                        + AppUpdate.installedName(MainActivity.this) + ")");
            }
        });
    }

    void openDeveloperSite(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Developer.site()))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception e) {
            toast("Couldn't open the browser");
        }
    }

    /**
     * Decides by shape: any slash or question mark means a link, 4 to 12 letters or digits mean a
     * code, anything else is refused. Example: "AB12cd" becomes the code "ab12cd".
     */
    void submitJoinText(EditText codeOrLink) {
        String text = codeOrLink.getText().toString().trim();
        if (text.isEmpty()) {
            toast("Enter a room name or code");
        } else if (text.contains("/") || text.contains("?")) {
            if (sheet != null) sheet.dismiss();
            parseLink(Uri.parse(text.startsWith("http") ? text : "https://" + text));
        } else if (text.matches("(?i)[a-z0-9]{4,12}") && !text.contains(" ")) {
            if (sheet != null) sheet.dismiss();
            // In local mode a bare code cannot be resolved through a server, so it goes to the
            // radar screen to search for it nearby; otherwise it opens through the saved server
            // with no admin token.
            if ("local".equals(Prefs.mode(this))) {
                startActivity(new Intent(this, RadarActivity.class)
                        .putExtra("code", text.toLowerCase()));
            } else {
                openRoom(text.toLowerCase(), null);
            }
        } else {
            toast("Use a room code, or open Public rooms to search by name");
        }
    }

    /**
     * Like runOnEditorAction: consumes every editor action after running the join attempt.
     */
    static boolean runOnJoinEditorAction(Runnable r, TextView v,
                                                 int id, KeyEvent e) {
        r.run();
        return true;
    }

    static void invokeJoinClick(Runnable r, View v) {
        r.run();
    }

    /**
     * Each join option closes the Join sheet before leaving, so it is not waiting when the user
     * comes back.
     */
    void openRadar(View v) {
        if (sheet != null) sheet.dismiss();
        startActivity(new Intent(this, RadarActivity.class));
    }

    void openPublicRooms(View v) {
        if (sheet != null) sheet.dismiss();
        startActivity(new Intent(this, PublicRoomsActivity.class));
    }

    void openQrScan(View v) {
        if (sheet != null) sheet.dismiss();
        QrJoin.launch(scanner);
    }

    void openLiveTv(View v) {
        if (Access.allow(this, "live_tv")) {
            startActivity(new Intent(this, TvActivity.class));
        }
    }

    void openRemote(View v) {
        if (Access.allow(this, "remote")) {
            startActivity(new Intent(this, RemoteActivity.class));
        }
    }

    void openStore(View v) {
        if (Access.allow(this, "store")) {
            StoreActivity.open(this, 0, -1);
        }
    }

    void openSamples(View v) {
        if (Access.allow(this, "samples")) {
            SamplePackActivity.open(this);
        }
    }

    /**
     * The player sheet is passed along as a callback that the web screen can call to open it.
     */
    void openFeature(JSONObject f, View v) {
        WebActivity.open(this, f, this::playerSheet);
    }

    void showGuide(View v) {
        guide();
    }

    void openRoomTap(String id, View v) {
        startActivity(new Intent(this, RoomActivity.class).putExtra("room", id)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    /**
     * Storing the code-to-server mapping before starting lets the room screen reach the LAN server
     * that announced the room.
     */
    void joinNearbyRoom(String code, String server, View v) {
        if (!Access.allow(this, "music_player")) return;
        Prefs.setRoomServer(this, code, server);
        Prefs.addRecentRoom(this, code);
        startActivity(new Intent(this, RoomActivity.class).putExtra("room", code));
    }

    /**
     * The anchor view is ignored; the click is replayed on the content so its own listener runs.
     */
    static void forwardClick(View target, View anchor) {
        target.performClick();
    }

    void playerHostTap(View v) {
        if (sheet != null) sheet.dismiss();
        createSheet();
    }

    void playerJoinTap(View v) {
        if (sheet != null) sheet.dismiss();
        joinSheet();
    }

    void playerServerTap(View v) {
        serverSheet();
    }

    /**
     * Stores the raw text, then rebuilds so the player sheet and Settings read the new server; the
     * toast reads the setting back.
     */
    void saveServer(EditText u, View v) {
        Prefs.setServer(this, u.getText().toString());
        sheet.dismiss();
        build();
        toast("Server: " + Prefs.server(this));
    }

    void useDefaultServer(View v) {
        Prefs.setServer(this, Prefs.DEFAULT_SERVER);
        sheet.dismiss();
        build();
    }

    /**
     * Returning false lets the default handling of the Done action continue after the name is
     * saved.
     */
    boolean saveNameOnEditor(EditText n, TextView tv,
                                     int id, KeyEvent e) {
        saveName(n);
        return false;
    }

    void saveNameOnFocusLoss(EditText n, View v, boolean hasFocus) {
        if (!hasFocus) saveName(n);
    }

    /**
     * Saves any pending name edit and closes the sheet before the theme is applied.
     */
    private void pickTheme(EditText name, String[] themes, int i) {
        saveName(name);
        Prefs.put(this, "theme", themes[i]);
        if (sheet != null) sheet.dismiss();
        App.applyTheme(themes[i]);
    }

    /** Re-surface every missing permission (the "Allow all" button). */
    void allowPerms(View v) {
        // With no runtime permission missing, the button can only be showing because of the
        // battery exemption, so that request is made instead.
        List<String> missing = Perms.missing(this);
        if (missing.isEmpty()) {
            Perms.batteryRequest(this); // the one special-access step
        } else {
            askPerms(missing.toArray(new String[0]));
        }
    }

    /** Open the developer's website in the browser. */
    void openWebsite(View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Developer.site()))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (Exception e) {
            toast("Couldn't open the browser");
        }
    }

    /** Pre-fill an email to the developer address. */
    void mailDeveloper(Developer.Info d, View v) {
        mail(d.email, "SyncWave", null);
    }

    /** Pre-fill a bug report with version + device details already filled in. */
    void reportBug(View v) {
        // The body leaves blank lines for the user's description above the app version, Android
        // release, SDK level and device model.
        String body = "What happened? Steps to make it happen again:\n\n\n"
                + "App: " + AppUpdate.installedName(this)
                + " (" + AppUpdate.installedCode(this) + ")\n"
                + "Android: " + Build.VERSION.RELEASE
                + " (SDK " + Build.VERSION.SDK_INT + ")\n"
                + "Phone: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
        mail(Developer.bugEmail(), "SyncWave bug: ", body);
    }

    /** Store the device name when the settings sheet closes. */
    void saveNameOnDismiss(EditText name, DialogInterface d) {
        saveName(name);
    }

    void openEqualizer(RoomSession s, View v) {
        openInRoom(s, "sub:eq");
    }

    void openOutput(RoomSession s, View v) {
        openInRoom(s, "output");
    }

    void openSleepTimer(RoomSession s, View v) {
        openInRoom(s, "sub:sleep");
    }

    /**
     * Clears the current offer and checks again, because the set of offered releases depends on
     * this mode.
     */
    private void onDevModeChanged(CompoundButton button, boolean on) {
        AppConfig.setDevMode(this, on);
        toast(on ? "Developer mode on: test releases are offered as updates"
                : "Developer mode off: only releases for everyone");
        pendingUpdate = null;
        checkAppUpdate();
    }

    void openServerSheet(View v) {
        serverSheet();
    }

    /** Ask for one permission (the "Allow" button). */
    void askSinglePerm(String[] group, View v) {
        askPerms(new String[] { group[0] });
    }

    /** Open the system "don't optimize battery" request. */
    void requestBattery(View v) {
        Perms.batteryRequest(this);
    }

    /** Dismiss the current sheet (the "Close" button). */
    void dismissSheet(View v) {
        sheet.dismiss();
    }

    /** Clear the default sheet background and open the sheet fully. */
    void styleSheetShown(DialogInterface d) {
        // The default container is made transparent so the body's own rounded background shows,
        // and it is expanded fully so tall sheets open at full height.
        View bg = sheet.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bg != null) {
            bg.setBackgroundColor(0x00000000);
            BottomSheetBehavior.from(bg)
                    .setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Runs on the io thread from startOfflineDj and always creates a room on this phone.
     */
    void createLocalDjRoom() {
        createDjRoom(true);
    }

    void updateBadgeTap(View v) {
        updateSheet();
    }

    void downloadUpdate(AppUpdate.Info u, View v) {
        if (sheet != null) sheet.dismiss();
        AppUpdate.downloadAndInstall(this, u);
    }

    void openUpdateBrowser(AppUpdate.Info u, View v) {
        if (sheet != null) sheet.dismiss();
        AppUpdate.openBrowser(this, u.url);
    }

    /** The online DJ room never got its host: try again offline. */
    void retryCreateDj() {
        createDjRoom(true);
    }

    /**
     * Called from a posted runnable, so each retry happens 150 ms after the previous one.
     */
    void continueWait(RoomSession c, int n) {
        waitForHost(c, n + 1);
    }

    /** DJ-only room: private and unlisted, on this phone or on the server. */
    private void createDjRoom(boolean toDj) {
        // The online branch uses lanVisible false and public false, so the room is neither listed
        // nor announced on the LAN. This method runs on the io thread and reports back through
        // runOnUiThread.
        String name = "DJ · " + RoomNames.random();
        try {
            JSONObject r;
            if (toDj) { // offline: the room IS this phone
                LocalHub hub = LocalHub.get(this);
                r = hub.createRoom(name, false);
                Prefs.setRoomServer(this, r.getString("id"),
                        LocalHub.loopbackUrl());
            } else { // private room on the server
                r = api().post("/rooms", new JSONObject().put("name", name)
                        .put("public", false).put("lanVisible", false));
            }
            final String id = r.getString("id"), token = r.getString("adminToken");
            runOnUiThread(() -> openDjFromRoom(id, token));
        } catch (Exception e) {
            // An online attempt falls back to an offline room before giving up.
            if (!toDj) {
                // A failed online attempt retries once on this thread with an on-phone room; if
                // that fails too, the error is reported.
                createDjRoom(true);
            } else {
                runOnUiThread(() -> onDjRoomFailed(e));
            }
        }
    }

    /**
     * Runs on every resume and after a developer-mode change. Only a change in whether an update
     * exists triggers a rebuild, so repeated checks do not redraw the screen.
     */
    private void checkAppUpdate() {
        AppUpdate.check(this, new AppUpdate.Listener() {
            @Override public void onNone() {
                // The badge is cleared only if one was showing, which avoids an extra rebuild when
                // nothing changed.
                if (pendingUpdate != null) {
                    pendingUpdate = null;
                    build();
                }
            }

            @Override public void onUpdate(AppUpdate.Info info) {
                boolean had = pendingUpdate != null;
                pendingUpdate = info;
                if (!had) build();
                // Notifies once per activity instance, even though onResume checks again on every
                // return.
                if (!updateNotified) {
                    updateNotified = true;
                    notifyUpdate(info);
                }
                // The extra arrives through onNewIntent when the notification is tapped. It is
                // removed before the sheet opens so the next resume does not open the sheet again.
                if (getIntent() != null && getIntent().getBooleanExtra("openUpdate", false)) {
                    getIntent().removeExtra("openUpdate");
                    updateSheet();
                }
            }
        });
    }

    private void startOfflineDj() {
        startOfflineDj(null);
    }

    private void startOfflineDj(String djAction) {
        // A second tap while a DJ start is under way, or with DJ access refused, does nothing.
        if (startingDj || !Access.allow(this, "dj")) return;
        this.djAction = djAction;
        RoomSession s = RoomSession.current();
        if (s != null && !s.isClosed()) {
            // An existing DJ session this phone hosts is reopened directly; any other live room
            // must be left first.
            if (s.djStudio && s.isAdmin) {
                DjActivity.openDirect(this, this.djAction);
                return;
            }
            toast("Leave the music room first: the DJ mixer plays on this phone only");
            return;
        }
        // The flag is set before the background work starts, so taps in the meantime are ignored
        // until waitForHost or onDjRoomFailed clears it.
        startingDj = true;
        toast("Opening the decks\u2026");
        io.execute(() -> createLocalDjRoom());
    }

    /** Polls every 150 ms until the session is the host, then opens the mixer. */
    private void waitForHost(RoomSession session, int tries) {
        // Stops silently if the screen is going away or the session was closed, and clears
        // startingDj so a later start can proceed.
        if (isFinishing() || isDestroyed() || session.isClosed()) {
            startingDj = false;
            return;
        }
        if (session.isAdmin) {
            startingDj = false;
            DjActivity.openDirect(this, djAction);
            return;
        }
        // The give-up point comes after 101 waits of 150 ms, about 15 s. A local session gives up
        // with a toast; any other session is closed and a fresh on-phone room is tried.
        if (tries > 100) {
            boolean local = session.isLocal();
            session.close();
            if (local) {
                startingDj = false;
                toast("Could not start the decks. Try again.");
                return;
            }
            io.execute(() -> retryCreateDj());
            return;
        }
        // Posting on the decor view keeps the polling on the UI thread without blocking it.
        getWindow().getDecorView().postDelayed(() -> continueWait(session, tries), 150);
    }

    /**
     * Saves the admin token and the joined marker before opening the session, so it can claim host
     * rights; waitForHost then watches isAdmin.
     */
    private void openDj(String id, String adminToken) {
        Prefs.setAdminToken(this, id, adminToken);
        Prefs.put(this, "joined." + id, "1");
        Prefs.addRecentRoom(this, id);
        RoomSession s = RoomSession.open(this, id);
        // Marks the session as DJ so toLivePlayer and startOfflineDj treat it as a DJ session.
        s.djStudio = true;
        waitForHost(s, 0);
    }

    /**
     * The "open" extra names the panel the room screen should show first.
     */
    private void openInRoom(RoomSession s, String open) {
        if (sheet != null) sheet.dismiss();
        startActivity(new Intent(this, RoomActivity.class).putExtra("room", s.roomId).putExtra("open", open));
    }

    /**
     * Without a token the room is opened as a listener; with one, the token and the joined marker
     * are saved first. Either way the room is added to recents.
     */
    private void openRoom(String id, String adminToken) {
        if (adminToken != null) {
            Prefs.setAdminToken(this, id, adminToken);
            Prefs.put(this, "joined." + id, "1");
        }
        Prefs.addRecentRoom(this, id);
        startActivity(new Intent(this, RoomActivity.class).putExtra("room", id));
    }

    /** Room link: ?r=<id>, optional #admin=<token>; the server is the link's
     *  own address up to the last path slash. */
    private void parseLink(Uri uri) {
        // Requires the r query parameter; the fragment may carry admin=<token> among &-separated
        // parts, and the last such part wins.
        String room = uri.getQueryParameter("r");
        if (room == null || room.isEmpty()) {
            toast("That link isn't a SyncWave room link");
            return;
        }
        String fragment = uri.getFragment();
        String admin = null;
        if (fragment != null) {
            for (String part : fragment.split("&")) {
                if (part.startsWith("admin=")) admin = Uri.decode(part.substring(6));
            }
        }
        String path = uri.getPath() == null ? "/" : uri.getPath();
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        // Only http(s) links with an authority set a per-room server; other links open through
        // whatever server is already stored for that code.
        if (("http".equals(scheme) || "https".equals(scheme))
                && uri.getEncodedAuthority() != null && !uri.getEncodedAuthority().isEmpty()) {
            // The server is the scheme and authority plus the path up to and including its last
            // slash. Example: path "/app/join" gives "/app/"; a path with no slash adds nothing
            // after the authority.
            Prefs.setRoomServer(this, room.toLowerCase(),
                    scheme + "://" + uri.getEncodedAuthority() + path.substring(0, path.lastIndexOf('/') + 1));
        }
        // The code is lowercased for both the server mapping and the open, so both use the same
        // key.
        openRoom(room.toLowerCase(), admin);
    }

    /**
     * Text with "r=" is treated as a link; a bare 4 to 12 character code opens through openRoom
     * whatever the saved mode; anything else is refused with a toast.
     */
    void scanned(String raw) {
        String text = raw.trim();
        if (text.contains("r=")) {
            parseLink(Uri.parse(text.startsWith("http") ? text : "https://" + text));
            return;
        }
        if (text.matches("(?i)[a-z0-9]{4,12}")) {
            openRoom(text.toLowerCase(), null);
            return;
        }
        toast("That QR code isn't a SyncWave room");
    }

    /**
     * A granted row shows a check and "On" and cannot be tapped; a missing one gets an Allow
     * button and a tappable row that share the same listener.
     */
    private View permRow(String title, String detail, boolean allowed, View.OnClickListener l) {
        LinearLayout row = ui.item(false);
        row.setPadding(ui.px(12), ui.px(10), ui.px(10), ui.px(10));
        TextView mark = ui.text(allowed ? "\u2713" : "!", 13, allowed ? ui.good : ui.warn, true);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(ui.round(Ui.alpha(allowed ? ui.good : ui.warn, 0.15f), 999, 0));
        row.addView(mark, ui.margins(Ui.lp(ui.px(26), ui.px(26)), 0, 0, 12, 0));
        row.addView(ui.itemText(title, (allowed ? "Allowed \u00b7 " : "Not allowed \u00b7 ") + detail),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (allowed) {
            row.addView(ui.text("On", 12.5f, ui.good, true));
        } else {
            row.addView(ui.small("Allow", 0, l));
            row.setOnClickListener(l);
        }
        // The params are set on the row itself so that sh.addView(row) keeps the 6dp bottom gap.
        row.setLayoutParams(ui.margins(Ui.fillW(), 0, 0, 0, 6));
        return row;
    }

    /**
     * Rows are returned with their layout params already attached, so callers add them without
     * params.
     */
    private View settingRow(int icon, String title, String detail, View.OnClickListener l) {
        LinearLayout row = ui.item(false);
        row.setPadding(ui.px(12), ui.px(10), ui.px(12), ui.px(10));
        ImageView iv = new ImageView(this);
        iv.setImageResource(icon);
        iv.setColorFilter(ui.accent);
        row.addView(iv, ui.margins(Ui.lp(ui.px(22), ui.px(22)), 0, 0, 12, 0));
        row.addView(ui.itemText(title, detail), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.setOnClickListener(l);
        row.setLayoutParams(ui.margins(Ui.fillW(), 0, 0, 0, 6));
        return row;
    }

    /**
     * Writes only when the trimmed text differs from the stored name, so the several save triggers
     * do not repeat the same write.
     */
    private void saveName(EditText field) {
        String n = field.getText().toString().trim();
        if (!n.equals(Prefs.get(this, "name", ""))) Prefs.setName(this, n);
    }

    private TextView section(String s) {
        TextView t = ui.text(s.toUpperCase(Locale.ROOT), 11.5f, ui.muted, true);
        t.setLetterSpacing(0.1f);
        t.setPadding(ui.px(2), ui.px(16), 0, ui.px(6));
        return t;
    }

    private TextView sectionLabel(String s) {
        TextView t = ui.text(s.toUpperCase(Locale.ROOT), 11.5f, ui.muted, true);
        t.setLetterSpacing(0.14f);
        t.setPadding(ui.px(4), 0, 0, 0);
        return t;
    }

    /** Highlights the first chip when {@code secondOn} is false, else the second. */
    private void markPrivacyChips(TextView first, TextView second, boolean secondOn) {
        // Used for both chip pairs. The selected chip gets the accent fill and no outline, the
        // other gets the surface fill with an outline line.
        first.setBackground(ui.ripple(ui.round(!secondOn ? ui.accent : ui.surface, 999,
                !secondOn ? 0 : ui.line), true));
        first.setTextColor(!secondOn ? ui.accentInk : ui.text);
        second.setBackground(ui.ripple(ui.round(secondOn ? ui.accent : ui.surface, 999,
                !secondOn ? ui.line : 0), true));
        second.setTextColor(secondOn ? ui.accentInk : ui.text);
    }

    /**
     * The address is set both in the mailto URI and in EXTRA_EMAIL. If no app can handle the
     * intent, the address is shown in a toast instead.
     */
    private void mail(String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            startActivity(intent);
        } catch (Exception e) {
            toast("No email app here \u2014 write to " + to);
        }
    }

    private void toast(String msg) {
        App.toast(this, msg);
    }

    /**
     * A new client is built on every call from the current server, device id and name, so a
     * changed setting applies to the next request.
     */
    private Api api() {
        return new Api(Prefs.server(this), Prefs.deviceId(this), Prefs.name(this));
    }
}
