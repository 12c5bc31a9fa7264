package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Objects;

/** Album cover for a track: the fetched artwork once a URL resolves,
 *  the deterministic gradient + initials art otherwise (no thumbnail on
 *  the entry, or the fetch hasn't landed). Clipped to a rounded rect. */
public final class CoverView extends View {

    /** Called on the MAIN thread with the fetched thumb. */
    public static void applyThumb(CoverView v, String url, Bitmap bmp) { v.applyThumbIfCurrent(url, bmp); }
    /** Fetch the thumb (blocking) and post it back to the main thread. */
    public static void loadThumbAsync(CoverView v, String url) { v.loadThumbOnWorker(url); }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path clip = new Path();
    private final float radius;

    private Track track;
    private Bitmap thumb;

    public CoverView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        radius = 20f * ctx.getResources().getDisplayMetrics().density;
    }

    public void setTrack(Track t) {
        // Art counts as unchanged when the id and thumb URL match. A changed title alone does not
        // redraw.
        boolean same = track != null && t != null
                && track.id == t.id && Objects.equals(track.thumb(), t.thumb());
        track = t;
        // track is assigned before this return, so later draws still use the newest track fields.
        if (same) return; // art details unchanged since the last assign — the cached fields stand
        thumb = null;
        String url = t == null ? null : t.thumb();
        if (url != null) {
            thumb = CoverArt.cachedThumb(url);
            // Each cache miss starts its own thread. Results for URLs that are no longer current
            // are dropped by applyThumbIfCurrent.
            if (thumb == null) new Thread(() -> loadThumbOnWorker(url), "sw-cover").start();
        }
        invalidate();
    }

    private void loadThumbOnWorker(String url) {
        final Bitmap loaded = CoverArt.loadThumb(url);
        post(() -> applyThumbIfCurrent(url, loaded));
    }

    private void applyThumbIfCurrent(String url, Bitmap loaded) {
        // A fetch that finishes after the track changed is ignored. A null result clears thumb, so
        // the generated art is drawn.
        if (track != null && url.equals(track.thumb())) { thumb = loaded; invalidate(); }
    }

    @Override public void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
        // save/restore keeps the rounded clip from leaking into later drawing on this canvas.
        c.save();
        c.clipPath(clip);
        if (track == null) {
            c.drawColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.surface2));
        } else if (thumb != null) {
            // centre-crop fill
            float s = Math.max(w / (float) thumb.getWidth(), h / (float) thumb.getHeight());
            int sw = Math.round(w / s), sh = Math.round(h / s);
            int sx = (thumb.getWidth() - sw) / 2, sy = (thumb.getHeight() - sh) / 2;
            c.drawBitmap(thumb, new Rect(sx, sy, sx + sw, sy + sh), new Rect(0, 0, w, h), paint);
        } else {
            CoverArt.draw(c, track, w, h);
        }
        c.restore();
    }
}
