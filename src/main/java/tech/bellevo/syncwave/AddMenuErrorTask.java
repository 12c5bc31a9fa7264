/*
 * A deferred task that hands one stored exception to AddMenu. Kind 0 reports it through
 * showSubmitError and any other kind through showArchiveError, so the same class covers both
 * failure paths once it is posted.
 */
package tech.bellevo.syncwave;

public final class AddMenuErrorTask implements Runnable {
    public final int kind;
    public final AddMenu menu;
    public final Exception error;

    public AddMenuErrorTask(AddMenu menu, Exception error, int kind) {
        this.kind = kind;
        this.menu = menu;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                menu.showSubmitError(error);
                break;
            default:
                menu.showArchiveError(error);
                break;
        }
    }
}
