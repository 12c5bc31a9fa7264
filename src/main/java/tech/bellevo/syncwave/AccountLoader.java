/*
 * Bundles a token with a kind so one object can act both as an account request run against a given
 * Api and as a thumbnail loader for that same token.
 */
package tech.bellevo.syncwave;

import android.graphics.Bitmap;

import java.io.IOException;

import org.json.JSONException;

public final class AccountLoader implements Account.Call, LibraryPane.Loader {
    public final int kind;
    public final String token;
    public AccountLoader(String token, int kind) { this.kind = kind; this.token = token; }

    // Account.Call
    @Override public Object go(Api a) throws IOException, JSONException {
        // Kind 0 asks for email verification; every other kind, not only 1, requests a reset with
        // the token.
        switch (kind) {
            case 0: return Account.requestEmailVerification(token, a);
            default: return Account.requestReset(token, a);
        }
    }

    // LibraryPane.Loader
    @Override public Bitmap load() { return LibraryPane.loadWebThumb(token); }
}
