package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

// Playback scrubber: amplitude bars you can tap or drag to seek. Without peaks
// it draws a thin track bar with a thumb. Most setters are change-guarded so
// redundant updates don't invalidate.
public final class SeekWaveView extends View {
  public interface Listener {
    // live drag position while the finger is down (0..1)
    void onScrub(float frac);
    // final seek position when the drag lifts
    void onSeek(float frac);
  }

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private float[] peaks;
  private float frac;
  private boolean enabledSeek, dragging;
  private final float dp;
  private int accent, restColor, text;
  private Listener listener;
  // Mix zone on the bar (0..1 each); a negative start hides it.
  private float mixIn = -1f, mixEnd = -1f;

  public SeekWaveView(Context c) {
    super(c);
    // Pixels per dp; every size below is scaled by it.
    dp = c.getResources().getDisplayMetrics().density;
    accent = ContextCompat.getColor(c, R.color.accent);
    restColor = Ui.alpha(ContextCompat.getColor(c, R.color.muted), 0.45f);
    text = ContextCompat.getColor(c, R.color.text);
  }

  public void setListener(Listener l) { listener = l; }
  public void setSeekEnabled(boolean on) { enabledSeek = on; }
  public boolean dragging() { return dragging; }

  public void setOnDark(boolean dark) {
    restColor = dark ? 0x55ffffff : Ui.alpha(ContextCompat.getColor(getContext(), R.color.muted), 0.45f);
    invalidate();
  }

  // Set/clear the mix zone. start<0 hides it; end<0 runs it to the end of the bar.
  public void setMix(float start, float end) {
    // Changes under 1e-3 are ignored. The start state is (-1, -1), so hiding an already hidden
    // zone does nothing.
    if (Math.abs(start - mixIn) < 1e-3f && Math.abs(end - mixEnd) < 1e-3f) return;
    mixIn = start; mixEnd = end;
    invalidate();
  }

  // Audio amplitude peaks (0..1). Null draws the plain track bar.
  public void setPeaks(float[] p) {
    // Compares by reference, so editing the same array in place does not redraw.
    if (peaks == p) return;
    peaks = p;
    invalidate();
  }

  // 0..1 playback fraction. Ignored while the finger is down so updates
  // can't fight the drag, and no-op'd when unchanged.
  public void setFrac(float f) {
    if (dragging) return;
    f = Math.max(0f, Math.min(1f, f));
    // Changes under 0.05% of the length are skipped, to avoid a redraw on every tiny progress
    // tick.
    if (Math.abs(f - frac) < 0.0005f) return;
    frac = f;
    invalidate();
  }

  @Override public void onMeasure(int wSpec, int hSpec) {
    // 46 dp tall with peaks and 30 dp without. The width is whatever the parent offers.
    int h = Math.round((peaks != null ? 46 : 30) * dp);
    setMeasuredDimension(MeasureSpec.getSize(wSpec), h);
  }

  @Override public void onDraw(Canvas canvas) {
    int w = getWidth(), h = getHeight();
    float x = frac * w;
    if (peaks != null) {
      // Centered bars; the accent sweeps across as the playhead passes.
      int bars = peaks.length;
      float bw = w / (float) bars;
      for (int i = 0; i < bars; i++) {
        // At least 2 dp tall, and 6 dp is kept free of the full height.
        float ph = Math.max(2 * dp, peaks[i] * (h - 6 * dp));
        float left = i * bw;
        // A bar turns accent once its center is at or before the playhead. With bw = 5, bar 10
        // turns at x >= 52.5.
        paint.setColor(left + bw / 2f <= x ? accent : restColor);
        // 15% inset on each side leaves a gap between bars.
        canvas.drawRoundRect(left + bw * 0.15f, (h - ph) / 2f,
            left + bw * 0.85f, (h + ph) / 2f, bw, bw, paint);
      }
      drawMix(canvas, w, h);
      // Playhead: a crisp vertical line so aiming is exact.
      paint.setColor(text);
      canvas.drawRect(x - dp, 0, x + dp, h, paint);
      return;
    }
    float midY = h / 2f, barH = 4 * dp;
    paint.setColor(restColor);
    canvas.drawRoundRect(0, midY - barH / 2f, w, midY + barH / 2f, barH, barH, paint);
    paint.setColor(accent);
    canvas.drawRoundRect(0, midY - barH / 2f, x, midY + barH / 2f, barH, barH, paint);
    drawMix(canvas, w, h);
    if (enabledSeek) {
      paint.setColor(text);
      // Clamped so the 7 dp thumb never clips at either edge.
      canvas.drawCircle(Math.max(7 * dp, Math.min(w - 7 * dp, x)), midY, 7 * dp, paint);
    }
  }

  // The mix zone overlay shared by both draw modes: tinted region, a dimmed
  // tail after it, and IN/OUT handle lines. Purely visual.
  private void drawMix(Canvas canvas, int w, int h) {
    if (mixIn < 0f) return;
    // A negative end runs the zone to the right edge.
    float lx = mixIn * w, rx = (mixEnd < 0f ? 1f : mixEnd) * w;
    paint.setColor(0x55b14cff);                  // translucent region
    canvas.drawRect(lx, 0, rx, h, paint);
    if (rx < w) {
      paint.setColor(0x99000000);                // out zone: dim to the end
      canvas.drawRect(rx, 0, w, h, paint);
    }
    paint.setColor(0xffb14cff);                  // IN handle, full height
    canvas.drawRect(lx - dp, 0, lx + dp, h, paint);
    Path tri = new Path();
    tri.moveTo(lx - 5 * dp, 0); tri.lineTo(lx + 5 * dp, 0);
    tri.lineTo(lx, 6 * dp); tri.close();         // flag on top of the IN handle
    canvas.drawPath(tri, paint);
    paint.setColor(0xff2be38b);                  // OUT handle
    canvas.drawRect(rx - dp, 0, rx + dp, h, paint);
  }

  @Override public boolean onTouchEvent(MotionEvent ev) {
    // Returning false lets the parent handle touches when seeking is off.
    if (!enabledSeek) return false;
    // Math.max(1, ...) avoids dividing by zero before layout.
    float f = Math.max(0f, Math.min(1f, ev.getX() / Math.max(1, getWidth())));
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        getParent().requestDisallowInterceptTouchEvent(true);   // keep the parent from intercepting the drag
        dragging = true;
        // Sets frac directly, because setFrac ignores updates while dragging is true.
        frac = f;
        invalidate();
        if (listener != null) listener.onScrub(f);
        return true;
      case MotionEvent.ACTION_MOVE:
        frac = f;
        invalidate();
        if (listener != null) listener.onScrub(f);
        return true;
      case MotionEvent.ACTION_UP:
        frac = f;
        dragging = false;
        if (listener != null) listener.onSeek(f);
        return true;
      // A cancelled drag calls no onSeek. frac stays at the last scrub point until the next
      // setFrac.
      case MotionEvent.ACTION_CANCEL:
        dragging = false;
        return true;
    }
    return false;
  }
}
