/*
 * Runnable that defers a DjActivity or DjSampler action taking two ints, chosen by id. Ids 0 to 6
 * cast the context to DjActivity, so that context must be one. The default branch hands the plain
 * Context to DjSampler.playPad.
 */
package tech.bellevo.syncwave;

import android.content.Context;

public final class DjActionTask implements Runnable {

    public final int id;
    public final Context context;
    public final int first;
    public final int second;

    /**
     * Here id is the last parameter, after both ints. Swapping any of the three ints still
     * compiles but runs a different action or passes different values.
     */
    public DjActionTask(Context context, int first, int second, int id) {
        this.id = id;
        this.context = context;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (id) {
            case 0:
                DjActivity.onDeckLoaded((DjActivity) context, this.first, this.second);
                return;
            case 1:
                DjActivity.onFillFromLibraryPick((DjActivity) context, this.first, this.second);
                return;
            case 2:
                DjActivity.autoLoadThenCrossStep((DjActivity) context, this.first, this.second);
                return;
            case 3:
                DjActivity.onAssignDirectDone((DjActivity) context, this.first, this.second);
                return;
            case 4:
                DjActivity.onAssignPad((DjActivity) context, this.first, this.second);
                return;
            case 5:
                DjActivity.invokeFillFromLibrary((DjActivity) context, this.first, this.second);
                return;
            case 6:
                DjActivity.onSyncDeck((DjActivity) context, this.first, this.second);
                return;
            default:
                DjSampler.playPad(context, this.first, this.second);
                return;
        }
    }
}
