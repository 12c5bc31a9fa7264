/*
 * Forwards a button press on the account screen to one of five static AccountActivity handlers.
 * The handler is chosen by the id fixed at construction, and it receives the activity, the bound
 * EditText and the clicked view.
 */
package tech.bellevo.syncwave;

import android.view.View;
import android.widget.EditText;

public final class AccountButtonRelay implements View.OnClickListener {

    public final int id;
    public final AccountActivity accountActivity;
    public final EditText editText;

    public AccountButtonRelay(AccountActivity accountActivity, EditText editText, int value) {
        this.id = value;
        this.accountActivity = accountActivity;
        this.editText = editText;
    }

    @Override
    public void onClick(View view) {
        // Ids 0 to 3 map to the phone, name, email and reset-code actions. Id 4, or any other
        // value including a negative one, falls through to verifyCode.
        switch (id) {
            case 0:
                AccountActivity.savePhone(this.accountActivity, this.editText, view);
                return;
            case 1:
                AccountActivity.saveName(this.accountActivity, this.editText, view);
                return;
            case 2:
                AccountActivity.saveEmail(this.accountActivity, this.editText, view);
                return;
            case 3:
                AccountActivity.sendResetCode(this.accountActivity, this.editText, view);
                return;
            default:
                AccountActivity.verifyCode(this.accountActivity, this.editText, view);
                return;
        }
    }
}
