/*
 * Routes a view click to one of three static RemoteActivity handlers chosen by kind, passing the
 * activity, the two strings fixed at construction and the clicked view: 0 for a recent row, 1 for
 * adding a TV, and anything else for a row action.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class ClickDispatcher2 implements View.OnClickListener {
    public final int kind;
    public final RemoteActivity activity;
    public final String primary;
    public final String secondary;

    public ClickDispatcher2(RemoteActivity target, String a, String b, int kind) {
        this.kind = kind;
        activity = target;
        primary = a;
        secondary = b;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                RemoteActivity.recentRowClick(activity, primary, secondary, v);
                break;
            case 1:
                RemoteActivity.addTvClick(activity, primary, secondary, v);
                break;
            default:
                RemoteActivity.rowActionClick(activity, primary, secondary, v);
                break;
        }
    }

}
