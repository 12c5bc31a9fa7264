/*
 * Hands a stored JSON array to a SampleLibrary.Done target through one of two static SampleLibrary
 * methods, chosen by the selector.
 */
package tech.bellevo.syncwave;

import org.json.JSONArray;

public final class SampleArrayRunnable implements Runnable {
    public final int selector;
    public final SampleLibrary.Done done;
    public final JSONArray entries;

    public SampleArrayRunnable(SampleLibrary.Done done, JSONArray entries, int selector) {
        this.selector = selector;
        this.done = done;
        this.entries = entries;
    }

    @Override
    public final void run() {
        // 0 calls deliverEntries; any other value calls deliverCatalog with the same arguments.
        switch (selector) {
            case 0:
                SampleLibrary.deliverEntries(done, entries);
                return;
            default:
                SampleLibrary.deliverCatalog(done, entries);
        }
    }
}
