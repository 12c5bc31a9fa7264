/*
 * Carries a target, a position and an amount into one of two calls; the selector also decides
 * which type the target must be.
 */
package tech.bellevo.syncwave;

public final class EngineRunnable implements Runnable {
    public final int selector;
    /**
     * Must be a DjEngine when the selector is 0 and a DjActivity otherwise; a mismatch throws
     * ClassCastException only when run executes, not when the object is built.
     */
    public final Object target;
    public final int position;
    public final double amount;

    public EngineRunnable(Object target, int position, double amount, int selector) {
        this.selector = selector;
        this.target = target;
        this.position = position;
        this.amount = amount;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                DjEngine.autoScratchTick((DjEngine) target, position, amount);
                return;
            default:
                DjActivity.onTempoPanelChanged((DjActivity) target, position, amount);
        }
    }
}
