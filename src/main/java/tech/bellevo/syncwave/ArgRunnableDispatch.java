/*
 * Defers a call to one of many static handlers: the caller captures up to three arguments plus a
 * kind code, hands the object to whatever runs Runnables, and run() casts the stored objects to
 * the types the chosen handler expects. The kind must agree with the real argument types, because
 * a mismatch only shows up as a ClassCastException when run() executes, not at construction. The
 * second constructor stores its JSONObject in t2 and its other argument in t3, which is the layout
 * kinds 1 and 4 read.
 */
package tech.bellevo.syncwave;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import androidx.appcompat.app.AlertDialog;

/** Runnable that forwards up to three captured arguments to a static handler, chosen by kind. */
public final class ArgRunnableDispatch implements Runnable {
    public final Object t1;
    public final Object t2;
    public final Object t3;

    /**
     * Picks the handler in run(). Values 0 to 20 have their own cases, and any other value,
     * negative ones included, falls to the default branch.
     */
    public final int kind;

    /**
     * Keeps argument order. Overload resolution picks this constructor only when the third
     * argument's static type is not JSONObject.
     */
    public ArgRunnableDispatch(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.t1 = obj;
        this.t2 = obj2;
        this.t3 = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each cast applies to the stored field as it is, so a null argument passes through the
        // cast and reaches the handler as null.
        switch (this.kind) {
            case 0:
                SongPicker.applySongs((SongPicker) this.t1, (JSONObject) this.t2, (ArrayList) this.t3);
                break;
            case 1:
                // The Api comes from t3 and the JSONObject from t2, which matches the slot swap
                // done by the JSONObject constructor.
                SongPicker.fetchSongs((SongPicker) this.t1, (Api) this.t3, (JSONObject) this.t2);
                break;
            case 2:
                SplashActivity.retryBlocked((SplashActivity) this.t1, (boolean[]) this.t2, (Modal) this.t3);
                break;
            case 3:
                StoreSync.fetchBody((Context) this.t1, (Activity) this.t2, (Runnable) this.t3);
                break;
            case 4:
                // Same layout as kind 1: the MicRecorder is in t3 and the JSONObject in t2.
                Subs.followOne((Subs) this.t1, (MicRecorder) this.t3, (JSONObject) this.t2);
                break;
            case 5:
                Thumbs.applyIfTagged((String) this.t1, (ImageView) this.t2, (Bitmap) this.t3);
                break;
            case 6:
                TrackAnalysis.scanIntroInBackground((String) this.t1, (Map) this.t2, (TrackAnalysis.Ready) this.t3);
                break;
            case 7:
                TvActivity.onPinConfirm((TvActivity) this.t1, (EditText) this.t2, (Modal) this.t3);
                break;
            case 8:
                TvActivity.onFailChannels((TvActivity) this.t1, (IptvStore.Channel) this.t2, (IptvStore.Channel) this.t3);
                break;
            case 9:
                TvActivity.onSorryDialog0((TvActivity) this.t1, (Modal) this.t2, (IptvStore.Channel) this.t3);
                break;
            case 10:
                TvHomeActivity.runUpdateDialogAction((TvHomeActivity) this.t1, (Modal) this.t2, (AppUpdate.Info) this.t3);
                break;
            case 11:
                Waveform.notifyReady((Waveform.Ready) this.t1, (String) this.t2, (float[]) this.t3);
                break;
            case 12:
                YouTubeDeck.fetchThumb((YouTubeDeck) this.t1, (String) this.t2, (String) this.t3);
                break;
            case 13:
                YouTubeDeck.applyThumb((YouTubeDeck) this.t1, (String) this.t2, (Bitmap) this.t3);
                break;
            case 14:
                ((AccountActivity) this.t1).usePicture((Bitmap) this.t2, (byte[]) this.t3);
                break;
            case 15:
                CoverView.applyThumb((CoverView) this.t1, (String) this.t2, (Bitmap) this.t3);
                break;
            case 16:
                DjActivity.holdToRepeatTouch((BooleanSupplier) this.t1, (View) this.t2, (Runnable[]) this.t3);
                break;
            case 17:
                // t2 is passed before the activity in t1, the reverse of field order.
                DjActivity.runRunnables((Runnable) this.t2, (DjActivity) this.t1, (Runnable[]) this.t3);
                break;
            case 18:
                RoomSession.onCallFailed((RoomSession) this.t1, (Exception) this.t2, (Runnable) this.t3);
                break;
            case 19:
                SamplePackActivity.importBundleInBackground((SamplePackActivity) this.t1, (List) this.t2, (AlertDialog) this.t3);
                break;
            case 20:
                SkinImportActivity.runImport((SkinImportActivity) this.t1, (Context) this.t2, (Uri) this.t3);
                break;
            default:
                // Catches kind 21 and every value outside 0 to 20, so an unexpected kind still
                // casts t1 to TvActivity.
                TvActivity.onShowPanelClick1((TvActivity) this.t1, (View) this.t2, (ImageButton) this.t3);
                break;
        }
    }

    /**
     * Java chooses this overload whenever the third argument is statically a JSONObject, because
     * it is more specific. It puts obj2 into t3 and the JSONObject into t2.
     */
    public ArgRunnableDispatch(Object obj, Object obj2, JSONObject jsonObject, int i) {
        this.kind = i;
        this.t1 = obj;
        this.t3 = obj2;
        this.t2 = jsonObject;
    }
}
