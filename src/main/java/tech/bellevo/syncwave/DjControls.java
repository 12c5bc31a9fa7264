/*
 * Two custom touch views for the DJ screen, each drawn by hand on a Canvas and each handing a
 * double tap to DjViews.doubleTap before any drag handling. HBar maps the finger's x position to a
 * value in [min, max] rounded to hundredths, and reports it through Change with a flag that is
 * false while dragging and true once the gesture ends. TempoBand keeps a displacement "at" in [-1,
 * 1]. While a finger is down it runs a self-posting per-frame tick that reports that displacement
 * and the frame time through Pull. On release or double tap an overshooting animator eases the
 * displacement back to 0.
 */
package tech.bellevo.syncwave;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

/**
 * Custom touch controls for the DJ screen: a horizontal value bar and a tempo fader
 * that springs back to center when released.
 */
final class DjControls {
    /**
     * Private so the class is never instantiated; it only groups the two nested views.
     */
    private DjControls() {
    }

    /**
     * A compact horizontal value bar with a tick at the default value. Drag to set; a
     * double-tap snaps it back to {@code def}.
     */
    public static final class HBar extends View {
        /**
         * Called with settled false for each new value during a drag, and with settled true on
         * release, on cancel and after a double tap.
         */
        public interface Change {
            void changed(double v, boolean settled);
        }

        private final Ui ui;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Change cb;
        final double min;
        final double max;
        /**
         * Not clamped by the constructor or by set, so a value given there can lie outside [min,
         * max].
         */
        double value;
        final double def;

        int tint;

        public HBar(Context c, double min, double max, double value, double def, int tint, Change cb) {
            super(c);
            this.ui = new Ui(c);
            this.min = min;
            this.max = max;
            this.value = value;
            this.def = def;
            this.tint = tint;
            this.cb = cb;
        }

        /**
         * Linear map from value to x, inset by pad at both ends. v = min gives pad, v = max gives
         * width - pad, and the midpoint gives width / 2. max must differ from min, since it is the
         * divisor.
         */
        private float xOf(double v) {
            float pad = ui.px(10);
            return (float) (pad + (v - min) / (max - min) * (getWidth() - 2 * pad));
        }

        @Override
        public void onDraw(Canvas c) {
            float w = getWidth();
            float midY = getHeight() / 2f;
            float pad = ui.px(10);
            float h = ui.px(5);
            // Paint order matters because later shapes cover earlier ones: dark track, tinted fill
            // up to the value, the default tick, then the white knob with a tinted centre.
            p.setColor(0xFF0B1018);
            c.drawRoundRect(pad, midY - h / 2, w - pad, midY + h / 2, h, h, p);
            float vx = xOf(value);
            p.setColor(tint);
            c.drawRoundRect(pad, midY - h / 2, vx, midY + h / 2, h, h, p);
            p.setColor(0x88FFFFFF);
            float tx = xOf(def);
            c.drawRect(tx - ui.px(0.75f), midY - ui.px(7), tx + ui.px(0.75f), midY + ui.px(7), p);
            p.setColor(0xFFE9EBF3);
            c.drawCircle(vx, midY, ui.px(8), p);
            p.setColor(tint);
            c.drawCircle(vx, midY, ui.px(3.5f), p);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // A double tap is consumed here and never reaches the drag switch below.
            if (DjViews.doubleTap(this, e)) {
                // Snap straight to the resting value.
                value = def;
                invalidate();
                cb.changed(def, true);
                return true;
            }
            float pad = ui.px(10);
            // Inverse of xOf; Math.max(1f, ...) keeps the divisor positive on a view narrower than
            // 2 * pad. Example: min 0, max 1, pad 10, width 120: x = 60 gives 0.5, and x = -5
            // gives -0.15, which the next line clamps to 0.
            double v = min + (e.getX() - pad) / Math.max(1f, getWidth() - 2 * pad) * (max - min);
            // Rounds to an absolute 0.01 step before clamping, e.g. 0.4567 becomes 0.46. Movement
            // within one hundredth therefore leaves v equal to value and fires no callback.
            v = Math.max(min, Math.min(max, Math.round(v * 100) / 100.0));
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops a scrolling parent from taking over the drag. There is no break, so
                    // DOWN falls into MOVE and a plain tap jumps the bar to the touch point.
                    getParent().requestDisallowInterceptTouchEvent(true);
                case MotionEvent.ACTION_MOVE:
                    if (v != value) {
                        value = v;
                        invalidate();
                        cb.changed(v, false);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Reports the last applied value as settled, even when nothing changed during
                    // the gesture.
                    cb.changed(value, true);
                    return true;
            }
            return false;
        }

