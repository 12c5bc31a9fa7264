/*
 * Runs the account screen under Robolectric against a local test Backend, with Google sign-in
 * served by the shadow class registered in @Config. Each test first clears process-wide caches
 * through CoreKit.freshStart, starts a Backend, points Prefs at its URL and waits until
 * AppConfig.reach reports success, so the screens read that backend's config. The tests then drive
 * the UI only by visible labels and field hints through CoreKit, and check the outcome through
 * Account's stored sign-in state.
 */
package tech.bellevo.syncwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.Backend;
import stubs.googleauth.GoogleSignInStandIn;

/** Accounts on the backend stand-in: sign up with a mailed code, sign out, sign in, Google. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSignInStandIn.class)
public class CoreAccountTest {
    /**
     * A new Backend is started for each test in setUp and stopped in tearDown, so no account or
     * mailed code carries over between tests.
     */
    private Backend backend;
    private Context ctx;

    @Before public void setUp() throws Exception {
        CoreKit.freshStart();
        backend = Backend.start(0);
        ctx = RuntimeEnvironment.getApplication();
        Prefs.setServer(ctx, backend.url());
        boolean[] got = {false};
        // got[0] only becomes true when reach reports ok, so a failed config fetch leaves it false
        // and waitFor fails setup after its 20 s limit.
        AppConfig.reach(ctx, ok -> got[0] = ok);
        CoreKit.waitFor(() -> got[0]);
    }

    @After public void tearDown() { backend.stop(); }

    /**
     * setup() takes the activity through create, start and resume; each call builds a separate
     * instance, which is why the first test opens the screen again after each step.
     */
    private AccountActivity open() {
        return Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    /** Fills in the sign-up form and waits for the screen that asks for the emailed code. */
    private static void signUpToTheCode(View root, String name, String email, String phone) {
        CoreKit.click(root, "Sign up with email");
        CoreKit.edit(root, "Your name").setText(name);
        CoreKit.edit(root, "you@example.com").setText(email);
        CoreKit.edit(root, "+91").setText(phone);
        // Hints are matched by prefix, so "At least 8" finds the password field; the first test
        // reuses this "secret-pass" when it signs in again.
        CoreKit.edit(root, "At least 8").setText("secret-pass");
        CoreKit.click(root, "Create account");
        // CoreKit.edit returns null until a field hinted "123456" exists, so this waits for the
        // code screen to appear.
        CoreKit.waitFor(() -> CoreKit.edit(root, "123456") != null);
    }

    @Test public void signUpSignOutAndSignInAgain() {
        AccountActivity a = open();
        View root = a.getWindow().getDecorView();
        signUpToTheCode(root, "Ann Lee", "ann@example.com", "+91 98765 00001");
        // The code typed is the one the Backend recorded for this address, so the test never needs
        // a real mailbox.
        CoreKit.edit(root, "123456").setText(backend.lastCode("ann@example.com"));
        CoreKit.click(root, "Confirm");
        // The activity finishing is the only signal the test has that confirmation succeeded.
        CoreKit.waitFor(a::isFinishing);
        assertTrue(Account.signedIn(ctx));
        assertEquals("Ann Lee", Account.name(ctx));

        // Signed in, the screen is the profile; its button signs out.
        AccountActivity p = open();
        CoreKit.click(p.getWindow().getDecorView(), "Sign out");
        // Signing out is waited for, not asserted at once, because it may complete only after the
        // looper runs.
        CoreKit.waitFor(() -> !Account.signedIn(ctx));

        // A wrong password is refused with the server's message; the right one signs in.
        AccountActivity s = open();
        View sr = s.getWindow().getDecorView();
        CoreKit.click(sr, "I have an account: sign in");
        CoreKit.edit(sr, "Email or phone").setText("ann@example.com");
        CoreKit.edit(sr, "Password").setText("not-the-one");
        CoreKit.click(sr, "Sign in");
        // CoreKit.text matches by prefix, so the server's message may carry more text after these
        // words.
        CoreKit.waitFor(() -> CoreKit.text(sr, "Wrong email or password") != null);
        assertFalse(Account.signedIn(ctx));
        CoreKit.edit(sr, "Password").setText("secret-pass");
        CoreKit.click(sr, "Sign in");
        CoreKit.waitFor(s::isFinishing);
        assertTrue(Account.signedIn(ctx));
    }

    @Test public void backFromStartingAgainReturnsToWelcome() {
        AccountActivity a = open();
        View root = a.getWindow().getDecorView();
        signUpToTheCode(root, "Cy Park", "cy@example.com", "+91 98765 00002");
        // root is the same decor view as before, so the later lookup still searches this
        // activity's window.
        CoreKit.click(root, "Wrong email? Start again");
        a.getOnBackPressedDispatcher().onBackPressed();
        // Back from the restarted sign-up leads to the welcome screen, not to sign-up again.
        assertNotNull(CoreKit.text(root, "Sign up with email"));
        // Besides showing the welcome label, the activity must stay open, so back did not close
        // the screen.
        assertFalse(a.isFinishing());
    }

    @Test public void googleSignIn() {
        // The Google account is set before the screen opens, so the tap on the Google button finds
        // it ready.
        GoogleSignInStandIn.account("bo@gmail.example", "Bo Chen");
        AccountActivity a = open();
        CoreKit.click(a.getWindow().getDecorView(), "Continue with Google");
        CoreKit.waitFor(a::isFinishing);
        assertTrue(Account.signedIn(ctx));
        // optString gives an empty string when the key is missing, so a user object without an
        // email fails this equality rather than throwing.
        assertEquals("bo@gmail.example", Account.user(ctx).optString("email"));
    }
}
