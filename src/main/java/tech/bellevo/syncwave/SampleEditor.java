/*
 * Lets the user trim and fade a mono 16-bit sample and hear the result. An Edit holds the source
 * PCM plus start, end and fade lengths, all counted in samples. WaveTrim draws that Edit and
 * writes its fields directly as handles are dragged, then runs the changed callback. render() cuts
 * and fades the kept range into a new array, which Preview.play can take. Preview holds at most
 * one AudioTrack and releases it before starting another.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.View;

// ==============================================================
//  Sample editing: a one-at-a-time audio preview, a draggable
//  PCM trim view, and the rendered (trimmed + faded) Edit.
// ==============================================================

final class SampleEditor {
  private SampleEditor() {}

  /**
   * Sample rate shared by playback, the minimum trim span (SR / 50 = 882 samples, 20 ms) and
   * seconds().
   */
  static final int SR = 44100;

  // Plays one edited sample at a time through a static AudioTrack.
  public static final class Preview {
    private AudioTrack track;

    public void play(short[] pcm) {
      // Releasing the previous track first keeps only one preview sounding.
      stop();
      if (pcm == null || pcm.length == 0) return;
      AudioTrack t = new AudioTrack.Builder()
        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(SR).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setBufferSizeInBytes(pcm.length * 2).build();
      // A static track must be written before play() can start it.
      t.write(pcm, 0, pcm.length);
      t.play();
      track = t;
    }

    public boolean playing() { return track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING; }

    public void stop() {
      if (track == null) return;
      // Any exception from stop() is swallowed so that release() and the reset to null still run.
      try { track.stop(); } catch (Throwable ignored) {}
      track.release();
      track = null;
    }
  }

  // Draggable trim view over a fixed source sample.
  public static final class WaveTrim extends View {
    private final Ui ui;
    private final Edit edit;
    private final int color;
    private final Runnable changed;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] peaks;
    /**
     * Dragged handle: -1 none, 0 start, 1 end, 2 fade-in end, 3 fade-out start.
     */
    private int grab = -1;

    public WaveTrim(Context c, Edit edit, int color, Runnable changed) {
      super(c); ui = new Ui(c); this.edit = edit; this.color = color; this.changed = changed;
    }

    private int sample(float x) {
      float inset = ui.px(14f);
      // Maps x across the inset width to a sample index clamped to [0, length]. Example: width
      // 1000, inset 14, x 507 gives 493 / 972, about half the length. Math.max(1f, ...) avoids
      // dividing by zero on a very narrow view.
      return Math.max(0, Math.min(edit.pcm.length, Math.round((x - inset) / Math.max(1f, getWidth() - inset * 2f) * edit.pcm.length)));
    }
    private float indexToX(int i) {
      float inset = ui.px(14f);
      return inset + (getWidth() - inset * 2f) * i / Math.max(1, edit.pcm.length);
    }

    @Override public void onDraw(Canvas canvas) {
      if (peaks == null) return;
      int w = getWidth(), h = getHeight();
      float mid = h / 2f;
      float amp = h * 0.42f, inset = ui.px(14f);
      float inX = indexToX(edit.start), outX = indexToX(edit.end);
      for (int i = 0; i < peaks.length; i++) {
        float x = inset + (w - inset * 2f) * i / peaks.length;
        // Bars inside the trim range use the colour and the rest a faint white.
        boolean keep = x >= inX && x <= outX;
        paint.setColor(keep ? color : 0x33ffffff);
        float bar = Math.max(ui.px(1f), peaks[i] * amp);
        canvas.drawRect(x, mid - bar, x + ui.px(2f), mid + bar, paint);
      }
      paint.setColor(0x99000000);
      canvas.drawRect(0, 0, inX, h, paint);
      canvas.drawRect(outX, 0, w, h, paint);
      // The fade lines slope from the bottom at each trim point up to where the fade ends.
      float fadeInX = indexToX(edit.start + edit.fadeIn), fadeOutX = indexToX(edit.end - edit.fadeOut);
      paint.setColor(0xffffffff);
      paint.setStrokeWidth(ui.px(2f));
      canvas.drawLine(inX, h - ui.px(4f), fadeInX, ui.px(10f), paint);
      canvas.drawLine(fadeOutX, ui.px(10f), outX, h - ui.px(4f), paint);
      for (float x : new float[] { inX, outX }) {
        paint.setColor(0xffffffff);
        canvas.drawRect(x - ui.px(1.5f), 0, x + ui.px(1.5f), h, paint);
        canvas.drawRoundRect(x - ui.px(7f), mid - ui.px(18f), x + ui.px(7f), mid + ui.px(18f), ui.px(5f), ui.px(5f), paint);
      }
      paint.setColor(0xfff5b81b);
      canvas.drawCircle(fadeInX, ui.px(10f), ui.px(7f), paint);
      canvas.drawCircle(fadeOutX, ui.px(10f), ui.px(7f), paint);
    }

    @Override public void onSizeChanged(int w, int h, int om, int oh) {
      // One bucket per 3 px. step is floor(length / buckets), so samples past buckets * step are
      // not read. Example: 44100 samples at width 300 gives 100 buckets of 441.
      int buckets = Math.max(1, w / 3);
      peaks = new float[buckets];
      float max = 0; int step = Math.max(1, edit.pcm.length / buckets);
      for (int b = 0; b < buckets; b++) {
        int seg = 0;
        for (int i = b * step; i < Math.min(edit.pcm.length, (b + 1) * step); i++) seg = Math.max(seg, Math.abs(edit.pcm[i]));
        peaks[b] = seg / 32768f;
        max = Math.max(max, peaks[b]);
      }
      // Peaks are scaled so the loudest bucket reaches full height; all-silent audio is left at
      // zero.
      if (max > 0f) for (int i = 0; i < buckets; i++) peaks[i] /= max;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
      float x = e.getX(), y = e.getY();
      switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
          // Stops a scrolling parent from taking over the drag.
          getParent().requestDisallowInterceptTouchEvent(true);
          float[] handles = { indexToX(edit.start), indexToX(edit.end),
            indexToX(edit.start + edit.fadeIn), indexToX(edit.end - edit.fadeOut) };
          // Touches near the top pick a fade handle, lower ones a trim handle.
          boolean top = y < ui.px(34f);
          grab = -1;
          // Only handles within 40 px of the touch count and the nearest one wins. A top touch
          // checks the fade handles (2, 3), a lower touch the trim handles (0, 1).
          float best = ui.px(40f);
          for (int i = 0; i < handles.length; i++) {
            if ((i >= 2) != top) continue;
            float d = Math.abs(x - handles[i]);
            if (d < best) { best = d; grab = i; }
          }
          return true;
        }
        case MotionEvent.ACTION_MOVE: {
          int s = sample(x);
          // Start and end stay at least SR / 50 samples apart; each fade is limited by the span
          // left after the other fade.
          if (grab == 0) edit.start = Math.max(0, Math.min(edit.end - SR / 50, s));
          else if (grab == 1) edit.end = Math.min(edit.pcm.length, Math.max(edit.start + SR / 50, s));
          else if (grab == 2) edit.fadeIn = Math.max(0, Math.min(edit.end - edit.start - edit.fadeOut, s - edit.start));
          else if (grab == 3) edit.fadeOut = Math.max(0, Math.min(edit.end - edit.start - edit.fadeIn, edit.end - s));
          int len = edit.end - edit.start;
          // Moving a trim handle can shrink the span below the two fades. fadeIn is then capped
          // and fadeOut takes the rest: span 1000 with fades 700 and 500 becomes 700 and 300.
          if (edit.fadeIn + edit.fadeOut > len) { edit.fadeIn = Math.min(edit.fadeIn, len); edit.fadeOut = len - edit.fadeIn; }
          invalidate();
          if (changed != null) changed.run();
          return true;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          // Clearing grab makes any later MOVE change nothing until a new DOWN.
          grab = -1;
          return true;
      }
      return false;
    }
  }

  public static final class Edit {
    final short[] pcm;
    int start, end, fadeIn, fadeOut;

    public Edit(short[] pcm) {
      this.pcm = pcm;
      start = 0;
      end = pcm.length;
    }

    public short[] render() {
      // n is at least 1, and each fade is capped at n.
      int n = Math.max(1, end - start), fin = Math.min(fadeIn, n), fout = Math.min(fadeOut, n);
      short[] out = new short[n];
      System.arraycopy(pcm, start, out, 0, n);
      // Linear ramps. Example: fin 4 scales the first samples by 0, 0.25, 0.5, 0.75. The fade-out
      // mirrors this from the end, so the last sample becomes 0.
      for (int i = 0; i < fin; i++) out[i] = (short)(out[i] * ((float) i / fin));
      for (int i = 0; i < fout; i++) out[n - 1 - i] = (short)(out[n - 1 - i] * ((float) i / fout));
      return out;
    }

    /**
     * Sample count to seconds: 22050 gives 0.5.
     */
    public double seconds(int samples) { return samples / (double) SR; }
  }
}
