/*
 * Draws one deck lane and turns touches on it into seek, zoom, cue-tap and long-press callbacks.
 * onDraw picks one of three modes. With no track it draws a flat line. In seek mode it maps the
 * whole track across the width. Otherwise it scrolls a waveform with pos fixed at the center. The
 * loop overlay and the label are drawn on top in every mode except the empty one. The owner sets
 * the package fields directly; only setSeekMode and zoom call invalidate themselves. Drawing, cue
 * hit-testing and drag scrubbing share one time-to-x mapping, built from pos, duration and win(),
 * so a marker is hit where it is drawn.
 */
package tech.bellevo.syncwave;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Deck lane: a waveform scrolling past a fixed center line with beat ticks and cue markers,
 *  or, in seek mode, the whole track as a seek bar. */
final class DeckWaveView extends View {
    /**
     * One Paint serves every draw routine; each routine sets the style, color and text size it
     * needs before drawing, and drawLabel clears its shadow afterwards so later frames are not
     * shadowed.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * tri holds the bar-line triangles in drawWave and the cue flags in mark, and is reset before
     * each use; shape holds the waveform envelope.
     */
    private final Path tri = new Path(), shape = new Path();
    private final Ui metrics;

    String deckLabel;
    TrackAnalysis.Result an;
    /**
     * half 0 is a full lane; any other value draws at double height, and only 2 shifts the drawing
     * up and puts the label at the bottom.
     */
    int color, half = 0;
    double pos, duration;
    /**
     * span is the half-window in seconds before tempo scaling; zoom keeps it within 1.5–16.
     */
    double bpmRate = 1, span = 5;
    boolean hasTrack, live, loopOn, seekMode, boldCues;
    String note = "";
    /**
     * -1 means unset; a loop draws only when loopIn is at least 0 and loopOut is greater than it.
     */
    double loopIn = -1, loopOut = -1;
    /**
     * Eight cue slots, where a negative time marks an empty slot; a color of 0 falls back to the
     * deck color; kind 1 puts the flag at the bottom with a RISE label, and kind 2 adds a DROP
     * label.
     */
    double[] cues = new double[8];
    int[] cueColors = new int[8], cueKinds = new int[8];

    private OnCueTap onCueTap;
    private Runnable onTap;
    /**
     * Index of the cue under the finger at touch-down, or -1; it is cleared once the finger leaves
     * the dead zone or a pinch starts.
     */
    private int tapCue = -1;
    private OnMove onMove;
    /**
     * dragging runs from a down with onMove set until up or cancel; held is set by a long press
     * and stays set until the finger lifts.
     */
    private boolean dragging, held;
    Runnable onHold; // long-press routes to preview instead of jumping
    /**
     * Posted on down with the system long-press timeout, and removed on more than 10px of
     * movement, up, cancel or a second finger.
     */
    @SuppressLint("ClickableViewAccessibility") private final Runnable holdCheck = this::fireHold;
    /**
     * dragX is the x at touch-down; pinchFrom is the finger spacing at the last zoom step, and 0
     * means no pinch is active.
     */
    private float dragX, pinchFrom;
    /**
     * The position at touch-down; a waveform scrub is applied relative to it.
     */
    private double dragFrom;

    public DeckWaveView(Context c, int color) {
        super(c);
        this.metrics = new Ui(c);
        this.color = color;
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        // Every slot starts empty, because the array default of 0 would otherwise read as a cue at
        // time zero.
        for (int i = 0; i < cues.length; i++) cues[i] = -1;
    }

    @Override public void onDraw(Canvas cv) {
        int w = getWidth(), h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        if (!hasTrack) {
            // Flat zero line while no track is loaded.
            if (half == 0) {
                paint.setColor(0x22ffffff);
                float my = getHeight() / 2f;
                cv.drawRect(0, my - metrics.dp * .5f, w, my + metrics.dp * .5f, paint);
            }
            drawLabel(cv);
            return;
        }
        if (seekMode) drawSeek(cv, w, h);
        else drawWave(cv, w, h);
        // Loop overlay follows the waveform, not the screen.
        drawLoop(cv, w, h);
        drawLabel(cv);
    }

