/*
 * Defers setting text on a view until the task runs, with kind picking the static helper.
 */
package tech.bellevo.syncwave;

import android.widget.TextView;

// Posted task that hands a text to a view.
public final class TextViewTask implements Runnable {
    public final int kind;
    public final TextView view;
    public final String text;
    public TextViewTask(TextView view, int kind, String text) { this.kind = kind; this.view = view; this.text = text; }
    @Override
    public void run() {
        // Kind 0 sets a join title; any other kind uses the sample pack text setter.
        switch (kind) {
            case 0: RoomActivity.setJoinTitle(view, text); break;
            default: SamplePackActivity.setViewText(view, text); break;
        }
    }
}
