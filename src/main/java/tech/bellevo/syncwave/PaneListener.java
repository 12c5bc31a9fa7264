/*
 * Holds one LibraryPane and forwards two callbacks to it: onRefresh() to the pull-to-refresh
 * rescan and search(query) to the search.
 */
package tech.bellevo.syncwave;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** Refresh and search callbacks forwarded to a LibraryPane. */
public final class PaneListener implements RecentSearches.Pick, SwipeRefreshLayout.OnRefreshListener {
    public final LibraryPane pane;

    public PaneListener(LibraryPane pane) {
        this.pane = pane;
    }

    // Refresh callback.
    @Override
    public void onRefresh() {
        LibraryPane.triggerRefresh(pane);
    }

    @Override
    public void search(String query) {
        LibraryPane.submitQuery(pane, query);
    }
}
