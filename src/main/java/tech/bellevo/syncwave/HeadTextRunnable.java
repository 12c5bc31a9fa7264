/*
 * Starts one of two asynchronous loads on a DjActivity.Head: kind 0 calls loadEmbeddedAsync and
 * any other kind calls loadThumbAsync, each given first and second in that order.
 */
package tech.bellevo.syncwave;

public final  class HeadTextRunnable implements Runnable {
    public final int kind; public final DjActivity.Head head; public final String first, second;
    public HeadTextRunnable(DjActivity.Head head, String first, String second, int kind) { this.kind = kind; this.head = head; this.first = first; this.second = second; }
    @Override public final void run() {
        switch (kind) {
            case 0: DjActivity.Head.loadEmbeddedAsync(head, first, second); break;
            default: DjActivity.Head.loadThumbAsync(head, first, second); break;
        }
    }
}
