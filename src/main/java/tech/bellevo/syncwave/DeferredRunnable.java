package tech.bellevo.syncwave;

import android.content.Context;

import java.io.File;

/** Deferred {@link Runnable} that passes its captured values to one
 * static method, chosen by {@code kind}. */
public final class DeferredRunnable implements Runnable {
    /**
     * The role of each slot shifts with kind. Each constructor fixes its kind and fills the slots
     * its case in run() reads.
     */
    public final int kind;
    public final Object first, second;
    public final boolean flag;
    public final Object third, fourth;

    /** Kind 1: (Context, Channel, boolean, String, String) → Catalog. */
    public DeferredRunnable(Context ctx, IptvStore.Channel ch, boolean hover,
                            String headline, String thumbUrl) {
        this.kind = 1; this.first = ctx; this.second = ch; this.flag = hover;
        this.third = headline; this.fourth = thumbUrl;
    }

    @Override public void run() {
        switch (kind) {
            // Kind 0 reads second as the boolean[] and first as the Context, which is the reverse
            // of the kind 1 layout.
            case 0: BugReport.finishSend((boolean[]) second, flag, (Context) first, (File) third,
                    (Modal) fourth); return;
            case 1: Catalog.report((Context) first, (IptvStore.Channel) second, (String) third, flag,
                    (String) fourth); return;
            // Kind 2 also swaps roles: second holds the pane and first the status string.
            default: LibraryPane.onSendResult((LibraryPane) second, (String) first, flag,
                    (MusicLibrary.Song) third, (RoomSession) fourth); return;
        }
    }

    /** Kind 2: (LibraryPane, String, boolean, MusicLibrary.Song, RoomSession). */
    public DeferredRunnable(LibraryPane lp, String status, boolean ok,
                            MusicLibrary.Song song, RoomSession target) {
        this.kind = 2; this.second = lp; this.first = status; this.flag = ok;
        this.third = song; this.fourth = target;
    }

    /** Kind 0: (boolean[], boolean, Context, File, Modal) → BugReport.finishSend. */
    public DeferredRunnable(boolean[] sent, boolean ok, Context ctx, File f, Modal modal) {
        // The sent array is stored by reference, so the caller and finishSend share one array.
        this.kind = 0; this.second = sent; this.flag = ok; this.first = ctx; this.third = f; this.fourth = modal;
    }
}
