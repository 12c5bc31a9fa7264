package tech.bellevo.syncwave;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** Opening a skin file while skin import is a paid feature not owned: the buy prompt stays up. */
@RunWith(RobolectricTestRunner.class)
public class CoreSkinImportTest {
    private Backend backend;

    @Before public void setUp() throws Exception {
        CoreKit.freshStart();
        backend = Backend.start(0);
        Context ctx = RuntimeEnvironment.getApplication();
        Prefs.setServer(ctx, backend.url());
        JSONObject cfg = new JSONObject(backend.config().toString());
        cfg.getJSONObject("access").getJSONObject("features")
                .put("skin_import", new JSONObject().put("mode", "paid").put("name", "Skin import"));
        backend.config(cfg);
        boolean[] got = {false};
        AppConfig.reach(ctx, ok -> got[0] = ok);
        CoreKit.waitFor(() -> got[0]);
    }

    @After public void tearDown() { backend.stop(); }

    @Test public void paidImportKeepsItsBuyPrompt() {
        SkinImportActivity a = Robolectric.buildActivity(SkinImportActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://files/neon.swskin"))).setup().get();
        assertNotNull(CoreKit.dialog());
        assertNotNull(CoreKit.text(CoreKit.dialog(), "Sign in to buy"));
        assertFalse(a.isFinishing());
    }
}
