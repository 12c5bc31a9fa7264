/*
 * Click listener that loads one file with its display name onto a deck. Kind 0 calls
 * loadMixToDeckA and any other kind loadMixToDeckB, both with the pane, file, name and clicked
 * view, so only kind decides which deck receives it.
 */
package tech.bellevo.syncwave;

import android.view.View;

import java.io.File;

public final class LibraryFileClickRouter implements View.OnClickListener {
    public final int kind;
    public final DjLibraryPane pane;
    public final File file;
    public final String name;

    public LibraryFileClickRouter(DjLibraryPane pane, File file, String name, int kind) {
        this.kind = kind;
        this.pane = pane;
        this.file = file;
        this.name = name;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                DjLibraryPane.loadMixToDeckA(pane, file, name, view);
                break;
            default:
                DjLibraryPane.loadMixToDeckB(pane, file, name, view);
                break;
        }
    }
}
