/*
 * Custom Android views for editing and showing an equaliser: a vertical fader (VSlider), a live
 * response graph over a spectrum backdrop (Graph), a fixed curve preview (Curve), a rotary knob
 * (Knob) and a row of graphic-EQ faders (Graphic). The fader, knob and graphic views each turn
 * touch position into a value that is rounded to its step and clamped to its range, store it,
 * redraw, and report it to a callback. That callback gets a flag that is false for updates during
 * a drag and true once the gesture ends. Graph keeps redrawing every 60 ms while shown, reading
 * the EQ curve and spectrum levels on each frame. Skin bitmaps come from DjSkin, and double-tap
 * detection and colour mixing come from DjViews.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.Locale;

/** EQ views: the live response graph, a small curve preview, a rotary knob, the
 *  graphic-EQ faders and a vertical slider. */
final class EqViews {

    private EqViews() {}

    /** Vertical fader with optional ticks, centre detent, skin assets and side meters. */
    public static final class VSlider extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Touch values are rounded to a multiple of step and then clamped to min..max.
         */
        final double min, max, step;
        /**
         * Fill colour for the fader; it starts as the Ui accent and a skin colour "faderFill" can
         * override it in the skinned path.
         */
        int tint;
        private final Ui ui;
        /**
         * Current position; writing it directly redraws nothing and notifies no one.
         */
        double value;
        private OnValue cb;

        public VSlider(Context c, double min, double max, double step, double value, OnValue cb) {
            super(c);
            // The starting value becomes the detent: the fill origin when center is set, and the
            // target of the double-tap glide.
            this.def = value;
            ui = new Ui(c);
            this.min = min;
            this.max = max;
            this.step = step;
            this.value = value;
            this.cb = cb;
            this.tint = ui.accent;
        }

        /**
         * Redraw-only update with no callback; the glide calls it on every step.
         */
        private void applyValue(double value) {
            this.value = value;
            invalidate();
        }

        /**
         * Callback-only path, so callers can move the fader and report the change as separate
         * steps.
         */
        private void sendValue(double value, boolean done) {
            cb.value(value, done);
        }

        /**
         * Static hooks let code outside the touch handler fire the callback or move the fader
         * without touching the private methods.
         */
        static void notifyValue(VSlider slider, double value, boolean done) { slider.sendValue(value, done); }

        static void setValue(VSlider slider, double value) { slider.applyValue(value); }

        /**
         * Maps a value to a y position, with a 9-unit inset at each end and higher values higher
         * up. Example with height 200 px and pad 9 px, range -12..12: -12 gives 191, +12 gives 9,
         * and 0 gives 191 - 0.5 × 182 = 100.
         */
        private float yOf(double v) {
            float pad = ui.px(9);
            return (float) ((getHeight() - pad)
                    - (v - min) / (max - min) * (getHeight() - 2 * pad));
        }

        /**
         * ticks draws five guide rows, center fills from def and marks it, dim swaps the flat fill
         * to the muted colour, and plain draws with DjSkin.none() instead of the current skin.
         */
        boolean ticks, center, dim, plain;
        double def;
        /** Side-meter levels, set through {@link #meter(float, float)}. */
        private boolean metered;
        /**
         * Smoothed meter levels in 0..1, shown only once meter() has been called at least once.
         */
        private float meterL, meterR;

        /** Set both channels' meter level, 0..1. A new level rises at once; a lower one
         *  only decays by 0.82 per update. */
        public void meter(float l, float r) {
            metered = true;
            // Peak hold with decay. Example: with meterL at 0.5 and a new l of 0.2, the result is
            // max(0.2, 0.41) = 0.41; an l above 1 is cut to 1.
            float nl = Math.max(Math.min(1, l), meterL * 0.82f);
            float nr = Math.max(Math.min(1, r), meterR * 0.82f);
            // Skips the redraw when neither side moved by 0.004. A decaying level therefore stops
            // redrawing once 0.18 × level drops below that, which is about level 0.022.
            if (Math.abs(nl - meterL) < 0.004f && Math.abs(nr - meterR) < 0.004f) return;
            meterL = nl;
            meterR = nr;
            invalidate();
        }

