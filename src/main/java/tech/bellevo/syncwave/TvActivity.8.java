package tech.bellevo.syncwave;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.Set;
import base.AppActivity;

public final class TvActivity extends AppActivity {

    /* ── playback ───────────────────────────────────────────────────────── */
    private IptvStore.Channel playing;
    private boolean muted;
    private static final String[] FIT_NAMES = {"Fit", "Fill (zoom)", "Stretch"};

    /* ── controlled widgets ─────────────────────────────────────────────── */
    private Ui ui;
    private boolean lean;
    private FrameLayout videoBox;
    private View chrome;
    private ImageView bigLogo, nowLogo;
    private TextView nowName, nowSub, menuBtn;
    private ImageButton ppBtn, favBtn;
    private FrameLayout hud;
    private FrameLayout panelHost;
    private boolean hudVisible;
    private boolean chromeVisible = true;
    private boolean topOnly;

    /**
     * This handler runs on the main looper because every runnable posted to it touches views.
     */
    private final Handler h = new Handler(Looper.getMainLooper());

    /**
     * The HUD is hidden without moving focus to the play button.
     */
    private final Runnable hideHudLater = () -> showHud(false, false);

    private final Runnable hudTick = new Runnable() {
        @Override public void run() {
            paintProgress();
            // The tick reposts only while the HUD is visible, and hiding it also removes a pending
            // tick, so the loop stops within a second.
            if (hudVisible) h.postDelayed(this, 1000L);
        }
    };

    private Set<String> favs;
    private int fit;

