package tech.bellevo.syncwave;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Animated launch splash. Its colours, tagline and timing come from the
 * "splash" section of the app config.
 */
public final class SplashActivity extends AppCompatActivity {

    private static final long SPLASH_MS = 1500;

    private JSONObject splashConfig = new JSONObject();
    private long minMs = SPLASH_MS;
    private long maxMs = SPLASH_MS;
    /** Uptime at which the splash was created. */
    private long startedAt;
    /**
     * Main-looper handler: the timer and preload callbacks all run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** True once the background preload has finished. */
    private volatile boolean preloaded;
    /**
     * Guards leave() so the two timers and the preload callback route only once; the maintenance
     * retry resets it.
     */
    private boolean left;

    private static final int REGISTER = 7301;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.orient(this, 1);
        Immersive.apply(this);

        Ui ui = new Ui(this);
        startedAt = SystemClock.uptimeMillis();
        JSONObject cfg = AppConfig.get(this).optJSONObject("splash");
        if (cfg != null) {
            splashConfig = cfg;
        }
        // Configured minMs is clamped to 500..1500 ms; without a value it equals the cap.
        minMs = Math.max(500, Math.min(SPLASH_MS, splashConfig.optLong("minMs", SPLASH_MS)));
        // The splash is a fixed ~1.5 s reveal: it leaves once the preloads have finished, or at the 1.5 s cap, whichever comes first.
        maxMs = SPLASH_MS;

