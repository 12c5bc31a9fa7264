/*
 * Routes a StoreActivity click by kind: 0 calls onMineToggled, 1 calls onRetryClicked, and any
 * other value calls onBackClicked. Each handler receives the activity and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class StoreClickListener implements View.OnClickListener {
    public final int kind;
    public final StoreActivity activity;

    public @Override
    void onClick(View view) {
        switch (kind) {
            case 0:
                StoreActivity.onMineToggled(activity, view);
                return;
            case 1:
                StoreActivity.onRetryClicked(activity, view);
                return;
            default: {
                StoreActivity.onBackClicked(activity, view);
            }
        }
    }

    public StoreClickListener(StoreActivity activity, int i) {
        this.kind = i;
        this.activity = activity;
    }
}
