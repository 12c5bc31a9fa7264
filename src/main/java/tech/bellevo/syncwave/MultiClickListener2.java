/*
 * Sends a click to one of ten static handlers across several screens, chosen by kind, and passes
 * the single stored target plus the clicked view. Kinds 0 to 8 each cast target to a specific
 * type, such as a holder, a Runnable array, a BooleanSupplier, a TextRunnable, an EditText or a
 * View. Any other kind treats target as a TvPlaylistsActivity. Each kind must be paired with a
 * target of the matching type, or the cast throws ClassCastException when clicked, not when the
 * listener is built.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

public final class MultiClickListener2 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public @Override
    void onClick(View view) {
        switch (kind) {
            case 0:
                LibraryPane.Adapter.runHeaderAction(((LibraryPane.Holder) target), view);
                return;
            case 1:
                RecentSearches.onClick((Runnable[]) target, view);
                return;
            case 2:
                SongPicker.Adapter.onRowClick(((SongPicker.Holder) target), view);
                return;
            case 3:
                VizPicker.onCloseClicked(((VizPicker) target), view);
                return;
            case 4:
                DjActivity.onGuardedClick((BooleanSupplier) target, view);
                return;
            case 5:
                MainActivity.invokeJoinClick((TextRunnable) target, view);
                return;
            case 6:
                MainActivity.randomizeRoomName((EditText) target, view);
                return;
            case 7:
                MainActivity.invokeOnClick((TextRunnable) target, view);
                return;
            case 8:
                MainActivity.forwardClick((View) target, view);
                return;
            default: {
                TvPlaylistsActivity.onBackClick(((TvPlaylistsActivity) target), view);
            }
        }
    }

    public MultiClickListener2(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
