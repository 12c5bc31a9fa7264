package tech.bellevo.syncwave;

public final class SessionRunnable implements Runnable {
    public final int kind;
    public final RoomSession session;

    public SessionRunnable(RoomSession session, int kind) { this.kind = kind; this.session = session; }

    @Override
    public final void run() {
        // Kinds 0 to 3 call static session steps. Any other value calls kick() on the session
        // directly.
        switch (kind) {
            case 0: RoomSession.startLocalHub(session); break;
            case 1: RoomSession.runLoop(session); break;
            case 2: RoomSession.closeIfGone(session); break;
            case 3: RoomSession.postWork(session); break;
            default: session.kick();
        }
    }
}
