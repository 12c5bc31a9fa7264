/*
 * Answers a RoomSession.Result by calling kick() on the stored session each time ok is called.
 */
package tech.bellevo.syncwave;

public final class SessionResultCallback implements RoomSession.Result {
    public final int kind;
    public final RoomSession session;

    public SessionResultCallback(RoomSession session, int kind) { this.kind = kind; this.session = session; }

    @Override
    public final void ok(Object value) {
        switch (kind) {
            case 0: session.kick(); break;
            case 1: session.kick(); break;
            default: session.kick();
        }
    }
}
