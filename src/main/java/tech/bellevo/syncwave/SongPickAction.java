package tech.bellevo.syncwave;

/** Runs one of two SongPicker handlers for a song, chosen by {@code kind}. */
public final class SongPickAction implements Runnable {
    public final int kind;
    public final SongPicker picker;
    public final MusicLibrary.Song song;

    public SongPickAction(int kind, MusicLibrary.Song song, SongPicker picker) {
        this.kind = kind;
        this.picker = picker;
        this.song = song;
    }

    @Override public void run() {
        switch (kind) {
            case 0 -> SongPicker.onSongPicked(picker, song);
            default -> SongPicker.onSongChosen(picker, song);
        }
    }
}
