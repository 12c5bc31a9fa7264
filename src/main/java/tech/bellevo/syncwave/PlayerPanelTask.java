/*
 * Defers putting stored layout params back on a view until the task runs.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.view.ViewGroup;

// Posted task that puts layout params back on a view.
public final class PlayerPanelTask implements Runnable {
    public final int kind;
    public final View view;
    public final ViewGroup.LayoutParams params;
    public PlayerPanelTask(View v, int kind, ViewGroup.LayoutParams p) { this.kind = kind; this.view = v; this.params = p; }
    @Override
    public void run() {
        // Kind 0 applies them as ordinary layout params; any other kind goes through the cover
        // variant.
        switch (kind) {
            case 0: PlayerPanel.applyLayoutParams(view, params); break;
            default: PlayerPanel.applyCoverParams(view, params); break;
        }
    }
}