    private void showGuide() {
        Dialog d = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        int sw = dm.widthPixels, sh = dm.heightPixels;
        boolean tv = App.isTv();
        // Side by side unless the screen is a narrow portrait one.
        boolean wideSplit = !(sw <= sh && sw < ui.px(700));
        LinearLayout split = wideSplit ? ui.row() : ui.col();
        split.setBackgroundColor(ui.bg);
        split.setPadding(ui.px(16), ui.px(12), ui.px(16), ui.px(12));

        // ── Body: the remote buttons diagram ──────────────────────────────
        LinearLayout body = ui.col();
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setPadding(ui.px(8), ui.px(4), ui.px(8), ui.px(8));
        TextView title = ui.text("Remote buttons", 20, ui.text, true);
        title.setGravity(Gravity.CENTER);
        body.addView(title, ui.margins(Ui.fillW(), 0, 0, 0, 4));
        TextView intro = ui.muted("Works on every SyncWave screen on this TV: home, live TV, rooms.", 13);
        intro.setGravity(Gravity.CENTER);
        body.addView(intro, ui.margins(Ui.fillW(), 0, 0, 0, 12));

        body.addView(remoteDiagram(), ui.margins(Ui.fillW(), 0, 0, 0, 12));
        TextView extra = ui.muted("Menu: the menu (channels, search, schedule, preferences, account) " +
                "· ↑ on the picture: the top bar (Menu and this guide), ↓ closes it " +
                "· ↓ show channel list · ↑ moves up the list, at the top it hides " +
                "· ←→ / CH± change channel (past a category's end the next one starts) · OK play / pause " +
                "· Guide: channel list · long-press OK on a channel: its options " +
                "· long-press ▶⏸ toggles the list · Clear / Mute: sound · 0–9: channel number · Last: previous channel " +
                "· Red ♥ · Green picture · Yellow sound · Blue / Info this guide " +
                "· CC audio & subtitles.", 12);
        extra.setGravity(Gravity.CENTER);
        body.addView(extra, Ui.fillW());
        // Only non-TV screens get a Got it button in this pane; on a TV the pairing pane supplies
        // a focusable one.
        if (!tv) {
            View got = ui.button("Got it", 0, 0, v -> d.dismiss());
            body.addView(got, ui.margins(Ui.lp(ui.px(220), -2), 0, 14, 0, 0));
        }
        FitBox leftBox = new FitBox(this);
        leftBox.addView(body);
        View xOnly = ui.icon(R.drawable.ic_x, "Close", ui.muted, 44, v -> d.dismiss());
        // It is made focusable so a D-pad can reach the close icon.
        xOnly.setFocusable(true);

        if (!tv) {
            // Not a TV: only the buttons guide, no pairing pane.
            FrameLayout overlay = new FrameLayout(this);
            overlay.setBackgroundColor(ui.bg);
            overlay.setPadding(ui.px(12), ui.px(12), ui.px(12), ui.px(12));
            overlay.addView(leftBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            overlay.addView(xOnly, new FrameLayout.LayoutParams(ui.px(44), ui.px(44), Gravity.END | Gravity.TOP));
            // The non-TV guide never starts the refresh or sets a listener, so it has nothing to
            // clean up and passes null.
            finishGuide(d, overlay, sw, sh, null, xOnly);
            return;
        }

        // Both panes have weight 1 along the split axis, with a zero size on that axis, so each
        // gets half. That is width in a row and height in a column.
        split.addView(leftBox, wideSplit
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        View divider = new View(this);
        divider.setBackgroundColor(ui.line);
        LinearLayout.LayoutParams sep = wideSplit
                ? Ui.lp(ui.px(1), -1) : Ui.lp(-1, ui.px(1));
        split.addView(divider, wideSplit ? ui.margins(sep, 10, 8, 10, 8) : ui.margins(sep, 8, 8, 8, 8));

        // ── Right: connect a phone ────────────────────────────────────────
        // Scan a QR or tap the TV, type the code.
        LinearLayout pairCol = this.ui.col();
        pairCol.setGravity(Gravity.CENTER_HORIZONTAL);
        pairCol.setPadding(this.ui.px(8), this.ui.px(4), this.ui.px(8), this.ui.px(8));
        LinearLayout head = this.ui.row();
        head.setGravity(Gravity.CENTER);
        head.addView(this.ui.text("Connect a phone", 20, this.ui.text, true));
        TextView waiting = this.ui.badge("Waiting", this.ui.accent, Ui.alpha(this.ui.accent, 0.14f));
        waiting.setAllCaps(false);
        head.addView(waiting, this.ui.margins(Ui.wrap(), 10, 0, 0, 0));
        pairCol.addView(head, this.ui.margins(Ui.wrap(), 0, 0, 0, 4));
        TextView sub3 = this.ui.muted("Use your phone as this TV's remote: channels, player buttons and typing.", 13);
        sub3.setGravity(Gravity.CENTER);
        pairCol.addView(sub3, this.ui.margins(Ui.fillW(), 0, 0, 0, 14));

        LinearLayout pair = this.ui.row();
        pair.setGravity(Gravity.CENTER);
        Bitmap qr = makeQr(RemoteServer.pairUrl(this), this.ui.px(160));
        ImageView qrView = new ImageView(this);
        qrView.setContentDescription("QR code to connect a phone remote");
        // If no QR bitmap could be made, an accent-tinted grid icon takes its place and the code
        // is still shown.
        if (qr != null) {
            qrView.setImageBitmap(qr);
            qrView.setBackground(this.ui.round(Color.WHITE, 16, 0));
            qrView.setPadding(this.ui.px(10), this.ui.px(10), this.ui.px(10), this.ui.px(10));
        } else {
            qrView.setImageResource(R.drawable.ic_grid);
            qrView.setColorFilter(this.ui.accent);
        }
        LinearLayout qrCol = this.ui.col();
        qrCol.setGravity(Gravity.CENTER_HORIZONTAL);
        qrCol.addView(qrView, Ui.lp(this.ui.px(160), this.ui.px(160)));
        qrCol.addView(this.ui.muted("Scan with the phone camera", 12),
                this.ui.margins(Ui.wrap(), 0, 6, 0, 0));
        pair.addView(qrCol);
        pair.addView(this.ui.text("or", 13, this.ui.muted, true), this.ui.margins(Ui.wrap(), 12, 0, 12, 0));
        // Code: dots until the server hands one out.
        LinearLayout codeBox = this.ui.col();
        codeBox.setGravity(Gravity.CENTER_HORIZONTAL);
        codeBox.setPadding(this.ui.px(18), this.ui.px(14), this.ui.px(18), this.ui.px(14));
        codeBox.setBackground(this.ui.round(this.ui.surface, 18, this.ui.line));
        codeBox.addView(this.ui.muted("Connect code", 12.5f));
        final TextView code = this.ui.mono("\u00b7\u00b7\u00b7\u00b7", 42, this.ui.text);
        code.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        code.setLetterSpacing(0.18f);
        code.setSingleLine(true);
        code.setGravity(Gravity.CENTER);
        codeBox.setMinimumWidth(this.ui.px(180));
        codeBox.addView(code, this.ui.margins(Ui.wrap(), 0, 4, 0, 4));
        String ip = LanScan.localIpv4Public();
        // With no local IPv4 address, the address line tells the user to join the same Wi-Fi
        // instead.
        TextView where = this.ui.mono(ip != null ? ip + ":8790" : "Same Wi\u2011Fi needed", 11.5f, this.ui.muted);
        where.setSingleLine(true);
        codeBox.addView(where);
        pair.addView(codeBox);
        pairCol.addView(pair, this.ui.margins(Ui.wrap(), 0, 0, 0, 14));

        LinearLayout steps = this.ui.col();
        String[] how = {"Open SyncWave on the phone \u2192 Remote (same Wi\u2011Fi)",
                "Tap this TV, or scan the QR",
                "Type the connect code shown here"};
        for (int i = 0; i < how.length; i++) {
            LinearLayout line = this.ui.row();
            TextView dot = this.ui.text(String.valueOf(i + 1), 12, this.ui.accentInk, true);
            dot.setGravity(Gravity.CENTER);
            dot.setBackground(this.ui.round(this.ui.accent, 999, 0));
            line.addView(dot, this.ui.margins(Ui.lp(this.ui.px(22), this.ui.px(22)), 0, 0, 10, 0));
            line.addView(this.ui.text(how[i], 13.5f, this.ui.text, false));
            steps.addView(line, this.ui.margins(Ui.wrap(), 0, 0, 0, 6));
        }
        pairCol.addView(steps, this.ui.margins(Ui.wrap(), 0, 0, 0, 12));

        // Dismiss: focusable for the D-pad.
        View dismiss = this.ui.button("Got it", 0, 0, v -> d.dismiss());
        dismiss.setFocusable(true);
        pairCol.addView(dismiss, Ui.lp(this.ui.px(240), -2));

        FitBox rightBox = new FitBox(this);
        rightBox.addView(pairCol);
        split.addView(rightBox, wideSplit
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // Start connect: show the current inline code.
        final RemoteServer rs = RemoteServer.get(this);
        final RemoteServer.CodeListener cl = new RemoteServer.CodeListener() {
            @Override
            public void onCode(String c) {
                code.setText(c);
            }

            @Override
            public void onPaired(String token) {
                // The isShowing check keeps a pairing that arrives after the guide has closed from
                // dismissing it a second time.
                if (d.isShowing()) d.dismiss();
            }
        };
        // The first code is shown right away, and the listener then replaces it whenever onCode
        // fires.
        code.setText(rs.showInline(cl));
        // Refresh the code every 45 seconds.
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                code.setText(rs.showInline(cl));
                h.postDelayed(this, 45000L);
            }
        };
        h.postDelayed(refresh, 45000L);

        // Overlay, like the player HUD.
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(ui.bg);
        overlay.addView(split, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        overlay.addView(xOnly, new FrameLayout.LayoutParams(ui.px(44), ui.px(44), Gravity.END | Gravity.TOP));
        finishGuide(d, overlay, sw, sh, new Runnable() {
            @Override
            public void run() {
                // This is the only place the 45-second refresh loop and the inline code listener
                // are undone, so it must stay in the runnable handed to finishGuide.
                h.removeCallbacks(refresh);
                rs.clearInlineCodeListener();
            }
        }, dismiss);
    }

    /* ── HUD ────────────────────────────────────────────────────────────── */
    private void showHud(boolean show, boolean focusPlay) {
        // Until the HUD is built this is a no-op, and hudVisible is left unchanged.
        if (hud == null) return;
        hudVisible = show;
        hud.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            paintHud();
            // Any pending tick is removed before posting, so calling showHud(true) again never
            // stacks a second one-second loop.
            h.removeCallbacks(hudTick);
            h.post(hudTick);
            if (focusPlay) ppBtn.requestFocus();
            armHudHide();
        } else {
            h.removeCallbacks(hudTick);
            // HUD stays hidden; the player keeps focus so D-pad browsing works straight away.
            if (lean && !chromeVisible && videoBox != null) videoBox.requestFocus();
        }
    }

    private void showIdle() {
        bigLogo.setImageResource(R.drawable.brand_mark);
        nowLogo.setImageResource(R.drawable.ic_tv);
        nowLogo.setColorFilter(ui.accent);
        favBtn.setColorFilter(ui.muted);
    }

    private void showIdleFor(IptvStore.Channel c) {
        nowName.setText(c.name);
        // paintNowSub sets the subtitle. For a channel other than the playing one, it is then
        // replaced with the group and country.
        paintNowSub();
        if (playing != c)
            nowSub.setText(c.group + (country(c).isEmpty() ? "" : " · " + country(c)));
        boolean fav = favs.contains(c.key());
        favBtn.setImageResource(fav ? R.drawable.ic_star_on : R.drawable.ic_star);
        favBtn.setColorFilter(fav ? ui.warn : ui.muted);
        bigLogo.setVisibility(View.VISIBLE);
        // The accent tint suits the placeholder icon only. It is cleared again before a real logo
        // bitmap is set, or the logo would be tinted.
        nowLogo.clearColorFilter();
        nowLogo.setImageResource(R.drawable.ic_tv);
        nowLogo.setColorFilter(ui.accent);
        bigLogo.setImageResource(R.drawable.ic_tv);
        logo(c.logo, bmp -> {
            // A failed load leaves the TV placeholder icon in place.
            if (bmp == null) return;
            bigLogo.setImageBitmap(bmp);
            nowLogo.clearColorFilter();
            nowLogo.setImageBitmap(bmp);
        }, c.url, nowLogo);
    }

    /* ── side panel ─────────────────────────────────────────────────────── */
    /**
     * One channel row.
     */
    public final class Holder extends RecyclerView.ViewHolder {
        final ImageView logo;
        final SyncLoader loader;
        final TextView name, sub, badge;
        final ImageButton star;
        IptvStore.Channel ch;
        // Showing the spinner? Decides whether a loaded logo fades in or just appears.
        boolean waiting;

        public Holder(View v, ImageView logo, SyncLoader loader, TextView name,
                      TextView sub, TextView badge, ImageButton star) {
            super(v);
            this.logo = logo;
            this.loader = loader;
            this.name = name;
            this.sub = sub;
            this.badge = badge;
            this.star = star;
        }
    }

    private void showLogo(Holder row, Bitmap bmp) {
        // The flag is read before it is reset, because it alone decides whether to fade.
        boolean wasWaiting = row.waiting;
        row.waiting = false;
        row.loader.setVisibility(View.GONE);
        row.logo.clearColorFilter();
        row.logo.setImageBitmap(bmp);
        if (wasWaiting) {
            // Fade in only where a spinner sat.
            row.logo.setAlpha(0f);
            row.logo.animate().alpha(1f).setDuration(180).start();
        } else {
            // Alpha is forced back to 1 because a reused row may still hold the alpha of a fade
            // that never finished.
            row.logo.setAlpha(1f);
        }
    }

    /* ── menu & settings ────────────────────────────────────────────────── */
    private void showMenu() {
        // The HUD is hidden first so it never sits under an open panel.
        if (hudVisible) showHud(false, false);
        LinearLayout col = ui.col();
        col.addView(section("Watch"));
        col.addView(choice("📺  Channel list", lean ? "↓ on the picture" : null, false, v -> {
            showSide();
        }));
        col.addView(choice("🔍  Search channels", null, false, v -> showSearch()));
        col.addView(choice("🎤  Voice search", null, false, v -> startVoiceSearch(false)));
        if (playing != null && playing.epg != null && !playing.epg.isEmpty())
            col.addView(choice("🕒  Today's schedule", playing.name, false, v -> showSchedule(playing)));
        if (playing != null) {
            col.addView(choice("⏯  Player controls", null, false, v -> showHud(true, true)));
            col.addView(choice(favs.contains(playing.key()) ? "♥  Remove from favorites" : "♥  Add to favorites",
                    playing.name, false, v -> toggleFav(playing)));
        }
        col.addView(choice("🔊  Audio & subtitles", null, false, v -> showTrackMenu()));
        col.addView(section("Preferences"));
        col.addView(toggleRow("Skip channels that don't work", "Goes on to the next channel by itself",
                TvPrefs.flag(this, "autoSkip", true), enabled -> {
                    TvPrefs.setFlag(this, "autoSkip", enabled);
                }));
        col.addView(toggleRow("Data saver", "Picture up to 480p: less mobile data",
                TvPrefs.flag(this, "dataSaver", false), enabled -> {
                    TvPrefs.setFlag(this, "dataSaver", enabled);
                    // The player is rebuilt for the new data saver setting and has no stream
                    // afterwards, so the current channel is started again.
                    rebuildPlayer();
                    if (playing != null) player.play(streamUrl(playing));
                }));
        col.addView(zoomSwitch());
        // fit indexes FIT_NAMES, so it must stay within 0 to 2.
        col.addView(choice("🖼  Picture: " + FIT_NAMES[fit], "OK changes it",
                false, v -> cycleFit()));
        col.addView(choice("⚙  Playback settings", "quality, speed, not working channels",
                false, v -> {
                    closeMenu();
                    startActivity(new Intent(this, IptvSettingsActivity.class));
                }));
        col.addView(choice("🏠  My TV", "home country, categories, channels, PIN", false, v -> {
            closeMenu();
            startActivity(new Intent(this, IptvProfileActivity.class));
        }));
        col.addView(section("More"));
        col.addView(choice(Account.signedIn(this) ? "👤  Account: " + Account.name(this)
                : "👤  Sign in or sign up", null, false, v -> {
            closeMenu();
            startActivity(new Intent(this, Account.signedIn(this)
                    ? AccountActivity.class : LoginActivity.class));
        }));
        col.addView(choice("📋  Playlists", null, false, v -> showPlaylists()));
        col.addView(choice("↻  Reload the channels", null, false, v -> reloadStore()));
        col.addView(choice("🎮  Remote buttons guide", null, false, v -> showGuide()));
        col.addView(choice("←  Leave Live TV", null, false, v -> finish()));
        showPanel("Menu", col);
    }

    private void showPanel(String title, View content) {
        // Only one panel is hosted at a time; opening another replaces it.
        panelHost.removeAllViews();
        // The panel dims the rest of the screen.
        panelHost.setBackgroundColor(0x66000000);
        LinearLayout panel = ui.col();
        // A clickable panel consumes taps inside it, so they do not reach the dimmed host behind
        // it.
        panel.setClickable(true);
        panel.setBackground(ui.round(0xF2101218, 18, 0x22FFFFFF));
        panel.setPadding(ui.px(18), ui.px(14), ui.px(12), ui.px(14));
        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(ui.text(title, lean ? 20 : 17, 0xFFFFFFFF, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View close = ui.icon(R.drawable.ic_x, "Close", 0xCCFFFFFF, 40, v -> closeMenu());
        close.setFocusable(true);
        head.addView(close);
        panel.addView(head, ui.margins(Ui.fillW(), 0, 0, 0, 8));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The panel is as wide as the px cap allows, but never wider than 46% of the screen in
        // lean or wide mode, or 94% otherwise. On a 400 px wide phone, 0.94 gives 376 px.
        int scr = getResources().getDisplayMetrics().widthPixels;
        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(
                Math.min(ui.px(lean ? 440 : 380), (int) (scr * (lean || wide() ? 0.46f : 0.94f))),
                -1, Gravity.END);
        pl.setMargins(ui.px(10), ui.px(10), ui.px(10), ui.px(10));
        panelHost.addView(panel, pl);
        panelHost.setVisibility(View.VISIBLE);
        // An open panel cancels any pending HUD auto-hide.
        h.removeCallbacks(hideHudLater);
        content.findFocus();
        // Focus is settled after layout. If nothing in content holds focus, the close button takes
        // it, so the D-pad always has a target.
        content.post(() -> {
            View first = content.findFocus();
            (first != null ? first : close).requestFocus();
        });
    }

    private void showTopBar(boolean show) {
        // The top bar is handled only in lean mode, and only once chrome exists.
        if (!lean || chrome == null) return;
        // When the bar is already up, this only refocuses Menu. It leaves topOnly and the
        // auto-hide timer alone.
        if (show && chromeVisible) {
            menuBtn.requestFocus();
            return;
        }
        // topOnly records that the bar was opened alone, without the HUD.
        topOnly = show;
        // The top bar and the HUD are not shown together.
        if (show && hudVisible) showHud(false, false);
        chrome.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) menuBtn.requestFocus();
        else if (videoBox != null) videoBox.requestFocus();
        armAutoHide();
    }

    /**
     * The side list is px(380) wide, capped at 46% of the screen width. On a 1280 px screen the
     * cap is 588 px.
     */
    private FrameLayout.LayoutParams sideLp() {
        int sw = getResources().getDisplayMetrics().widthPixels;
        return new FrameLayout.LayoutParams(Math.min(ui.px(380), (int) (sw * 0.46f)), -1, Gravity.END);
    }

    private static String sorry(IptvStore.Channel c) {
        return "Sorry, " + c.name + " isn't available right now.\nWe're working on it and will let you know when it's back.";
    }

    private void sorryDialog(IptvStore.Channel c) {
        // The notify state is read once when the dialog opens, and both the text and the button
        // act on that snapshot.
        boolean notifying = TvPrefs.notifyWhenBack(this).contains(c.key());
        Modal m = Modal.make(this, c.name, c.group + (country(c).isEmpty() ? "" : " · " + country(c)));
        m.body.addView(ui.text("Sorry, this channel isn't available right now. We're working on it.",
                15, ui.text, false), ui.margins(Ui.fillW(), 0, 0, 0, 8));
        m.body.addView(ui.muted(notifying ? "🔔 We'll let you know as soon as it's back."
                : "Want a heads-up when it's back?", 13.5f), Ui.fillW());
        // The dialog is dismissed before tune, so a new dialog raised by tuning is not covered or
        // closed by this one.
        m.button("Try it now", 2, v -> {
            m.dismiss();
            tune(c);
        });
        m.button(notifying ? "Don't notify me" : "Notify me", 0, v -> {
            if (notifying) TvPrefs.removeNotifyWhenBack(this, c.key());
            else TvPrefs.addNotifyWhenBack(this, c.key());
            m.dismiss();
        });
        m.show();
    }

}
