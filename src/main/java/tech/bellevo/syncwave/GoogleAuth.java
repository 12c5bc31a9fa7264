package tech.bellevo.syncwave;

import android.app.Activity;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

/**
 * "Continue with Google" through the system credential manager. The result is a Google id token
 * issued for the server's web client id; the server trades it for a session (Account.google).
 */
final class GoogleAuth {
    private GoogleAuth() {}

    /**
     * Shows Google's account picker and hands the id token to done.ok on the main thread. A
     * failure goes to done.error with a message; closing the picker goes to done.error(null),
     * which clears the busy note without an error.
     */
    static void signIn(Activity a, String webClientId, Account.Done<String> done) {
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetSignInWithGoogleOption.Builder(webClientId).build())
                .build();
        CredentialManager.create(a).getCredentialAsync(a, request, new CancellationSignal(),
                ContextCompat.getMainExecutor(a),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse r) {
                        String token = idToken(r.getCredential());
                        if (token == null || token.isEmpty()) {
                            done.error("Google didn't send a sign-in. Try again.");
                        } else {
                            done.ok(token);
                        }
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        if (e instanceof GetCredentialCancellationException) {
                            done.error(null);
                        } else if (e instanceof NoCredentialException) {
                            done.error("No Google account on this device. Add one in Settings, then try again.");
                        } else {
                            done.error("Google sign-in didn't work. Try again.");
                        }
                    }
                });
    }

    /** The id token of a Google credential, or null for any other kind of credential. */
    private static String idToken(Credential c) {
        if (!(c instanceof CustomCredential)) return null;
        String type = c.getType();
        if (!GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(type)
                && !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_SIWG_CREDENTIAL.equals(type)) {
            return null;
        }
        try {
            return GoogleIdTokenCredential.createFrom(c.getData()).getIdToken();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
