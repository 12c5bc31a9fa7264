/*
 * Consumer that casts each accepted value to Boolean and forwards it, with the stored TvActivity,
 * to one of five TvActivity result handlers chosen by kind.
 */
package tech.bellevo.syncwave;

import java.util.function.Consumer;

public final class TvBooleanConsumer implements Consumer {
    public final int kind;
    public final TvActivity activity;

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // Kinds 0 to 3 map to onCheckResult, onAskResult, onGrantResult and onEnableResult; any
        // other kind goes to onToggleResult. A non-Boolean value throws ClassCastException.
        switch (this.kind) {
            case 0:
                TvActivity.onCheckResult(this.activity, (Boolean) obj);
                return;
            case 1:
                TvActivity.onAskResult(this.activity, (Boolean) obj);
                return;
            case 2:
                TvActivity.onGrantResult(this.activity, (Boolean) obj);
                return;
            case 3:
                TvActivity.onEnableResult(this.activity, (Boolean) obj);
                return;
            default:
                TvActivity.onToggleResult(this.activity, (Boolean) obj);
                return;
        }
    }

    public TvBooleanConsumer(TvActivity tvActivity, int i) {
        this.kind = i;
        this.activity = tvActivity;
    }
}
