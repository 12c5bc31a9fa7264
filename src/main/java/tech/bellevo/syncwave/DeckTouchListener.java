package tech.bellevo.syncwave;

import android.view.MotionEvent;
import android.view.View;

// Touch listener that forwards to DjActivity.forwardHoldBtn with the captured activity, handlers and
// press callback.
public final class DeckTouchListener implements View.OnTouchListener {

    public final DjActivity activity;

    public final Runnable[] handlers;

    public final Runnable callback;

    /**
     * The constructor takes onPress first, but onTouch passes it last, as callback.
     */
    public DeckTouchListener(Runnable onPress, DjActivity activity, Runnable[] handlers) {
        this.activity = activity;
        this.handlers = handlers;
        this.callback = onPress;
    }

    /**
     * Whether the touch is consumed is decided by forwardHoldBtn; its result is returned
     * unchanged.
     */
    @Override public boolean onTouch(View v, MotionEvent e) { return DjActivity.forwardHoldBtn(activity, handlers, callback, v, e); }
}
