package tech.bellevo.syncwave;

import java.util.function.Consumer;

// Runnable passing a boolean flag to the target callback picked by index.
public final class FlagRunnable implements Runnable {
    public final Object target; public final int index; public final boolean flag;
    /**
     * Unlike the other constructors here, the index comes first.
     */
    public FlagRunnable(int i, Object t, boolean f) { index = i; target = t; flag = f; }
    @Override public void run() {
        // The target must match the cast for its index; index 0 expects a Consumer. Unlisted
        // indices re-render RoomActivity's menu.
        switch (index) {
            case 0: ((Consumer) target).accept(flag); break;
            case 1: LibraryPane.loadSongs((LibraryPane) target, flag); break;
            case 2: Subs.runCalWith((Subs) target, flag); break;
            case 3: DjActivity.fillFromLibraryFor((DjActivity) target, flag); break;
            default: ((RoomActivity) target).renderMenu(flag); break;
        }
    }
}
