/*
 * Adapts one DjActivity to many callback interfaces and forwards each callback to a static handler
 * on the activity. Methods with a single meaning ignore kind, while set(int), onActivityResult and
 * got branch on it. An instance therefore has to be built with the kind that fits the slot it is
 * registered in.
 */
package tech.bellevo.syncwave;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import java.io.File;

public final class DjCallbacks implements Modal.Picked, DjViews.OnValue, SamplerSync.Master,
        TrackAnalysis.Ready, EqViews.Graphic.Change, DjActivity.BoolSet, DjActivity.IntSet,
        DjLibraryPane.LoadToDeck, RoomSession.Result, ActivityResultCallback {
    /**
     * Used only by the branching methods: 7 to 10 for set(int), 14 to 16 for onActivityResult and
     * 0 for got. Any value a switch does not list goes to that switch's default branch.
     */
    public final int kind;
    public final DjActivity activity;

    public DjCallbacks(DjActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    @Override
    public void set(boolean v) {
        DjActivity.onOtherEqToggle(activity, v);
    }

    @Override
    public void loadFile(File f, String n, int d) {
        activity.loadDownloadToDeck(f, n, d);
    }

    @Override
    public void ready(String uri, TrackAnalysis.Result r) {
        DjActivity.onAnalysisResult(activity, uri, r);
    }

    @Override
    public void set(int v) {
        switch (kind) {
            case 7: DjActivity.onOtherEqChanged(activity, v); break;
            case 8: DjActivity.applyIntChoice(activity, v); break;
            case 9: DjActivity.onOtherEq(activity, v); break;
            case 10: DjActivity.applyIntOption(activity, v); break;
            default: DjActivity.onOtherEqTap(activity, v);
        }
    }

    @Override
    public void band(int band, double db, boolean fromUser) {
        DjActivity.eqPageValue(activity, band, db, fromUser);
    }

    @Override
    public void value(double v, boolean fromUser) {
        DjActivity.crossfadeByHand(activity, v, fromUser);
    }

    /**
     * The result's type depends on kind: 14 to 16 cast it to Uri and the default casts it to
     * Boolean, so a kind that does not fit its launcher throws ClassCastException here.
     */
    @Override
    public void onActivityResult(Object v) {
        switch (kind) {
            case 14: DjActivity.onPadFile(activity, (Uri) v); break;
            case 15: DjActivity.onNewPadFile(activity, (Uri) v); break;
            case 16: DjActivity.onUriPicked(activity, (Uri) v); break;
            default: DjActivity.onNewFlag(activity, (Boolean) v);
        }
    }

    @Override
    public void ok(Object msg) { DjActivity.onRoomResult(activity, msg); }

    /**
     * Returns what invokeOnCreateValue yields for the activity, whatever kind is.
     */
    @Override
    public int deck() { return DjActivity.invokeOnCreateValue(activity); }

    /**
     * kind 0 treats the picked string as a recording format choice; any other kind passes it to
     * chooseSamplerFollowFor.
     */
    @Override
    public void got(String uri) {
        switch (kind) {
            case 0: DjActivity.onRecFormatChosen(activity, uri); break;
            default: DjActivity.chooseSamplerFollowFor(activity, uri);
        }
    }
}
