/*
 * Handles clicks for the SongPicker controls. Each instance holds the picker and a fixed index,
 * and onClick() hands both, with the clicked view, to one of seven static SongPicker methods.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click handler forwarding to the SongPicker action picked by index.
public final class SongPickerClickListener implements View.OnClickListener {
    public final SongPicker picker; public final int index;
    public SongPickerClickListener(SongPicker p, int i) { picker = p; index = i; }

    @Override
    public final void onClick(View v) {
        // Index 6 and every value outside 0–5 reach onDoneClick, so an unexpected index finishes
        // the picker rather than being ignored.
        switch (index) {
            case 0: SongPicker.onBackClick(picker, v); break;
            case 1: SongPicker.onSearchClick(picker, v); break;
            case 2: SongPicker.onSortClick(picker, v); break;
            case 3: SongPicker.onFilterClick(picker, v); break;
            case 4: SongPicker.onSelectAllClick(picker, v); break;
            case 5: SongPicker.onClearClick(picker, v); break;
            default: SongPicker.onDoneClick(picker, v); break;
        }
    }
}
