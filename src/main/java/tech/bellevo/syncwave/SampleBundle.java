/*
 * Imports a sample bundle, which is a preset .json plus audio files picked singly or inside zips,
 * into a new custom sampler pack. importFrom copies every picked Uri into a fresh cache directory;
 * unzip handles archives and keeps only .json and audio entries. It then requires exactly one
 * preset and at least one sound, and matches the preset's "samples" rows to files by full name or
 * by name without extension. fill imports each matched file as a pad, applies the row and the edit
 * at the same index, and runs the pad through SampleComposer, adding notes to the Result. The
 * cache directory is deleted whether or not the import succeeds, and a pack that fails while
 * filling is deleted before the error is rethrown.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class SampleBundle {
    private SampleBundle() {}
    /** An example preset .json. */
    static final String EXAMPLE =
            "{\n"
          + "  \"name\": \"Party bank\",\n"
          + "  \"bankType\": 0,\n"
          + "  \"samples\": [\n"
          + "    [\"kick.mp3\", true, 120],\n"
          + "    [\"snare.mp3\", true, 120],\n"
          + "    [\"clap.mp3\", true, 120],\n"
          + "    [\"horn.mp3\", true, 0],\n"
          + "    [\"vocal.mp3\", true, 0],\n"
          + "    [\"riser.mp3\", true, 0]\n"
          + "  ],\n"
          + "  \"edits\": [\n"
          + "    {\"label\": \"Kick\", \"in\": 0, \"out\": 0, \"mode\": 0}\n"
          + "  ]\n"
          + "}";

    /** File endings taken as audio. */
    private static final String[] AUDIO = {".mp3", ".wav", ".m4a", ".aac", ".ogg",
            ".opus", ".flac", ".3gp", ".amr"};

    /** What came back from a bundle: the saved pack and the notes worth showing. */
    public static final class Result {
        /**
         * Set by importFrom only after the pack has been filled and saved.
         */
        DjSampler.CustomPack pack;
        /** Notes on what was skipped, fixed or left out. */
        final List<String> notes = new ArrayList<>();
    }

    /**
     * Matching is case-sensitive, so importFrom and unzip pass lowercased names: "Kick.MP3" is
     * checked as "kick.mp3" and matches.
     */
    public static boolean isAudio(String name) {
        String lower = name;
        for (String ext : AUDIO) if (lower.endsWith(ext)) return true;
        return false;
    }

    /** Sorts files by name, ignoring case. */
    static final java.util.Comparator<File> BY_NAME =
            (a, b) -> a.getName().compareToIgnoreCase(b.getName());

    static int compareFileNames(File a, File b) { return BY_NAME.compare(a, b); }

    /** The file name a provider reports for a Uri, else the last part of its path. */
    public static String displayName(Context ctx, Uri uri) {
        String name = null;
        // Asks the content resolver for DISPLAY_NAME; any failure of the query is swallowed so the
        // Uri path is used instead.
        try (android.database.Cursor cur = ctx.getContentResolver().query(
                uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cur != null && cur.moveToFirst()) name = cur.getString(0);
        } catch (Exception ignored) {}
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
            // A last segment such as "primary:Music/kick.wav" is cut after the last slash, giving
            // "kick.wav", and then after any last colon.
            if (name != null && name.contains("/"))
                name = name.substring(name.lastIndexOf('/') + 1);
            if (name != null && name.contains(":"))
                name = name.substring(name.lastIndexOf(':') + 1);
        }
        // Never returns null or empty; "file" has no extension, so importFrom treats it as neither
        // .json nor audio.
        return name != null && !name.isEmpty() ? name : "file";
    }

    private static String stem(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".wav" whole; "kick.mp3" gives "kick" and "a.b.wav" gives
        // "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String safe(String name) {
        // Each run of characters not allowed in file names becomes one underscore, so "a/b:c.wav"
        // gives "a_b_c.wav".
        return name.replaceAll("[\\\\/:*?\"<>|]+", "_");
    }

    private static void write(InputStream in, File out) throws IOException {
        try (FileOutputStream f = new FileOutputStream(out)) {
            byte[] buf = new byte[16384]; int n; long total = 0;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The running total is checked before each write, so a stream past 200 MiB throws
                // and leaves a partial file, which importFrom's cleanup removes with the
                // directory.
                if (total > 200L * 1024 * 1024)
                    throw new IllegalStateException(out.getName() + " is too big for a sample");
                f.write(buf, 0, n);
            }
        }
    }

    /** Deletes a file or a directory with everything under it. */
    private static void deleteTree(File d) {
        // listFiles returns null for a plain file, which ends the recursion there; delete results
        // are ignored.
        File[] kids = d.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        d.delete();
    }

    public static Result importFrom(Context ctx, List<Uri> uris) throws IOException {
        // Each import gets its own time-stamped directory; if mkdirs fails, the import stops
        // before reading any Uri.
        File dir = new File(ctx.getCacheDir(), "bundle_" + System.currentTimeMillis());
        if (!dir.mkdirs()) throw new IllegalStateException("No room to unpack the bundle");
        String zipName = null;
        try {
            // Keyed by the cleaned file name in pick order; a later file with the same name
            // replaces the earlier entry.
            Map<String, File> files = new LinkedHashMap<>();
            for (Uri uri : uris) {
                String name = displayName(ctx, uri);
                if (name.toLowerCase(Locale.US).endsWith(".zip")) {
                    // With several zips, the last one's stem is kept for naming the pack.
                    zipName = stem(name);
                    unzip(ctx, uri, dir, files);
                } else {
                    File out = new File(dir, safe(name));
                    copyAndClose(ctx.getContentResolver().openInputStream(uri), out);
                    files.put(out.getName(), out);
                }
            }
            File json = null;
            List<File> audio = new ArrayList<>();
            for (File f : files.values()) {
                String n = f.getName().toLowerCase(Locale.US);
                // Only one .json is allowed across all picks and zips; files that are neither
                // .json nor audio are ignored.
                if (n.endsWith(".json")) {
                    if (json != null) throw new IllegalStateException(
                            "Pick only one preset .json (found " + json.getName()
                                    + " and " + f.getName() + ")");
                    json = f;
                } else if (isAudio(n)) audio.add(f);
            }
            if (json == null) throw new IllegalStateException(
                    "The preset .json is missing. Pick it together with the 8 sounds.");
            if (audio.isEmpty()) throw new IllegalStateException(
                    "No sounds found. Pick the 8 audio files with the preset.");

            JSONObject root;
            // Reads the whole preset and decodes it as UTF-8; any read or parse error becomes one
            // message naming the file.
            try (InputStream in = new FileInputStream(json); ByteArrayOutputStream o = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) o.write(buf, 0, n);
                root = new JSONObject(o.toString("UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException(
                        json.getName() + " isn't valid JSON: " + e.getMessage());
            }

            // Both maps are keyed in lowercase; with kick.wav and kick.mp3, the later file wins in
            // byStem.
            Map<String, File> byExact = new LinkedHashMap<>();
            Map<String, File> byStem = new LinkedHashMap<>();
            for (File f : audio) {
                byExact.put(f.getName().toLowerCase(Locale.US), f);
                byStem.put(stem(f.getName()).toLowerCase(Locale.US), f);
            }
            org.json.JSONArray samples = root.optJSONArray("samples");
            org.json.JSONArray edits = root.optJSONArray("edits");
            List<Object[]> entries = new ArrayList<>();
            List<String> missing = new ArrayList<>();
            java.util.Set<File> used = new java.util.HashSet<>();
            if (samples != null && samples.length() > 0) {
                for (int i = 0; i < samples.length(); i++) {
                    org.json.JSONArray entry = samples.optJSONArray(i);
                    // A row may be an array whose first item is the file reference, or a bare
                    // string; only the last path part counts, so "sounds/Kick.WAV" looks up
                    // "kick.wav" and then "kick".
                    String ref = entry != null ? entry.optString(0, "") : samples.optString(i, "");
                    String key = new File(ref).getName().toLowerCase(Locale.US);
                    File f = byExact.get(key);
                    if (f == null) f = byStem.get(stem(key));
                    // A row with no reference is reported by its 1-based position.
                    if (f == null) missing.add(ref.isEmpty() ? "row " + (i + 1) : ref);
                    else {
                        // Each entry is {file, row array or null, edit object or null}; edits pair
                        // with rows by index, so the third row takes edits[2].
                        entries.add(new Object[]{f, entry,
                                edits == null ? null : edits.optJSONObject(i)});
                        used.add(f);
                    }
                }
                if (!missing.isEmpty()) throw new IllegalStateException(
                        "The preset lists sounds that weren't picked: "
                                + String.join(", ", missing));
            } else {
                // With no samples list, every audio file is used in case-insensitive name order,
                // with no row or edit.
                List<File> sorted = new ArrayList<>(audio);
                sorted.sort(BY_NAME);
                for (File f : sorted) {
                    entries.add(new Object[]{f, null, null});
                    used.add(f);
                }
            }

            Result res = new Result();
            // A count other than 8 only adds a note; every entry is still passed to fill.
            if (entries.size() != 8) res.notes.add("A bundle has 8 sounds; this one has " + entries.size()
                    + (entries.size() > 8 ? " — the first 8 go on the pads. Choose others with EDIT on the deck's sampler." : " — the other pads stay empty."));
            // Only the preset-listed path can leave files unused, namely audio that no row
            // matched.
            for (File f : audio) if (!used.contains(f))
                res.notes.add("Not in the preset, skipped: " + f.getName());

            String name = root.optString("name", "").trim();
            DjSampler.CustomPack pack = DjSampler.createPack(ctx,
                    !name.isEmpty() ? name : (zipName != null ? zipName : stem(json.getName())));
            pack.bankType = root.optInt("bankType", 0);
            org.json.JSONArray colors = root.optJSONArray("colors");
            if (colors != null) for (int i = 0; i < colors.length(); i++)
                pack.colors.add(colors.optInt(i));
            // createPack has already run, so a failure here must delete the pack; saveCustom runs
            // only after fill succeeds.
            try {
                fill(ctx, pack, entries, res);
            } catch (Exception e) {
                DjSampler.deletePack(ctx, pack);   // drop the half-filled pack
                throw e;
            }
            DjSampler.saveCustom(ctx, pack);
            res.pack = pack;
            return res;
        } finally {
            // Deletes the unpacked copies on success and failure alike, so fill must be done with
            // them before this point.
            deleteTree(dir);
        }
    }

    /** Unpacks the .json and audio entries of a zip into dir. */
    private static void unzip(Context ctx, Uri uri, File dir,
                              Map<String, File> files) throws IOException {
        // Counts only kept .json and audio entries; the 65th one throws.
        int nested = 0;
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(in)) {
            java.util.zip.ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                String name = new File(entry.getName()).getName();   // no zip-slip paths
                // Skips hidden files and macOS resource entries.
                if (name.isEmpty() || name.startsWith(".") || name.startsWith("__MACOSX")) continue;
                String lower = name.toLowerCase(Locale.US);
                if (!lower.endsWith(".json") && !isAudio(lower)) continue;
                if (++nested > 64) throw new IllegalStateException(
                        "That zip has too many files for a sample bundle");
                File out = new File(dir, safe(name));
                // write reads until the end of the current entry and does not close the zip
                // stream, so the loop can go on to the next entry.
                write(zip, out);
                files.put(out.getName(), out);
            }
        }
    }

    /** Writes the stream to out and closes it. */
    private static void copyAndClose(InputStream in, File out) throws IOException {
        // openInputStream may return null; that becomes an error naming the target file.
        if (in == null) throw new IllegalStateException("Can't open " + out.getName());
        try (InputStream stream = in) { write(stream, out); }
    }

    private static void fill(Context ctx, DjSampler.CustomPack pack, List<Object[]> entries,
                             Result res) throws IOException {
        List<String> skipped = new ArrayList<>();
        for (Object[] e : entries) {
            File f = (File) e[0];
            org.json.JSONArray entry = (org.json.JSONArray) e[1];
            org.json.JSONObject edit = (org.json.JSONObject) e[2];
            DjSampler.PadSpec spec = DjSampler.importAudio(ctx, pack, Uri.fromFile(f), f.getName());
            if (entry != null) {
                // enabled defaults to true when the row holds only a name; for ["horn.mp3", true,
                // -5], bpm is clamped to 0, and it is also 0 when absent.
                spec.enabled = entry.length() < 2 || entry.optBoolean(1, true);
                spec.bpm = entry.length() >= 3
                        ? Math.max(0, entry.optInt(2, 0)) : 0;
            }
            if (edit != null) {
                // in and out are clamped at 0 seconds, and any mode other than 1 becomes 0.
                spec.label  = edit.optString("label", spec.label);
                spec.inSec  = (float) Math.max(0, edit.optDouble("in", 0));
                spec.outSec = (float) Math.max(0, edit.optDouble("out", 0));
                spec.mode   = edit.optInt("mode", 0) == 1 ? 1 : 0;
            }
            // The options mirror the spec after the row and edit have been applied.
            SampleCheck.Options opt = new SampleCheck.Options();
            opt.fileName   = f.getName();
            opt.bpm        = spec.bpm;
            opt.mode       = edit != null && edit.has("mode") ? spec.mode : -1;   // -1: no mode given
            opt.inSec      = spec.inSec;
            opt.outSec     = spec.outSec;
            SampleCheck.Result rr;
            try {
                rr = SampleComposer.compose(ctx, spec, opt);
                // On success, a note gives the headline at 44100 plus any fixes in lowercase, and
                // each warning gets its own note.
                res.notes.add(f.getName() + ": " + rr.headline(44100)
                        + (rr.fixes.isEmpty() ? "" : ": " + String.join(", ", rr.fixes)
                        .toLowerCase(Locale.US)));
                for (String w : rr.warnings) res.notes.add(f.getName() + ": " + w);
            } catch (SampleCheck.Failure bad) {
                // An unplayable sample is discarded and left out of the pack; a playable one is
                // still added unchanged, with the failure in a note.
                if (!bad.playable) {
                    SampleComposer.discard(spec);
                    skipped.add(f.getName() + ": " + bad.describe().replace('\n', ' '));
                    continue;
                }
                res.notes.add(f.getName() + " added unchanged. " + bad.describe().replace('\n', ' '));
            }
            pack.samples.add(spec);
        }
        // If every sample was left out, the import fails with all the skip reasons separated by
        // blank lines, and importFrom then deletes the pack.
        if (pack.samples.isEmpty()) throw new IllegalStateException(
                String.join("\n\n", skipped));
        for (String s : skipped) res.notes.add("Left out " + s);
    }
}
