/*
 * Checks DjBackup in both directions. The round trip sets three DJ prefs of int, boolean and
 * string type, exports them to a FileProvider URI, overwrites all three, restores, and expects the
 * exported values back with the same types. The refusal test serves a zip with no prefs.json
 * through a stream registered on Robolectric's content resolver and expects restore to throw
 * IllegalStateException with a message naming it as no DJ backup.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DJ settings backed up to a zip and restored, and a zip that isn't a backup refused. */
@RunWith(RobolectricTestRunner.class)
public class DjBackupTest {
    @Test public void settingsComeBackWithTheirTypes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // These values differ from the ones written after the export, so the checks pass only if
        // restore puts them back.
        Prefs.putInt(ctx, "dj.xfTime", 12);
        Prefs.putBool(ctx, "dj.autoCues", false);
        Prefs.put(ctx, "dj.recFormat", DjRecorder.AAC);
        // The file the user picks, handed over as a content: URI of its provider.
        Uri doc = FileProvider.getUriForFile(ctx, "tech.bellevo.syncwave.files", new File(ctx.getCacheDir(), "dj-backup.zip"));
        DjBackup.export(ctx, doc);
        Prefs.putInt(ctx, "dj.xfTime", 4);
        Prefs.putBool(ctx, "dj.autoCues", true);
        Prefs.put(ctx, "dj.recFormat", DjRecorder.WAV);
        DjBackup.restore(ctx, doc);
        // The defaults 0 and true are not the expected values, so a key missing after restore
        // fails the test rather than matching its default.
        assertEquals(12, Prefs.getInt(ctx, "dj.xfTime", 0));
        assertEquals(false, Prefs.getBool(ctx, "dj.autoCues", true));
        assertEquals(DjRecorder.AAC, Prefs.get(ctx, "dj.recFormat", ""));
    }

    @Test public void aZipWithoutSettingsIsRefused() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("hello.txt"));
            z.write("hi".getBytes());
        }
        Uri doc = Uri.parse("content://documents/other.zip");
        // Registering the stream makes the content resolver hand back these bytes when restore
        // opens this URI.
        shadowOf(ctx.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(bytes.toByteArray()));
        try {
            DjBackup.restore(ctx, doc);
            // fail is reached only if restore returns normally instead of throwing.
            fail("restored a zip without prefs.json");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("isn't a SyncWave DJ backup"));
        }
    }
}
