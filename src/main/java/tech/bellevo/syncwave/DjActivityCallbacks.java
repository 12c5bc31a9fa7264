/*
 * One object that serves six callback interfaces for DjActivity, with an activity and an index
 * fixed at construction and kind choosing the handler. Each interface method switches on kind by
 * itself, so an instance built for one interface still runs the default branch of another if that
 * method is called. For example, calling tapped on an instance with kind 4 reaches jumpHotCue. The
 * kind values seen here are 0, 1, 3, 4, 5, 10 and 11, and every other value reaches only defaults.
 */
package tech.bellevo.syncwave;

public final class DjActivityCallbacks implements DeckWaveView.OnMove, DeckWaveView.OnCueTap, Modal.Picked, DjViews.OnValue, DjViews.XYPad.OnXY, RoomSession.Result {
    public final int kind;
    public final DjActivity activity;
    public final int index;

    public DjActivityCallbacks(DjActivity activity, int index, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void got(String key) {
        // Kind 3 goes to the song picker, and every other kind chooses an effect for the indexed
        // slot.
        switch (kind) {
            case 3:
                DjActivity.onSongPicked(activity, index, key);
                break;
            default:
                DjActivity.FxControls.chooseEffect(activity, index, key);
                break;
        }
    }

    @Override
    public void moved(double frac, boolean fromUser) {
        // Kind 0 goes to onTrackHeadTap, and any other kind goes to the mixer handler with the
        // same fraction and fromUser flag.
        switch (kind) {
            case 0:
                DjActivity.onTrackHeadTap(activity, index, frac, fromUser);
                break;
            default:
                DjActivity.lambdaBuildLandMixer(activity, index, frac, fromUser);
                break;
        }
    }

    @Override
    public void ok(Object data) {
        // Kinds 10 and 11 are explicit, and the rest, including any kind meant for another
        // interface, go to onSampleOk.
        switch (kind) {
            case 10:
                DjActivity.onUploadAssignDeck(activity, index, data);
                break;
            case 11:
                DjActivity.onCueOk(activity, index, data);
                break;
            default:
                DjActivity.onSampleOk(activity, index, data);
                break;
        }
    }

    @Override
    public void tapped(int slot) {
        switch (kind) {
            case 1:
                DjActivity.onHotCueTap(activity, index, slot);
                break;
            default:
                DjActivity.Head.jumpHotCue(activity, index, slot);
                break;
        }
    }

    @Override
    public void value(double v, boolean fromUser) {
        // Kind 4 sets tempo, kind 5 goes to invokeDeferred, and every other kind sets volume, each
        // with the same v and fromUser.
        switch (kind) {
            case 4:
                DjActivity.Deck.onDeckTempoChanged(activity, index, v, fromUser);
                break;
            case 5:
                DjActivity.Deck.invokeDeferred(activity, index, v, fromUser);
                break;
            default:
                DjActivity.Deck.onDeckVolumeChanged(activity, index, v, fromUser);
                break;
        }
    }

    @Override
    public void xy(float out, float filt, boolean fromUser) {
        // xy ignores kind entirely, so any instance given as an XY pad listener sets the FX state
        // for its index.
        DjActivity.FxControls.setFxState(activity, index, out, filt, fromUser);
    }
}
