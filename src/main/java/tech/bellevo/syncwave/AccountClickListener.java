/*
 * Routes a click to one of twelve static AccountActivity handlers, picked by the selector fixed at
 * construction, so one listener class can serve many buttons on the account screens.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class AccountClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor and never changed; values 0 to 10 map to named cases, and every
     * other value, negatives included, falls through to openChangeEmail.
     */
    public final int selector;
    public final AccountActivity activity;

    public AccountClickListener(AccountActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (selector) {
            case 0:
                AccountActivity.signOutFromProfile(activity, view);
                return;
            case 1:
                AccountActivity.openSignUpFromWelcome(activity, view);
                return;
            case 2:
                AccountActivity.openSignInFromWelcome(activity, view);
                return;
            case 3:
                AccountActivity.openPrivacy(activity, view);
                return;
            case 4:
                AccountActivity.openSignUp(activity, view);
                return;
            case 5:
                AccountActivity.signOutFromComplete(activity, view);
                return;
            case 6:
                AccountActivity.goBack(activity, view);
                return;
            case 7:
                AccountActivity.onActionTap(activity, view);
                return;
            case 8:
                AccountActivity.openSignInFromSignUp(activity, view);
                return;
            case 9:
                AccountActivity.showSignUpFromCode(activity, view);
                return;
            case 10:
                AccountActivity.choosePicture(activity, view);
                return;
            default:
                AccountActivity.openChangeEmail(activity, view);
        }
    }
}
