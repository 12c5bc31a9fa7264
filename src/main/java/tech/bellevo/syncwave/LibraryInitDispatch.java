package tech.bellevo.syncwave;

/* Runnable that forwards to a static task, chosen by kind. */
public final class LibraryInitDispatch implements Runnable {
    public final int kind;
    public LibraryInitDispatch(int kind) { this.kind = kind; }
    @Override public void run() {
        // Any kind other than 0 or 1 notifies the music library listeners.
        switch (kind) {
            case 0: AudioDownloads.notifyListeners(); break;
            case 1: BpmSync.runAnalysis(); break;
            default: MusicLibrary.notifyListeners(); break;
        }
    }
}
