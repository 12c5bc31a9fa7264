/*
 * Opens SkinImportActivity with ACTION_VIEW intents after rewriting the Backend's app config so
 * that the skin_import feature rule is either free or paid. setUp only points Prefs at the
 * Backend; each test calls skinImport, which edits the config and then waits for AppConfig.reach,
 * so the app holds the edited rule before the activity starts. The free case builds a real zip
 * with skin.json and bg.png and hands it over through the app's FileProvider, expecting a toast
 * and the new skin worn; the paid case expects the buy prompt to stay up.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/** Opening a skin file: a free import adds and wears it; a paid one not owned keeps its buy prompt up. */
@RunWith(RobolectricTestRunner.class)
public class CoreSkinImportTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before public void setUp() throws Exception {
        CoreKit.freshStart();
        backend = Backend.start(0);
        Prefs.setServer(ctx, backend.url());
    }

    @After public void tearDown() { backend.stop(); }

    /** The app-config with skin import set to the given rule, as the app reaches it. */
    private void skinImport(JSONObject rule) throws Exception {
        // Parsing the string builds a separate JSONObject, so the edit below does not change the
        // object config() returned until config(cfg) installs it.
        JSONObject cfg = new JSONObject(backend.config().toString());
        // getJSONObject throws JSONException if access or features is absent, which fails the test
        // at once.
        cfg.getJSONObject("access").getJSONObject("features").put("skin_import", rule);
        backend.config(cfg);
        boolean[] got = {false};
        // Reaching the config after the change makes the app cache the edited rule rather than the
        // default one.
        AppConfig.reach(ctx, ok -> got[0] = ok);
        CoreKit.waitFor(() -> got[0]);
    }

    @Test public void aSkinFromAFileManagerIsAddedAndWorn() throws Exception {
        skinImport(new JSONObject().put("mode", "free"));
        // The file must sit where the "tech.bellevo.syncwave.files" provider is configured, or
        // getUriForFile throws IllegalArgumentException.
        File file = new File(ctx.getCacheDir(), "neon.swskin");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
            z.putNextEntry(new ZipEntry("skin.json"));
            // The skin's name is "Neon Night"; the test expects the toast to repeat it and the
            // worn skin id to be "u-neon-night".
            z.write(new JSONObject().put("name", "Neon Night").toString().getBytes("UTF-8"));
            z.putNextEntry(new ZipEntry("bg.png"));
            // bg.png holds three arbitrary bytes, not a decodable image; the test still expects
            // the import to succeed.
            z.write(new byte[]{1, 2, 3});
        }
        // A file manager hands the file over as a content: URI of its provider.
        Uri uri = FileProvider.getUriForFile(ctx, "tech.bellevo.syncwave.files", file);
        SkinImportActivity a = Robolectric.buildActivity(SkinImportActivity.class,
                new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // The activity finishing marks the import as done before the toast and the worn skin are
        // checked.
        CoreKit.waitFor(a::isFinishing);
        assertEquals("Skin added: Neon Night", ShadowToast.getTextOfLatestToast());
        assertEquals("u-neon-night", DjSkin.currentId(ctx));
    }

    @Test public void paidImportKeepsItsBuyPrompt() throws Exception {
        skinImport(new JSONObject().put("mode", "paid").put("name", "Skin import"));
        SkinImportActivity a = Robolectric.buildActivity(SkinImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://files/neon.swskin"))).setup().get();
        // The dialog is checked straight after setup with no wait, so the buy prompt must be shown
        // during the activity's start-up.
        assertNotNull(CoreKit.dialog());
        assertNotNull(CoreKit.text(CoreKit.dialog(), "Sign in to buy"));
        assertFalse(a.isFinishing());
    }
}
