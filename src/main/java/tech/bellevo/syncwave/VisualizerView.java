/*
 * Draws a full-view, continuously animated music visualizer on a Canvas in one of ten styles. A
 * caller pushes settings through set(), which also shows or hides the view. Each onDraw refills
 * the shared bands and wave arrays, from the live spectrum or else from a time-based synthetic
 * animation. It then smooths their mean into level, paints a dark background and dispatches on the
 * style string. Every completed frame posts the next one, so drawing runs for as long as the view
 * is on and has a size, while peak caps, particles, stars and the spectrogram bitmap persist
 * between frames.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

/** Music visualizer: a Canvas animation driven by the live spectrum when available, otherwise by an ambient animation. */
public final class VisualizerView extends View {

    /**
     * Parallel to LABELS by index; label() relies on both arrays keeping the same order.
     */
    public static final String[] STYLES = {"blocks", "bars", "wave", "circle", "glow", "mirror", "rings", "particles", "spectrogram", "starburst"};
    public static final String[] LABELS = {"LED blocks", "Bars", "Wave", "Circle", "Glow", "Mirror", "Rings", "Particles", "Spectrogram", "Starburst"};

    private final Spectrum spectrum = new Spectrum();
    private final Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 64 magnitudes shared by every style; glow, rings and blocks index them with constants that
     * assume exactly 64 entries.
     */
    private final float[] bands = new float[64];
    private final float[] wave = new float[256];     // signed, centred (oscilloscope)
    /**
     * Resized to 64 by bars and to 28 by blocks, so switching between those styles reallocates the
     * array and drops the existing caps.
     */
    private float[] peaks = new float[0];
    private final Path path = new Path();
    private final ArrayList<float[]> parts = new ArrayList<>();   // x,y,vx,vy,life,hue
    private final Random rnd = new Random();
    /**
     * Exponentially smoothed mean of bands, used to scale sizes in circle, particles and
     * starburst.
     */
    private float level;
    private float[][] stars;     // blocks mode twinkle field (x,y,phase in 0..1)
    /**
     * Recreated whenever the view size changes, which discards the scrolled history.
     */
    private Bitmap spec;          // rolling spectrogram buffer
    private Canvas specCanvas;

    private String style = "bars";
    private int hue = 260;
    private boolean live, playing, on;

    public VisualizerView(Context ctx, AttributeSet a) { super(ctx, a); }
    public VisualizerView(Context ctx) { super(ctx); }

    /**
     * Linear lookup; an unknown key comes back unchanged and so serves as its own label.
     */
    public static String label(String key) {
        for (int i = 0; i < STYLES.length; i++) if (STYLES[i].equals(key)) return LABELS[i];
        return key;
    }

    /**
     * Visibility changes only when the on state actually flips, and a null style keeps the current
     * one. Posting while on restarts the frame loop that onDraw stops once it returns early.
     */
    public void set(boolean visualize, String style, int hue, boolean live, boolean playing) {
        if (style != null) this.style = style;
        this.hue = hue;
        this.live = live;
        this.playing = playing;
        if (on != visualize) { on = visualize; setVisibility(visualize ? VISIBLE : GONE); }
        if (on) postInvalidateOnAnimation();
    }

    private static int hsl(float h, float s, float l, float alpha) {
        // Wraps any hue, negatives included, into 0..360: -30 gives ((-30 % 360) + 360) % 360 =
        // 330, and 430 gives 70.
        h = ((h % 360) + 360) % 360;
        // RGB comes from CoverArt.hsl; the alpha from 0..1 is then scaled to 0..255 and replaces
        // the alpha channel.
        int c = CoverArt.hsl(h, s, l);
        return Color.argb(Math.round(alpha * 255f), Color.red(c), Color.green(c), Color.blue(c));
    }

    // ---- sample source, sampled once per frame inside onDraw ----

