/*
 * Serves as one click listener for many Menus buttons. Each instance carries the Menus object and
 * a case index, and onClick() passes both, along with the clicked view, to the matching static
 * Menus method. Creating one instance per button with a different index lets a single class handle
 * thirteen actions.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click handler forwarding to the Menus action picked by index.
public final class MenuClickListener implements View.OnClickListener {
    public final Menus menus; public final int index;
    public MenuClickListener(Menus m, int i) { menus = m; index = i; }

    @Override
    public final void onClick(View v) {
        // Cases 0–11 are matched exactly.
        switch (index) {
            case 0: Menus.stopHotspot(menus, v); break;
            case 1: Menus.requestHotspotPermission(menus, v); break;
            case 2: Menus.openHotspotSettings(menus, v); break;
            case 3: Menus.toggleSessionExpanded(menus, v); break;
            case 4: Menus.onLeaveClick(menus, v); break;
            case 5: Menus.deleteRoomClick(menus, v); break;
            case 6: Menus.openLibrary(menus, v); break;
            case 7: Menus.openAddMenu(menus, v); break;
            case 8: Menus.clearPlayed(menus, v); break;
            case 9: Menus.clearUpcoming(menus, v); break;
            case 10: Menus.openPlaylistsMenu(menus, v); break;
            case 11: Menus.openShareMenu(menus, v); break;
            // Index 12 and any unmatched value, including negatives, rename the device. A wrong
            // index therefore opens that action instead of doing nothing.
            default: Menus.renameDeviceClick(menus, v); break;
        }
    }
}
