package tech.bellevo.syncwave;

import android.view.View;

// Click listener for a SongPicker entry; `kind` selects which of the picker's handlers gets the title.
public final class SongPickerClick implements View.OnClickListener {
    public final int kind;
    public final SongPicker picker;
    public final String title;

    public SongPickerClick(SongPicker picker, String title, int kind) {
        this.kind = kind;
        this.picker = picker;
        this.title = title;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 passes the title and clicked view to onEntryClick. Any other kind passes them to
        // onEntryActionClick.
        switch (kind) {
            case 0:
                SongPicker.onEntryClick(this.picker, this.title, view);
                return;
            default:
                SongPicker.onEntryActionClick(this.picker, this.title, view);
                return;
        }
    }
}
