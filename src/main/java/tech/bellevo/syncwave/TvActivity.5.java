package tech.bellevo.syncwave;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.G_2;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

public final class TvActivity extends e.o_2 {

    private boolean lean;

    private Ui ui;
    private ExoPlayer player;
    private PlayerView video;
    private int uiNight = -1;
    private String homeCountry = "";
    private IptvStore.Channel playing;
    private boolean reportedOk;

    private static final String F_ALL = "all", F_FAV = "fav", F_RECENT = "recent", F_FEATURED = "featured";
    private String filter = F_ALL;
    private String languageFilter = "";
    private final StringBuilder digits = new StringBuilder();
    private TextView osd, status;
    private HorizontalScrollView bannerRow;
    private LinearLayout banners, chips;
    private final Runnable hideOsd = new TvActivityRunnable(this, 11), tuneDigits = new TvActivityRunnable(this, 12);

    private final Handler h = new Handler(Looper.getMainLooper());
    private List<IptvStore.Channel> all = new ArrayList<>();
    private final List<IptvStore.Channel> shown = new ArrayList<>();
    private final List<String> catKeys = new ArrayList<>();

    private RecyclerView list;

    private Set<String> hiddenChannels;
    private Set<String> favs;
    private Dialog openDialog;
    private boolean unlocked;

    private boolean mutedRoom;

    public final class Holder extends RecyclerView.ViewHolder {
        IptvStore.Channel ch;
        boolean waiting;
        final ImageView logo;
        final SyncLoader loader;
        final TextView name;
        final TextView sub;
        final TextView badge;
        final ImageButton star;

        public Holder(View view, ImageView logo, SyncLoader loader, TextView name, TextView sub, TextView badge,
                ImageButton star) {
            super(view);
            this.logo = logo;
            this.loader = loader;
            this.name = name;
            this.sub = sub;
            this.badge = badge;
            this.star = star;
        }
    }

