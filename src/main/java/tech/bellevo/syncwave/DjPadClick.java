/*
 * Sends a click either to a static DjActivity slider handler or to a SamplePackActivity instance.
 * It passes along two ints and an extra object captured when the listener was built.
 */
package tech.bellevo.syncwave;

import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

// Shared click listener for DjActivity and SamplePackActivity, dispatching on kind.
public final class DjPadClick implements View.OnClickListener {
  public final int kind;
  /**
   * Typed as KeyEvent.Callback so the same field can hold either a SeekBar or an activity. The
   * cast in onClick must match kind, or it throws ClassCastException.
   */
  public final KeyEvent.Callback target;
  public final int arg1, arg2;
  public final Object extra;

  public DjPadClick(KeyEvent.Callback target, int arg1, int arg2, Object extra, int kind) {
    this.kind = kind;
    this.target = target; this.arg1 = arg1; this.arg2 = arg2; this.extra = extra;
  }

  @Override
  public final void onClick(View v) {
    // Kind 0 needs a SeekBar target and an IntSet extra. Every other kind needs a
    // SamplePackActivity and a CustomPack.
    switch (kind) {
      case 0: DjActivity.onHSliderChanged((SeekBar) target, arg1, arg2, (DjActivity.IntSet) extra, v); return;
      default: ((SamplePackActivity) target).loadPackOnDeck(arg1, arg2, (DjSampler.CustomPack) extra); return;
    }
  }
}
