package tech.bellevo.syncwave;

/**
 * Passes the stored session and callback to RoomSession. Selector 0 goes to closeAndRun and any
 * other value to pauseAndPost.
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
                RoomSession.closeAndRun(session, callback);
                return;
            default:
                RoomSession.pauseAndPost(session, callback);
        }
    }
}
