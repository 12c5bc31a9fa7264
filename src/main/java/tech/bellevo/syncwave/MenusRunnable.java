package tech.bellevo.syncwave;

// Runs one of two Menus actions, picked by which.
public final class MenusRunnable implements Runnable {
    public final int which;
    public final Menus menus;
    public MenusRunnable(Menus menus, int which) { this.which = which; this.menus = menus; }
    @Override
    public void run() {
        // Any value other than 0 falls through to starting the hotspot.
        switch (which) {
            case 0: Menus.allowAllAfterBattery(this.menus); return;
            default: Menus.startHotspot(this.menus); return;
        }
    }
}
