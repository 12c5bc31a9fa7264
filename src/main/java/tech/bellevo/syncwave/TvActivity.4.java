package tech.bellevo.syncwave;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.activity.result.ActivityResult;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import k.T0;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TvActivity extends e.o_2 {
  private final Handler h = new Handler(Looper.getMainLooper());
  /**
   * Background work runs on three threads. Results reach the views only through h, on the main
   * looper.
   */
  private final java.util.concurrent.ExecutorService io =
      java.util.concurrent.Executors.newFixedThreadPool(3);

  private FrameLayout hud;
  private androidx.recyclerview.widget.RecyclerView list;
  private TextView titleSub;
  private TextView listInfo;
  private TextView osd;
  private ImageView nowLogo;
  private ImageView bigLogo;
  private Dialog openDialog;
  private EditText search;
  private ExoPlayer player;
  private Ui ui;

  private List<IptvStore.Channel> all = new ArrayList<>();
  private final List<IptvStore.Channel> shown = new ArrayList<>();
  private IptvStore.Channel playing;
  private IptvStore.Channel previous;
  private String filter = "all";
  private String countryFilter = "";
  private String languageFilter = "";
  private String homeCountry = "";
  private long readyAt;
  private final StringBuilder digits = new StringBuilder();
  private JSONArray nowNext = new JSONArray();
  private boolean fastScroll;
  private boolean hudVisible;
  private boolean touchLocked;
  private boolean panelOpen = true;
  private FrameLayout panelHost;

  private boolean lean;
  private boolean topOnly;
  private boolean chromeVisible = true;
  private Set<String> broken;

  private final Runnable guideAgain = this::reloadGuide;

  private void onGuideLoaded(IptvStore.Channel channel, JSONArray nowNext) {
    // Guide results arrive from the background pool. A result for a channel that is no longer the
    // playing one, compared by reference, is dropped.
    if (playing != channel) {
      return;
    }
    this.nowNext = nowNext;
    paintNowSub();
    if (hudVisible) {
      paintHud();
    }
    // Refresh a little after the current programme ends, but never sooner than a minute.
    JSONObject now = programme(0);
    // The stop time is in seconds, so it is scaled to milliseconds and pushed 5 s past the
    // programme end. For example, a stop 300 s away gives 305000 ms. A missing stop reads as 0 and
    // gives a large negative delay, which the floor below turns into 60000. With no current
    // programme, the refresh waits 900000 ms (15 minutes).
    long delay = now != null ? now.optLong("stop") * 1000L - System.currentTimeMillis() + 5000L : 900000L;
    h.postDelayed(guideAgain, Math.max(60000L, delay));
  }

  private void loadLogoInBackground(Object tag, ImageView view, String url, int size, OnBitmap onBitmap, Runnable fallback) {
    // The row may have been recycled before this task ran.
    if (!tag.equals(view.getTag(R.id.tv_logo_tag))) {
      return;
    }
    Bitmap thumb = CoverArt.loadThumb(url, size);
    h.post(() -> deliverLogo(tag, view, thumb, onBitmap, fallback));
  }

  private static void deliverLogo(Object tag, ImageView view, Bitmap bitmap, OnBitmap onBitmap, Runnable fallback) {
    // Checked again on the main thread, because the row can be rebound while the thumbnail loads.
    // The fallback runs only when the row still matches and no bitmap came back.
    if (tag.equals(view.getTag(R.id.tv_logo_tag))) {
      if (bitmap != null) {
        onBitmap.got(bitmap);
        return;
      }
      if (fallback != null) {
        fallback.run();
      }
    }
  }

  private static void closeMyTv(Dialog dialog, View view) {
    dialog.dismiss();
  }

  private void onMyTvHome(Dialog dialog, View view) {
    pickHome(dialog);
  }

  private void onMyTvCountries(Catalog.Meta meta, Dialog dialog, View view) {
    pickMany("Countries", "Switch off the countries you never watch", "country", meta.countries, dialog);
  }

  private void onMyTvCategories(Catalog.Meta meta, Dialog dialog, View view) {
    pickMany("Categories", "Switch off the kinds of channels you never watch", "category", meta.categories, dialog);
  }

  private void onMyTvLanguages(Catalog.Meta meta, Dialog dialog, View view) {
    pickMany("Languages", "Switch off languages you don't watch", "language", meta.languages, dialog);
  }

  private void onMyTvChannels(Dialog dialog, View view) {
    pickChannels(dialog);
  }

  private void onMyTvFavourites(Dialog dialog, View view) {
    dialog.dismiss();
    filter = "fav";
    paintChips();
    refilter();
  }

  private void onMyTvPin(View view) {
    pinSetup();
  }

  private void onMyTvDismissed(Dialog dialog, DialogInterface dialogInterface) {
    // Clears the reference only if it still points at this dialog, so a newer dialog is not lost.
    if (openDialog == dialog) {
      openDialog = null;
    }
  }

  private void onPlaylistsResult(ActivityResult result) {
    if (result.getResultCode() == RESULT_OK) {
      filter = "all";
      Intent data = result.getData();
      // Forces a refresh only when the result names a playlist to open that IptvStore does not
      // manage; otherwise the cached copy may be used.
      load(data != null && data.getStringExtra("open") != null && !IptvStore.managed(this, data.getStringExtra("open")));
    }
  }

  private void onVoiceResult(ActivityResult result) {
    if (result.getResultCode() == RESULT_OK) {
      Intent data = result.getData();
      if (data != null) {
        ArrayList<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
        // Only the first returned phrase is used.
        if (results != null && !results.isEmpty()) {
          applySearch(results.get(0));
        }
      }
    }
  }

  private void onPrefsResult(ActivityResult result) {
    readPrefs();
    refilter();
  }

  private void onHudIdle() {
    boolean focused = hud != null && hud.hasFocus();
    // In lean mode the HUD stays while it holds focus. Otherwise it hides as soon as playback is
    // meant to run.
    if (player != null && player.getPlayWhenReady() && (!lean || !focused)) {
      showHud(false, false);
      return;
    }
    armHudHide();
  }

  private void onAutoHide() {
    boolean typing = search != null && search.hasFocus();
    // Hides at most one layer per call: lean chrome first, then the top bar, then the wide side
    // panel. Once something is hidden it does not re-arm, and it re-arms only while paused, typing
    // or showing a panel.
    if (player != null && player.isPlaying() && !typing) {
      if (panelHost == null || panelHost.getVisibility() != View.VISIBLE) {
        if (lean && chromeVisible) {
          setLeanChrome(false);
          return;
        }
        if (lean && topOnly) {
          showTopBar(false);
          return;
        }
        if (!lean && wide() && panelOpen) {
          panelOpen = false;
          hideKeyboard();
          applyLayout();
        }
        return;
      }
    }
    armAutoHide();
  }

  private void onStartTimeout() {
    fail("didn't start in 20 s");
  }

  private void reloadGuide() {
    // Local copy, so the null check and the load see the same channel.
    IptvStore.Channel playing = this.playing;
    if (playing != null) {
      loadGuide(playing);
    }
  }

  private void hideOsd() {
    if (osd != null) {
      osd.setVisibility(View.GONE);
    }
  }

  // Tunes to the channel whose number was typed on the remote.
  private void tuneTypedNumber() {
    int number = 0;
    try {
      // An empty or too-long digit string fails to parse and leaves 0, which reports "No channel
      // 0".
      number = Integer.parseInt(digits.toString());
    } catch (NumberFormatException ignored) {}
    // The buffer is cleared on every attempt, so the next keypress starts a new number.
    digits.setLength(0);
    if (number >= 1 && number <= shown.size()) {
      // Numbers are 1-based over the filtered list. Typing 12 plays shown.get(11).
      play(shown.get(number - 1));
      reveal();
      return;
    }
    osd("No channel " + number + " \u00b7 " + shown.size() + " in this list");
  }

  // Binds the logos that were skipped while the list scrolled fast.
  private void onFastScrollEnd() {
    fastScroll = false;
    if (list != null) {
      for (int i = 0; i < list.getChildCount(); i++) {
        RecyclerView.ViewHolder holder = list.K(list.getChildAt(i));
        if (holder instanceof Holder) {
          Holder row = (Holder) holder;
          IptvStore.Channel ch = row.ch;
          // Only rows still on screen whose logo was deferred are bound. Off-screen rows bind when
          // they are reused.
          if (ch != null && row.waiting) {
            bindLogo(row, ch);
          }
        }
      }
    }
  }

  private void onPanelClose(View view) {
    hidePanel();
  }

  private void onReload() {
    load(false);
  }

  private void onPrefsChanged() {
    readPrefs();
    refilter();
  }

  private void onBannerClick(Catalog.Banner banner, View view) {
    // A positive channel id means the banner tunes by sid. If that channel is not loaded, the
    // banner does not fall back to its URL.
    if (banner.channel > 0) {
      for (IptvStore.Channel channel : all) {
        if (channel.sid == banner.channel) {
          play(channel);
          reveal();
          return;
        }
      }
      toast("That channel isn't available right now");
      return;
    }
    String url = banner.url;
    if (url != null && !url.isEmpty()) {
      try {
        // Any failure to start the viewer, such as no handler for the URL, is ignored.
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(banner.url)));
      } catch (Exception ignored) {}
    }
  }

  private void onPlaylistChip(String key, View view) {
    if (key.equals(IptvStore.current(this))) {
      return;
    }
    IptvStore.setCurrent(this, key);
    filter = "all";
    load(false);
  }

  private void onLanguageChip(View view) {
    pickOne("Language", countryLanguages(), languageFilter, this::onLanguagePicked);
  }

  private void onLanguagePicked(String languageFilter) {
    this.languageFilter = languageFilter;
    paintChips();
    refilter();
  }

  private void onMyTvChip(View view) {
    myTv();
  }

  private void onFilterChip(String filter, View view) {
    if ("locked".equals(filter)) {
      askPin();
      return;
    }
    this.filter = filter;
    paintChips();
    refilter();
  }

  private void onChannelsPicked(Dialog dialog, Set hidden) {
    TvPrefs.setHiddenAll(this, hidden);
    readPrefs();
    refilter();
    toast("Saved");
    reopen(dialog);
  }

  private void onHomePicked(Dialog dialog, String homeCountry) {
    if (homeCountry.isEmpty()) {
      return;
    }
    TvPrefs.setHome(this, homeCountry);
    // The home country is never switched off.
    HashSet off = new HashSet<>(TvPrefs.off(this, "country"));
    if (off.remove(homeCountry)) {
      TvPrefs.setOff(this, "country", off);
    }
    this.homeCountry = homeCountry;
    countryFilter = homeCountry;
    filter = "all";
    dropForeignLanguage();
    if (Account.signedIn(this)) {
      try {
        // The account update is a side effect. Its callback does nothing and any failure is
        // swallowed, so local prefs are saved regardless.
        Account.update(this, new JSONObject().put("country", homeCountry), new Account.Done<JSONObject>() {
          @Override
          public void ok(JSONObject object) {}
        });
      } catch (Exception ignored) {}
    }
    paintChips();
    refilter();
    reopen(dialog);
  }

  private void onManyPicked(String group, Dialog dialog, Set off) {
    TvPrefs.setOff(this, group, off);
    // Either active filter is cleared if its value was just switched off, whichever group was
    // edited. Otherwise the list would stay filtered by a hidden value.
    if (off.contains(countryFilter)) {
      countryFilter = "";
    }
    if (off.contains(languageFilter)) {
      languageFilter = "";
    }
    paintChips();
    refilter();
    toast("Saved");
    reopen(dialog);
  }

  private void onPinSave(EditText current, EditText next, Modal modal) {
    // The current PIN is asked for only when one is already set.
    if (TvPrefs.hasPin(this) && !TvPrefs.pinMatches(this, current.getText().toString())) {
      toast("The current PIN is wrong");
      return;
    }
    // An empty PIN removes the lock.
    String pin = next.getText().toString().trim();
    // Only the length is checked, 4 to 8 characters after trimming.
    if (!pin.isEmpty() && (pin.length() < 4 || pin.length() > 8)) {
      toast("Use 4 to 8 digits");
      return;
    }
    TvPrefs.setPin(this, pin);
    toast(pin.isEmpty() ? "PIN removed" : "PIN saved");
    modal.dismiss();
    Dialog openDialog = this.openDialog;
    // The dialog underneath is redrawn to reflect the new PIN, unless it is the PIN modal that was
    // just dismissed.
    if (openDialog != null && openDialog.isShowing() && openDialog != modal.dialog) {
      reopen(openDialog);
    }
  }

  private void focusRow(int position) {
    RecyclerView.ViewHolder holder = list.H(position);
    if (holder != null) {
      holder.itemView.requestFocus();
    }
  }

  private void fetchSchedule(IptvStore.Channel channel) {
    JSONArray array = Catalog.schedule(this, channel.epg);
    h.post(() -> onScheduleLoaded(channel, array));
  }

  private void onScheduleLoaded(IptvStore.Channel channel, JSONArray array) {
    // The result is dropped if the panel was closed while the schedule was fetched.
    if (panelHost.getVisibility() != View.VISIBLE) {
      return;
    }
    showPanel(channel.name + " \u00b7 Schedule", scheduleBody(array));
  }

  // Sorts quality options from the highest value at index 2 down.
  private static int compareQuality(int[] left, int[] right) {
    // Descending by the third element. For example, left 720 and right 1080 gives 360, so right
    // sorts first.
    return right[2] - left[2];
  }

  private static boolean isVideoGroup(TrackGroup group) {
    return group.type == 2;
  }

  private void onSettingsAccount(View view) {
    hidePanel();
    openAccount();
  }

  private void onSettingsReport(IptvStore.Channel channel, View view) {
    sorryDialog(channel);
  }

  private void onQualityAuto(View view) {
    setOverride(2, null, -1);
    settingsPanel();
    osd("Quality: Auto");
  }

  private void onQualityPicked(Tracks.Group group, int[] option, String label, View view) {
    setOverride(2, group, option[1]);
    settingsPanel();
    osd("Quality: " + label);
  }

  private void onSpeedPicked(float speed, View view) {
    player.setPlaybackParameters(new PlaybackParameters(speed));
    settingsPanel();
  }

  private void onFitPicked(int fit, View view) {
    setFit(fit);
    settingsPanel();
  }

  private void onSettingsAutoSkip(Boolean on) {
    TvPrefs.setFlag(this, "autoSkip", on);
  }

  private void onSettingsDataSaver(Boolean on) {
    TvPrefs.setFlag(this, "dataSaver", on);
    applyDataSaver();
  }

  private void onSettingsMyTv(View view) {
    hidePanel();
    myTv();
  }

  private void onSettingsSchedule(View view) {
    hidePanel();
    schedule(playing);
  }

  private static void onGuideClose(Dialog dialog, View view) {
    dialog.dismiss();
  }

  private static void onGuideSkip(Dialog dialog, View view) {
    dialog.dismiss();
  }

  private static void onGuideDone(Dialog dialog, View view) {
    dialog.dismiss();
  }

  private void onGuideDismissed(Runnable pending, RemoteServer server, RemoteServer.CodeListener listener) {
    h.removeCallbacks(pending);
    server.stopInline(listener);
  }

  private void onIdleLogo(Bitmap bitmap) {
    nowLogo.clearColorFilter();
    nowLogo.setImageBitmap(bitmap);
    bigLogo.setImageBitmap(bitmap);
  }

  private void onMenuList(View view) {
    hidePanel();
    if (lean) {
      if (!chromeVisible) {
        setLeanChrome(true);
      }
      return;
    }
    toggleList();
  }

  private void onMenuSearch(View view) {
    hidePanel();
    focusSearch();
  }

  private void onMenuSettings(View view) {
    settingsPanel();
  }

  private void onMenuMyTv(View view) {
    hidePanel();
    myTv();
  }

  private void onMenuAccount(View view) {
    hidePanel();
    openAccount();
  }

  private void onMenuPlaylists(View view) {
    hidePanel();
    openPlaylists();
  }

  private void onMenuReload(View view) {
    hidePanel();
    load(true);
  }

  private void onMenuGuide(View view) {
    hidePanel();
    showGuide();
  }

  private void onMenuExit(View view) {
    finish();
  }

  private void onMenuVoice(View view) {
    hidePanel();
    startVoiceSearch();
  }

  private void onMenuSchedule(View view) {
    schedule(playing);
  }

  private void onMenuInfo(View view) {
    hidePanel();
    if (lean) {
      showTopBar(false);
    }
    showHud(true, true);
  }

  private void onMenuFavourite(View view) {
    toggleFav(playing);
    showMenu();
  }

  private void onMenuAudio(View view) {
    audioPanel();
  }

  private void onMenuAutoSkip(Boolean on) {
    TvPrefs.setFlag(this, "autoSkip", on);
  }

  private void onMenuDataSaver(Boolean on) {
    TvPrefs.setFlag(this, "dataSaver", on);
    applyDataSaver();
  }

  private void onMenuFit(View view) {
    cycleFit();
    showMenu();
  }

  private void onPanelBack(View view) {
    hidePanel();
  }

  // Focuses the first focusable view of the panel body, else its close button.
  private void focusPanel(View body, ImageButton close) {
    View first = firstFocusable(body);
    if (first != null) {
      first.requestFocus();
      return;
    }
    close.requestFocus();
  }

  private void onRetryChannel(Modal modal, IptvStore.Channel channel) {
    modal.dismiss();
    hidePanel();
    // The broken mark is cleared both in memory and in storage before replaying, so the retry
    // starts unmarked.
    broken.remove(channel.url);
    IptvStore.mark(this, "tv.broken", channel.url, false);
    play(channel);
    reveal();
  }

  private void onNotifyToggle(Modal modal, IptvStore.Channel channel, boolean notifying) {
    modal.dismiss();
    setNotify(channel, !notifying);
    // The notifying flag is the state before the toggle, so the message describes what was just
    // switched off or on.
    toast(notifying ? "OK, no notice for " + channel.name
        : "We'll let you know when " + channel.name + " is back");
    if (panelHost.getVisibility() == View.VISIBLE) {
      settingsPanel();
    }
  }

  // Fails only if the user hasn't moved on to another channel meanwhile.
  private void onStreamUnsupported(IptvStore.Channel channel) {
    if (playing == channel) {
      fail("unsupported stream");
    }
  }

  private void onSwitchRow(String key, boolean fallback, T0 toggle, Runnable then, View view) {
    // Inverts the stored flag rather than the switch's own state, so the switch always follows the
    // saved value.
    boolean on = !TvPrefs.flag(this, key, fallback);
    TvPrefs.setFlag(this, key, on);
    toggle.setChecked(on);
    if (then != null) {
      then.run();
    }
  }

  private void onToggleRow(boolean[] state, TextView label, Consumer consumer, View view) {
    boolean was = state[0];
    // The one-element array is the mutable state shared between clicks of this row.
    state[0] = !was;
    label.setText(!was ? "ON" : "OFF");
    label.setBackground(ui.round(state[0] ? -1767148 : 1157627903, 999.0F, 0));
    consumer.accept(state[0]);
  }

  private void onZoomDefault(Boolean zoom) {
    TvPrefs.setFlag(this, "zoomDefault", zoom);
    applyFit(zoom.booleanValue() ? 1 : 0);
    osd(zoom.booleanValue() ? "Every channel fills the screen" : "Every channel shows the whole picture");
  }

  private void lastChannel() {
    IptvStore.Channel previous = this.previous;
    if (previous == null) {
      osd("No last channel yet");
      return;
    }
    play(previous);
    reveal();
  }

  private TextView leanBtn(String text, int icon, View.OnClickListener listener) {
    TextView view = ui.button(text, icon, 2, listener);
    view.setTextColor(-1);
    view.setMinHeight(ui.px(48.0F));
    view.setFocusable(true);
    return view;
  }

  private void load(boolean refresh) {
    String key = IptvStore.current(this);
    titleSub.setText(IptvStore.name(this, key));
    listInfo.setText(!refresh && IptvStore.cached(this, key) ? "Opening\u2026" : "Loading channels\u2026");
    // The loading state is shown only when nothing is playing, so a reload does not cover the
    // picture.
    if (playing == null) {
      setLoading(true);
    }
    io.execute(() -> loadInBackground(key, refresh));
  }

  private void loadGuide(IptvStore.Channel channel) {
    paintScheduleButtons();
    // Any pending refresh is dropped first, so at most one guide refresh is scheduled per channel
    // switch.
    h.removeCallbacks(guideAgain);
    String epg = channel.epg;
    if (epg != null && !epg.isEmpty()) {
      io.execute(() -> fetchGuide(channel));
      return;
    }
    paintNowSub();
  }

  private String loadingText() {
    JSONObject splash = AppConfig.get(this).optJSONObject("splash");
    String text = "";
    if (splash != null) {
      text = splash.optString("loadingText", "");
    }
    if (text.isEmpty()) {
      return "Tuning in\u2026";
    }
    return text;
  }

  private void lockTouch() {
    touchLocked = true;
    showHud(false, false);
    osd("Screen locked: tap the picture, then the lock to unlock");
  }

  // Reports how many seconds the current channel was watched since it became ready.
  private void logWatch() {
    IptvStore.Channel playing = this.playing;
    if (playing != null && readyAt > 0L) {
      // Whole seconds since ready. For example, 90500 ms reports 90.
      Catalog.watched(this, playing, (System.currentTimeMillis() - readyAt) / 1000L);
    }
    // Reset on every call, so a second call cannot report the same span twice. A value of 0 means
    // the channel was never ready.
    readyAt = 0L;
  }

  private void logo(String url, OnBitmap onBitmap, Object tag, ImageView view) {
    logo(url, onBitmap, tag, view, 256);
  }

  private FrameLayout logoBox(ImageView view, SyncLoader loader, int size) {
    FrameLayout box = new FrameLayout(this);
    box.addView(view, new FrameLayout.LayoutParams(-1, -1));
    loader.setVisibility(View.GONE);
    // The loader is 72% of the box size. For example, size 100 gives 72 before conversion by
    // ui.px.
    int px = ui.px(size * 0.72F);
    box.addView(loader, new FrameLayout.LayoutParams(px, px, Gravity.CENTER));
    return box;
  }

  public interface OnBitmap {
    void got(Bitmap bitmap);
  }

  public final class Holder extends RecyclerView.ViewHolder {
    final ImageView logo;
    final SyncLoader loader;
    final TextView name;
    final TextView sub;
    final TextView badge;
    final ImageButton star;
    /**
     * True while this row's logo is deferred during fast scrolling.
     */
    boolean waiting;
    IptvStore.Channel ch;

    public Holder(View root, ImageView logo, SyncLoader loader, TextView name, TextView sub, TextView badge, ImageButton star) {
      super(root);
      this.logo = logo;
      this.loader = loader;
      this.name = name;
      this.sub = sub;
      this.badge = badge;
      this.star = star;
    }
  }
}
