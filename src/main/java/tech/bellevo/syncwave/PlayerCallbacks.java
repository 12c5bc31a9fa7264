package tech.bellevo.syncwave;

/** The callback shapes {@code PlayerPanel} hands out to its helpers; each
 * forwards to the {@code PlayerPanel} method that does the job. */
public final class PlayerCallbacks implements RoomSession.Result, Waveform.Ready, DjViews.Jog.Scratch, VizPicker.Picked {
    /**
     * There is no kind: each interface method has exactly one target, so one instance can serve
     * all four roles.
     */
    public final PlayerPanel panel;

    public PlayerCallbacks(PlayerPanel panel) { this.panel = panel; }

    @Override public void ok(Object res) { panel.act.s.kick(); }

    @Override public void ready(String src, float[] peaks) { panel.waveformAction(src, peaks); }

    @Override public void picked(String styleId) { panel.setStyle(styleId); }

    /**
     * The spin deltas and direction pass through unchanged.
     */
    @Override public void move(double obsDx, double obsDy, boolean clockwise) {
        panel.spinDisk(obsDx, obsDy, clockwise);
    }
}
