/*
 * Click listener for SamplePackActivity that also holds a TextView, which can differ from the
 * clicked view. Kind 0 cycles loop mode, kind 1 toggles snap, and any other kind shows the demo
 * style menu. All three receive the activity, the stored TextView and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.TextView;

public final class SamplePackTextClickRouter implements View.OnClickListener {
    public final int kind;
    public final SamplePackActivity activity;
    public final TextView view;

    public SamplePackTextClickRouter(SamplePackActivity activity, TextView view, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onClick(View clicked) {
        switch (kind) {
            case 0:
                SamplePackActivity.cycleLoopMode(activity, view, clicked);
                break;
            case 1:
                SamplePackActivity.toggleSnapClick(activity, view, clicked);
                break;
            default:
                SamplePackActivity.showDemoStyleMenu(activity, view, clicked);
                break;
        }
    }
}
