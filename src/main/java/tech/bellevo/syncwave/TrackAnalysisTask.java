package tech.bellevo.syncwave;

/**
 * Delivers one analysis result for key to a Ready callback. Kinds 0 and 1 are explicit; any other
 * value uses deliverLoadResult.
 */
public final class TrackAnalysisTask implements Runnable {
    public final int kind;
    public final TrackAnalysis.Ready ready;
    public final String key;
    public final TrackAnalysis.Result result;

    public TrackAnalysisTask(TrackAnalysis.Ready ready, String key, TrackAnalysis.Result result, int kind) {
        this.kind = kind;
        this.ready = ready;
        this.key = key;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TrackAnalysis.deliverIntroResult(ready, key, result);
                break;
            case 1:
                TrackAnalysis.deliverLoad(ready, key, result);
                break;
            default:
                TrackAnalysis.deliverLoadResult(ready, key, result);
                break;
        }
    }
}
