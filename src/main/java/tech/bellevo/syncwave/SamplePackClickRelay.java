/*
 * Click listener bound to one pad index. Id 0 selects that index for editing, 1 previews the pad,
 * and any other id clears it, each through a static SamplePackActivity method.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class SamplePackClickRelay implements View.OnClickListener {

    public final int id;
    public final SamplePackActivity samplePackActivity;
    /**
     * Pad index fixed at construction, so each pad button needs its own instance.
     */
    public final int index;

    public SamplePackClickRelay(SamplePackActivity samplePackActivity, int i, int value) {
        this.id = value;
        this.samplePackActivity = samplePackActivity;
        this.index = i;
    }

    @Override
    public void onClick(View view) {
        switch (id) {
            case 0:
                SamplePackActivity.selectEditIndex(this.samplePackActivity, this.index, view);
                return;
            case 1:
                SamplePackActivity.previewPad(this.samplePackActivity, this.index, view);
                return;
            default:
                SamplePackActivity.clearPad(this.samplePackActivity, this.index, view);
                return;
        }
    }
}
