package tech.bellevo.syncwave;

/**
 * Delivers one analysis result for key to a Ready callback. Every kind hands it over the same way.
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
                ready.ready(key, result);
                break;
            case 1:
                ready.ready(key, result);
                break;
            default:
                ready.ready(key, result);
                break;
        }
    }
}
