package tech.bellevo.syncwave;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Skinning for the deck. A skin is a picture for each piece of the deck
 * plus a few colors and settings, packed as a zip (.swskin). Skins ship
 * in the app's assets or are imported into the app's files folder.
 *
 *   skin.json              { "name": "...", "colors": {...}, "slices": {...}, ... }
 *   *.png / *.webp / *.jpg pictures, looked up by file name without extension
 */
final class DjSkin {

    /** The skin drawn in code; also what a skin-less deck uses. */
    static final String CODED = "neon";

    /** The skin used when the saved one can't be found. */
    static final String DEFAULT = "neon-chrome";

    static final String EXT = ".swskin";

    private final String id;
    private JSONObject json = new JSONObject();
    /**
     * Undecoded picture bytes by bare name, removed as each one is first decoded.
     */
    private final Map<String, byte[]> raw = new HashMap<>();
    private final Map<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Names already tried that have no picture or won't decode.
     */
    private final Map<String, Boolean> missing = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // Reused for the button lamps so drawing them allocates nothing.
    private final Paint ledPaint = new Paint();
    /**
     * Scratch rectangles shared by every draw, reused so drawing allocates nothing.
     */
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private final Matrix armMatrix = new Matrix();

    private DjSkin(String id) { this.id = id; }

    /** The open skin, loaded on first use. */
    private static DjSkin current;
    /**
     * Off until setActive(true), so cur() gives NONE until then.
     */
    private static boolean active;

    /** Colors worked out from the skin's colors block. */
    public static final class Theme {
        int bg, surface, surface2, surface3, line, text, muted, accent, accentSoft, accentInk;
        int grad1, grad2, grad3;
        boolean dark;
        /** The raw colors block, read by pick(). */
        private JSONObject colors;
    }

    /**
     * Imported skins live at files/skins/<id>.swskin.
     */
    private static File importedFile(Context ctx, String id) {
        return new File(new File(ctx.getFilesDir(), "skins"), id + EXT);
    }

    /** Turns skins on or off; while off, cur() gives NONE. */
    public static void setActive(boolean active) {
        DjSkin.active = active;
    }

    /** The active skin, or NONE while skins are off. */
    public static DjSkin cur() {
        if (!active) return NONE;
        // Opened lazily from the saved choice on first use while skins are on.
        if (current == null) current = open(App.get(), currentId(App.get()));
        return current;
    }

    /** The returned ID is not always the one the prefs had */
    public static String currentId(Context ctx) {
        String id = Prefs.get(ctx, "dj.skin", DEFAULT);
        // The coded skin is checked first and never touches files. An imported file wins over a
        // built-in skin with the same id. Any other id falls back to DEFAULT.
        if (CODED.equals(id)) return id;
        if (importedFile(ctx, id).isFile()) return id;
        return isBuiltIn(ctx, id) ? id : DEFAULT;
    }

    /** Saves the choice, opens the skin and marks the theme to be read again. */
    public static void use(Context ctx, String id) {
        Prefs.put(ctx, "dj.skin", id);
        // Prefs are written first because theme(), reached through applyNightMode(), reads the id
        // back from the prefs. The stamp bump tells Watch to rebuild screens.
        current = open(ctx.getApplicationContext(), id);
        synchronized (DjSkin.class) {
            themeRead = false;
            themeStamp++;
        }
        applyNightMode(ctx);
    }

    /** Only imported skins can be deleted. */
    public static boolean deletable(Context ctx, String id) {
        return importedFile(ctx, id).isFile();
    }

    /** Deletes an imported skin; if it was in use, the default takes its place. */
    public static void delete(Context ctx, String id) {
        // This must be worked out before the file goes. Afterwards currentId() would fall back and
        // no longer match.
        boolean wasCurrent = id.equals(currentId(ctx));
        importedFile(ctx, id).delete();
        // Cleared so that a later import under the same id doesn't show the old name or preview.
        NAMES.remove(id);
        PREVIEWS.remove(id);
        if (wasCurrent) {
            use(ctx, DEFAULT);
        }
    }

    /** Bumped on every skin change so screens built with an older theme can be rebuilt. */
    private static int themeStamp;

    /** Whether the theme has been read since the last skin change. */
    private static boolean themeRead;

    /** The kept theme, null when the skin has no complete palette. */
    private static Theme theme;

    public static int themeStamp() { return themeStamp; }

    /**
     * Sets dark or light mode from the skin's theme, or from the user's
     * theme setting when the skin has none.
     *
     * @param ctx The context to use to find what the `Theme` is in effect
     */
    public static void applyNightMode(Context ctx) {
        Theme t = theme(ctx);
        if (t == null) {
            // Without a full skin palette, the user's own setting applies, "system" if unset.
            App.applyTheme(Prefs.get(ctx, "theme", "system"));
            return;
        }
        App.applyTheme(t.dark ? "dark" : "light");
    }

    /**
     * The color the active skin names for key, or the fallback when there
     * is no complete skin palette.
     */
    public static int pick(Context ctx, String key, int fallback) {
        Theme t = theme(ctx);
        // The raw block is read, so keys with no Theme field can still be picked.
        return t == null ? fallback : hex(t.colors, key, fallback);
    }

