/*
 * Wraps one DjActivity song call as a Runnable so it can be posted and run later. The constructor
 * used sets kind, and run passes the stored slot and song either to onUploadLocalQid or to
 * loadSessionSong2.
 */
package tech.bellevo.syncwave;

// Runnable for one of DjActivity's song callbacks; the constructor used selects which one runs.
public final class DjSongAction implements Runnable {
    public final int kind;
    public final DjActivity activity;
    public final int slot;
    public final DjSessions.Song song;

    public DjSongAction(DjActivity activity, int slot, DjSessions.Song song) {
        this.kind = 0;
        this.activity = activity;
        this.slot = slot;
        this.song = song;
    }

    /**
     * Takes the same values as the first constructor with song and slot swapped; that argument
     * order alone is what gives kind 1.
     */
    public DjSongAction(DjActivity activity, DjSessions.Song song, int slot) {
        this.kind = 1;
        this.activity = activity;
        this.song = song;
        this.slot = slot;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DjActivity.onUploadLocalQid(this.activity, this.slot, this.song);
                return;
            // Only the constructors set kind, to 0 or 1, so this branch always handles the second
            // constructor.
            default:
                DjActivity.loadSessionSong2(this.activity, this.slot, this.song);
                return;
        }
    }
}
