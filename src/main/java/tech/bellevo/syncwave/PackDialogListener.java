/*
 * Binds a SamplePackActivity and a custom pack to a dialog button. On click, the dialog and the
 * pressed button index go to confirmDeletePack (kind 0), assignPackToPads (kind 1), or
 * openPackFromDialog for any other kind.
 */
package tech.bellevo.syncwave;

import android.content.DialogInterface;

/* Dialog button listener for a custom sample pack; kind picks the target method. */
public final class PackDialogListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final SamplePackActivity activity;

    public final DjSampler.CustomPack pack;

    public PackDialogListener(SamplePackActivity activity, DjSampler.CustomPack pack, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.pack = pack;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        switch (kind) {
            case 0:
                SamplePackActivity.confirmDeletePack(activity, pack, d, w);
                return;
            case 1:
                SamplePackActivity.assignPackToPads(activity, pack, d, w);
                return;
            default:
                SamplePackActivity.openPackFromDialog(activity, pack, d, w);
        }
    }
}
