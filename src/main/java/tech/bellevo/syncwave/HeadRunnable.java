/*
 * Runs a deferred wave action on a DjActivity.Head: kind 0 invokes the tap wave and any other kind
 * reverts the wave.
 */
package tech.bellevo.syncwave;

public final  class HeadRunnable implements Runnable {
    public final int kind; public final DjActivity.Head head;
    public HeadRunnable(DjActivity.Head head, int kind) { this.kind = kind; this.head = head; }
    @Override public final void run() {
        switch (kind) {
            case 0: DjActivity.Head.invokeTapWave(head); break;
            default: DjActivity.Head.invokeRevertWave(head); break;
        }
    }
}
