/*
 * Passes a single value to one of four targets chosen by which. Values 0, 1 and 2 cast the target
 * to Menus and the value to String for setBugSummary, setBugDetails or setBugReply. Any other
 * value casts the target to SplashActivity and the value to Boolean for handleStartCheck.
 */
package tech.bellevo.syncwave;

import java.util.function.Consumer;

// Delivers a value to one of three Menus callbacks or, by default, to SplashActivity.
public final class MenusConsumer implements Consumer {
    public final int which;
    public final Object target;
    public MenusConsumer(Object target, int which) { this.which = which; this.target = target; }
    @Override
    public void accept(Object value) {
        switch (which) {
            case 0: Menus.setBugSummary((Menus) target, (String) value); return;
            case 1: Menus.setBugDetails((Menus) target, (String) value); return;
            case 2: Menus.setBugReply((Menus) target, (String) value); return;
            default: ((SplashActivity) target).handleStartCheck((Boolean) value); return;
        }
    }
}
