/*
 * Click listener for one custom sample pack row in SamplePackActivity. The activity and pack are
 * fixed at construction, and kind picks one of four static handlers (open, rename, share or
 * delete) that each receive both plus the clicked view. Kinds 0 to 2 are explicit.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class CustomPackClickRouter implements View.OnClickListener {
    public final int kind;
    public final SamplePackActivity activity;
    public final DjSampler.CustomPack pack;

    public CustomPackClickRouter(SamplePackActivity activity, DjSampler.CustomPack pack, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.pack = pack;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                SamplePackActivity.openPackRow(activity, pack, view);
                break;
            case 1:
                SamplePackActivity.renamePackClick(activity, pack, view);
                break;
            case 2:
                SamplePackActivity.sharePackClick(activity, pack, view);
                break;
            // Reached for kind 3 and for any other unlisted value, so a wrong kind reaches the
            // delete handler rather than failing.
            default:
                SamplePackActivity.deletePackClick(activity, pack, view);
                break;
        }
    }
}
