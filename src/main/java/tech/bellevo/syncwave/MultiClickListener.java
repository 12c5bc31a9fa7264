/*
 * Shares one click listener class between track selection on the TV screen and pad renaming on a
 * DJ deck. The first constructor takes the kind from its caller and stores a track group, a track
 * index and a label. The second constructor fixes the kind to 2 and stores a pad index, a path and
 * a task. onClick casts the stored fields back to the types that kind expects.
 */
package tech.bellevo.syncwave;

import android.view.View;

// One click listener, discriminated by a `kind` tag.
public final class MultiClickListener implements View.OnClickListener {
    // 0 = pickAudioGroup, 1 = pickSubGroup, 2 = renamePadClick.
    public final int kind;
    public final Object target;
    public final Object extra;
    public final int index;
    public final String text;

    public MultiClickListener(TvActivity a, androidx.media3.common.Tracks.Group g, int trackIdx, String label, int kind) { this.kind = kind; this.target = a; this.extra = g; this.index = trackIdx; this.text = label; }
    public MultiClickListener(DjActivity.Deck d, int padIdx, String path, MultiArgTask p) { this.kind = 2; this.target = d; this.extra = p; this.index = padIdx; this.text = path; }

    @Override public void onClick(android.view.View v) {
        switch (kind) {
            case 0: TvActivity.pickAudioGroup((TvActivity) target, (androidx.media3.common.Tracks.Group) extra, index, text, v); break;
            case 1: TvActivity.pickSubGroup((TvActivity) target, (androidx.media3.common.Tracks.Group) extra, index, text, v); break;
            default: DjActivity.Deck.renamePadClick((DjActivity.Deck) target, index, text, (MultiArgTask) extra, v); break;
        }
    }
}
