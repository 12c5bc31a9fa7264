/*
 * Forwards touches to a static handler together with the stored detector field. Kinds 0 to 2 treat
 * it as a GestureDetector for PlayerPanel or RemoteActivity, while other kinds treat it as a Deck.
 * The returned boolean reports whether the touch was consumed.
 */
package tech.bellevo.syncwave;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** {@link View.OnTouchListener} that forwards to a static touch handler,
 * chosen by {@code kind}. */
public final class TouchDispatcher implements View.OnTouchListener {
    public final int kind;
    public final Object detector;

    public TouchDispatcher(Object detector, int kind) {
        this.kind = kind; this.detector = detector;
    }

    @Override public boolean onTouch(View v, MotionEvent ev) {
        switch (kind) {
            case 0: return PlayerPanel.onGestureTouch((GestureDetector) detector, v, ev);
            case 1: return RemoteActivity.onTouchpadTouch((GestureDetector) detector, v, ev);
            case 2: return RemoteActivity.onSwipeAreaTouch((GestureDetector) detector, v, ev);
            // Despite the field name, detector holds a Deck here.
            default: return DjActivity.Deck.onLoopPadTouch((DjActivity.Deck) detector, v, ev);
        }
    }
}
