package tech.bellevo.syncwave;

import android.view.View;

/* Click listener for a DJ session row; kind picks the session action. */
public final class SessionClickListener implements View.OnClickListener {

    public final int kind;

    public final DjLibraryPane pane;

    public final DjSessions.Session session;

    /**
     * The pane and session are stored as given and passed to every handler.
     */
    public SessionClickListener(DjLibraryPane pane, DjSessions.Session session, int kind) {
        this.kind = kind;
        this.pane = pane;
        this.session = session;
    }

    @Override
    public final void onClick(View v) {
        // Kinds 0 to 5 each select a session action. Any other value deletes the session, so a
        // wrong kind ends in deleteSession rather than an error.
        switch (kind) {
            case 0:
                DjLibraryPane.playSessionOf(pane, session, false);
                return;
            case 1:
                pane.navigate("session:" + session.id);
                return;
            case 2:
                DjLibraryPane.playSessionOf(pane, session, false);
                return;
            case 3:
                DjLibraryPane.playSessionOf(pane, session, true);
                return;
            case 4:
                pane.copySession(session);
                return;
            case 5:
                pane.renameSession(session);
                return;
            default:
                pane.deleteSession(session);
        }
    }
}