    private void drawLabel(Canvas cv) {
        if (deckLabel == null) return;
        // The label sits in a square box as tall as 16px but never taller than the lane; the text
        // is 70% of the box, capped at 11px.
        float sz = Math.min(metrics.px(16), getHeight());
        // The bottom lane puts its label at the bottom edge, every other lane at the top.
        float y0 = half == 2 ? getHeight() - sz : 0;
        paint.setStyle(Paint.Style.FILL);
        paint.setShadowLayer(metrics.px(3), 0, metrics.px(1), 0xff000000);
        paint.setColor(color);
        paint.setTextSize(Math.min(metrics.px(11), sz * .7f));
        paint.setTextAlign(Paint.Align.CENTER);
        // Shifting the baseline by 0.36 of the text size roughly centers the glyphs vertically in
        // the box.
        cv.drawText(deckLabel, sz / 2, y0 + sz / 2 + paint.getTextSize() * .36f, paint);
        paint.clearShadowLayer();
    }

    private void drawLoop(Canvas cv, int w, int h) {
        if (!loopOn || loopIn < 0 || loopOut <= loopIn || duration <= 0) return;
        float lx, rx;
        double dur = Math.max(.001, duration);
        if (seekMode) {
            lx = (float)(loopIn / dur * w);
            rx = (float)(loopOut / dur * w);
        } else {
            // Same mapping as drawWave. For example, pos 60 and win 5 give start 55; with w 1000
            // that is 100 px/s, so loopIn 57 lands at x 200.
            double start = pos - win();
            float pps = w / (float)(win() * 2.0);
            lx = (float)((loopIn - start) * pps);
            rx = (float)((loopOut - start) * pps);
        }
        // A loop that is entirely off screen is skipped; a partly visible one is clamped to the
        // view edges.
        if (rx < 0 || lx > w) return;
        lx = Math.max(0, lx);
        rx = Math.min(w, rx);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Ui.alpha(color, .28f));
        cv.drawRect(lx, 0, rx, h, paint);
        paint.setColor(color);
        cv.drawRect(lx, 0, lx + metrics.px(2), h, paint);
        cv.drawRect(rx - metrics.px(2), 0, rx, h, paint);
        paint.setTextSize(metrics.px(8));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(0xffffffff);
        // The tags are dropped when there is no room: IN within 12px of the right edge, OUT within
        // 16px of the left.
        if (lx < w - metrics.px(12)) cv.drawText("IN", lx + metrics.px(3), metrics.px(10), paint);
        paint.setTextAlign(Paint.Align.RIGHT);
        if (rx > metrics.px(16)) cv.drawText("OUT", rx - metrics.px(3), metrics.px(10), paint);
    }

    /** Each deck shows the whole song mapped left-to-right; its head is its own position. */
    private void drawSeek(Canvas cv, int w, int h) {
        double dur = Math.max(.001, duration);
        // Half-thickness of the track bar: 12% of the height, clamped to 2–3.5px.
        float cy = h / 2f, thick = Math.max(metrics.px(2), Math.min(metrics.px(3.5f), h * .12f));
        paint.setColor(0x18ffffff);
        bounds.set(0, cy - thick, w, cy + thick);
        cv.drawRoundRect(bounds, thick, thick, paint);
        float hx = (float)(pos / dur * w); // played portion
        paint.setColor(Ui.alpha(color, .85f));
        // The played fill is skipped below half a pixel, and its corner radius is capped at hx/2
        // so a short fill still rounds cleanly.
        if (hx > .5f) {
            bounds.set(0, cy - thick, hx, cy + thick);
            cv.drawRoundRect(bounds, Math.min(thick, hx / 2f), Math.min(thick, hx / 2f), paint);
        }
        float[] peaks = an == null ? null : an.peaks;
        if (peaks != null) { // loudness over the WHOLE song
            // Bars are at least 1px wide, so when there are more peaks than pixels they overlap.
            float barW = Math.max(1, w / (float)peaks.length);
            for (int i = 0; i < peaks.length; i++) {
                float bh = Math.max(1, peaks[i] * (h * .35f));
                // Bucket i starts at i·dur/length seconds; buckets starting at or before pos are
                // colored as played.
                paint.setColor(i * dur / peaks.length <= pos ? Ui.alpha(color, .55f) : 0x22ffffff);
                cv.drawRect(i * barW, cy - bh, i * barW + barW * .7f, cy + bh, paint);
            }
        }
        // Shown only when the music region is longer than half a second; the tint covers before
        // musicStart and after musicEnd, skipping slivers within 2px of an edge.
        if (an != null && an.musicEnd > an.musicStart + .5) { // tint the silence pads
            paint.setColor(0x33ff3b5c);
            float a = (float)(an.musicStart / dur * w), b = (float)(an.musicEnd / dur * w);
            if (a > 2) cv.drawRect(0, 0, a, h, paint);
            if (b < w - 2) cv.drawRect(b, 0, w, h, paint);
        }
        // Ticks are drawn only when beats are more than 5px apart. For example, 120 bpm over 180s
        // is 360 beats; at w 1080 that is 3px per beat, so the ticks are skipped.
        if (an != null && an.bpm > 0 && w / (an.bpm * dur / 60.0) > metrics.px(5)) {
            double period = 60.0 / an.bpm;
            for (double b : TrackAnalysis.beats(an, 0, dur)) {
                float x = (float)(b / dur * w);
                // Every fourth beat counted from firstBeat is a bar line, drawn thicker and full
                // height; other beats span the middle half.
                boolean bar = Math.round((b - an.firstBeat) / period) % 4 == 0;
                paint.setColor(bar ? Ui.alpha(color, .9f) : Ui.alpha(color, .35f));
                float bw = (bar ? metrics.px(1.8f) : 1) / 2f;
                cv.drawRect(x - bw, bar ? 0 : h * .25f, x + bw, bar ? h : h * .75f, paint);
            }
        }
        // Position head: a white ring around a dot in the deck color.
        paint.setColor(0xffffffff);
        cv.drawCircle(hx, cy, metrics.px(7), paint);
        paint.setColor(color);
        cv.drawCircle(hx, cy, metrics.px(4), paint);
        for (int i = 0; i < cues.length; i++) {
            if (cues[i] < 0) continue;
            float kx = (float)(cues[i] / dur * w);
            int c = cueColors[i]; if (c == 0) c = color;
            // A kind-1 cue gets its triangle at the bottom edge.
            mark(cv, kx, h, c, cueKinds[i] != 1, null); // no label badge in seek mode
        }
    }

    private void drawWave(Canvas cv, int w, int h) {
        double dur = Math.max(.001, duration);
        float[] peaks = an == null ? null : an.peaks;
        float cx = w / 2f;
        // Split lanes draw at double height; the bottom lane is shifted up to show the lower half.
        float cy = half == 0 ? h : h * 2;
        double win = win(), left = pos - win;
        // Pixels per second.
        double pps = w / (win * 2);
        cv.save();
        cv.clipRect(0, 0, w, h);
        if (half == 2) cv.translate(0, -h);
        // Mirrored peak envelope as one closed path.
        if (peaks != null) {
            // The envelope is sampled every 3px rather than per peak, so its cost depends on
            // width, not track length.
            float stepPx = metrics.px(3);
            shape.reset();
            boolean started = false;
            float endX = 0;
            for (float x = 0; x <= w; x += stepPx) {
                double t = left + x / pps;
                // Columns before the track start or after its end are skipped, so the envelope
                // begins and ends where the audio does.
                if (t < 0 || t > dur) continue;
                // Time maps proportionally to a peak bucket; the clamp sends t == dur to the last
                // bucket instead of one past the end.
                int i = (int)Math.min(peaks.length - 1, peaks.length * (t / dur));
                // Amplitude is at least 1px, so silence stays visible; a peak of 1 reaches 40% of
                // cy above the centerline.
                float a = Math.max(metrics.px(1), peaks[i] * cy * .4f);
                float y = cy / 2 - a;
                // The path starts on the centerline at the first in-track column and traces the
                // top edge left to right.
                if (!started) { shape.moveTo(x, cy / 2); started = true; }
                shape.lineTo(x, y);
                endX = x;
            }
            // Walks back from the last column along the bottom edge, stopping at the first
            // out-of-track time; close() then joins it back to the start.
            for (float x = endX; x >= 0 && started; x -= stepPx) {
                double t = left + x / pps;
                if (t < 0 || t > dur) break;
                int i = (int)Math.min(peaks.length - 1, peaks.length * (t / dur));
                shape.lineTo(x, cy / 2 + Math.max(metrics.px(1), peaks[i] * cy * .4f));
            }
            if (started) shape.close();
            paint.setColor(Ui.alpha(color, .30f));
            cv.drawPath(shape, paint);
        } else {
            // Without peaks, only a 2px centerline is drawn.
            paint.setColor(Ui.alpha(color, .30f));
            cv.drawRect(0, cy / 2 - metrics.px(1), w, cy / 2 + metrics.px(1), paint);
        }
        // Only beats inside the visible window, clipped to the track, are drawn.
        for (double b : TrackAnalysis.beats(an, Math.max(0, left), Math.min(dur, pos + win))) {
            float x = (float)((b - left) * pps);
            long bi = an != null && an.bpm > 0
                    ? Math.round((b - an.firstBeat) / (60.0 / an.bpm)) : 0;
            boolean bar = Math.floorMod(bi, 4) == 0;
            // k is a glow that is 1 at the playhead and fades to 0 at 22% of a beat period away;
            // at 120 bpm the period is 0.5s, so it reaches 0 at 0.11s.
            float k = an != null && an.bpm > 0
                    ? (float)Math.max(0, 1 - Math.abs(b - pos) / (0.22 * (60.0 / an.bpm))) : 0;
            float w2 = metrics.px((bar ? 2f : 1.3f) + k);
            float top = bar ? 0 : cy * .14f;
            paint.setColor(Ui.alpha(bar ? 0xffffffff : color, .28f + k * .3f));
            // A wider translucent halo, 2px out on each side, goes under the solid core drawn
            // next.
            cv.drawRect(x - w2 - metrics.px(2), top, x + w2 + metrics.px(2), cy - top, paint);
            // Bar lines are solid white; other beats use a color mixed from the deck color and
            // white with weight 0.25 + 0.6k.
            paint.setColor(bar ? 0xffffffff : DjViews.mix(color, 0xffffffff, .25f + k * .6f));
            cv.drawRect(x - w2, top, x + w2, cy - top, paint);
            if (bar) { // top + bottom triangles on bar lines
                float tw = metrics.px(4.5f);
                tri.reset();
                tri.moveTo(x - tw, 0); tri.lineTo(x + tw, 0); tri.lineTo(x, tw * 1.2f); tri.close();
                // One triangle hangs from the top edge and one rises from the cy edge, both
                // pointing in toward the center.
                tri.moveTo(x - tw, cy); tri.lineTo(x + tw, cy); tri.lineTo(x, cy - tw * 1.2f); tri.close();
                cv.drawPath(tri, paint);
            }
        }
        cv.restore();
        // Cue markers are drawn after restore, outside the lane clip and shift.
        for (int i = 0; i < cues.length; i++) {
            if (cues[i] < 0) continue;
            float x = (float)((cues[i] - left) * pps);
            // Markers up to 8px past an edge still draw, so flags cut at the edge stay partly
            // visible.
            if (x < -metrics.px(8) || x > w + metrics.px(8)) continue;
            int k = cueKinds[i], cc = cueColors[i]; if (cc == 0) cc = color;
            // The badge shows the 1-based slot number plus a suffix for the kind.
            mark(cv, x, h, cc, k != 1, (i + 1) + (k == 1 ? " RISE" : k == 2 ? " DROP" : ""));
        }
        // Playhead line at the center.
        paint.setColor(0xff000000);
        // A 4.8px black band under a 2.4px deck-colored core keeps the playhead readable over any
        // waveform color.
        cv.drawRect(cx - metrics.px(2.4f), 0, cx + metrics.px(2.4f), h, paint);
        paint.setColor(color);
        cv.drawRect(cx - metrics.px(1.2f), 0, cx + metrics.px(1.2f), h, paint);
    }

    /** Cue flag: line, triangle at the top or bottom edge and an optional label badge. */
    private void mark(Canvas cv, float x, int h, int c, boolean number, String txt) {
        // The bold style applies only in seek mode, and adds a dark outline behind the line.
        boolean bold = boldCues && seekMode;
        float tw = metrics.px(bold ? 7.5f : 5.5f), lw = metrics.px(bold ? 2f : 1.2f);
        paint.setStyle(Paint.Style.FILL);
        if (bold) {
            paint.setColor(0xcc000000);
            cv.drawRect(x - lw - metrics.px(1), 0, x + lw + metrics.px(1), h, paint);
        }
        paint.setColor(c);
        cv.drawRect(x - lw, 0, x + lw, h, paint);
        tri.reset();
        // number true puts a down-pointing triangle at the top; false puts an up-pointing one at
        // the bottom, and the badge follows the same edge.
        if (number) { tri.moveTo(x - tw, 0); tri.lineTo(x + tw, 0); tri.lineTo(x, tw * 1.5f); }
        else { tri.moveTo(x - tw, h); tri.lineTo(x + tw, h); tri.lineTo(x, h - tw * 1.5f); }
        tri.close();
        cv.drawPath(tri, paint);
        if (txt == null) return;
        paint.setTextSize(metrics.px(9));
        paint.setTextAlign(Paint.Align.LEFT);
        // Badge width is the text width plus 3px padding on each side; the badge fills in the cue
        // color, then the text is drawn dark on it.
        float bw = paint.measureText(txt) + metrics.px(6);
        float top = number ? 0 : h - metrics.px(12);
        bounds.set(x + lw, top, x + lw + bw, top + metrics.px(12));
        cv.drawRoundRect(bounds, metrics.px(3), metrics.px(3), paint);
        paint.setColor(0xff0a0c12);
        cv.drawText(txt, x + lw + metrics.px(3), top + metrics.px(9.5f), paint);
    }

    /** View‑local px → cue index, within slop; prefers the nearest marker. */
    private int cueAt(float x) {
        if (duration <= 0) return -1;
        // Slop is 14px; the positions use the same mappings as drawSeek and drawWave.
        float best = metrics.px(14);
        int bi = -1;
        for (int i = 0; i < cues.length; i++) {
            if (cues[i] < 0) continue;
            float mx = (float)(seekMode
                    ? cues[i] / duration * getWidth()
                    : (cues[i] - (pos - win())) * getWidth() / (win() * 2));
            float d = Math.abs(mx - x);
            // Using <= lets a later slot win a tie at equal distance.
            if (d <= best) { best = d; bi = i; }
        }
        return bi;
    }

    @Override public void onMeasure(int ws, int hs) {
        int hm = MeasureSpec.getMode(hs), hv = MeasureSpec.getSize(hs);
        // Natural height is 44px. EXACTLY uses the given size, at least 1. AT_MOST caps at 44 but
        // never goes below 32, even when the limit is smaller. Other modes keep 44, and the width
        // is always the spec size.
        int natural = metrics.px(44);
        if (hm == MeasureSpec.EXACTLY) natural = Math.max(1, hv);
        else if (hm == MeasureSpec.AT_MOST) natural = Math.min(natural, Math.max(metrics.px(32), hv));
        setMeasuredDimension(MeasureSpec.getSize(ws), natural);
    }

    public interface OnMove { void moved(double seconds, boolean release); }
    public interface OnCueTap { void tapped(int index); }
    private Runnable onEmptyTap;
    public void setOnTap(Runnable r) { onTap = r; }
    public void setOnCueTap(OnCueTap l) { onCueTap = l; }
    /** Tapping the lane while no track is loaded. */
    public void setOnEmptyTap(Runnable r) { onEmptyTap = r; }
    public void setOnMove(OnMove l) { onMove = l; }
    /**
     * The checks run in order, and each step that returns ends handling: hold timer bookkeeping, a
     * held gesture, a two-finger pinch, pointer-up, the empty lane, then the single-finger switch.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            held = false;
            removeCallbacks(holdCheck);
            dragX = e.getX();
            // The long press is armed only when onHold is set and a track is loaded.
            if (onHold != null && hasTrack) postDelayed(holdCheck, ViewConfiguration.getLongPressTimeout());
        } else if (a == MotionEvent.ACTION_MOVE) {
            if (Math.abs(e.getX() - dragX) > metrics.px(10)) removeCallbacks(holdCheck); // scrub, not press
        } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL || a == MotionEvent.ACTION_POINTER_DOWN) {
            removeCallbacks(holdCheck);
        }
        if (held) { // long-press preview owns the gesture until the finger lifts
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) held = false;
            return true;
        }
        if (!seekMode && hasTrack && e.getPointerCount() >= 2) { // pinch = zoom
            float d = Math.abs(e.getX(0) - e.getX(1));
            // A second finger down records the spacing and cancels any drag or pending cue tap.
            if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) { pinchFrom = d; dragging = false; tapCue = -1; }
            else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && pinchFrom > 0) {
                // Each 25% change in spacing is one zoom step, and the reference is rebased. From
                // 200px, passing 250 zooms in and dropping below 160 zooms out.
                if (d > pinchFrom * 1.25f) { zoomIn(); pinchFrom = d; }
                else if (d < pinchFrom / 1.25f) { zoomOut(); pinchFrom = d; }
            }
            return true;
        }
        // Lifting one finger ends the pinch; because dragging was cleared at pointer-down, the
        // remaining finger's moves do not scrub.
        if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) { pinchFrom = 0; return true; }
        if (!hasTrack || duration <= 0) { // empty lane: only a tap action, if one is set
            if (e.getActionMasked() == MotionEvent.ACTION_UP && onEmptyTap != null) { onEmptyTap.run(); return true; }
            // A down is consumed only when an empty-tap handler exists, so that the later up
            // reaches this view.
            return onEmptyTap != null;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                tapCue = onCueTap == null ? -1 : cueAt(e.getX());
                // With no move listener, the down is consumed only when a cue is under the finger,
                // so that the up can report the tap.
                if (onMove == null) return tapCue >= 0;
                // Keeps parent scroll containers from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                dragging = true;
                dragX = e.getX();
                dragFrom = pos;
                return true;
            }
            case MotionEvent.ACTION_MOVE -> {
                // Reached after a pinch or long press cleared dragging; returning false drops the
                // rest of the gesture.
                if (!dragging || onMove == null) return false;
                if (Math.abs(e.getX() - dragX) <= metrics.px(10)) return true; // dead zone
                if (tapCue >= 0) tapCue = -1; // a cue tap becomes a drag once the finger has really moved
                // Seek mode maps x straight to a time. On the waveform the content follows the
                // finger: at 100 px/s, dragging 200px right moves back 2s from dragFrom.
                if (seekMode) preview(e.getX() / Math.max(1, getWidth()) * duration);
                else preview(dragFrom - (e.getX() - dragX) / (getWidth() / (win() * 2))); // live scrub, committed on release
                return true;
            }
            case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Reached when no onMove is set or when dragging was cleared; only a real up fires
                // the cue tap.
                if (!dragging || onMove == null) {
                    dragging = false;
                    if (tapCue >= 0 && e.getActionMasked() == MotionEvent.ACTION_UP) onCueTap.tapped(tapCue);
                    tapCue = -1;
                    return true;
                }
                dragging = false;
                if (tapCue >= 0) {
                    if (e.getActionMasked() == MotionEvent.ACTION_UP) onCueTap.tapped(tapCue);
                    tapCue = -1;
                    return true;
                }
                // A release inside the dead zone never previewed a position, so it counts as a
                // plain tap and commits nothing.
                if (Math.abs(e.getX() - dragX) <= metrics.px(10)) {
                    if (e.getActionMasked() == MotionEvent.ACTION_UP && onTap != null) onTap.run();
                    return true;
                } // a tap
                // Seek mode commits the release point; the waveform commits the last previewed
                // pos, which move then snaps to the beat grid.
                if (seekMode) {
                    float w = Math.max(1f, getWidth());
                    float fraction = Math.max(0f, Math.min(1f, e.getX() / w));
                    move(fraction * duration, true);
                } else {
                    move(pos, true);
                }
                return true;
            }
            default -> { return false; }
        }
    }

    /** Zoom in/out: smaller window = bigger beats on the wall. */
    public void zoomIn() { zoom(1); }
    public void zoomOut() { zoom(-1); }

    /** Half of the visible window in seconds: the span scaled by the tempo rate, clamped to 0.5–2×. */
    public double win() {
        // A non-positive rate counts as 1; for example, span 5 at rate 1.1 gives a half-window of
        // 5.5s.
        double r = bpmRate > 0 ? bpmRate : 1;
        return span * Math.max(.5, Math.min(2, r));
    }
    private static final double SPAN_DEFAULT = 5, SPAN_MIN = 1.5, SPAN_MAX = 16;
    public void zoom(int sign) { // sign > 0 zooms IN (narrows window), < 0 zooms OUT
        double next = span;
        for (int i = 0; i < Math.abs(sign); i++)
            next = sign > 0 ? Math.max(SPAN_MIN, next / 1.35) : Math.min(SPAN_MAX, next * 1.35);
        // At a clamp the span does not change, so there is no redraw and onZoom is not fired.
        if (Math.abs(next - span) < .01) return;
        span = next;
        invalidate();
        if (onZoom != null) onZoom.run();
    }
    Runnable onZoom; // fired after a zoom step changed the span

    public void setSeekMode(boolean s) { if (seekMode != s) { seekMode = s; invalidate(); } }

    /** Long press: hands the gesture to onHold and shows the position from before the drag. */
    void fireHold() {
        if (onHold == null) return;
        held = true;
        dragging = false; // the long press owns this gesture; its own moves no longer seek
        // The restore goes through preview, so the listener gets it as not final.
        if (dragFrom >= 0 && onMove != null) preview(dragFrom); // back where it was when the finger went down
        onHold.run();
    }

    /** Commits a position; touch releases snap to the beat grid unless live or in seek mode. */
    private void move(double s, boolean fromTouch) {
        // Clamped to the track before snapping.
        s = Math.max(0, Math.min(duration, s));
        if (fromTouch && !live && !seekMode && an != null && an.bpm > 0) {
            double period = 60 / an.bpm;
            // Rounds to the nearest beat. At 120 bpm with firstBeat 0.2, s 10.37 gives 20.34
            // beats, which rounds to 20 and lands at 10.2.
            double beat = (double)Math.round((s - an.firstBeat) / period);
            s = Math.max(0, Math.min(duration, an.firstBeat + beat * period));
        }
        pos = s;
        invalidate();
        if (onMove != null) onMove.moved(s, fromTouch);
    }

    /** Preview: updates the shown position and reports it as not final. */
    private void preview(double s) {
        // Unlike move, preview never snaps and always reports release=false.
        pos = Math.max(0, Math.min(duration, s));
        invalidate();
        if (onMove != null) onMove.moved(pos, false);
    }

    /**
     * True while a single-finger drag with a move listener is in progress.
     */
    public boolean dragging() { return dragging; }
}
