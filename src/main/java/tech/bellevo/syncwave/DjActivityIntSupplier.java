/*
 * Lets code that takes an IntSupplier read one of six DjActivity values, with kind choosing which
 * static reader is called on the stored activity.
 */
package tech.bellevo.syncwave;

import java.util.function.IntSupplier;

// Reads one DjActivity setting, chosen by kind.
public final class DjActivityIntSupplier implements IntSupplier {
    public final int kind;
    public final DjActivity activity;
    public DjActivityIntSupplier(DjActivity a, int kind) { this.kind = kind; this.activity = a; }
    @Override
    public int getAsInt() {
        // Any kind other than 0 to 4 reads the crossfade time choice.
        switch (kind) {
            case 0: return DjActivity.xfTimeValue(activity);
            case 1: return DjActivity.chooseXfTime2(activity);
            case 2: return DjActivity.readIntSetting(activity);
            case 3: return DjActivity.getYtSkip(activity);
            case 4: return DjActivity.getAutoTempoPct(activity);
            default: return DjActivity.xfTimeChoice(activity);
        }
    }
}
