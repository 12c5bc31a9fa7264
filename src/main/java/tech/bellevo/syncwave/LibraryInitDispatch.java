package tech.bellevo.syncwave;

/* Runnable that tells one library's listeners, or starts the BPM scan, chosen by kind. */
public final class LibraryInitDispatch implements Runnable {
    public final int kind;
    public LibraryInitDispatch(int kind) { this.kind = kind; }
    @Override public void run() {
        // Any kind other than 0 or 1 notifies the music library listeners.
        switch (kind) {
            case 0: AudioDownloads.drainListeners(); break;
            case 1: BpmSync.analyseAll(); break;
            default: MusicLibrary.runListeners(); break;
        }
    }
}
