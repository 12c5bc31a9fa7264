/*
 * Writes a reported value into one field of the equalizer settings, chosen by the selector, and
 * runs the mix task only when the change is committed.
 */
package tech.bellevo.syncwave;

public final class SubsValueListener implements EqViews.OnValue {
    public final int selector;
    public final EqSettings settings;
    public final MixTask target;

    public SubsValueListener(EqSettings settings, MixTask target, int selector) {
        this.selector = selector;
        this.settings = settings;
        this.target = target;
    }

    @Override
    public final void value(double value, boolean commit) {
        switch (selector) {
            // Balance is stored as a fraction: a value of 50 becomes 0.5.
            case 0:
                { settings.balance = value / 100; if (commit) target.run(); }
                return;
            // Width uses the same scaling, so a value of 100 becomes 1.0.
            case 1:
                { settings.width = value / 100; if (commit) target.run(); }
                return;
            // Any other selector stores preamp unscaled; uncommitted values still update the
            // settings, but target.run is skipped until commit is true.
            default:
                { settings.preamp = value; if (commit) target.run(); }
        }
    }
}
