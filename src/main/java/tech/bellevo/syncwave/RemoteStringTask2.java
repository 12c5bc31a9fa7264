package tech.bellevo.syncwave;

/**
 * A deferred task that passes one string to RemoteActivity. Kinds 0 to 2 go to relayMessage,
 * onSearchQuery and pollStateError, and any other kind goes to runLan, each called with the
 * activity and the text.
 */
public final class RemoteStringTask2 implements Runnable {
    public final int kind;
    public final RemoteActivity activity;
    public final String text;

    public RemoteStringTask2(RemoteActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                RemoteActivity.relayMessage(activity, text);
                break;
            case 1:
                RemoteActivity.onSearchQuery(activity, text);
                break;
            case 2:
                RemoteActivity.pollStateError(activity, text);
                break;
            default:
                RemoteActivity.runLan(activity, text);
                break;
        }
    }
}
