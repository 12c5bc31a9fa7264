package tech.bellevo.syncwave;

/**
 * Runnable for ShareActivity's sends: kind 0 play now, 1 play next, 2 end of queue, and any other
 * kind a guest's request.
 * The session and value are passed on unchanged.
 */
public final class ShareTask implements Runnable {
    public final int kind;
    public final ShareActivity activity;
    public final RoomSession session;
    public final String value;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.sendNow(this.session, this.value);
                return;
            case 1:
                this.activity.sendNext(this.session, this.value);
                return;
            case 2:
                this.activity.sendEnd(this.session, this.value);
                return;
            default:
                this.activity.sendSuggest(this.session, this.value);
                return;
        }
    }

    public ShareTask(ShareActivity shareActivity, RoomSession roomSession, String str, int i) {
        this.kind = i;
        this.activity = shareActivity;
        this.session = roomSession;
        this.value = str;
    }
}
