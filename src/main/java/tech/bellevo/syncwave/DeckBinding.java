/*
 * Adapts one deck control to four callback interfaces, forwarding each event with its deck,
 * activity and index to a static handler in DjActivity.Deck. by goes to the fader handler, changed
 * goes to the tempo handler, move goes to the EQ handler with its extra t value, and value goes to
 * gain or speed as kind decides.
 */
package tech.bellevo.syncwave;

public final class DeckBinding implements EqViews.OnValue, DjViews.Jog.Scrub, DjViews.Jog.Scratch, DjControls.HBar.Change {
    public final int kind;
    public final DjActivity.Deck deck;
    public final DjActivity activity;
    public final int index;

    public DeckBinding(DjActivity.Deck deck, DjActivity act, int index, int kind) {
        this.kind = kind;
        this.deck = deck;
        activity = act;
        this.index = index;
    }

    @Override
    public void by(double newAngle, boolean fromUser) {
        DjActivity.Deck.onDeckFaderChanged(deck, activity, index, newAngle, fromUser);
    }

    @Override
    public void changed(double newAngle, boolean fromUser) {
        DjActivity.Deck.runNewWithTempo(deck, activity, index, newAngle, fromUser);
    }

    @Override
    public void move(double newAngle, double t, boolean fromUser) {
        DjActivity.Deck.onDeckEqChanged(deck, activity, index, newAngle, t, fromUser);
    }

    @Override
    public void value(double x, boolean fromUser) {
        // kind 0 routes to gain, and every other value routes to speed.
        switch (kind) {
            case 0:
                DjActivity.Deck.onDeckGainChanged(deck, activity, index, x, fromUser);
                break;
            default:
                DjActivity.Deck.onDeckSpeedChanged(deck, activity, index, x, fromUser);
                break;
        }
    }

}
