/*
 * One listener class serves both mode buttons: it keeps the activity and a DeferredCall2, and
 * passes that object with the clicked view to the chosen mode method.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click listener for the mode buttons.
public final class MainSessionListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final DeferredCall2 session;
    public MainSessionListener(MainActivity a, DeferredCall2 session, int kind) { this.kind = kind; this.activity = a; this.session = session; }
    @Override
    public void onClick(View v) {
        // Kind 0 selects both mode; every other kind selects local mode.
        switch (kind) {
            case 0: activity.selectBothMode(session, v); break;
            default: activity.selectLocalMode(session, v); break;
        }
    }
}
