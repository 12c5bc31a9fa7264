/*
 * Forwards a click to one of three MainActivity instance methods, each given the stored room
 * session and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class MainSessionClickListener implements View.OnClickListener {
    /**
     * 0 calls openEqualizer and 1 openOutput; any other value calls openSleepTimer.
     */
    public final int selector;
    public final MainActivity mainActivity;
    /**
     * Held by reference, so each click acts on the session's state at that moment.
     */
    public final RoomSession session;

    public MainSessionClickListener(MainActivity mainActivity, RoomSession session, int selector) {
        this.selector = selector;
        this.mainActivity = mainActivity;
        this.session = session;
    }

    @Override
    public final void onClick(View view) {
        switch (selector) {
            case 0:
                mainActivity.openEqualizer(session, view);
                return;
            case 1:
                mainActivity.openOutput(session, view);
                return;
            default:
                mainActivity.openSleepTimer(session, view);
        }
    }
}
