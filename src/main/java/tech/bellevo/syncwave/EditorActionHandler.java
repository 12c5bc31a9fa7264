/*
 * Passes an editor action from a text field to one of two activity handlers and returns their
 * boolean, which tells the framework whether the action was consumed.
 */
package tech.bellevo.syncwave;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final int kind;
    public final AppCompatActivity host;
    public final Object ref;

    public EditorActionHandler(AppCompatActivity host, Object ref, int kind) { this.kind = kind; this.host = host; this.ref = ref; }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent ev) {
        // kind 0 needs host to be a MainActivity and ref an EditText; any other kind needs a
        // TvActivity and a TvActivityRunnable, or the casts throw.
        switch (kind) {
            case 0: return ((MainActivity) host).saveNameOnEditor((EditText) ref, v, actionId, ev);
            default: return TvActivity.forwardSearchEditorAction((TvActivity) host, (TvActivityRunnable) ref, v, actionId, ev);
        }
    }
}
