/*
 * Passes a JSONObject and text to RemoteActivity when run: which 0 calls onSearchResult, and any
 * other value calls searchResult. Both static methods receive the activity, object and text
 * captured at construction. The constructor's parameter order differs from the order the handlers
 * take their arguments.
 */
package tech.bellevo.syncwave;

import org.json.JSONObject;

// Hands a JSON result and text to one of two RemoteActivity handlers, picked by which.
public final class RemoteActivityRunnable implements Runnable {
    public final int which;
    public final RemoteActivity activity;
    public final JSONObject object;
    public final String text;
    public RemoteActivityRunnable(int which, String text, JSONObject object, RemoteActivity activity) {
        this.which = which;
        this.activity = activity;
        this.object = object;
        this.text = text;
    }
    @Override
    public void run() {
        switch (this.which) {
            case 0: RemoteActivity.onSearchResult(this.activity, this.object, this.text); return;
            default: RemoteActivity.searchResult(this.activity, this.object, this.text); return;
        }
    }
}
