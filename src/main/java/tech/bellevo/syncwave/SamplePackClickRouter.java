/*
 * Click listener for the SamplePackActivity screen that holds only the activity. kind picks one of
 * twenty-two static handlers, and each gets the activity and the clicked view. Every mapping from
 * number to handler lives in this switch alone, so callers that pass a literal kind depend on the
 * case order staying fixed.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class SamplePackClickRouter implements View.OnClickListener {
    public final int kind;
    public final SamplePackActivity activity;

    public SamplePackClickRouter(SamplePackActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 20 are explicit and each maps to exactly one handler. Nothing is cast, so no
        // kind can throw ClassCastException here.
        switch (kind) {
            case 0:
                SamplePackActivity.togglePreviewClick(activity, view);
                break;
            case 1:
                SamplePackActivity.playFromInCrop(activity, view);
                break;
            case 2:
                SamplePackActivity.resetHeadToCrop(activity, view);
                break;
            case 3:
                // Kinds 3 to 6 are the four zoom handlers. Moving any of them changes which zoom a
                // button triggers.
                SamplePackActivity.zoomInWave(activity, view);
                break;
            case 4:
                SamplePackActivity.zoomOutWave(activity, view);
                break;
            case 5:
                SamplePackActivity.zoomToFitWave(activity, view);
                break;
            case 6:
                SamplePackActivity.zoomToCropWave(activity, view);
                break;
            case 7:
                SamplePackActivity.toggleDemoBeat(activity, view);
                break;
            case 8:
                SamplePackActivity.alignBeatsToCrop(activity, view);
                break;
            case 9:
                SamplePackActivity.goBackClick(activity, view);
                break;
            case 10:
                SamplePackActivity.startNewPackClick(activity, view);
                break;
            case 11:
                SamplePackActivity.pickBundleFromCreate(activity, view);
                break;
            case 12:
                SamplePackActivity.fixCurrentSound(activity, view);
                break;
            case 13:
                SamplePackActivity.pickSampleFiles(activity, view);
                break;
            case 14:
                SamplePackActivity.restoreOriginal(activity, view);
                break;
            case 15:
                // Kind 15 opens the pack menu. Its choices then come back through PopupItemRouter,
                // not through this class.
                SamplePackActivity.openPackMenu(activity, view);
                break;
            case 16:
                SamplePackActivity.toggleEnabledPad(activity, view);
                break;
            case 17:
                SamplePackActivity.refreshLibrary(activity, view);
                break;
            case 18:
                SamplePackActivity.copyExamplePreset(activity, view);
                break;
            case 19:
                SamplePackActivity.renameSoundClick(activity, view);
                break;
            case 20:
                SamplePackActivity.previousSoundClick(activity, view);
                break;
            // Kind 21 and every value outside 0 to 20 reach nextSoundClick, so a bad kind quietly
            // advances the sound instead of failing.
            default:
                SamplePackActivity.nextSoundClick(activity, view);
                break;
        }
    }
}
