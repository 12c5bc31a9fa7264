/*
 * Holds the activity and the update info, so one listener class can serve both update buttons with
 * the same data.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click listener for the update prompt buttons.
public final class MainClickListener2 implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final AppUpdate.Info info;
    public MainClickListener2(MainActivity a, AppUpdate.Info info, int kind) { this.kind = kind; this.activity = a; this.info = info; }
    @Override
    public void onClick(View v) {
        // Kind 0 starts the download; any other kind calls openUpdateBrowser with the same info.
        switch (kind) {
            case 0: activity.downloadUpdate(info, v); break;
            default: activity.openUpdateBrowser(info, v); break;
        }
    }
}
