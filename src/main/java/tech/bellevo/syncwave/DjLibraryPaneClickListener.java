/*
 * Sends a click on a library tab to DjLibraryPane.tabMenu when which is 0, and to
 * DjLibraryPane.selectTab for any other value. Each call receives the pane, the tab position
 * captured at construction and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click handler for a library tab position, picked by which.
public final class DjLibraryPaneClickListener implements View.OnClickListener {
    public final int which;
    public final DjLibraryPane pane;
    public final int position;
    public DjLibraryPaneClickListener(DjLibraryPane pane, int position, int which) { this.which = which; this.pane = pane; this.position = position; }
    @Override
    public void onClick(View view) {
        switch (which) {
            case 0: DjLibraryPane.tabMenu(this.pane, this.position, view); return;
            default: DjLibraryPane.selectTab(this.pane, this.position, view); return;
        }
    }
}
