package tech.bellevo.syncwave;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.ref.WeakReference;

/**
 * Process-wide entry point: boots the app-wide services, tracks the foreground activity, and hosts
 * small device helpers (TV detection, orientation, theme, toasts).
 */
public final class App extends Application {
    /**
     * Set in onCreate before anything else runs; null until then, so static helpers that read it
     * must not run earlier.
     */
    private static App instance;
    public static App get() { return instance; }
    // The activity currently in the foreground (cleared again when it pauses).
    private static WeakReference<Activity> front = new WeakReference<>(null);
    public static Activity front() { return front.get(); }

    // True when running on a TV-mode or leanback device.
    private static Boolean tv;
    /**
     * Computed once and cached for the process. It reads the application instance, so it is only
     * valid after onCreate. Two threads racing here both compute the same answer.
     */
    public static boolean isTv() {
        if (tv == null) {
            android.app.UiModeManager um = (android.app.UiModeManager) instance.getSystemService(UI_MODE_SERVICE);
            tv = (um != null && um.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
                    || instance.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK);
        }
        return tv;
    }
    public static Class<?> home() { return isTv() ? TvHomeActivity.class : MainActivity.class; }
    /** Phones are portrait; TVs are landscape. */
    public static void orient(Activity a, int landscape) {
        a.setRequestedOrientation(isTv() ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    /** Orientation for a playing video: TV is always landscape; a phone follows the sensor in
     *  landscape when {@code allowRotate} is set and the OS auto-rotate setting is on, otherwise it
     *  stays portrait. */
    public static int videoOrientation(Context c, boolean allowRotate) {
        if (isTv()) return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (allowRotate && autoRotate(c)) return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
    /** Whether the OS "auto-rotate" setting is on (reads the global accelerometer_rotation). */
    public static boolean autoRotate(Context c) {
        // A missing setting reads as 0, meaning off. Any read failure also counts as off, so
        // phones stay portrait.
        try { return android.provider.Settings.System.getInt(c.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0) == 1; }
        catch (Exception ignored) { return false; }
    }

    /** Apply the saved light/dark/system preference app-wide. Call once at boot and again when the
     *  setting changes; AppCompat re-applies it to the live activities. */
    public static void applyTheme(String pref) {
        int mode;
        // Comparing on the literal tolerates a null pref. Anything other than "dark" or "light"
        // follows the system.
        if ("dark".equals(pref))       mode = AppCompatDelegate.MODE_NIGHT_YES;
        else if ("light".equals(pref)) mode = AppCompatDelegate.MODE_NIGHT_NO;
        else                           mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /** Reads an Android system property via reflection, or "" if it can't be read. */
    public static String sysProp(String key) {
        try { return (String) Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, key); }
        catch (Exception ignored) { return ""; }
    }

    /**
     * Only read and written on the main thread, because every access goes through the runnable
     * below.
     */
    private static android.widget.Toast lastToast;

    /** Show a status note; only the newest ever displays — starting one cancels whatever is still
     *  showing, and each toast is cancelled after at most 1.8 s (sooner for short text). */
    public static void toast(Context c, final CharSequence msg) {
        if (msg == null || msg.length() == 0) return;
        // Uses the application context so a pending toast or its delayed cancel never holds on to
        // an activity.
        final Context ctx = c.getApplicationContext();
        Runnable r = new Runnable() {
            @Override public void run() {
                if (lastToast != null) lastToast.cancel(); // kill in-flight so only the newest shows
                android.widget.Toast t = android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_SHORT);
                lastToast = t;
                t.show();
                // cancel it after a delay that grows with the text length, capped at 1.8 s
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                    // Clears the slot only if no newer toast has replaced it, so the newer one can
                    // still be cancelled. The delay is 900 ms plus 12 ms per character: 50 chars
                    // gives 1500 ms, and 75 or more hits the 1800 ms cap.
                    @Override public void run() { t.cancel(); if (lastToast == t) lastToast = null; }
                }, Math.min(1800, 900 + msg.length() * 12L));
            }
        };
        // Toasts must be created on a looper thread, so calls from the main thread run inline and
        // others are posted to it.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) r.run();
        else new Handler(android.os.Looper.getMainLooper()).post(r);
    }

