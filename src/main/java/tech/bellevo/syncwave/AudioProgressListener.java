package tech.bellevo.syncwave;

/* Forwards download progress of one item to AudioDownloads. */
public final class AudioProgressListener implements YoutubeAudio.Progress, YtAudioApi.Progress {
    public final AudioDownloads.Item item;

    public AudioProgressListener(AudioDownloads.Item item) {
        this.item = item;
    }

    /**
     * Fractional progress for this item.
     */
    @Override
    public void onProgress(float fraction) {
        AudioDownloads.setProgress(item, fraction);
    }

    /**
     * Byte-count progress for the same item.
     */
    @Override
    public void onProgress(long done, long total) {
        AudioDownloads.setByteProgress(item, done, total);
    }
}
