/*
 * Forwards a click to one of two instance methods on the stored Subs object, each given the
 * equalizer settings, the mix task and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class SubsEqClickListener implements View.OnClickListener {
    public final int selector;
    public final Subs subs;
    public final EqSettings settings;
    public final MixTask target;

    /**
     * Settings and target are held by reference, so the handler works on the same objects that
     * other holders of them see.
     */
    public SubsEqClickListener(Subs subs, EqSettings settings, MixTask target, int selector) {
        this.selector = selector;
        this.subs = subs;
        this.settings = settings;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // 0 calls showSavePresetDialog; any other value calls resetEq.
        switch (selector) {
            case 0: {
                EqSettings settings = this.settings;
                MixTask target = this.target;
                subs.showSavePresetDialog(settings, target, view);
                return;
            }
            default: {
                EqSettings settings = this.settings;
                MixTask target = this.target;
                subs.resetEq(settings, target, view);
            }
        }
    }
}
