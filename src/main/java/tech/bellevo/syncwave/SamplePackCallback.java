/*
 * Activity results are cast to a List and sent to importSounds for kind 1 or importBundle for any
 * other kind. done casts its result to a JSONArray and passes it with the error string to
 * populateLibrary, whatever the kind. One instance can therefore serve both callback roles.
 */
package tech.bellevo.syncwave;

import java.util.List;

import org.json.JSONArray;

/* Forwards sample-library and activity-result callbacks to SamplePackActivity;
   kind picks the handler for the activity result. */
public final class SamplePackCallback implements SampleLibrary.Done, androidx.activity.result.ActivityResultCallback {

    public final int kind;

    public final SamplePackActivity activity;

    public SamplePackCallback(SamplePackActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (kind) {
            case 1:
                SamplePackActivity.importSounds(activity, (List) result);
                return;
            default:
                SamplePackActivity.importBundle(activity, (List) result);
        }
    }

    @Override
    public void done(Object result, String err) {
        SamplePackActivity.populateLibrary(activity, (JSONArray) result, err);
    }
}
