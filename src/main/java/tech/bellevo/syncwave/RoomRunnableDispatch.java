/*
 * Turns RoomActivity actions into Runnables keyed by a kind code, so one class can back several
 * posted callbacks. run() calls the activity's instance methods directly.
 */
package tech.bellevo.syncwave;

/** Runnable that forwards to one of RoomActivity's actions, chosen by kind. */
public final class RoomRunnableDispatch implements Runnable {
    public final RoomActivity activity;

    public final int kind;

    public RoomRunnableDispatch(RoomActivity roomActivity, int i) {
        this.kind = i;
        this.activity = roomActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Values 7 and above, and negative values, all reach closeAll.
        switch (this.kind) {
            case 0:
                this.activity.pickFiles();
                break;
            case 1:
                this.activity.interacting();
                break;
            case 2:
                this.activity.exitToStart();
                break;
            case 3:
                // When menus is null, leaving the room is skipped instead of throwing.
                if (this.activity.menus != null) this.activity.menus.leaveRoom();
                break;
            case 4:
                this.activity.render();
                break;
            case 5:
                this.activity.openDrawer();
                break;
            case 6:
                // Toggles the drawer by checking whether it is open at the moment the Runnable
                // runs.
                if (this.activity.drawerOpen()) this.activity.closeDrawer(); else this.activity.openDrawer();
                break;
            default:
                this.activity.closeAll();
                break;
        }
    }
}
