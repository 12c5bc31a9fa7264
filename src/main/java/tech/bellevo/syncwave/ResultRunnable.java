/*
 * Holds a RoomSession.Result and a value, and delivers the value to the result's ok method only
 * when the runnable is run.
 */
package tech.bellevo.syncwave;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final RoomSession.Result result;
    public final Object value;

    public ResultRunnable(RoomSession.Result result, Object value, int kind) { this.kind = kind; this.result = result; this.value = value; }

    @Override
    public final void run() {
        switch (kind) {
            case 0: result.ok(value); break;
            default: result.ok(value);
        }
    }
}
