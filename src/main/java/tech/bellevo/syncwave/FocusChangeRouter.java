/*
 * Forwards focus changes for three screens, chosen by kind. Kinds 0 and 1 pass owner, data,
 * boundView, the view whose focus changed and the gained flag to static handlers, after casting
 * each to the type that case needs. Kind 2 and anything else run inline account logic on an
 * EditText and a stored JSONObject, and the second constructor builds exactly that case.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

public final class FocusChangeRouter implements View.OnFocusChangeListener {
    public final int kind;
    public final Object owner;
    public final Object data;
    /**
     * A view captured at construction, which can differ from the view onFocusChange reports.
     */
    public final View boundView;

    public FocusChangeRouter(Object owner, Object data, View boundView, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.data = data;
        this.boundView = boundView;
    }

    @Override
    public final void onFocusChange(View v, boolean gained) {
        switch (kind) {
            case 0:
                Menus.applyDelayOnFocus((Menus) owner, (String) data, (EditText) boundView, v, gained);
                break;
            case 1:
                TvActivity.Adapter.onLeanFocusChange((TvActivity.Adapter) owner, (TvActivity.Holder) data, (LinearLayout) boundView, v, gained);
                break;
            default:
                // This only runs when focus is lost and the trimmed field text differs from the
                // stored phone. For example, if data holds phone "123" and the field reads " 123
                // ", trimming makes them equal and checkFree is skipped. optString gives "" when
                // the key is missing, so an empty field then also skips the check.
                if (!gained && !((EditText) boundView).getText().toString().trim().equals(((JSONObject) data).optString("phone"))) ((AccountActivity) owner).checkFree(null, (EditText) boundView);
                break;
        }
    }

    /**
     * This shortcut fixes kind to 2, so only the inline phone check in the default branch can run.
     */
    public FocusChangeRouter(AccountActivity owner, EditText boundView, JSONObject data) {
        this.kind = 2;
        this.owner = owner;
        this.boundView = boundView;
        this.data = data;
    }
}
