package tech.bellevo.syncwave;

public final  class DismissListener implements android.content.DialogInterface.OnDismissListener {
    /**
     * Hands the dismissed dialog to BugReport.onAskDismissed.
     */
    @Override public final void onDismiss(android.content.DialogInterface d) { BugReport.onAskDismissed(d); }
}
