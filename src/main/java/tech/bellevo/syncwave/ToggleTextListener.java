/*
 * Both chips use this class and keep the same two text views, so each handler gets the pair along
 * with the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.TextView;

// Click listener for the private/public chips.
public final class ToggleTextListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final TextView firstView, secondView;
    public ToggleTextListener(MainActivity a, TextView t1, TextView t2, int kind) {
        this.kind = kind; this.activity = a; this.firstView = t1; this.secondView = t2;
    }
    @Override
    public void onClick(View v) {
        // Kind 0 selects private and any other kind selects public.
        switch (kind) {
            case 0: activity.selectPrivate(firstView, secondView, v); break;
            default: activity.selectPublic(firstView, secondView, v); break;
        }
    }
}
