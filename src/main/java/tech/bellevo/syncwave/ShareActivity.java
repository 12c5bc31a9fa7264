package tech.bellevo.syncwave;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.regex.Matcher;

import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

// Receives a shared link and shows a sheet: an admin can send it to a DJ deck or
// play it now / next / at the end of the queue; a guest can request it. Posts to
// /tracks with a "mode" for commands or {suggest:true} for requests.
public final class ShareActivity extends AppCompatActivity {
  private BottomSheetDialog sheet;
  // Pull the first web URL out of the shared text (or the intent data), adding
  // https:// when it has no scheme.
  public static String link(Intent intent) {
    if (intent == null) return null;
    // Shared text wins over intent data. Only the first URL found is used.
    String t = intent.getStringExtra(Intent.EXTRA_TEXT);
    if (t == null && intent.getData() != null) t = intent.getData().toString();
    if (t == null) return null;
    Matcher m = Patterns.WEB_URL.matcher(t);
    if (!m.find()) return null;
    String url = m.group();
    if (!url.matches("(?i)^https?://.*")) url = "https://" + url;
    return url;
  }

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    String url = link(getIntent());
    if (url == null) { App.toast(this, "No link to add"); finish(); return; }
    RoomSession s = RoomSession.current();
    // With no open room, send the user to SplashActivity to host or join first.
    if (s == null || s.isClosed()) {
      App.toast(this, "Host or join a room first, then share the link again");
      // NEW_TASK lets the splash open even if this activity was started from another app's task.
      startActivity(new Intent(this, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      finish();
      return;
    }
    showSheet(s, url);
  }

  private void showSheet(RoomSession s, String url) {
    Ui ui = new Ui(this);
    BottomSheetDialog dlg = new BottomSheetDialog(this);
    sheet = dlg;
    LinearLayout root = ui.col();
    root.setPadding(ui.px(20), ui.px(18), ui.px(20), ui.px(16));
    root.setBackground(ui.round(ui.bg, 22, 0));

    View grab = new View(this);
    GradientDrawable g = new GradientDrawable();
    g.setColor(ui.line);
    g.setCornerRadius(ui.px(2));
    grab.setBackground(g);
    LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(ui.px(40), ui.px(4));
    gp.gravity = Gravity.CENTER_HORIZONTAL;
    gp.bottomMargin = ui.px(14);
    root.addView(grab, gp);

    root.addView(ui.text("Add to " + s.roomName(), 20, ui.text, true), Ui.fillW());
    // Links over 64 chars are cut to 61 plus an ellipsis, then limited to two lines.
    TextView shown = ui.ellipsize(ui.muted(url.length() > 64 ? url.substring(0, 61) + "…" : url, 12.5f), 2);
    root.addView(shown, ui.margins(Ui.fillW(), 0, 4, 0, 14));

    if (s.isAdmin) {
      // Cue the link onto the idle deck (mixes in next) or the on-air deck
      // (plays now); both open the DJ screen.
      DjActivity.State dj = DjActivity.state(s.roomId);
      // Takes live as 0 or 1, with 0 shown as A. The other deck is the idle one.
      int idle = 1 - dj.live;
      int gold = ui.col(R.color.grad1), blue = ui.col(R.color.grad3);
      root.addView(action(ui, "DJ deck " + (idle == 0 ? "A" : "B"), "Cue it — mixes in next",
          idle == 0 ? gold : blue, () -> openDjDeck(url, idle)), Ui.fillW());
      root.addView(action(
        ui,
        "DJ deck " + (dj.live == 0 ? "A" : "B"),
        "On air — plays now with crossfade",
        dj.live == 0 ? gold : blue,
        () -> openDjDeckLive(url, dj)
      ), ui.margins(Ui.fillW(), 0, 8, 0, 0));
      root.addView(
        action(ui, "Play now", "Start immediately in the room", ui.accent, () -> sendNow(s, url)),
        ui.margins(Ui.fillW(), 0, 8, 0, 0)
      );
      root.addView(
        action(ui, "Play next", "Line up right after the current track", ui.accent, () -> sendNext(s, url)),
        ui.margins(Ui.fillW(), 0, 8, 0, 0)
      );
      root.addView(
        action(ui, "End of queue", "Add after everything else", ui.muted, () -> sendEnd(s, url)),
        ui.margins(Ui.fillW(), 0, 8, 0, 0)
      );
    } else {
      root.addView(action(ui, "Request it", "Ask the host to play this", ui.accent, () -> sendSuggest(s, url)), Ui.fillW());
    }

    TextView cancel = ui.text("Cancel", 15, ui.muted, true);
    cancel.setGravity(Gravity.CENTER);
    cancel.setMinHeight(ui.px(44));
    cancel.setOnClickListener(v -> dismissSheet(dlg, v));
    root.addView(cancel, ui.margins(Ui.fillW(), 0, 12, 0, 0));

    dlg.setContentView(root);
    // Back or an outside tap closes the sheet and ends the activity.
    dlg.setOnCancelListener(d -> finish());     // tap outside / back still closes
    // Skips a second finish when an action or Cancel already finished.
    dlg.setOnDismissListener(d -> { if (!isFinishing()) finish(); });
    Immersive.show(dlg);
  }

  private View action(Ui ui, String title, String sub, int color, Runnable go) {
    LinearLayout r = ui.col();
    r.setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(12));
    r.setBackground(ui.ripple(ui.round(Ui.alpha(color, 0.16f), 16, Ui.alpha(color, 0.45f)), true));
    r.addView(ui.text(title, 15.5f, ui.text, true));
    r.addView(ui.muted(sub, 12.5f), ui.margins(Ui.fillW(), 0, 2, 0, 0));
    r.setOnClickListener(v -> { go.run(); if (sheet != null) sheet.dismiss(); });
    return r;
  }

  void openDjDeck(String url, int deck) {
    DjActivity.open(this, url, deck);
    finish();
  }

  // Send it straight to the on-air deck.
  void openDjDeckLive(String url, DjActivity.State dj) {
    DjActivity.open(this, url, dj.live);
    finish();
  }

  void sendNow(RoomSession s, String url) { post(s, url, "now"); }
  void sendNext(RoomSession s, String url) { post(s, url, "next"); }
  void sendEnd(RoomSession s, String url) { post(s, url, "end"); }
  void sendSuggest(RoomSession s, String url) { post(s, url, null); }

  void dismissSheet(BottomSheetDialog d, View ignored) {
    d.dismiss();
    finish();
  }

  // mode null sends a guest's suggestion ({url, suggest:true}); otherwise the
  // admin's command goes in `mode` (now/next/end).
  private void post(RoomSession s, String url, String mode) {
    try {
      JSONObject body = new JSONObject().put("url", url);
      // Only links where youtubeId finds an id are sent with kind youtube.
      if (LocalHub.youtubeId(url) != null) body.put("kind", "youtube");
      // Locale.US keeps lowercasing stable in every locale, so the host check matches.
      if (url.toLowerCase(Locale.US).contains("music.youtube")) body.put("source", "ytmusic");
      if (mode != null) body.put("mode", mode);
      else body.put("suggest", true);
      // The callback only runs on a result. finish() below does not wait for it.
      s.call("POST", s.path("/tracks"), body, result -> runPost(this, s, mode, result));
    } catch (Exception ignore) {}
    finish();
  }

  /** The room took the link: poll at once and say what happened. */
  static void runPost(ShareActivity a, RoomSession s, String mode, Object result) {
        s.kick();
        App.toast(a, mode == null ? "Requested" : ("now".equals(mode) ? "Playing it now" : "Added to the queue"));
  }
}
