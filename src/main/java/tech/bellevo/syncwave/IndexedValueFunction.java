/*
 * Turns an option index into a display label by calling one of six static formatters; it holds no
 * target, only the kind.
 */
package tech.bellevo.syncwave;

import java.util.function.IntFunction;

// Maps an index to its label; kind picks the formatter.
public final class IndexedValueFunction implements IntFunction {
    public final int kind;
    public IndexedValueFunction(int kind) { this.kind = kind; }
    @Override public Object apply(int i) {
        // The return type is Object because the class implements the raw IntFunction; every kind
        // outside 0 to 4 uses the clip label formatter.
        switch (kind) {
            case 0: return Subs.formatClip(i);
            case 1: return DjActivity.silenceThrLabel(i);
            case 2: return DjActivity.chooseYtSkipLabel(i);
            case 3: return DjActivity.lengthLabel(i);
            case 4: return DjActivity.tempoPctText(i);
            default: return DjActivity.formatClipLabel(i);
        }
    }
}
