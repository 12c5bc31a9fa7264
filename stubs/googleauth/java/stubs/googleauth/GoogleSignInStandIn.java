package stubs.googleauth;

import android.content.Context;
import android.credentials.Credential;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's credential service with Google's sign-in provider in it (a shadow of
 * the system CredentialManager for Robolectric; turn it on with
 * {@code @Config(shadows = GoogleSignInStandIn.class)}). It answers "Sign in with Google" requests
 * for the one Google account set by {@link #account}: a Google id token whose payload carries that
 * account's email and name, with the web client id the app asked for as audience. Its signature
 * part is a placeholder, not a real signature. With no account set it answers "no credential";
 * after {@link #cancel} it answers as if the user closed the account picker.
 */
@Implements(value = android.credentials.CredentialManager.class, minSdk = 34, isInAndroidSdk = false)
public class GoogleSignInStandIn {
    private static final String G = "com.google.android.libraries.identity.googleid.";
    private static volatile String email, name;
    private static volatile boolean cancel;

    /** The Google account on this device; null for none. */
    public static void account(String accountEmail, String displayName) { email = accountEmail; name = displayName; cancel = false; }

    /** Whether the user closes the picker on the next requests. */
    public static void cancel(boolean closed) { cancel = closed; }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal, Executor executor,
                                 OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        String clientId = null;
        for (CredentialOption o : request.getCredentialOptions()) {
            String id = o.getCredentialRetrievalData().getString(G + "siwg.BUNDLE_KEY_SERVER_CLIENT_ID");
            if (id != null) clientId = id;
        }
        String who = email;
        if (cancel) { executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "closed"))); return; }
        if (clientId == null || who == null) { executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account"))); return; }
        try {
            JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
                    .put("sub", Integer.toHexString(who.hashCode())).put("email", who).put("email_verified", true)
                    .put("name", name == null ? "" : name).put("iat", System.currentTimeMillis() / 1000);
            Bundle data = new Bundle();
            data.putString(G + "BUNDLE_KEY_ID", who);
            data.putString(G + "BUNDLE_KEY_ID_TOKEN", part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + "." + part("stand-in"));
            data.putString(G + "BUNDLE_KEY_DISPLAY_NAME", name);
            Credential c = new Credential(G + "TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data);
            executor.execute(() -> callback.onResult(new GetCredentialResponse(c)));
        } catch (Exception e) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_UNKNOWN, e.toString())));
        }
    }

    private static String part(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
