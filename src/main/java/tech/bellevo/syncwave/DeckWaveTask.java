/*
 * Wraps a pair of DeckWaveView instances and a numeric selector in a Runnable, so one class can
 * serve several deferred calls into DjActivity's static handlers, each of which receives both
 * views.
 */
package tech.bellevo.syncwave;

// Runs one of DjActivity's handlers for a pair of wave views, chosen by kind.
public final class DeckWaveTask implements Runnable {
    public final DeckWaveView firstView;
    public final DeckWaveView secondView;
    public final int kind;

    public DeckWaveTask(DeckWaveView firstView, DeckWaveView secondView, int kind) {
        this.kind = kind;
        this.firstView = firstView;
        this.secondView = secondView;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                DjActivity.onLandMixerLink(firstView, secondView);
                break;
            case 1:
                DjActivity.buildLandMixer2(firstView, secondView);
                break;
            case 2:
                DjActivity.onPortMixer(firstView, secondView);
                break;
            // Any kind outside 0 to 2, negative values included, lands here, so an unexpected kind
            // still runs onPortMixerLink rather than doing nothing.
            default:
                DjActivity.onPortMixerLink(firstView, secondView);
                break;
        }
    }
}