        @Override public void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, pad = ui.px(4), y = yOf(value);
            float ed = ui.px(9); // end padding of the trough
            // five tick rows, the middle one emphasised
            if (ticks) {
                for (int t = 0; t <= 4; t++) {
                    // The rows sit at min, the quarter points and max; the emphasised middle row
                    // is the midpoint of the range.
                    float ty = yOf(min + (max - min) * t / 4.0);
                    boolean zero = (t == 2);
                    p.setColor(zero ? 0xCCFFFFFF : 0x55FFFFFF);
                    // The middle row spans the full width, while the others are inset by ui.px(6)
                    // on each side.
                    float hw = getWidth() / 2f - (zero ? 0 : ui.px(6));
                    canvas.drawRect(cx - hw, ty - (zero ? ui.px(1) : ui.px(0.5f)),
                                    cx + hw, ty + (zero ? ui.px(1) : ui.px(0.5f)), p);
                }
            }
            // skinned fader: nine-patch track, thin fill line and the cap bitmap
            DjSkin sk = plain ? DjSkin.none() : DjSkin.cur();
            Bitmap track = sk.bmp("fader_track"), cap = sk.bmp("fader_cap");
            // The skinned path needs both bitmaps; if either is missing, drawing falls through to
            // the flat fader below.
            if (track != null && cap != null) {
                // Track width is capped at 34 units. The scale sc comes from the track bitmap, and
                // the cap reuses it so both assets scale alike.
                float tw = Math.min(getWidth(), ui.px(34));
                float sc = tw / track.getWidth();
                // side meters only when the view is wide enough for them
                if (metered && getWidth() >= ui.px(20) + tw) {
                    // Each meter gets half the spare width minus a 1-unit gap, capped at 11 units.
                    float segW = Math.min((getWidth() - tw) / 2f - ui.px(1), ui.px(11));
                    sk.meter(canvas, cx - tw / 2f - segW - ui.px(1), 0,
                        cx - tw / 2f - ui.px(1), getHeight(), meterL);
                    sk.meter(canvas, cx + tw / 2f + ui.px(1), 0,
                        cx + tw / 2f + segW + ui.px(1), getHeight(), meterR);
                }
                sk.nine(canvas, "fader_track", cx - tw / 2f, 0, cx + tw / 2f, getHeight(), sc, 0, 255);
                p.setColor(sk.color("faderFill", tint));
                // The fill runs from def when center is set, or otherwise from 8 units above the
                // bottom; min and max keep the rectangle upright whichever side y is on.
                float from = center ? yOf(def) : getHeight() - ui.px(8);
                canvas.drawRoundRect(cx - ui.px(1.5f), Math.min(y, from),
                    cx + ui.px(1.5f), Math.max(y, from), ui.px(1.5f), ui.px(1.5f), p);
                // The cap height is capped at 16 units after scaling.
                float cw = cap.getWidth() * sc, ch = Math.min(cap.getHeight() * sc, ui.px(16));
                sk.fit(canvas, "fader_cap", cx - cw / 2f, y - ch / 2f, cx + cw / 2f, y + ch / 2f);
                // Returning here keeps the flat trough and cap from drawing over the skin.
                return;
            }
            // flat fallback: rounded trough, fill from the detent (center) or the bottom,
            // and a flat cap; segmented meters sit beside the trough
            float mw = Math.min(ui.px(3), Math.max(ui.px(1.5f), (getWidth() / 2f - ui.px(12)) / 1.6f));
            if (metered && mw >= ui.px(1.5f)) {
                // Sixteen segments share the height left after a 9-unit margin at top and bottom.
                float mtop = ui.px(9), mh = getHeight() - 2 * mtop, segs = 16, sh = mh / segs;
                float[] mx = { cx - ui.px(12) - mw, cx + ui.px(12) },
                        lv = { meterL, meterR };
                for (int c = 0; c < 2; c++) {
                    // A level of 0.5 lights round(8.0) = 8 segments, counted from the bottom.
                    int lit = Math.round(lv[c] * segs);
                    for (int i = 0; i < segs; i++) {
                        float sy = getHeight() - mtop - i * sh;
                        // Lit segments blend from the faded tint toward a second colour by i/16 ×
                        // 0.45, which is 0.42 at the top segment. Segments above 0.8 × 16, that is
                        // 13 to 15, blend toward a different colour.
                        p.setColor(i < lit
                            ? DjViews.mix(Ui.alpha(tint, 0.55f), i > 0.8f * segs ? 0xFFFF4D6A : 0xFFFFFFFF,
                                  i / segs * 0.45f)
                            : 0xFF151A24);
                        // Each segment leaves a 1.2-unit gap at its top edge.
                        canvas.drawRect(mx[c], sy - sh + ui.px(1.2f), mx[c] + mw, sy, p);
                    }
                }
            }
            // Colour -1 is opaque white, drawn here at 14 % alpha for the trough.
            p.setColor(Ui.alpha(-1, 0.14f));
            canvas.drawRoundRect(cx - pad / 2, ed, cx + pad / 2, getHeight() - ed, pad, pad, p);
            p.setColor(dim ? ui.muted : tint);
            if (center) {
                float from = yOf(def);
                canvas.drawRoundRect(cx - pad / 2, Math.min(y, from),
                    cx + pad / 2, Math.max(y, from), pad, pad, p);
                p.setColor(0xCCFFFFFF);
                // A 16-unit-wide line marks the detent at def.
                canvas.drawRect(cx - ui.px(8), from - ui.px(1), cx + ui.px(8), from + ui.px(1), p);
            } else {
                canvas.drawRoundRect(cx - pad / 2, y, cx + pad / 2, getHeight() - ed, pad, pad, p);
            }
            p.setColor(0xFFE9EBF3);
            // The flat cap is 22 × 14 units, centred on the current value's y.
            canvas.drawRoundRect(cx - ui.px(11), y - ui.px(7), cx + ui.px(11), y + ui.px(7),
                ui.px(4), ui.px(4), p);
        }

        @Override public void onMeasure(int ws, int hs) {
            // Width follows an EXACTLY spec and otherwise defaults to 26 units. Height needs an
            // EXACTLY spec with a positive size and otherwise defaults to 170 units.
            setMeasuredDimension(View.MeasureSpec.getMode(ws) == View.MeasureSpec.EXACTLY
                ? View.MeasureSpec.getSize(ws) : ui.px(26),
                (View.MeasureSpec.getSize(hs) > 0
                 && View.MeasureSpec.getMode(hs) == View.MeasureSpec.EXACTLY)
                ? View.MeasureSpec.getSize(hs) : ui.px(170));
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // A double-tap hands DjViews.glide the current value, def, the redraw-only setter and
            // the callback, so the fader is carried back to its detent.
            if (DjViews.doubleTap(this, e)) {
                getParent().requestDisallowInterceptTouchEvent(true);
                DjViews.glide(this, value, def,
                    v -> applyValue(v),
                    (v, done) -> sendValue(v, done));
                return true;
            }
            // A new press stops any running glide, so the finger takes over at once.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) DjViews.stopGlide(this);
            float pad = ui.px(9);
            // This inverts yOf. Example with height 200, pad 9 and range -12..12, a touch at y =
            // 50 gives -12 + 141/182 × 24 ≈ 6.59, which a step of 0.5 rounds to 6.5.
            double v = min + (getHeight() - pad - e.getY()) / (getHeight() - 2 * pad) * (max - min);
            // Rounding comes before the clamp, so touches past either end of the trough pin the
            // value at min or max.
            v = Math.max(min, Math.min(max, Math.round(v / step) * step));
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // fall through: a press also moves the fader
                case MotionEvent.ACTION_MOVE:
                    // The callback fires only when the rounded value changes, and with done false.
                    if (v != value) { value = v; invalidate(); sendValue(v, false); }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release and cancel always report the final value with done true, even when
                    // it never moved.
                    sendValue(value, true); return true;
            }
            return false;
        }

        /**
         * Programmatic update; it redraws but does not call the callback.
         */
        public void set(double v) { value = v; invalidate(); }
    }

    /** Live EQ response curve over a spectrum backdrop, redrawn while shown. */
    public static final class Graph extends View {
        /**
         * Sample frequencies FREQS[i] = 20 × 1000^(i/120): i = 0 gives 20 Hz, i = 60 gives about
         * 632 Hz and i = 120 gives 20 kHz.
         */
        private static final double[] FREQS = new double[121];
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final Spectrum spectrum = new Spectrum();
        /**
         * bands holds the 48 bar heights and wave a 256-sample buffer; Spectrum.fill writes both
         * on each frame.
         */
        private final float[] bands = new float[48];
        private final float[] wave = new float[256];
        private final Ui ui;
        EqSettings eq;
        private final ChannelRouter router;

        static {
            // 20 Hz .. 20 kHz, log-spaced
            for (int i = 0; i <= 120; i++)
                FREQS[i] = Math.pow(1000, i / 120.0) * 20;
        }

        public Graph(Context c, EqSettings eq) {
            super(c);
            ui = new Ui(c);
            this.eq = eq;
            router = PlayerHolder.get(c).router;
        }

        @Override public void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            p.setStyle(Paint.Style.FILL);
            p.setColor(Ui.alpha(-1, 0.03f));
            canvas.drawRoundRect(0, 0, w, h, ui.px(12), ui.px(12), p);
            // spectrum bars behind the curve
            if (spectrum.fill(router, bands, wave)) {
                p.setColor(Ui.alpha(-1, 0.12f));
                float bw = (float) w / bands.length;
                for (int i = 0; i < bands.length; i++) {
                    float bh = bands[i] * h * 0.9f;
                    canvas.drawRect(i * bw + 1, h - bh, (i + 1) * bw - 1, h, p);
                }
            }
            // 0 dB axis
            float mid = h / 2f;
            p.setColor(Ui.alpha(-1, 0.25f));
            canvas.drawRect(0, mid - 0.5f, w, mid + 0.5f, p);
            // response curve, ±15 dB field
            path.reset();
            // curve returns one dB value per entry of FREQS. Each is clamped to ±15 and mapped so
            // that ±15 dB lands 10 % inside each edge: with h = 96, +15 gives y 4.8, -15 gives
            // 91.2 and +5 gives 33.6.
            double[] db = eq.curve(FREQS);
            for (int i = 0; i <= 120; i++) {
                double v = Math.max(-15, Math.min(15, db[i]));
                float x = w * i / 120f;
                float y = (float) (mid - v / 15 * mid * 0.9);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(ui.px(2.5f));
            p.setColor(ui.accent);
            canvas.drawPath(path, p);
            // Self-scheduling redraw about every 60 ms. It stops while the view is hidden and
            // restarts with the next draw.
            if (isShown()) postInvalidateDelayed(60);
        }

        @Override public void onMeasure(int ws, int hs) {
            // Takes the offered width, with a fixed height of 96 units.
            setMeasuredDimension(View.MeasureSpec.getSize(ws), ui.px(96));
        }
    }

    /** Small read-only response curve for a set of band gains, 20 Hz to 20 kHz. */
    public static final class Curve extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final double[] db = new double[41];   // precomputed magnitude, left→right
        private final int accent;

        /**
         * Builds a temporary EqSettings that is switched on with a copy of the gains and the
         * preamp, then samples its curve once at 41 log-spaced points. Redraws reuse db and never
         * recompute it.
         */
        public Curve(Context c, double[] gains, double preamp) {
            super(c);
            accent = new Ui(c).accent;
            EqSettings m = new EqSettings();
            m.on = true;
            m.gains = gains.clone();
            m.preamp = preamp;
            double[] fs = new double[41];
            for (int i = 0; i <= 40; i++)
                fs[i] = Math.pow(1000, i / 40.0) * 20; // log-spaced
            System.arraycopy(m.curve(fs), 0, db, 0, 41);
        }

        @Override public void onDraw(Canvas canvas) {
            int w = getWidth();
            float mid = getHeight() / 2f; // ±15 dB field
            // 0 dB axis
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1);
            p.setColor(0x2EFFFFFF);
            canvas.drawLine(0, mid, w, mid, p);
            // curve
            path.reset();
            for (int i = 0; i <= 40; i++) {
                float x = w * i / 40f;
                double v = Math.max(-15, Math.min(15, db[i]));
                // Same ±15 dB mapping as Graph: the curve is clamped and kept 10 % inside the top
                // and bottom.
                float y = (float) (mid - v / 15 * mid * 0.9);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            // Stroke width is 2 × display density, so the line has a fixed physical thickness.
            p.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            p.setColor(accent);
            canvas.drawPath(path, p);
        }
    }

    /** Rotary knob: drag up or right to turn, double-tap to reset to the initial value. */
    public static final class Knob extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final double min, max, step;
        /**
         * The starting value, restored by a double-tap.
         */
        double def;
        /**
         * Drag anchor: the touch point and value at the press, which every move is measured from.
         */
        private float sx, sy;
        private double sv;
        double value;
        private final OnValue cb;
        private final Ui ui;
        private final float sizeDp;

        public Knob(Context c, double min, double max, double step, double value,
             float sizeDp, OnValue cb) {
            super(c);
            ui = new Ui(c);
            this.min = min;
            this.max = max;
            this.step = step;
            this.value = value;
            this.cb = cb;
            this.sizeDp = sizeDp;
            def = value;
        }

        @Override public void onDraw(Canvas canvas) {
            float s = getWidth(), pad = ui.px(4), cx = s / 2, cy = s / 2,
                  r = cx - pad;
            // frac maps the value to 0..1 along a 270° arc starting at 135°, measured clockwise
            // from the right-hand side. It runs from lower left over the top to lower right, and
            // frac 0.5 points straight up at 270°.
            float frac = (float) ((value - min) / (max - min));
            RectF arc = new RectF(pad, pad, s - pad, s - pad);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(pad);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setColor(Ui.alpha(-1, 0.10f));
            canvas.drawArc(arc, 135, 270, false, p);
            p.setColor(ui.accent);
            canvas.drawArc(arc, 135, 270 * frac, false, p);
            // knob body + pointer
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF1C2030);
            canvas.drawCircle(cx, cy, r - ui.px(3), p);
            double ang = Math.toRadians(135 + 270 * frac);
            // The pointer line runs from r - 21 to r - 9 units out from the centre, along the same
            // angle as the end of the value arc.
            float tipX = (float) (cx + Math.cos(ang) * (r - ui.px(9))),
                  tipY = (float) (cy + Math.sin(ang) * (r - ui.px(9)));
            float tailX = (float) (cx + Math.cos(ang) * (r - ui.px(21))),
                  tailY = (float) (cy + Math.sin(ang) * (r - ui.px(21)));
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(ui.px(3));
            p.setColor(0xFFFFFFFF);
            canvas.drawLine(tailX, tailY, tipX, tipY, p);
        }

        @Override public void onMeasure(int ws, int hs) {
            // Square view whose side is the given size passed through ui.px.
            int n = ui.px(sizeDp);
            setMeasuredDimension(n, n);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (DjViews.doubleTap(this, e)) {
                // Resetting the anchor to def makes a drag that continues after the double-tap
                // start from the restored value.
                value = def; invalidate();
                sx = e.getX(); sy = e.getY(); sv = def;
                cb.value(def, true);
                return true;
            }
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    sx = e.getX(); sy = e.getY(); sv = value;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    // Rightward and upward motion both add, and 160 units of combined travel cover
                    // the whole range. Example: range 0..10, 40 units right and 40 up give dist
                    // 0.5, so +5.
                    double dist = (e.getX() - sx + (sy - e.getY())) / ui.px(160);
                    double v = sv + (max - min) * dist;
                    v = Math.max(min, Math.min(max, Math.round(v / step) * step));
                    if (v != value) { value = v; invalidate(); cb.value(v, false); }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release and cancel send the value with done true whether or not it changed.
                    cb.value(value, true); return true;
            }
            return false;
        }

        public void set(double v) { value = v; invalidate(); }
    }

    /** Graphic-EQ faders: LED-style columns with the gain filled from the 0 dB line, a
     *  per-band readout, a curve through the caps, multi-touch drag, double-tap reset,
     *  and optional band levels behind each column. */
    public static final class Graphic extends View {
        /**
         * Gains run from -12 to +12 dB, which is also the dB span of the track height.
         */
        private static final double RANGE = 12;
        private static final int ROWS = 24; // LED rows per column
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path line = new Path();
        /**
         * Frequency labels, one per band; levels and lastTap are sized from their length.
         */
        private final int[] freqs;
        final double[] gains;
        private final Change cb;
        private final Ui ui;
        /**
         * The two end colours; band colours are blended between them from the first band to the
         * last.
         */
        private final int lo, hi;
        private final float[] levels; // band levels 0..1
        boolean plain; // draw without skin assets
        /**
         * Event time of the last tap-only release on each band, used to detect a double-tap.
         */
        private final long[] lastTap;
        /** Per-pointer capture: the band each finger went down on, its start y and gain,
         *  and whether it has moved past the tap threshold. */
        private final int[] fBand = new int[10];
        private final float[] fY = new float[10];
        private final double[] fFrom = new double[10];
        private final boolean[] fMoved = new boolean[10];

        /**
         * The flag is false for updates during a drag and true for the final value or a reset.
         */
        public interface Change { void band(int band, double db, boolean vary); }

        public Graphic(Context c, int[] freqs, double[] gains, int lo, int hi, Change cb) {
            super(c);
            ui = new Ui(c);
            this.freqs = freqs;
            // The gains are cloned, so dragging never writes into the caller's array.
            this.gains = gains.clone();
            this.lo = lo;
            this.hi = hi;
            this.cb = cb;
            levels = new float[freqs.length];
            lastTap = new long[freqs.length];
            Arrays.fill(fBand, -1);
        }

        /** Layout shared by drawing and hit-testing. */
        private float left() { return ui.px(30); }
        private float top() { return ui.px(22); }
        private float bottom() { return getHeight() - ui.px(20); }
        /**
         * Each column gets an equal share of the width left after the 30-unit label gutter on the
         * left and 4 units on the right.
         */
        private float colW() {
            return (getWidth() - left() - ui.px(4)) / gains.length;
        }
        private float yOf(double db) {
            // -12 dB maps to bottom(), +12 dB to top() and 0 dB to the midpoint between them.
            return (float) (bottom() - (db + RANGE) / (2 * RANGE) * (bottom() - top()));
        }
        /** Band levels (0..1); a new level rises at once, a lower one decays by 0.86 per update. */
        public void levels(float[] raw) {
            for (int i = 0; i < levels.length; i++)
                levels[i] = Math.max(Math.min(1, raw[i]), levels[i] * 0.86f);
            invalidate();
        }

        @Override public void onDraw(Canvas canvas) {
            float w = getWidth(), left = left(), top = top(), bottom = bottom();
            float col = colW(), mid = yOf(0);
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF0B0F16);
            canvas.drawRoundRect(0, 0, w, getHeight(), ui.px(10), ui.px(10), p);
            // dB scale lines (+12 … 0 … -12)
            p.setTextSize(ui.px(9));
            p.setTextAlign(Paint.Align.RIGHT);
            // Five scale lines at -12, -6, 0, +6 and +12 dB, with the 0 dB line drawn brighter.
            for (int db = -12; db <= 12; db += 6) {
                float y = yOf(db);
                p.setColor(db == 0 ? 0x38FFFFFF : 0x14FFFFFF);
                canvas.drawRect(left, y - 0.5f, w - ui.px(4), y + 0.5f, p);
                p.setColor(db == 0 ? 0xFFB8C3D3 : 0xFF6C7A8E);
                canvas.drawText(db > 0 ? "+" + db : String.valueOf(db),
                    left - ui.px(4), y + ui.px(3), p);
            }
            // one vertical track per band + the fader riding it
            float trackW = Math.min(col * 0.56f, ui.px(30));
            float rowH = (bottom - top) / ROWS;
            for (int i = 0; i < gains.length; i++) {
                float cx = left + (i + 0.5f) * col;
                float tl = cx - trackW / 2, tr = cx + trackW / 2;
                // Band 0 takes the lo colour and the last band the hi colour, with the ones
                // between blended by position.
                int accent = DjViews.mix(lo, hi, i / (float) (gains.length - 1));
                float y = yOf(gains[i]);
                // With 24 rows, a level of 0.25 lights 6 rows in the dim colour.
                int lit = Math.round(levels[i] * ROWS);
                // LED column: rows between 0 dB and the cap in full colour, rows under
                // the band level dimmed, the rest dark
                for (int r = 0; r < ROWS; r++) {
                    float rb = bottom - r * rowH, rt = rb - rowH + ui.px(1.5f);
                    float rm = (rt + rb) / 2;
                    // A row is lit in full colour when its middle lies between the 0 dB line and
                    // the cap, on whichever side the gain is. Each row covers 1 dB, so +6 dB
                    // lights about six rows above the centre line.
                    boolean onGain = gains[i] >= 0
                        ? (rm <= mid && rm >= y) : (rm >= mid && rm <= y);
                    p.setColor(onGain ? accent
                        : (r < lit ? Ui.alpha(accent, 0.22f) : 0xFF141A24));
                    canvas.drawRect(tl, rt, tr, rb, p);
                }
                // the cap: skin asset or the flat fallback
                float capH = ui.px(4);
                DjSkin sk = plain ? DjSkin.none() : DjSkin.cur();
                // The cap uses the skin asset when the skin has one, and otherwise a flat
                // three-layer cap.
                if (sk.has("fader_cap"))
                    sk.fit(canvas, "fader_cap", tl - ui.px(2), y - capH * 1.7f,
                        tr + ui.px(2), y + capH * 1.7f);
                else {
                    p.setColor(Ui.alpha(accent, 0.35f));
                    canvas.drawRoundRect(tl - ui.px(3), y - capH - ui.px(2), tr + ui.px(3),
                        y + capH + ui.px(2), ui.px(4), ui.px(4), p);
                    p.setColor(0xFFE9EDF5);
                    canvas.drawRoundRect(tl - ui.px(1), y - capH, tr + ui.px(1), y + capH,
                        ui.px(3), ui.px(3), p);
                    p.setColor(accent);
                    canvas.drawRect(tl + ui.px(2), y - ui.px(1), tr - ui.px(2), y + ui.px(1), p);
                }
                // readout on top, frequency below
                p.setTextAlign(Paint.Align.CENTER);
                p.setFakeBoldText(true);
                p.setTextSize(ui.px(10));
                p.setColor(gains[i] == 0 ? 0xFF6C7A8E : accent);
                // Whole numbers lose their ".0", so +6.0 reads "+6" while +1.5 stays "+1.5"; 0 is
                // drawn as a plain "0" in the muted colour.
                canvas.drawText(gains[i] == 0 ? "0"
                    : String.format(Locale.US, "%+.1f", gains[i]).replace(".0", ""),
                    cx, top - ui.px(8), p);
                p.setFakeBoldText(false);
                p.setColor(0xFF8C9BB0);
                int f = freqs[i];
                // Frequencies of 1000 and above are shown as whole thousands by integer division
                // with a "k" suffix.
                canvas.drawText(f >= 1000 ? f / 1000 + "k" : String.valueOf(f),
                    cx, getHeight() - ui.px(6), p);
            }
            // curve through the fader tips
            line.reset();
            float px = 0, py = 0;
            for (int i = 0; i < gains.length; i++) {
                float cx = left + (i + 0.5f) * col, y = yOf(gains[i]);
                if (i == 0) line.moveTo(cx, y);
                else { float cxp = (px + cx) / 2f;
                    line.cubicTo(cxp, py, cxp, y, cx, y); }
                px = cx; py = y;
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(ui.px(1.5f));
            p.setColor(0x99FFFFFF);
            canvas.drawPath(line, p);
            p.setStyle(Paint.Style.FILL);
            // Fill style and left alignment are restored for the next frame's background and
            // labels.
            p.setTextAlign(Paint.Align.LEFT);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // each pointer drags only the band it went down on, so several fingers can
            // move different faders at once
            int idx = e.getActionIndex(), id = e.getPointerId(idx);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // A pointer whose id is past the slot array gets no slot, yet the event is
                    // still consumed.
                    if (id < fBand.length) {
                        // The band comes from the x position in column units and is clamped so
                        // touches in the gutters pick the first or last band.
                        int i = Math.max(0, Math.min(gains.length - 1,
                            (int) ((e.getX(idx) - left()) / colW())));
                        fBand[id] = i;
                        fY[id] = e.getY(idx);
                        fFrom[id] = gains[i];
                        fMoved[id] = false;
                    }
                    return true;
                }
                case MotionEvent.ACTION_MOVE:
                    for (int k = 0; k < e.getPointerCount(); k++) {
                        int pid = e.getPointerId(k);
                        if (pid >= fBand.length || fBand[pid] < 0) continue;
                        float dy = fY[pid] - e.getY(k);
                        // A 3-unit dead zone keeps a pointer in the tap state, so small jitter
                        // does not turn a tap into a drag.
                        if (!fMoved[pid] && Math.abs(dy) < ui.px(3)) continue; // tap-pending
                        fMoved[pid] = true;
                        // Example: with a 240 px track, moving 20 px up adds 20/240 × 24 = 2 dB to
                        // the gain held at the press.
                        double g = fFrom[pid] + dy / (bottom() - top()) * 2 * RANGE;
                        // Gains are rounded to 0.5 dB and then clamped to ±12.
                        g = Math.max(-RANGE, Math.min(RANGE, Math.round(g * 2d) / 2d)); // .5 steps
                        int band = fBand[pid];
                        // The callback fires only when the rounded gain actually changes.
                        if (g != gains[band]) {
                            gains[band] = g;
                            invalidate();
                            cb.band(band, g, false);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (id >= fBand.length) return true;
                    int band = fBand[id];
                    if (band < 0) return true;
                    fBand[id] = -1;
                    // Once a pointer has dragged, its release only commits the final gain and
                    // takes no part in tap detection.
                    if (fMoved[id]) { cb.band(band, gains[band], true); return true; }
                    // A cancelled tap does not count toward a double-tap.
                    if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) return true;
                    long t = e.getEventTime(); // double-tap on a fader resets it to 0 dB
                    // A second tap on the same band within 320 ms resets it to 0 dB. The time is
                    // recorded afterwards either way, so the next tap is measured from this one.
                    if (t - lastTap[band] < 320) {
                        gains[band] = 0;
                        invalidate();
                        cb.band(band, 0, true);
                    }
                    lastTap[band] = t;
                    return true;
                }
            }
            return false;
        }

        public void set(double[] g) {
            // Copies gains.length entries from g and redraws without calling the callback.
            System.arraycopy(g, 0, gains, 0, gains.length);
            invalidate();
        }
    }

    /**
     * Receives the value with done false while it is still changing and true when the gesture or
     * reset ends.
     */
    public interface OnValue { void value(double value, boolean done); }

}