        /**
         * Changes the value from code without calling cb and without clamping.
         */
        public void set(double v) {
            value = v;
            invalidate();
        }
    }

    /** A fader sprung to center: drag it off center to pull, release to spring back. */
    public static final class TempoBand extends View {
        public interface Pull {
            /** Displacement off center in [-1,1] and the seconds since the last frame. */
            void pulled(float at, float dt);
        }

        private final Ui ui;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int color;
        private final boolean vertical;
        private Pull pull;
        private Runnable onStart;
        private Runnable onUndo;
        String hint;
        /**
         * Displacement off centre: positive means above centre when vertical and right of centre
         * when horizontal.
         */
        private float at;
        private boolean held;
        /**
         * True once onStart has run for the current gesture; reset on each ACTION_DOWN.
         */
        private boolean started;
        /**
         * nanoTime of the previous tick, where 0 means no tick yet in this gesture.
         */
        private long lastFrame;
        private ValueAnimator back;

        public TempoBand(Context c, int color, boolean vertical) {
            super(c);
            this.ui = new Ui(c);
            this.color = color;
            this.vertical = vertical;
        }

        /** Ease the knob back to center with a spring, like releasing a real fader. */
        /** One frame of the spring-back animation. */
        static void onTempoAnimation(TempoBand b, ValueAnimator a) {
            // Same work as the listener inside springBack: copies the animator's current value
            // into b.at and redraws.
            b.at = (float) a.getAnimatedValue();
            b.invalidate();
        }

        private void springBack() {
            // Cancels any running spring first so two animators never write at together.
            if (back != null) back.cancel();
            back = ValueAnimator.ofFloat(at, 0f);
            back.setDuration(260);
            // The overshoot carries the knob past centre before it settles, so at briefly takes
            // the opposite sign during the 260 ms run.
            back.setInterpolator(new OvershootInterpolator(2.2f));
            back.addUpdateListener(a -> {
                at = (float) a.getAnimatedValue();
                invalidate();
            });
            back.start();
        }

        @Override
        public void onDraw(Canvas c) {
            float w = getWidth();
            float h = getHeight();
            float len = vertical ? h : w;
            float cross = vertical ? w : h;
            float pad = ui.px(14);
            float mid = len / 2f;
            float off = vertical ? at : -at;
            // Example, vertical, len 200, pad 14: mid is 100 and the reach is 86. at = 1 puts the
            // knob at 14 (top), at = -1 at 186, and at = 0.5 at 57. Horizontal flips the sign
            // through off, so positive at moves right.
            float knob = mid - off * (mid - pad);
            DjSkin skin = DjSkin.cur();
            Bitmap trackBmp = skin.bmp("fader_track");
            Bitmap capBmp = skin.bmp("fader_cap");
            float cc = cross / 2f;
            // Track — a real rail when the skin provides one, otherwise a plain capsule.
            if (trackBmp != null && vertical) {
                float tw = Math.min(w, ui.px(30));
                // Scale factor that fits the bitmap's width to tw, passed on to skin.nine.
                float k = tw / trackBmp.getWidth();
                skin.nine(c, "fader_track", cc - tw / 2f, 0f, cc + tw / 2f, h, k, 0, 255);
            } else {
                p.setColor(0xFF0B1018);
                float tr = ui.px(6);
                if (vertical) c.drawRoundRect(cc - tr / 2, pad / 2, cc + tr / 2, h - pad / 2, tr, tr, p);
                else c.drawRoundRect(pad / 2, cc - tr / 2, w - pad / 2, cc + tr / 2, tr, tr, p);
            }
            // Center notch — the rest position the fader springs back to.
            p.setColor(0xCCFFFFFF);
            // Half-length of the notch: it spans the cross axis except ui.px(4) at each side.
            float tk = cc - ui.px(4);
            if (vertical) c.drawRect(cc - tk, mid - ui.px(1), cc + tk, mid + ui.px(1), p);
            else c.drawRect(mid - ui.px(1), cc - tk, mid + ui.px(1), cc + tk, p);
            // Deck-colored fill from center to the knob.
            if (Math.abs(at) > 0.01f) {
                p.setColor(Ui.alpha(color, 0.85f));
                float fr = ui.px(4);
                // Orders the two ends so the rectangle has positive extent whichever side of
                // centre the knob is on.
                float a = Math.min(mid, knob);
                float b = Math.max(mid, knob);
                if (vertical) c.drawRoundRect(cc - fr / 2, a, cc + fr / 2, b, fr, fr, p);
                else c.drawRoundRect(a, cc - fr / 2, b, cc + fr / 2, fr, fr, p);
            }
            // Cap — the skin's fader cap when provided, else a neutral capsule.
            if (capBmp != null && vertical) {
                float cw = Math.min(w - ui.px(2), ui.px(40));
                float ck = cw / capBmp.getWidth();
                // Cap height follows the bitmap's aspect ratio at width cw, capped at ui.px(18).
                float chh = Math.min(capBmp.getHeight() * ck, ui.px(18));
                skin.fit(c, "fader_cap", cc - cw / 2f, knob - chh / 2f, cc + cw / 2f, knob + chh / 2f);
            } else {
                p.setColor(0xFFE9EBF3);
                float cw = ui.px(12);
                float chh = ui.px(7);
                if (vertical) c.drawRoundRect(cc - cw, knob - chh, cc + cw, knob + chh, ui.px(4), ui.px(4), p);
                else c.drawRoundRect(knob - chh, cc - cw, knob + chh, cc + cw, ui.px(4), ui.px(4), p);
                p.setColor(color);
                if (vertical)
                    c.drawRect(cc - cw + ui.px(3), knob - ui.px(1), cc + cw - ui.px(3), knob + ui.px(1), p);
                else
                    c.drawRect(knob - ui.px(1), cc - cw + ui.px(3), knob + ui.px(1), cc + cw - ui.px(3), p);
            }
            // Readout while held.
            if (held && hint != null) {
                p.setColor(color);
                p.setTextSize(ui.px(10));
                p.setTextAlign(Paint.Align.CENTER);
                p.setFakeBoldText(true);
                p.setShadowLayer(ui.px(3), 0, 0, 0xFF000000);
                // Places the text on the side away from the knob. When vertical and pulled up, it
                // goes near the bottom, otherwise near the top.
                float ty = vertical ? (at > 0 ? h - ui.px(4) : ui.px(12)) : cc - ui.px(10);
                float tx = cc;
                if (!vertical) tx = at > 0 ? ui.px(24) : w - ui.px(24);
                c.drawText(hint, tx, ty, p);
                // p is shared by every shape in onDraw, so shadow and bold are cleared before the
                // next frame's fills.
                p.clearShadowLayer();
                p.setFakeBoldText(false);
            }
        }

