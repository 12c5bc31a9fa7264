/*
 * Packs four untyped captures and a kind into one click listener. On click, the branch for that
 * kind casts the captures to the types one of five static handlers needs and appends the clicked
 * view as the last argument.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Tracks;

import java.io.File;
import java.util.function.Consumer;

/* Click listener holding four untyped captures; kind picks the target and
   decides how the captures are cast. */
public final class ObjectClickListener implements View.OnClickListener {

    public final int kind;

    public final Object first;

    public final Object second;

    public final Object third;

    public final Object fourth;

    /**
     * Nothing ties kind to the captured types. A non-null value of the wrong type throws
     * ClassCastException when the view is clicked, not here.
     */
    public ObjectClickListener(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0:
                DjActivity.Deck.resetEditToFull((SampleEditor.Edit) first, (short[]) second, (SampleEditor.WaveTrim) third, (CallbackDispatch) fourth, view);
                return;
        case 1:
                DjLibraryPane.deleteMixClick((DjLibraryPane) first, (String) second, (String) third, (File) fourth, view);
                return;
        case 2:
                Subs.toggleEqFlag((Subs) first, (String) second, (EqSettings) third, (MixTask) fourth, view);
                return;
        case 3:
                TvActivity.relaySettingsThree((TvActivity) first, (Tracks.Group) second, (int[]) third, (String) fourth, view);
                return;
        // Every kind outside 0 to 3 ends here, so first must then be a TvActivity.
        default:
                TvActivity.onToggleRowClick((TvActivity) first, (boolean[]) second, (TextView) third, (Consumer) fourth, view);
        }
    }
}
