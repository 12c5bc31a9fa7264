/*
 * Lets one FilenameFilter class serve several directory listings. Each accept(dir, name) call goes
 * to a static helper chosen by `kind`, and that helper's answer is returned unchanged.
 */
package tech.bellevo.syncwave;

// A FilenameFilter whose accept() forwards to one of several static helpers, picked by `kind`.
public final class FileNameFilterDispatcher implements java.io.FilenameFilter {
    public final int kind;

    public FileNameFilterDispatcher(int kind) { this.kind = kind; }

    @Override public boolean accept(java.io.File d, String n) {
        switch (kind) {
            case 0: return AudioDownloads.isAudioFile(d, n);
            case 1: return BugReport.acceptJsonName(d, n);
            case 2: return DjLibraryPane.isRecordingName(d, n);
            case 3: return DjSampler.oldJsonFilter(d, n);
            case 4: return DjSampler.jsonFilter(d, n);
            case 5: return YoutubeAudio.isAudioFile(d, n);
            // Any kind above 5, or a negative kind, lands here.
            default: return YtPrep.isNotTemp(d, n);
        }
    }
}
