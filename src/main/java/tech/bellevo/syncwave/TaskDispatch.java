/*
 * Runs one of thirty static handlers chosen by kind, passing target and extra cast to that
 * handler's types; kinds 0 to 28 are listed and any other value reaches
 * RoomActivity (it takes the room config). The three final fields are the whole state, so one class carries
 * many different deferred calls with their arguments bound at construction. It picks no thread
 * itself; the handler runs on whatever thread calls run().
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Runnable that forwards to a static handler chosen by [kind]. */
public final class TaskDispatch implements Runnable {
    public final int kind;
    public final Object target;
    public final Object extra;

    public TaskDispatch(Object target, Object extra, int kind) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Each case casts only when run, so a mismatched kind and argument pair fails with
        // ClassCastException at run time, not at construction.
        switch (kind) {
            case 0: RemoteServer.serveSocket((RemoteServer) target, (Socket) extra); return;
            case 1: RemoteServer.commandPlayer((RemoteServer.Player) target, (String) extra); return;
            case 2: RemoteServer.notifyPaired((RemoteServer) target, (RemoteServer.CodeListener) extra); return;
            case 3: RoomSession.onScreenAction((RoomSession) target, (String) extra); return;
            case 4: SampleLibrary.finishSample((SampleLibrary.Done) target, (String) extra); return;
            case 5: SongPicker.pickTrack((SongPicker) target, (Track) extra); return;
            case 6: SongPicker.applyQuery((SongPicker) target, (String) extra); return;
            case 7: SongPicker.showResults((SongPicker) target, (List) extra); return;
            case 8: Subs.onOneError((Subs) target, (Exception) extra); return;
            case 9: Subs.pushEqToRoom((Subs) target, (EqSettings) extra); return;
            // Kinds 10 and 14 take a String as target rather than an owning object.
            case 10: TrackAnalysis.loadInBackground((String) target, (TrackAnalysis.Ready) extra); return;
            case 11: TvActivity.onBindLogo((TvActivity) target, (TvActivity.Holder) extra); return;
            case 12: ((LanScan.Listener) target).onRoom((LanScan.Room) extra); return;
            case 13: TvHomeActivity.removeHost((TvHomeActivity) target, (String) extra); return;
            case 14: Waveform.decodeInBackground((String) target, (Waveform.Ready) extra); return;
            case 15: YouTubeSync.onArmedPlay((YouTubeSync) target, (String) extra); return;
            case 16: YouTubeSync.Bridge.onQualities((YouTubeSync.Bridge) target, (String) extra); return;
            // Kinds 17, 21 and 22 need only a Context as target.
            case 17: YtPrep.fetchAudio((Context) target, (String) extra); return;
            case 18: ((AccountActivity) target).showPicture((Bitmap) extra); return;
            case 19: ((AccountActivity) target).gotPicture((Uri) extra); return;
            case 20: ((AccountActivity) target).loadThumb((String) extra); return;
            case 21: App.toast((Context) target, (CharSequence) extra); return;
            case 22: AppUpdate.check((Context) target, (AppUpdate.Listener) extra); return;
            case 23: CoverView.loadThumbAsync((CoverView) target, (String) extra); return;
            case 24: DjActivity.onPlaySessionList((DjActivity) target, (ArrayList) extra); return;
            case 25: DjActivity.onPickedUri((DjActivity) target, (Uri) extra); return;
            case 26: DjActivity.applySongs((DjActivity) target, (List) extra); return;
            case 27: ((MainActivity) target).afterPermsAsked((String[]) extra); return;
            case 28: ((MainActivity) target).doCreateRoom((String) extra); return;
            default: ((RoomActivity) target).config = (JSONObject) extra; return;
        }
    }
}
