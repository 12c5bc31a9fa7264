package tech.bellevo.syncwave;

public final  class PanelClickListener implements android.view.View.OnClickListener {
    /**
     * Every click is swallowed, so a tap on the view does not reach the views beneath it.
     */
    @Override public final void onClick(android.view.View v) {  }
}
