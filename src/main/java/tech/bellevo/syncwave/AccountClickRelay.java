/*
 * Routes an account form button to a static AccountActivity handler that takes two EditText
 * fields, with the id set at construction picking the handler.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.EditText;

public final class AccountClickRelay implements View.OnClickListener {

    public final int id;
    public final AccountActivity accountActivity;
    public final EditText editText;
    public final EditText editText2;

    public AccountClickRelay(AccountActivity accountActivity, EditText editText, EditText editText2, int value) {
        this.id = value;
        this.accountActivity = accountActivity;
        this.editText = editText;
        this.editText2 = editText2;
    }

    @Override
    public void onClick(View view) {
        // Id 0 saves a new password, 1 signs in, and every other id registers. The two fields are
        // passed in the same order they were given to the constructor.
        switch (id) {
            case 0:
                AccountActivity.saveNewPassword(this.accountActivity, this.editText, this.editText2, view);
                return;
            case 1:
                AccountActivity.signIn(this.accountActivity, this.editText, this.editText2, view);
                return;
            default:
                AccountActivity.register(this.accountActivity, this.editText, this.editText2, view);
                return;
        }
    }
}