    /**
     * The active skin's theme, read once and kept until the skin changes.
     * Null when the skin's colors don't name both "bg" and "deckA".
     */
    public static synchronized Theme theme(Context ctx) {
        if (themeRead) {
            return theme;
        }
        // This is marked as read before the zip is opened, so a failed or missing read is not
        // retried on every call. Only use() clears it.
        themeRead = true;
        theme = null;
        Context app = ctx.getApplicationContext();
        String id = currentId(app);
        JSONObject skin = null;
        if (!CODED.equals(id)) {
            try (InputStream in = openFile(app, id)) {
                if (in != null) {
                    try (ZipInputStream zip = new ZipInputStream(
                            new BufferedInputStream(in))) {
                        ZipEntry e;
                        while ((e = zip.getNextEntry()) != null) {
                            if ("skin.json".equals(bareName(e))) {
                                skin = new JSONObject(
                                        new String(readBytes(zip), "UTF-8"))
                                        .optJSONObject("colors");
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Both keys must be present. Otherwise theme() gives null, and pick() and applyNightMode()
        // use their fallbacks. The null stays kept until use() clears themeRead.
        if (skin == null || !skin.has("bg") || !skin.has("deckA")) {
            return null;
        }
        Theme t = new Theme();
        t.colors = skin;
        t.bg = hex(skin, "bg", 0xFF101114);
        // The fallback background 0xFF101114 has luminance about 0.07, so it counts as dark.
        t.dark = luminance(t.bg) < 0.4;
        // If the skin does not name a surface, step the background up to it.
        t.surface = hex(skin, "card", mix(t.bg, t.dark ? 0xFFFFFFFF : 0xFF000000, 0.06f));
        t.surface2 = hex(skin, "card2", mix(t.surface, t.dark ? 0xFFFFFFFF : 0xFF000000, 0.05f));
        t.surface3 = mix(t.surface2, t.dark ? 0xFFFFFFFF : 0xFF000000, 0.06f);
        t.line = hex(skin, "line", mix(t.surface, t.dark ? 0xFFFFFFFF : 0xFF000000, 0.16f));
        t.text = hex(skin, "text", t.dark ? 0xFFF2F2F2 : 0xFF141414);
        // Muted text is the text color 40% of the way to the background.
        t.muted = hex(skin, "dim", mix(t.text, t.bg, 0.4f));
        t.accent = hex(skin, "deckA", 0xFF5B3DF5);
        // The default accent 0xFF5B3DF5 has luminance about 0.36, so it gets white ink. Only
        // accents above 0.5 get near-black ink.
        t.accentInk = luminance(t.accent) > 0.5 ? 0xFF0A0A0A : 0xFFFFFFFF;
        t.accentSoft = mix(t.surface, t.accent, 0.22f);
        t.grad1 = forWhite(t.accent);
        // With no deckB, both ends share one color and the gradient is flat.
        t.grad3 = forWhite(hex(skin, "deckB", t.accent));
        t.grad2 = mix(t.grad1, t.grad3, 0.5f);
        theme = t;
        return theme;
    }

    /** Darkens a color just enough for white text to read on it. */
    private static int forWhite(int color) {
        double lum = luminance(color);
        // Colors at or below 0.18 luminance are left as they are. At luminance 0.72 the factor is
        // 1 - sqrt(0.25) = 0.5 toward black.
        return lum > 0.18 ? mix(color, 0xFF000000, (float) (1 - Math.sqrt(0.18 / lum))) : color;
    }

    /** A color from the block, or the fallback when it's missing or unreadable. */
    private static int hex(JSONObject colors, String key, int fallback) {
        try {
            if (colors.has(key)) {
                return Color.parseColor(colors.getString(key));
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * Weighted luma from 0 (black) to 1 (white), using weights 0.299, 0.587 and 0.114.
     */
    private static double luminance(int color) {
        return (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114) / 255.0;
    }

    private static int mix(int from, int to, float amount) {
        return DjViews.mix(from, to, amount);
    }

    private static PorterDuffColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // ── Nothing ────────────────────────────────────────────────────

    /** Draws nothing and leaves every view to its built-in look. */
    private static final DjSkin NONE = new DjSkin(CODED);

    /**
     * NONE has the coded id, so bmp() is always null and every drawing call returns without
     * drawing.
     */
    public static DjSkin none() { return NONE; }

    // ── Reading ────────────────────────────────────────────────────

    /** A skin's id and the name to show for it. */
    public static final class Pack {
        final String id;
        final String name;
        final boolean imported;
        public Pack(String id, String name, boolean imported) {
            this.id = id; this.name = name; this.imported = imported;
        }
    }

    /** What to call each skin, read from its own skin.json. */
    private static final Map<String, String> NAMES = new HashMap<>();

    public static String name(Context ctx, String id) { return pack(ctx, id, false).name; }

    private static Pack pack(Context ctx, String id, boolean imported) {
        String name = NAMES.get(id);
        if (name == null) {
            name = id;
            try (InputStream in = openFile(ctx, id)) {
                if (in != null) try (ZipInputStream zip =
                        new ZipInputStream(new BufferedInputStream(in))) {
                    ZipEntry e;
                    while ((e = zip.getNextEntry()) != null) {
                        if (!"skin.json".equals(bareName(e))) {
                            continue;
                        }
                        byte[] bytes = readBytes(zip);
                        name = new JSONObject(new String(bytes, "UTF-8"))
                                .optString("name", id);
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            // Kept even when the read failed, with the id standing in as the name, so a broken
            // file is not reopened on every listing.
            NAMES.put(id, name);
        }
        return new Pack(id, name, imported);
    }

    /** Ours first, then anything the user brought in. */
    public static List<Pack> packs(Context ctx) {
        ArrayList<Pack> out = new ArrayList<>();
        try {
            String[] assets = ctx.getAssets().list("skins");
            if (assets != null) for (String file : assets) {
                if (file.endsWith(EXT)) {
                    out.add(pack(ctx, file.substring(0, file.length() - EXT.length()), false));
                }
            }
        } catch (IOException ignored) {
        }
        out.add(new Pack(CODED, "Neon (drawn in code)", false));
        File[] files = new File(ctx.getFilesDir(), "skins").listFiles();
        if (files != null) for (File f : files) {
            if (f.getName().endsWith(EXT)) {
                out.add(pack(ctx, f.getName().substring(0, f.getName().length() - EXT.length()), true));
            }
        }
        return out;
    }

    /** Kept previews: the skin's background with one jog wheel on it. */
    private static final Map<String, Bitmap> PREVIEWS = new HashMap<>();

    public static Bitmap preview(Context ctx, String id) {
        Bitmap cached = PREVIEWS.get(id);
        if (cached != null) return cached;
        if (CODED.equals(id)) return null;
        // No jog wheel art → no picture
        DjSkin skin = open(ctx.getApplicationContext(), id);
        if (!skin.has("jog_plate") && !skin.has("jog_ring")) return null;
        int w = 480, h = 300;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.drawColor(skin.color("bg", 0xFF101010));
        Bitmap back = skin.bmp("background");
        if (back != null) {
            // Cover scaling. A 1000x500 picture in 480x300 uses scale 0.6 and takes the middle
            // 800x500 of the picture.
            float scale = Math.max((float) w / back.getWidth(),
                    (float) h / back.getHeight());
            int sw = Math.round(w / scale), sh = Math.round(h / scale);
            skin.src.set((back.getWidth() - sw) / 2, (back.getHeight() - sh) / 2,
                    (back.getWidth() + sw) / 2, (back.getHeight() + sh) / 2);
            skin.dst.set(0, 0, w, h);
            c.drawBitmap(back, skin.src, skin.dst, skin.paint);
        }
        // The wheel radius is 138 pixels, centered at x = 326, leaving a 16-pixel margin on the
        // right.
        float rr = h * 0.46f, cx = w - rr - 16, cy = h / 2f;
        skin.fit(c, "jog_plate", cx - rr, cy - rr, cx + rr, cy + rr);
        skin.fit(c, "jog_ring", cx - rr, cy - rr, cx + rr, cy + rr);
        skin.fit(c, "jog_label", cx - rr, cy - rr, cx + rr, cy + rr);
        PREVIEWS.put(id, out);
        return out;
    }

    /**
     * A wide picture of the whole deck, kept as a JPEG in the cache folder
     * until the skin file changes.
     */
    public static Bitmap card(Context ctx, String id) {
        File file = importedFile(ctx, id);
        File dir = new File(ctx.getCacheDir(), "skincards");
        dir.mkdirs();
        // For imported skins the name carries the file's modification time, so a replaced file
        // gets a new card. Other skins use a fixed number and keep their card.
        File cached = new File(dir, id + "_" + (file.isFile() ? file.lastModified() : 53L) + ".jpg");
        if (cached.isFile()) {
            Bitmap kept = BitmapFactory.decodeFile(cached.getPath());
            if (kept != null) {
                return kept;
            }
        }
        try {
            Bitmap out = drawCard(ctx, id);
            try (FileOutputStream stream = new FileOutputStream(cached)) {
                out.compress(Bitmap.CompressFormat.JPEG, 88, stream);
            }
            return out;
        } catch (Throwable e) {
            return null;
        }
    }

    /** Two jog wheels with their buttons, and the mixer between them. */
    private static Bitmap drawCard(Context ctx, String id) {
        Bitmap out = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        DjSkin skin = open(ctx.getApplicationContext(), id);
        float h = 360;
        // On the 640x360 card this gives a wheel radius of 118.8, wheel centers at y 162 and x
        // 121.6 and 518.4, and buttons 36 high starting at y 309.6.
        float rr = h * 0.33f, cy = h * 0.45f, buttonTop = h * 0.86f, buttonH = h * 0.1f;
        float w = 640;
        float[] decks = {0.19f * w, 0.81f * w};
        if (CODED.equals(id)) {
            c.drawColor(0xFF070C14);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (int i = 0; i < 2; i++) {
                float cx = decks[i];
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF0F151F);
                c.drawCircle(cx, cy, rr, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(1.5f);
                p.setColor(0xFF2A3446);
                // the grooves
                for (float groove = rr * 0.45f; groove < rr; groove += rr * 0.11f) {
                    c.drawCircle(cx, cy, groove, p);
                }
                p.setStrokeWidth(4f);
                // The left deck's ring gets one color and the right deck's the other.
                p.setColor(cx < w / 2f ? 0xFF16C8FF : 0xFFFF2EB5);
                c.drawCircle(cx, cy, rr, p);
            }
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF0C141F);
            // The mixer takes the middle band, 39% to 61% of the width, the same band the skinned
            // card uses.
            c.drawRoundRect(0.39f * w, h * 0.05f, w * 0.61f, h * 0.95f, 12f, 12f, p);
            return out;
        }
        c.drawColor(skin.color("bg", 0xFF101010));
        Bitmap back = skin.bmp("background");
        if (back != null) {
            float scale = Math.max(w / back.getWidth(), h / back.getHeight());
            int sw = Math.round(w / scale), sh = Math.round(h / scale);
            skin.src.set((back.getWidth() - sw) / 2, (back.getHeight() - sh) / 2,
                    (back.getWidth() + sw) / 2, (back.getHeight() + sh) / 2);
            skin.dst.set(0, 0, w, h);
            c.drawBitmap(back, skin.src, skin.dst, skin.paint);
        }
        for (int i = 0; i < 2; i++) {
            float cx = decks[i];
            String[] layers = {"jog_plate", "jog_ring", "jog_label", "jog_light"};
            for (int k = 0; k < 4; k++) {
                String layer = layers[k];
                if (skin.has(layer)) {
                    skin.fit(c, layer, cx - rr, cy - rr, cx + rr, cy + rr);
                }
            }
            if (skin.tonearmOn()) {
                skin.tonearm(c, 0.9f * rr + cx, cy - 0.8f * rr, 112f, 1.12f * rr, 0);
            }
            if (skin.has("button")) {
                Bitmap button = skin.bmp("button");
                // Four buttons 54.4 wide, centered on the deck, each inset 2 pixels on both sides.
                float step = w * 0.085f;
                float x0 = cx - step * 2f;
                for (int k = 0; k < 4; k++) {
                    // The button bitmap is non-null here because has("button") already decoded it.
                    skin.nine(c, "button", k * step + x0 + 2f, buttonTop, (k + 1) * step + x0 - 2f,
                            buttonTop + buttonH, buttonH / button.getHeight() * 1.6f, 0, 255);
                }
            }
        }
        float mixLeft = w * 0.39f;
        float mixRight = w * 0.61f;
        if (skin.has("deck_panel")) {
            skin.nine(c, "deck_panel", mixLeft, h * 0.04f, mixRight, h * 0.96f, 0.16f, 0, 255);
        }
        if (skin.has("fader_track")) {
            // The track is non-null here because of has(). The cap may still be missing.
            Bitmap track = skin.bmp("fader_track");
            Bitmap cap = skin.bmp("fader_cap");
            float trackW = 0.05f * w;
            // The cap reuses the track's pixel scale so the two art pieces keep their relative
            // size.
            float scale = trackW / track.getWidth();
            float[] xs = {0.455f * w, w * 0.545f};
            float[] ys = {0.32f, 0.58f};
            for (int i = 0; i < 2; i++) {
                float x = xs[i];
                skin.nine(c, "fader_track", x - trackW / 2f, h * 0.11f, x + trackW / 2f, 0.89f * h, scale, 0, 255);
                if (cap != null) {
                    float capW = cap.getWidth() * scale;
                    float capH = cap.getHeight() * scale;
                    float y = ys[i] * h;
                    skin.fit(c, "fader_cap", x - capW / 2f, y - capH / 2f, x + capW / 2f, y + capH / 2f);
                }
            }
        }
        return out;
    }

    public static boolean isBuiltIn(Context ctx, String id) {
        try (InputStream in = ctx.getAssets().open("skins/" + id + EXT)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static InputStream openFile(Context ctx, String id) throws FileNotFoundException {
        File f = importedFile(ctx, id);
        if (f.isFile()) return new FileInputStream(f);
        try {
            return ctx.getAssets().open("skins/" + id + EXT);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int n;
        // read() gives -1 at the end. A zero-length read also ends the loop.
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
            // 60L << 20 is 62,914,560 bytes, checked for each entry. unpack() checks the running
            // total as well.
            if (buf.size() > MAX_IMPORT) throw new IOException("That skin is too big");
        }
        return buf.toByteArray();
    }

    /**
     * An entry's file name, lower-cased and without its folders; null for
     * folders, hidden files and anything that is neither a picture nor skin.json.
     */
    private static String bareName(ZipEntry e) {
        if (e.isDirectory()) return null;
        String name = e.getName();
        // Both slash kinds are handled so zips made with either separator give bare names.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String bare = name.substring(slash + 1).toLowerCase(Locale.ROOT);
        boolean image = bare.endsWith(".png") || bare.endsWith(".webp")
                || bare.endsWith(".jpg");
        // Dot-files and anything other than png, webp, jpg or skin.json are dropped, whatever
        // folder they are in.
        return bare.startsWith(".") || !(image || "skin.json".equals(bare))
                ? null : bare;
    }

    private static DjSkin open(Context ctx, String id) {
        DjSkin skin = new DjSkin(id);
        // No stream is opened for a null context or the coded skin. If unpack() fails partway, the
        // pictures read before the failure stay in the skin.
        try (InputStream in = ctx == null || CODED.equals(id) ? null : openFile(ctx, id)) {
            if (in != null) skin.unpack(in);
        } catch (Exception ignored) {  // missing or broken skin degrades to defaults
        }
        return skin;
    }

    private void unpack(InputStream in) throws IOException, JSONException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            ZipEntry e;
            long total = 0;
            while ((e = zip.getNextEntry()) != null) {
                String name = bareName(e);
                if (name == null) continue;
                byte[] bytes = readBytes(zip);
                total += bytes.length;
                // The per-entry check alone would let many large entries through, so the total
                // across entries is capped too.
                if (total > MAX_IMPORT) throw new IOException("That skin is too big");
                if ("skin.json".equals(name)) {
                    json = new JSONObject(new String(bytes, "UTF-8"));
                } else {
                    // Keys drop the extension. For example, button.png and button.webp share the
                    // key "button", and a later entry with the same key replaces an earlier one.
                    raw.put(name.substring(0, name.lastIndexOf('.')), bytes);
                }
            }
        }
    }

    /** The most a skin file, or what it unpacks to, may take. */
    private static final long MAX_IMPORT = 60L << 20;

    /**
     * Copies a picked file in, checks that it unpacks as a skin with
     * pictures in it, then keeps it.
     *
     * @return the id it was saved under
     */
    public static String importFile(Context ctx, Uri uri) throws IOException {
        File dir = new File(ctx.getFilesDir(), "skins");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Couldn't make the skins folder");
        }
        // The dot name and the missing .swskin ending keep a half-copied file out of packs().
        File staged = new File(dir, ".import");
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                FileOutputStream out = new FileOutputStream(staged)) {
            // openInputStream can give null instead of throwing.
            if (in == null) throw new IOException("That file can't be read");
            byte[] buf = new byte[16384];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_IMPORT) throw new IOException("That skin is too big");
                out.write(buf, 0, n);
            }
        }
        DjSkin check = new DjSkin("check");
        try (InputStream in = new FileInputStream(staged)) {
            check.unpack(in);
        } catch (Exception e) {
            staged.delete();
            // The size message is passed through. Every other failure becomes one plain message.
            throw new IOException(e.getMessage() != null && e.getMessage().contains("big")
                    ? e.getMessage() : "It isn't a skin file");
        }
        // A zip holding only skin.json is refused.
        if (check.raw.isEmpty()) {
            staged.delete();
            throw new IOException("No pictures in that file");
        }
        // A name like "My Skin!" becomes "u-my-skin-". Skins with the same name share an id, and
        // the newer one replaces the older.
        String id = "u-" + check.json.optString("name", "Imported skin")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
        File target = importedFile(ctx, id);
        target.delete();
        // A rename inside the same folder, so the kept file appears whole or not at all.
        if (!staged.renameTo(target)) throw new IOException("Couldn't keep the skin");
        // The cached name and preview may belong to the file just replaced.
        NAMES.remove(id);
        PREVIEWS.remove(id);
        return id;
    }

    /**
     * A picture of the skin by name, decoded on first use; null for the
     * coded skin and for pictures the skin lacks or that won't decode.
     */
    public Bitmap bmp(String name) {
        if (CODED.equals(id)) return null;
        Bitmap b = bitmaps.get(name);
        if (b == null && !missing.containsKey(name)) {
            // The bytes are dropped once decoding is tried, so each picture is held either as
            // bytes or as a bitmap, not both. A failure is recorded and never retried.
            byte[] bytes = raw.remove(name);
            if (bytes != null) {
                b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            if (b == null) {
                missing.put(name, Boolean.TRUE);
                return b;
            }
            // Mipmaps help when art is drawn much smaller than its pixel size.
            b.setHasMipMap(true);
            bitmaps.put(name, b);
        }
        return b;
    }

    /** A color from skin.json's colors block, or the fallback. */
    public int color(String key, int fallback) {
        // This reads the skin's own json, so it works even when theme() gives null.
        JSONObject colors = json.optJSONObject("colors");
        String value = null;
        if (colors != null) {
            value = colors.optString(key, null);
        }
        if (value == null) {
            return fallback;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** Whether the skin has a usable picture by this name. */
    public boolean has(String name) { return bmp(name) != null; }

    /**
     * Draws the picture stretched over the rectangle.
     *
     * @param canvas The Canvas to draw with
     * @param left Left edge
     * @param top Top edge
     * @param right Right edge
     * @param bottom Bottom edge
     */
    public void fit(Canvas canvas, String name, float left, float top, float right, float bottom) {
        fit(canvas, name, left, top, right, bottom, 0, 0xFF);
    }

    /**
     * Draws the picture stretched over the rectangle, tinted and faded.
     *
     * @param canvas The Canvas to draw with
     * @param left Left edge
     * @param top Top edge
     * @param right Right edge
     * @param bottom Bottom edge
     * @param color The tint, or 0 for none
     * @param alpha How see through it is
     */
    public void fit(Canvas canvas, String name, float left, float top, float right, float bottom, int color, int alpha) {
        Bitmap b = bmp(name);
        if (b == null) return;
        paint.setColorFilter(color != 0 ? tint(color) : null);
        paint.setAlpha(alpha);
        dst.set(left, top, right, bottom);
        canvas.drawBitmap(b, null, dst, paint);
        // The paint is shared by every draw, so the tint and alpha are reset for the next caller.
        paint.setColorFilter(null);
        paint.setAlpha(255);
    }

    /**
     * Draws the picture stretched over the rectangle through a color filter.
     *
     * @param canvas The Canvas to draw with
     * @param left Left edge
     * @param top Top edge
     * @param right Right edge
     * @param bottom Bottom edge
     * @param filter The color filter to use
     */
    public void fit(Canvas canvas, String name, float left, float top, float right, float bottom, ColorFilter filter) {
        Bitmap b = bmp(name);
        if (b == null) return;
        // Alpha is left as it is, which is 255 after any other draw.
        paint.setColorFilter(filter);
        dst.set(left, top, right, bottom);
        canvas.drawBitmap(b, null, dst, paint);
        paint.setColorFilter(null);
    }

    /**
     * A button is always the same painting or stretched from it.
     * A skin that adds `btn_<name>` paints that one button its own way;
     * every other button keeps the skin's `button`.
     *
     * @return whether the skin has a picture for this button at all — false
     * means the caller keeps the look it already had.
     */
    public boolean button(Canvas canvas, String slot, Rect r, boolean lit, int color, float d) {
        // Per-slot art is used only when it decodes. Otherwise the shared button picture is used.
        String name = slot != null && has("btn_" + slot) ? "btn_" + slot : "button";
        Bitmap b = bmp(name);
        if (b == null) return false;
        // Never bigger than the button.
        float scale = Math.min((float) r.width() / b.getWidth(),
                (float) r.height() / b.getHeight());
        // And never past a fixed cap for the screen's density.
        scale = Math.min(scale, (18f * d / 48f) * 2f);
        // At density 2 the cap above works out to a scale of 1.5. The edges never grow past that,
        // however big the button is.
        nine(canvas, name, r.left, r.top, r.right, r.bottom, scale, 0, 255);
        // Without a lamp, a lit button gets a colored ring instead.
        if (!lamp()) {
            if (lit) {
                float inset = 2f * d;
                // The corner radius is at most 12 dp, or half the ring's height for short buttons.
                float radius = Math.min(12f * d, (r.height() - 2f * inset) / 2f);
                RectF ring = new RectF(r.left + inset, r.top + inset,
                        r.right - inset, r.bottom - inset);
                ledPaint.setColor(Ui.alpha(color, 0.22f));
                canvas.drawRoundRect(ring, radius, radius, ledPaint);
                ledPaint.setStyle(Paint.Style.STROKE);
                ledPaint.setStrokeWidth(1.5f * d);
                ledPaint.setColor(color);
                canvas.drawRoundRect(ring, radius, radius, ledPaint);
                ledPaint.setStyle(Paint.Style.FILL);
            }
            // Still true when unlit, because the skin's art was drawn.
            return true;
        }
        // A small lamp at the skin's ledY: the button's own color when lit,
        // red when not.
        float ledY = r.top + ledY() * scale * 1.45f + 1.5f * d;
        float w = 4.5f * d, x = r.exactCenterX() - w / 2f;
        ledPaint.setColor(0x99000000); // a shade, so black art can't eat the bulb
        canvas.drawRect(x - 0.6f * d, ledY - 0.6f * d,
                x + w + 0.6f * d, ledY + w + 0.6f * d, ledPaint);
        if (lit) {
            ledPaint.setColor(Ui.alpha(color, 0.4f));
            canvas.drawRect(x - 2.2f * d, ledY - 2.2f * d,
                    x + w + 2.2f * d, ledY + w + 2.2f * d, ledPaint);
        }
        ledPaint.setColor(lit ? color : 0xFFE0212C);
        canvas.drawRect(x, ledY, x + w, ledY + w, ledPaint);
        ledPaint.setColor(0x59FFFFFF); // the little glint that says bulb, not dot
        canvas.drawRect(x, ledY, x + w, ledY + w * 0.34f, ledPaint);
        return true;
    }

    /** Whether buttons get a drawn lamp; skin.json "lamp", on unless it says otherwise. */
    public boolean lamp() { return json == null || json.optBoolean("lamp", true); }

    /**
     * Draws the tonearm picture turned about its pivot so the needle points
     * at the angle (in degrees), scaled so pivot to needle is length, and
     * tinted when a color is given.
     *
     * @param canvas the Canvas to draw on
     * @param pivotX where the pivot goes, x
     * @param pivotY where the pivot goes, y
     * @param angle the needle's angle in degrees
     * @param length the distance from pivot to needle
     * @param color the tint, or 0 for none
     * @return false when the skin has no usable tonearm
     */
    public boolean tonearm(Canvas canvas, float pivotX, float pivotY, float angle, float length, int color) {
        Bitmap b = bmp("tonearm");
        JSONObject def = json.optJSONObject("tonearm");
        if (b == null || def == null) return false;
        JSONArray piv = def.optJSONArray("pivot");
        JSONArray tip = def.optJSONArray("needle");
        if (piv == null || tip == null) return false;
        float dx = (float) (tip.optDouble(0) - piv.optDouble(0)),
                dy = (float) (tip.optDouble(1) - piv.optDouble(1));
        float current = (float) Math.hypot(dx, dy);
        // A pivot and needle at the same point give no direction, and length / current would
        // divide by zero.
        if (current <= 0) return false;
        armMatrix.reset();
        // The order matters. The art's pivot is moved to the origin first, so the rotation and
        // scaling turn about the pivot. Only then is it moved to pivotX, pivotY.
        armMatrix.postTranslate(-(float) piv.optDouble(0), -(float) piv.optDouble(1));
        // This turns the art so its own pivot-to-needle direction lands on angle. For a needle
        // straight below the pivot, atan2 gives 90, so an angle of 112 rotates by 22 degrees.
        armMatrix.postRotate(angle - (float) Math.toDegrees(Math.atan2(dy, dx)));
        armMatrix.postScale(length / current, length / current);
        armMatrix.postTranslate(pivotX, pivotY);
        paint.setColorFilter(color != 0 ? tint(color) : null);
        // When tinted, the tint color's own alpha sets how see-through the arm is. Color 0 means
        // untinted and opaque.
        paint.setAlpha(color != 0 ? Color.alpha(color) : 0xFF);
        canvas.drawBitmap(b, armMatrix, paint);
        paint.setColorFilter(null);
        paint.setAlpha(255);
        return true;
    }

    /**
     * Whether a tonearm is drawn: always for the coded skin, otherwise only
     * when skin.json's tonearm block says "enabled".
     */
    public boolean tonearmOn() {
        if (CODED.equals(id)) return true;
        JSONObject def = json.optJSONObject("tonearm");
        return def != null && def.optBoolean("enabled", false);
    }

    /** Where the lamp sits on the button art, in the art's pixels (skin.json "ledY"). */
    public float ledY() { return (float) json.optDouble("ledY", 42.0); }

    /**
     * A control drawn as a single picture stretched over its bounds.
     *
     * @return the drawable, or null when the skin lacks the picture
     */
    public Drawable whole(String name, float d) {
        return has(name) ? new Face(name, 0, 0, d, 4) : null;
    }

    /**
     * A pad face with its glow.
     *
     * @param color The glow color.
     * @param glow How strong the glow is.
     * @param d The screen density.
     * @return the drawable, or null when the skin has no pad_body
     */
    public Drawable pad(int color, float glow, float d) {
        return has("pad_body") ? new Face("pad_body", color, glow, d, 1) : null;
    }

    /**
     * A panel, nine-sliced over its bounds.
     *
     * @param name The picture.
     * @param d The screen density.
     * @return the drawable, or null when the skin lacks the picture
     */
    public Drawable panel(String name, float d) {
        return has(name) ? new Face(name, 0, 0, d, 0) : null;
    }

    /**
     * A round button, with a lit ring when glowing.
     *
     * @param color The ring color.
     * @param glow Whether it is lit.
     * @param d The screen density.
     * @return the drawable, or null when the skin has no round_button
     */
    public Drawable round(int color, boolean glow, float d) {
        return has("round_button") ? new Face("round_button", color, glow ? 1 : 0, d, 2) : null;
    }

    public Drawable background(float d) {
        return has("background") ? new Face("background", 0, 0, d, 3) : null;
    }

    /** A skin picture as a Drawable, drawn the way its kind asks. */
    public final class Face extends Drawable {
        private final String name;
        private final int color;
        private final float light, dp;
        /**
         * Kinds 0 and 1 nine-slice, 2 is a square cap, 3 cover-crops, and 4 stretches.
         */
        private final int kind;   // 0 panel, 1 pad, 2 round, 3 background, 4 whole

        public Face(String n, int c, float l, float dp, int kind) {
            name = n;
            color = c;
            light = l;
            this.dp = dp;
            this.kind = kind;
        }
        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            Bitmap img = bmp(name);
            if (img == null) {
                return;
            }
            if (kind == 3) {
                // Cover, then crop to the middle.
                float scale = Math.max((float) b.width() / img.getWidth(),
                        (float) b.height() / img.getHeight());
                int sw = Math.round(b.width() / scale), sh = Math.round(b.height() / scale);
                src.set((img.getWidth() - sw) / 2, (img.getHeight() - sh) / 2,
                        (img.getWidth() + sw) / 2, (img.getHeight() + sh) / 2);
                dst.set(b);
                canvas.drawBitmap(img, src, dst, paint);
                return;
            }
            if (kind == 4) {
                fit(canvas, name, b.left, b.top, b.right, b.bottom);
                return;
            }
            if (kind == 1) {   // the pad, with its glow layer at the given strength
                pad(canvas, name, "pad_glow", b, color, light, dp);
                return;
            }
            if (kind == 2) {   // the skin's round cap, centered
                float size = Math.min(b.width(), b.height());
                float cx = b.exactCenterX(), cy = b.exactCenterY();
                fit(canvas, name, cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
                if (light > 0) {   // a lit ring at the cap's edge
                    // The shared paint goes back to fill and black afterwards so later bitmap
                    // draws are not stroked.
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.5f * dp);
                    paint.setColor(color);
                    canvas.drawCircle(cx, cy, size / 2f - dp, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0xFF000000);
                }
                return;
            }
            // Panel edges are no larger than the short side allows and never above 0.2 per density
            // unit.
            float scale = Math.min((float) Math.min(b.width(), b.height()) / img.getWidth(),
                    14f * dp / 70f);
            nine(canvas, name, b.left, b.top, b.right, b.bottom, scale, 0, 255);
        }
        /**
         * Alpha and color filters set from outside have no effect on a Face.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter c) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        /**
         * Every copy draws from this same skin instance and its decoded pictures.
         */
        @Override public ConstantState getConstantState() {
            return new ConstantState() {
                @Override public Drawable newDrawable() {
                    return new Face(name, color, light, dp, kind);
                }
                @Override public int getChangingConfigurations() { return 0; }
            };
        }

    }

    /**
     * Rebuilds an activity on resume when the skin changed since it was
     * built.
     */
    public static final class Watch implements Application.ActivityLifecycleCallbacks {

        // The theme stamp each live activity was built with
        private final WeakHashMap<Activity, Integer> built =
                new WeakHashMap<>();

        @Override public void onActivityCreated(Activity a, Bundle state) {
            // Each activity remembers the stamp it was created under.
            built.put(a, DjSkin.themeStamp());
        }

        @Override public void onActivityResumed(Activity a) {
            Integer seen = built.get(a);
            // An activity created before this watcher was registered has no entry and is never
            // rebuilt. The Integer is unboxed, so this compares values.
            if (seen == null || seen == DjSkin.themeStamp()) return;
            // The stamp is updated before the type check so the deck and splash screens are not
            // checked again on every resume.
            built.put(a, DjSkin.themeStamp());
            // the deck and the splash screen are never recreated here
            if (a instanceof DjActivity || a instanceof SplashActivity) return;
            a.recreate();
        }
        @Override public void onActivityDestroyed(Activity a) { built.remove(a); }
        @Override public void onActivityStarted(Activity a) {}
        @Override public void onActivityPaused(Activity a) {}
        @Override public void onActivityStopped(Activity a) {}
        @Override public void onActivitySaveInstanceState(Activity a, Bundle out) {}
    }

    /**
     * Draws a pad nine-sliced over the rectangle, then its glow picture
     * tinted on top at the glow's strength.
     *
     * @param canvas The Canvas to draw with
     * @param name The pad picture
     * @param glowName The glow picture
     * @param r the `Rect` to draw to
     * @param color the color of the glow
     * @param glow how strong the glow is, 0 to 1
     * @param d the screen density
     * @return false when the skin lacks the pad picture
     */
    public boolean pad(Canvas canvas, String name, String glowName, Rect r, int color, float glow, float d) {
        Bitmap b = bmp(name);
        if (b == null) return false;
        // Pad edges are capped at 22/70 per density unit. At density 2 that is about 0.63.
        float scale = Math.min((float) Math.min(r.width(), r.height()) / b.getWidth(),
                22f * d / 70f);
        nine(canvas, name, r.left, r.top, r.right, r.bottom, scale, 0, 255);
        // Glow at or below 0.01 is skipped. Above 1 it is clamped, so 0.5 gives alpha 128.
        if (glow > 0.01f) {
            // The lit layer, as strong as the caller asks.
            nine(canvas, glowName, r.left, r.top, r.right, r.bottom, scale, color,
                    Math.round(Math.min(1f, glow) * 255f));
        }
        return true;
    }

    /**
     * Draws a picture nine-sliced by its skin.json "slices" entry (left,
     * top, right, bottom, in the picture's pixels), the edges scaled by
     * scale. A picture with no slices is stretched whole.
     *
     * @param canvas The primary `Canvas` object to draw upon
     * @param name The picture.
     * @param scale How big the edges are drawn
     * @param color The tint, or 0 for none
     * @param alpha How see through it is
     */
    public void nine(Canvas canvas, String name, float left, float top, float right, float bottom, float scale,
               int color, int alpha) {
        Bitmap b = bmp(name);
        JSONObject all = json.optJSONObject("slices");
        JSONArray s = all == null ? null : all.optJSONArray(name);
        // With no slices entry, or fewer than four numbers in it, the picture is stretched whole.
        // A missing picture draws nothing.
        if (b == null || s == null || s.length() < 4) {
            fit(canvas, name, left, top, right, bottom, color, alpha);
            return;
        }
        // Source columns and rows are cut at the slice insets, and the destination edges are those
        // insets times scale. For example, a 70-pixel-wide picture with slices [10, 10, 10, 10] at
        // scale 0.5 gets 5-pixel corners, and the middle stretches over the rest.
        int[] sx = {0, s.optInt(0), b.getWidth() - s.optInt(2), b.getWidth()};
        int[] sy = {0, s.optInt(1), b.getHeight() - s.optInt(3), b.getHeight()};
        float[] dx = {left, left + s.optInt(0) * scale,
                right - s.optInt(2) * scale, right};
        float[] dy = {top, top + s.optInt(1) * scale,
                bottom - s.optInt(3) * scale, bottom};
        paint.setColorFilter(color != 0 ? tint(color) : null);
        paint.setAlpha(alpha);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // A cell with no width or height is skipped. This happens for a zero slice, or
                // when the target is narrower than both scaled edges together.
                if (sx[col + 1] <= sx[col] || sy[row + 1] <= sy[row]
                        || dx[col + 1] <= dx[col] || dy[row + 1] <= dy[row]) continue;
                src.set(sx[col], sy[row], sx[col + 1], sy[row + 1]);
                dst.set(dx[col], dy[row], dx[col + 1], dy[row + 1]);
                canvas.drawBitmap(b, src, dst, paint);
            }
        }
        paint.setColorFilter(null);
        paint.setAlpha(255);
    }

    /**
     * Draws a level meter filled from the bottom: meter_on revealed over
     * meter_off, or else meter_bar under meter_frame.
     *
     * @param canvas Canvas to draw on.
     * @param meterLeft Left edge
     * @param meterTop Top edge
     * @param meterRight Right edge
     * @param meterBottom Bottom edge
     * @param filled How full, 0 to 1
     */
    public void meter(Canvas canvas, float meterLeft, float meterTop, float meterRight, float meterBottom, float filled) {
        float f = Math.max(0f, Math.min(1f, filled));
        if (has("meter_on")) {   // two pictures, the lit one shown bottom-up
            fit(canvas, "meter_off", meterLeft, meterTop, meterRight, meterBottom);
            int stash = canvas.save();
            // The clip reveals the lit picture from the bottom. At 0.25 on a meter 200 high, the
            // lowest 50 pixels show.
            canvas.clipRect(meterLeft, meterBottom - (meterBottom - meterTop) * f,
                    meterRight, meterBottom);
            fit(canvas, "meter_on", meterLeft, meterTop, meterRight, meterBottom);
            canvas.restoreToCount(stash);
            return;
        }
        // fill under a fixed frame
        float inset = (meterRight - meterLeft) * 0.2f;
        float pad = (meterBottom - meterTop) * 0.06f;
        int stash = canvas.save();
        // The fill runs over the inner span only. For a meter 100 high, the pad is 6, and half
        // full clips from 50 above the bottom.
        canvas.clipRect(meterLeft, meterBottom - pad - (meterBottom - meterTop - 2f * pad) * f,
                meterRight, meterBottom);
        fit(canvas, "meter_bar", meterLeft + inset, meterTop + pad,
                meterRight - inset, meterBottom - pad);
        canvas.restoreToCount(stash);
        // Drawn after the clip is restored so the frame is never cut and sits over the bar.
        fit(canvas, "meter_frame", meterLeft, meterTop, meterRight, meterBottom);
    }

    /**
     * Draws a knob filling a size by size square, its cap turned by value.
     *
     * @param canvas Canvas to draw on.
     * @param size width and height of the knob
     * @param g how far the knob is turned, 0 to 1
     * @return false when the skin has no knob cap
     */
    public boolean knob(Canvas canvas, float size, float g) {
        if (!has("knob_cap")) return false;
        fit(canvas, "knob_base", 0, 0, size, size);
        // -135..+135 degrees around 12 o'clock
        int save = canvas.save();
        // A g of 0 gives -135 degrees, 0.5 points straight up, and 1 gives +135.
        canvas.rotate(-135f + 270f * g, size / 2f, size / 2f);
        fit(canvas, "knob_cap", 0, 0, size, size);
        canvas.restoreToCount(save);
        return true;
    }

    /** How far out the jog label sits, from skin.json's "jog" block, else 0.36. */
    public float jogLabelRadius() {
        JSONObject plate = json.optJSONObject("jog");
        // 0.36 is used both when the block is missing and when it lacks labelRadius.
        return plate == null ? 0.36f : (float) plate.optDouble("labelRadius", 0.36);
    }
}
