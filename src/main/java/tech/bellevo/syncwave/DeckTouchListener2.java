/*
 * Passes every touch on the view to YouTubeDeck.consumeTouch, whose result tells Android whether
 * the event was consumed.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final  class DeckTouchListener2 implements View.OnTouchListener {
    @Override public final boolean onTouch(android.view.View v, android.view.MotionEvent e) { return YouTubeDeck.consumeTouch(v, e); }
}
