/*
 * Click listener shared by two lists. The AddMenu constructor sets kind 0 and forwards the flag
 * and MusicLibrary.Song to AddMenu.onSongClick; the DjLibraryPane constructor sets kind 1 and
 * forwards the AudioDownloads.Item and flag to DjLibraryPane.onItemClick.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class SongClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Owner and item are typed as Object and cast back in onClick; the casts match because each
     * constructor fixes the owner type, the item type and the kind together.
     */
    public final Object owner;
    public final boolean flag;
    public final Object item;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                {
                    AddMenu addMenu = (AddMenu) this.owner;
                    MusicLibrary.Song song = (MusicLibrary.Song) this.item;
                    AddMenu.onSongClick(addMenu, this.flag, song, view);
                    return;
                }
            default:
                DjLibraryPane.onItemClick((DjLibraryPane) this.owner, (AudioDownloads.Item) this.item, this.flag, view);
                return;
        }
    }

    public SongClickListener(AddMenu addMenu, boolean z, MusicLibrary.Song song) {
        this.kind = 0;
        this.owner = addMenu;
        this.flag = z;
        this.item = song;
    }

    public SongClickListener(DjLibraryPane djLibraryPane, AudioDownloads.Item item, boolean z) {
        this.kind = 1;
        this.owner = djLibraryPane;
        this.item = item;
        this.flag = z;
    }
}
