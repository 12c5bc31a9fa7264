/*
 * Wraps one of three Account requests as an Account.Call: the captured context and two strings
 * wait until go receives an Api. Then kind selects verifyEmail for 0, verifySignupCode for 1, or
 * loginWith for any other value.
 */
package tech.bellevo.syncwave;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

/** {@link Account.Call} taking a context and two strings; {@code kind}
 * picks the request. */
public final class AccountCall implements Account.Call {
    public final int kind;
    public final String first, second;
    public final Context ctx;

    /**
     * The three-argument form fixes kind at 2, which falls to the default branch and so runs
     * loginWith.
     */
    public AccountCall(Context ctx, String first, String second) {
        this.kind = 2; this.first = first; this.second = second; this.ctx = ctx;
    }

    @Override public Object go(Api api)
            throws IOException, JSONException {
        switch (kind) {
            case 0: return Account.verifyEmail(ctx, first, second, api);
            case 1: return Account.verifySignupCode(ctx, first, second, api);
            default: return Account.loginWith(ctx, first, second, api);
        }
    }

    public AccountCall(Context ctx, String first, String second, int kind) {
        this.ctx = ctx; this.first = first; this.second = second; this.kind = kind;
    }
}
