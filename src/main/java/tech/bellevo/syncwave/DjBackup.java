/*
 * Writes the DJ settings and both sample-pack directories into one zip through a content URI, and
 * reads such a zip back. export() turns every dj.* preference into a table of tagged strings in
 * prefs.json. It then walks the library and user pack directories with addTree(), under the packs/
 * and mypacks/ prefixes. restore() streams the zip, applies prefs.json through applyPrefs(), and
 * maps every other entry back by its prefix to the matching directory. Finally it asks the sampler
 * to reload custom packs. Both directions use the same "syncwave" SharedPreferences file and the
 * same entry prefixes, so a change on one side needs the same change on the other.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The DJ's packs and dj.* settings in one file that can be restored later.
 *
 * It's a plain zip: a `prefs.json` of the settings, and the two pack trees as
 * they sit on disk. No app-version stamp and no scheme migration.
 *
 * Only dj.* settings are included.
 */
final class DjBackup {
    // Entry names inside the archive: the settings file and the two pack trees.
    private static final String PREFS = "prefs.json";
    private static final String LIB = "packs/";
    private static final String MINE = "mypacks/";

    private DjBackup() {
    }
    /**
     * Adds every file under dir to the zip, named under prefix. Returns how
     * many files went in.
     */
    private static int addTree(ZipOutputStream z, File dir, String prefix) throws IOException {
        // A null directory, a missing one, or one that can't be listed adds nothing and counts 0.
        File[] kids = dir == null ? null : dir.listFiles();
        if (kids == null) return 0;
        int n = 0;
        byte[] buf = new byte[16384];
        for (File f : kids) {
            if (f.isDirectory()) {
                // The prefix grows with each level, so kit/kick.wav in the library directory
                // becomes packs/kit/kick.wav. Empty directories produce no entry and so are not
                // restored.
                n += addTree(z, f, prefix + f.getName() + "/");
                continue;
            }
            z.putNextEntry(new ZipEntry(prefix + f.getName()));
            try (InputStream in = new FileInputStream(f)) {
                for (int r; (r = in.read(buf)) > 0; ) z.write(buf, 0, r);
            }
            z.closeEntry();
            n++;
        }
        return n;
    }

    private static void applyPrefs(Context ctx, String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        SharedPreferences.Editor ed = ctx.getApplicationContext()
                .getSharedPreferences("syncwave", Context.MODE_PRIVATE).edit();
        // Keys outside dj.* are ignored even if the file contains them.
        java.util.Iterator<String> it = obj.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (!k.startsWith("dj.")) continue;
            // Each value must be an object with t and v. Anything else throws JSONException, and a
            // bad number throws NumberFormatException. Either way this happens before apply(), so
            // none of the file's settings are saved.
            JSONObject o = obj.getJSONObject(k);
            String v = o.optString("v");
            // An Integer 5 was written as t "i", v "5" and comes back through putInt. An unknown
            // tag, or "s", stores the text as a string.
            switch (o.optString("t")) {
                case "b" -> ed.putBoolean(k, Boolean.parseBoolean(v));
                case "i" -> ed.putInt(k, Integer.parseInt(v));
                case "l" -> ed.putLong(k, Long.parseLong(v));
                case "f" -> ed.putFloat(k, Float.parseFloat(v));
                default -> ed.putString(k, v);
            }
        }
        ed.apply();
    }
    /**
     * Write a backup to the file the user picked. Returns how many pack files
     * went in.
     */
    public static int export(Context ctx, Uri dest) throws IOException, JSONException {
        int n = 0;
        try (OutputStream os = ctx.getContentResolver().openOutputStream(dest);
             ZipOutputStream z = new ZipOutputStream(os)) {
            if (os == null) throw new IllegalStateException("Can't write there");

            // Settings first, as a small table of tagged values, so a restore
            // puts each value back as the type it was.
            JSONObject prefs = new JSONObject();
            SharedPreferences sp = ctx.getApplicationContext()
                    .getSharedPreferences("syncwave", Context.MODE_PRIVATE);
            for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
                if (!e.getKey().startsWith("dj.")) continue;
                Object v = e.getValue();
                JSONObject o = new JSONObject();
                // Any type other than the four tagged ones, strings included, is tagged "s" and
                // stored through String.valueOf.
                o.put("t", v instanceof Boolean ? "b" : v instanceof Integer ? "i"
                        : v instanceof Long ? "l" : v instanceof Float ? "f" : "s");
                o.put("v", String.valueOf(v));
                prefs.put(e.getKey(), o);
            }
            // The settings entry is always written, even when there are no dj.* settings, so
            // restore() can recognise the file.
            z.putNextEntry(new ZipEntry(PREFS));
            z.write(prefs.toString().getBytes(StandardCharsets.UTF_8));
            z.closeEntry();

            n += addTree(z, DjSampler.packsDir(ctx), LIB);
            n += addTree(z, DjSampler.userPacksDir(ctx), MINE);
        }
        // The settings entry is not included in the count.
        return n;
    }

    /**
     * Reads the rest of a stream into memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // On a ZipInputStream the reads end at the end of the current entry, so this returns only
        // that entry's bytes.
        for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
        return out.toByteArray();
    }
    /**
     * Restore a backup, overwriting files as it goes. Packs that weren't in
     * the backup stay. Returns how many pack files were written; a file with
     * no settings entry is refused as not a backup.
     */
    public static int restore(Context ctx, Uri src) throws IOException, JSONException {
        File crate = DjSampler.packsDir(ctx);
        File mine = DjSampler.userPacksDir(ctx);
        int n = 0;
        boolean prefs = false;
        try (InputStream is = ctx.getContentResolver().openInputStream(src);
             ZipInputStream z = new ZipInputStream(is)) {
            if (is == null) throw new IllegalStateException("Can't read that file");
            byte[] buf = new byte[16384];
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (PREFS.equals(name)) {
                    applyPrefs(ctx, new String(readAll(z), StandardCharsets.UTF_8));
                    prefs = true;
                    continue;
                }
                // Entries outside both prefixes, other than the settings file, are ignored.
                File base = name.startsWith(LIB) ? crate
                        : name.startsWith(MINE) ? mine : null;
                if (base == null) continue;
                // Only the first path segment is dropped, so packs/kit/kick.wav becomes
                // kit/kick.wav under the library directory.
                File out = new File(base, name.substring(name.indexOf('/') + 1));
                // A backup we didn't write could carry ../ paths. Refuse to
                // write anywhere outside the pack it's restoring into.
                if (!out.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
                    continue;
                File parent = out.getParentFile();
                // Directories are created from file paths here, since directory entries are
                // skipped above.
                if (parent != null && !parent.exists()) parent.mkdirs();
                // An existing file of the same name is overwritten.
                try (FileOutputStream os = new FileOutputStream(out)) {
                    for (int r; (r = z.read(buf)) > 0; ) os.write(buf, 0, r);
                }
                n++;
            }
        }
        // Checked only after the loop, so pack files from a zip without prefs.json are already
        // written when this throws, and the reload below doesn't run.
        if (!prefs) throw new IllegalStateException("That isn't a SyncWave DJ backup");
        // Pick up the restored packs.
        DjSampler.reloadCustoms(ctx);
        return n;
    }
}
