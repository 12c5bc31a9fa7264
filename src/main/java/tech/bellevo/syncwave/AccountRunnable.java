/*
 * Runs one of four static AccountActivity steps, chosen by the selector, so a single Runnable type
 * can be posted for each step.
 */
package tech.bellevo.syncwave;

public final class AccountRunnable implements Runnable {
    /**
     * 0 calls restoreScreen, 1 signedOutToast and 2 reportPictureError; any other value calls
     * showWelcome.
     */
    public final int selector;
    public final AccountActivity activity;

    public AccountRunnable(AccountActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                AccountActivity.restoreScreen(activity);
                return;
            case 1:
                AccountActivity.signedOutToast(activity);
                return;
            case 2:
                AccountActivity.reportPictureError(activity);
                return;
            default:
                AccountActivity.showWelcome(activity);
        }
    }
}
