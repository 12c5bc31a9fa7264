/*
 * Stands in for six callback interfaces at once, forwarding each callback to a static handler
 * together with the three objects it was built with. Only got(String) looks at kind; every other
 * callback always reaches the same handler whatever kind holds. The fields are untyped and cast
 * per callback, so an instance must be built with the types its receiving handler expects or a
 * ClassCastException follows.
 */
package tech.bellevo.syncwave;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import java.io.File;
import java.util.Set;

public final class MultiCallback implements Modal.Picked, TrackAnalysis.Ready, SampleLibrary.Done, EqViews.OnValue, Modal.Saved, RoomSession.Result {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public MultiCallback(Object a, Object b, Object c, int kind) {
        this.kind = kind;
        this.first = a;
        this.second = b;
        this.third = c;
    }
    /**
     * The reported value a is cast to Integer, so the caller must report an Integer here.
     */
    @Override
    public void done(Object a, String b) {
        SampleLibrary.handleDone((Context)first, (String)second, (Runnable)third, (Integer)a, b);
    }
    @Override
    public void got(String b) {
        switch (kind) {
            case 0:
                DjActivity.loadDownloadFor((DjActivity)first, (String)second, (File)third, b);
                break;
            case 1:
                DjActivity.confirmDeleteSkinAt((DjActivity)first, (DjSkin.Pack)second, (Modal)third, b);
                break;
            // Here third is passed before second, unlike the other two cases.
            default:
                DjLibraryPane.finishDeleteMix((DjLibraryPane)first, (File)third, (String)second, b);
                break;
        }
    }
    /**
     * This takes third before second, so the String argument lands in second, the field the
     * String-cast callbacks read.
     */
    public MultiCallback(Object a, Object c, String b, int kind) {
        this.kind = kind;
        this.first = a;
        this.third = c;
        this.second = b;
    }
    @Override
    public void got(Set v) {
        TvActivity.forwardPickMany((TvActivity)first, (String)second, (Dialog)third, v);
    }
    @Override
    public void ready(String u, TrackAnalysis.Result r) {
        DjEngine.onIntroScanned((DjEngine)first, (String)second, (DjEngine.Deck)third, u, r);
    }
    @Override
    public void value(double v, boolean live) {
        Subs.onBandChanged((Subs)first, (TextView)second, (EqViews.OnValue)third, v, live);
    }
    @Override
    public void ok(Object s) {
        ShareActivity.runPost((ShareActivity)first, (RoomSession)third, (String)second, s);
    }
}
