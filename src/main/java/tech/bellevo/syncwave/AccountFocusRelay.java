/*
 * Forwards each focus gain or loss on an account field to a static AccountActivity check, chosen
 * by a fixed id, together with the field and the focus flag.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.EditText;

public final class AccountFocusRelay implements View.OnFocusChangeListener {

    public final int id;
    public final AccountActivity accountActivity;
    public final EditText editText;

    public AccountFocusRelay(AccountActivity accountActivity, EditText editText, int value) {
        this.id = value;
        this.accountActivity = accountActivity;
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View view, boolean z) {
        // Id 0 checks email availability, 1 checks username availability, and any other id
        // validates the password. z is true when the view gained focus, per the Android listener
        // contract, and is passed through unchanged.
        switch (id) {
            case 0:
                AccountActivity.checkEmailFree(this.accountActivity, this.editText, view, z);
                return;
            case 1:
                AccountActivity.checkUsernameFree(this.accountActivity, this.editText, view, z);
                return;
            default:
                AccountActivity.validatePassword(this.accountActivity, this.editText, view, z);
                return;
        }
    }
}
