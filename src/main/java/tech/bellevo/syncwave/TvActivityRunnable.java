/*
 * Wraps one TvActivity and an index in a single Runnable type, so a caller can choose which static
 * TvActivity step a Runnable performs. run switches on caseIndex and calls that method with the
 * stored activity. Each case returns right after its call, so exactly one step runs per
 * invocation. Indices 0 to 12 select their own methods, and every other value, including negative
 * ones, runs onNewAction9.
 */
package tech.bellevo.syncwave;

public final class TvActivityRunnable implements Runnable {
    public final TvActivity activity;
    public final int caseIndex;

    public TvActivityRunnable(TvActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.caseIndex) {
            case 0:
                TvActivity.onFlashUnlockFinished(this.activity);
                return;
            case 1:
                TvActivity.forwardDataSaver(this.activity);
                return;
            case 2:
                TvActivity.runApplySearch(this.activity);
                return;
            case 3:
                TvActivity.onSearchBarAction0(this.activity);
                return;
            case 4:
                TvActivity.onLoadFinished(this.activity);
                return;
            case 5:
                TvActivity.onCreateFirstAction(this.activity);
                return;
            case 6:
                TvActivity.onCreateAfterLoad(this.activity);
                return;
            case 7:
                TvActivity.onNewAction3(this.activity);
                return;
            case 8:
                TvActivity.runInitStep(this.activity);
                return;
            case 9:
                TvActivity.onStartTimeout(this.activity);
                return;
            case 10:
                TvActivity.onNewAction6(this.activity);
                return;
            case 11:
                TvActivity.onNewAction7(this.activity);
                return;
            case 12:
                TvActivity.relayNewTask(this.activity);
                return;
            default:
                TvActivity.onNewAction9(this.activity);
                return;
        }
    }
}