        FrameLayout root = new FrameLayout(this);
        int from = color(splashConfig.optString("bgFrom"), 0xFF070A1C);
        int to = color(splashConfig.optString("bgTo"), 0xFF1E1147);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{from, blend(from, to), to}));
        setContentView(root);
        Immersive.pad(root);

        LinearLayout col = ui.col();
        col.setGravity(Gravity.CENTER);

        boolean animated = splashConfig.optBoolean("animated", true);
        boolean tv = App.isTv();
        int logoSize = tv ? 220 : 200;
        View logo;
        if (animated) {
            logo = new SyncLoader(this, 0);
        } else {
            ImageView img = new ImageView(this);
            img.setImageResource(R.drawable.brand_mark);
            AppConfig.image(img, AppConfig.iconUrl(this));   // the configured icon may replace it
            int pad = ui.px(logoSize * 0.18f);
            img.setPadding(pad, pad, pad, pad);
            logo = img;
        }
        col.addView(logo, Ui.lp(ui.px(logoSize), ui.px(logoSize)));

        ImageView word = new ImageView(this);
        word.setImageResource(R.drawable.brand_word);
        word.setAdjustViewBounds(true);
        word.setContentDescription("SyncWave");
        col.addView(word, ui.margins(Ui.lp(ui.px(tv ? 300 : 230), ViewGroup.LayoutParams.WRAP_CONTENT), 0, 6, 0, 10));

        TextView tag = ui.text(splashConfig.optString("tagline", "Play together. Stay in sync."), 14, 0xCCFFFFFF, false);
        if (tag.getText().length() == 0) {
            tag.setVisibility(View.GONE);
        }
        tag.setGravity(Gravity.CENTER);
        tag.setLetterSpacing(0.04f);
        col.addView(tag, Ui.fillW());

        root.addView(col, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        Developer.refresh(this, null);
        TextView foot = ui.text(Developer.cached().powered, 12, 0x88FFFFFF, false);
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(ui.px(16), ui.px(8), ui.px(16), ui.px(20));
        root.addView(foot, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        if (!splashConfig.optBoolean("showPowered", true)) {
            foot.setVisibility(View.GONE);
        }

        // Staged reveal: logo ignites (scale + fade), then wordmark, then tagline.
        logo.setScaleX(0.6f);
        logo.setScaleY(0.6f);
        logo.setAlpha(0f);
        logo.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(650)
                .setInterpolator(new OvershootInterpolator(1.4f)).start();
        rise(word, 380, ui.px(24));
        rise(tag, 620, ui.px(16));
        foot.setAlpha(0f);
        foot.animate().alpha(1f).setStartDelay(900).setDuration(500).start();

        // Warm the logo cache off the UI thread; leave at least minMs from now, else at the maxMs cap.
        preload();
        // Both timers start now; whichever reaches leave() first wins and the other returns early
        // on left.
        handler.postDelayed(this::maybeLeave, minMs);
        handler.postDelayed(this::leave, maxMs);
    }

    /** Warms the station logo thumbnails on a background thread. */
    private void preload() {
        Context app = getApplicationContext();
        AppConfig.refresh(app, null);
        // With preloading off, the splash may leave as soon as minMs passes.
        if (!splashConfig.optBoolean("preload", true)) {
            preloaded = true;
            return;
        }
        // Logo count is clamped to 0..60, 16 by default.
        int n = Math.max(0, Math.min(60, splashConfig.optInt("preloadLogos", 16)));
        new Thread(() -> preloadThumbnails(app, n), "splash-preload").start();
    }

    /** The preload worker: up to n channel logos of the current playlist, home country first. */
    void preloadThumbnails(Context app, int n) {
        try {
            // Wait (briefly) for the AppConfig fetch so the stamp is in the snapshot below.
            for (int i = 0; i < 25 && !AppConfig.get(app).has("stamp"); i++) {
                Thread.sleep(100);
            }
            String m3u = IptvStore.current(app);
            if (!m3u.isEmpty()) {
                List<IptvStore.Channel> list = IptvStore.load(app, m3u, false);
                // Prefer the home-country channels, then the rest.
                String home = TvPrefs.home(app);
                List<IptvStore.Channel> order = new ArrayList<>();
                for (IptvStore.Channel c : list) {
                    if (!c.serverBroken() && home.equals(c.country)) {
                        order.add(c);
                    }
                }
                for (IptvStore.Channel c : list) {
                    // Home-country entries were added in the first pass and are skipped here.
                    if (!c.serverBroken() && !order.contains(c)) {
                        order.add(c);
                    }
                }
                // Stops warming once the splash is closing.
                for (int i = 0; i < order.size() && i < n && !isFinishing(); i++) {
                    String logo = order.get(i).logo;
                    if (logo != null && !logo.isEmpty()) {
                        CoverArt.loadThumb(logo, 256);   // warms the cache; ignore the result
                    }
                }
            }
        } catch (Exception ignored) {
        }
        preloaded = true;
        handler.post(this::maybeLeave);
    }

    /** Leaves once the timer has elapsed and the preloads have finished. */
    void maybeLeave() {
        // Both conditions must hold; the timer and the preload thread each call this, and the
        // later one leaves.
        if (preloaded && SystemClock.uptimeMillis() - startedAt >= minMs) {
            leave();
        }
    }

    void leave() {
        if (left || isFinishing()) {
            return;
        }
        left = true;
        // On TV the reachability and account checks are skipped.
        if (App.isTv()) {
            go();
        } else {
            checkStart();
        }
    }

    private void go() {
        if (blocked()) {
            return;
        }
        // A VIEW link to /remote.html goes to RemoteActivity; other links and plain launches are routed below.
        Intent src = getIntent();
        boolean viewLink = src != null && src.getData() != null;
        String deep = viewLink ? src.getData().getPath() : "";
        // A URI can have no path; treat that as no deep link.
        if (deep == null) {
            deep = "";
        }
        Intent next;
        RoomSession live = RoomSession.current();
        if (viewLink && deep.endsWith("/remote.html")) {
            next = new Intent(this, RemoteActivity.class).setAction(Intent.ACTION_VIEW).setData(src.getData());
        } else if (!viewLink && live != null && !live.isClosed()) {
            // Resume ONLY on a clean launcher start, never when a deep link already targeted a screen.
            next = new Intent(this, RoomActivity.class).putExtra("room", live.roomId);
        } else if (App.isTv()) {
            next = new Intent(this, TvHomeActivity.class);
        } else {
            next = new Intent(this, MainActivity.class);
            if (viewLink) {
                // Pass the VIEW link on to MainActivity.
                next.setAction(Intent.ACTION_VIEW).setData(src.getData());
            }
        }
        startActivity(next);
        finish();
        // Cross-fade into the next screen instead of the default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Checks reachability + access, then routes. The splash animation keeps playing. */
    void checkStart() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // The callback can arrive after the splash has closed, so the state is checked again
        // inside it.
        AppConfig.reach(this, this::handleStartCheck);
    }

    /** The reach result of checkStart: the internet and account gates, then routing. */
    void handleStartCheck(Boolean avail) {
        if (isFinishing() || isDestroyed()) return;
        if (!avail && Access.needsInternet(this)) {
            Modal m = Modal.make(this, "No internet connection",
                    "SyncWave needs the internet to start. Connect, then try again.");
            // The dialog cannot be cancelled, so Try again is the only way past it.
            m.button("Try again", 0, this::checkStart);
            m.dialog.setCancelable(false);
            m.show();
            return;
        }
        if (Access.needsAccount(this) && !Account.signedIn(this)) {
            // An account is required and there is none yet -> open the account screen; on success, continue.
            startActivityForResult(new Intent(this, AccountActivity.class).putExtra("required", true), REGISTER);
            return;
        }
        go();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != REGISTER) {
            return;
        }
        if (Account.signedIn(this)) {
            go();          // signed in -> continue to the app
        } else {
            finish();      // user backed out of the required sign-up -> they can't use the app
        }
    }

    /** Clears the once-only guard so leave() can route again with the refreshed config. */
    void leaveAgain() {
        left = false;
        leave();
    }

    /** Shows the "down for maintenance" / "update required" message. True (and the gate stays) when blocked. */
    private boolean blocked() {
        JSONObject api = AppConfig.get(this).optJSONObject("api");
        // Without an "api" section neither the maintenance nor the update gate applies.
        if (api == null) {
            return false;
        }
        boolean maint = api.optBoolean("maintenance");
        boolean old = AppConfig.tooOld(this);
        if (!maint && !old) {
            return false;
        }
        String title = maint ? "Back in a moment" : "Update needed";
        String body = maint ? api.optString("maintenanceText", "We're making the app better.")
                : api.optString("minVersionText", "Please update the app to keep using it.");
        Modal m = Modal.make(this, title, body);
        // Array so the button lambdas can flag that the dismiss came from a button, not from back
        // or tap-out.
        boolean[] closed = {false};
        if (old) {
            // Update required -> install an available update, else open the server page in the browser.
            m.button("Update", 0, () -> {
                closed[0] = true;
                AppUpdate.check(this, new AppUpdate.Listener() {
                    @Override
                    public void onNone() {
                        SplashActivity activity = SplashActivity.this;
                        AppUpdate.openBrowser(activity, Prefs.server(activity));
                    }

                    @Override
                    public void onUpdate(AppUpdate.Info info) {
                        AppUpdate.downloadAndInstall(SplashActivity.this, info);
                    }
                });
            });
        } else {
            // Maintenance -> re-fetch the config, then try to leave again.
            m.button("Try again", 0, () -> {
                closed[0] = true;
                m.dismiss();
                AppConfig.refresh(this, null);
                handler.postDelayed(this::leaveAgain, SPLASH_MS);
            });
        }
        m.dialog.setOnDismissListener(d -> {
            if (!closed[0]) finish();   // back / tap-out on the gate closes the app
        });
        m.show();
        return true;
    }

    /** The "Try again" button of blocked(), for ArgRunnableDispatch kind 2. */
    static void retryBlocked(SplashActivity a, boolean[] closed, Modal m) {
        closed[0] = true;
        m.dismiss();
        AppConfig.refresh(a, null);
        a.handler.postDelayed(a::leaveAgain, SPLASH_MS);
    }

    /** The "Update" button of blocked(), for MessageTask kind 5. */
    static void startUpdate(SplashActivity a, boolean[] closed) {
        closed[0] = true;
        AppUpdate.check(a, new AppUpdate.Listener() {
            @Override public void onNone() { AppUpdate.openBrowser(a, Prefs.server(a)); }
            @Override public void onUpdate(AppUpdate.Info info) { AppUpdate.downloadAndInstall(a, info); }
        });
    }


    private static int blend(int a, int b) {
        // Averages each channel and forces full alpha; 0xFF070A1C and 0xFF1E1147 blend to
        // 0xFF120D31.
        int r = ((a >> 16 & 0xFF) + (b >> 16 & 0xFF)) / 2;
        int g = ((a >> 8 & 0xFF) + (b >> 8 & 0xFF)) / 2;
        int blue = ((a & 0xFF) + (b & 0xFF)) / 2;
        return 0xFF000000 | (r << 16) | (g << 8) | blue;
    }

    /** Slides a view up by {@code dyPx}, fading it in, after {@code delayMs}. */
    private static void rise(View v, long delayMs, float dyPx) {
        v.setAlpha(0f);
        v.setTranslationY(dyPx);
        v.animate().alpha(1f).translationY(0f).setStartDelay(delayMs)
                .setDuration(520).setInterpolator(new DecelerateInterpolator(1.6f)).start();
    }

    private static int color(String hex, int fallback) {
        try {
            // Only #RRGGBB is accepted; anything else falls back.
            if (hex != null && hex.matches("#[0-9a-fA-F]{6}")) {
                // Forces full alpha on the six-digit colour.
                return 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    @Override
    public void onDestroy() {
        // Drops pending timers so leave() cannot run after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
