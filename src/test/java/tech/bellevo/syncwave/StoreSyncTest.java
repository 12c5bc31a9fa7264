package tech.bellevo.syncwave;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;

/** StoreSync: packs the store removed leave the phone, unless they were bought. */
@RunWith(RobolectricTestRunner.class)
public class StoreSyncTest {
    private Backend backend;
    private Context ctx;

    @Before public void setUp() throws Exception {
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
        SampleKit.fresh(ctx, backend);
    }

    @After public void tearDown() { backend.stop(); }

    private void install(String id) {
        JSONObject pack = SampleKit.pack(ctx, id);
        // The install gets a progress callback that does nothing; SampleKit.await passes in the
        // completion callback, and the helper requires slot 1 of what it returns to be null.
        assertNull(SampleKit.<Integer>await(d -> SampleLibrary.install(ctx, pack, (p, m) -> {}, d))[1]);
    }

    @Test public void keepsABoughtPackTheStoreRemoved() throws Exception {
        SampleKit.signUp(ctx, backend, "kim@example.com");
        // The grant comes before the first sync pass, so that pass already sees night-loops as
        // owned.
        backend.grant("kim@example.com", "night-loops");
        install("starter-kit");
        install("night-loops");
        Activity a = Robolectric.buildActivity(SamplePackActivity.class).setup().get();
        // The skins part is empty in both passes, so only the pack list changes between them.
        JSONObject skins = new JSONObject().put("skins", new JSONArray()).put("removed", new JSONArray());
        // The first pass sees night-loops bought (paid and owned) and remembers it.
        StoreSync.apply(a, skins, new JSONObject().put("packs", new JSONArray().put(SampleKit.pack(ctx, "night-loops")))
                .put("removed", new JSONArray()), null);
        // Then the store drops both packs; the account no longer shows them.
        JSONArray removed = new JSONArray().put(new JSONObject().put("id", "night-loops").put("name", "Night Loops"))
                .put(new JSONObject().put("id", "starter-kit").put("name", "Starter Kit"));
        StoreSync.apply(a, skins, new JSONObject().put("packs", new JSONArray()).put("removed", removed), null);
        assertEquals(2, SampleLibrary.installedVersion(ctx, "night-loops"));
        // starter-kit was never granted, so it is uninstalled, while the owned pack keeps version
        // 2.
        assertEquals(-1, SampleLibrary.installedVersion(ctx, "starter-kit"));
        assertNotNull(CoreKit.text(CoreKit.dialog(), "Starter Kit was removed from the store, so it's no longer"));
    }
}
