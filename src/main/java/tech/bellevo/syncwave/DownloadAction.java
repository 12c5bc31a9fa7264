package tech.bellevo.syncwave;

/** Hands a download item to one of three AudioDownloads callbacks, chosen by {@code kind}. */
public final class DownloadAction implements Runnable {
    public final int kind;
    public final AudioDownloads.Done done;
    public final AudioDownloads.Item item;

    public DownloadAction(AudioDownloads.Done done, AudioDownloads.Item item, int kind) {
        this.kind = kind;
        this.done = done;
        this.item = item;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> done.done(item);
            case 1 -> done.done(item);
            default -> done.done(item);
        }
    }
}
