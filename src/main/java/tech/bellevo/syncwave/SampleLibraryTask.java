/*
 * Runnable that calls SampleLibrary.reloadSamples for id 0 or loadSamples for any other id,
 * passing the captured context and done callback.
 */
package tech.bellevo.syncwave;

import android.content.Context;

public final class SampleLibraryTask implements Runnable {

    public final int id;
    public final Context context;
    public final SampleLibrary.Done done;

    public SampleLibraryTask(Context context, SampleLibrary.Done done, int value) {
        this.id = value;
        this.context = context;
        this.done = done;
    }

    @Override
    public void run() {
        // Both branches take the same arguments, so only the id decides between reloading and
        // loading.
        switch (id) {
            case 0:
                SampleLibrary.reloadSamples(this.context, this.done);
                return;
            default:
                SampleLibrary.loadSamples(this.context, this.done);
                return;
        }
    }
}
