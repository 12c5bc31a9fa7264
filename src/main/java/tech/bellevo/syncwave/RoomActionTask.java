package tech.bellevo.syncwave;

// Posted task running a RoomActivity step for one index; kind picks the step.
public final class RoomActionTask implements Runnable {
    public final int kind;
    public final RoomActivity activity;
    public final int index;
    public RoomActionTask(RoomActivity a, int i, int kind) { this.kind = kind; this.activity = a; this.index = i; }
    @Override
    public void run() {
        // Only kind 0 runs the action. Every other kind, including negative or unlisted values,
        // runs the follow-up.
        switch (kind) {
            case 0: activity.menuScroll.scrollTo(0, index); break;
            default: activity.subScroll.scrollTo(0, index); break;
        }
    }
}
