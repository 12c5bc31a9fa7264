package tech.bellevo.syncwave;

import android.widget.TextView;

// Serves either a song-menu pick (pane, session, row, song) or an EQ slider
// change (settings, band, mix task, value label), depending on the constructor.
public final class PickListener implements Modal.Picked, EqViews.OnValue {
    public final Object owner;
    public final Object item;
    public final int index;
    public final Object extra;

    public PickListener(DjLibraryPane owner, DjSessions.Session item, int index, DjSessions.Song extra) {
        this.owner = owner; this.item = item; this.index = index; this.extra = extra;
    }

    /**
     * Only valid for an instance built with the song-menu constructor; on an EQ instance the casts
     * throw ClassCastException.
     */
    @Override
    public void got(String choice) {
        DjLibraryPane.handleSongMenu((DjLibraryPane) owner, (DjSessions.Session) item, index, (DjSessions.Song) extra, choice);
    }

    /**
     * Only valid for an instance built with the EQ constructor; on a song-menu instance the casts
     * throw ClassCastException.
     */
    @Override
    public void value(double v, boolean finalValue) {
        Subs.setGain((EqSettings) owner, index, (MixTask) item, (TextView) extra, v, finalValue);
    }

    public PickListener(EqSettings owner, int index, MixTask item, TextView extra) {
        this.owner = owner; this.index = index; this.item = item; this.extra = extra;
    }
}
