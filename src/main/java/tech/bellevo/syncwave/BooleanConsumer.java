package tech.bellevo.syncwave;

import java.util.function.Consumer;

/** Consumers in {@code DjActivity} that pass a Boolean result to the
 * helper chosen by {@code kind}. */
public final class BooleanConsumer implements Consumer {
    public final int kind;
    public final DjActivity activity;

    public BooleanConsumer(DjActivity a, int kind) { activity = a; this.kind = kind; }

    @Override public void accept(Object result) {
        // result must be a Boolean. A null passes the cast and reaches the handler as null. Any
        // kind other than 0 to 2 goes to the last handler.
        switch (kind) {
            case 0: DjActivity.chooseXfTimeResult(activity, (Boolean) result); return;
            case 1: DjActivity.onXfTimeBoolean(activity, (Boolean) result); return;
            case 2: DjActivity.onChooseXfTime(activity, (Boolean) result); return;
            default: DjActivity.lambdaChooseXfTime(activity, (Boolean) result); return;
        }
    }
}
