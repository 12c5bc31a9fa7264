/*
 * Runnable that holds a SongPicker and an action code, and on run passes the picker to one of
 * seven static SongPicker methods chosen by that code: reloading songs, applying the filter,
 * updating the header, scrolling to the playing song, showing results, updating the empty state or
 * dismissing.
 */
package tech.bellevo.syncwave;

public final class SongPickerActionRunnable implements Runnable {
    public final int action;
    public final SongPicker picker;

    public SongPickerActionRunnable(SongPicker picker, int action) {
        this.action = action;
        this.picker = picker;
    }

    @Override
    public final void run() {
        // Codes 0 to 5 each pick one method; any other value, negatives included, dismisses the
        // picker.
        switch (action) {
            case 0:
                SongPicker.reloadSongs(picker);
                return;
            case 1:
                SongPicker.applyFilter(picker);
                return;
            case 2:
                SongPicker.updateHeader(picker);
                return;
            case 3:
                SongPicker.scrollToPlaying(picker);
                return;
            case 4:
                SongPicker.showResults(picker);
                return;
            case 5:
                SongPicker.updateEmptyState(picker);
                return;
            default:
                SongPicker.dismissPicker(picker);
                return;
        }
    }
}
