package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/** Waveform with a draggable in/out crop and a scrubber line.
 *  Drag a handle to set crop marks; drag elsewhere to move the head.
 *  A pinch zooms at the pinch and a drag pans once zoomed. With a beat
 *  grid set (setBeats), dragged marks snap to the grid while the snap
 *  switch is on, and bar numbers mark each bar (beat 1) along the top. */
final class SampleEditWave extends View {
   public interface Listener {
      void onCrop(float inF, float outF);
      void onSeek(float f);
   }

   private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final RectF rect = new RectF();
   private final Ui ui;
   private final ScaleGestureDetector pinch;

    private double beatSec;
    private int beatsPerBar;
    private boolean scaling;
    private boolean moved;
    private int drag;
    private int color;
    private float downX;
    private float downViewA;
    private float frac;
    private float inF;
    private float outF;
    private Listener listener;
    private float[] peaks;

    // Zoom window over the normalised track: the fraction range drawn
   // across the full width.
   private float viewA;
    private float viewB;
    private double beatOffset;
    private double durSec;

   public SampleEditWave(Context ctx) {
      super(ctx);
       outF = 1f;
       color = 0xFF16C8FF;
       viewA = 0f;
       viewB = 1f;
       beatsPerBar = 4;
      ui = new Ui(ctx);
      setMinimumHeight(ui.px(120));
      pinch = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
         @Override public boolean onScale(ScaleGestureDetector d) {
            zoomAt(d.getScaleFactor(), d.getFocusX());
            return true;
         }
      });
   }

   public void setPeaks(float[] p) { peaks = p; invalidate(); }
   public void setFrac(float f) {
      if (drag == 1 && moved) return; // don't fight the user mid-drag
     frac = Math.max(0f, Math.min(1f, f));
      // Move the zoom window when the head leaves it.
      if (frac < viewA || frac > viewB) {
         float span = viewB - viewA;
         if (span < 0.999f) {
            viewA = Math.max(0f, Math.min(1f - span, frac - span * 0.10f));
            viewB = viewA + span;
         }
      }
      invalidate();
   }

   /** Set the beat grid the snap and ruler use — bpm, the numerator
    *  of the time signature, and the track length and its first-beat
    *  offset in seconds. */
   public void setBeats(double bpm, int timeSig, double durationSec, double firstBeatSec) {
       beatSec = bpm > 0 ? 60.0 / bpm : 0;
       beatsPerBar = Math.max(1, timeSig);
       durSec = durationSec;
       beatOffset = firstBeatSec;
      invalidate();
   }
   /** Beat length in seconds; 0 when no grid is set. */
   public double beatSeconds() { return beatSec; }
    public int beatsPerBar() { return beatsPerBar; }
    /** Zoom factor: the whole track's length over the visible span. */
   public float zoom() { return 1f / Math.max(0.001f, viewB - viewA); }
    public float inFrac() { return inF; }
    public float outFrac() { return outF; }

   /** Snap switch for handle drags. */
   boolean snap = true;

   /** Set crop marks externally. */
   public void setCrop(float a, float b) {
      inF = Math.max(0f, Math.min(0.999f, a));
      outF = Math.max(inF + 0.001f, Math.min(1f, b));
      invalidate();
   }

   /** Show the whole normalised track. */
   public void zoomFit() {
       viewB = 1f;
       viewA = 0f;
      invalidate();
   }

   /** Zoom by a factor around the view centre. */
   public void setColor(int c) { color = c; invalidate(); }

   public void setListener(Listener l) { listener = l; }

   public void zoomBy(float factor) { zoomAt(factor, getWidth() / 2f); }

   /** Frame the current crop with a little breathing room around it. */
   public void zoomToCrop() {
      float pad = (outF - inF) * 0.08f;
      viewA = Math.max(0f, inF - pad);
      viewB = Math.min(1f, outF + pad);
      invalidate();
   }

   /** Snap a fraction to the nearest beat when the grid and the snap
    *  switch are on. The rounding is relative to the first beat, and
    *  the result is clamped to the track: snap never hands back a mark
    *  past either end. */
   public float snapped(float f) {
      if (!snap || beatSec <= 0 || durSec <= 0) return f;
      double t = f * durSec - beatOffset;
      double snappedT = Math.rint(t / beatSec) * beatSec + beatOffset;
      return (float) Math.max(0, Math.min(1, snappedT / durSec));
   }

   /** Move the dragged crop handle to a (snapped) track fraction. */
   private void applyHandle(float f) {
      f = snapped(f);
      if (drag == 2) inF = Math.max(0f, Math.min(outF - 0.001f, f));
      else if (drag == 3) outF = Math.max(inF + 0.001f, Math.min(1f, f));
      invalidate();
   }

    private float fracOf(float x) {
      return Math.max(0f, Math.min(1f, viewA + x / Math.max(1, getWidth()) * (viewB - viewA)));
   }
    private float xOf(float f) {
      return (f - viewA) / (viewB - viewA) * getWidth();
   }

   @Override public boolean onTouchEvent(MotionEvent e) {
      pinch.onTouchEvent(e);
      if (e.getPointerCount() > 1 || pinch.isInProgress()) {
         scaling = true;
         drag = 0;
         getParent().requestDisallowInterceptTouchEvent(true);
         return true;
      }
      float x = e.getX();
      float touch = ui.px(18);
      switch (e.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            getParent().requestDisallowInterceptTouchEvent(true);
            scaling = false;
            moved = false;
            downX = x;
            downViewA = viewA;
            if (Math.abs(x - xOf(inF)) <= touch) drag = 2;
            else if (Math.abs(x - xOf(outF)) <= touch) drag = 3;
            // Zoomed: empty-area drag pans; otherwise it scrubs the head.
            else drag = 1;
            return true;
         case MotionEvent.ACTION_MOVE:
            if (scaling || drag == 0) return true;
            if (Math.abs(x - downX) > ui.px(6)) moved = true;
            if (drag == 1 && moved) {
               float span = viewB - viewA;
               if (span < 0.999f) {
                  float dA = -(x - downX) / Math.max(1, getWidth()) * span;
                  viewA = Math.max(0f, Math.min(1f - span, downViewA + dA));
                  viewB = viewA + span;
               } else {
                  frac = fracOf(x);
                  if (listener != null) listener.onSeek(frac);
               }
               invalidate();
            } else if (moved) {
               applyHandle(fracOf(x));
            }
            return true;
         case MotionEvent.ACTION_CANCEL:
         case MotionEvent.ACTION_UP:
            if (!scaling) {
               if (drag == 1 && !moved) {
                  frac = fracOf(x);
                  if (listener != null) listener.onSeek(frac);
               } else if ((drag == 2 || drag == 3) && moved) {
                  applyHandle(fracOf(x));
                  if (listener != null) listener.onCrop(inF, outF);
               }
            }
            drag = 0;
            moved = false;
            invalidate();
            return true;
      }
      return false;
   }

   /** Zoom about a pivot (view px); keeps the pivot's data fixed. */
   private void zoomAt(float factor, float pivotX) {
      float span = viewB - viewA;
      float pivotF = viewA + pivotX / Math.max(1, getWidth()) * span;
      float ns = Math.max(0.005f, Math.min(1f, span / factor));
      viewA = Math.max(0f, Math.min(1f - ns, pivotF - ns * (pivotX / Math.max(1, getWidth()))));
      viewB = viewA + ns;
      invalidate();
   }

   // Beat grid lines with bar numbers; plain beats are only drawn
   // when there is room between them.
   private void drawBeats(Canvas c, int w, int h, float row0) {
      if (beatSec <= 0 || durSec <= 0) return;
      double t0 = viewA * durSec, t1 = viewB * durSec;
      long first = (long) Math.ceil((t0 - beatOffset) / beatSec);
      long last = (long) Math.floor((t1 - beatOffset) / beatSec);
      double beatPx = beatSec / Math.max(1e-6, t1 - t0) * w;
      paint.setTextSize(ui.px(10));
      paint.setTextAlign(Paint.Align.LEFT);
      for (long k = first; k <= last; k++) {
         boolean bar = Math.floorMod(k, (long) beatsPerBar) == 0;
         if (!bar && beatPx < ui.px(6)) continue;
         float px = xOf((float) ((k * beatSec + beatOffset) / durSec));
         paint.setColor(bar ? 0xB0FFD54A : 0x66FFFFFF);
         c.drawRect(px - (bar ? ui.px(0.75f) : 0.5f), bar ? 0 : row0,
            px + (bar ? ui.px(0.75f) : 0.5f), h, paint);
         if (bar && beatPx * beatsPerBar >= ui.px(18)) {
            paint.setColor(0xFFFFD54A);
            c.drawText(String.valueOf(Math.floorDiv(k, (long) beatsPerBar) + 1),
               px + ui.px(3), ui.px(11), paint);
         }
      }
   }

   @Override public void onDraw(Canvas c) {
      int w = getWidth(), h = getHeight();
      float row0 = ui.px(16); // bar-number row above the waveform
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xFF0A121C);
      rect.set(0,0,w,h); c.drawRoundRect(rect, ui.px(10), ui.px(10), paint);

      drawBeats(c, w, h, row0);

      float midY = row0 + (h - row0) / 2f, amp = (h - row0) * 0.46f;
      if (peaks == null || peaks.length == 0) {
         // No peaks yet: flat centre line and a note.
         paint.setColor(0x33FFFFFF);
         c.drawRect(0, midY - ui.px(1), w, midY + ui.px(1), paint);
         paint.setTextSize(ui.px(12));
         paint.setColor(0x88FFFFFF);
         paint.setTextAlign(Paint.Align.CENTER);
         c.drawText("Analysing waveform\u2026", w / 2f, midY + ui.px(4), paint);
      } else {
         // One bar per column of the viewed window, showing the loudest
         // peak the column covers.
         int n = Math.max(1, w / Math.max(1, ui.px(2)));
         float bw = w / (float)n;
         float span = viewB - viewA;
         for (int i = 0; i < n; i++) {
            float f0 = viewA + span * i / n, f1 = viewA + span * (i + 1) / n;
            int i0 = (int)(f0 * peaks.length), i1 = Math.max(i0 + 1, (int)(f1 * peaks.length));
            float mx = 0;
            for (int k = i0; k < i1 && k < peaks.length; k++) mx = Math.max(mx, peaks[k]);
            float bh = Math.max(ui.px(1), mx * amp);
            boolean inside = f0 >= inF && f0 <= outF;
            paint.setColor(inside ? (f0 <= frac ? color : Ui.alpha(color, 0.5f)) : 0x22FFFFFF);
            c.drawRect(i*bw, midY - bh, i*bw + bw*0.7f, midY + bh, paint);
         }
      }
      // Out-of-crop shading.
      paint.setColor(0x66000000);
      float inX = xOf(inF), outX = xOf(outF);
      if (inX > 0) c.drawRect(0, 0, Math.min(w, inX), h, paint);
      if (outX < w) c.drawRect(Math.max(0, outX), 0, w, h, paint);
      // Crop handles.
      drawHandle(c, inX); drawHandle(c, outX);
      // Head.
      float fx = xOf(frac);
      paint.setColor(0xFFFFFFFF);
      c.drawRect(fx - ui.px(1), row0, fx + ui.px(1), h, paint);
      // Zoom indicator: where the window sits on the whole track.
      if (viewB - viewA < 0.999f) {
         paint.setColor(0x44FFFFFF);
         c.drawRect(viewA * w, h - ui.px(3), viewB * w, h, paint);
      }
   }

   private void drawHandle(Canvas c, float x) {
      if (x < -ui.px(8) || x > getWidth() + ui.px(8)) return;
      paint.setColor(0xFFFF2EB5);
      float hw = ui.px(1.5f);
      c.drawRect(x - hw, 0, x + hw, getHeight(), paint);
      float r = ui.px(7);
      paint.setColor(0xFFFFFFFF);
      c.drawCircle(x, getHeight()/2f, r, paint);
      paint.setColor(0xFFFF2EB5);
      c.drawCircle(x, getHeight()/2f, ui.px(4), paint);
   }

   @Override
   public void onMeasure(int wSpec, int hSpec) {
      int want = ui.px(140);
      int mode = MeasureSpec.getMode(hSpec);
      int size = MeasureSpec.getSize(hSpec);
      int h = mode == MeasureSpec.EXACTLY ? size
         : (mode == MeasureSpec.AT_MOST ? Math.min(want, Math.max(ui.px(100), size)) : want);
      setMeasuredDimension(MeasureSpec.getSize(wSpec), h);
   }
}
