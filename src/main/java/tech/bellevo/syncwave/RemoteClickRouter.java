package tech.bellevo.syncwave;

import android.view.View;

/**
 * Click listener for RemoteActivity that carries one string. Kind 0 opens the connect-TV screen,
 * kind 1 goes to the grid item handler, and any other kind goes to the show-pad handler, each with
 * the activity, text and clicked view.
 */
public final class RemoteClickRouter implements View.OnClickListener {
    public final int kind;
    public final RemoteActivity activity;
    public final String text;

    public RemoteClickRouter(RemoteActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                RemoteActivity.openConnectTv(activity, text, view);
                break;
            case 1:
                RemoteActivity.gridItemClick(activity, text, view);
                break;
            default:
                RemoteActivity.showPadItemClick(activity, text, view);
                break;
        }
    }
}