    private void sample(long now) {
        // A successful live fill overwrites bands and wave and skips the synthetic path. Otherwise
        // both arrays are computed from time alone, with energy e of 1.0 while playing and 0.15
        // when not.
        if (live && spectrum.fill(PlayerHolder.get(getContext()).router, bands, wave)) return;
        // Ambient animation when no live spectrum is available.
        double e = playing ? 1.0 : 0.15;
        double t = now / 1000.0;
        // A 1.05 Hz pulse: raising the clipped sine to the 8th power leaves short spikes near each
        // crest and zero for half of every cycle.
        double beat = Math.pow(Math.max(0, Math.sin(Math.PI * t * 2 * 1.05)), 8);
        for (int i = 0; i < bands.length; i++) {
            // Tapers from 1 at band 0 to 1/64 at the last band, so bass rises highest.
            double fall = 1 - i / (double) bands.length;
            double w = Math.sin(i * 0.13 + t * 0.6) * (Math.sin(i * 0.45 + t * 1.7) * 0.25);
            // Example while playing, on a beat (beat = 1), at band 0: v = 0.04 + 0.3 + w + 0.55 =
            // 0.89 + w, and with w up to 0.25 the clamp below caps it at 1.
            double v = 0.04 + e * (0.3 * beat * fall + (w + 0.55 * fall));
            bands[i] = (float) Math.max(0, Math.min(1, v));
        }
        for (int i = 0; i < wave.length; i++) {
            // A fast carrier whose amplitude pulses with the beat, shaped by a slow envelope,
            // keeping samples within about ±0.65 times e.
            double a = (0.35 + 0.3 * beat) * e * Math.sin(i * 0.11 + t * 6);
            wave[i] = (float) (a * Math.sin(i * 0.023 + t));
        }
    }

