/*
 * Routes clicks from LibraryPane's buttons to its static handlers, passing along the pane and the
 * clicked view; the kind given at construction fixes which handler a listener instance calls for
 * its whole life.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Forwards a click to one of LibraryPane's handlers, chosen by kind.
public final class LibraryPaneClickListener implements View.OnClickListener {
    public final LibraryPane pane;
    public final int kind;

    public LibraryPaneClickListener(LibraryPane pane, int kind) {
        this.kind = kind;
        this.pane = pane;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                LibraryPane.onBackClicked(pane, view);
                break;
            case 1:
                LibraryPane.clearSearchBox(pane, view);
                break;
            case 2:
                LibraryPane.pickFilesClicked(pane, view);
                break;
            case 3:
                LibraryPane.submitClicked(pane, view);
                break;
            case 4:
                LibraryPane.refreshFromButton(pane, view);
                break;
            case 5:
                LibraryPane.openSortMenu(pane, view);
                break;
            case 6:
                LibraryPane.setListOn(pane, view);
                break;
            case 7:
                LibraryPane.setGridOn(pane, view);
                break;
            // Kind 8 and every value outside 0 to 7 reach requestPermission, so an out-of-range
            // kind still calls a handler.
            default:
                LibraryPane.requestPermission(pane, view);
                break;
        }
    }
}
