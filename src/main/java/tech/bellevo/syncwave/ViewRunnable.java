package tech.bellevo.syncwave;

import android.view.View;

/** {@link Runnable}s that each pass a captured View to one static
 * helper, chosen by {@code kind}. */
public final class ViewRunnable implements Runnable {
    public final View target;
    public final int kind;

    public ViewRunnable(View target, int kind) { this.target = target; this.kind = kind; }

    @Override
    public void run() {
        // Kinds 0 and 1 detach the view from its parent. Any kind other than 0 to 2 ends the port
        // drag.
        switch (kind) {
            case 0: PlayerPanel.removeFromParent(target); return;
            case 1: VizSaver.removeFromParent(target); return;
            case 2: DjActivity.showPortDeckClick(target); return;
            default: DjActivity.endPortDragStatic(target); return;
        }
    }
}
