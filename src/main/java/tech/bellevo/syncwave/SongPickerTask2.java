/*
 * Lets SongPicker post either of two callbacks for a chosen song as a Runnable, carrying the
 * picker and the song's JSON object.
 */
package tech.bellevo.syncwave;

import org.json.JSONObject;

// Runs one of SongPicker's handlers for a song, chosen by kind.
public final class SongPickerTask2 implements Runnable {
    public final JSONObject song;
    public final SongPicker picker;
    public final int kind;

    public SongPickerTask2(SongPicker picker, JSONObject song, int kind) {
        this.kind = kind;
        this.picker = picker;
        this.song = song;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SongPicker.onSongPicked(picker, song);
                break;
            // Any kind other than 0 runs onSongCancelled.
            default:
                SongPicker.onSongCancelled(picker, song);
                break;
        }
    }
}
