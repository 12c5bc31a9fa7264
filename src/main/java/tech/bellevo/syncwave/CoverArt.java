package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/** Album art: thumbnails fetched from a URL, art embedded in the media
 *  file itself, and a deterministic gradient + frequency wave with the
 *  title's initials as the fallback that never fails.
 *  Decoded bitmaps are cached and shared between every caller asking
 *  for the same key. */
public final class CoverArt {

    private CoverArt() {}

    /** Fetched thumbs keyed by URL, byte-capped so fetched art can't
     *  balloon memory. */
    private static final LruCache<String, Bitmap> thumbs =
            new LruCache<String, Bitmap>((int) Math.min(32L << 20, Runtime.getRuntime().maxMemory() / 8)) {
                // Entries are weighed in bytes, so the cap is the smaller of 32 MiB and an eighth
                // of the heap. For example, a 128 MiB heap gives a 16 MiB cap.
                @Override public int sizeOf(String k, Bitmap v) { return v.getAllocationByteCount(); }
            };

    // generated holds rendered fallback tiles per (track, size); EMBEDDED holds bitmaps
    // already decoded from the media file, so each is drawn or decoded once instead of
    // on every use.
    private static final LruCache<String, Bitmap> generated = new LruCache<>(16);
    /**
     * Both of these caches count entries rather than bytes, so each keeps up to 16 bitmaps
     * whatever their size.
     */
    private static final LruCache<String, Bitmap> EMBEDDED = new LruCache<>(16);

    /** The cached embedded art for a media uri, or null — never decodes. */
    public static Bitmap cachedEmbedded(String dataUri) {
        return dataUri == null ? null : EMBEDDED.get(dataUri);
    }

    /** The cached thumb for a URL, or null — never fetches. */
    public static Bitmap cachedThumb(String url) {
        return url == null ? null : thumbs.get(url);
    }

    /** Paint the generated wave-tile art into a canvas of the given size. */
    public static void draw(Canvas c, Track t, int w, int h) {
        int[] hue = hues(t);
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setShader(new LinearGradient(0, 0, w, h,
                hsl(hue[0], 0.55f, 0.42f), hsl(hue[1], 0.60f, 0.26f),
                Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, bg);
        bg.setShader(null);

        // Soft frequency-wave band near the bottom.
        Path wave = new Path();
        wave.moveTo(0, h);
        // This is the same seed that hues() uses, so a given title and artist always draw the same
        // wave.
        long seed = hash(t == null ? "?" : t.title + t.artist);
        // The loop runs i from 0 to 34, giving 35 points, so the last point lands exactly at x =
        // w.
        for (int i = 0; i <= 34; i++) {
            // Masking keeps the seed in 0..2^32-1, so seed % 44 is 0..43 and peak stays between
            // 0.08 and 0.38 of the height. For example, 22 gives 0.5 * 0.30 + 0.08 = 0.23.
            seed = (seed * 1103515245L + 12345L) & 0xffffffffL; // LCG
            float peak = ((seed % 44) / 44f) * 0.30f + 0.08f;
            float x = w * i / 34f;
            wave.lineTo(x, h - peak * h);
        }
        wave.lineTo(w, h);
        wave.close();
        bg.setColor(Color.argb(90, 255, 255, 255));
        c.drawPath(wave, bg);

        bg.setColor(Color.argb(235, 255, 255, 255));
        bg.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        bg.setTextSize(Math.min(w, h) * 0.30f);
        bg.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting (ascent + descent) / 2 centres the glyphs vertically.
        // They are then lifted by 5% of the height to sit above the wave.
        Paint.FontMetrics fm = bg.getFontMetrics();
        c.drawText(initials(t == null ? "?" : t.title), w / 2f,
                h / 2f - (fm.ascent + fm.descent) / 2f - h * 0.05f, bg);
    }

    /** FNV-1a — a stable per-track seed so art keeps the same colours
     *  across restarts and devices. */
    public static long hash(String s) {
        long h = 0x811c9dc5L;
        // Masking after every multiply keeps the result in 32 bits, so the long never overflows.
        // An empty string returns the starting value unchanged.
        for (int i = 0; i < s.length(); i++) { h = (h ^ s.charAt(i)) * 0x01000193L & 0xffffffffL; }
        return h;
    }

    /** HSL → Android ARGB colour. */
    public static int hsl(float h, float s, float l) {
        // Expects h in [0, 360) and s and l in [0, 1]. Any h of 300 or more, including
        // out-of-range values, falls into the last branch.
        float c = (1 - Math.abs(2 * l - 1)) * s;
        float x = c * (1 - Math.abs((h / 60f) % 2 - 1));
        float m = l - c / 2;
        float r, g, b;
        if (h < 60) { r = c; g = x; b = 0; }
        else if (h < 120) { r = x; g = c; b = 0; }
        else if (h < 180) { r = 0; g = c; b = x; }
        else if (h < 240) { r = 0; g = x; b = c; }
        else if (h < 300) { r = x; g = 0; b = c; }
        else { r = c; g = 0; b = x; }
        return Color.rgb(Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255));
    }

