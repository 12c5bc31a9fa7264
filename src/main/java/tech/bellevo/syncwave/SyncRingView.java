/*
 * Draws a ring indicator: a faint full track plus either a 110-degree accent arc that turns once
 * per 1200 ms or, with spinning off, a full accent ring. An endless ValueAnimator writes sweep and
 * invalidates; attaching restarts it when spinning, and detaching always cancels it.
 */
package tech.bellevo.syncwave;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class SyncRingView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float sweep = 0f;
    private int accent = 0xFF8F7CFF;
    private int mute = 0x668F95B8;
    private boolean spinning = true;
    private ValueAnimator anim;

    public SyncRingView(Context context) {
        this(context, null);
    }

    public SyncRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeCap(Paint.Cap.ROUND);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
        // The default colors reach the paints only through this call, since the field initializers
        // alone leave both paints uncolored.
        setColors(accent, mute);
    }

    public void setColors(int accent, int mute) {
        this.accent = accent;
        this.mute = mute;
        arc.setColor(accent);
        track.setColor(mute);
        invalidate();
    }

    public void setSpinning(boolean spinning) {
        this.spinning = spinning;
        if (spinning) start(); else stop();
        invalidate();
    }

    public void start() {
        // Keeps repeated starts, such as setSpinning(true) followed by onAttachedToWindow, from
        // stacking a second animator.
        if (anim != null && anim.isRunning()) return;
        anim = ValueAnimator.ofFloat(0f, 360f);
        anim.setDuration(1200);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(this::applySweep);
        anim.start();
    }

    public void stop() {
        if (anim != null) { anim.cancel(); anim = null; }
    }

    void applySweep(ValueAnimator animation) { sweep = (float) animation.getAnimatedValue(); invalidate(); }

    @Override public void onAttachedToWindow() { super.onAttachedToWindow(); if (spinning) start(); }
    @Override public void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }

    @Override
    public void onDraw(Canvas canvas) {
        // Stroke is 14% of the width with a 2 px floor: a 100 px wide view gets a 14 px stroke and
        // an oval inset 14 px on each side.
        float stroke = Math.max(2f, getWidth() * 0.14f);
        track.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);
        float pad = stroke;
        oval.set(pad, pad, getWidth() - pad, getHeight() - pad);
        // faint full track
        canvas.drawArc(oval, 0, 360, false, track);
        if (spinning) {
            // Subtracting 90 puts the arc's start at twelve o'clock when sweep is 0, because
            // canvas angle 0 points to three o'clock.
            canvas.drawArc(oval, sweep - 90f, 110f, false, arc);
        } else {
            // full ring when not spinning
            canvas.drawArc(oval, -90f, 360f, false, arc);
        }
    }
}
