package tech.bellevo.syncwave;

/** {@code AudioDownloads.Listener} that forwards change notifications to
 * the DJ activity or its library pane, chosen by {@code kind}. */
public final class ChangedListener implements AudioDownloads.Listener {
    public final Object outer;
    public final int kind;
    public ChangedListener(Object outer, int kind) { this.outer = outer; this.kind = kind; }

    /**
     * Only kind 0 reaches DjActivity. Any other value refreshes the library pane, so outer's type
     * must match that choice.
     */
    @Override public void onChanged() {
        switch (kind) {
            case 0: DjActivity.onInitStepZero((DjActivity) outer); return;
            default: DjLibraryPane.refreshDownloads((DjLibraryPane) outer); return;
        }
    }
}
