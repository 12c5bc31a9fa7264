/*
 * One object fulfils three callback interfaces for a single pane.
 */
package tech.bellevo.syncwave;

/** Download, pick and browse callbacks forwarded to a {@link DjLibraryPane}. */
public final class LibraryPaneCallbacks implements AudioDownloads.Done, SongPicker.Picked, SongPicker.Browse {
    public final DjLibraryPane pane;

    public LibraryPaneCallbacks(DjLibraryPane pane) {
        this.pane = pane;
    }

    @Override
    public void done(AudioDownloads.Item item) {
        DjLibraryPane.showDownloadResult(pane, item);
    }

    @Override
    public void open(String url) {
        // Unlike the other two callbacks, this calls an instance method on the pane directly
        // rather than a static helper.
        pane.openBrowser(url);
    }

    @Override
    public void picked(int i, String str) {
        DjLibraryPane.songPickedFrom(pane, i, str);
    }
}
