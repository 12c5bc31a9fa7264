/*
 * Turns each SamplePackActivity step or refresh into a Runnable that holds only the activity and a
 * kind. run calls one static method per kind: kinds 0 to 7 are listed, and any other value calls
 * refreshCurrentStep.
 */
package tech.bellevo.syncwave;

/* Runs a SamplePackActivity step; kind picks the step. */
public final class SamplePackRunnable implements Runnable {

    public final int kind;

    public final SamplePackActivity activity;

    public SamplePackRunnable(SamplePackActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Nothing besides the activity is captured, so each target works from the activity's state
        // at the moment run executes, not when the runnable was built.
        switch (kind) {
            case 0:
                SamplePackActivity.openImportSummary(activity);
                return;
            case 1:
                SamplePackActivity.showEditFromTabs(activity);
                return;
            case 2:
                SamplePackActivity.openTestFromTabs(activity);
                return;
            case 3:
                SamplePackActivity.openDetails(activity);
                return;
            case 4:
                SamplePackActivity.openLibraryStep(activity);
                return;
            case 5:
                SamplePackActivity.openListStep(activity);
                return;
            case 6:
                SamplePackActivity.openCreateStep(activity);
                return;
            case 7:
                SamplePackActivity.refreshTestPads(activity);
                return;
            default:
                SamplePackActivity.refreshCurrentStep(activity);
        }
    }
}
