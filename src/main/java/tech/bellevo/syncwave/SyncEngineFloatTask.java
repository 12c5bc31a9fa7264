/*
 * A deferred task that carries an object and a float. Kinds 0 and 1 both cast target to SyncEngine
 * and call setDuckAndRefresh with the value. Any other kind treats target as a View and runs an
 * animation, so target must match the kind or the cast throws.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class SyncEngineFloatTask implements Runnable {
    public final int kind;
    public final Object target;
    public final float value;

    public SyncEngineFloatTask(Object target, float value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((SyncEngine) target).setDuckAndRefresh(value);
                break;
            case 1:
                ((SyncEngine) target).setDuckAndRefresh(value);
                break;
            default:
                // The second half of PlayerPanel's skip slide: back in from the other side.
                ((View) target).setTranslationX(-value);
                ((View) target).animate().translationX(0).alpha(1).setDuration(220).start();
                break;
        }
    }
}
