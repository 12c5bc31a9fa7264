/*
 * Click listener that hands a list from DjLibraryPane to one of two handlers. Kind 0 selects all
 * downloads and any other kind deletes the selection. The list is a raw List and is passed on
 * unchecked.
 */
package tech.bellevo.syncwave;

import android.view.View;

import java.util.List;

public final class LibraryPaneListClick implements View.OnClickListener {
    public final int kind;
    public final DjLibraryPane pane;
    public final List list;

    public LibraryPaneListClick(DjLibraryPane pane, List list, int kind) {
        this.kind = kind;
        this.pane = pane;
        this.list = list;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                DjLibraryPane.selectAllDownloads(pane, list, view);
                break;
            default:
                DjLibraryPane.deleteSelectedClick(pane, list, view);
                break;
        }
    }
}
