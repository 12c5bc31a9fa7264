/*
 * Routes a view click to one of two activity handlers, chosen by kind, passing the stored target
 * and both integer arguments along with the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final androidx.appcompat.app.AppCompatActivity target;
    public final int firstArg;
    public final int secondArg;

    public ActivityClickListener(androidx.appcompat.app.AppCompatActivity target, int firstArg, int secondArg, int kind) {
        this.kind = kind;
        this.target = target;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 casts the target to DjActivity and any other value casts it to
        // SamplePackActivity, so a target of the wrong class fails with ClassCastException on
        // click.
        switch (kind) {
            case 0:
                DjActivity.onDeckAreaTap((DjActivity) this.target, view, this.firstArg, this.secondArg);
                break;
            default:
                SamplePackActivity.triggerTestPad((SamplePackActivity) this.target, this.firstArg, this.secondArg, view);
                break;
        }
    }
}
