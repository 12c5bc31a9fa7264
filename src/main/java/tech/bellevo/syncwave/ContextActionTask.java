/*
 * Runnable that carries a Context and runs one of two context-based jobs, chosen by an integer
 * kind.
 */
package tech.bellevo.syncwave;

import android.content.Context;

final public class ContextActionTask implements Runnable {
    public final Context contextVal;
    public final int kind;

    public ContextActionTask(Context context, int kind){
        this.kind = kind;
        this.contextVal=context;
    }

    @Override final public void run() {
        // Kind 0 runs TvPrefs.syncNow; every other kind runs YoutubeAudio.checkUpdate, both with
        // the stored context.
        switch(this.kind){
            case 0:
                TvPrefs.syncNow(this.contextVal);
                break;
            default:
                YoutubeAudio.checkUpdate(this.contextVal);
        }
    }
}
