package tech.bellevo.syncwave;

/**
 * Runnable for ShareActivity steps: kind 0 joined, 1 queued, 2 sent, and any other kind opened.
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
                ShareActivity.onShareJoined(this.activity, this.session, this.value);
                return;
            case 1:
                ShareActivity.onShareQueued(this.activity, this.session, this.value);
                return;
            case 2:
                ShareActivity.onShareSent(this.activity, this.session, this.value);
                return;
            default:
                ShareActivity.onShareOpened(this.activity, this.session, this.value);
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