        /** Per-frame tick while held — fires {@link #onStart} once the pull leaves center. */
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // Once held is false the tick returns without reposting, which ends the per-frame
                // loop.
                if (!held) return;
                long now = System.nanoTime();
                // The first tick assumes 16 ms. Later gaps are measured and capped at 0.1 s, so a
                // stalled frame yields at most a 0.1 s step; a 33 ms gap gives 0.033.
                float dt = lastFrame == 0 ? 0.016f : Math.min(0.1f, (now - lastFrame) / 1e9f);
                lastFrame = now;
                // Dead zone: pulls within 0.04 of centre neither start the gesture nor report.
                if (Math.abs(at) > 0.04f) {
                    if (!started) {
                        started = true;
                        if (onStart != null) onStart.run();
                    }
                    if (pull != null) pull.pulled(at, dt);
                }
                postOnAnimation(this);
            }
        };

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (DjViews.doubleTap(this, e)) {
                // Clearing held stops the tick before springing back and running onUndo.
                held = false;
                springBack();
                if (onUndo != null) onUndo.run();
                return true;
            }
            float len = vertical ? getHeight() : getWidth();
            float mid = len / 2f;
            float pad = ui.px(14);
            float pos = vertical ? e.getY() : e.getX();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The finger takes over from any spring still running. State is reset for the
                    // new gesture and the tick is started. There is no break, so the touch point
                    // sets at immediately.
                    if (back != null) back.cancel();
                    held = true;
                    started = false;
                    lastFrame = 0;
                    postOnAnimation(tick);
                case MotionEvent.ACTION_MOVE:
                    // Positive is above center for a vertical band and right of it for
                    // a horizontal one — the same way it's drawn.
                    float v = (pos - mid) / Math.max(1f, mid - pad);
                    at = Math.max(-1f, Math.min(1f, vertical ? -v : v));
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Drops held so the next tick stops, then eases at back to 0.
                    held = false;
                    springBack();
                    return true;
            }
            return false;
        }

        /**
         * Null is allowed; the tick checks pull before calling it.
         */
        public void setOnPull(Pull cb) {
            pull = cb;
        }

        public void setOnStart(Runnable cb) {
            onStart = cb;
        }

        public void setOnUndo(Runnable cb) {
            onUndo = cb;
        }
    }

}
