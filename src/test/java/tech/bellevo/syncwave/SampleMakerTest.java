/*
 * Tests the sample pack maker under Robolectric, with a shadow whose setDataSource(String) throws,
 * so audio goes through DjSampler's own WAV reader. Some tests drive SamplePackActivity by visible
 * text through CoreKit and pass picked files straight to a SamplePackCallback. Others call
 * DjSampler, SampleComposer and SampleLibrary directly, then inspect the saved packs, their files
 * and the decks' pack choices. Each test starts its own Backend, resets app state with
 * SampleKit.fresh against it, and stops the backend afterwards.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

import stubs.backend.Backend;

/** Sample Maker: a pack made from generated WAVs (checked and fixed), the report, sharing it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SampleMakerTest.WavOnlyExtractor.class)
public class SampleMakerTest {
    /** The test host has no media extractor: DjSampler falls back to its own WAV reader, as for files a phone can't open. */
    @Implements(android.media.MediaExtractor.class)
    public static class WavOnlyExtractor extends ShadowMediaExtractor {
        /**
         * Only the String-path overload is replaced; every other MediaExtractor method keeps
         * ShadowMediaExtractor's behaviour.
         */
        @Implementation protected void setDataSource(String path) {
            throw new IllegalStateException("no media extractor on the test host");
        }
    }

    private Backend backend;
    private Context ctx;

    @Before public void setUp() throws Exception {
        // The backend has to be running before SampleKit.fresh, which points Prefs at its URL.
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
        SampleKit.fresh(ctx, backend);
    }

    @After public void tearDown() { backend.stop(); }

    /** The screen, once its quiet install of the store's default pack has rescanned the packs. */
    private static SamplePackActivity open() {
        // setup() takes the activity through create, start and resume. The wait that follows keeps
        // a test from racing the background install of starter-kit and its rescan.
        SamplePackActivity a = Robolectric.buildActivity(SamplePackActivity.class).setup().get();
        CoreKit.waitFor(() -> DjSampler.serverPack("starter-kit") != null);
        return a;
    }

    /** Makes a pack through the screen's name dialog, then feeds picked files to it. */
    private SamplePackActivity makePack(String name, File... files) {
        SamplePackActivity a = open();
        View root = a.getWindow().getDecorView();
        // Clicks go by label, in the order the flow needs: CREATE, then "Make from scratch", then
        // the name dialog, then Continue.
        CoreKit.click(root, "CREATE");
        CoreKit.click(root, "Make from scratch");
        CoreKit.edit(CoreKit.dialog(), "Pack name").setText(name);
        CoreKit.click(CoreKit.dialog(), "Continue");
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++) uris[i] = Uri.fromFile(files[i]);
        // The URIs reach the callback directly instead of through a system picker; this flow
        // passes 1, and the bundle import below passes 0.
        new SamplePackCallback(a, 1).onActivityResult(Arrays.asList(uris));
        return a;
    }

    @Test public void makesAPackFromGeneratedWavs() throws Exception {
        File dir = ctx.getCacheDir();
        SamplePackActivity a = makePack("Beats",
                SampleKit.wav(dir, "kick.wav", 90, 2.0, 120), SampleKit.wav(dir, "tone.wav", 440, 2.0, 120));
        // The report dialog appears once both files are processed; its text names how many sounds
        // came out ready.
        CoreKit.waitFor(() -> CoreKit.dialog() != null && CoreKit.text(CoreKit.dialog(), "All 2 sounds ready") != null);
        CoreKit.click(CoreKit.dialog(), "OK");
        DjSampler.CustomPack made = find("Beats");
        assertEquals(2, made.samples.size());
        // A canonical WAV begins with "RIFF" at byte 0, "WAVE" at byte 8 and "fmt " at byte 12, so
        // 16 bytes are enough for all three checks.
        byte[] head = Arrays.copyOf(Files.readAllBytes(new File(made.samples.get(0).path).toPath()), 16);
        assertEquals("RIFF", new String(head, 0, 4));
        assertEquals("WAVE", new String(head, 8, 4));
        assertEquals("fmt ", new String(head, 12, 4));
        // The pad points at the rewritten _fixed.wav copy, not at the file that was picked.
        assertTrue(made.samples.get(0).path.endsWith("_fixed.wav"));
        // The source held 2.0 s × 44100 = 88200 samples; a bound of 44100 allows some trimming but
        // fails on an empty or near-empty decode.
        assertTrue(DjSampler.decodeFile(new File(made.samples.get(0).path)).length > 44100);
        assertEquals(SamplePackActivity.Step.EDIT, stepOf(a));

        // Editing: a one-beat loop is cropped from the start of the first sound and saved.
        CoreKit.click(a.getWindow().getDecorView(), "1 beat");
        // Reloading from storage makes the checks see what was saved, not only the in-memory pad.
        DjSampler.reloadCustoms(ctx);
        DjSampler.PadSpec pad = find("Beats").samples.get(0);
        assertEquals(1, pad.mode);
        assertEquals(0.5, pad.outSec - pad.inSec, 0.01);
    }

    @Test public void bundleImportsAsAPackAndGoesOnTheDecks() throws Exception {
        File dir = ctx.getCacheDir(), zip = new File(dir, "Drums.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("preset.json"));
            // The preset lists its first sound in array form as "Kit/Kick.WAV" with extra fields
            // and its second as a bare "snare". Its edits give the first sound a label and mode 1.
            z.write(("{\"name\":\"Drums\",\"samples\":[[\"Kit/Kick.WAV\",true,120],\"snare\"],"
                    + "\"edits\":[{\"label\":\"Big kick\",\"mode\":1}]}").getBytes());
            // The archive stores the sounds at its root as kick.wav and snare.wav; the assertions
            // below expect the import to pair them with the preset's entries anyway.
            for (String n : new String[] { "kick.wav", "snare.wav" }) {
                z.putNextEntry(new ZipEntry(n));
                z.write(Files.readAllBytes(SampleKit.wav(dir, n, 200, 1.0, 120).toPath()));
            }
        }
        SamplePackActivity a = open();
        new SamplePackCallback(a, 0).onActivityResult(Arrays.asList(Uri.fromFile(zip)));
        CoreKit.waitFor(() -> CoreKit.dialog() != null && CoreKit.text(CoreKit.dialog(), "2 sounds are on its pads.") != null);
        // The report also notes that the bundle holds 2 sounds where 8 are expected.
        assertNotNull(CoreKit.text(CoreKit.dialog(), "2 sounds are on its pads.\n\u2022 A bundle has 8 sounds; this one has 2"));
        CoreKit.click(CoreKit.dialog(), "Use on the decks");
        DjSampler.CustomPack drums = find("Drums");
        assertEquals("Big kick", drums.samples.get(0).label);
        assertEquals(1, drums.samples.get(0).mode);
        // "Use on the decks" has to put the imported pack on both deck 0 and deck 1.
        assertEquals(DjSampler.indexOf(drums), DjSampler.pack(0));
        assertEquals(DjSampler.indexOf(drums), DjSampler.pack(1));
    }

    @Test public void deletingAnEarlierPackKeepsTheDeckOnItsPack() throws Exception {
        DjSampler.CustomPack a = DjSampler.createPack(ctx, "A");
        Thread.sleep(5);   // pack ids come from the clock
        DjSampler.CustomPack b = DjSampler.createPack(ctx, "B");
        Thread.sleep(5);
        DjSampler.createPack(ctx, "C");
        DjSampler.setPack(ctx, 0, DjSampler.indexOf(b));
        // Removing A, which was created before B, can shift the pack indexes; deck 0 must still
        // resolve to B's current index.
        DjSampler.deletePack(ctx, a);
        assertEquals(DjSampler.indexOf(b), DjSampler.pack(0));
    }

    @Test public void aLateAnalysisStaysWithItsOwnSound() throws Exception {
        DjSampler.CustomPack pack = DjSampler.createPack(ctx, "Two loops");
        for (String n : new String[] { "one.wav", "two.wav" }) {
            SampleComposer.Outcome o = SampleComposer.addFile(ctx, pack, Uri.fromFile(SampleKit.wav(ctx.getCacheDir(), n, 300, 1.0, 120)), n);
            // Loop mode with bpm 0 means any tempo that shows up later can only have come from an
            // analysis.
            o.pad.mode = DjSampler.MODE_LOOP;
            o.pad.bpm = 0;
            pack.samples.add(o.pad);
        }
        SamplePackActivity a = open();
        SamplePackActivity.openPackRow(a, pack, null);
        // Selecting sound 0 and then sound 1 leaves sound 2 as the one being edited when the late
        // result arrives.
        SamplePackActivity.selectEditIndex(a, 0, null);
        SamplePackActivity.selectEditIndex(a, 1, null);
        // Sound 1's analysis arrives after the user moved on to sound 2.
        String first = new File(pack.samples.get(0).path).getAbsolutePath();
        TrackAnalysis.Result r = new TrackAnalysis.Result();
        r.bpm = 140;
        // The result names sound 1's path while sound 2 is selected, so sound 2's bpm must stay 0.
        SamplePackActivity.applyAnalysisIfCurrent(a, first, first, r);
        assertEquals(0, pack.samples.get(1).bpm);
    }

    private static DjSampler.CustomPack find(String name) {
        // Names are compared exactly, and the first pack with a matching name is returned.
        for (DjSampler.CustomPack p : DjSampler.customs()) if (p.name.equals(name)) return p;
        throw new AssertionError("no pack " + name);
    }

    @Test public void reportCountsTheSoundsThatFailed() throws Exception {
        File dir = ctx.getCacheDir();
        File junk = new File(dir, "junk.wav");
        // These eight bytes have no RIFF header, so this file fails while the other succeeds,
        // giving "1 of 2".
        try (FileOutputStream out = new FileOutputStream(junk)) { out.write(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }); }
        makePack("Mixed", SampleKit.wav(dir, "ok.wav", 220, 1.5, 100), junk);
        CoreKit.waitFor(() -> CoreKit.dialog() != null && CoreKit.text(CoreKit.dialog(), "1 of 2 sounds ready") != null);
    }

    @Test public void sharesAPackThatThenShowsAsPending() throws Exception {
        DjSampler.CustomPack pack = DjSampler.createPack(ctx, "Shared one");
        SampleComposer.Outcome o = SampleComposer.addFile(ctx, pack, Uri.fromFile(SampleKit.wav(ctx.getCacheDir(), "a.wav", 300, 1.0, 120)), "a.wav");
        assertNull(o.failure);
        pack.samples.add(o.pad);
        DjSampler.saveCustom(ctx, pack);
        // The progress callback is ignored; on success got[0] holds the new store id that the
        // listing is searched for.
        Object[] got = SampleKit.<String>await(d -> SampleLibrary.share(ctx, pack, "Shared one", "Tess", (p, m) -> {}, d));
        assertNull(got[1]);
        JSONArray listed = (JSONArray) SampleKit.<JSONArray>await(d -> SampleLibrary.list(ctx, d))[0];
        // A freshly shared pack is listed but still waits for approval.
        assertEquals("pending", SampleKit.find(listed, (String) got[0]).getString("status"));
    }

    private static SamplePackActivity.Step stepOf(SamplePackActivity a) throws Exception {
        // step is private, so it is read by reflection; renaming the field breaks this test only
        // when it runs.
        java.lang.reflect.Field f = SamplePackActivity.class.getDeclaredField("step");
        f.setAccessible(true);
        return (SamplePackActivity.Step) f.get(a);
    }
}
