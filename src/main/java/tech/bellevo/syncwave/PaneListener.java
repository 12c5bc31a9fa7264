/*
 * Holds one LibraryPane and forwards two callbacks to its static methods: a() to
 * LibraryPane.triggerRefresh and search(query) to LibraryPane.submitQuery.
 */
package tech.bellevo.syncwave;

import m0.j_2;

/** Refresh and search callbacks forwarded to a LibraryPane. */
public final class PaneListener implements RecentSearches.Pick, j_2 {
    public final LibraryPane pane;

    public PaneListener(LibraryPane pane) {
        this.pane = pane;
    }

    // Refresh callback.
    @Override
    public void a() {
        LibraryPane.triggerRefresh(pane);
    }

    @Override
    public void search(String query) {
        LibraryPane.submitQuery(pane, query);
    }
}
