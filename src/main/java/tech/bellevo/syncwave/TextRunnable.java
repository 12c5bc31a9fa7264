package tech.bellevo.syncwave;

import android.widget.EditText;

/** {@link Runnable}s in {@code MainActivity} that pass a captured
 * EditText to the method chosen by {@link #kind}. */
public final class TextRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final EditText text;

    public TextRunnable(MainActivity a, EditText t, int kind) {
        this.activity = a; this.text = t; this.kind = kind;
    }

    @Override public void run() {
        // Kind 0 submits a join. Any other kind creates with the entered name. Both read the same
        // EditText.
        switch (kind) {
            case 0: activity.submitJoinText(text); return;
            default: activity.createNamed(text); return;
        }
    }
}
