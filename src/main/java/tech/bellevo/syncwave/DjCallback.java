/*
 * One class serves two callback interfaces. moved() always forwards to Head.setCueAndSeek and
 * ignores index. add() uses index to choose between a deck pad pick and a pack import, passing
 * number and the received list along.
 */
package tech.bellevo.syncwave;

import java.util.List;

// Shared SampleComposer.Keep / DeckWaveView.OnMove callback; add() picks its target by index.
public final class DjCallback
        implements SampleComposer.Keep, DeckWaveView.OnMove {
    public final Object owner; public final Object item; public final int number; public final int index;
    public DjCallback(Object o, Object i, int num, int idx) {
        owner = o; item = i; number = num; index = idx;
    }
    /**
     * As an OnMove, owner must be a Head and item a DjActivity, or the casts fail.
     */
    @Override public void moved(double f, boolean u) {
        DjActivity.Head.setCueAndSeek((DjActivity.Head) owner, (DjActivity) item, number, f, u);
    }
    @Override public void add(List tracks) {
        // As a Keep, item must be a CustomPack, and owner a Deck for 0 or a SamplePackActivity
        // otherwise.
        switch (index) {
            case 0: DjActivity.Deck.pickPadFileResult((DjActivity.Deck) owner, (DjSampler.CustomPack) item, number, tracks); break;
            default: SamplePackActivity.applyImportedPack((SamplePackActivity) owner, (DjSampler.CustomPack) item, number, tracks); break;
        }
    }
}
