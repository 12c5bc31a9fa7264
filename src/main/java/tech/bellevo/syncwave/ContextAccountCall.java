/*
 * Runs one of two account requests built from a context and one string once go gets an Api. Kind 0
 * posts the string as a Google idToken and stores the reply through Account.keep. Any other kind
 * posts it as the password of a delete-account request.
 */
package tech.bellevo.syncwave;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContextAccountCall implements Account.Call {
    public final int kind;
    public final Context ctx;
    public final String name;

    public ContextAccountCall(Context ctx, String name) {
        this.kind = 0; this.ctx = ctx; this.name = name;
    }

    @Override public Object go(Api api)
            throws IOException, JSONException {
        switch (kind) {
            case 0: return Account.keep(ctx, api.post("/auth/google", new JSONObject().put("idToken", name)));
            // Account.forget runs only after post returns without throwing, so a failed delete
            // skips it.
            default: { JSONObject out = api.post("/me/delete", new JSONObject().put("password", name).put("confirm", "DELETE")); Account.forget(ctx); return out; }
        }
    }

    /**
     * Passing the string first selects kind 1, the delete request.
     */
    public ContextAccountCall(String name, Context ctx) {
        this.kind = 1; this.name = name; this.ctx = ctx;
    }
}