    private void makePlayer() {
        player = new ExoPlayer.Builder(this).build();
        video.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                playWhenReadyChanged(TvActivity.this);
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // Events arriving while nothing is tuned are ignored.
                if (playing == null) return;
                if (state == Player.STATE_READY) {
                    // Cancel the pending timeout so a channel that did become ready is not failed
                    // later.
                    handlerOf(TvActivity.this).removeCallbacks(getTimeout(TvActivity.this));
                    runSetLoading(TvActivity.this, false);
                    // The big logo stays up while the stream has no picture, e.g. an audio-only
                    // stream reports width 0.
                    getBigLogo(TvActivity.this).setVisibility(
                            getPlayer(TvActivity.this).getVideoSize().width > 0 ? View.GONE : View.VISIBLE);
                    getStatus(TvActivity.this).setVisibility(View.GONE);
                    resetSkips(TvActivity.this);
                    // The broken mark is written back only when the URL was in the broken set.
                    if (brokenSet(TvActivity.this).remove(playing.url))
                        IptvStore.mark(TvActivity.this, "tv.broken", playing.url, false);
                    // Report once per tune that the channel plays.
                    if (!reportedOk) {
                        markReportedOk(TvActivity.this);
                        setReadyAt(TvActivity.this, System.currentTimeMillis());
                        TvPrefs.watched(TvActivity.this, playing.key());
                        // A status already "o" is not reported again; setting it here stops repeat
                        // reports for this channel object.
                        if (!"o".equals(playing.status)) {
                            Catalog.report(TvActivity.this, playing, currentUrlOf(TvActivity.this), true, null);
                            playing.status = "o";
                        }
                        getAdapter(TvActivity.this).notifyDataSetChanged();
                    }
                    // Honour a manual pause: the buffer catching up must not un-pause the player.
                    if (!isUserPaused(TvActivity.this) && !getPlayer(TvActivity.this).getPlayWhenReady())
                        getPlayer(TvActivity.this).play();
                    runPaintHud(TvActivity.this);
                } else if (state == Player.STATE_BUFFERING) runSetLoading(TvActivity.this, true);
                else if (state == Player.STATE_ENDED) runStep(TvActivity.this, 1);
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                // Falling behind the live window is recovered by jumping to the live edge and
                // preparing again instead of failing the channel, and playback resumes only if the
                // user had not paused. Other errors fail with a readable name, e.g.
                // ERROR_CODE_IO_NETWORK_CONNECTION_FAILED becomes "io network connection failed".
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    getPlayer(TvActivity.this).seekToDefaultPosition();
                    getPlayer(TvActivity.this).prepare();
                    if (!isUserPaused(TvActivity.this)) getPlayer(TvActivity.this).play();
                } else runFail(TvActivity.this,
                        e.getErrorCodeName().replace("ERROR_CODE_", "").toLowerCase(Locale.ROOT).replace('_', ' '));
            }

            @Override
            public void onVideoSizeChanged(VideoSize s) {
                if (s.width > 0) getBigLogo(TvActivity.this).setVisibility(View.GONE);
                // Repaint the HUD so it shows the new resolution.
                if (isHudVisible(TvActivity.this)) runPaintHud(TvActivity.this);
            }
        });
        applyVolume();
    }

    // QR code as a bitmap, or null when it cannot be encoded.
    private static Bitmap makeQr(String text, int px) {
        try {
            BitMatrix m = new QRCodeWriter()
                    .encode(text, BarcodeFormat.QR_CODE, px, px);
            int w = m.getWidth(), h = m.getHeight();
            int[] pixels = new int[w * h];
            // Pixels are row-major: dark modules get 0xFF070A1A, light ones white.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
                pixels[y * w + x] = m.get(x, y) ? 0xFF070A1A : 0xFFFFFFFF;
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            // Any encoding failure, such as text too long for a QR code, ends here.
            return null;
        }
    }

    private boolean fastScroll;
    // Newest request first; the oldest are dropped once 48 are waiting.
    private final LinkedBlockingDeque<Runnable> logoQueue = new LinkedBlockingDeque<Runnable>() {
        // New requests go to the head, so the tail holds the oldest; trimming to 47 before the
        // insert keeps at most 48 waiting. Only offer() applies this cap, while add() and the
        // other tail inserts skip it.
        @Override
        public boolean offer(Runnable runnable) {
            while (size() >= 48) pollLast();
            return offerFirst(runnable);
        }
    };
    private final Runnable settle = new TvActivityRunnable(this, 13);

    private void movingFast() {
        if (!fastScroll) {
            fastScroll = true;
            logoQueue.clear();
        }
        h.removeCallbacks(settle);
        // Each call pushes settle back, so it runs 260 ms after the last call of a burst; the logo
        // queue is cleared only on the first call of that burst.
        h.postDelayed(settle, 260);
    }

    private void muteRoom() {
        RoomSession ns = RoomSession.current();
        // Does nothing without an open session or when it is already muted; mutedRoom records that
        // the mute was set here.
        if (ns == null || ns.isClosed() || ns.muted) return;
        ns.muted = true;
        mutedRoom = true;
        if (ns.engine != null) ns.engine.step();
        ns.notifyState();
    }

    // Full-screen: the modal takes the whole screen, not a floating box over the player.

    private void myTv() {
        Dialog dlg = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout page = ui.col();
        page.setBackgroundColor(ui.bg);
        page.setPadding(ui.px(16), ui.px(12), ui.px(16), 0);

        LinearLayout header = ui.row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        View back = ui.icon(R.drawable.ic_back, "Close", ui.text, 44, new DialogClickListener2(dlg, 1));
        back.setFocusable(true);
        header.addView(back);
        LinearLayout headline = ui.col();
        headline.addView(ui.text("My TV", 22, ui.text, true));
        headline.addView(ui.muted("Your channels, choices and settings", 13));
        header.addView(headline, ui.margins(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1),
                6, 0, 0, 0));
        page.addView(header, ui.margins(Ui.fillW(), 0, 0, 0, 6));

        LinearLayout col = ui.col();
        col.setPadding(0, 0, 0, ui.px(24));
        FrameLayout card = new FrameLayout(this);
        // The card never exceeds ui.px(640) and leaves ui.px(32) of screen width spare, matching
        // the page's padding of 16 on each side.
        card.addView(col, new FrameLayout.LayoutParams(
                Math.min(ui.px(640), getResources().getDisplayMetrics().widthPixels - ui.px(32)),
                LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        View focus = accountCard(col, dlg);

        Catalog.Meta m = Catalog.meta();

        col.addView(Modal.section(ui, "What you watch"));
        col.addView(Modal.row(ui, R.drawable.ic_home_tv, "Home country", "Its channels come first and the TV opens on them",
                Modal.badgeArrow(ui, homeCountry.isEmpty() ? "Not set" : nameOf(m.countries, homeCountry), false),
                new TvActivityClick(this, dlg, 0)), gapBelow());
        col.addView(Modal.row(ui, R.drawable.ic_web, "Countries", "Switch whole countries on or off",
                Modal.badgeArrow(ui, onBadge("country", m.countries), false),
                new TvClickListener(this, m, dlg, 0)), gapBelow());
        col.addView(Modal.row(ui, R.drawable.ic_grid, "Categories", "News, sports, movies, kids\u2026",
                Modal.badgeArrow(ui, onBadge("category", m.categories), false),
                new TvClickListener(this, m, dlg, 1)), gapBelow());
        if (!m.languages.isEmpty())
            col.addView(Modal.row(ui, R.drawable.ic_list, "Languages", "Only the languages you understand",
                    Modal.badgeArrow(ui, onBadge("language", m.languages), false),
                    new TvClickListener(this, m, dlg, 2)), gapBelow());
        col.addView(Modal.row(ui, R.drawable.ic_tv, "Channels", "Switch single channels on or off",
                Modal.badgeArrow(ui, hiddenChannels.isEmpty() ? "All on" : hiddenChannels.size() + " off",
                        hiddenChannels.isEmpty()), new TvActivityClick(this, dlg, 1)), gapBelow());
        col.addView(Modal.row(ui, R.drawable.ic_star, "Favorites",
                favs.isEmpty() ? "Tap \u2665 on a channel to add it" : "Show only your favorites",
                Modal.badgeArrow(ui, String.valueOf(favs.size()), false),
                new TvActivityClick(this, dlg, 2)), gapBelow());

        col.addView(Modal.section(ui, "Playback"));
        col.addView(switchRow(R.drawable.ic_next, "Skip channels that don't work",
                "Goes to the next channel by itself", "autoSkip", true, null), gapBelow());
        col.addView(switchRow(R.drawable.ic_download, "Data saver", "Picture up to 480p: uses less mobile data",
                "dataSaver", false, new TvActivityRunnable(this, 1)), gapBelow());

        col.addView(Modal.section(ui, "Safety"));
        boolean pin = TvPrefs.hasPin(this);
        col.addView(Modal.row(ui, R.drawable.ic_gear, "PIN lock",
                pin ? "Locked categories need it \u00b7 tap to change or remove" : "Child lock for locked categories",
                Modal.badgeArrow(ui, pin ? "On" : "Off", pin),
                new TvActivityClickListener(this, 3)), gapBelow());

        col.addView(ui.note(Account.signedIn(this)
                ? "Signed in: these choices are saved to your account and follow you to every phone and TV."
                : "These choices are saved on this device only. Sign in or sign up to keep them on every phone and TV.",
                !Account.signedIn(this)));

        ScrollView scroller = new ScrollView(this);
        scroller.addView(card);
        page.addView(scroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dlg.setContentView(page);

        dlg.setOnDismissListener(new DismissDispatcher(this, dlg, 4));
        openDialog = dlg;
        dlg.show();
        // Focus is requested after show(), when the dialog's views are attached.
        focus.requestFocus();
    }

    private static String nameOf(List<Catalog.Item> items, String id) {
        // The flag and a space are prepended only when the flag is non-empty; an id with no
        // matching item is shown as is.
        for (Catalog.Item i : items) if (i.id.equals(id)) return (i.flag.isEmpty() ? "" : i.flag + " ") + i.name;
        return id;
    }

    // True once per UI-mode change (light/dark).
    private boolean nightChanged(Configuration c) {
        int night = c.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // The first call only records the mode, since uiNight starts at -1, and returns false, so
        // the first configuration never counts as a change.
        boolean changed = uiNight != -1 && night != uiNight;
        uiNight = night;
        return changed;
    }

    private void noLogo(Holder h) {
        h.waiting = false;
        h.loader.setVisibility(View.GONE);
        h.logo.setAlpha(1f);
        h.logo.setImageResource(R.drawable.ic_tv);
        h.logo.setColorFilter(ui.muted);
    }

    private String onBadge(String kind, List<Catalog.Item> items) {
        if (items.isEmpty()) return "";
        Set<String> off = TvPrefs.off(this, kind);
        int n = 0;
        for (Catalog.Item i : items) if (off.contains(i.id)) n++;
        // Counts channels on over the total, e.g. 12 items with 3 off gives "9 / 12". Ids in the
        // off set that match no item are not counted, and an empty list gives an empty badge.
        return n == 0 ? "All on" : (items.size() - n) + " / " + items.size();
    }

    private void onDigit(int d) {
        // At most four digits are collected; a fifth starts a new number, so typing 1, 2, 3, 4, 5
        // shows "Channel 5–".
        if (digits.length() >= 4) digits.setLength(0);
        digits.append(d);
        osd("Channel " + digits + "\u2013");
        h.removeCallbacks(tuneDigits);
        // Every key restarts the wait, so tuneDigits runs 1.5 s after the last digit, not the
        // first.
        h.postDelayed(tuneDigits, 1500);
    }

    private final ActivityResultLauncher<Intent> playlistsLaunch =
            registerForActivityResult(new G_2(7),
                    new TvCallbacks(this, 2));

    private void openAccount() {
        openAccount(null);
    }

    private void openPlaylists() {
        playlistsLaunch.launch(new Intent(this, TvPlaylistsActivity.class));
    }

    private void osd(String text) {
        if (osd == null) return;
        osd.setText(text);
        osd.setVisibility(View.VISIBLE);
        h.removeCallbacks(hideOsd);
        h.postDelayed(hideOsd, 2500);
    }

    private void osdNow() {
        if (playing == null) return;
        int idx = shown.indexOf(playing);
        // The number is 1-based, e.g. the third shown channel reads "3   Name"; a channel outside
        // the shown list gets its name only.
        osd((idx >= 0 ? (idx + 1) + "   " : "") + playing.name);
    }

    private TextView osdView(float sp) {
        TextView t = ui.text("", sp, 0xFFFFFFFF, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(ui.px(16), ui.px(8), ui.px(16), ui.px(8));
        t.setBackground(ui.round(0xCC000000, 14, 0));
        // Keeps the OSD within 62% of screen width, e.g. a 1920 px wide screen gives at most 1190
        // px.
        int w = (int) (getResources().getDisplayMetrics().widthPixels * 0.62f);
        t.setMaxWidth(w);
        t.setVisibility(View.GONE);
        return t;
    }

    private View padded(View child) {
        FrameLayout f = new FrameLayout(this);
        f.setPadding(ui.px(20), ui.px(8), ui.px(20), 0);
        f.addView(child);
        return f;
    }

    private void paintBanners() {
        if (banners == null) return;
        banners.removeAllViews();
        // Banners exist only for the "catalog:server" playlist; an empty list hides the whole row.
        List<Catalog.Banner> bs = "catalog:server".equals(IptvStore.current(this)) ? Catalog.meta().banners : new ArrayList<Catalog.Banner>();
        bannerRow.setVisibility(bs.isEmpty() ? View.GONE : View.VISIBLE);

        // The lean layout uses larger cards, 300×120 instead of 250×100, both at 2.5:1.
        int w = ui.px(lean ? 300 : 250), h = ui.px(lean ? 120 : 100);
        for (Catalog.Banner b : bs) {
            FrameLayout card = new FrameLayout(this);
            card.setFocusable(true);
            card.setClickable(true);
            card.setBackground(ui.ripple(ui.round(0xFF161B2E, 14, 0x33FFFFFF), true));
            card.setForeground(ui.focusRing(false));
            card.setClipToOutline(true);

            ImageView art = new ImageView(this);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(art, new FrameLayout.LayoutParams(-1, -1));

            View scrim = new View(this);
            // The scrim runs dark at the bottom to clear at the top, so the white title stays
            // readable over any image.
            scrim.setBackground(new GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{0xDD000000, 0x00000000}));
            card.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

            LinearLayout txt = ui.col();
            txt.setPadding(ui.px(12), 0, ui.px(12), ui.px(10));
            txt.addView(ui.ellipsize(ui.text(b.title, lean ? 16 : 14, 0xFFFFFFFF, true), 1));
            if (b.subtitle != null && !b.subtitle.isEmpty())
                txt.addView(ui.ellipsize(ui.text(b.subtitle, 11.5f, 0xDDFFFFFF, false), 1));
            card.addView(txt, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

            if (b.image != null && !b.image.isEmpty()) logo(b.image, new CallbackRouter(art, 7), b.image, art, 720);

            card.setOnClickListener(new ClickDispatcher(this, b, 27));
            banners.addView(card, ui.margins(Ui.lp(w, h), 0, 0, 10, 0));
        }
    }

    private void paintChips() {
        if (chips == null) return;
        chips.removeAllViews();
        List<String> pls = IptvStore.playlists(this);
        String me = IptvStore.current(this);
        // Playlist chips appear only when there is more than one playlist to switch between.
        if (pls.size() > 1) {
            for (String pl : pls)
                chips.addView(chip("\u25A4 " + IptvStore.name(this, pl), pl.equals(me),
                        new TvClickListener3(this, pl, 0)), ui.margins(Ui.wrap(), 0, 0, 6, 0));
            sep();
        }
        Catalog.Meta meta = Catalog.meta();
        // The language chip shows only for the "catalog:server" playlist, and only when its
        // countries have more than one language.
        List<Catalog.Item> langs = "catalog:server".equals(me) ? countryLanguages() : new ArrayList<Catalog.Item>();
        if (langs.size() > 1) {
            chips.addView(chip("\uD83D\uDDE3 " + (languageFilter.isEmpty() ? "All languages" : nameOf(meta.languages, languageFilter)) + " \u25BE",
                    !languageFilter.isEmpty(), new TvActivityClickListener(this, 0)),
                    ui.margins(Ui.wrap(), 0, 0, 6, 0));
        }
        chips.addView(chip("\u2699 My TV", false, new TvActivityClickListener(this, 1)),
                ui.margins(Ui.wrap(), 0, 0, 6, 0));
        sep();

        boolean hasFeatured = false;
        // A channel is locked if it is marked nsfw or its category is a locked one.
        boolean hasAdult = false;
        for (IptvStore.Channel c : all) {
            if (c.featured) hasFeatured = true;
            // Once unlocked, no channel counts as locked and the lock chip is not offered.
            if (!unlocked && (c.nsfw || (c.category != null && meta.locked.contains(c.category)))) hasAdult = true;
        }
        ArrayList<String> keys = new ArrayList<>();
        keys.add(F_ALL);
        if (hasFeatured) keys.add(F_FEATURED);
        keys.add(F_FAV);
        if (!TvPrefs.recent(this).isEmpty()) keys.add(F_RECENT);
        if (hasAdult) keys.add("locked");
        keys.addAll(IptvStore.groups(visibleForGroups()));
        // A filter whose key has vanished, e.g. recents cleared or a group gone, falls back to all
        // channels.
        if (!keys.contains(filter)) filter = F_ALL;
        // catKeys leaves out the lock and an empty favourites list.
        catKeys.clear();
        for (String key : keys) if (!"locked".equals(key) && (!F_FAV.equals(key) || !favs.isEmpty())) catKeys.add(key);
        for (String key : keys) {
            chips.addView(
                    chip(catName(key), key.equals(filter), new TvClickListener3(this, key, 1)),
                    ui.margins(Ui.wrap(), 0, 0, 6, 0));
        }
    }

}
