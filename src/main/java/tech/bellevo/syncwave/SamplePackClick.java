/*
 * On click, passes the captured activity, path, sub string and clicked view to one of four static
 * SamplePackActivity handlers. These load into the sampler, handle a path click, load on deck A,
 * or load on both decks.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click listener carrying a path pair into SamplePackActivity, dispatching on kind.
public final class SamplePackClick implements View.OnClickListener {
    public final int kind;
    public final SamplePackActivity activity;
    public final String path, sub;

    public SamplePackClick(SamplePackActivity activity, String path, String sub, int kind) {
        this.kind = kind;
        this.activity = activity; this.path = path; this.sub = sub;
    }

    @Override
    public final void onClick(View v) {
        // Kinds 0 to 2 choose the first three handlers. Any other value, including negatives,
        // loads both decks.
        switch (kind) {
            case 0: SamplePackActivity.loadLibraryIntoSampler(activity, path, sub, v); return;
            case 1: SamplePackActivity.onLibraryPathClick(activity, path, sub, v); return;
            case 2: SamplePackActivity.loadOnDeckA(activity, path, sub, v); return;
            default: SamplePackActivity.loadOnBothDecks(activity, path, sub, v); return;
        }
    }
}
