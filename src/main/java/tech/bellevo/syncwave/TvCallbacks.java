/*
 * One object serves three TvActivity callback types. Only the activity-result callback reads kind.
 * The bitmap and string callbacks always call the same handler, whatever kind was given.
 */
package tech.bellevo.syncwave;

import android.graphics.Bitmap;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

// Bitmap, pick and activity-result callbacks for TvActivity; results dispatch on kind.
public final class TvCallbacks implements TvActivity.OnBitmap, TvActivity.Pick, ActivityResultCallback<ActivityResult> {
    public final int kind;
    public final TvActivity activity;

    public TvCallbacks(TvActivity activity, int kind) { this.kind = kind; this.activity = activity; }

    /**
     * Every bitmap goes to onIdleBitmap.
     */
    @Override
    public void got(Bitmap bmp) { TvActivity.onIdleBitmap(activity, bmp); }

    @Override
    public void got(String k) { TvActivity.onPaintChipsText2(activity, k); }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Kind 2 delivers the result and kind 3 relays it. Kinds 0 and 1, and any other value,
        // forward it.
        switch (kind) {
            case 2: TvActivity.deliverResult(activity, result); return;
            case 3: TvActivity.relayNewResult(activity, result); return;
            default: TvActivity.forwardActivityResult(activity, result); return;
        }
    }
}
