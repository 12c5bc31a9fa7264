/*
 * Takes the key picked in a Modal and hands it, with the captured pane and session, to
 * DjLibraryPane. Kind 0 goes to the session-menu handler and any other kind finishes a delete.
 */
package tech.bellevo.syncwave;

public final class LibraryPickListener implements Modal.Picked {
  public final int kind;
  public final DjLibraryPane pane;
  public final DjSessions.Session session;

  public LibraryPickListener(DjLibraryPane pane, DjSessions.Session session, int kind) {
    this.kind = kind;
    this.pane = pane; this.session = session;
  }

  @Override
  public final void got(String k) {
    switch (kind) {
      case 0: DjLibraryPane.handleSessionMenu(pane, session, k); return;
      default: DjLibraryPane.finishDeleteSession(pane, session, k); return;
    }
  }
}
