/*
 * One listener class for three screen buttons, each kind calling a different activity method with
 * no arguments.
 */
package tech.bellevo.syncwave;

import android.view.View;

// Click listener for the public rooms screen buttons.
public final class PublicRoomsButtonListener implements View.OnClickListener {
    public final int kind;
    public final PublicRoomsActivity activity;
    public PublicRoomsButtonListener(PublicRoomsActivity a, int kind) { this.kind = kind; this.activity = a; }
    @Override
    public void onClick(View v) {
        // Kind 0 finishes the activity, kind 1 loads again, and any other kind shows more.
        switch (kind) {
            case 0: activity.finish(); break;
            case 1: activity.load(); break;
            default: activity.showMore(); break;
        }
    }
}
