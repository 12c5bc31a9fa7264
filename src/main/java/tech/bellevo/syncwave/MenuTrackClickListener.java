package tech.bellevo.syncwave;

import android.view.View;

// Click handler for a track row in Menus; the action is picked by index.
public final class MenuTrackClickListener implements View.OnClickListener {
    public final Menus menus; public final Track track; public final int index;
    public MenuTrackClickListener(Menus m, Track t, int i) { menus = m; track = t; index = i; }

    @Override
    public final void onClick(View v) {
        // Index 0 calls queueTrackAtEnd. Every other index, including negatives, calls
        // onTrackMenuClick with the clicked view.
        switch (index) {
            case 0: Menus.queueTrackAtEnd(menus, track, v); break;
            default: Menus.onTrackMenuClick(menus, track, v); break;
        }
    }
}
