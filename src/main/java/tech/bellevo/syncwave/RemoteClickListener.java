/*
 * Lets RemoteActivity hand out view click callbacks without a class per button. Each instance
 * holds the activity and a kind, and onClick passes the activity and the clicked view to the
 * static RemoteActivity handler that kind selects. Kinds 0 to 17 have explicit cases, and every
 * other value goes to channelsTabClick.
 */
package tech.bellevo.syncwave;

import android.view.View;

/* Forwards a view click to a RemoteActivity handler; kind picks the handler. */
public final class RemoteClickListener implements View.OnClickListener {

    /**
     * Fixed at construction, so an instance always calls the same handler. Listeners built with
     * the same kind for different views share one action.
     */
    public final int kind;

    public final RemoteActivity activity;

    public RemoteClickListener(RemoteActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The view is passed through as is, so each handler acts on the view that was actually
        // tapped. Because the default branch takes any value, both 18 and a stray -1 reach
        // channelsTabClick.
        switch (kind) {
            case 0:
                RemoteActivity.callPadTab14(activity, v);
                return;
            case 1:
                RemoteActivity.onPadTab(activity, v);
                return;
            case 2:
                RemoteActivity.padTabClick(activity, v);
                return;
            case 3:
                RemoteActivity.padTabClickFour(activity, v);
                return;
            case 4:
                RemoteActivity.fillWifiClick(activity, v);
                return;
            case 5:
                RemoteActivity.runRbTabHeader(activity, v);
                return;
            case 6:
                RemoteActivity.topBarClick(activity, v);
                return;
            case 7:
                RemoteActivity.showPadClickZero(activity, v);
                return;
            case 8:
                RemoteActivity.showPadClick(activity, v);
                return;
            case 9:
                RemoteActivity.fillNearbyClick(activity, v);
                return;
            case 10:
                RemoteActivity.chooseTvClick(activity, v);
                return;
            case 11:
                RemoteActivity.showFindClick(activity, v);
                return;
            case 12:
                RemoteActivity.showFindSubmit(activity, v);
                return;
            case 13:
                RemoteActivity.onPadRowTap(activity, v);
                return;
            case 14:
                RemoteActivity.onChannelRowTap(activity, v);
                return;
            case 15:
                RemoteActivity.onFindClick(activity, v);
                return;
            case 16:
                RemoteActivity.channelsTabClickZero(activity, v);
                return;
            case 17:
                RemoteActivity.callChannelsTab1(activity, v);
                return;
            default:
                RemoteActivity.channelsTabClick(activity, v);
        }
    }
}
