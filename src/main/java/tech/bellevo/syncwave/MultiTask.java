/*
 * Runnable that carries two objects and a flag and, when run, passes them to one of eight handlers
 * selected by kind. The general constructor takes kind explicitly. The other two fix kind to 1 for
 * AppUpdate.finishCheck and 4 for DjActivity.importWrappedFile.
 */
package tech.bellevo.syncwave;

import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;

import org.json.JSONObject;

public final class MultiTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public MultiTask(int kind, Object first, Object second, boolean flag) { this.kind = kind; this.first = first; this.second = second; this.flag = flag; }

    /**
     * flag holds the restart argument and becomes finishCheck's first parameter.
     */
    public MultiTask(boolean restart, AppUpdate.Listener listener, AppUpdate.Info info) { this.kind = 1; this.flag = restart; this.first = listener; this.second = info; }

    public MultiTask(DjActivity activity, boolean importMixer, Uri encFile) { this.kind = 4; this.first = activity; this.flag = importMixer; this.second = encFile; }

    @Override
    public final void run() {
        switch (kind) {
            case 0: Subs.startCalibration((Subs) first, (MicRecorder) second, flag); break;
            case 1: AppUpdate.finishCheck(flag, (AppUpdate.Listener) first, (AppUpdate.Info) second); break;
            case 2: DjActivity.scrollToView((View) first, (ScrollView) second, flag); break;
            // Case 3 passes second before first to fit runBackupAt's parameter order, and second
            // must be a String.
            case 3: DjActivity.runBackupAt((String) second, (DjActivity) first, flag); break;
            case 4: DjActivity.importWrappedFile((DjActivity) first, flag, (Uri) second); break;
            case 5: RemoteActivity.pollStateUpdate((RemoteActivity) first, (JSONObject) second, flag); break;
            case 6: ((RoomSession) first).handle((JSONObject) second, flag); break;
            // Any kind above 6 falls here and treats first as a TvActivity and second as a String.
            default: TvActivity.onLoadChannels((TvActivity) first, (String) second, flag);
        }
    }
}
