/*
 * Implements many single-method callback interfaces in one class, so one instance wrapping a
 * target can be passed wherever any of them is needed. Most methods ignore kind and cast target
 * straight to the type that use expects; only value and onActivityResult switch on it. The go
 * method fetches /me from the given Api, saves its JSON text under the auth.user preference using
 * the target as a Context, and returns the object.
 */
package tech.bellevo.syncwave;

import kotlin.Unit;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import com.journeyapps.barcodescanner.ScanIntentResult;

import java.io.IOException;

// Shared callback object; kind picks the target where one interface has several uses.
public final class CallbackRouter implements Account.Call, EqViews.OnValue, LanUdp.Found, androidx.activity.result.ActivityResultCallback, AtvRemote.CodeAsk, SampleLibrary.Progress, TvActivity.OnBitmap, Modal.Picked, kotlin.jvm.functions.Function3<Float, Long, String, Unit> {
    public final int kind;
    public final Object target;
    public CallbackRouter(Object t, int kind) { this.kind = kind; this.target = t; }
    // OnValue
    @Override public void value(double v, boolean fromUser) {
        // Kind 1 drives a DJ knob; any other kind treats the target as an EQ vertical slider.
        switch (kind) {
            case 1: ((DjViews.Knob) target).notifyValue(v, fromUser); break;
            default: EqViews.VSlider.notifyValue((EqViews.VSlider) target, v, fromUser); break;
        }
    }
    // LanUdp.Found
    @Override public void onRoom(String ip, String room, String kind) { ((LanBeacon.Found) target).onRoom(ip, room, kind); }
    // CodeAsk
    @Override public void ask(AtvRemote.Tv tv) { RemoteActivity.askTvCodeFor((RemoteActivity) target, tv); }
    // SampleLibrary.Progress
    @Override public void at(int done, String word) { SamplePackActivity.showShareProgress((TextView) target, done, word); }
    /**
     * Kotlin Function3 entry point: the progress, byte count and word go to the YouTube audio
     * progress target, and its Unit result is returned to the Kotlin caller.
     */
    @Override public Unit invoke(Float progress, Long bytes, String word) { return YoutubeAudio.reportProgress((YoutubeAudio.Progress) target, progress, bytes, word); }
    // TvActivity.OnBitmap
    @Override public void got(Bitmap b) { ((ImageView) target).setImageBitmap(b); }
    /**
     * Shares its name with the Bitmap got but takes a String, which it forwards as a URL to a
     * TvActivity.Pick target.
     */
    @Override public void got(String url) { ((TvActivity.Pick) target).got(url); }
    // Account.Call
    @Override public Object go(Api a) throws IOException { org.json.JSONObject me = a.get("/me"); Prefs.put((Context) target, "auth.user", me.toString()); return me; }
    // ActivityResultCallback
    @Override public void onActivityResult(Object o) {
        // Kind 4 treats the result as a barcode scan; any other kind treats it as a picked picture
        // Uri for the account screen.
        switch (kind) {
            case 4: QrJoin.onScanResult((QrJoin.OnCode) target, (ScanIntentResult) o); break;
            default: ((AccountActivity) target).gotPicture((Uri) o); break;
        }
    }
}
