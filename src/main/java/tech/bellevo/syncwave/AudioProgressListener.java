package tech.bellevo.syncwave;

/* Forwards download progress of one item to AudioDownloads. */
public final class AudioProgressListener implements YoutubeAudio.Progress, YtAudioApi.Progress {
    public final AudioDownloads.Item item;

    public AudioProgressListener(AudioDownloads.Item item) {
        this.item = item;
    }

    /**
     * yt-dlp's progress for this item, a percent from 0 to 100 (not a fraction).
     */
    @Override
    public void onProgress(float fraction) {
        item.bytes = Math.round(Math.max(0f, Math.min(100f, fraction)));
        AudioDownloads.notifyChanged();
    }

    /**
     * Byte-count progress for the same item.
     */
    @Override
    public void onProgress(long done, long total) {
        // Percent from bytes: 300 read of 1200 gives 25. Unknown length shows 50.
        item.bytes = total > 0 ? done * 100 / total : 50;
        AudioDownloads.notifyChanged();
    }
}
