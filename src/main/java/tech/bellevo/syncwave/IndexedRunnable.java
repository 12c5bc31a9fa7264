/*
 * Passes a stored index to one of five static methods across several classes; the selector picks
 * both the method and the type the target is cast to.
 */
package tech.bellevo.syncwave;

public final class IndexedRunnable implements Runnable {
    public final int selector;
    /**
     * Cast when run: DjEngine for 0, LibraryPane for 1, BtRemote for 2, SongPicker for 3 and
     * RemoteActivity for any other value; a mismatched type throws ClassCastException at that
     * point.
     */
    public final Object target;
    public final int index;

    public IndexedRunnable(Object target, int index, int selector) {
        this.selector = selector;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                DjEngine.autoScratchEnd((DjEngine) this.target,index);
                return;
            case 1:
                LibraryPane.notifyMoreInserted((LibraryPane) target, index);
                return;
            case 2:
                RemoteActivity.btRemotePadDigit((BtRemote) target, index);
                return;
            case 3:
                SongPicker.updateAt((SongPicker)target, index);
                return;
            default:
                RemoteActivity.paintChipsSelect((RemoteActivity) target, index);
        }
    }
}
