/*
 * Exercises the phone home screen, MainActivity, against a local test Backend whose app config is
 * loaded in setUp. Most tests call openHome, which builds the activity, stores it with its decor
 * view in the shared fields home and root, and drains the shadow's queue of started activities, so
 * a later getNextStartedActivity sees only what the test itself triggered. The tests cover feature
 * taps and the paywall dialog, the settings theme picker, WebActivity.open routing by link type,
 * AppUpdate.check and the update sheet opened from an intent extra, and a crash saved by BugReport
 * and then sent from a dialog.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** The phone home screen: free features open, paid ones stay behind Access, settings save; feature links, updates, crash reports. */
@RunWith(RobolectricTestRunner.class)
public class CoreHomeTest {
    private Backend backend;
    private Context ctx;
    /**
     * home and root are only set by openHome or the update-sheet test; any test reading root must
     * open home first.
     */
    private MainActivity home;
    private View root;

    @Before public void setUp() throws Exception {
        CoreKit.freshStart();
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
        Prefs.setServer(ctx, backend.url());
        // The stand-in's config: Live TV is free, the DJ mixer is paid and not owned.
        boolean[] got = {false};
        AppConfig.reach(ctx, ok -> got[0] = ok);
        CoreKit.waitFor(() -> got[0]);
    }

    private void openHome() {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = home.getWindow().getDecorView();
        // The start-up permission request is not what the tests look at.
        while (shadowOf(home).getNextStartedActivity() != null) { }
    }

    @After public void tearDown() { backend.stop(); }

    @Test public void freeFeatureOpens() {
        openHome();
        CoreKit.click(root, "Live TV");
        // The tap on a free feature starts its screen straight away, so no waiting is needed
        // before reading the queue.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TvActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test public void paidFeatureStaysBehindItsPaywall() {
        openHome();
        CoreKit.click(root, "Start DJ");
        // The paywall may appear only after the looper runs, hence the wait before inspecting the
        // dialog.
        CoreKit.waitFor(() -> CoreKit.dialog() != null);
        assertNotNull(CoreKit.text(CoreKit.dialog(), "Sign in to buy"));
        // Because openHome emptied the queue, null here proves the paid tap started no screen, and
        // no RoomSession was created either.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(RoomSession.current());
    }

    @Test public void settingsThemePickerSavesTheTheme() {
        openHome();
        // The settings dialog is opened by a direct call with a null argument instead of by a tap.
        home.openSettings(null);
        CoreKit.click(CoreKit.dialog(), "Night");
        // The default "" never equals "dark", so the assertion passes only if the picker wrote the
        // value.
        assertEquals("dark", Prefs.get(ctx, "theme", ""));
    }

    @Test public void featureLinksOpenTheirScreens() throws Exception {
        openHome();
        // A "page" link carries its url and title and must open WebActivity; the "live" link below
        // carries no url and must open TvActivity.
        WebActivity.open(home, new JSONObject().put("type", "page").put("url", "https://example.org/a").put("title", "A"), null);
        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        WebActivity.open(home, new JSONObject().put("type", "live"), null);
        assertEquals(TvActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void updateCheckOffersANewerBuild() throws Exception {
        // versionCode 99 is used as a build newer than the app; the same build sits under both
        // stable and dev, so either channel offers it.
        JSONObject build = new JSONObject().put("versionCode", 99).put("versionName", "2.0").put("url", "download/syncwave.apk");
        backend.versions(new JSONObject().put("phone", new JSONObject().put("stable", build).put("dev", build)));
        AppUpdate.Info[] got = {null};
        AppUpdate.check(ctx, new AppUpdate.Listener() {
            @Override public void onUpdate(AppUpdate.Info info) { got[0] = info; }
            // onNone is left empty: if the check finds nothing, got[0] stays null and waitFor
            // fails after 20 s.
            @Override public void onNone() {}
        });
        CoreKit.waitFor(() -> got[0] != null);
        assertEquals(99, got[0].versionCode);
    }

    @Test public void updateNotificationOpensTheUpdateSheet() throws Exception {
        JSONObject build = new JSONObject().put("versionCode", 99).put("versionName", "2.0").put("url", "download/syncwave.apk");
        backend.versions(new JSONObject().put("phone", new JSONObject().put("stable", build).put("dev", build)));
        // Tapping the notification starts the home screen afresh with the openUpdate extra.
        Intent tap = new Intent(ctx, MainActivity.class).putExtra("openUpdate", true);
        home = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // Both conditions are checked so the wait ends only once the latest shown dialog is the
        // update sheet, not some other dialog.
        CoreKit.waitFor(() -> CoreKit.dialog() != null && CoreKit.text(CoreKit.dialog(), "Update available") != null);
        assertNotNull(CoreKit.text(CoreKit.dialog(), "Download & update"));
    }

    @Test public void crashReportIsOfferedAndSent() {
        // A no-op default handler is put in place first, so the handler already present when
        // BugReport.install runs does nothing when invoked.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {});
        BugReport.install(ctx);
        // The handler is called directly on the test thread with a made-up exception; no thread
        // actually dies.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        openHome();   // the home screen offers the saved report
        CoreKit.waitFor(() -> CoreKit.dialog() != null && CoreKit.text(CoreKit.dialog(), "SyncWave stopped") != null);
        CoreKit.click(CoreKit.dialog(), "Send report");
        // Sending completes after the click returns, so the test waits until the Backend has
        // recorded a report.
        CoreKit.waitFor(() -> !backend.bugReports().isEmpty());
        assertTrue(backend.bugReports().get(0).optString("stack").contains("boom"));
    }
}
