package tech.bellevo.syncwave;

public final  class DismissListener implements android.content.DialogInterface.OnDismissListener {
    /**
     * Clears BugReport's asking flag once its dialog is dismissed.
     */
    @Override public final void onDismiss(android.content.DialogInterface d) { BugReport.asking = false; }
}
