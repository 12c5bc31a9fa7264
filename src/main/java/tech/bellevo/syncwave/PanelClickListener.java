package tech.bellevo.syncwave;

public final  class PanelClickListener implements android.view.View.OnClickListener {
    /**
     * Every click goes to PlayerPanel.clickNoop with the clicked view.
     */
    @Override public final void onClick(android.view.View v) { PlayerPanel.clickNoop(v); }
}
