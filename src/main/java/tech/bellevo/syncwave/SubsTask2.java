/*
 * Runnable that starts either a recording or a calibration step on a Subs instance, passing it two
 * strings and a MicRecorder.
 */
package tech.bellevo.syncwave;

public final class SubsTask2 implements Runnable {
    public final int kind;
    public final Subs subs;
    public final String first;
    public final String second;
    public final MicRecorder recorder;

    /**
     * The two constructors take the same types in a different order. Putting the recorder second
     * selects kind 0 (startOneRecording), and putting it last selects kind 1 (calibrateOne).
     */
    public SubsTask2(Subs subs, MicRecorder recorder, String first, String second) { this.kind = 0; this.subs = subs; this.recorder = recorder; this.first = first; this.second = second; }

    public SubsTask2(Subs subs, String first, String second, MicRecorder recorder) { this.kind = 1; this.subs = subs; this.first = first; this.second = second; this.recorder = recorder; }

    @Override
    public final void run() {
        switch (kind) {
            case 0: subs.startOneRecording(first, second, recorder); break;
            default: subs.calibrateOne(first, second, recorder);
        }
    }
}
