/*
 * Binds a playlist name and a TvPlaylistsActivity to a click: kind 0 calls removeListPlaylist, any
 * other kind selectListPlaylist, each also receiving the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

/** Click listener that forwards a playlist name to a TvPlaylistsActivity handler chosen by [kind]. */
public final class PlaylistClickListener implements View.OnClickListener {
    public final int kind;
    public final TvPlaylistsActivity activity;
    public final String name;

    public PlaylistClickListener(TvPlaylistsActivity activity, String name, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.name = name;
    }

    @Override
    public final void onClick(View view) {
        // The name is fixed at construction, so each playlist needs its own listener instance.
        switch (kind) {
            case 0: TvPlaylistsActivity.onRemoveClick(activity, name, view); return;
            default: TvPlaylistsActivity.onOpenClick(activity, name, view); return;
        }
    }
}
