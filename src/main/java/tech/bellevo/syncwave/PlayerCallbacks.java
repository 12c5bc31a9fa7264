package tech.bellevo.syncwave;

/** The callback shapes {@code PlayerPanel} hands out to its helpers; each
 * forwards to a static {@code PlayerPanel} method. */
public final class PlayerCallbacks implements RoomSession.Result, Waveform.Ready, DjViews.Jog.Scratch, VizPicker.Picked {
    /**
     * There is no kind: each interface method has exactly one target, so one instance can serve
     * all four roles.
     */
    public final PlayerPanel panel;

    public PlayerCallbacks(PlayerPanel panel) { this.panel = panel; }

    @Override public void ok(Object res) { PlayerPanel.kickFromDock(panel, res); }

    @Override public void ready(String src, float[] peaks) { PlayerPanel.applyWaveform(panel, src, peaks); }

    @Override public void picked(String styleId) { PlayerPanel.applyStyle(panel, styleId); }

    /**
     * The spin deltas and direction pass through unchanged.
     */
    @Override public void move(double obsDx, double obsDy, boolean clockwise) {
        PlayerPanel.onDiskSpin(panel, obsDx, obsDy, clockwise);
    }
}
