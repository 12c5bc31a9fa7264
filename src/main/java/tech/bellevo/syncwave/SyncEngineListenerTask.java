/*
 * A deferred task that takes a media3 Player.Listener off a SyncEngine. Kind 0 calls
 * removeListenerAndRestore and any other kind calls detachListener. Both receive the same stored
 * listener, so the caller picks the variant by kind alone.
 */
package tech.bellevo.syncwave;

import androidx.media3.common.Player;

public final class SyncEngineListenerTask implements Runnable {
    public final int kind;
    public final SyncEngine engine;
    public final Player.Listener listener;

    public SyncEngineListenerTask(SyncEngine engine, Player.Listener listener, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                engine.removeListenerAndRestore(listener);
                break;
            default:
                engine.detachListener(listener);
                break;
        }
    }
}
