package tech.bellevo.syncwave;

import java.util.function.BooleanSupplier;

// Steps a quick card down or up, reporting whether it moved.
public final class QuickCardCheck implements BooleanSupplier {
    public final int kind;
    public final QuickCardPredicate predicate;
    public QuickCardCheck(QuickCardPredicate p, int kind) { this.kind = kind; this.predicate = p; }
    @Override
    public boolean getAsBoolean() {
        // Kind 0 steps down and any other kind steps up, both through the same predicate.
        switch (kind) {
            case 0: return DjActivity.QuickCard.stepDown(predicate);
            default: return DjActivity.QuickCard.stepUp(predicate);
        }
    }
}
