/*
 * Routes a click to one of three static AccountActivity handlers, passing the JSON object captured
 * at construction along with the activity and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;

import org.json.JSONObject;

public final class AccountJsonClickListener implements View.OnClickListener {
    /**
     * 0 calls openDeleteDialog and 1 calls signInWithGoogle; any other value calls
     * openPasswordDialog.
     */
    public final int selector;
    public final AccountActivity activity;
    /**
     * The field keeps a reference to the object, so changes made to it after construction are seen
     * at click time.
     */
    public final JSONObject json;

    public AccountJsonClickListener(AccountActivity activity, JSONObject json, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.json = json;
    }

    @Override
    public final void onClick(View view) {
        switch (selector) {
            case 0:
                AccountActivity.openDeleteDialog(activity, json, view);
                return;
            case 1:
                AccountActivity.signInWithGoogle(activity, json, view);
                return;
            default:
                AccountActivity.openPasswordDialog(activity, json, view);
        }
    }
}
