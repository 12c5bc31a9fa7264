/*
 * Forwards a finished media scan's path and uri to a static handler: kind 0 to
 * AudioDownloads.onScanned, any other kind to DjRecorder.onMediaStopped. Only kind is stored, so
 * the handlers receive no owning object.
 */
package tech.bellevo.syncwave;

import android.media.MediaScannerConnection;
import android.net.Uri;

/** Media-scan listener that forwards to a static handler chosen by [kind]. */
public final class ScanDispatch implements MediaScannerConnection.OnScanCompletedListener {
    public final int kind;

    public ScanDispatch(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        switch (kind) {
            case 0: AudioDownloads.onScanned(path, uri); return;
            default: DjRecorder.onMediaStopped(path, uri); return;
        }
    }
}
