/*
 * Stands in for many small callbacks: it implements ten callback interfaces, and each method casts
 * the stored outer and arg to the types its kind expects. It then calls a static handler or, in
 * go, runs an Api request. The methods value, got(Bitmap) and at ignore kind. A kind paired with
 * mismatched objects fails with ClassCastException when the callback fires.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;

/** Implements several listener interfaces and routes each callback to one
 * static target method, chosen by {@code kind}. */
public final class DispatchCallback implements Account.Call, Modal.Picked, EqViews.OnValue, DjLibraryPane.ThumbLoader, RoomSession.Result, LibraryPane.Loader, SampleLibrary.Done, TrackAnalysis.Ready, SampleLibrary.Progress, TvActivity.OnBitmap {
    /**
     * Its role changes with kind: for example the email for go kind 0, the JSONObject body for
     * kind 1, and the JPEG bytes for other go kinds.
     */
    public final Object outer;   // varies by kind
    /**
     * For example the phone for go kind 0, and the Context that receives the cached profile for
     * the other go kinds.
     */
    public final Object arg;     // varies by kind
    public final int kind;

    /**
     * General constructor: the caller must store objects that match the casts of the method this
     * instance will be invoked through.
     */
    public DispatchCallback(Object o, Object a, int k) { outer = o; arg = a; kind = k; }

    @Override public void got(String s) {
        switch (kind) {
            case 3: DjActivity.onSessionPicked((DjActivity)outer,
                    (DjSessions.Session)arg, s); return;
            // Any kind other than 3 treats outer and arg as two Runnables.
            default: DjActivity.confirmLoadDeckAction(
                    (Runnable)outer, (Runnable)arg, s); return;
        }
    }

    @Override public void value(double v, boolean fromUser) {
        // Ignores kind and always needs a DjActivity and a TextView.
        DjActivity.invokeEqPage((DjActivity)outer, (TextView)arg, v, fromUser);
    }

    @Override public Bitmap load() {
        switch (kind) {
            case 6: return DjLibraryPane.downloadArt((DjLibraryPane)outer, (AudioDownloads.Item)arg);
            case 7: return DjLibraryPane.songArt((DjLibraryPane)outer, (DjSessions.Song)arg);
            // Kinds other than 6 and 7 load MusicLibrary song art.
            default: return LibraryPane.loadSongArt((LibraryPane)outer, (MusicLibrary.Song)arg);
        }
    }

    @Override public void got(Bitmap bm) {
        TvActivity.relayBindLogo((TvActivity)outer, (TvActivity.Holder)arg, bm);
    }

    @Override public Object go(Api api) throws IOException, JSONException {
        switch (kind) {
            // A null email or phone becomes an empty string, so both keys are always sent;
            // org.json's put removes a key whose value is null.
            case 0: return api.post("/auth/check", new JSONObject().put("email", outer == null ? "" : outer).put("phone", arg == null ? "" : arg));
            // Posts the profile body and caches the reply under auth.user before returning it; if
            // post throws, the cache is left unchanged.
            case 1: { JSONObject me = api.post("/me", (JSONObject)outer); Prefs.put((Context)arg, "auth.user", me.toString()); return me; }
            // Uploads the bytes as a form field named picture, then caches the returned profile
            // the same way.
            default: { JSONObject me = api.uploadForm("/me/picture", "picture", "picture.jpg", "image/jpeg", (byte[])outer); Prefs.put((Context)arg, "auth.user", me.toString()); return me; }
        }
    }

    @Override public void ok(Object res) {
        switch (kind) {
            case 8: LibraryPane.onLinkAdded((LibraryPane)outer, (RoomSession)arg, res); return;
            case 10: Menus.onPlaylistSaved((Menus)outer, (EditText)arg, res); return;
            case 11: Menus.finishDeleteRoom((Menus)outer, (RoomSession)arg, res); return;
            case 17: SongPicker.onTrackResult((SongPicker)outer, (Track)arg, res); return;
            case 18: Subs.onLayoutSet((Subs)outer, (Map.Entry)arg, res); return;
            case 19: Subs.followCalibration((Subs)outer, (MicRecorder)arg, res); return;
            // Every kind not listed, including 0, routes to RoomSession.onClaimReply.
            default: RoomSession.onClaimReply((RoomSession)outer, (RoomSession.Result)arg, res); return;
        }
    }

    // SampleLibrary.Done
    @Override public void done(Object res, String err) {
        switch (kind) {
            case 12: SampleLibrary.onPadLibraryLoaded((Context)outer, (Runnable)arg, (JSONArray)res, err); return;
            // Other kinds expect res to be a String, unlike the JSONArray of kind 12.
            default: SamplePackActivity.onPackDone((SamplePackActivity)outer, (AlertDialog)arg, (String)res, err); return;
        }
    }

    // SampleLibrary.Progress
    @Override public void at(int cur, String total) {
        // Ignores kind and always needs a ProgressBar and a TextView.
        SamplePackActivity.updateDownloadProgress((ProgressBar)outer, (TextView)arg, cur, total);
    }

    // TrackAnalysis.Ready
    @Override public void ready(String src, TrackAnalysis.Result res) {
        switch (kind) {
            case 14: SamplePackActivity.applyDetectedAnalysis((SamplePackActivity)outer, (DjSampler.PadSpec)arg, src, res); return;
            // Kind 15 keeps the activity in arg and the source string in outer, the reverse of
            // kind 14's layout.
            default: SamplePackActivity.applyAnalysisIfCurrent((SamplePackActivity)arg, (String)outer, src, res); return;
        }
    }

    /**
     * Dedicated constructor for kind 15, placing activity and src where the default ready branch
     * reads them.
     */
    public DispatchCallback(SamplePackActivity activity, String src) {
        kind = 15;
        arg = activity;
        outer = src;
    }
}
