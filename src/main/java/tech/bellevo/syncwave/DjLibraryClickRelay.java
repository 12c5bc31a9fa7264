/*
 * Click listener for the DJ library pane that calls one of fourteen static DjLibraryPane handlers,
 * chosen by a fixed id, passing the pane and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class DjLibraryClickRelay implements View.OnClickListener {

    public final int id;
    public final DjLibraryPane djLibraryPane;

    public DjLibraryClickRelay(DjLibraryPane djLibraryPane, int value) {
        this.id = value;
        this.djLibraryPane = djLibraryPane;
    }

    @Override
    public void onClick(View view) {
        // Ids 0 to 3 cover refreshing downloads, search, playlists and the downloads list. Ids 4
        // to 6 sort by title, BPM and artist, and 7 clears the search.
        switch (id) {
            case 0:
                DjLibraryPane.refreshDownloadsClick(this.djLibraryPane, view);
                return;
            case 1:
                DjLibraryPane.openSearch(this.djLibraryPane, view);
                return;
            case 2:
                DjLibraryPane.openPlaylists(this.djLibraryPane, view);
                return;
            case 3:
                DjLibraryPane.openDownloads(this.djLibraryPane, view);
                return;
            case 4:
                DjLibraryPane.sortByTitle(this.djLibraryPane, view);
                return;
            case 5:
                DjLibraryPane.sortByBpm(this.djLibraryPane, view);
                return;
            case 6:
                DjLibraryPane.sortByArtist(this.djLibraryPane, view);
                return;
            case 7:
                DjLibraryPane.clearSearch(this.djLibraryPane, view);
                return;
            case 8:
                DjLibraryPane.openFolders(this.djLibraryPane, view);
                return;
            case 9:
                DjLibraryPane.openRecent(this.djLibraryPane, view);
                return;
            case 10:
                DjLibraryPane.openFavorites(this.djLibraryPane, view);
                return;
            // Ids 11 and 12 target deck A or deck B. The listener carries no item, only the pane
            // and the view.
            case 11:
                DjLibraryPane.loadToDeckA(this.djLibraryPane, view);
                return;
            case 12:
                DjLibraryPane.loadToDeckB(this.djLibraryPane, view);
                return;
            // Id 13 and any unlisted value close the pane.
            default:
                DjLibraryPane.closePane(this.djLibraryPane, view);
                return;
        }
    }
}