    /** The two hues the art gradient runs between. */
    public static int[] hues(Track t) {
        long h = hash(t == null ? "?" : t.title + t.artist);
        // h is never negative, so hx is 0..359, and the second hue sits 40..119 degrees further
        // round. For example, hx 300 with (h >> 9) % 80 = 10 gives (300 + 50) % 360 = 350.
        int hx = (int) (h % 360);
        return new int[] {hx, (int) ((hx + 40 + (h >> 9) % 80) % 360)};
    }

    public static String initials(String title) {
        // Anything that is not a letter, digit or space becomes a separator. appendCodePoint keeps
        // a surrogate pair whole, and a title with no letters or digits yields "?".
        String[] parts = title.replaceAll("[^\\p{L}\\p{N} ]", " ").trim().split("\\s+");
        StringBuilder s = new StringBuilder();
        if (parts.length > 0 && !parts[0].isEmpty()) s.appendCodePoint(parts[0].codePointAt(0));
        if (parts.length > 1 && !parts[1].isEmpty()) s.appendCodePoint(parts[1].codePointAt(0));
        return s.length() == 0 ? "?" : s.toString().toUpperCase();
    }

    /** The cached embedded art for a media uri (content: uri or a path),
     *  or a fresh decode downsampled by powers of two toward 512px, which
     *  is then cached. Null = unreadable file or no embedded art. Must
     *  run off the main thread on cache miss. */
    public static Bitmap loadEmbedded(Context ctx, String dataUri) {
        Bitmap hit = EMBEDDED.get(dataUri);
        if (hit != null) return hit;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // content: uris go through the Context. Anything else is handed over as a path with an
            // empty header map.
            if (dataUri.startsWith("content:")) mmr.setDataSource(ctx, Uri.parse(dataUri));
            else mmr.setDataSource(dataUri, new HashMap<String, String>());
            byte[] art = mmr.getEmbeddedPicture();
            if (art == null) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first decode only reads the dimensions and allocates no pixels.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(art, 0, art.length, bounds);
            int sample = 1;
            int long_ = Math.max(bounds.outWidth, bounds.outHeight);
            while (long_ / (sample * 2) >= 512) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bmp = BitmapFactory.decodeByteArray(art, 0, art.length, opts);
            // Failed decodes are not cached, so the next call tries again.
            if (bmp != null) EMBEDDED.put(dataUri, bmp);
            return bmp;
        } catch (Exception e) {
            return null;
        } finally { try { mmr.release(); } catch (Exception ignored) {} }
    }

    /** Fetch + decode the artwork at a URL, cached. Background thread only.
     *  Null on any failure — callers fall back to the generated art. */
    public static Bitmap loadThumb(String url) {
        return loadThumb(url, 640);
    }

    /** Same, but downsamples by powers of two while the longer side stays
     *  at least maxPx. The cache keys by URL only. */
    public static Bitmap loadThumb(String url, int maxPx) {
        Bitmap hit = thumbs.get(url);
        if (hit != null) return hit;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(15000);
            byte[] bytes;
            try (InputStream in = con.getInputStream()) {
                // Null here means the body passed 6 MiB.
                bytes = readCapped(in, 6 << 20); // guard against a runaway response
            }
            con.disconnect();
            if (bytes == null) return null;
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // A body that is not a decodable image is dropped before the full decode.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            int sample = 1;
            int long_ = Math.max(bounds.outWidth, bounds.outHeight);
            while (long_ / (sample * 2) >= maxPx) sample *= 2;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap original = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (original != null) thumbs.put(url, original);
            return original;
        } catch (Throwable t) {
            return null;
        }
    }

    private static byte[] readCapped(InputStream in, int cap) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[16384];
        int n;
        // The loop ends on -1 or 0 from read. The cap is checked after each write, so up to one
        // extra 16 KiB chunk is buffered before null is returned.
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
            if (out.size() > cap) return null;
        }
        return out.toByteArray();
    }

    /** Render the generated art tile as a square bitmap. Cached per
     *  (track, size) so repeated callers reuse one instance. */
    public static Bitmap render(Track track, int size) {
        // A null track keys as "?" plus the size.
        String key = track == null ? "?" : track.id + "|" + track.title + "|" + track.artist;
        key += "|" + size;
        LruCache<String, Bitmap> gc = generated;
        Bitmap hit = gc.get(key);
        // A recycled entry is drawn again and replaces the cached one.
        if (hit != null && !hit.isRecycled()) return hit;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bmp), track, size, size);
        // The same instance is handed to every later caller with this key.
        gc.put(key, bmp);
        return bmp;
    }
}