    @Override public void onDraw(Canvas c) {
        // Returning here skips posting the next frame, which ends the redraw loop until set()
        // turns the view back on.
        if (!on) return;
        int w = getWidth(), h = getHeight();
        // A zero size also skips posting, so frames stop until the view is invalidated again.
        if (w == 0 || h == 0) return;
        long now = SystemClock.uptimeMillis();
        sample(now);

        float sum = 0;
        for (float v : bands) sum += v;
        // Moves 20% of the way toward the frame mean: from 0 with a steady mean of 0.5, level goes
        // 0.1, 0.18, 0.244 and so on.
        level += ((sum / bands.length) - level) * 0.2f;   // follow overall energy for size/brightness

        int h1 = hue, h2 = (hue + 70) % 360;
        // The paint is shared and changed freely by every style, so it is reset per frame rather
        // than restored after each case.
        g.reset();
        g.setAntiAlias(true);
        // Colors run from h1 at the bottom-left to h2, 70 degrees further round, at the top-right.
        LinearGradient grad = new LinearGradient(0, h, w, 0, hsl(h1, 0.9f, 0.6f, 1f), hsl(h2, 0.9f, 0.65f, 1f), Shader.TileMode.CLAMP);

        // opaque dark background behind each style
        c.drawColor(hsl(h1, 0.45f, 0.07f, 1f));

        // Any unrecognized style string falls through to the bars case.
        switch (style) {
            // LED columns + reflection floor + starfield
            case "blocks": drawBlocks(c, w, h, now); break;

            case "mirror": {
                int n = bands.length;
                // Each half holds n slots of width gap. Example with w = 1280: gap = 10 and bw =
                // 7, so band 0 draws at 640..647 on the right and 633..640 on the left, meeting at
                // the centre.
                float gap = w / 2f / n, bw = Math.max(1, gap * 0.7f), cy = h / 2f;
                g.setShader(grad);
                for (int i = 0; i < n; i++) {
                    // Bars extend both ways from the centre line, from 2 px up to 44% of the
                    // height each way.
                    float bh = Math.max(2, bands[i] * h * 0.44f);
                    c.drawRect(w / 2f + i * gap, cy - bh, w / 2f + i * gap + bw, cy + bh, g);   // right
                    c.drawRect(w / 2f - (i + 1) * gap + gap - bw, cy - bh, w / 2f - i * gap, cy + bh, g); // left
                }
                g.setShader(null);
                g.setColor(hsl(h2, 0.9f, 0.7f, 0.35f));
                c.drawRect(0, cy - 1, w, cy + 1, g);
                break;
            }

            case "circle": {
                float cx = w / 2f, cy = h / 2f;
                float r = Math.min(w, h) * (0.2f + level * 0.08f);
                // 128 spokes: the first half walks bands 0..63, the second walks them back to 0,
                // so band 0 sits at the top on both sides and treble meets near the bottom.
                int n = bands.length * 2;
                g.setShader(grad);
                g.setStyle(Paint.Style.STROKE);
                g.setStrokeCap(Paint.Cap.ROUND);
                // 55% of the arc length between spokes at radius r, so neighbouring spokes stay
                // apart.
                g.setStrokeWidth(Math.max(2, (float) (2 * Math.PI * r) / n * 0.55f));
                for (int i = 0; i < n; i++) {
                    float v = bands[i < n / 2 ? i : n - 1 - i];
                    double a = (i / (double) n) * Math.PI * 2 - Math.PI / 2;
                    float r2 = r + 4 + v * Math.min(w, h) * 0.3f;
                    c.drawLine(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                            cx + (float) Math.cos(a) * r2, cy + (float) Math.sin(a) * r2, g);
                }
                g.setShader(null);
                g.setStyle(Paint.Style.FILL);
                g.setColor(hsl(h1, 0.7f, 0.55f, 0.25f));
                c.drawCircle(cx, cy, r * 0.92f, g);
                break;
            }

            case "wave": {
                g.setShader(grad);
                g.setStyle(Paint.Style.STROKE);
                g.setStrokeJoin(Paint.Join.ROUND);
                // Each pass is {amplitude scale, alpha, stroke width}: a wide faint halo, the
                // sharp main trace, then a lower-amplitude echo.
                float[][] passes = {{0.42f, 0.18f, h / 25f}, {0.42f, 1f, Math.max(2, h / 90f)}, {0.25f, 0.35f, Math.max(2, h / 90f)}};
                for (float[] pass : passes) {
                    g.setAlpha(Math.round(pass[1] * 255f));
                    g.setStrokeWidth(pass[2]);
                    path.reset();
                    for (int i = 0; i < wave.length; i++) {
                        // 256 samples over 255 intervals put the first at x = 0 and the last at x
                        // = w.
                        float x = w * (i / (float) (wave.length - 1));
                        float y = h / 2f + h * pass[0] * wave[i];
                        if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                    }
                    c.drawPath(path, g);
                }
                break;
            }

            case "bars":
            default: {   // default: gradient fills with a slow-falling peak cap
                int n = bands.length;
                // Because bw + pad equals gap, bars tile the full width with half a pad at each
                // end.
                float gap = w / (float) n, pad = Math.max(1, gap * 0.22f), bw = gap - pad;
                if (peaks.length != n) peaks = new float[n];
                g.setShader(grad);
                for (int i = 0; i < n; i++) {
                    float v = bands[i];
                    float bh = Math.max(2, v * h * 0.88f);
                    float x = pad / 2 + (bw + pad) * i;
                    c.drawRect(x, h - bh, x + bw, h, g);
                    // Caps jump up to the current value and otherwise fall 0.008 per frame, so a
                    // cap at 1 takes 125 frames to reach 0.
                    peaks[i] = Math.max(v, peaks[i] - 0.008f);
                    // The cap is a 3 px strip starting 4 px above the peak height.
                    float py = h - peaks[i] * h * 0.88f - 4;
                    c.drawRect(x, py, x + bw, py + 3, g);
                }
                break;
            }

            case "glow": {
                // Additive blending lets overlapping blobs brighten each other instead of covering
                // one another.
                g.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                double t = now / 1000.0;
                // Each row is {first band, end band exclusive, hue}: bass 0..7, mids 8..27, highs
                // 28..63.
                int[][] bands2 = {{0, 8, h1}, {8, 28, (h1 + 35) % 360}, {28, 64, h2}};
                for (int k = 0; k < 3; k++) {
                    float sum2 = 0;
                    for (int i = bands2[k][0]; i < bands2[k][1]; i++) sum2 += bands[i];
                    float v = sum2 / (bands2[k][1] - bands2[k][0]);
                    // Centres drift on slow sine and cosine paths with per-blob rates and phases,
                    // within 28% of the width and 25% of the height of the centre.
                    float gx = w * (float) (0.5 + 0.28 * Math.sin(t * (0.3 + k * 0.17) + k * 2));
                    float gy = h * (float) (0.5 + 0.25 * Math.cos(t * (0.23 + k * 0.11) + k));
                    // Radius runs from 25% of the shorter side when silent to 80% at full level;
                    // the gradient fades to zero alpha, so the full-view rect only tints the blob
                    // area.
                    float blob = Math.min(w, h) * (0.25f + v * 0.55f);
                    g.setShader(new RadialGradient(gx, gy, Math.max(1, blob),
                            hsl(bands2[k][2], 0.95f, 0.6f, 0.35f + v * 0.5f),
                            hsl(bands2[k][2], 0.95f, 0.5f, 0f), Shader.TileMode.CLAMP));
                    c.drawRect(0, 0, w, h, g);
                }
                g.setXfermode(null);
                break;
            }

            case "rings": {
                float cx = w / 2f, cy = h / 2f, base = Math.min(w, h) * 0.48f;
                g.setStyle(Paint.Style.STROKE);
                g.setStrokeWidth(Math.max(2, base / 40));
                // Eight rings each average eight consecutive bands, together covering all 64.
                for (int ring = 0; ring < 8; ring++) {
                    float sum2 = 0;
                    for (int i = ring * 8; i < ring * 8 + 8; i++) sum2 += bands[i];
                    float v = sum2 / 8;
                    int hh = (hue + ring * 22) % 360;
                    g.setColor(hsl(hh, 0.9f, 0.5f + v * 0.25f, 0.25f + v * 0.75f));
                    // Example: ring 0 when silent has radius base * 0.12 * 0.85 ≈ 0.10 * base,
                    // while ring 7 at full level reaches base * 0.89 * 1.2 ≈ 1.07 * base.
                    c.drawCircle(cx, cy, base * (0.12f + ring * 0.11f) * (0.85f + v * 0.35f), g);
                }
                break;
            }

            case "particles": {
                float cx = w / 2f, cy = h / 2f;
                // From 2 particles per frame when silent up to 16 at full level, with the list
                // held at most 420.
                int born = Math.round(2 + level * 14);
                for (int i = 0; i < born && parts.size() < 420; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    float sp = (0.4f + rnd.nextFloat() * 2.4f) * (0.5f + level * 3f) * (w / 600f);
                    parts.add(new float[]{cx, cy, (float) Math.cos(a) * sp, (float) Math.sin(a) * sp, 1f,
                            (rnd.nextFloat() * 90 + h1) % 360});
                }
                // The iterator allows removal while walking the list.
                for (Iterator<float[]> it = parts.iterator(); it.hasNext(); ) {
                    float[] p = it.next();
                    p[0] += p[2];
                    p[1] += p[3];
                    // Life falls 0.012 per frame, so a particle lasts about 83 frames, its alpha
                    // and radius shrinking with it.
                    p[4] -= 0.012f;
                    if (p[4] <= 0 || p[0] < -10 || p[0] > w + 10 || p[1] < -10 || p[1] > h + 10) { it.remove(); continue; }
                    g.setColor(hsl(p[5], 0.95f, 0.65f, p[4]));
                    c.drawCircle(p[0], p[1], Math.max(1, (1 + level * 2) * (w / 400f) * p[4]), g);
                }
                break;
            }

            case "spectrogram": {
                // A new bitmap starts filled with the background color.
                if (spec == null || spec.getWidth() != w || spec.getHeight() != h) {
                    spec = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    specCanvas = new Canvas(spec);
                    specCanvas.drawColor(hsl(h1, 0.45f, 0.07f, 1f));
                }
                // Roughly 240 columns of history fit across the width, each at least 2 px wide.
                int step = Math.max(2, Math.round(w / 240f));
                // Redrawing the bitmap onto itself shifted by step moves history left; the
                // rightmost step pixels are then repainted as the newest column.
                specCanvas.drawBitmap(spec, -step, 0, null);   // scroll left
                float rowH = h / (float) bands.length;
                for (int i = 0; i < bands.length; i++) {
                    float v = bands[i];
                    // Quiet bands take hue + 240 and loud bands move back toward hue, while
                    // lightness rises from 0.08 to 0.63.
                    float hh = (hue + 240 - v * 240) % 360;
                    g.setColor(hsl(hh, 0.9f, 0.08f + v * 0.55f, 1f));
                    // Band 0 is the bottom row; the extra pixel overlaps the next row to hide
                    // seams from fractional row heights.
                    specCanvas.drawRect(w - step, h - (i + 1) * rowH, w, h - i * rowH + 1, g);
                }
                c.drawBitmap(spec, 0, 0, null);
                break;
            }

            case "starburst": {
                float cx = w / 2f, cy = h / 2f, r0 = Math.min(w, h) * 0.5f;
                int n = bands.length * 2;
                // Rotates the burst by now/6000 radians, one full turn about every 37.7 seconds.
                double drift = now / 6000.0;
                g.setShader(grad);
                g.setStyle(Paint.Style.STROKE);
                g.setStrokeCap(Paint.Cap.ROUND);
                g.setStrokeWidth(Math.max(1.5f, r0 / 120));
                for (int i = 0; i < n; i++) {
                    // Unlike circle, the 64 bands repeat twice around, so opposite spokes show the
                    // same band.
                    float v = bands[i % bands.length];
                    double a = (i / (double) n) * Math.PI * 2 + drift;
                    float r1 = r0 * 0.12f, r2 = r1 + v * r0 * 0.85f;
                    c.drawLine(cx + (float) Math.cos(a) * r1, cy + (float) Math.sin(a) * r1,
                            cx + (float) Math.cos(a) * r2, cy + (float) Math.sin(a) * r2, g);
                }
                g.setStyle(Paint.Style.FILL);
                // A central glow whose radius grows with level; past that radius the clamped
                // gradient is fully transparent.
                g.setShader(new RadialGradient(cx, cy, Math.max(1, r0 * (0.15f + level * 0.2f)),
                        hsl(h2, 0.95f, 0.75f, 0.9f), hsl(h1, 0.95f, 0.5f, 0), Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, g);
                g.setShader(null);
                break;
            }
        }

        postInvalidateOnAnimation();
    }

    // ---- "blocks": LED-matrix columns + reflection floor + stars ----

    private void drawBlocks(Canvas c, int w, int h, long now) {
        // Ignores the chosen hue: it paints its own background over the frame's, then a fixed star
        // field, then 28 LED columns of 26 rows rising from a floor at 72% of the height to 6%
        // from the top, with a faint mirrored reflection below.
        final int COLS = 28, ROWS = 26;
        final float floorY = h * 0.72f;
        final float cellW = w / (float) COLS;
        final float cellH = (floorY - h * 0.06f) / ROWS;
        final float gapX = Math.max(1, cellW * 0.08f);
        final float gapY = Math.max(1, cellH * 0.18f);

        // dark vertical background gradient
        g.setShader(new LinearGradient(0, 0, 0, h,
                new int[]{0xFF04050C, 0xFF0B1022, 0xFF030308}, new float[]{0, 0.72f, 1}, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, w, h, g);
        g.setShader(null);

        // static starfield with a slow breathing twinkle
        if (stars == null) {
            // Positions come from fixed modular arithmetic on the index, so the 70 stars repeat
            // every time and stay in the top 70% of the height; st[2] gives five twinkle phases.
            stars = new float[70][3];
            for (int i = 0; i < stars.length; i++)
                stars[i] = new float[]{(i * 7919 % 997) / 997f, (i * 104729 % 991) / 991f * 0.7f, (i % 5) / 5f};
        }
        float s = Math.max(1, w / 500f);
        for (float[] st : stars) {
            // Alpha breathes between 0.25 and 0.6 with a period of about 4.4 seconds.
            float b = 0.25f + 0.35f * (0.5f + 0.5f * (float) Math.sin(now / 700.0 + st[2] * 6.3));
            g.setColor(Color.argb(Math.round(b * 255), 255, 255, 255));
            c.drawRect(st[0] * w, st[1] * h, st[0] * w + s, st[1] * h + s, g);
        }

        if (peaks.length != COLS) peaks = new float[COLS];

        // per-column level from the bands (bass left -> treble right), with slow-falling peak caps
        float[] lvl = new float[COLS];
        for (int col = 0; col < COLS; col++) {
            // Each column takes its loudest band: with 64 bands over 28 columns, column 0 covers
            // bands 0..1 and column 1 covers 2..3, while some get three. max(a + 1) keeps every
            // range non-empty.
            int a = bands.length * col / COLS, b = Math.max(a + 1, bands.length * (col + 1) / COLS);
            float v = 0f;
            for (int i = a; i < b; i++) v = Math.max(v, bands[i]);
            lvl[col] = v;
            // These caps fall a little slower than in bars, 0.006 per frame.
            peaks[col] = Math.max(v, peaks[col] - 0.006f);
        }

        // main grid, then (clipped to the floor region) the reflection pass
        for (boolean ref = false; ; ref = true) {
            // The body runs exactly twice, main grid then reflection; the second pass is clipped
            // to the floor area and exits after restoring the canvas.
            if (ref) { c.save(); c.clipRect(0, floorY, w, h); }
            for (int col = 0; col < COLS; col++) {
                float hCol = 275f - (col / (float) (COLS - 1)) * 275f;     // hue sweeps from 275 down to 0 across the columns
                // Example: a column at 0.5 with a peak of 0.8 gives top = 13 (rows 0..12 lit) and
                // peak = round(20.8) = 21.
                int top = Math.round(lvl[col] * ROWS);
                int peak = Math.min(ROWS - 1, Math.round(peaks[col] * ROWS));
                // Each cell splits into two equal halves separated by gapX, and mid marks where
                // the left half ends.
                float x0 = gapX / 2 + col * cellW, x1 = x0 + cellW - gapX;
                // each cell is split into two halves separated by gapX
                float mid = x0 + (cellW - gapX - gapX) / 2;

                for (int row = 0; row < Math.max(top, peak + 1); row++) {
                    // The cap row is drawn only above the lit stack; in the example, rows 13..20
                    // stay dark and only row 21 is drawn.
                    boolean peakRow = row == peak && row >= top;
                    if (row >= top && !peakRow) continue;
                    // The main grid grows upward from the floor, the reflection downward from it.
                    float y0 = ref ? floorY + row * cellH : floorY - (row + 1) * cellH;
                    float y1 = y0 + cellH;
                    // Cap cells are brightest; lit cells brighten with height from 0.45 to 0.7,
                    // and reflected cells use 28% alpha.
                    float light = peakRow ? 0.85f : 0.45f + row / (float) ROWS * 0.25f;
                    g.setColor(hsl(hCol, 0.95f, light, ref ? 0.28f : 1f));
                    c.drawRect(x0, y0 + gapY / 2, mid, y1 - gapY / 2, g);
                    c.drawRect(mid + gapX, y0 + gapY / 2, x1, y1 - gapY / 2, g);
                }
            }
            if (ref) { c.restore(); break; }
        }

        // darken the reflection toward the bottom
        g.setShader(new LinearGradient(0, floorY, 0, h, 0x33030308, 0xF2030308, Shader.TileMode.CLAMP));
        // Fades the reflection from faint to nearly opaque dark toward the bottom edge.
        c.drawRect(0, floorY, w, h, g);
        g.setShader(null);
    }
}
