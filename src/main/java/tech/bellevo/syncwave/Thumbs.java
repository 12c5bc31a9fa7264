/*
 * Loads remote cover images into ImageViews through a memory cache. load clears the view, tags it
 * with the URL, and either shows a cached bitmap at once or hands the download to a four-thread
 * pool. fetch downloads the image, decodes a subsampled copy and clamps its size; the result is
 * cached and then posted to the main thread. The view tag is the only link between a request and
 * its view, so a reused view shows only its latest URL, and failed URLs are never retried.
 */
package tech.bellevo.syncwave;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Tiny, dependency-free remote image loader for album/show art. */
final class Thumbs {

    // Downscale to a thumbnail before caching.
    private static final int MAX_PX = 128;

    // Decoded downscaled bitmaps, capped by size (entry size = KB).
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8 / 1024)) {
                // Sizes are in KB to match the cap of one eighth of the maximum heap, e.g. 32768
                // KB on a 256 MB heap.
                @Override public int sizeOf(String k, Bitmap v) { return v.getByteCount() / 1024; }
            };

    // URLs that already failed, so they are not downloaded again.
    private static final Set<String> FAILED =
            java.util.Collections.synchronizedSet(new HashSet<String>());
    /**
     * Up to four downloads run at once; further requests wait in the queue.
     */
    private static final ExecutorService IO = Executors.newFixedThreadPool(4);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Thumbs() {}

    /** Sets {@code view}'s image from {@code url} (cached); a later load into the same view wins. */
    public static void load(final ImageView view, final String url) {
        // Setting the tag first means any earlier in-flight load for this view sees a mismatch and
        // does nothing.
        view.setTag(url);
        view.setImageDrawable(null);
        // Null, empty and non-http values leave the view blank.
        if (url == null || url.isEmpty() || !url.startsWith("http")) return;
        Bitmap cached = CACHE.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        if (FAILED.contains(url)) return;
        IO.execute(new Runnable() {
            public void run() {
                // fetch returns null for every kind of failure, timeouts included, and that marks
                // the URL as failed for good.
                Bitmap bmp = fetch(url);
                if (bmp == null) { FAILED.add(url); return; }
                CACHE.put(url, bmp);
                MAIN.post(new Runnable() {
                    public void run() {
                        applyIfTagged(url, view, bmp);
                    }
                });
            }
        });
    }

    static void applyIfTagged(String url, ImageView view, Bitmap bmp) {
        // Only apply if the view still wants this URL (it may have been recycled).
        if (url.equals(view.getTag())) view.setImageBitmap(bmp);
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(6000);
            c.setReadTimeout(8000);
            c.setInstanceFollowRedirects(true);
            // An HTTP error status counts as failure without reading the body.
            if (c.getResponseCode() >= 400) return null;
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] chunk = new byte[16384];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                    if (buf.size() > 3 * 1024 * 1024) return null; // runaway response
                }
            }
            byte[] bytes = buf.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            // Data that is not an image leaves outWidth unset, so it fails here before the full
            // decode.
            if (bounds.outWidth <= 0) return null;
            // Largest power-of-two sample size still >= MAX_PX (inSampleSize must be a power of two).
            int sample = 1;
            while (bounds.outWidth / (sample * 2) >= MAX_PX && bounds.outHeight / (sample * 2) >= MAX_PX) {
                // For example, 1000x800 gives sample 4, which decodes to about 250x200, and 1000/8
                // = 125 stops the loop.
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            if (bmp == null) return null;
            // Exact clamp so every cached cover is <= 256 px on its longest side.
            int w = bmp.getWidth(), h = bmp.getHeight();
            if (Math.max(w, h) > 256) {
                float f = 256f / Math.max(w, h);
                Bitmap scaled = Bitmap.createScaledBitmap(
                        bmp, Math.max(1, Math.round(w * f)), Math.max(1, Math.round(h * f)), true);
                // createScaledBitmap can return the same bitmap, which must not be recycled.
                if (scaled != bmp) bmp.recycle();
                bmp = scaled;
            }
            return bmp;
        } catch (Throwable t) {
            return null;
        } finally {
            // Disconnects on every path, including the early null returns.
            if (c != null) c.disconnect();
        }
    }
}
