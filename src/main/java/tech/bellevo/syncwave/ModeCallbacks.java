/*
 * Adapter that holds only a kind and implements seven callback interfaces, each forwarding to a
 * static helper in another class. of, ready and onApplyWindowInsets branch on kind, and each uses
 * its own range of values. go, at, add and onActivityResult ignore kind, so one instance can serve
 * them whatever it was built with.
 */
package tech.bellevo.syncwave;

import android.view.View;

import androidx.activity.result.ActivityResultCallback;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import java.io.IOException;
import java.util.List;

public final class ModeCallbacks implements Account.Call, DjActivity.IntLabel, TrackAnalysis.Ready, OnApplyWindowInsetsListener, SampleLibrary.Progress, SampleComposer.Keep, ActivityResultCallback {
    public final int kind;

    /**
     * Ranges: 1 to 4 for labels, 6 and 7 for analysis results, 8 and 9 for inset padding. A value
     * outside a method's range reaches that method's default branch.
     */
    public ModeCallbacks(int kind) { this.kind = kind; }

    @Override
    public Object go(Api api) throws IOException, org.json.JSONException {
        return Account.fetchPrefs(api);
    }

    @Override
    public String of(int ix) {
        switch (kind) {
            case 1: return DjActivity.otherEqName(ix);
            case 2: return DjActivity.levelLabel(ix);
            case 3: return DjActivity.getOtherEqLabel(ix);
            case 4: return DjActivity.otherEqLabel(ix);
            // Any kind other than 1 to 4 ends here, including values meant for the other methods,
            // so an instance built with 6 labels through countLabel.
            default: return DjActivity.countLabel(ix);
        }
    }

    @Override
    public void ready(String k, TrackAnalysis.Result r) {
        switch (kind) {
            case 6: DjEngine.onAnalysisLoaded(k, r); break;
            case 7: DjEngine.onAnalysisCached(k, r); break;
            // Every kind other than 6 and 7 sends the result to MixPoints.
            default: MixPoints.onResult(k, r);
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        switch (kind) {
            case 8: return Immersive.padNavInsets(v, insets);
            case 9: return Immersive.padFixedInsets(v, insets);
            // Footer padding is the fallback for every kind other than 8 and 9.
            default: return Immersive.padFooterInsets(v, insets);
        }
    }

    @Override
    public void at(int index, String name) {
        SampleLibrary.reportProgress(index, name);
    }

    @Override
    public void add(List files) {
        SamplePackActivity.addPicked(files);
    }

    /**
     * The cast assumes the launcher returns a Boolean; any other result type throws
     * ClassCastException.
     */
    @Override
    public void onActivityResult(Object r) { RoomActivity.onRequestResult((Boolean) r); }
}
