/*
 * Adapts a quick card's two int arrays, a DeferredCall and a callback to IntPredicate, so stepping
 * can be called with just a direction.
 */
package tech.bellevo.syncwave;

import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

// Steps a quick card's value in the given direction.
public final class QuickCardPredicate implements IntPredicate {
    public final int[] primary, secondary;
    public final DeferredCall action;
    public final IntConsumer callback;
    public QuickCardPredicate(int[] primary, int[] secondary, DeferredCall action, IntConsumer callback) {
        this.primary = primary; this.secondary = secondary; this.action = action; this.callback = callback;
    }
    /**
     * The direction is passed through unchanged, and the boolean result comes from stepBy.
     */
    @Override public boolean test(int dir) { return DjActivity.QuickCard.stepBy(primary, secondary, action, callback, dir); }
}
