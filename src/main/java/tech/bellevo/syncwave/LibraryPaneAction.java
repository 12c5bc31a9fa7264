/*
 * Wraps one LibraryPane call as a Runnable so it can be posted and run later. The kind passed to
 * the constructor picks which of six static LibraryPane methods run hands the pane to.
 */
package tech.bellevo.syncwave;

// Runnable for one of LibraryPane's posted actions, selected by `kind`.
public final class LibraryPaneAction implements Runnable {
    public final int kind;
    public final LibraryPane pane;

    public LibraryPaneAction(LibraryPane pane, int kind) {
        this.kind = kind;
        this.pane = pane;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                LibraryPane.rescanAndRefresh(this.pane);
                return;
            case 1:
                LibraryPane.onFilterTick(this.pane);
                return;
            case 2:
                LibraryPane.onPermissionGranted(this.pane);
                return;
            case 3:
                LibraryPane.reloadIfGranted(this.pane);
                return;
            case 4:
                LibraryPane.showAllPhone(this.pane);
                return;
            // Any kind outside 0 to 4, including negative values, falls through to this reload.
            default:
                LibraryPane.reloadFromRefresh(this.pane);
                return;
        }
    }
}
