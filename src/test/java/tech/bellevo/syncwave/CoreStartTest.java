/*
 * Launches SplashActivity as the launcher would and follows it to the screen it starts, building
 * that screen and drawing it to a PNG. The device kind comes from the @Config qualifiers, plus the
 * leanback feature for TV, and decides whether the home or the TV home is reached. NATIVE graphics
 * mode makes drawing into the Bitmap produce real pixels for the saved screenshots. A third test
 * turns on maintenance in the Backend's config and expects the splash to show the maintenance
 * dialog and start nothing.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.backend.Backend;

/**
 * The launcher start: the splash checks the backend, then opens the home screen of the device.
 * This is also the start command (README): the screen each start reaches is saved as
 * target/screens/phone.png and target/screens/tv.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreStartTest {
    private Backend backend;
    private Context ctx;

    @Before public void setUp() throws Exception {
        CoreKit.freshStart();
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
        // Unlike the other Core tests, setUp does not reach AppConfig; the splash does the backend
        // check itself.
        Prefs.setServer(ctx, backend.url());
    }

    @After public void tearDown() { backend.stop(); }

    /** Starts the splash as the launcher does and returns the screen it opens. */
    private Intent launch() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent a launcher sends, so the splash sees a
        // normal start.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, SplashActivity.class);
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class, main).setup().get());
        Intent[] next = {null};
        // getNextStartedActivity removes what it returns, so the lambda stores the intent in
        // next[0] instead of calling it again.
        CoreKit.waitFor(() -> (next[0] = splash.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Draws the activity's window into target/screens/name.png. */
    private static void screenshot(Activity a, String name) throws Exception {
        // Idling the main looper for one second lets layout and posted work finish before the
        // window is drawn.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        View root = a.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException for a zero width or height, so the window
        // must have been laid out by now.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The path is relative, so the screenshots land under the working directory of the test
        // run.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * 360 by 740 dp at xhdpi gives a phone-sized portrait screen.
     */
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    @Test public void phoneStartReachesTheHomeScreen() throws Exception {
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is passed on unchanged, so the home screen gets whatever extras the
        // splash put in it.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(CoreKit.text(home.getWindow().getDecorView(), "Music Player"));
        screenshot(home, "phone");
    }

    /**
     * 960 by 540 dp in landscape with the television UI mode gives a TV-sized screen.
     */
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    @Test public void tvStartReachesTheTvHome() throws Exception {
        // A TV reports the leanback feature (Robolectric's qualifier alone leaves UiModeManager on "normal").
        shadowOf(ctx.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK, true);
        Intent next = launch();
        assertEquals(TvHomeActivity.class.getName(), next.getComponent().getClassName());
        screenshot(Robolectric.buildActivity(TvHomeActivity.class, next).setup().get(), "tv");
    }

    @Test public void maintenanceHoldsTheStartAtTheSplash() throws Exception {
        JSONObject cfg = new JSONObject(backend.config().toString());
        // The whole "api" object is replaced with one holding only the maintenance flag and its
        // text.
        cfg.put("api", new JSONObject().put("maintenance", true).put("maintenanceText", "Tuning the servers."));
        backend.config(cfg);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(ctx, SplashActivity.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        CoreKit.waitFor(() -> CoreKit.dialog() != null && CoreKit.text(CoreKit.dialog(), "Back in a moment") != null);
        assertNotNull(CoreKit.text(CoreKit.dialog(), "Tuning the servers."));
        // Null proves the splash stays put while the maintenance dialog is up.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
