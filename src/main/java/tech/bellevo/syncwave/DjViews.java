/*
 * Custom-drawn DJ controls that paint themselves on a Canvas, plus three static helpers and the
 * OnValue callback they share. Most paint methods ask DjSkin.cur() for a named asset on every
 * frame and fall back to stock vector drawing when the active skin lacks it, so a skin change
 * shows on the next redraw. The interactive views (Strip, Knob, Crossfader, Jog, XYPad) turn
 * touches into values, report each step with committed false and the end of a gesture with
 * committed true, and accept outside updates through set() without calling back. doubleTap and
 * glide keep their state in view tags rather than fields, so any view can use them. The animated
 * views keep themselves moving by posting their own invalidations while something still changes.
 */
package tech.bellevo.syncwave;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import java.util.function.DoubleConsumer;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * The custom-drawn instruments — jog wheel, crossfader, knobs, faders, meters, keys.
 */
final class DjViews {

    /**
     * Holder for static helpers and nested classes only; never instantiated.
     */
    private DjViews() {
    }

    /**
     * True when this ACTION_DOWN lands within 300 ms of the previous one on the same view.
     */
    public static boolean doubleTap(View view, MotionEvent e) {
        // Only a down counts; moves and ups between two downs return false without touching the
        // stored time, so they don't break the window.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
        // The previous down time lives in the view's dj_last_tap tag, so each view keeps its own
        // history without a field; on the very first down the tag is null and the instanceof test
        // fails.
        Object last = view.getTag(R.id.dj_last_tap);
        long now = e.getEventTime();
        // The stamp is replaced on every down, so downs at 1000, 1250 and 1500 ms give false,
        // true, true: each one is measured only against the one before.
        view.setTag(R.id.dj_last_tap, Long.valueOf(now));
        // Example: downs at 1000 and 1250 ms give 250 < 300, a double tap; downs at 1000 and 1400
        // ms give 400, so not.
        return last instanceof Long && now - (Long) last < 300L;
    }

    // ---- flat object (buttons, pads) ------------------------------------------------------
    /**
     * A flat rounded surface, washed with the accent when on, with one hairline stroke.
     */
    public static Drawable flat(Context c, boolean on, int accent, float radiusDp) {
        // Density converts the dp radius to pixels: 8 dp at density 2.75 gives a 22 px corner.
        float d = c.getResources().getDisplayMetrics().density;
        int pad = DjSkin.pick(c, "card2", 0xFF101A27); // the layer up from the background
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(radiusDp * d);
        // When on, the fill moves 22% of the way from the card color toward the accent, channel by
        // channel through mix.
        g.setColor(on ? mix(pad, accent, 0.22f) : pad);
        // The stroke is about one dp but never thinner than 1 px: density 0.75 rounds to 1,
        // density 2.625 rounds to 3.
        g.setStroke(Math.max(1, Math.round(d)), on ? accent : DjSkin.pick(c, "line", 0xFF223042));
        return g;
    }

    /**
     * Eases a view's value from {@code from} to {@code to} over 600 ms, handing each step to
     * {@code set} and reporting it to {@code emit} (true on arrival). A running glide on the same
     * view is cancelled first.
     */
    public static void glide(View view, double from, double to, DoubleConsumer set, EqViews.OnValue emit) {
        // Cancelling the animator found in the dj_glide tag keeps two glides from writing the same
        // value at once.
        Object running = view.getTag(R.id.dj_glide);
        if (running instanceof ValueAnimator) {
            ((ValueAnimator) running).cancel();
        }
        // Equal ends skip the animation and report arrival at once; the tag still holds the
        // cancelled animator, which stopGlide can cancel again harmlessly.
        if (Math.abs(from - to) < 1e-9) {
            emit.value(to, true);
            return;
        }
        // The animator runs a plain 0..1 fraction and the listener maps it onto from..to, so any
        // double range works without going through float values.
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(600L);
        // A decelerate interpolator with factor 1.6 moves fast at first and slows as it reaches
        // the target.
        anim.setInterpolator(new DecelerateInterpolator(1.6f));
        anim.addUpdateListener(a -> {
            float t = (Float) a.getAnimatedValue();
            // Linear map of the eased fraction: from 0.2 to 0.5 at t = 0.5 gives 0.35.
            double v = (to - from) * t + from;
            set.accept(v);
            // Committed is true only on the frame where t reaches 1; cancel() runs no further
            // update, so a cancelled glide ends without a committed report.
            emit.value(v, t >= 1f);
        });
        // Stored before start so stopGlide or a later glide on the same view can find and cancel
        // it.
        view.setTag(R.id.dj_glide, anim);
        anim.start();
    }

