/*
 * Maps clicks on parts of the mini player bar to bar actions, chosen by `kind`.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class MiniPlayerBarClickListener implements View.OnClickListener {
    public final int kind;
    public final MiniPlayerBar bar;
    public MiniPlayerBarClickListener(MiniPlayerBar b, int kind) { this.kind = kind; this.bar = b; }

    @Override public void onClick(View v) {
        switch (kind) {
            case 0: bar.expand(); break;
            // Kinds 0 and 1 both expand; any other kind plays.
            case 1: bar.expand(); break;
            default: bar.playTap(); break;
        }
    }
}
