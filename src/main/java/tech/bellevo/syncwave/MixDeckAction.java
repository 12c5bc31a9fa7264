package tech.bellevo.syncwave;

// Runnable that applies a volume to a MixMirror deck; `kind` selects the fade or jump variant.
public final class MixDeckAction implements Runnable {
    public final int kind;
    public final MixMirror mirror;
    public final MixMirror.Deck deck;
    public final float volume;

    public MixDeckAction(MixMirror mirror, MixMirror.Deck deck, float volume, int kind) {
        this.kind = kind;
        this.mirror = mirror;
        this.deck = deck;
        this.volume = volume;
    }

    @Override
    public final void run() {
        // Both kinds set the deck's fade multiplier with setJumpDuck.
        switch (kind) {
            case 0:
                MixMirror.setJumpDuck(this.mirror, this.deck, this.volume);
                return;
            default:
                MixMirror.setJumpDuck(this.mirror, this.deck, this.volume);
                return;
        }
    }
}
