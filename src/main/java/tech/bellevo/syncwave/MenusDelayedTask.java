/*
 * A deferred task for Menus that carries a key, an EditText and a position. Kind 0 runs
 * applyDelayStep and any other kind runs applyDelay, so each instance replays the same arguments
 * to one handler every time it runs.
 */
package tech.bellevo.syncwave;

import android.widget.EditText;

public final class MenusDelayedTask implements Runnable {
    public final int kind;
    public final Menus menus;
    public final String key;
    public final EditText input;
    public final int position;

    public MenusDelayedTask(Menus menus, String key, EditText input, int position, int kind) {
        this.kind = kind;
        this.menus = menus;
        this.key = key;
        this.input = input;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Menus.applyDelayStep(menus, key, input, position);
                break;
            default:
                Menus.applyDelay(menus, key, input, position);
                break;
        }
    }
}
