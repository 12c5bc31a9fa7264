/*
 * Lets one object serve as the recent-search, download-done and result callback for a SongPicker,
 * forwarding each event unchanged to the matching static SongPicker handler.
 */
package tech.bellevo.syncwave;

public final class PickerCallbacks implements RecentSearches.Pick, AudioDownloads.Done, RoomSession.Result {
    public final SongPicker picker;

    public PickerCallbacks(SongPicker a) {
        picker = a;
    }

    @Override
    public void done(AudioDownloads.Item bytes) {
        SongPicker.onDownloadDone(picker, bytes);
    }

    @Override
    public void ok(Object p) {
        SongPicker.onResultOk(picker, p);
    }

    @Override
    public void search(String term) {
        SongPicker.onRecentSearchPicked(picker, term);
    }

}
