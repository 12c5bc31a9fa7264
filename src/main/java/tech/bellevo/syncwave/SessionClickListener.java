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
        // wrong kind ends in deleteSessionClick rather than an error.
        switch (kind) {
            case 0:
                DjLibraryPane.playSessionNow(pane, session, v);
                return;
            case 1:
                DjLibraryPane.openSessionPage(pane, session, v);
                return;
            case 2:
                DjLibraryPane.playSessionClick(pane, session, v);
                return;
            case 3:
                DjLibraryPane.shuffleSessionClick(pane, session, v);
                return;
            case 4:
                DjLibraryPane.copySessionLinks(pane, session, v);
                return;
            case 5:
                DjLibraryPane.renameSessionClick(pane, session, v);
                return;
            default:
                DjLibraryPane.deleteSessionClick(pane, session, v);
        }
    }
}
