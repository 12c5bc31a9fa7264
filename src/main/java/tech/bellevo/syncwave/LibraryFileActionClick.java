/*
 * Click listener that carries one file from DjLibraryPane. Kind 0 passes the pane, file and
 * clicked view to shareMixFile, and any other kind to onFileAction.
 */
package tech.bellevo.syncwave;

import android.view.View;

import java.io.File;

public final class LibraryFileActionClick implements View.OnClickListener {
    public final int kind;
    public final DjLibraryPane pane;
    public final File file;

    public LibraryFileActionClick(DjLibraryPane pane, File file, int kind) {
        this.kind = kind;
        this.pane = pane;
        this.file = file;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                DjLibraryPane.shareMixFile(pane, file, view);
                break;
            default:
                DjLibraryPane.onFileAction(pane, file, view);
                break;
        }
    }
}
