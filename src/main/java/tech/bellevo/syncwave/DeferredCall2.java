/*
 * One Runnable type that defers any of nine static calls, each taking a target and four further
 * arguments. The arguments are stored as Object and cast back in run(). The general constructor
 * takes the id explicitly, while the three typed constructors fix ids 1, 0 and 2. Field order does
 * not follow call order, so each constructor must place its arguments in the fields its case
 * reads.
 */
package tech.bellevo.syncwave;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class DeferredCall2 implements Runnable {

    public final int id;
    public final Object target;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * General constructor: arguments are stored in order as target, then first to fourth. Each
     * must already have the type the chosen case casts it to, or run() throws ClassCastException.
     */
    public DeferredCall2(Object o, Object o2, Object o3, Object o4, Object o5, int value) {
        this.id = value;
        this.target = o;
        this.first = o2;
        this.second = o3;
        this.third = o4;
        this.fourth = o5;
    }

    @Override
    public void run() {
        // Any id outside 0 to 7 falls through to RoomSession.sendRequest.
        switch (id) {
            case 0:
                // Example: built with (engine, "a", deck, track, "b"), this case calls
                // onYouTubeReady(engine, "a", deck, track, "b"). That works because the typed
                // constructor stores text2 in second, and this call reads second last.
                DjEngine.onYouTubeReady((DjEngine) this.target, (String) this.first, (DjEngine.Deck) this.third,
                        (Track) this.fourth, (String) this.second);
                return;
            case 1:
                // Here target holds the Set rather than an object to call on. probeHost is static
                // and takes the host string first.
                LanScan.probeHost((String) this.first, (Set) this.target, (LanScan.Listener) this.second,
                        (AtomicInteger) this.third, (ScanBatch) this.fourth);
                return;
            case 2:
                LibraryPane.queueSongInRoom((LibraryPane) this.target, (MusicLibrary.Song) this.third,
                        (RoomSession) this.fourth, (String) this.first, (String) this.second);
                return;
            case 3:
                SamplePackActivity.showPackSounds((SamplePackActivity) this.target, (List) this.first,
                        (TextView) this.second, (DjSampler.CustomPack) this.third, (AlertDialog) this.fourth);
                return;
            case 4:
                SamplePackActivity.checkPadSample((SamplePackActivity) this.target, (DjSampler.PadSpec) this.first,
                        (SampleCheck.Options) this.second, (AlertDialog) this.third, (DjSampler.CustomPack) this.fourth);
                return;
            case 5:
                TvActivity.showBitmap(this.target, (ImageView) this.first, (Bitmap) this.second,
                        (TvActivity.OnBitmap) this.third, (Runnable) this.fourth);
                return;
            case 6:
                DjActivity.updateDeckLabels((DjActivity) this.target, (TextView) this.first, (TextView) this.second,
                        (TextView) this.third, (TextView) this.fourth);
                return;
            case 7:
                MainActivity.showAccountInfo((MainActivity) this.target, (TextView) this.first, (TextView) this.second,
                        (View) this.third, (LinearLayout) this.fourth);
                return;
            default:
                RoomSession.sendRequest((RoomSession) this.target, (String) this.first, (String) this.second,
                        (String) this.third, (RoomSession.Result) this.fourth);
                return;
        }
    }

    /**
     * Typed constructor for the LAN probe case. It stores the Set in target so that run() passes
     * it as probeHost's second argument.
     */
    public DeferredCall2(String host, Set seen, LanScan.Listener listener, AtomicInteger counter, ScanBatch batch) {
        this.id = 1;
        this.first = host;
        this.target = seen;
        this.second = listener;
        this.third = counter;
        this.fourth = batch;
    }

    public DeferredCall2(DjEngine engine, String text, DjEngine.Deck deck, Track track, String text2) {
        this.id = 0;
        this.target = engine;
        this.first = text;
        this.third = deck;
        this.fourth = track;
        this.second = text2;
    }

    /**
     * Stores song in third and session in fourth, so case 2 passes pane, song, session, text and
     * text2 in that order.
     */
    public DeferredCall2(LibraryPane pane, MusicLibrary.Song song, RoomSession session, String text, String text2) {
        this.id = 2;
        this.target = pane;
        this.third = song;
        this.fourth = session;
        this.first = text;
        this.second = text2;
    }
}
