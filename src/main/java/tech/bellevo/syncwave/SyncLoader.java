package tech.bellevo.syncwave;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The brand loader, drawn in code. Style 0 is the big logo loader of the splash and the TV loading
 * screen: two rings turning in opposite directions around a row of wave bars that rise and fall in
 * turn. Style 1 is the small spinner shown over a channel tile: one turning arc on a faint track.
 * It animates only while attached to a window and visible.
 */
public final class SyncLoader extends View {
    private static final int ACCENT = 0xFF8F7CFF;
    private static final int ACCENT2 = 0xFF4FD1FF;
    private static final int TRACK = 0x338F95B8;

    private final int style;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /** Animation phase, 0..1 over one turn. */
    private float phase;
    private ValueAnimator anim;

    public SyncLoader(Context context, int style) {
        super(context);
        this.style = style;
        paint.setStrokeCap(Paint.Cap.ROUND);
        setContentDescription("Loading");
    }

    private void start() {
        if (anim != null) return;
        anim = ValueAnimator.ofFloat(0f, 1f);
        // The big loader turns slower than the tile spinner.
        anim.setDuration(style == 0 ? 1800 : 1000);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> { phase = (float) a.getAnimatedValue(); invalidate(); });
        anim.start();
    }

    private void stop() {
        if (anim != null) { anim.cancel(); anim = null; }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE) start();
    }

    @Override protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (visibility == VISIBLE && isAttachedToWindow() && getVisibility() == VISIBLE) start();
        else stop();
    }

    @Override protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        float size = Math.min(w, h);
        if (size <= 0) return;
        float cx = w / 2f, cy = h / 2f;
        paint.setStyle(Paint.Style.STROKE);
        if (style != 0) {
            // Tile spinner: a faint full track and a quarter arc going round.
            float stroke = Math.max(2f, size * 0.1f);
            float r = size / 2f - stroke;
            paint.setStrokeWidth(stroke);
            oval.set(cx - r, cy - r, cx + r, cy + r);
            paint.setColor(TRACK);
            c.drawOval(oval, paint);
            paint.setColor(ACCENT);
            c.drawArc(oval, phase * 360f - 90f, 100f, false, paint);
            return;
        }
        // Outer ring turns clockwise, inner ring the other way.
        float stroke = Math.max(2f, size * 0.035f);
        paint.setStrokeWidth(stroke);
        float r1 = size / 2f - stroke;
        oval.set(cx - r1, cy - r1, cx + r1, cy + r1);
        paint.setColor(TRACK);
        c.drawOval(oval, paint);
        paint.setColor(ACCENT);
        c.drawArc(oval, phase * 360f - 90f, 120f, false, paint);
        float r2 = r1 * 0.78f;
        oval.set(cx - r2, cy - r2, cx + r2, cy + r2);
        paint.setColor(ACCENT2);
        c.drawArc(oval, -phase * 360f + 90f, 80f, false, paint);
        // Five wave bars in the middle; each peaks in turn.
        paint.setStyle(Paint.Style.FILL);
        int bars = 5;
        float barW = size * 0.06f, gap = size * 0.045f;
        float total = bars * barW + (bars - 1) * gap;
        float maxH = size * 0.34f, minH = size * 0.08f;
        for (int i = 0; i < bars; i++) {
            double t = 2 * Math.PI * (phase * 2 - i / (double) bars);
            float bh = minH + (maxH - minH) * (float) (0.5 + 0.5 * Math.sin(t));
            float x = cx - total / 2f + i * (barW + gap);
            paint.setColor(i % 2 == 0 ? ACCENT : ACCENT2);
            oval.set(x, cy - bh / 2f, x + barW, cy + bh / 2f);
            c.drawRoundRect(oval, barW / 2f, barW / 2f, paint);
        }
    }
}
