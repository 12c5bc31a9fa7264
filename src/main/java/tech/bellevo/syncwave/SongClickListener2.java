/*
 * Holds a library pane and a session song, and on click passes both with the clicked view to
 * DjLibraryPane: loadSongToDeckA for kind 0 and loadSongToDeckB for every other kind.
 */
package tech.bellevo.syncwave;

import android.view.View;

/* Click listener for a session song; kind picks the target deck. */
public final class SongClickListener2 implements View.OnClickListener {

    public final int kind;

    public final DjLibraryPane pane;

    public final DjSessions.Song song;

    public SongClickListener2(DjLibraryPane pane, DjSessions.Song song, int kind) {
        this.kind = kind;
        this.pane = pane;
        this.song = song;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                DjLibraryPane.loadSongToDeckA(pane, song, v);
                return;
            default:
                DjLibraryPane.loadSongToDeckB(pane, song, v);
        }
    }
}
