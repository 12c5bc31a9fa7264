/*
 * Captures a target, two ints and one more object so a later run can make one static call. Kind 0
 * calls DjActivity.onLoadSessionSong, 1 Deck.onPadSlotSwap, 2 SongPicker.playFrom, and any other
 * kind DjActivity.onWaitReadyDone with a Runnable. Each kind reads i and j in a different argument
 * position.
 */
package tech.bellevo.syncwave;

import java.util.ArrayList;

/** Deferred {@link Runnable} that passes two ints and its captures to one
 * static method, chosen by {@code kind}. */
public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int i, j;
    public final Object arg;

    /**
     * General constructor: kind must match the types stored in target and arg, or run throws
     * ClassCastException.
     */
    public DeferredTask(Object target, int i, int j, Object arg, int kind) {
        this.kind = kind; this.target = target; this.i = i; this.j = j;
        this.arg = arg;
    }

    @Override public void run() {
        switch (kind) {
            // The call order differs from the stored order, with j passed last after the song.
            case 0: DjActivity.onLoadSessionSong((DjActivity) target, i, (DjSessions.Song) arg, j); return;
            // The Deck sits in arg and the DjActivity in target, so the roles are swapped compared
            // with kind 0.
            case 1: DjActivity.Deck.onPadSlotSwap((DjActivity.Deck) arg, (DjActivity) target, i, j); return;
            case 2: SongPicker.playFrom((SongPicker) target, i, j, (ArrayList) arg); return;
            default: DjActivity.onWaitReadyDone((DjActivity) target, i, j, (Runnable) arg); return;
        }
    }

    /** Kind 1: Deck.onPadSlotSwap(arg=Deck(from), owner, i, j). */
    public DeferredTask(DjActivity.Deck from, DjActivity owner, int toI, int toJ) {
        this.kind = 1; this.arg = from; this.target = owner;
        this.i = toI; this.j = toJ;
    }

    /** Kind 0: DjActivity.onLoadSessionSong(i, arg=Song, j). */
    public DeferredTask(DjActivity target, int deckIdx, DjSessions.Song song, int prefetched) {
        this.kind = 0; this.target = target; this.i = deckIdx; this.arg = song; this.j = prefetched;
    }
}
