package tech.bellevo.syncwave;

public final class SessionRunnable implements Runnable {
    public final int kind;
    public final RoomSession session;

    public SessionRunnable(RoomSession session, int kind) { this.kind = kind; this.session = session; }

    @Override
    public final void run() {
        // Kinds 0 to 3 call session steps. Any other value calls kick() on the session
        // directly.
        switch (kind) {
            case 0: session.startHub(); break;
            case 1: session.loop(); break;
            case 2: session.closeGone(); break;
            case 3: session.postWork(); break;
            default: session.kick();
        }
    }
}
