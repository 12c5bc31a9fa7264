/*
 * Runnable that starts a sample download through SampleLibrary with progress and done callbacks.
 * Which start method runs is decided by which constructor built the task, since neither
 * constructor takes an id.
 */
package tech.bellevo.syncwave;

import android.content.Context;

import org.json.JSONObject;

public final class SampleDownloadTask implements Runnable {

    public final int id;
    public final Context context;
    public final JSONObject json;
    public final SampleLibrary.Progress progress;
    public final SampleLibrary.Done done;

    /**
     * Context-first argument order sets id 0, so run() calls startSampleDownload.
     */
    public SampleDownloadTask(Context context, JSONObject json, SampleLibrary.Progress progress, SampleLibrary.Done done) {
        this.id = 0;
        this.context = context;
        this.json = json;
        this.progress = progress;
        this.done = done;
    }

    /**
     * JSON-first argument order sets id 1, which routes to startSampleDownloadJson. Both handlers
     * still receive the context before the json.
     */
    public SampleDownloadTask(JSONObject json, Context context, SampleLibrary.Progress progress, SampleLibrary.Done done) {
        this.id = 1;
        this.json = json;
        this.context = context;
        this.progress = progress;
        this.done = done;
    }

    @Override
    public void run() {
        switch (id) {
            case 0:
                SampleLibrary.startSampleDownload(this.context, this.json, this.progress, this.done);
                return;
            default:
                SampleLibrary.startSampleDownloadJson(this.context, this.json, this.progress, this.done);
                return;
        }
    }
}
