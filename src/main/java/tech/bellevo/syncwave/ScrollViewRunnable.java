/*
 * Runs a scroll on a ScrollView: which 0 passes the view and value to
 * DjActivity.Deck.runBuildPadCardScroll, and any other value passes them to DjActivity.scrollTo.
 * Both targets are static, so the runnable holds only the view and the int.
 */
package tech.bellevo.syncwave;

import android.widget.ScrollView;

// Runs one of two scroll actions on a ScrollView, picked by which.
public final class ScrollViewRunnable implements Runnable {
    public final int which, value;
    public final ScrollView view;
    public ScrollViewRunnable(ScrollView view, int value, int which) {
        this.which = which;
        this.view = view;
        this.value = value;
    }
    @Override
    public void run() {
        switch (which) {
            case 0: DjActivity.Deck.runBuildPadCardScroll(this.view, this.value); return;
            default: DjActivity.scrollTo(this.view, this.value); return;
        }
    }
}
