/*
 * Lets code that produces an int, such as a picker, apply it to one of six DjActivity settings;
 * kind picks the static setter, and the stored activity is passed along with the value.
 */
package tech.bellevo.syncwave;

import java.util.function.IntConsumer;

// Applies a chosen value to one DjActivity setting, picked by kind.
public final class DjIntConsumer implements IntConsumer {
    public final int kind;
    public final DjActivity activity;
    public DjIntConsumer(DjActivity a, int kind) { this.kind = kind; this.activity = a; }
    @Override
    public void accept(int i) {
        // Any kind outside 0 to 4 sets the clip value.
        switch (kind) {
            case 0: DjActivity.applyXf(activity, i); break;
            case 1: DjActivity.applyXfTime(activity, i); break;
            case 2: DjActivity.chooseSilenceThrStep(activity, i); break;
            case 3: DjActivity.onChooseYtSkip(activity, i); break;
            case 4: DjActivity.applyAutoTempo2(activity, i); break;
            default: DjActivity.setClipFor(activity, i); break;
        }
    }
}
