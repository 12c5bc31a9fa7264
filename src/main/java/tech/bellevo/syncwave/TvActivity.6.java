package tech.bellevo.syncwave;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TvActivity extends e.o_2 {
    public interface Pick { void got(String id); }

    private EditText search;
    private ImageButton clearSearchBtn;
    private ExoPlayer player;
    private TextView nowSub;
    private View nowSchedule;
    private boolean lean;
    private final Adapter adapter = new Adapter(0);
    private TextView listInfo;

    private FrameLayout hud;
    private TextView hudTitle, hudSub, hudLive;
    private TextView hudStart, hudEnd;
    private ProgressBar hudProgress;
    private View hudSchedule;
    private ImageButton favBtnHud;
    private ImageButton ppBtn;
    private boolean hudVisible;
    private boolean chromeVisible = true;

    private Set<String> favs;
    private Set<String> hiddenChannels;

    private boolean touchLocked;

    private IptvStore.Channel playing;
    private IptvStore.Channel previous;
    private long readyAt;
    private int streamAt;
    private boolean reportedOk;

    private Ui ui;
    private RecyclerView list;
    private TextView status;
    private List<IptvStore.Channel> all = new ArrayList<>();
    private final List<IptvStore.Channel> shown = new ArrayList<>();
    private String filter = "all", query = "";
    private String countryFilter = "", languageFilter = "", homeCountry = "";
    private TextView hudQuality;

    /** Guide entries (start, stop, title) of the playing channel, in
     *  order, for the HUD and the "now and next" lines. */
    private JSONArray nowNext = new JSONArray();

    /** The clear button shows only while the search box has text. */
    private void paintClearSearch() {
        if (clearSearchBtn != null && search != null) {
            clearSearchBtn.setVisibility(search.getText().length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** The HUD's progress bar: how far the current programme has run,
     *  the position in an on-demand item, or a full bar marked LIVE
     *  when neither is known. */
    private void paintProgress() {
        ProgressBar bar = hudProgress;
        if (bar == null) return;
        JSONObject now = programme(0);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
        if (now != null) {
            // Seconds to milliseconds for Date.
            long start = now.optLong("start") * 1000L, stop = now.optLong("stop") * 1000L;
            long t = System.currentTimeMillis();
            hudStart.setText(df.format(new Date(start)));
            hudEnd.setText(df.format(new Date(stop)));
            // Guide times are in seconds and progress runs 0 to 1000. The stop > start test avoids
            // dividing by zero, and the clamp pins times outside the programme to the ends: 20:00
            // to 21:00 viewed at 20:15 gives 900000 * 1000 / 3600000 = 250.
            bar.setProgress(stop > start ? (int) Math.max(0, Math.min(1000, (t - start) * 1000 / (stop - start))) : 0);
            return;
        }
        // No guide. An on-demand item has a real timeline to show.
        Player pr = player;
        long dur = pr == null ? C.TIME_UNSET : pr.getDuration();
        // Needs a known, positive duration; otherwise the division below would fail or mislead.
        if (pr != null && dur != C.TIME_UNSET && dur > 0 && !pr.isCurrentMediaItemLive()) {
            hudStart.setText(clock(player.getCurrentPosition()));
            hudEnd.setText(clock(dur));
            // Example: 30 minutes into a 2-hour item gives 1800000 * 1000 / 7200000 = 250.
            bar.setProgress((int) (player.getCurrentPosition() * 1000 / dur));
        } else {
            // Live without guide data: the current time and a full bar marked LIVE.
            hudStart.setText(df.format(new Date()));
            hudEnd.setText("LIVE");
            bar.setProgress(1000);
        }
    }

    private void readPrefs() {
        favs = TvPrefs.favorites(this);
        hiddenChannels = TvPrefs.hidden(this);
    }

    private void refilter() {
        // Rebuilds shown from all: settings hide first, then the tab filter, country, language,
        // group and search.
        shown.clear();
        Set<String> hideC = TvPrefs.off(this, "country");
        Set<String> hideG = TvPrefs.off(this, "category");
        Set<String> hideL = TvPrefs.off(this, "language");
        List<IptvStore.Channel> source = all;
        if ("recent".equals(filter)) {
            // Recently watched channels that are still in the list.
            java.util.Map<String, IptvStore.Channel> byKey = new java.util.HashMap<>();
            // With duplicate keys the later channel wins.
            for (IptvStore.Channel c : all) byKey.put(c.key(), c);
            List<IptvStore.Channel> recentList = new ArrayList<>();
            // Keeps the order TvPrefs.recent gives and drops keys no longer among all channels.
            for (String k : TvPrefs.recent(this)) {
                IptvStore.Channel c = byKey.get(k);
                if (c != null) recentList.add(c);
            }
            source = recentList;
        }
        for (IptvStore.Channel ch : source) {
            if (isBroken(ch) || isLocked(ch) || userHides(ch, hideC, hideG, hideL)) continue;
            if ("fav".equals(filter) && !favs.contains(ch.key())) continue;
            if ("featured".equals(filter) && !ch.featured) continue;
            // A picked country narrows the listing, until you search.
            if (!countryFilter.isEmpty() && query.isEmpty() && !countryFilter.equals(ch.country)) continue;
            // Prefix match: the filter keeps any channel whose language begins with it, and drops
            // channels with no language.
            if (!languageFilter.isEmpty() && (ch.language == null || !ch.language.startsWith(languageFilter))) continue;
            // Any filter value other than the four keywords is taken as a group name and must
            // equal the channel's group.
            if (!"all".equals(filter) && !"fav".equals(filter) && !"recent".equals(filter)
                    && !"featured".equals(filter) && !filter.equals(ch.group)) continue;
            if (!query.isEmpty()) {
                String hay = (ch.name + " " + ch.group + " " + country(ch) + " " + (ch.country == null ? "" : ch.country)
                              + " " + (ch.language == null ? "" : ch.language))
                        .toLowerCase(Locale.ROOT);
                if (!hay.contains(query)) continue;
            }
            shown.add(ch);
        }
        // Home-country channels lead the list, unless a country is
        // picked without a search, or the list shows recent channels.
        if ((countryFilter.isEmpty() || !query.isEmpty()) && !homeCountry.isEmpty() && !"recent".equals(filter)) {
            List<IptvStore.Channel> lead = new ArrayList<>();
            List<IptvStore.Channel> rest = new ArrayList<>();
            for (IptvStore.Channel ch : shown) (homeCountry.equals(ch.country) ? lead : rest).add(ch);
            shown.clear(); shown.addAll(lead); shown.addAll(rest);
        }
        adapter.notifyDataSetChanged();
        // The server hint shows only when there are no channels at all; filters that hide every
        // channel give "0 channels".
        if (listInfo != null && all.isEmpty()) {
            listInfo.setText("No channels yet: they appear once the "
                + "manager adds playlists on the server.");
        } else if (listInfo != null) {
            listInfo.setText(shown.size() + " channels");
        }
    }

    private void play(IptvStore.Channel channel) {
        // Runs before playing changes, while it still names the old channel.
        logWatch();
        // Remember the channel being switched away from.
        if (playing != null && playing != channel) previous = playing;
        playing = channel;
        userPaused = false;
        // Stream attempts and readiness are tracked per channel.
        streamAt = 0; reportedOk = false;
        readyAt = 0;
        // Cleared so the HUD and sub line never show the old channel's guide; loadGuide below
        // fills it again.
        nowNext = new JSONArray();
        // Stored under "tv.last" by channel key.
        Prefs.put(this, "tv.last", channel.key());
        showIdleFor(channel);
        // Fit mode 1 when zoomDefault() is set, otherwise 0.
        applyFit(zoomDefault() ? 1 : 0);
        muteRoom();
        setLoading(true);
        status.setVisibility(View.VISIBLE);
        status.setText(loadingText());
        startStream();
        adapter.notifyDataSetChanged();
        paintPlayPause();
        armAutoHide();
        loadGuide(channel);
        if (hudVisible) paintHud();
    }

    private boolean userPaused;

    private void paintPlayPause() {
        if (ppBtn == null || player == null) return;
        // This local shadows the playing field and means "play when ready", not the channel.
        boolean playing = player.getPlayWhenReady();
        ppBtn.setImageResource(playing ? R.drawable.ic_pause
                                       : R.drawable.ic_play);
        ppBtn.setContentDescription(playing ? "Pause" : "Play");
        // While paused, the controls stay on screen (not in lean mode
        // and not while touch is locked).
        if (!playing && !lean && hud != null && !touchLocked) showHud(true, false);
    }

    private void paintHud() {
        // Nothing to paint before the HUD views exist.
        if (hudTitle == null) return;
        hudTitle.setText(playing == null ? "Live TV" : playing.name);
        JSONObject now = programme(0);
        String tag = playing == null ? "" : (playing.group
                + (country(playing).isEmpty() ? "" : " · " + country(playing)));
        hudSub.setText(now != null ? now.optString("title") + "  ·  " + tag : tag);
        boolean live = player != null && player.isCurrentMediaItemLive();
        hudLive.setVisibility(playing == null ? View.GONE : View.VISIBLE);
        // An unknown duration also counts as live; VOD shows only with a known duration on a
        // non-live item.
        hudLive.setText(live || player == null
                || player.getDuration() == C.TIME_UNSET ? "LIVE" : "VOD");
        // Decoded height first. Before the first frame it is zero, so
        // the channel's stored quality label is shown instead.
        int h = player == null ? 0 : player.getVideoSize().height;
        if (h <= 0 && playing != null && playing.quality != null) {
            hudQuality.setText(playing.quality.toUpperCase(Locale.ROOT));
        } else {
            hudQuality.setText(h >= 2160 ? "4K" : h >= 1080 ? "1080p"
                    : h >= 720 ? "HD" : h > 0 ? h + "p" : "");
        }
        // With no height and no stored label the text is empty and the badge is hidden.
        hudQuality.setVisibility(hudQuality.getText().length() != 0 ? View.VISIBLE : View.GONE);
        // The favourite star follows the playing channel.
        boolean fav = playing != null && favs.contains(playing.key());
        if (favBtnHud != null) {
            favBtnHud.setImageResource(fav ? R.drawable.ic_star_on : R.drawable.ic_star);
            favBtnHud.setImageTintList(ColorStateList.valueOf(fav ? 0xFFFFC53D : 0xFFFFFFFF));
        }
        paintProgress();
    }

    /** The live programme, then what is on after it, for the sub line. */
    private void paintNowSub() {
        // Needs both a channel and the sub line view.
        if (playing == null || nowSub == null) return;
        JSONObject now = programme(0);
        JSONObject next = programme(1);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String base = playing.group
                + (country(playing).isEmpty() ? "" : " · " + country(playing));
        String line = now == null ? base
                : "Now: " + now.optString("title")
                        + (next == null ? "" : "  ·  " + df.format(new Date(next.optLong("start") * 1000))
                                + " " + next.optString("title"));
        nowSub.setText(line);
    }

    /** The guide entry at the given place among those not yet ended:
     *  0 is the one airing now (none if the first has not started), 1 the next. */
    private JSONObject programme(int index) {
        // Compared with the guide's start and stop, which are epoch seconds.
        long now = System.currentTimeMillis() / 1000L;
        int found = 0;
        for (int i = 0; i < nowNext.length(); i++) {
            JSONObject item = nowNext.optJSONObject(i);
            if (item != null && item.optLong("stop") > now) {
                // A gap in the guide means nothing airs now, so index 0 gives null. For index 1
                // the count still starts at the first entry not yet ended, whether or not it has
                // started.
                if (index == 0 && item.optLong("start") > now) return null;
                if (found++ == index) return item;
            }
        }
        return null;
    }

    /** The schedule buttons show only when the channel has a guide id. */
    private void paintScheduleButtons() {
        // A null or empty guide id hides both schedule buttons.
        int vis = playing == null || playing.epg == null || playing.epg.isEmpty()
                ? View.GONE : View.VISIBLE;
        if (hudSchedule != null) hudSchedule.setVisibility(vis);
        if (nowSchedule != null) nowSchedule.setVisibility(vis);
    }

    private void pickChannels(Dialog host) {
        // The sheet needs the channel list; with none loaded the user gets a note instead.
        if (all.isEmpty()) { toast("Nothing to choose yet: the channels are still loading"); return; }
        java.util.ArrayList<Modal.Choice> cs = new java.util.ArrayList<>();
        for (IptvStore.Channel ch : all)
            cs.add(new Modal.Choice(ch.key(), ch.name, ch.group
                    + (country(ch).isEmpty() ? "" : " · " + country(ch))));
        Modal.chooseMany(this, "Channels",
                all.size() + " channels · switch off the ones you don't want",
                cs, hiddenChannels, new TvPickListener(this, host));
    }

    private void pickHome(Dialog host) {
        Catalog.Meta m = Catalog.meta();
        // Countries come from the catalog, which is empty until channels load.
        if (m.countries.isEmpty()) { toast("Nothing to choose yet: the channels are still loading"); return; }
        java.util.ArrayList<Modal.Choice> cs = new java.util.ArrayList<>();
        for (Catalog.Item it : m.countries)
            cs.add(new Modal.Choice(it.id, (it.flag.isEmpty() ? "" : it.flag + "  ") + it.name,
                    it.count + " channels"));
        Modal.chooseOne(this, "Home country", "The TV shows this country's channels", cs,
                homeCountry, new TvPickListener(this, host));
    }

    /** Multi-choice sheet over catalog items; the switched-off ids are
     *  kept in TvPrefs under the given preference. */
    private void pickMany(String title, String help, String pref, List<Catalog.Item> items, Dialog host) {
        if (items.isEmpty()) { toast("Nothing to choose yet: the channels are still loading"); return; }
        java.util.ArrayList<Modal.Choice> cs = new java.util.ArrayList<>();
        for (Catalog.Item it : items)
            cs.add(new Modal.Choice(it.id, (it.flag.isEmpty() ? "" : it.flag + "  ") + it.name,
                    it.count + " channels"));
        Modal.chooseMany(this, title, help, cs, TvPrefs.off(this, pref),
                new MultiCallback(this, pref, host, 6));
    }

    /** Single-choice sheet; "All" first, and the empty string chooses it. */
    private void pickOne(String title, List<Catalog.Item> items, String current, Pick pick) {
        java.util.ArrayList<Modal.Choice> cs = new java.util.ArrayList<>();
        // The empty id stands for "All" and clears the filter.
        cs.add(new Modal.Choice("", "All", null));
        // Entries switched off in the settings are not offered.
        Set<String> off = TvPrefs.off(this, title.contains("ountry") ? "country" : "language");
        for (Catalog.Item it : items)
            if (!off.contains(it.id))
                cs.add(new Modal.Choice(it.id, (it.flag.isEmpty() ? "" : it.flag + "  ") + it.name,
                        it.count + " channels"));
        Modal.chooseOne(this, title, null, cs, current, new CallbackRouter(pick, 8));
    }

    private TextView pill(String s, int fill, int color) {
        TextView p = ui.text(s, lean ? 13 : 10.5f, color, true);
        p.setPadding(ui.px(8), ui.px(2), ui.px(8), ui.px(2));
        // Only unfilled pills get a ring.
        GradientDrawable d = ui.round(fill, 6, 0);
        // A fill of 0 is transparent, so the ring keeps the pill visible.
        if (fill == 0) d.setStroke(ui.px(1.5f), 0xCCFFFFFF);
        p.setBackground(d);
        return p;

    }

    private EditText pinInput(String hint) {
        EditText p = ui.input(hint, "");
        // Digits only, and the typed PIN is masked.
        p.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        return p;
    }

    private void pinSetup() {
        EditText old = pinInput("Current PIN"), _new = pinInput("New PIN (4–8 digits, empty to remove)");
        ViewGroup content = ui.col();
        // The current PIN field is added only when a PIN exists.
        if (TvPrefs.hasPin(this)) content.addView(old, ui.margins(Ui.fillW(), 0, 0, 0, 8));
        content.addView(_new, Ui.fillW());
        Modal dlg = Modal.make(this, "PIN lock", "Locked categories (child lock) need this PIN");
        dlg.body.addView(content, Ui.fillW());
        dlg.button("Cancel", 2, null);
        dlg.button("Save", 0, new GenericDispatchRunnable(this, old, _new, dlg, 20));
        dlg.show();
        (TvPrefs.hasPin(this) ? old : _new).requestFocus();
    }

    /** A diagram of the remote's buttons and what each one does. */
    private View remoteDiagram() {
        LinearLayout all = ui.col();
        all.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout tabs = ui.row();
        tabs.setGravity(Gravity.CENTER);
        for (String[] t : new String[][]{{"Home", "TV home"}, {"Live", "Channels"}, {"Player", "Rooms"}}) {
            LinearLayout k = ui.col();
            k.setGravity(Gravity.CENTER);
            TextView p = ui.text(t[0], 12, ui.text, true);
            p.setGravity(Gravity.CENTER);
            p.setPadding(ui.px(10), ui.px(8), ui.px(10), ui.px(8));
            p.setBackground(ui.round(ui.surface2, 12, ui.line));
            k.addView(p);
            k.addView(ui.muted(t[1], 10));
            tabs.addView(k, ui.margins(Ui.wrap(), 6, 0, 6, 0));
        }
        all.addView(tabs, ui.margins(Ui.fillW(), 0, 0, 0, 14));
        // The round direction pad with OK in the middle.
        FrameLayout stick = new FrameLayout(this);
        int w = ui.px(220), h = ui.px(220);
        // A radius of 999 on the 220 by 220 square draws it as a circle.
        stick.setBackground(ui.round(ui.surface, 999, ui.line));
        stick.addView(diagramKey("▲", "Hide list · controls"), new FrameLayout.LayoutParams(ui.px(90), ui.px(56), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        stick.addView(diagramKey("▼", "Show list"), new FrameLayout.LayoutParams(ui.px(72), ui.px(56), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        stick.addView(diagramKey("◀", "Prev CH"), new FrameLayout.LayoutParams(ui.px(72), ui.px(56), Gravity.START | Gravity.CENTER_VERTICAL));
        stick.addView(diagramKey("▶", "Next CH"), new FrameLayout.LayoutParams(ui.px(72), ui.px(56), Gravity.END | Gravity.CENTER_VERTICAL));
        TextView ok = ui.text("OK", 16, 0xFFFFFFFF, true);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(ui.round(0xFFE50914, 999, 0));
        stick.addView(ok, new FrameLayout.LayoutParams(ui.px(72), ui.px(72), Gravity.CENTER));
        all.addView(stick, new LinearLayout.LayoutParams(w, h));
        // The buttons beneath the pad.
        LinearLayout bar = ui.row();
        bar.setGravity(Gravity.CENTER);
        for (String[] b : new String[][]{{"Back", "Hide / leave"}, {"Menu", "Menu & settings"},
                {"▶⏸", "Play / pause"}, {"Clear", "Mute"}}) {
            LinearLayout k = ui.col();
            k.setGravity(Gravity.CENTER);
            TextView p = ui.text(b[0], 12, ui.text, true);
            p.setGravity(Gravity.CENTER);
            p.setPadding(ui.px(12), ui.px(10), ui.px(12), ui.px(10));
            p.setBackground(ui.round(ui.surface2, 14, ui.line));
            k.addView(p);
            k.addView(ui.muted(b[1], 10));
            bar.addView(k, ui.margins(Ui.wrap(), 6, 12, 6, 0));
        }
        all.addView(bar, Ui.fillW());
        // The channel rocker under the bar.
        LinearLayout rocker = ui.row();
        rocker.setGravity(Gravity.CENTER);
        rocker.addView(diagramKey("CH−", "Previous"), ui.margins(Ui.wrap(), 8, 0, 8, 0));
        rocker.addView(ui.text("CH", 14, ui.muted, true));
        rocker.addView(diagramKey("CH+", "Next"), ui.margins(Ui.wrap(), 8, 0, 8, 0));
        all.addView(rocker, ui.margins(Ui.fillW(), 0, 10, 0, 0));
        return all;
    }


    private void reopen(Dialog modal) {
        if (modal != null && modal.isShowing()) {
            // Only a dialog still showing is replaced; a closed one is left closed.
            modal.dismiss(); myTv();
        }
    }

    private void reveal() {
        // -1 when nothing plays or the channel is filtered out, and then no scroll happens.
        int i = playing == null ? -1 : shown.indexOf(playing);
        if (i >= 0 && list != null) {
            list.f0(i);
            // Posted so it runs after the list has laid out the scroll to row i.
            if (lean && chromeVisible) list.post(new TvActivityRunnable2(this, i, 1));

        }
        // In lean mode with the list open the controls hide on a timer; otherwise the on-screen
        // display shows at once.
        if (lean && chromeVisible) armAutoHide(); else osdNow();
    }

}
