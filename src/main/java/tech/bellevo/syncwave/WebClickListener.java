/*
 * Connects WebActivity's three top-bar icons to their handlers. Kind 0 goes back, 1 reloads, and
 * any other value (2 in WebActivity) opens the current page outside the app.
 */
package tech.bellevo.syncwave;

import android.view.View;

public final class WebClickListener implements View.OnClickListener {
    public final int kind;
    public final WebActivity activity;

    public @Override
    void onClick(View view) {
        switch (kind) {
            case 0:
                WebActivity.backButtonClicked(activity, view);
                return;
            case 1:
                WebActivity.reloadClicked(activity, view);
                return;
            default: {
                WebActivity.browserButtonClicked(activity, view);
            }
        }
    }

    public WebClickListener(WebActivity activity, int i) {
        kind = i;
        this.activity = activity;
    }
}