    /** After a foreground config check: an app below the minimum version goes back to the splash. */
    static void redirectToSplashIfTooOld(Boolean ok) {
        Activity cur = front.get();
        RoomSession current = RoomSession.current();
        if (cur != null && !(cur instanceof SplashActivity) && AppConfig.tooOld(cur)
                && (current == null || current.isClosed()))
            cur.startActivity(new Intent(cur, SplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override public void onCreate() {
        super.onCreate();
        // Must come first: isTv(), get() and the services started below all read the instance.
        instance = this;
        // Installed before the other services so crashes during the rest of startup are recorded
        // too.
        BugReport.install(this); // catch + remember uncaught crashes
        Account.init(this);
        // Must run before any activity inflates, or the first screen would draw in the wrong mode.
        applyTheme(Prefs.get(this, "theme", "system")); // apply the saved light/dark before any UI shows
        // yt-dlp's runtime init is slow; run it on a background thread at launch so it's ready
        // before the first YouTube track needs to resolve.
        new Thread(() -> YoutubeAudio.ensureInit(this), "sw-ytdl-init").start();
        // A saved loopback server can't be the real backend; reset it to the default server.
        if (Prefs.isLoopback(Prefs.normalizeServer(Prefs.get(this, "server", Prefs.DEFAULT_SERVER))))
            Prefs.setServer(this, Prefs.DEFAULT_SERVER);
        Developer.refresh(this, null);
        // Download the remote config on launch.
        AppConfig.refresh(this, null);
        // Host the LAN remote-control server on TV devices.
        if (isTv()) RemoteServer.get(this).start();
        DjSkin.applyNightMode(this);
        registerActivityLifecycleCallbacks(new DjSkin.Watch());
        // Tracks how many activities are started, so the app can tell a real return to the
        // foreground from a recreation.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {
                // Phones are portrait: lock any activity that didn't pin a specific orientation to this
                // phone-portrait default up front.
                if (!isTv() && a.getRequestedOrientation() == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                    a.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            @Override public void onActivityResumed(Activity a) {
                // Replaced on every resume, so front() always names the most recently resumed
                // activity.
                front = new WeakReference<>(a);
                BugReport.screen = a.getClass().getSimpleName(); // for crash reports
                // Consumed once, so the checks below run once per foreground entry, not on every
                // resume.
                if (cameToFront) {
                    cameToFront = false;
                    // A TV's remote server that gave up at start (port busy, no network) tries again.
                    if (isTv()) RemoteServer.get(a).start();
                    // Re-check the remote config on every return to the foreground; an app below the
                    // backend's minimum version goes back to the splash unless a room session is open.
                    if (!(a instanceof SplashActivity)) {
                        // The reach result is ignored: tooOld reads whatever config is cached,
                        // fresh or not. The front activity is read again because it may have
                        // changed by the time the callback runs. CLEAR_TASK drops the whole back
                        // stack behind the splash.
                        AppConfig.reach(a, App::redirectToSplashIfTooOld);
                    }
                    // Back on a home screen with a live room: return to that room, unless a link opened the app.
                    RoomSession session = RoomSession.current();
                    // A DJ-studio room only pulls back its admins. The redirect fires only from a
                    // home screen, never from deeper screens.
                    if (session != null && !session.isClosed() && (!session.djStudio || session.isAdmin)
                            && (a instanceof MainActivity || a instanceof TvHomeActivity)) {
                        Intent intent = a.getIntent();
                        // A VIEW intent with data means a link opened the app, so it wins over the
                        // live room. SINGLE_TOP and REORDER_TO_FRONT reuse an existing room screen
                        // instead of stacking a new one.
                        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null)
                            a.startActivity(new Intent(a, RoomActivity.class).putExtra("room", session.roomId)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                    }
                }
            }
            // Cleared only if the pausing activity is still the recorded one, so a newer front is
            // never wiped.
            @Override public void onActivityPaused(Activity a) { if (front.get() == a) front = new WeakReference<>(null); }
            @Override public void onActivityStarted(Activity a) {
                started++;
                // Only the 0→1 transition counts, and not when it comes from a configuration
                // recreation.
                if (started == 1 && !recreating) cameToFront = true; // 0→1 true: we re-entered the foreground
                // (an activity recreating on rotation/config-change also 0→1-hops; don't treat that as a resume).
                recreating = false;
                // Back on-screen: hide the floating player.
                FloatingPlayer.hide();
            }
            @Override public void onActivityStopped(Activity a) {
                // Clamped so an unmatched stop can never drive the count negative.
                if (started > 0) started--;
                // Configuration change (rotation/theme/locale) recreates the activity in place — a brief
                // 1→0→1 stopped/started hop, NOT the app leaving the foreground. Mark it so the next start
                // isn't treated as coming to the front.
                if (a.isChangingConfigurations()) recreating = true;
                // Gone to the background with a room open: the floating player takes over.
                else if (started == 0) FloatingPlayer.show(a);
            }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
    /**
     * Number of activities between onStart and onStop; 0 means the app is in the background.
     */
    private int started;
    private boolean cameToFront, recreating;
}
