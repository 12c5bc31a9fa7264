/*
 * Tests the store client SampleLibrary against a fresh Backend for each test, reset through
 * SampleKit.fresh. Calls run through SampleKit.await, which hands back the main-thread answer as
 * {result, error}. The tests check that listings mark which packs and skins the user owns, that
 * free items install as sampler packs or DjSkin skins, and that paid items are refused until the
 * backend grants them to a signed-up account. They also check that an unreachable server yields an
 * error message.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;

/** The store client against the backend stand-in: listing, free installs, paid items refused until bought. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SampleMakerTest.WavOnlyExtractor.class)
public class StoreLibraryTest {
    private Backend backend;
    private Context ctx;

    @Before public void setUp() throws Exception {
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
        SampleKit.fresh(ctx, backend);
    }

    @After public void tearDown() { backend.stop(); }

    @Test public void listsPacksAndSkinsWithOwnership() {
        Object[] packs = SampleKit.<JSONArray>await(d -> SampleLibrary.list(ctx, d));
        assertNull(packs[1]);
        // While signed out, starter-kit is listed as owned and night-loops is not.
        assertTrue(SampleKit.find((JSONArray) packs[0], "starter-kit").optBoolean("owned"));
        assertFalse(SampleKit.find((JSONArray) packs[0], "night-loops").optBoolean("owned"));
        Object[] skins = SampleKit.<JSONArray>await(d -> SampleLibrary.listSkins(ctx, d));
        assertFalse(SampleKit.find((JSONArray) skins[0], "gold-deck").optBoolean("owned"));
        assertTrue(SampleKit.find((JSONArray) skins[0], "neon").optString("file").contains("skins"));
    }

    @Test public void installsAFreePackIntoTheSampler() throws Exception {
        // -1 marks a pack that has never been installed.
        assertEquals(-1, SampleLibrary.installedVersion(ctx, "starter-kit"));
        JSONObject pack = SampleKit.pack(ctx, "starter-kit");
        Object[] got = SampleKit.<Integer>await(d -> SampleLibrary.install(ctx, pack, (p, m) -> {}, d));
        assertNull(got[1]);
        // The install answers with the sampler index at which it registered the pack.
        assertEquals(SampleLibrary.packIndex("starter-kit"), ((Integer) got[0]).intValue());
        assertEquals(1, SampleLibrary.installedVersion(ctx, "starter-kit"));
        // The manifest is saved in packsDir under the pack id; its origin is "server" and it lists
        // 8 samples.
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(
                new File(DjSampler.packsDir(ctx), "starter-kit.json").toPath()), StandardCharsets.UTF_8));
        assertEquals("server", manifest.getString("origin"));
        assertEquals(8, manifest.getJSONArray("samples").length());
        DjSampler.CustomPack cp = DjSampler.customAt((Integer) got[0]);
        assertEquals("Kick", cp.samples.get(0).label);
        // A decode longer than 1000 shows that the first sample's file really holds audio.
        assertTrue(DjSampler.decodeFile(new File(cp.samples.get(0).path)).length > 1000);
    }

    @Test public void paidPackIsRefusedAndStaysLocked() {
        JSONObject pack = SampleKit.pack(ctx, "night-loops");
        assertTrue(pack.optBoolean("paid"));
        Object[] got = SampleKit.<Integer>await(d -> SampleLibrary.install(ctx, pack, (p, m) -> {}, d));
        assertNull(got[0]);
        // The refusal comes back as an error message with no result.
        assertEquals("Buy this pack first", got[1]);
        assertEquals(-1, SampleLibrary.installedVersion(ctx, "night-loops"));
        // A refused install writes no manifest and records no version.
        assertFalse(new File(DjSampler.packsDir(ctx), "night-loops.json").exists());
    }

    @Test public void paidPackInstallsOnceBoughtByTheAccount() {
        SampleKit.signUp(ctx, backend, "tess@example.com");
        // Signing up alone does not make the account own the pack.
        assertFalse(SampleKit.pack(ctx, "night-loops").optBoolean("owned"));
        backend.grant("tess@example.com", "night-loops");
        // The pack is fetched again so that the owned flag reflects the grant.
        JSONObject pack = SampleKit.pack(ctx, "night-loops");
        assertTrue(pack.optBoolean("owned"));
        Object[] got = SampleKit.<Integer>await(d -> SampleLibrary.install(ctx, pack, (p, m) -> {}, d));
        assertNull(got[1]);
        // This pack's listing carries version 2, and that version is what gets recorded.
        assertEquals(2, SampleLibrary.installedVersion(ctx, "night-loops"));
    }

    @Test public void skinsInstallThroughDjSkinAndPaidOnesAreRefused() {
        JSONArray skins = (JSONArray) SampleKit.<JSONArray>await(d -> SampleLibrary.listSkins(ctx, d))[0];
        Object[] free = SampleKit.<String>await(d -> SampleLibrary.installSkin(ctx, SampleKit.find(skins, "neon"), (p, m) -> {}, d));
        assertNull(free[1]);
        // The skin installed from the store counts as deletable, unlike one that cannot be
        // removed.
        assertTrue(DjSkin.deletable(ctx, (String) free[0]));
        Object[] paid = SampleKit.<String>await(d -> SampleLibrary.installSkin(ctx, SampleKit.find(skins, "gold-deck"), (p, m) -> {}, d));
        assertNull(paid[0]);
        assertEquals("Buy this skin first", paid[1]);
    }

    @Test public void unreachableServerGivesAMessage() {
        // Nothing answers on port 1 here, so the listing fails; the test only requires that some
        // message comes back.
        Prefs.setServer(ctx, "http://sw-backend.test:1/");
        Object[] got = SampleKit.<JSONArray>await(d -> SampleLibrary.list(ctx, d));
        assertNull(got[0]);
        assertNotNull(got[1]);
    }
}
