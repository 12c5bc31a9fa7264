/*
 * Runnable that packs up to three objects and one int and, when run, passes them by kind to one of
 * eighteen handlers across deck, panel, picker, beacon and room classes. The five constructors
 * only reorder the parameters. The fields keep fixed roles: number is the int and first, third and
 * fourth are the objects. Each handler reads the fields in its own order, so the constructor call
 * must place each value in the field its kind reads.
 */
package tech.bellevo.syncwave;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class MultiArgTask implements Runnable {
    public final int kind;
    public final Object first;
    public final int number;
    public final Object third;
    public final Object fourth;

    public MultiArgTask(Object first, int number, Object third, Object fourth, int kind) { this.kind = kind; this.first = first; this.number = number; this.third = third; this.fourth = fourth; }

    /**
     * Java picks this overload when the first argument's static type is DjActivity.Deck. It stores
     * that deck in fourth, which is where cases 0 to 6 read it.
     */
    public MultiArgTask(DjActivity.Deck fourth, Object first, int number, Object third, int kind) { this.kind = kind; this.fourth = fourth; this.first = first; this.number = number; this.third = third; }

    /**
     * Overloads are chosen at compile time by static argument types, and each has the int in a
     * different position. A call that fits two of them equally well does not compile.
     */
    public MultiArgTask(Object first, Object third, Object fourth, int number, int kind) { this.kind = kind; this.first = first; this.third = third; this.fourth = fourth; this.number = number; }

    public MultiArgTask(DjActivity.Deck fourth, Object first, Object third, int number, int kind) { this.kind = kind; this.fourth = fourth; this.first = first; this.third = third; this.number = number; }

    public MultiArgTask(Object first, Object third, int number, Object fourth, int kind) { this.kind = kind; this.first = first; this.third = third; this.number = number; this.fourth = fourth; }

    @Override
    public final void run() {
        // Each case casts the fields to its handler's types. A kind paired with objects of other
        // types therefore throws ClassCastException when the task runs, not when it is built.
        switch (kind) {
            case 0: DjActivity.cueOnDiskTapped((DjActivity) first, number, (Track) third, (DjActivity.Deck) fourth); break;
            case 1: DjActivity.Deck.applyEditedBeat((DjActivity.Deck) fourth, (BeatLearner.Pattern) first, number, (String) third); break;
            case 2: DjActivity.Deck.padFilePicked(number, (Uri) third, (DjActivity.Deck) fourth, (DjSampler.CustomPack) first); break;
            case 3: DjActivity.Deck.padSoundEdited((DjActivity.Deck) fourth, (short[]) first, number, (DjSampler.PadSpec) third); break;
            case 4: DjActivity.Deck.showPadCardAt((DjActivity.Deck) fourth, (Modal) first, number, (ScrollView) third); break;
            case 5: DjActivity.Deck.finishPadFile((DjActivity.Deck) fourth, (SampleComposer.Outcome) first, (DjSampler.CustomPack) third, number); break;
            case 6: DjActivity.Deck.runLoopToPad((DjActivity.Deck) fourth, (DjSampler.PadSpec) first, (DjSampler.CustomPack) third, number); break;
            case 7: LanBeacon.onHosting((LanBeacon) first, number, (String) third, (String) fourth); break;
            case 8: LibraryPane.searchWeb((LibraryPane) first, (String[]) third, (String) fourth, number); break;
            case 9: PlayerPanel.applyArt((PlayerPanel) first, number, (Bitmap) third, (DjViews.Jog) fourth); break;
            case 10: PlayerPanel.applyArtPath((PlayerPanel) first, (String) third, number, (DjViews.Jog) fourth); break;
            // The arrays are passed by reference, so the handler sees any change made to them
            // after the task was built.
            case 11: PlayerPanel.runStep((PlayerPanel) first, (int[]) third, number, (Runnable[]) fourth); break;
            case 12: SamplerSync.onRendered((SamplerSync.Loop) first, (SamplerSync.Rendered) third, number, (String) fourth); break;
            case 13: SongPicker.fileChosen((SongPicker) first, number, (File) third, (String) fourth); break;
            case 14: SongPicker.listLoaded((SongPicker) first, number, (String[]) third, (ArrayList) fourth); break;
            case 15: DjActivity.applyPanelState((DjActivity) first, (boolean[]) third, (FrameLayout) fourth, number); break;
            // Unlike the other cases, this calls an instance method on the activity held in first.
            case 16: ((PublicRoomsActivity) first).loadRooms((List) third, (Api) fourth, number); break;
            // Any kind above 16 lands here and treats first as a TvHomeActivity.
            default: TvHomeActivity.runOnlineResult((TvHomeActivity) first, number, (String) third, (JSONArray) fourth);
        }
    }
}