    /**
     * Blends two ARGB colors channel by channel; {@code t} = 0 gives {@code a}, 1 gives {@code b}.
     */
    public static int mix(int a, int b, float t) {
        // Each channel is interpolated on its own and rounded: a red of 40 toward 200 at t = 0.25
        // gives 40 + 160 × 0.25 = 80.
        int alpha = Math.round((Color.alpha(b) - Color.alpha(a)) * t + Color.alpha(a));
        int red = Math.round((Color.red(b) - Color.red(a)) * t + Color.red(a));
        int green = Math.round((Color.green(b) - Color.green(a)) * t + Color.green(a));
        int blue = Math.round((Color.blue(b) - Color.blue(a)) * t + Color.blue(a));
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Cancels a glide in progress, used when a new touch begins so the finger takes over the
     * value.
     */
    public static void stopGlide(View view) {
        Object running = view.getTag(R.id.dj_glide);
        if (running instanceof ValueAnimator) {
            ((ValueAnimator) running).cancel();
        }
    }

    // ---- the rising fill (one code path for the VU and the loading run) --------------------
    /**
     * A level that rises from the bottom: a dim wash up to the fraction plus a thin bright edge at
     * the top so the fill reads as moving.
     */
    public static final class RisingFill extends Drawable {
        /**
         * One paint shared by the wash and the edge; its color is reset before each use.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int color;
        private final float radius, edge;
        /**
         * Starts negative, so the fill stays hidden until the first set().
         */
        private float frac = -1f;

        public RisingFill(int color, float radiusPx, float edgePx) {
            this.color = color;
            radius = radiusPx;
            edge = edgePx;
        }

        /**
         * Set the fraction full; a negative fraction hides the fill.
         */
        public void set(float f) {
            // Exact equality skips a redraw when the same level arrives again.
            if (f == frac) return;
            frac = f;
            invalidateSelf();
        }

        /**
         * Alpha and color filters are ignored; the drawn colors depend only on the color given to
         * the constructor.
         */
        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void draw(Canvas cv) {
            // A negative fraction draws nothing, which is how callers hide the fill.
            if (frac < 0) return;
            Rect b = getBounds();
            // The fraction is capped at 1 but not floored; with a 100 px high bound and frac 0.3
            // the level sits 30 px above the bottom.
            float top = b.bottom - Math.min(1f, frac) * b.height();
            cv.save();
            // Clipping to the filled part and then drawing the whole rounded rect keeps the
            // rounded corners at the bottom and gives a straight cut at the level.
            cv.clipRect(b.left, top, b.right, b.bottom);
            p.setColor(Ui.alpha(color, 0.34f));
            cv.drawRoundRect(b.left, b.top, b.right, b.bottom, radius, radius, p);
            // The clip is undone before the edge so the canvas returns to its earlier state for
            // whatever draws next.
            cv.restore();
            p.setColor(Ui.alpha(color, 0.95f));
            // The bright edge is drawn from the level line downward by edge px; at frac 0 it hangs
            // just below the bounds.
            cv.drawRect(b.left, top, b.right, top + edge, p);
        }
    }

    // ---- themeable buttons ----------------------------------------------------------------
    /**
     * The round library key: a two-color sweep ring around a face (the skin's round_button if it
     * has one) with the music icon in the middle.
     */
    public static final class LibraryKey extends android.view.View {
        private final int colorA, colorB;
        private final Ui ui;
        private final Drawable icon;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The sweep gradient is cached together with the center x it was built for, so it isn't
         * reallocated every frame.
         */
        private SweepGradient ring;
        private float ringFor;

        public LibraryKey(Context c, int colorA, int colorB) {
            super(c);
            ui = new Ui(c);
            this.colorA = colorA;
            this.colorB = colorB;
            Drawable ic = AppCompatResources.getDrawable(c, R.drawable.ic_music);
            // mutate() keeps the tint from changing other users of the same drawable's shared
            // state; a missing icon leaves null and the note is simply not drawn.
            icon = ic == null ? null : ic.mutate();
            // The tint is read from the skin once, at construction.
            if (icon != null) icon.setTint(DjSkin.cur().color("ink", Color.WHITE));
            setClickable(true);
            setContentDescription("Open the library");
        }

        @Override
        public void drawableStateChanged() {
            super.drawableStateChanged();
            // Pressed state changes the ring's alpha in onDraw, so any state change forces a
            // redraw.
            invalidate(); // the ring brightens while pressed
        }

        @Override
        public void onDraw(Canvas cv) {
            // The radius is the smaller half-dimension, so the key stays round inside a non-square
            // view.
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
            // The boost scales the outer ring's alpha: 90 while pressed, round(90 × 0.55) = 50
            // otherwise.
            float boost = isPressed() ? 1f : 0.55f; // the ring wakes up under the thumb
            if (ring == null || ringFor != cx) {
                // Five stops with no positions are spaced evenly; starting and ending on colorA
                // keeps the seam at 0° and 360° continuous.
                ring = new SweepGradient(cx, cy, new int[]{colorA, colorB, colorA, colorB, colorA}, null);
                ringFor = cx; // rebuilt only when the width changes
            }
            // The outer glow ring.
            p.setStyle(Paint.Style.STROKE);
            p.setShader(ring);
            // Setting alpha on a paint that carries a shader fades the shader's colors too.
            p.setAlpha(Math.round(90 * boost));
            p.setStrokeWidth(ui.px(4));
            // A 4 dp stroke centered on r − 2 dp puts the ring's outer edge at r.
            cv.drawCircle(cx, cy, r - ui.px(2), p);
            // The face: the skin's pad if the active theme has one, else a flat disc.
            DjSkin dj = DjSkin.cur();
            // The inset keeps the face inside the glow ring, whichever way the face is drawn.
            float inset = ui.px(4);
            if (dj.has("round_button")) {
                dj.fit(cv, "round_button",
                        cx - r + inset, cy - r + inset, cx + r - inset, cy + r - inset);
            } else {
                p.setShader(null);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF10151D);
                cv.drawCircle(cx, cy, r - inset, p);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setShader(ring);
            // The inner ring is drawn at full alpha over the face's edge, 2 dp wide and centered
            // on r − 3 dp.
            p.setAlpha(255);
            p.setStrokeWidth(ui.px(2));
            cv.drawCircle(cx, cy, r - ui.px(3), p);
            // The shader is cleared so the next frame's fill, or any other use of the paint,
            // doesn't inherit it.
            p.setShader(null);
            // The music note, centered.
            if (icon != null) {
                // The note's side is 95% of the radius, about half the diameter: r = 40 px gives a
                // 38 px icon.
                int s = Math.round(r * 0.95f);
                icon.setBounds(Math.round(cx - s / 2f), Math.round(cy - s / 2f),
                        Math.round(cx + s / 2f), Math.round(cy + s / 2f));
                icon.draw(cv);
            }
        }
    }

    /**
     * A square deck key that glows in its color as its level rises; a skin may supply the body
     * and the glow (key_body / key_glow), the label is always drawn here.
     */
    public static final class GlowKey extends android.view.View {
        private final int color;
        private final String label;
        private final Ui ui;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Rect bounds = new Rect();
        /**
         * Because a level is never below 0, the first level() call always differs from −1 by at
         * least 1 and always repaints.
         */
        private float level = -1; // unlit until the first level() call

        public GlowKey(Context c, String label, int color) {
            super(c);
            ui = new Ui(c);
            this.label = label;
            this.color = color;
            setClickable(true);
            setContentDescription("Crossfade to deck " + label);
        }

        /**
         * Sets the glow level, clamped to 0..1; tiny changes are ignored.
         */
        public void level(float l) {
            // Clamped first, then changes under 0.01 are dropped so meter jitter doesn't repaint
            // the key every frame.
            l = Math.max(0, Math.min(1, l));
            if (Math.abs(l - level) < 0.01f) return;
            level = l;
            invalidate();
        }

        @Override
        public void onDraw(Canvas cv) {
            // sw insets the body far enough that the glow stroke stays inside the view.
            float sw = ui.px(3), cr = ui.px(9);
            float lv = Math.max(0, level);
            r.set(sw, sw, getWidth() - sw, getHeight() - sw);
            bounds.set(0, 0, getWidth(), getHeight());
            DjSkin dj = DjSkin.cur();
            // When the skin draws both body and glow it returns true and only the label is added
            // here.
            if (dj.pad(cv, "key_body", "key_glow", bounds, color, lv, ui.dp)) {
                // The skin supplies body and illumination; the label is still drawn here.
                p.setStyle(Paint.Style.FILL);
                // The skinned label is the skin's ink at 72% alpha, tinted up to 20% toward the
                // key color at full level.
                p.setColor(mix(Ui.alpha(dj.color("ink", Color.WHITE), 0.72f), color, lv * 0.2f));
                p.setTextAlign(Paint.Align.CENTER);
                p.setFakeBoldText(true);
                p.setTextSize(ui.px(16));
                // drawText's y is the baseline, so half the height plus 5.5 dp centers the glyphs
                // roughly.
                cv.drawText(label, getWidth() / 2f, getHeight() / 2f + ui.px(5.5f), p);
                // The paint is reused, so left alignment is restored before returning.
                p.setTextAlign(Paint.Align.LEFT);
                return;
            }
            p.setStyle(Paint.Style.STROKE);
            // Below 2% the glow is skipped; above it the glow's alpha is 0.32 × level.
            if (lv > 0.02f) { // a breath of glow that grows with the level
                p.setStrokeWidth(ui.px(5));
                p.setColor(Ui.alpha(color, 0.32f * lv));
                cv.drawRoundRect(r, cr + ui.px(1), cr + ui.px(1), p);
            }
            p.setStyle(Paint.Style.FILL);
            // The body moves from 4% to 34% of the way toward the key color: level 0.5 gives 0.19.
            p.setColor(mix(0xFF12171F, color, 0.04f + 0.3f * lv));
            cv.drawRoundRect(r, cr, cr, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(ui.px(1.5f));
            // The rim reaches the full key color at level 1.
            p.setColor(mix(0xFF363B45, color, lv));
            cv.drawRoundRect(r, cr, cr, p);
            p.setStyle(Paint.Style.FILL);
            // The stock label starts as the key color at 75% alpha and moves up to 75% toward
            // white as the level rises.
            p.setColor(mix(Ui.alpha(color, 0.75f), Color.WHITE, lv * 0.75f));
            p.setTextAlign(Paint.Align.CENTER);
            p.setFakeBoldText(true);
            p.setTextSize(ui.px(17));
            cv.drawText(label, getWidth() / 2f, getHeight() / 2f + ui.px(6), p);
            p.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * A fader channel: four segmented level meters (cue L/R, main L/R) around a slot, a cap at the
     * gain and its value chip. A skin with a fader_track draws its own groove, meters and cap.
     */
    public static final class Strip extends android.view.View {
        /**
         * Segments in each stock side meter.
         */
        private static final int ROWS = 20;
        private final int lo, hi, color;
        private final Ui ui;
        private final Drawable phones;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Gain 0..1, written by touch and set() and read by yOf and the value chip.
         */
        double value; // 0..1 gain
        /**
         * The value a double tap snaps back to, and the starting gain.
         */
        final double def;            // double-tap snaps back here
        private final OnValue cb;
        /**
         * When true, the side meters are skipped and a single gradient bar rises in the slot
         * instead.
         */
        boolean centerMeter;         // one level bar in the slot instead of the side meters
        // Displayed levels: cue-L, cue-R, main-L, main-R.
        private final float[] shown = new float[4];

        public Strip(Context c, int lo, int hi, int color, double def, OnValue cb) {
            super(c);
            this.def = def;
            ui = new Ui(c);
            this.lo = lo;
            this.hi = hi;
            this.color = color;
            value = def;
            this.cb = cb;
            Drawable d = AppCompatResources.getDrawable(c, R.drawable.ic_headphones);
            phones = d == null ? null : d.mutate();
            // The headphone icon's tint is fixed and does not follow the skin.
            if (phones != null) phones.setTint(0xFF8C9BB0);
        }

        /**
         * The skinned channel: the 9-patch groove, side meters when there is room, the level
         * column inside the groove and the skin's cap.
         */
        private void drawSkinned(Canvas cv, DjSkin dj, float w, float h, float top) {
            // drawSkinned is only reached when the skin has fader_track, so the sleeve is used
            // without a null check; the cap bitmap is optional and checked below.
            android.graphics.Bitmap sleeve = dj.bmp("fader_track"), capBmp = dj.bmp("fader_cap");
            float cx = w / 2f;
            // The groove is 56% of the view's width but never wider than 36 dp, and s scales the
            // sleeve bitmap to that width.
            float tw = Math.min(w * 0.56f, ui.px(36)); // the groove's rendered width
            float s = tw / sleeve.getWidth();
            // The outer meters — only when the space beside the groove can hold one.
            float free = Math.min((w - tw) / 2f - ui.px(1), ui.px(15));
            if (free >= ui.px(6) && !centerMeter) {
                // Each side meter shows the average of the two values stored for that side of the
                // shown array.
                float mL = (shown[0] + shown[1]) / 2f, mR = (shown[2] + shown[3]) / 2f;
                float gl = cx - tw / 2f;
                dj.meter(cv, gl - free - ui.px(1), top, gl - ui.px(1), h, mL);
                float gr = cx + tw / 2f;
                dj.meter(cv, gr + ui.px(1), top, gr + free + ui.px(1), h, mR);
            }
            // The groove is drawn after the side meters and before the level column and cap, which
            // sit on top of it.
            dj.nine(cv, "fader_track", cx - tw / 2f, top, cx + tw / 2f, h, s, 0, 255);
            // vy is the cap's y; py uses the lower of gain and peak, so the level column never
            // rises above the cap.
            float vy = yOf(value), py = yOf(Math.min(value, peak()));
            // With centerMeter the gradient bar runs from 8 dp above the bottom up to py, shaded
            // over the rail; otherwise a plain column in the channel color fills the same span.
            p.setStyle(Paint.Style.FILL);
            // The live level column, inside the groove.
            if (centerMeter) levelBar(cv, cx, py, h - ui.px(8), top + rail());
            else {
                p.setColor(Ui.alpha(color, 0.85f));
                cv.drawRoundRect(cx - ui.px(2.5f), py, cx + ui.px(2.5f), h - ui.px(8),
                        ui.px(1.5f), ui.px(1.5f), p);
            }
            // The position mark in the theme's fader color.
            p.setColor(dj.color("faderFill", color));
            // The position mark runs from the cap down to 10 dp above the bottom, in the skin's
            // faderFill color with the channel color as fallback.
            cv.drawRoundRect(cx - ui.px(1.5f), vy, cx + ui.px(1.5f), h - ui.px(10),
                    ui.px(1.5f), ui.px(1.5f), p);
            if (capBmp != null) {
                // The cap bitmap is scaled by the same s as the groove, so the two keep their
                // relative size at any width.
                float capW = capBmp.getWidth() * s, capH = capBmp.getHeight() * s;
                dj.fit(cv, "fader_cap", cx - capW / 2f, vy - capH / 2f, cx + capW / 2f, vy + capH / 2f);
            }
            // The chip is drawn last so it sits on top of the cap.
            volumeLabel(cv, cx, vy);
        }

        /**
         * The value chip on the cap: the gain in percent.
         */
        private void volumeLabel(Canvas cv, float cx, float capY) {
            // The shader is cleared in case a gradient bar left one on the shared paint.
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            p.setFakeBoldText(true);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(ui.px(9));
            float cw = ui.px(21), ch = ui.px(13);
            // The 21 × 13 dp chip is centered vertically on the cap's y.
            float ct = capY - ch / 2f;
            p.setColor(0xE60B0E13);
            cv.drawRoundRect(cx - cw / 2f, ct, cx + cw / 2f, ct + ch, ui.px(3), ui.px(3), p);
            p.setColor(0xFFF4F7FB);
            // The gain is shown as a rounded percent: 0.5 shows 50 and 0.123 shows 12.
            cv.drawText(String.valueOf((int) Math.round(value * 100)),
                    cx, ct + ch - ui.px(3.5f), p);
            // Bold and centering are turned off again because the meters reuse this paint.
            p.setFakeBoldText(false);
            p.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * Top inset of the slot; a skinned track needs less room above it.
         */
        private float top() {
            // The stock channel keeps 22 dp free at the top, which holds the headphone icons drawn
            // 2 dp down and 13 dp tall.
            return ui.px(DjSkin.cur().has("fader_track") ? 2 : 22);
        }

        /**
         * Travel margin at each end of the slot.
         */
        private float rail() {
            // The skinned groove keeps a larger margin at each end than the stock slot.
            return ui.px(DjSkin.cur().has("fader_track") ? 18 : 8);
        }

        /**
         * gain (0..1) → cap y.
         */
        private float yOf(double v) {
            // y0 is the top of the travel and y1 the bottom; gain 0 maps to y1 and gain 1 to y0.
            float y0 = top() + rail(), y1 = getHeight() - rail();
            // Example at density 1 on a stock 300 px high strip: y0 = 22 + 8 = 30, y1 = 292, so
            // gain 0.5 sits at 161.
            return (float) (y1 - v * (y1 - y0));
        }

        /**
         * The loudest of the displayed levels.
         */
        private float peak() {
            // With all levels at 0 the peak is 0, which puts the level fill at the bottom of the
            // travel.
            float p = 0;
            for (float v : shown) if (v > p) p = v;
            return p;
        }

        /**
         * A gradient level bar from {@code dialBottom} up to {@code cy}, shaded from lo to hi over
         * the rail.
         */
        private void levelBar(Canvas cv, float cx, float cy, float dialBottom, float railFrom) {
            // Skips a bar under one pixel tall, including when the top lies below the bottom.
            if (dialBottom - cy < 1f) return; // nothing to draw yet
            float bw = ui.px(6);
            // The gradient spans the rail, not the bar, so a given height always shows the same
            // color however high the bar reaches.
            p.setShader(new android.graphics.LinearGradient(0, dialBottom, 0,
                    railFrom,
                    lo, hi, android.graphics.Shader.TileMode.CLAMP));
            cv.drawRoundRect(cx - bw / 2f, cy, cx + bw / 2f,
                    dialBottom, ui.px(3), ui.px(3), p);
            // Clears the gradient so the next fill on the shared paint is flat.
            p.setShader(null);
        }

        /**
         * Left and right levels, 0..1; the meters rise at once and fall back slowly.
         */
        public void levels(float left, float right) {
            // The first pair follows left and the second follows right, one bar of each scaled
            // slightly down by 0.94 or 0.96.
            float[] t = {left, left * 0.94f, right * 0.96f, right};
            // Each displayed value becomes the larger of the new level (capped at 1) and 82% of
            // the old one: from 0.8 with new 0.2 it falls to 0.656, then 0.538, while a new 0.9
            // shows at once. The fall rate depends on how often levels() is called.
            for (int i = 0; i < t.length; i++) shown[i] = Math
                    .max(Math.min(1, t[i]), shown[i] * 0.82f); // fast attack, slow fall
            invalidate();
        }

        @Override
        public void onDraw(Canvas cv) {
            // top() and the skin are read fresh each frame, so a skin change takes effect on the
            // next draw.
            float w = getWidth(), h = getHeight(), top = top(), cx = w / 2f;
            DjSkin dj = DjSkin.cur();
            if (dj.has("fader_track")) {
                drawSkinned(cv, dj, w, h, top);
                return;
            }
            // Four 4 dp bars: a pair with a 2 dp gap on each side of the slot, each pair 9 dp from
            // the center line.
            float barW = ui.px(4), gap = ui.px(2), pair = barW * 2 + gap;
            float[] bx = {cx - ui.px(9) - pair, cx - ui.px(9) - barW, cx + ui.px(9),
                    cx + ui.px(9) + barW + gap};

            if (phones != null && !centerMeter) { // a headphone icon over each meter pair
                // The 13 dp icon is centered over each meter pair, 2 dp below the top edge.
                int s = ui.px(13);
                int li = Math.round(bx[0] + pair / 2f - s / 2f);
                int ri = Math.round(bx[2] + pair / 2f - s / 2f);
                phones.setBounds(li, ui.px(2), li + s, ui.px(2) + s);
                phones.draw(cv);
                phones.setBounds(ri, ui.px(2), ri + s, ui.px(2) + s);
                phones.draw(cv);
            }

            int segs = ROWS;
            // The height under the top inset, less 2 dp, is split into 20 equal segments.
            float segH = (h - top - ui.px(2)) / segs;
            p.setStyle(Paint.Style.FILL);
            // With centerMeter the outer loop runs zero times.
            for (int m = 0; m < (centerMeter ? 0 : 4); m++) // the center meter draws its own bar below
                for (int i = 0; i < segs; i++) {
                    // Segments are counted from the bottom: segment 0 ends at the view's bottom
                    // edge.
                    float top2 = h - i * segH;
                    // Shaving 1.5 dp off each segment leaves the dark gap between them.
                    float bot = top2 - segH + ui.px(1.5f);                // gap between segments
                    // The number lit is the rounded level times 20: 0.43 gives 8.6, so 9 segments.
                    boolean on = i < Math.round(shown[m] * segs);
                    // Lit segments ramp from lo at the bottom to hi at the top segment.
                    p.setColor(on ? mix(lo, hi, (float) i / (segs - 1)) : 0xFF141C29);
                    cv.drawRect(bx[m], bot, bx[m] + barW, top2, p);
                }

            // The slot the cap rides in.
            p.setColor(0xFF05080D);
            // The dark slot is drawn after the meters and before the level fill and cap.
            cv.drawRoundRect(cx - ui.px(2.5f), top, cx + ui.px(2.5f), h,
                    ui.px(2), ui.px(2), p);

            // The level fill up to the lower of gain and peak.
            float vy = yOf(value), py = yOf(Math.min(value, peak()));
            // The center bar runs from the bottom edge up to py, with its gradient spread from the
            // slot's top.
            if (centerMeter) levelBar(cv, cx, py, h, top);
            else {
                p.setColor(Ui.alpha(color, 0.9f));
                cv.drawRoundRect(cx - ui.px(2), py, cx + ui.px(2), h, ui.px(2), ui.px(2), p);
            }
            // A 1 px outline is drawn over the fill so the slot's edge stays visible.
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1);
            p.setColor(0xFF2A3446);
            cv.drawRoundRect(cx - ui.px(2.5f), top, cx + ui.px(2.5f), h,
                    ui.px(2), ui.px(2), p);

            // The cap: a soft halo, a metal body and a colored center line.
            float hw = ui.px(13), chh = ui.px(8); // the handle's half-dimensions
            p.setStyle(Paint.Style.FILL);
            // The halo is 2 dp larger than the cap on every side at 25% of the channel color.
            p.setColor(Ui.alpha(color, 0.25f));
            cv.drawRoundRect(cx - hw - ui.px(2), vy - chh - ui.px(2), cx + hw + ui.px(2),
                    vy + chh + ui.px(2), ui.px(5), ui.px(5), p);
            // A vertical three-stop gradient across the cap's height gives the metal body.
            p.setShader(new android.graphics.LinearGradient(0, vy - chh, 0, vy + chh,
                    new int[]{0xFFF4F6FA, 0xFF9AA3B2, 0xFF5B6475},
                    null, android.graphics.Shader.TileMode.CLAMP));
            cv.drawRoundRect(cx - hw, vy - chh, cx + hw, vy + chh, ui.px(4), ui.px(4), p);
            p.setShader(null);
            p.setColor(color);
            // A 2 dp line in the channel color marks the cap's center, which is the exact gain
            // position.
            cv.drawRect(cx - hw + ui.px(2), vy - ui.px(1), cx + hw - ui.px(2), vy + ui.px(1), p);
            // The chip sits on the cap's center, the same y as the gain.
            volumeLabel(cv, cx, vy);
        }

        // ---- input --------------------------------------------------------------------------
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent e) {
            // The same travel ends as yOf, so a touch maps back onto the gain the cap would show
            // there.
            float y0 = top() + rail(), y1 = getHeight() - rail();
            // Inverse of yOf, clamped to 0..1: with y0 = 30 and y1 = 292 a touch at y 161 gives
            // 0.5, and a touch above y0 gives 1.
            double v = Math.max(0, Math.min(1, (y1 - e.getY()) / (y1 - y0)));
            // A double tap snaps to the default and commits at once, before the switch sees the
            // down.
            if (DjViews.doubleTap(this, e)) { // back to the default
                value = def;
                invalidate();
                cb.value(def, true);
                return true;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The down falls through to the move case on purpose: it claims the gesture
                    // from scrolling parents and also jumps the gain to the finger.
                    getParent().requestDisallowInterceptTouchEvent(true);
                case MotionEvent.ACTION_MOVE:
                    value = v;
                    invalidate();
                    // Every step reports uncommitted.
                    cb.value(v, false);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Up or cancel commits the last value reached, not the up position.
                    cb.value(value, true);
                    return true;
            }
            // Other actions, such as a second pointer, are not consumed.
            return false;
        }

        /**
         * An outside update: no callback and no clamp, so the caller supplies a 0..1 value.
         */
        public void set(double v) {
            value = v;
            invalidate();
        }
    }

    // ---- the circular knob ------------------------------------------------------------------
    public static final class Knob extends android.view.View {
        /**
         * Range, default and step for the value; package-private so callers can read them.
         */
        final double min, max, def, step;
        double value;
        int color;
        private final OnValue cb;
        private final Ui ui;
        private final float size;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        /**
         * Touch point and value at the down; moves are measured from here, not from the previous
         * move.
         */
        private float sx, sy;
        private double sv;
        /**
         * True while the current touch is the double tap that started a glide; its moves and lift
         * leave the value to the glide.
         */
        private boolean tapped;

        public Knob(Context c, double min, double max, double step, double def, float sizeDp, int color, OnValue cb) {
            super(c);
            this.def = def;
            ui = new Ui(c);
            this.min = min;
            this.max = max;
            this.step = step;
            value = def;
            // Kept in dp and converted in onMeasure.
            size = sizeDp;
            this.color = color;
            this.cb = cb;
        }

        @Override
        public void onDraw(Canvas cv) {
            float pxs = getWidth();
            // Stroke width is 7% of the width but never under 2.5 dp.
            float dpx = Math.max(ui.px(2.5f), pxs * 0.07f);
            // The arc radius leaves 1.5 stroke widths of margin, enough for the 2.4× glow stroke
            // whose half-width is 1.2 stroke widths.
            float cx = pxs / 2f, r = cx - dpx * 1.5f;
            // The value as a fraction of its range, 0 at min and 1 at max.
            float f = (float) ((value - min) / (max - min)); // 0..1
            // A skinned knob draws everything itself.
            if (DjSkin.cur().knob(cv, pxs, f)) return;
            // Android measures angles clockwise from 3 o'clock, so 135° is lower-left and a 270°
            // sweep ends at 45°, lower-right; f = 0.5 puts the end straight up at 270°. Reaching
            // here means the skin did not draw the knob.
            float start = 135, sweep = 270;              // sweeps clockwise from lower-left
            oval.set(cx - r, cx - r, cx + r, cx + r);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(dpx);
            p.setColor(0x22FFFFFF);                      // track
            cv.drawArc(oval, start, sweep, false, p);
            p.setStrokeWidth(dpx * 2.4f);
            p.setColor(Ui.alpha(color, 0.18f));          // glow
            // At least 1° is swept so that at the minimum the round cap still shows a dot.
            cv.drawArc(oval, start, Math.max(1, sweep * f), false, p);
            p.setStrokeWidth(dpx);
            p.setColor(color);                           // value arc
            cv.drawArc(oval, start, Math.max(1, sweep * f), false, p);

            // the button body — brushed metal, not a dot
            float br = cx - dpx * 3.2f;
            p.setStyle(Paint.Style.FILL);
            // A vertical gradient across the body's diameter; the body's radius is 3.2 stroke
            // widths in from the edge, inside the arc.
            p.setShader(new android.graphics.LinearGradient(0, cx - br, 0, cx + br, 0xFF2A3140, 0xFF0B0F16,
                    android.graphics.Shader.TileMode.CLAMP));
            cv.drawCircle(cx, cx, br, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1);
            p.setColor(0x33FFFFFF);
            cv.drawCircle(cx, cx, br, p);
            // pointer
            double a = Math.toRadians(start + sweep * f);
            // The pointer uses the same angle as the value arc's end and runs from 25% to 90% of
            // the body radius.
            p.setStrokeWidth(Math.max(ui.px(2), pxs * 0.06f));
            p.setColor(0xFFFFFFFF);
            cv.drawLine(cx + (float) Math.cos(a) * br * 0.25f, cx + (float) Math.sin(a) * br * 0.25f,
                    cx + (float) Math.cos(a) * br * 0.9f, cx + (float) Math.sin(a) * br * 0.9f, p);
        }

        @Override
        public void onMeasure(int w, int h) {
            // The knob is always a square of the given dp size, whatever the parent's measure
            // specs ask.
            setMeasuredDimension(ui.px(size), ui.px(size));
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent e) {
            // A double tap glides back to the default over 600 ms, reporting each step and
            // committing on arrival.
            if (DjViews.doubleTap(this, e)) { // glide back to the default
                tapped = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                DjViews.glide(this, value, def, this::applyValue, this::notifyValue);
                return true;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch stops any glide still running so the drag starts from the value
                    // shown.
                    DjViews.stopGlide(this);
                    tapped = false;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    sx = e.getX();
                    sy = e.getY();
                    // The value at the down is the base the whole drag is measured from.
                    sv = value;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (tapped) return true;
                    // dragging up or right turns it up; 160dp of travel is the unit
                    double d = (e.getX() - sx + (sy - e.getY())) / ui.px(160);
                    // Rightward and upward travel add together and 160 dp of combined travel is
                    // one unit of d: 80 dp right with no vertical travel gives 0.5. The helper
                    // receives the range, that travel and the start value.
                    double v = JsFormat.RowLayoutHelper.dragTo(max, min, d, sv);
                    // The result is rounded to the step, then clamped: with step 0.5 a raw 3.26
                    // rounds to 3.5.
                    v = Math.max(min, Math.min(max, Math.round(v / step) * step));
                    // The callback fires only when the rounded value actually changes.
                    if (v != value) {
                        value = v;
                        invalidate();
                        cb.value(v, false);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting or cancelling commits the current value; after a double tap the
                    // glide commits on arrival instead.
                    if (tapped) return true;
                    cb.value(value, true);
                    return true;
            }
            return false;
        }

        /**
         * An outside update: no callback, so the caller's own value doesn't bounce back.
         */
        public void set(double v) {
            value = v;
            invalidate();
        }

        /**
         * Passed to glide as its setter; it repaints without reporting, the reporting goes through
         * notifyValue.
         */
        void applyValue(double v) {
            value = v;
            invalidate();
        } // animator → painter

        /**
         * Passed to glide as its reporter; committed arrives true only on the glide's final frame.
         */
        void notifyValue(double v, boolean end) {
            cb.value(v, end);
        } // animator → callback
    }

    // ---- the jog wheel ----------------------------------------------------------------------
    /**
     * The jog wheel: a spinning platter (skinned, vinyl or stock), the cover as its label, an
     * optional tonearm and cue marks. Touching the rim scratches or scrubs, the center plays.
     */
    public static final class Jog extends android.view.View {
        /**
         * Size of the ring buffer of hand samples; older samples are overwritten.
         */
        private static final int HAND_SAMPLES = 16;
        /**
         * Only samples from the last 50 ms set the release speed.
         */
        private static final long HAND_WINDOW_MS = 50L;
        /**
         * Static, so every Jog shares one decoded tonearm bitmap.
         */
        private static Bitmap sharedArm;
        private final Ui ui;
        final int color;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path tri = new Path();
        private final Path armPath = new Path();
        private final Path labelClip = new Path();
        private final RectF labelRect = new RectF();
        private final RectF arc = new RectF();
        private final Rect labelCrop = new Rect();
        /**
         * Filtering keeps the scaled vinyl and arm bitmaps smooth.
         */
        private final Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Matrix armMatrix = new Matrix();
        /**
         * Paints the arm bitmap's shape as a translucent shadow, whatever its colors.
         */
        private final Paint armShadow = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Kept as one field so removeCallbacks can find the same instance that postDelayed queued.
         */
        private final Runnable holdCheck = this::handStill;
        // Ring buffer of recent hand positions, for the release speed.
        private final long[] handAt = new long[HAND_SAMPLES];
        /**
         * Running total of degrees turned at each sample, matched by index to the times in handAt.
         */
        private final double[] handTurned = new double[HAND_SAMPLES];
        /**
         * handHead is the newest sample's slot; handCount is how many slots hold samples, at most
         * HAND_SAMPLES.
         */
        private int handCount, handHead;
        /**
         * Degrees turned since the touch began, signed, clockwise positive.
         */
        private double handTotal;
        private float handVel;
        /**
         * Platter speed at rate 1 in degrees per ms: 0.08 is 80° per second.
         */
        float spinDegPerMs = 0.08f;
        /**
         * Multiplies the playing speed in spin().
         */
        float spinRate = 1f;
        /**
         * Negative means no progress is known and the arm stays parked off the record.
         */
        float armProgress = -1f;
        /**
         * diskScale shrinks the platter; the shifts move its center by a fraction of the view's
         * shorter side.
         */
        float diskScale = 1f;
        float diskShiftX, diskShiftY;
        /**
         * Public flags read while drawing and touching; locked keeps only center taps, empty lets
         * a rim tap also play.
         */
        boolean arm, armLeft, empty, locked, playing, processing, vinyl;
        /**
         * Applied to the skinned ring and label only.
         */
        ColorFilter deckTint;
        Runnable onPlay;
        Scratch onScratch;
        Scrub onScrub;
        /**
         * angle is the platter's rotation, vel its speed in degrees per ms, spinAngle the
         * processing spinner's rotation, lastTouchAng the finger's last counted angle.
         */
        private float angle, vel, spinAngle, lastTouchAng;
        /**
         * NaN until the first arm frame, which snaps the arm straight to its target.
         */
        private float armAng = Float.NaN;
        /**
         * 1 is fully raised and 0 resting on the record; it sets the shadow offset.
         */
        private float armLift = 1f;
        /**
         * lastFrame is 0 when the next frame should treat its time step as zero; spinAt is the
         * processing spinner's own frame stamp.
         */
        private long armAt, lastFrame, lastMoveAt, cuesFrom, cuesUntil, spinAt;
        private Bitmap armArt, cover, vinylDisc;
        private float armNeedleX, armNeedleY, armPivotX, armPivotY;
        private RadialGradient body;
        private float bodyR, vinylR;
        private Shader vinylSheen;
        /**
         * coasting is the free run after a release; inCenter, moved and offDisk describe the
         * current touch.
         */
        private boolean coasting, inCenter, moved, offDisk, touching;
        /**
         * Cue positions 0..1 around the rim, kept by reference as given to showCues.
         */
        private double[] cueAt;
        private int[] cueKind;

        public Jog(Context c, int color) {
            super(c);
            ui = new Ui(c);
            this.color = color;
            p.setFilterBitmap(true);
            // SRC_IN keeps the bitmap's alpha and replaces its colors with the translucent black.
            armShadow.setColorFilter(new PorterDuffColorFilter(0x66000000, PorterDuff.Mode.SRC_IN));
        }

        /**
         * The arm's angle that puts a needle of {@code armLen} on the circle of {@code needleR}
         * around the platter center (law of cosines).
         */
        private static float armAngle(float toCenter, float pivotDist, float armLen, float needleR) {
            // Law of cosines for the angle at the pivot between the line to the platter center and
            // the arm: cos = (L² + D² − R²) / (2DL). The clamp turns an unreachable radius into 0°
            // or 180° instead of NaN. Example: D = L = R = 100 gives cos 0.5, 60°, so the arm sits
            // 60° off the center line.
            return toCenter - (float) Math.toDegrees(Math.acos(Math.max(-1f,
                    Math.min(1f, (armLen * armLen + pivotDist * pivotDist - needleR * needleR)
                            / (pivotDist * 2f * armLen)))));
        }

        private void armShape(float len) {
            // The arm is built along the x axis with the pivot at the origin; drawArm rotates and
            // translates the canvas to place it.
            armPath.reset();
            armPath.moveTo(-len * 0.1f, 0);
            armPath.lineTo(0, 0);
            // A short stub behind the pivot, then two cubic curves that bend the tube one way and
            // then the other before it ends at 92% of the length.
            float bow = len * 0.13f;
            armPath.cubicTo(len * 0.18f, bow, len * 0.32f, bow, len * 0.5f, 0);
            armPath.cubicTo(len * 0.66f, -len * 0.13f, len * 0.8f, -len * 0.11f, len * 0.92f, 0);
        }

        private float centerX() {
            // The platter center moves by diskShiftX times the shorter side: a 0.1 shift in a 400
            // × 300 view moves it 30 px right of the middle.
            return Math.min(getWidth(), getHeight()) * diskShiftX + getWidth() / 2f;
        }

        private float centerY() {
            return Math.min(getWidth(), getHeight()) * diskShiftY + getHeight() / 2f;
        }

        /**
         * Draws the tonearm easing toward its target; returns true while it is still moving.
         */
        private boolean drawArm(Canvas cv, DjSkin skin, float cx, float cy, float rad) {
            // Art means a bitmap arm or a skin tonearm; those use their own pivot placement and
            // length.
            boolean art = armArt != null || skin.has("tonearm");
            // The pivot sits up and to the right of the platter; the stock arm is clamped to stay
            // at least 16 dp inside the view's right and top edges.
            float pivotX = art ? rad * 0.9f + cx : Math.min(rad * 1.12f + cx, getWidth() - ui.px(16));
            float pivotY = art ? cy - 0.8f * rad : Math.max(cy - 0.86f * rad, ui.px(16));
            double dx = cx - pivotX, dy = cy - pivotY;
            // Distance from the pivot to the platter center, the D of the cosine law.
            float reach = (float) Math.hypot(dx, dy);
            // The arm is a little longer than the radius so it can reach inward across the record.
            float len = rad * (art ? 1.12f : 1.25f);
            // Direction from the pivot toward the platter center, in canvas degrees.
            float toCenter = (float) Math.toDegrees(Math.atan2(dy, dx));
            // The arm goes onto the record only while playing with a known progress.
            boolean onRecord = playing && armProgress >= 0;
            // On the record the needle starts at 0.76 of the radius (0.92 stock) and moves inward
            // by 0.36 of the radius as progress goes 0 → 1; at progress 0.5 the art arm aims at
            // 0.58 of the radius. Off the record it parks at 0.98 (1.24 stock).
            float target = armAngle(toCenter, reach, len,
                    onRecord ? ((art ? 0.76f : 0.92f) - Math.min(1f, armProgress) * 0.36f) * rad
                            : rad * (art ? 0.98f : 1.24f));
            // Wall time, so the arm keeps easing across frames whatever posted them.
            long now = System.currentTimeMillis();
            // The step is capped at 100 ms so the arm doesn't jump after a gap; the first frame
            // uses 0.
            float dt = armAt != 0 ? Math.min(100L, now - armAt) : 0f;
            armAt = now;
            // The first frame places the arm directly on its target.
            if (Float.isNaN(armAng)) armAng = target;
            float from = armAng;
            // The ease helper is given the decay factor exp(−dt / 300), about 0.896 for a 33 ms
            // frame, with the remaining distance and the current angle.
            armAng = JsFormat.RowLayoutHelper.ease(1f, (float) Math.exp(-dt / 300f), target - from, from);
            // While more than 0.05° from the target the arm counts as moving, which keeps onDraw
            // posting frames.
            boolean moving = Math.abs(target - armAng) > 0.05f;
            // The arm lowers only once it is on the record and within 1° of its target; otherwise
            // it lifts.
            float lift = onRecord && !(Math.abs(target - armAng) > 1f) ? 0f : 1f;
            // The lift eases the same way with a faster 160 ms decay.
            armLift = JsFormat.RowLayoutHelper.ease(1f, (float) Math.exp(-dt / 160f), lift - armLift, armLift);
            float ang = armAng;
            if (onRecord && (touching || coasting)) {
                // While a hand or a coast moves the platter the needle shakes ±0.35° with a period
                // of about 283 ms.
                ang += (float) Math.sin(now / 45.0) * 0.35f; // the needle wobbles under the hand
            }
            // The shadow offset grows from 2 dp when lowered to 7 dp when fully raised.
            float shadow = ui.px(armLift * 5f + 2f);
            if (armArt != null) {
                // The shadow copy goes first, offset, through the SRC_IN paint, then the bitmap
                // itself on top.
                drawArmArt(cv, pivotX + shadow, pivotY + shadow, ang, len, armShadow);
                drawArmArt(cv, pivotX, pivotY, ang, len, bmpPaint);
                return moving;
            }
            // The skin gets a chance to draw the shadow in translucent black; if it declines, the
            // stock path is stroked in that color instead.
            if (!skin.tonearm(cv, pivotX + shadow, pivotY + shadow, ang, len, 0x66000000)) {
                armShape(len);
                int save = cv.save();
                // The shadow offset is applied first, then the rotation about the pivot, then the
                // origin is moved to the pivot so armPath's pivot-relative coordinates land in
                // place.
                cv.translate(shadow, shadow);
                cv.rotate(ang, pivotX, pivotY);
                cv.translate(pivotX, pivotY);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeWidth(rad * 0.04f);
                p.setColor(0x66000000);
                cv.drawPath(armPath, p);
                cv.restoreToCount(save);
            }
            // Three strokes of shrinking width, from dark to light, give the stock arm a rounded
            // tube look.
            if (!skin.tonearm(cv, pivotX, pivotY, ang, len, 0)) {
                int save = cv.save();
                cv.rotate(ang, pivotX, pivotY);
                cv.translate(pivotX, pivotY);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeWidth(rad * 0.04f);
                p.setColor(0xFF2A2F38);
                cv.drawPath(armPath, p);
                p.setStrokeWidth(0.026f * rad);
                p.setColor(0xFFB8C3D3);
                cv.drawPath(armPath, p);
                p.setStrokeWidth(0.008f * rad);
                p.setColor(0xFFF2F5FA);
                cv.drawPath(armPath, p);
                // counterweight, pivot and headshell
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF1A2130);
                cv.drawRoundRect(-len * 0.24f, -rad * 0.045f, -len * 0.1f, 0.045f * rad, ui.px(2), ui.px(2), p);
                float hub = 0.09f * rad;
                cv.drawCircle(0, 0, hub, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(ui.px(1.5f));
                p.setColor(0xFF3A4658);
                cv.drawCircle(0, 0, hub, p);
                p.setStyle(Paint.Style.FILL);
                p.setColor(0xFF0B1018);
                float pin = rad * 0.035f;
                cv.drawCircle(0, 0, pin, p);
                p.setColor(0xFFD9E1EC);
                cv.drawRoundRect(len * 0.9f, -rad * 0.035f, 1.02f * len, pin, ui.px(1.5f), ui.px(1.5f), p);
                // The headshell's dot is the full deck color while playing and half alpha
                // otherwise.
                p.setColor(playing ? color : Ui.alpha(color, 0.5f));
                cv.drawCircle(len, 0, ui.px(2.2f), p);
                cv.restoreToCount(save);
            }
            return moving;
        }

        private void drawArmArt(Canvas cv, float x, float y, float ang, float len, Paint paint) {
            // The picture's own pivot-to-needle vector, in the picture's pixels.
            float dx = armNeedleX - armPivotX, dy = armNeedleY - armPivotY;
            // Scales that vector to the arm length: a 500 px arm in the picture drawn at len 200
            // gives s = 0.4.
            float s = len / (float) Math.hypot(dx, dy);
            armMatrix.reset();
            armMatrix.postTranslate(-armPivotX, -armPivotY);
            // Rotating by ang minus the picture's own angle turns the picture's needle line to
            // point along ang; the pivot is moved to the origin first and to (x, y) last, so it
            // rotates and scales about the pivot.
            armMatrix.postRotate(ang - (float) Math.toDegrees(Math.atan2(dy, dx)));
            armMatrix.postScale(s, s);
            armMatrix.postTranslate(x, y);
            cv.drawBitmap(armArt, armMatrix, paint);
        }

        private void handMark(long t) {
            // The head advances before writing, so after handStart the first sample sits in slot
            // 1.
            handHead = (handHead + 1) % HAND_SAMPLES;
            handAt[handHead] = t;
            handTurned[handHead] = handTotal;
            // Once full, the count stays at 16 and the oldest sample is overwritten.
            handCount = Math.min(HAND_SAMPLES, handCount + 1);
        }

        /**
         * Degrees the hand turned since the last sample; zero near the center or for jitter.
         */
        private float handMove(float x, float y, long t) {
            double dx = x - centerX(), dy = y - centerY();
            // Touches within 12% of the radius are ignored because the angle around the center is
            // unstable there.
            if (Math.hypot(dx, dy) < radius() * 0.12f) return 0;
            float ang = (float) Math.toDegrees(Math.atan2(dy, dx));
            // Angle change since the last counted touch, wrapped into −180..180: moving from 179°
            // to −179° gives −358, which becomes +2.
            float delta = ang - lastTouchAng;
            if (delta > 180) delta -= 360;
            if (delta < -180) delta += 360;
            // Changes under half a degree return 0 without moving lastTouchAng, so slow drags
            // still add up until they pass the threshold.
            if (Math.abs(delta) < 0.5f) return 0;
            lastTouchAng = ang;
            lastMoveAt = t;
            // Only counted moves add to the total and to the sample buffer.
            handTotal += delta;
            handMark(t);
            return delta;
        }

        /**
         * Degrees per ms over the last samples within the window.
         */
        private float handSpeed(long now) {
            // Walks back from the newest sample.
            int i = handHead;
            // Stops at the first sample at or before the 50 ms window or at the oldest sample
            // kept, so the span reaches back to the window when there is history.
            for (int n = 1; n < handCount && handAt[i] > now - HAND_WINDOW_MS; n++) {
                i = (i + HAND_SAMPLES - 1) % HAND_SAMPLES;
            }
            // Time from the chosen sample to now.
            long span = now - handAt[i];
            // A zero span, such as a single sample at the current time, gives speed 0 rather than
            // a division by zero.
            if (span <= 0) return 0;
            // Degrees turned over that span per ms: a total of 30° now and 18° at a sample 60 ms
            // ago gives 0.2.
            return (float) ((handTotal - handTurned[i]) / span);
        }

        private void handStart(long t) {
            // Clears the buffer and seeds it with one sample at total 0, so the first move has a
            // reference point.
            handCount = 0;
            handHead = 0;
            handTotal = 0;
            handMark(t);
        }

        /**
         * A hand resting on the platter without moving stops the record.
         */
        void handStill() {
            // Posted 80 ms after each counted move; if no move came in the last 70 ms, the hand is
            // resting, so it reports rate 0 to stop the record. Uptime matches the event times
            // stored in lastMoveAt.
            if (onScratch != null && SystemClock.uptimeMillis() - lastMoveAt >= 70) {
                handVel = 0;
                onScratch.move(0, 0, false);
            }
        }

        private void letGo(long t) {
            // Drops any pending hold check so it can't stop the record after the hand has gone.
            removeCallbacks(holdCheck);
            touching = false;
            // Zero makes the next spin() take a zero step instead of counting the time the hand
            // held the platter.
            lastFrame = 0;
            // The hand's speed at release becomes the platter's speed, from which spin() eases
            // back toward the playing speed.
            vel = handSpeed(t);
            coasting = true;
            invalidate();
        }

        /**
         * Renders the vinyl disc once per radius, plus the light sheen around (cx, cy).
         */
        private void makeVinyl(float cx, float cy, float vinylR) {
            // The disc bitmap is cached and redrawn only when the radius changes.
            if (vinylDisc != null && this.vinylR == vinylR) return;
            this.vinylR = vinylR;
            // The bitmap is the disc's diameter rounded up; c is its center.
            int size = (int) Math.ceil(vinylR * 2f);
            float c = size / 2f;
            // A new bitmap is allocated for each new radius.
            vinylDisc = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(vinylDisc);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new RadialGradient(c, c, vinylR, 0xFF1C1E23, 0xFF08090C, Shader.TileMode.CLAMP));
            cv.drawCircle(c, c, vinylR, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            // grooves, alternating light and dark
            float step = Math.max(2f, vinylR / 90f);
            int n = 0;
            // Grooves run from 64% to 97% of the radius, spaced max(2, r / 90) px apart: r = 270
            // px gives 3 px spacing and about 30 grooves, alternating light and dark.
            for (float gr = 0.64f * vinylR; gr < 0.97f * vinylR; gr += step) {
                paint.setColor(n++ % 2 == 0 ? 0x1CFFFFFF : 0x38000000);
                cv.drawCircle(c, c, gr, paint);
            }
            // the gaps between tracks
            paint.setStrokeWidth(Math.max(2f, vinylR / 70f));
            paint.setColor(0xFF040507);
            // Three dark rings mark the gaps between tracks.
            float[] bands = {0.73f, 0.82f, 0.91f};
            for (float band : bands) cv.drawCircle(c, c, band * vinylR, paint);
            // A thin light circle just inside the edge outlines the disc.
            paint.setStrokeWidth(ui.px(1.5f));
            paint.setColor(0x66FFFFFF);
            cv.drawCircle(c, c, vinylR - ui.px(0.75f), paint);
            // The sheen is built around the center passed to this call and is drawn unrotated, so
            // the light stays put while the disc turns.
            vinylSheen = new SweepGradient(cx, cy,
                    new int[]{0, 0x30FFFFFF, 0, 0x12FFFFFF, 0, 0x30FFFFFF, 0, 0x12FFFFFF, 0},
                    new float[]{0.04f, 0.12f, 0.2f, 0.3f, 0.45f, 0.62f, 0.7f, 0.8f, 0.95f});
        }

        /**
         * A color matrix that swaps the art's channels, one variant per deck.
         */
        public static ColorFilter neonFor(boolean first) {
            // Twenty entries in ColorMatrix's row-major 4×5 layout, one row per output channel;
            // the last row passes alpha through unchanged in both variants.
            float[] m = first
                    ? new float[]{1f, 1f, -1f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0f,
                    0f, 0f, 0f, 0f, 1f, 0f}
                    : new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, -1f, 0f, 0f, 0f, 0f, 1f, 0f,
                    0f, 0f, 0f, 0f, 1f, 0f};
            return new ColorMatrixColorFilter(new ColorMatrix(m));
        }

        private float radius() {
            // Half the shorter side, scaled by diskScale, minus 5 dp of margin for the outer
            // strokes.
            return Math.min(getWidth(), getHeight()) / 2f * diskScale - ui.px(5);
        }

        private void settle() {
            // Ends a coast when the view is hidden, reporting the resting rate as done so the
            // scratch callback isn't left mid-coast.
            if (coasting) {
                coasting = false;
                if (onScratch != null) onScratch.move(playing ? 1 : 0, 0, true);
            }
        }

        /**
         * Advances the platter: eases its speed toward the playing speed, and while coasting after a
         * release reports the speed to the scratch callback until it has caught up.
         */
        private void spin() {
            // Wall time; lastFrame 0 means the previous step was reset.
            long now = System.currentTimeMillis();
            // The step is capped at 100 ms so a late frame doesn't throw the platter forward.
            float dt = lastFrame == 0 ? 0f : Math.min(100L, now - lastFrame);
            lastFrame = now;
            // While the hand holds the platter the touch sets the angle, and a zero step has
            // nothing to advance.
            if (touching || dt <= 0) return;
            // The speed the platter settles to: the playing speed times the rate, or 0 when
            // stopped.
            float target = playing ? spinDegPerMs * spinRate : 0f;
            // The normal speed used to express rates, floored at 0.01 to keep the division finite.
            float unit = Math.max(0.01f, spinDegPerMs);
            // While coasting faster than the target the speed decays slowly (300 ms); slower, it
            // catches up faster (160 ms); otherwise 240 ms when playing and 320 ms when stopped.
            float tau = coasting ? (Math.abs(vel) > Math.abs(target) ? 300 : 160) : (playing ? 240 : 320);
            // The ease helper gets the decay factor exp(−dt / tau) with the gap to the target.
            vel = JsFormat.RowLayoutHelper.ease(1f, (float) Math.exp(-dt / tau), target - vel, vel);
            float step = dt * vel;
            // The angle wraps at 360.
            angle = (angle + step) % 360f;
            if (coasting && onScratch != null) {
                // Within 4% of the normal speed of the target, the coast ends: the speed snaps to
                // the target and the callback receives the resting rate, 1 or 0, as done.
                if (Math.abs(vel - target) < 0.04f * unit) {
                    coasting = false;
                    vel = target;
                    onScratch.move(playing ? 1 : 0, 0, true);
                    return;
                }
                // Otherwise the callback gets the rate relative to normal and the turns of this
                // step: vel 0.16 with unit 0.08 is rate 2, and a 33 ms step of 5.28° is about
                // 0.0147 turns.
                onScratch.move(vel / unit, step / 360.0, false);
                return;
            }
            coasting = false;
        }

        @Override
        public void draw(Canvas cv) {
            // onDraw runs inside super.draw, so the cue marks below lie over the platter and the
            // arm.
            super.draw(cv);
            // Cue marks around the rim, fading in and out.
            long now = SystemClock.uptimeMillis();
            // Nothing is drawn without cues or once their time has passed, which also ends this
            // redraw loop.
            if (cueAt == null || now >= cuesUntil) return;
            float cx = centerX(), cy = centerY(), rad = radius();
            if (rad <= 0) return;
            // The marks fade in over the first 300 ms and out over the last 600 ms: with 2000 ms
            // shown, the fade is 0.5 at 150 ms and again at 1700 ms.
            float fade = Math.min(1f, (cuesUntil - now) / 600f) * Math.min(1f, (now - cuesFrom) / 300f);
            // The marks sit on a ring at 90% of the radius, each dot at least 9 dp.
            float ring = 0.9f * rad;
            float dot = Math.max(ui.px(9), rad * 0.075f);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(ui.px(2));
            p.setColor(Ui.alpha(0xFFFFFFFF, 0.25f * fade));
            cv.drawCircle(cx, cy, ring, p);
            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(1.15f * dot);
            p.setFakeBoldText(true);
            for (int i = 0; i < cueAt.length; i++) {
                double at = cueAt[i];
                // Negative positions are skipped, but the numbering still follows the array index.
                if (at < 0) continue;
                // Position 0 is at the top and positions run clockwise: 0.25 lands at 3 o'clock.
                double a = Math.toRadians(at * 360.0 - 90.0);
                float x = (float) Math.cos(a) * ring + cx, y = (float) Math.sin(a) * ring + cy;
                // A kinds array shorter than the cues, or none, gives kind 0, drawn in the deck
                // color.
                int kind = cueKind != null && i < cueKind.length ? cueKind[i] : 0;
                int c = kind == 2 ? 0xFFFF4D6A : kind == 1 ? 0xFFF5B81B : color;
                p.setColor(Ui.alpha(c, fade));
                cv.drawCircle(x, y, dot, p);
                p.setColor(Ui.alpha(0xFF0B0E14, fade));
                // Marks are numbered from 1; 0.4 of the dot size lowers the baseline so the digit
                // sits near the dot's middle.
                cv.drawText(String.valueOf(i + 1), x, 0.4f * dot + y, p);
            }
            p.setFakeBoldText(false);
            // Keeps redrawing while marks are visible so the fade runs.
            postInvalidateOnAnimation();
        }

        public boolean handOn() {
            // True while the hand holds the platter in scratch mode.
            return touching;
        }

        @Override
        public void onDraw(Canvas cv) {
            float cx = centerX(), cy = centerY(), rad = radius();
            // A view too small for a positive radius draws nothing, and spin() is skipped as well.
            if (rad <= 0) return;
            // The platter advances once per frame, before anything is drawn at its angle.
            spin();
            DjSkin skin = DjSkin.cur();
            // Either jog_plate or jog_ring selects the skinned platter.
            boolean skinned = skin.has("jog_plate") || skin.has("jog_ring");
            // The skinned images fill a square 4 dp beyond the radius.
            float outer = rad + ui.px(4);
            // Everything up to the restore turns with the platter, including the cover and the
            // play or pause sign.
            int save = cv.save();
            if (skinned) {
                float l = cx - outer, t = cy - outer, r = cx + outer, b = cy + outer;
                // The plate is drawn before the rotation, so it stays still while the ring and
                // label turn.
                skin.fit(cv, "jog_plate", l, t, r, b);
                cv.rotate(angle, cx, cy);
                skin.fit(cv, "jog_ring", l, t, r, b, deckTint);
                skin.fit(cv, "jog_label", l, t, r, b, deckTint);
            } else if (vinyl) {
                // Rebuilt only when the radius changes; see makeVinyl.
                makeVinyl(cx, cy, rad);
                cv.rotate(angle, cx, cy);
                labelRect.set(cx - rad, cy - rad, cx + rad, cy + rad);
                cv.drawBitmap(vinylDisc, null, labelRect, bmpPaint);
                // the sheen stays put while the disc turns
                cv.rotate(-angle, cx, cy);
                // The canvas is turned back to draw the sheen still, then turned forward again so
                // the label turns with the disc.
                p.setStyle(Paint.Style.FILL);
                p.setShader(vinylSheen);
                cv.drawCircle(cx, cy, rad, p);
                p.setShader(null);
                cv.rotate(angle, cx, cy);
            } else {
                cv.rotate(angle, cx, cy);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(ui.px(7));
                p.setColor(Ui.alpha(color, 0.08f));
                cv.drawCircle(cx, cy, rad, p);
                p.setStrokeWidth(ui.px(3));
                p.setColor(Ui.alpha(color, 0.22f));
                cv.drawCircle(cx, cy, rad, p);
                p.setStyle(Paint.Style.FILL);
                // The body gradient is rebuilt only when the radius changes; its center sits above
                // the platter's, so the body looks lit from above.
                if (body == null || bodyR != rad) {
                    body = new RadialGradient(cx, cy - rad * 0.25f, 1.15f * rad, 0xFF222833, 0xFF05070C,
                            Shader.TileMode.CLAMP);
                    bodyR = rad;
                }
                p.setShader(body);
                cv.drawCircle(cx, cy, rad - ui.px(2), p);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(ui.px(2.5f));
                p.setColor(color);
                cv.drawCircle(cx, cy, rad, p);
                p.setStrokeWidth(1);
                p.setColor(0x18FFFFFF);
                float[] rings = {0.82f, 0.72f, 0.62f};
                // Faint rings at 82%, 72% and 62% of the radius.
                for (float ringAt : rings) cv.drawCircle(cx, cy, ringAt * rad, p);
                // 18 ticks, every third one longer
                p.setStrokeWidth(ui.px(1.5f));
                p.setStrokeCap(Paint.Cap.ROUND);
                // 18 ticks every 20°, with every third one longer and brighter.
                for (int i = 0; i < 18; i++) {
                    double a = Math.toRadians(i * 20);
                    float from = 0.86f * rad;
                    boolean major = i % 3 == 0;
                    float tip = (major ? 0.95f : 0.91f) * rad;
                    p.setColor(Ui.alpha(color, major ? 0.85f : 0.4f));
                    cv.drawLine((float) Math.cos(a) * from + cx, (float) Math.sin(a) * from + cy,
                            (float) Math.cos(a) * tip + cx, (float) Math.sin(a) * tip + cy, p);
                }
            }
            // The label's radius depends on the style; the skinned one comes from the skin, scaled
            // by the outer square.
            float label = skinned ? skin.jogLabelRadius() * outer * 0.84f : vinyl ? 0.62f * rad : rad * 0.42f;
            Bitmap cover = this.cover;
            // A recycled bitmap can't be drawn, so it falls back to the plain label.
            if (cover != null && !cover.isRecycled()) {
                // The cover as the record label, center-cropped to a circle.
                int save1 = cv.save();
                // Clipping to a circle makes the square crop a round label.
                labelClip.reset();
                labelClip.addCircle(cx, cy, label, Path.Direction.CW);
                cv.clipPath(labelClip);
                labelRect.set(cx - label, cy - label, cx + label, cy + label);
                // The largest centered square of the cover: a 400 × 300 image crops to 300 × 300
                // starting at x 50.
                int side = Math.min(cover.getWidth(), cover.getHeight());
                int left = (cover.getWidth() - side) / 2, top = (cover.getHeight() - side) / 2;
                labelCrop.set(left, top, left + side, side + top);
                // Full alpha is set because the shared paint may carry an alpha from earlier
                // drawing.
                p.setAlpha(255);
                cv.drawBitmap(cover, labelCrop, labelRect, p);
                cv.restoreToCount(save1);
                if (!skinned) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(ui.px(2));
                    p.setColor(vinyl ? 0xFF040507 : color);
                    cv.drawCircle(cx, cy, label, p);
                }
            } else {
                if (!skinned) {
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(0xFF080B11);
                    cv.drawCircle(cx, cy, label, p);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(ui.px(2));
                    p.setColor(color);
                    cv.drawCircle(cx, cy, label, p);
                }
                // The play or pause sign shows only on a plain label and not while processing,
                // where the spinner takes its place.
                if (!processing) {
                    // pause bars while playing, a play triangle otherwise
                    p.setStyle(Paint.Style.FILL);
                    // g is the sign's half-height, 38% of the label radius.
                    float g = 0.38f * label;
                    if (playing) {
                        float bar = g * 0.42f, off = g * 0.75f;
                        float left = cx - off, top = cy - g, bottom = g + cy;
                        cv.drawRoundRect(left, top, left + bar, bottom, ui.px(1), ui.px(1), p);
                        float right = cx + off;
                        cv.drawRoundRect(right - bar, top, right, bottom, ui.px(1), ui.px(1), p);
                    } else {
                        tri.reset();
                        // The triangle's left edge sits 0.7 g left of center and its tip g to the
                        // right, so it looks centered.
                        float tx = cx - 0.7f * g;
                        tri.moveTo(tx, cy - g);
                        tri.lineTo(cx + g, cy);
                        tri.lineTo(tx, cy + g);
                        tri.close();
                        cv.drawPath(tri, p);
                    }
                }
            }
            if (processing) {
                // a spinner over the label while the track is being prepared
                long now = System.currentTimeMillis();
                // The spinner turns 0.35° per ms of wall time, measured from its own previous
                // frame.
                if (spinAt != 0) spinAngle = ((now - spinAt) * 0.35f + spinAngle) % 360f;
                spinAt = now;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(ui.px(3));
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setColor(Ui.alpha(color, 0.25f));
                // The spinner's track is a full ring at 55% of the label radius, with a 110° arc
                // in the deck color moving around it.
                float sr = label * 0.55f;
                this.arc.set(cx - sr, cy - sr, cx + sr, sr + cy);
                cv.drawOval(this.arc, p);
                p.setColor(color);
                cv.drawArc(this.arc, spinAngle, 110, false, p);
            }
            p.setStyle(Paint.Style.FILL);
            p.setColor(vinyl ? 0xFFD9E1EC : 0xFF05070C);
            if (!skinned) cv.drawCircle(cx, cy, ui.px(4), p); // the spindle
            // Ends the rotation; the light overlay and the arm are drawn unrotated.
            cv.restoreToCount(save);
            // The skin's light layer is drawn over the turning parts so its highlights stay in
            // place.
            if (skinned) skin.fit(cv, "jog_light", cx - outer, cy - outer, cx + outer, cy + outer);
            boolean armMoving;
            // The arm appears only when asked for and the skin allows one.
            if (arm && skin.tonearmOn()) {
                int save1 = cv.save();
                // Mirroring about the center puts the arm on the left without changing its math.
                if (armLeft) cv.scale(-1, 1, cx, cy);
                armMoving = drawArm(cv, skin, cx, cy, rad);
                cv.restoreToCount(save1);
            } else {
                armMoving = false;
            }
            // About 30 frames a second while playing, processing, coasting, the arm moving or the
            // platter still turning, and only while the view is shown.
            if ((playing || processing || coasting || armMoving || Math.abs(vel) > 0.002f) && isShown()) {
                postInvalidateDelayed(33);
            }
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent e) {
            // Touch position relative to the platter center.
            float dx = e.getX() - centerX(), dy = e.getY() - centerY();
            switch (e.getActionMasked()) {
                // Touches beyond the rim plus 4 dp are refused, and a locked platter refuses
                // everything outside the center, so the parent can have them.
                case MotionEvent.ACTION_DOWN: {
                    // off the disk, or locked outside the center: not ours
                    if (Math.hypot(dx, dy) > radius() + ui.px(4)
                            || locked && Math.hypot(dx, dy) >= radius() * 0.42f) {
                        return false;
                    }
                    // Once accepted, the parent may not steal the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The center area, 42% of the radius, acts as a play button.
                    inCenter = Math.hypot(dx, dy) < radius() * 0.42f;
                    moved = false;
                    offDisk = false;
                    // Baseline angle for the first handMove.
                    lastTouchAng = (float) Math.toDegrees(Math.atan2(dy, dx));
                    lastMoveAt = e.getEventTime();
                    // Event times share the uptime base of the hold check.
                    handStart(lastMoveAt);
                    handVel = 0;
                    // A rim touch in scratch mode grabs the platter: speed drops to 0, a running
                    // coast ends and the callback hears rate 0.
                    if (!inCenter && onScratch != null) {
                        touching = true;
                        coasting = false;
                        vel = 0;
                        onScratch.move(0, 0, false);
                    }
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Center touches and touches that already left the disk ignore moves.
                    if (inCenter || offDisk) return true;
                    // Sliding past 1.25 radii counts as letting go: the platter coasts off at the
                    // hand's speed and later moves are ignored.
                    if (touching && Math.hypot(dx, dy) > radius() * 1.25f) {
                        offDisk = true;
                        letGo(e.getEventTime());
                        return true;
                    }
                    float turned = 0;
                    // Batched historical samples are each counted, so a fast drag isn't reduced to
                    // one big jump.
                    for (int i = 0; i < e.getHistorySize(); i++) {
                        turned += handMove(e.getHistoricalX(i), e.getHistoricalY(i), e.getHistoricalEventTime(i));
                    }
                    turned += handMove(e.getX(), e.getY(), e.getEventTime());
                    // Nothing turned, so no update and no callback.
                    if (turned == 0) return true;
                    moved = true;
                    // The platter follows the hand directly while held.
                    angle = (angle + turned) % 360f;
                    invalidate();
                    handVel = handSpeed(e.getEventTime());
                    if (onScratch != null) {
                        // Rate is the hand's speed relative to normal: 0.04° per ms against 0.08
                        // gives 0.5.
                        onScratch.move(handVel / Math.max(0.01f, spinDegPerMs), turned / 360.0, false);
                        removeCallbacks(holdCheck);
                        // Each counted move re-arms the hold check, so it only fires once the hand
                        // has stopped.
                        postDelayed(holdCheck, 80);
                        return true;
                    }
                    // Without a scratch callback the rim scrubs instead, reporting turns only.
                    if (onScrub != null) onScrub.by(turned / 360.0, false);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // A pending hold check must not fire after the finger is up.
                    removeCallbacks(holdCheck);
                    boolean wasTouching = touching;
                    touching = false;
                    // Zero so the first spin() after release takes no step.
                    lastFrame = 0;
                    boolean up = e.getActionMasked() == MotionEvent.ACTION_UP;
                    // A touch that began and ended in the center plays; a cancel never does.
                    if (up && inCenter && Math.hypot(dx, dy) < radius() * 0.42f) {
                        if (onPlay != null) onPlay.run();
                        return true;
                    }
                    // On an empty deck a rim tap with under 6° of total turn also plays.
                    if (empty && up && Math.abs(handTotal) < 6.0) {
                        if (onPlay != null) onPlay.run();
                        return true;
                    }
                    // Releasing a scratch hands over to the coast.
                    if (wasTouching && onScratch != null) {
                        letGo(e.getEventTime());
                        return true;
                    }
                    // A scrub is committed only if it actually turned.
                    if (moved && onScrub != null) onScrub.by(0, true);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onVisibilityChanged(View changed, int visibility) {
            super.onVisibilityChanged(changed, visibility);
            // Hiding the view ends a coast, since no further frames will finish it.
            if (visibility != View.VISIBLE) settle();
        }

        @Override
        public void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // The same when the window goes away.
            if (visibility != View.VISIBLE) settle();
        }

        public void setCover(Bitmap cover) {
            // Same instance: no redraw.
            if (this.cover == cover) return;
            this.cover = cover;
            invalidate();
        }

        public void setPlaying(boolean playing) {
            // Only a change repaints; onDraw then starts or stops the frame loop.
            if (playing == this.playing) return;
            this.playing = playing;
            invalidate();
        }

        public void setProcessing(boolean processing) {
            if (processing == this.processing) return;
            this.processing = processing;
            // Resetting lastFrame keeps the spinner and the platter from taking a large first
            // step.
            if (processing) lastFrame = spinAt = 0;
            invalidate();
        }

        /**
         * Shows the cue marks (positions 0..1 around the rim, negative to skip) for {@code ms}.
         */
        public void showCues(double[] cueAt, int[] cueKind, long ms) {
            // The arrays are kept by reference, not copied.
            this.cueAt = cueAt;
            this.cueKind = cueKind;
            // The fade is timed on uptime, as draw() reads it.
            cuesFrom = SystemClock.uptimeMillis();
            cuesUntil = cuesFrom + ms;
            invalidate();
        }

        /**
         * Uses the bundled tonearm picture unless the skin has its own.
         */
        public void useSharedArm() {
            // A skin with its own tonearm wins and the bitmap is not loaded.
            if (DjSkin.cur().has("tonearm")) return;
            // Decoded once for all Jogs and kept for the process.
            if (sharedArm == null) {
                sharedArm = BitmapFactory.decodeResource(getResources(), R.drawable.player_tonearm);
            }
            // The pivot and needle coordinates below are in the picture's pixels, as drawArmArt
            // expects.
            armArt = sharedArm;
            // pivot and needle tip in the picture's pixels
            armPivotX = 161.5f;
            armPivotY = 136f;
            armNeedleX = 704f;
            armNeedleY = 158.5f;
            invalidate();
        }

        public interface Scratch {
            /**
             * Rate is relative to normal speed, 1 playing and 0 stopped; turns are the revolutions
             * of this step; done marks the end of a scratch or coast.
             */
            void move(double rate, double turns, boolean done);
        }

        public interface Scrub {
            /**
             * Turns moved by the hand; done marks the end of a scrub.
             */
            void by(double turns, boolean done);
        }
    }

    // ---- LED key ----------------------------------------------------------------------------
    public static final class Led extends Drawable {
        private final boolean on;
        private final int color;
        /**
         * dp is the density; radius is already in pixels.
         */
        private final float dp, radius;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        /**
         * Name of the skin face; null when built without one.
         */
        private final String face;
        /**
         * Built in onBoundsChange, since it spans the bounds' height.
         */
        private LinearGradient body;

        public Led(Context c, boolean on, int color, float dpRadius) {
            // A key with no named face.
            this(c, null, on, color, dpRadius);
        }

        /**
         * A nameable key cap: the theme's face if the active skin has one, the flat body otherwise.
         */
        public Led(Context c, String face, boolean on, int color, float dpRadius) {
            // Converts the corner radius to pixels once and keeps the density for the other dp
            // sizes in draw.
            this(c.getResources().getDisplayMetrics().density, face, on, color,
                    dpRadius * c.getResources().getDisplayMetrics().density);
        }

        private Led(float dp, String face, boolean on, int color, float radius) {
            this.dp = dp;
            this.face = face;
            this.on = on;
            this.color = color;
            this.radius = radius;
        }

        @Override
        public Drawable.ConstantState getConstantState() {
            // Lets the framework make copies; each copy is rebuilt from the same five values and
            // gets its gradient on its own bounds change.
            return new Drawable.ConstantState() {
                @Override
                public int getChangingConfigurations() {
                    return 0;
                }

                @Override
                public Drawable newDrawable() {
                    return new Led(dp, face, on, color, radius);
                }
            };
        }

        @Override
        public void onBoundsChange(Rect b) {
            // Even when on the body stays dark: 20% of the color on top and 10% at the bottom.
            int top = on ? mix(color, 0xFF1C2026, 0.8f) : 0xFF262A31;
            int bot = on ? mix(color, 0xFF0E1014, 0.9f) : 0xFF16191E;
            body = new LinearGradient(0, b.top, 0, b.bottom, top, bot, Shader.TileMode.CLAMP);
        }

        @Override
        public void draw(Canvas cv) {
            Rect b = getBounds();
            DjSkin dj = DjSkin.cur();
            // The skin may draw the whole key and return true.
            if (dj.button(cv, face, b, on, color, dp)) return;
            // A 2 dp inset leaves room for the glow halo around the body.
            r.set(b.left + 2 * dp, b.top + 2 * dp, b.right - 2 * dp, b.bottom - 2 * dp);
            // The corner radius is capped at half the height, so short keys become pills.
            float rr = Math.min(radius, r.height() / 2f);
            if (on) { // outer glow halo
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(3.5f * dp);
                p.setColor(Ui.alpha(color, 0.22f));
                cv.drawRoundRect(r, rr + dp, rr + dp, p);
            }
            p.setStyle(Paint.Style.FILL);
            p.setShader(body);
            cv.drawRoundRect(r, rr, rr, p);
            p.setShader(null);
            p.setColor(0x16FFFFFF);                  // thin top highlight
            // The highlight is inset by 60% of the corner radius so it stays off the curves.
            cv.drawRect(r.left + rr * 0.6f, r.top + 0.5f * dp, r.right - rr * 0.6f, r.top + 1.5f * dp, p);
            p.setStyle(Paint.Style.STROKE);          // rim
            p.setStrokeWidth(Math.max(1, dp));
            p.setColor(on ? Ui.alpha(color, 0.9f) : 0xFF363B45);
            cv.drawRoundRect(r, rr, rr, p);
            // bright LED dot (on) / red socket (off)
            p.setStyle(Paint.Style.FILL);
            // The light is a 4.5 dp square centered horizontally, 3 dp below the body's top.
            float ds = 4.5f * dp;
            float dx = r.centerX() - ds / 2f;
            float dy = r.top + 3 * dp;
            // When on, a 40% glow square 2.2 dp larger goes underneath, and the light itself is
            // the color moved 35% toward white.
            if (on) {
                p.setColor(Ui.alpha(color, 0.4f));
                cv.drawRect(dx - 2.2f * dp, dy - 2.2f * dp, dx + ds + 2.2f * dp, dy + ds + 2.2f * dp, p);
                p.setColor(mix(color, 0xFFFFFFFF, 0.35f));
            } else {
                p.setColor(0xFFE0212C);
            }
            cv.drawRect(dx, dy, dx + ds, dy + ds, p);
        }

        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    // ---- crossfader -------------------------------------------------------------------------
    /**
     * The crossfader: drag the cap or tap the track to jump. On the cap, a long press calls
     * {@code onHold}, a double tap centers it and a triple tap calls {@code onTriple}.
     */
    public static final class Crossfader extends android.view.View {
        private final Ui ui;
        /**
         * The two deck colors the cap's tint moves between.
         */
        private final int a, b;
        private OnValue cb;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final double def = 0.5;
        double value = 0.5;
        boolean dragging;
        /**
         * Optional actions for a long press and a triple tap on the cap.
         */
        Runnable onHold, onTriple;
        /**
         * held marks a long press that took over the gesture; moved, a drag past the slop; onKnob,
         * a touch that began on the cap.
         */
        private boolean autoMix, held, moved, onKnob;
        /**
         * Value and x at the down; cap drags move relative to them.
         */
        private double downValue;
        private float downX;
        /**
         * Time of the last counted tap on the cap.
         */
        private long lastTapAt;
        private int taps;
        /**
         * Kept as fields so removeCallbacks matches the exact instances postDelayed queued.
         */
        private final Runnable holdCheck = this::checkHold;
        private final Runnable tapsDone = this::countTaps;

        public Crossfader(Context c, int a, int b, OnValue cb) {
            super(c);
            ui = new Ui(c);
            this.a = a;
            this.b = b;
            this.cb = cb;
        }

        private void drawKnob(Canvas cv, float x, float y, float h) {
            // The cap's half-width; its half-height is at most 22 dp and never taller than the
            // view.
            float hw = ui.px(13);
            float hh = Math.min(h / 2f - ui.px(1), ui.px(22));
            float cr = ui.px(6);
            // The tint slides from deck A's color at 0 to deck B's at 1.
            int tint = mix(a, b, (float) value);
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            // The halo is brighter and in a fixed color while automix is on.
            p.setColor(Ui.alpha(autoMix ? 0xFF16D8FF : tint, autoMix ? 0.45f : 0.28f));
            float l = x - hw, t = y - hh, r = x + hw, bt = y + hh;
            cv.drawRoundRect(l - ui.px(5), t - ui.px(3), r + ui.px(5), bt + ui.px(3),
                    ui.px(4) + cr, ui.px(4) + cr, p);
            // A symmetric horizontal gradient, darkest in the middle, shapes the cap.
            p.setShader(new LinearGradient(l, 0, r, 0,
                    new int[]{0xFF3A4152, 0xFF1A1F2B, 0xFF0E121A, 0xFF1A1F2B, 0xFF3A4152}, null,
                    Shader.TileMode.CLAMP));
            cv.drawRoundRect(l, t, r, bt, cr, cr, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(ui.px(1.5f));
            p.setColor(autoMix ? 0xFF16D8FF : tint);
            cv.drawRoundRect(l, t, r, bt, cr, cr, p);
            // grip ridges at both ends
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x55FFFFFF);
            // Two 1 dp ridges, 3 dp apart, at each end of the cap.
            for (int i = 0; i < 2; i++) {
                cv.drawRect(l + ui.px(4), t + ui.px(3) + ui.px(3) * i, r - ui.px(4),
                        t + ui.px(4) + ui.px(3) * i, p);
                cv.drawRect(l + ui.px(4), bt - ui.px(4) - ui.px(3) * i, r - ui.px(4),
                        bt - ui.px(3) - ui.px(3) * i, p);
            }
            p.setColor(autoMix ? 0xFF16D8FF : 0xFFE9ECF3);
            // The label's size follows the cap's height but never exceeds 8.5 dp.
            p.setTextSize(Math.min(ui.px(8.5f), hh * 0.36f));
            p.setFakeBoldText(true);
            p.setTextAlign(Paint.Align.CENTER);
            p.setLetterSpacing(0.06f);
            // The glow appears only in automix.
            if (autoMix) p.setShadowLayer(ui.px(4), 0, 0, 0xFF16D8FF);
            int save = cv.save();
            // Turned −90° so the word runs bottom to top along the cap.
            cv.rotate(-90, x, y);
            // Lowering the baseline by 0.36 of the text size centers the glyphs on the cap's
            // middle.
            cv.drawText("AUTOMIX", x, p.getTextSize() * 0.36f + y, p);
            cv.restoreToCount(save);
            p.clearShadowLayer();
            p.setFakeBoldText(false);
            p.setLetterSpacing(0);
        }

        /**
         * Counts a tap on the cap; the count is read once the taps stop.
         */
        private boolean finishTap(MotionEvent e) {
            // Only an up counts as a tap; a cancel is consumed without counting.
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                long now = e.getEventTime();
                // An up within 450 ms of the previous one extends the run; otherwise it starts at
                // 1.
                taps = now - lastTapAt < 450L ? taps + 1 : 1;
                lastTapAt = now;
                removeCallbacks(tapsDone);
                // The count is read 420 ms after the last tap: ups at 0, 300 and 600 ms make 3,
                // read at 1020 ms.
                postDelayed(tapsDone, 420L);
            }
            return true;
        }

        private void knobLabel(Canvas cv, float x, float y, float h) {
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            p.setColor(autoMix ? 0xFF16D8FF : 0xCC0B0E14);
            p.setTextSize(Math.max(ui.px(5.6f), h * 0.27f));
            p.setFakeBoldText(true);
            p.setTextAlign(Paint.Align.CENTER);
            p.setLetterSpacing(0.08f);
            int save = cv.save();
            cv.rotate(-90, x, y);
            cv.drawText("AUTOMIX", x, p.getTextSize() * 0.36f + y, p);
            cv.restoreToCount(save);
            p.setFakeBoldText(false);
            p.setLetterSpacing(0);
        }

        private float knobX() {
            float pad = pad();
            // The cap travels between the pads: a 300 px view with 12 px pads puts value 0.5 at x
            // 150.
            return (float) ((getWidth() - pad * 2f) * value + pad);
        }

        /**
         * Long press on the cap without moving it.
         */
        void checkHold() {
            // Fires at the long-press timeout unless a drag has begun or the touch is on the
            // track.
            if (!moved && onKnob) {
                // held makes the rest of the gesture do nothing.
                held = true;
                // Clearing dragging lets outside set() calls move the cap again.
                dragging = false;
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                if (onHold != null) onHold.run();
            }
        }

        void countTaps() {
            // Read and reset together so the next run starts from zero.
            int n = taps;
            taps = 0;
            if (n == 2) { // double tap centers the fader
                value = 0.5;
                invalidate();
                // The center is reported as a step and then committed, the same order as a drag.
                cb.value(0.5, false);
                cb.value(0.5, true);
                return;
            }
            // A single tap does nothing; three or more run onTriple when set.
            if (n >= 3 && onTriple != null) onTriple.run();
        }

        private float pad() {
            // A skinned track leaves more room at each end.
            return ui.px(DjSkin.cur().has("crossfader_track") ? 20 : 12);
        }

        @Override
        public void onDraw(Canvas cv) {
            // The stock track sits at 62% of the height, leaving room for the ticks above.
            float w = getWidth(), h = getHeight(), pad = pad(), cy = h * 0.62f;
            DjSkin skin = DjSkin.cur();
            Bitmap track = skin.bmp("crossfader_track");
            skin.bmp("crossfader_cap");
            if (track != null) {
                // The nine-patch track is scaled by the view's height over the bitmap's and fills
                // the view; the cap is centered vertically on it.
                skin.nine(cv, "crossfader_track", 0, 0, w, h, h / track.getHeight(), 0, 255);
                drawKnob(cv, knobX(), h / 2f, h);
                return;
            }
            // scale ticks, the center one longer
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x55FFFFFF);
            // Eleven ticks at every tenth of the travel; the middle one, i = 5, is longer.
            for (int i = 0; i <= 10; i++) {
                float x = (w - pad * 2f) * i / 10f + pad;
                float tick = ui.px(i == 5 ? 9 : 6);
                // Each tick is 1 dp wide, centered on its x, and ends 11 dp above the track line.
                cv.drawRect(x - ui.dp * 0.5f, cy - ui.px(11) - tick, ui.dp * 0.5f + x, cy - ui.px(11), p);
            }
            // The groove is 10 dp tall with fully rounded ends.
            float gr = ui.px(5);
            p.setColor(0xFF05080D);
            cv.drawRoundRect(pad, cy - gr, w - pad, cy + gr, gr, gr, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(ui.px(1));
            p.setColor(0xFF2A3446);
            cv.drawRoundRect(pad, cy - gr, w - pad, cy + gr, gr, gr, p);
            drawKnob(cv, knobX(), cy, h);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent e) {
            float pad = pad();
            float span = pad * 2f;
            // The touch x mapped onto the travel and clamped: x 150 in a 300 px view with 12 px
            // pads gives 0.5.
            double v = Math.max(0f, Math.min(1f, (e.getX() - pad) / (getWidth() - span)));
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    downX = e.getX();
                    downValue = value;
                    moved = false;
                    held = false;
                    // A down within 30 dp of the cap's center grabs the cap; anywhere else is the
                    // track.
                    onKnob = Math.abs(e.getX() - knobX()) <= ui.px(30);
                    // dragging blocks outside set() calls for the whole gesture.
                    dragging = true;
                    removeCallbacks(holdCheck);
                    // The hold check fires at the system long-press timeout unless a move cancels
                    // it.
                    postDelayed(holdCheck, ViewConfiguration.getLongPressTimeout());
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // After a long press, or before the finger passes the 8 dp slop, moves do
                    // nothing.
                    if (held || !moved && Math.abs(e.getX() - downX) < ui.px(8)) return true;
                    moved = true;
                    // From here the gesture is a drag and no longer a hold; a grabbed cap moves
                    // relative to the down (69 px over a 276 px travel adds 0.25), while the track
                    // jumps to the finger.
                    removeCallbacks(holdCheck);
                    // the cap moves relative to where it was grabbed; the track jumps
                    value = onKnob
                            ? Math.max(0.0, Math.min(1.0, downValue + (e.getX() - downX) / (getWidth() - span)))
                            : v;
                    // Each step reports uncommitted.
                    invalidate();
                    cb.value(value, false);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    removeCallbacks(holdCheck);
                    dragging = false;
                    // A long press consumed the gesture; the value is left as it was.
                    if (held) return true;
                    // A tap on the track jumps there and reports the step; the commit follows
                    // below.
                    if (!moved && !onKnob && e.getActionMasked() == MotionEvent.ACTION_UP) {
                        value = v;
                        invalidate();
                        cb.value(v, false);
                    }
                    // A tap on the cap only counts toward a double or triple tap and commits
                    // nothing.
                    if (!moved && onKnob) return finishTap(e);
                    // Drags and track taps end with a commit.
                    cb.value(value, true);
                    return true;
            }
            return false;
        }

        public void set(double v) {
            // Outside updates are ignored while the finger holds the fader, so they can't fight
            // the drag.
            if (!dragging && v != value) {
                value = v;
                invalidate();
            }
        }

        public void setAutoMix(boolean on) {
            // Repaints only on a change.
            if (on != autoMix) {
                autoMix = on;
                invalidate();
            }
        }
    }

    public static final class Switch extends android.view.View {
        private final Ui ui;
        private final int onColor;
        /**
         * Labelled switches print ON or OFF and are larger.
         */
        private final boolean labelled; // labelled switches print ON/OFF
        boolean on;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Switch(Context c, boolean on, boolean labelled, int onColor) {
            super(c);
            ui = new Ui(c);
            this.on = on;
            this.labelled = labelled;
            this.onColor = onColor;
        }

        @Override
        public void onDraw(Canvas cv) {
            // The corner radius is half the height, so the track is a pill and the knob a circle
            // inset by pad.
            float w = getWidth(), h = getHeight(), r = h / 2f, pad = ui.px(4);
            p.setStyle(Paint.Style.FILL);
            // A labelled switch shows its state through a tinted fill and a colored outline.
            if (labelled) { // labelled key: the outline carries the color, the tint whispers it
                p.setColor(on ? Ui.alpha(onColor, 0.15f) : 0xFF141C29);
                cv.drawRoundRect(1, 1, w - 1, h - 1, r, r, p);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(ui.px(1.5f));
                p.setColor(on ? onColor : 0xFF2A3446);
                cv.drawRoundRect(1, 1, w - 1, h - 1, r, r, p);
                p.setStyle(Paint.Style.FILL);
                p.setTextSize(ui.px(11));
                p.setFakeBoldText(true);
                p.setColor(on ? onColor : 0xFF8C9BB0);
                p.setTextAlign(Paint.Align.CENTER);
                // The text sits opposite the knob: ON on the left while the knob is on the right,
                // OFF on the right.
                cv.drawText(on ? "ON" : "OFF", on ? pad + r : w - r - pad, pad + r, p);
            } else {
                p.setColor(on ? onColor : 0xFF2A3446);
                cv.drawRoundRect(0, 0, w, h, r, r, p);
            }
            p.setColor(on ? 0xFFFFFFFF : 0xFF8C9BB0); // knob
            // The knob rests at the right end when on and the left end when off.
            cv.drawCircle(on ? w - r : r, r, r - pad, p);
        }

        @Override
        public void onMeasure(int wSpec, int hSpec) {
            // Fixed sizes that ignore the measure specs: 62 × 32 dp labelled, 48 × 28 dp plain.
            setMeasuredDimension(labelled ? ui.px(62) : ui.px(48),
                    labelled ? ui.px(32) : ui.px(28));
        }

        /**
         * Sets the state without a callback; no touch handling is defined here.
         */
        public void set(boolean v) {
            on = v;
            invalidate();
        }
    }

    // ---- level bars: two columns of segments that fill with the value -----------------------
    public static final class Bars extends android.view.View {
        private static final int ROWS = 12; // segments per column
        private final int lo, hi;
        private final Ui ui;
        float value; // 0..1
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Bars(Context c, int lo, int hi, float v) {
            super(c);
            ui = new Ui(c);
            this.lo = lo;
            this.hi = hi;
            value = v;
        }

        @Override
        public void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight(), bw = ui.px(7), gap = ui.px(3);
            // The two 7 dp columns and their 3 dp gap are centered horizontally; the height is
            // split into 12 rows.
            float left = (w - 2 * bw - gap) / 2f, rowH = h / (float) ROWS;
            // The rounded count of lit rows, the same in both columns: 0.5 lights 6.
            int lit = Math.round(value * ROWS);
            p.setStyle(Paint.Style.FILL);
            for (int c = 0; c < 2; c++) {
                float x = c * (bw + gap) + left;
                for (int i = 0; i < ROWS; i++) {
                    // 2 dp is shaved off each row to leave a gap.
                    float bottom = h - i * rowH, top = bottom - rowH + ui.px(2);
                    // Lit rows ramp from lo at the bottom to hi at the top.
                    p.setColor(i < lit ? mix(lo, hi, i / (float) (ROWS - 1)) : 0xFF1A2333);
                    cv.drawRect(x, top, x + bw, bottom, p);
                }
            }
        }
    }

    // ---- sync ring ----------------------------------------------------------------------------
    /**
     * Both decks' position in the bar as two arcs (or, with {@code dots}, four beat dots per deck),
     * with a center light for the sync state.
     */
    public static final class SyncRing extends android.view.View {
        /**
         * Sync states set by status(); they choose the hub color and whether the arcs or dots show
         * as locked.
         */
        static final int IDLE = 0;
        static final int DRIFT = 1;
        static final int LOCKED = 2;
        private final Ui ui;
        private final int a, b;
        private final int good, warn;
        boolean dots;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        /**
         * Phase within the current beat for each deck; −1 means unknown.
         */
        private final double[] phase = {-1.0, -1.0};
        private final double[] bpm = {0.0, 0.0};
        /**
         * Beat index within the bar for each deck, set by bar(); −1 means unknown.
         */
        private final int[] beat = {-1, -1};
        private final boolean[] playing = new boolean[2];
        private final boolean[] synced = new boolean[2];
        /**
         * Advanced only in the ring view, half a turn per second.
         */
        private final float[] free = new float[2]; // free-running turn when there is no grid
        /**
         * busyUntil keeps the ring animating after pulse().
         */
        private long busyUntil, lastFrame;
        /**
         * When set() last supplied each deck's phase, the start point for its extrapolation.
         */
        private final long[] stamps = new long[2];
        private int state;

        public SyncRing(Context c, int a, int b) {
            super(c);
            ui = new Ui(c);
            this.a = a;
            this.b = b;
            good = 0xFF2BE38B;
            warn = 0xFFF5B81B;
        }

        private void drawDots(Canvas cv, long now) {
            float w = getWidth(), h = getHeight();
            float edge = ui.px(5), gap = ui.px(6);
            float cy = h / 2f;
            // The width minus the edges and a center gap is split into eight cells, four per deck.
            float cell = (w - 2f * edge - gap) / 8f;
            // Dot radius is 30% of a cell but no more than 20% of the height.
            float dot = Math.min(0.3f * cell, h * 0.2f);
            boolean locked = state == LOCKED;
            p.setStyle(Paint.Style.FILL);
            boolean moving = false;
            for (int d = 0; d < 2; d++) {
                double turn = turn(d, now);
                int on;
                float flash;
                if (turn >= 0) {
                    moving |= playing[d];
                    // The bar position in beats picks the lit dot and the flash: turn 0.55 is 2.2
                    // beats, lighting dot 2 with flash 1 − 0.2 × 3 = 0.4.
                    double beats = turn * 4.0;
                    on = (int) Math.floor(beats) % 4;
                    // The flash fades to 0 over the first third of each beat.
                    flash = (float) Math.max(0.0, 1.0 - (beats - Math.floor(beats)) * 3.0);
                } else {
                    flash = 0;
                    on = -1;
                }
                int c = d == 0 ? a : b;
                for (int i = 0; i < 4; i++) {
                    // deck A counts from the left, deck B from the right
                    float x = d == 0 ? (i + 0.5f) * cell + edge : getWidth() - edge - (i + 0.5f) * cell;
                    // Deck A's dots start from the left edge and deck B's from the right, so the
                    // bar's first beats sit at the two ends.
                    if (i == on) {
                        p.setColor(Ui.alpha(c, 0.35f * flash + 0.25f));
                        cv.drawCircle(x, cy, (0.4f * flash + 1.6f) * dot, p);
                        p.setColor(c);
                        cv.drawCircle(x, cy, (flash * 0.2f + 1.05f) * dot, p);
                        if (locked) {
                            p.setStyle(Paint.Style.STROKE);
                            p.setStrokeWidth(ui.px(1.2f));
                            p.setColor(0xFFFFFFFF);
                            cv.drawCircle(x, cy, 1.5f * dot, p);
                            p.setStyle(Paint.Style.FILL);
                        }
                    } else {
                        // Unlit dots are dim, with the bar's first beat brighter than the other
                        // three.
                        p.setColor(Ui.alpha(c, i == 0 ? 0.5f : 0.25f));
                        cv.drawCircle(x, cy, 0.75f * dot, p);
                    }
                }
            }
            // The dots keep redrawing while a deck plays or before busyUntil passes.
            if (moving || now >= busyUntil == false) postInvalidateOnAnimation();
        }

        /**
         * Position in the bar, 0..1, or -1 when unknown and stopped.
         */
        private double turn(int d, long now) {
            double ph = phase[d];
            // A position needs a phase, a beat and a positive tempo.
            if (ph >= 0 && beat[d] >= 0 && bpm[d] > 0) {
                double beats = beat[d] + ph;
                // While playing, the time since the last set() is converted to beats at bpm / 60
                // per second, then divided by four beats to a bar: beat 1, phase 0.5, 120 bpm and
                // 500 ms later gives 2.5 beats, or 0.625 of the bar.
                double bars = (playing[d] ? beats + (now - stamps[d]) / 1000.0 * bpm[d] / 60.0 : beats) / 4.0;
                return bars - Math.floor(bars);
            }
            // Without a grid a playing deck uses its free-running turn; a stopped deck shows no
            // position.
            return playing[d] ? free[d] : -1.0;
        }

        public void bar(int deck, int beatInBar) {
            // Sets the beat without touching stamps and without a redraw.
            beat[deck] = beatInBar;
        }

        @Override
        public void onDraw(Canvas cv) {
            long now = SystemClock.uptimeMillis();
            if (dots) {
                drawDots(cv, now);
                return;
            }
            // Seconds since the last ring frame; the first frame uses 0.
            float dt = lastFrame == 0 ? 0f : (now - lastFrame) / 1000f;
            lastFrame = now;
            float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f;
            float rad = Math.min(w, h) / 2f - ui.px(1);
            // During a pulse the background circles show brighter.
            boolean busy = now < busyUntil;
            // The hub light shows the sync state: LOCKED, DRIFT or a neutral color.
            int hub = state == LOCKED ? good : state == DRIFT ? warn : 0xFF5A6B82;
            p.setShader(null);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xF009101A);
            cv.drawCircle(cx, cy, rad, p);
            // Deck A draws on the outer circle and deck B 5.5 dp inside it.
            float[] radii = {rad - ui.px(3), rad - ui.px(8.5f)};
            int[] colors = {a, b};
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            boolean moving = false;
            for (int d = 0; d < 2; d++) {
                if (playing[d] && (bpm[d] <= 0 || phase[d] < 0)) {
                    // A playing deck without a grid advances half a turn per second.
                    free[d] = (dt / 2f + free[d]) % 1f; // half a turn per second without a grid
                }
                float rr = radii[d];
                r.set(cx - rr, cy - rr, cx + rr, rr + cy);
                p.setStrokeWidth(ui.px(2));
                p.setColor(Ui.alpha(colors[d], busy ? 0.4f : 0.18f));
                cv.drawOval(r, p);
                double turn = turn(d, now);
                // A deck with no position draws only its faint circle.
                if (!(turn < 0)) {
                    moving |= playing[d];
                    // While locked and either deck is synced, both arcs take the good color.
                    int c = state == LOCKED && (synced[0] || synced[1]) ? good : colors[d];
                    p.setStrokeWidth(ui.px(2.6f));
                    p.setColor(Ui.alpha(c, playing[d] ? 1f : 0.45f));
                    // A 70° arc whose leading edge is the bar position, with 0 at the top: turn
                    // 0.25 ends the arc at 3 o'clock.
                    cv.drawArc(r, (float) (turn * 360.0 - 90.0) - 70f, 70f, false, p);
                }
            }
            p.setStyle(Paint.Style.FILL);
            p.setColor(hub);
            cv.drawCircle(cx, cy, ui.px(2.2f), p);
            // About 30 frames a second while pulsing or while any deck with a position plays.
            if (busy || moving) postInvalidateDelayed(33);
        }

        /**
         * Keeps the ring animated for at least {@code ms} (400 ms minimum).
         */
        public void pulse(long ms) {
            // A pulse lasts at least 400 ms from now.
            busyUntil = Math.max(400L, ms) + SystemClock.uptimeMillis();
            invalidate();
        }

        public void set(int deck, double phase, double bpm, boolean playing, boolean synced) {
            this.phase[deck] = phase;
            this.bpm[deck] = bpm;
            this.playing[deck] = playing;
            this.synced[deck] = synced;
            // Marks when this phase was given, the start point turn() extrapolates from.
            stamps[deck] = SystemClock.uptimeMillis();
            // Only the dot view redraws here; the ring relies on its frame loop, pulse() or
            // status().
            if (dots) invalidate();
        }

        public void status(int state, String text) {
            // Repaints only when the state changes; the text is not drawn.
            if (state != this.state) {
                this.state = state;
                invalidate();
            }
        }
    }

    // ---- XY pad -------------------------------------------------------------------------------
    public static final class XYPad extends android.view.View {
        private final Ui ui;
        int color;
        /**
         * active lights the puck while held; locked keeps it lit after release.
         */
        boolean active, locked; // locked: the puck stays lit after release
        OnXY cb;
        /**
         * The puck's start position, with x from the left and y from the bottom, both 0..1.
         */
        float x = 0.75f, y = 0.6f;
        /**
         * Axis labels drawn beside arrows in the corners.
         */
        String xLabel = "", yLabel = "";
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        public XYPad(Context c, int color) {
            super(c);
            ui = new Ui(c);
            this.color = color;
        }

        @Override
        public void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight(), cr = ui.px(10);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF0A0F16);
            cv.drawRoundRect(0, 0, w, h, cr, cr, p);
            // dot grid
            p.setColor(0x1AFFFFFF);
            float step = ui.px(9);
            // A faint dot grid every 9 dp, stopping 2 px short of the edges.
            for (float gy = step; gy < h - 2; gy += step) {
                for (float gx = step; gx < w - 2; gx += step) {
                    cv.drawCircle(gx, gy, ui.px(0.9f), p);
                }
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1);
            p.setColor(active ? Ui.alpha(color, 0.5f) : 0xFF223042);
            cv.drawRoundRect(0.5f, 0.5f, w - 0.5f, h - 0.5f, cr, cr, p);
            p.setStyle(Paint.Style.FILL);
            p.setTextSize(ui.px(9));
            p.setColor(0x66FFFFFF);
            p.setTextAlign(Paint.Align.RIGHT);
            // The x label goes bottom-right, right-aligned, followed by a right arrow.
            cv.drawText(JsFormat.RowLayoutHelper.concat(new StringBuilder(), xLabel, " \u2192"),
                    w - ui.px(6), h - ui.px(6), p);
            p.setTextAlign(Paint.Align.LEFT);
            cv.drawText("\u2191 " + yLabel, ui.px(6), ui.px(13), p);
            // y is measured from the bottom, so y 1 puts the puck at the top edge.
            float kx = x * w, ky = (1f - y) * h;
            // The puck's radius is 17 dp at most, or 16% of the shorter side on small pads.
            float r = Math.min(ui.px(17), Math.min(w, h) * 0.16f);
            // The puck is dimmed to 45% when not held.
            int ink = active ? color : Ui.alpha(color, 0.45f);
            // While held, a halo and full-width crosshair lines mark the position.
            if (active) { // halo and crosshair while held
                p.setColor(Ui.alpha(color, 0.18f));
                cv.drawCircle(kx, ky, 1.6f * r, p);
                p.setStrokeWidth(1);
                p.setColor(Ui.alpha(color, 0.35f));
                cv.drawLine(kx, 0, kx, h, p);
                cv.drawLine(0, ky, w, ky, p);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(ui.px(2.5f));
            p.setColor(ink);
            cv.drawCircle(kx, ky, r, p);
            p.setStyle(Paint.Style.FILL);
            cv.drawCircle(kx, ky, r * 0.55f, p);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouchEvent(MotionEvent e) {
            // The touch is clamped to the pad, so dragging outside pins the puck to an edge.
            float nx = Math.max(0f, Math.min(1f, e.getX() / getWidth()));
            // Flipped so up is larger.
            float ny = Math.max(0f, Math.min(1f, 1f - e.getY() / getHeight()));
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The down falls through to the move case: it claims the gesture from the
                    // parent and places the puck at once.
                    getParent().requestDisallowInterceptTouchEvent(true);
                case MotionEvent.ACTION_MOVE:
                    x = nx;
                    y = ny;
                    active = true;
                    invalidate();
                    // Each step is reported with down true.
                    if (cb != null) cb.xy(x, y, true);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A locked pad keeps the puck lit and sends no release; otherwise it dims and
                    // reports the final position with down false.
                    if (!locked) {
                        active = false;
                        invalidate();
                        if (cb != null) cb.xy(x, y, false);
                    }
                    return true;
            }
            return false;
        }

        public interface OnXY {
            /**
             * down is true for every step of a touch and false once for the release.
             */
            void xy(float x, float y, boolean down);
        }
    }

    public interface OnValue {
        /**
         * committed is false for each step of a gesture and true once at its end, when the value
         * should be kept.
         */
        void value(double value, boolean committed);
    }
}
