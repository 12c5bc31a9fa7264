package tech.bellevo.syncwave;

/** {@link Runnable}s in {@code MainActivity} that pass two strings to
 * the method chosen by {@link #kind}. */
public final class StringRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String first, second;

    public StringRunnable(MainActivity a, String x, String y, int kind) {
        this.activity = a; this.first = x; this.second = y; this.kind = kind;
    }

    @Override public void run() {
        // first and second pass through unchanged and in order. Any kind other than 0 and 1 opens
        // the DJ room.
        switch (kind) {
            case 0: activity.dismissAndOpenRoom(first, second); return;
            case 1: activity.dismissAndOpenRoomAlt(first, second); return;
            default: activity.openDjFromRoom(first, second); return;
        }
    }
}
