package tech.bellevo.syncwave;

/**
 * Passes the stored session and callback to RoomSession. Selector 0 closes the session and runs
 * the callback; any other value pauses the room first (see RoomSession.pauseAndLeave).
 */
public final class SessionCallbackRunnable implements Runnable {
    public final int selector;
    public final RoomSession session;
    public final Runnable callback;

    public SessionCallbackRunnable(RoomSession session, Runnable callback, int selector) {
        this.selector = selector;
        this.session = session;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                session.close();
                if (callback != null) callback.run();
                return;
            default:
                session.pauseThenClose(callback);
        }
    }
}
