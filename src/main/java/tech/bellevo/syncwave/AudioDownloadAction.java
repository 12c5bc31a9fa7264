package tech.bellevo.syncwave;

import android.content.Context;

// Runnable for an AudioDownloads job; `kind` selects the run or retry variant.
public final class AudioDownloadAction implements Runnable {
    public final int kind;
    public final Context context;
    public final AudioDownloads.Item item;
    public final AudioDownloads.Done done;

    public AudioDownloadAction(Context context, AudioDownloads.Item item, AudioDownloads.Done done, int kind) {
        this.kind = kind;
        this.context = context;
        this.item = item;
        this.done = done;
    }

    @Override
    public final void run() {
        // Every kind runs the YouTube download and posts the result; a retry queues the same job.
        switch (kind) {
            case 0:
                AudioDownloads.runYoutubeAndPost(this.context, this.item, this.done);
                return;
            default:
                AudioDownloads.runYoutubeAndPost(this.context, this.item, this.done);
                return;
        }
    }
}
