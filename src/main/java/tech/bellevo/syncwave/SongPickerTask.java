package tech.bellevo.syncwave;

// A Runnable that hands a SongPicker, two strings and a row to one SongPicker method.
// `kind` discriminates which SongPicker method to delegate to: 0 = pickLibrary, 1 = pickPad.
public final class SongPickerTask implements Runnable {
    public final int kind;
    public final SongPicker p;
    public final String title;
    public final SongPicker.Row album;
    public final String title2;

    public SongPickerTask(SongPicker p, String title, SongPicker.Row album, String title2) { this.kind = 0; this.p = p; this.title = title; this.album = album; this.title2 = title2; }

    /**
     * Same parameter types as the other constructor, reordered. Which order a caller uses decides
     * kind, so swapping title and album switches pickLibrary to pickPad.
     */
    public SongPickerTask(SongPicker p, SongPicker.Row album, String title, String title2) { this.kind = 1; this.p = p; this.album = album; this.title = title; this.title2 = title2; }

    /**
     * Both branches pass arguments in the same order: title, album, title2.
     */
    @Override public void run() {
        switch (kind) {
            case 0: SongPicker.pickLibrary(p, title, album, title2); break;
            default: SongPicker.pickPad(p, title, album, title2); break;
        }
    }
}
