/*
 * Runs every account flow of the app inside one activity by rebuilding a single centered card for
 * whichever screen name is current. show() is the one dispatcher: it empties the root, draws the
 * header and busy note, and calls the matching builder. A stack of earlier screen names feeds the
 * back callback, and pendingEmail and pendingPicture carry values from one screen to the next.
 * Network work goes through Account callbacks: a button marks the screen busy with working(), then
 * the callback moves to another screen, hands off to signedIn(), or reports the message with
 * failed(). Every successful sign-in route ends in signedIn(), which uploads a held picture,
 * merges local preferences, and then opens the completion screen or returns RESULT_OK to the
 * caller.
 */
package tech.bellevo.syncwave;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;

import org.json.JSONObject;

/**
 * The account screen: welcome, sign up/in, email-code confirmation, password reset, the completion
 * screen and the profile (name, phone, picture, email and password changes, sign-out, account
 * deletion).
 *
 * One screen visible at any time, no fragments: a single activity with a stack of screen names
 * for back, then exit.
 */
public final class AccountActivity extends androidx.appcompat.app.AppCompatActivity {

    // Screen names, the keys show() dispatches on.
    static final String SIGN_IN = "signin";
    static final String SIGN_UP = "signup";
    static final String CODE = "code";
    static final String EMAIL_CODE = "emailcode";
    /**
     * RESET is step one of the password reset (entering the email), RESET_CODE is step two (the
     * code and the new password); title() gives both the same header.
     */
    static final String RESET = "reset";
    static final String RESET_CODE = "resetcode";
    static final String PROFILE = "profile";
    /**
     * COMPLETE is where a signed-in user whose cached profile has "complete" set to false ends up,
     * from onCreate() or from signedIn().
     */
    static final String COMPLETE = "complete";
    /** The entry screen for a signed-out user. */
    static final String WELCOME = "welcome";
    /** Intent extra naming the screen to open at (signin or signup). */
    static final String START = "start";
    /** Intent extra: an account is required, so the welcome screen doesn't offer going on without one. */
    static final String REQUIRED = "required";

    /**
     * Holds only the ScrollView that show() builds, and show() empties it first, so exactly one
     * screen is attached at a time.
     */
    private FrameLayout root;
    /**
     * Replaced on every show() and null until the first one; onConfigurationChanged() resizes
     * whichever card is current instead of rebuilding it.
     */
    private LinearLayout card;
    private Ui ui;
    /**
     * Recreated by each show(), so working() and failed() always write into the note of the screen
     * now visible and must not run before the first show().
     */
    private TextView busyNote;
    /**
     * Set by pictureRow() each time a screen with a picture slot is built; showPicture() writes to
     * the most recently built slot and ignores null.
     */
    private ImageView pictureView;
    /** The picture chosen before signing in; uploaded once the account exists. */
    private byte[] pendingPicture;
    /**
     * Compared against by show() so that moving to the same screen does not push it onto history.
     */
    private String screen = WELCOME;
    /**
     * Used as a stack: push and pop both work on the head, so the head is always the screen to
     * return to on back.
     */
    private final ArrayDeque<String> history = new ArrayDeque<>();
    /** The email the code and reset screens refer to. */
    private String pendingEmail = "";
    /**
     * Set by working() and cleared by show(), failed() and a successful picture upload; buttons
     * that start a request return early while it is set, so a second tap during a request does
     * nothing.
     */
    private boolean busy;

    // Launched with "image/*"; the result is the chosen picture's Uri.
    private final ActivityResultLauncher<String> pickPicture =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::gotPicture);

    /**
     * The first screen is chosen after the back callback is registered, and the config refresh
     * comes last so its callback can redraw a screen that already exists.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Immersive.apply(this);
        ui = new Ui(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(ui.bg);
        setContentView(root);
        Immersive.pad(root);
        // Enabled from the start, so this callback takes every back press: it pops history while
        // there is any and only finishes the activity once the stack is empty.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!history.isEmpty()) {
                    // Shown with push=false so the screen being left is not pushed back; otherwise
                    // back would bounce between the same two screens forever.
                    show(history.pop(), false);
                } else {
                    finish();
                }
            }
        });
        if (Account.signedIn(this)) {
            // optBoolean defaults to true, so a cached profile without the "complete" key counts
            // as finished and only an explicit false opens COMPLETE.
            show(Account.user(this).optBoolean("complete", true) ? PROFILE : COMPLETE, false);
            // Profile arrives from the cache; fold in anything changed on another device.
            Account.refresh(this, new Account.Done<JSONObject>() {
                @Override
                public void ok(JSONObject r) {
                    // Redraws only while PROFILE is still current, because show() rebuilds every
                    // field from the cached user and would wipe what the user is typing on any
                    // other screen; even on PROFILE, unsaved edits are replaced.
                    if (PROFILE.equals(screen)) {
                        show(PROFILE, false);
                    }
                }

                @Override
                public void error(String msg) {
                    // A failed refresh alone changes nothing; only when Account no longer reports
                    // a session does the screen fall back to the signed-out welcome.
                    if (!Account.signedIn(AccountActivity.this)) {
                        show(WELCOME, false); // the session turned out to be dead
                    }
                }
            });
        } else {
            // Back from a sign-up/sign-in screen returns to the welcome blurb.
            String start = getIntent().getStringExtra(START);
            if (SIGN_IN.equals(start) || SIGN_UP.equals(start)) {
                // show() is called with push=false just below, so WELCOME is pushed here by hand;
                // back from the opened sign-in or sign-up screen then returns to welcome instead
                // of closing the activity.
                history.push(WELCOME);
                show(start, false);
            } else {
                // A missing extra or any value other than the two sign-in screens opens WELCOME.
                show(WELCOME, false);
            }
        }
        // Fresh config, so the welcome and sign-in screens show the right buttons.
        AppConfig.refresh(this, this::recheckConfig);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Runs before any screen exists only in theory, but card is null until show() has built
        // one, so there is nothing to resize yet.
        if (card == null) {
            return;
        }
        ViewGroup.LayoutParams params = card.getLayoutParams();
        // Resizing the existing card in place keeps typed text and focus, which a rebuild through
        // show() would discard.
        params.width = cardWidth(configuration);
        card.setLayoutParams(params);
    }

    /** The card is at most 480dp wide, with 16dp to spare on each side. */
    private int cardWidth(Configuration configuration) {
        // The width is taken in dp then converted: a 360dp-wide phone gives min(480, 328) = 328dp,
        // while an 800dp tablet is capped at 480dp.
        return ui.px(Math.min(480, configuration.screenWidthDp - 32));
    }

    private void recheckConfig() {
        // Only the welcome and sign-in screens are redrawn when fresh config arrives; other
        // screens keep what they were built with until they are shown again.
        if (!WELCOME.equals(screen) && !SIGN_IN.equals(screen)) {
            return;
        }
        // push=false keeps history as it was; a rebuilt sign-in form refills its login field only
        // from pendingEmail, so unsent typing there is lost.
        show(screen, false);
    }

    /** Runs on a background thread: fetches the saved picture and shows it. */
    void loadThumb(String url) {
        // The download runs on the calling thread, which pictureRow() makes a background one; a
        // null result leaves the placeholder icon in place.
        Bitmap img = CoverArt.loadThumb(url);
        if (img == null) {
            return;
        }
        // The view is only touched on the UI thread; the bitmap is handed over through the lambda.
        runOnUiThread(() -> showPicture(img));
    }

    // ---- Screens ------------------------------------------------------------------------------

    private void show(String to, boolean push) {
        // Pushes only when the target differs from the current screen, so show(SIGN_IN, true)
        // while on SIGN_IN leaves history unchanged instead of stacking SIGN_IN on itself.
        if (push && !to.equals(screen)) {
            history.push(screen);
        }
        screen = to;
        // Cleared so the new screen's buttons work at once; a request started on the previous
        // screen still delivers its callback when it returns.
        busy = false;
        // The whole view tree is rebuilt each time; field contents never survive a switch, only
        // activity fields such as pendingEmail and pendingPicture.
        root.removeAllViews();

        ScrollView sc = new ScrollView(this);
        // fillViewport lets the center frame take the full height, so a short card sits in the
        // vertical middle and a tall one scrolls.
        sc.setFillViewport(true);
        FrameLayout center = new FrameLayout(this);
        card = ui.col();
        card.setPadding(ui.px(20), ui.px(14), ui.px(20), ui.px(22));
        card.setBackground(ui.round(ui.surface, 22, ui.line));
        // Width from the current configuration, centered, with 16dp above and below set on the
        // next line.
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(cardWidth(getResources().getConfiguration()), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        clp.setMargins(0, ui.px(16), 0, ui.px(16));
        center.addView(card, clp);
        sc.addView(center);
        root.addView(sc, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout head = ui.row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Goes through the dispatcher so the on-screen arrow follows exactly the same history rule
        // as the system back button.
        head.addView(ui.icon(R.drawable.ic_back, "Back", ui.text, 42, v -> getOnBackPressedDispatcher().onBackPressed()));
        TextView t = ui.text(title(to), 20, ui.text, true);
        head.addView(t, ui.margins(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1), 6, 0, 0, 0));
        card.addView(head, ui.margins(Ui.fillW(), 0, 0, 0, 12));

        // Created hidden before the switch but added after it, so it always ends up as the card's
        // last child, under the screen's buttons.
        busyNote = ui.muted("", 13);
        busyNote.setVisibility(View.GONE);
        // Any name not listed, WELCOME included, falls to the default branch and builds the
        // welcome screen.
        switch (to) {
            case SIGN_IN:
                signIn(card);
                break;
            case SIGN_UP:
                signUp(card);
                break;
            case CODE:
                code(card);
                break;
            case PROFILE:
                profile(card);
                break;
            case COMPLETE:
                complete(card);
                break;
            case RESET:
                reset(card);
                break;
            case RESET_CODE:
                resetCode(card);
                break;
            case EMAIL_CODE:
                emailCode(card);
                break;
            case WELCOME:
            default:
                welcome(card);
                break;
        }
        card.addView(busyNote, ui.margins(Ui.fillW(), 0, 10, 0, 0));
    }

    /**
     * Header text per screen; the two reset screens share one title, the two code screens share
     * another, and WELCOME or any unknown name gets the default "Account".
     */
    private static String title(String screen) {
        switch (screen) {
            case SIGN_IN:
                return "Sign in";
            case SIGN_UP:
                return "Create your account";
            case RESET:
            case RESET_CODE:
                return "New password";
            case CODE:
            case EMAIL_CODE:
                return "Check your email";
            case COMPLETE:
                return "One more step";
            case PROFILE:
                return "Your account";
            default:
                return "Account";
        }
    }

    /** First screen: what an account is for, and the ways in. */
    private void welcome(LinearLayout card) {
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.brand_mark);
        // The bundled mark is set first, then AppConfig.image gets the configured icon URL for the
        // same view.
        AppConfig.image(mark, AppConfig.iconUrl(this));
        card.addView(mark, ui.margins(Ui.lp(ui.px(72), ui.px(72)), 0, 8, 0, 12));
        // The REQUIRED extra changes the heading and drops the sentence that says the app works
        // without an account.
        boolean required = getIntent().getBooleanExtra(REQUIRED, false);
        card.addView(ui.text(required ? "Create your account to start" : "Save your favorites everywhere", 18, ui.text, true), Ui.fillW());
        card.addView(
                ui.muted(
                        "With an account your favorite channels, hidden channels, countries, categories"
                                + " and recently watched follow you to every phone and TV."
                                + (required ? "" : " You can keep using the app without one."),
                        14),
                ui.margins(Ui.fillW(), 0, 6, 0, 18));
        JSONObject config = Account.config(this);
        // Each key defaults to true, so a config lacking them shows every way in; only an explicit
        // false hides one.
        boolean hasEmail = config.optBoolean("email", true);
        boolean canSignup = config.optBoolean("signupOpen", true);
        boolean canSignin = config.optBoolean("signinOpen", true);
        // Say plainly that signing in is paused rather than show buttons that can only fail.
        if (!canSignin) {
            card.addView(
                    ui.note("Signing in is paused on this server right now. You can keep using the app; try again later.", true),
                    ui.margins(Ui.fillW(), 0, 0, 0, 10));
        }
        // Offered when either sign-in or sign-up is open; googleButton() still adds nothing
        // without a Google client id in the config.
        if (canSignin || canSignup) {
            googleButton(card);
        }
        if (hasEmail && canSignup) {
            card.addView(ui.button("Sign up with email", R.drawable.ic_send, 0, v -> show(SIGN_UP, true)), ui.margins(Ui.fillW(), 0, 8, 0, 0));
        }
        if (hasEmail && canSignin) {
            card.addView(ui.button("I have an account: sign in", 0, 1, v -> show(SIGN_IN, true)), ui.margins(Ui.fillW(), 0, 8, 0, 0));
        }
        // Shown only while sign-in is still open; when both are closed, the paused note above
        // already covers it.
        if (!canSignup && canSignin) {
            card.addView(ui.muted("New accounts can't be made on this server right now.", 12.5f), ui.margins(Ui.fillW(), 0, 8, 0, 0));
        }
        TextView privacy = ui.muted("Privacy: what we keep and why", 12.5f);
        privacy.setGravity(Gravity.CENTER);
        privacy.setPadding(0, ui.px(16), 0, 0);
        // The privacy page address is the configured server base with the page name appended as
        // is.
        privacy.setOnClickListener(v -> open(Prefs.server(this) + "privacy.html"));
        card.addView(privacy, Ui.fillW());
    }

    // Sign-up fields (name, email, phone, password), then the code screen or a direct sign-in.
    private void signUp(LinearLayout card) {
        JSONObject config = Account.config(this);
        // Reached when sign-up is closed or email sign-up is off: with signupOpen true and email
        // false, the note points to Google; with signupOpen false, it says no new accounts are
        // possible.
        if (!config.optBoolean("signupOpen", true) || !config.optBoolean("email", true)) {
            card.addView(
                    ui.note(config.optBoolean("signupOpen", true)
                            ? "Sign-up with email is turned off on this server: use Google."
                            : "New accounts can't be made on this server right now.", true),
                    Ui.fillW());
            googleButton(card);
            card.addView(ui.button("I have an account: sign in", 0, 2, v -> show(SIGN_IN, true)), ui.margins(Ui.fillW(), 0, 6, 0, 0));
            return;
        }
        // Defaults to true, so only a config that sets it false makes the phone number optional.
        final boolean phoneRequired = config.optBoolean("phoneRequired", true);
        // The picture isn't sent with the signup; once the account exists, signedIn() uploads it.
        card.addView(pictureRow(null), ui.margins(Ui.fillW(), 0, 0, 0, 8));

        EditText name = ui.input("Your name", "");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Prefilled from pendingEmail so "Wrong email? Start again" on the code screen brings back
        // the address just tried.
        EditText email = ui.input("you@example.com", pendingEmail);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The config's default dial prefix followed by sample digits is only a hint; the field
        // itself starts empty.
        EditText phone = ui.input(config.optString("phoneDefaultCode", "+91") + " 98765 43210", "");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        EditText password = password("At least 8 characters");
        card.addView(ui.field("Name", name));
        card.addView(ui.field("Email", email));
        card.addView(ui.field(phoneRequired ? "Phone number" : "Phone number (optional)", phone));
        card.addView(ui.field("Password", password));
        // Each field is checked on its own as it loses focus; checkFree() sends an empty string
        // for the field passed as null.
        email.setOnFocusChangeListener((v, focused) -> {
            if (!focused) {
                checkFree(email, null);
            }
        });
        phone.setOnFocusChangeListener((v, focused) -> {
            if (!focused) {
                checkFree(null, phone);
            }
        });
        card.addView(
                ui.button(
                        "Create account",
                        0,
                        0,
                        v -> {
                            // Fields are read before the busy check and then validated in order
                            // (name, email, phone, password), stopping at the first failure; a
                            // one-letter name like "A" fails the two-character rule before
                            // anything else is checked.
                            String n = name.getText().toString().trim(), e = email.getText().toString().trim(), p = phone.getText().toString().trim();
                            if (busy) {
                                return;
                            }
                            if (n.length() < 2) {
                                name.setError("Enter your name");
                                return;
                            }
                            if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) {
                                email.setError("Enter a valid email");
                                return;
                            }
                            if (phoneRequired && p.isEmpty()) {
                                phone.setError("Enter your phone number");
                                return;
                            }
                            // The password length is taken on the raw text, untrimmed, unlike the
                            // other three fields.
                            if (password.getText().length() < 8) {
                                password.setError("Use at least 8 characters");
                                return;
                            }
                            // Stored before the request so the CODE screen can name the address
                            // and send it with the code.
                            pendingEmail = e;
                            working("Creating your account…");
                            Account.signup(this, n, e, p, password.getText().toString(), new Account.Done<JSONObject>() {
                                @Override
                                public void ok(JSONObject r) {
                                    // A response without "codeSent" counts as false and is treated
                                    // as a finished sign-in.
                                    if (r.optBoolean("codeSent")) {
                                        // Pushed so back from the code screen returns to this
                                        // form.
                                        show(CODE, true);
                                    } else { // no code to confirm: signed in directly
                                        // Reuses the shared sign-in callback with the sign-up
                                        // response, so the held picture, preference merge and
                                        // completion check all run exactly as after a login.
                                        signedIn().ok(r);
                                    }
                                }

                                @Override
                                public void error(String msg) {
                                    failed(msg);
                                }
                            });
                        }),
                ui.margins(Ui.fillW(), 0, 8, 0, 0));
        // Only when the server confirms addresses with a code.
        if (config.optBoolean("emailCode", false)) {
            card.addView(ui.muted("We'll email you a 6-digit code to confirm the address.", 12.5f), ui.margins(Ui.fillW(), 0, 8, 0, 0));
        }
        card.addView(ui.button("Already have an account? Sign in", 0, 2, v -> show(SIGN_IN, true)), ui.margins(Ui.fillW(), 0, 6, 0, 0));
    }

    /**
     * Asks the server whether an address or number is already used, sending an empty string for
     * the field not given and doing nothing when both are empty. Messages from the response's
     * "taken" object go onto the matching field; a missing "taken" object leaves both fields as
     * they are.
     */
    void checkFree(EditText email, EditText phone) {
        String e = email == null ? "" : email.getText().toString().trim();
        String p = phone == null ? "" : phone.getText().toString().trim();
        if (e.isEmpty() && p.isEmpty()) {
            return;
        }
        Account.check(
                this,
                e,
                p,
                new Account.Done<JSONObject>() {
                    @Override
                    public void ok(JSONObject r) {
                        JSONObject taken = r.optJSONObject("taken");
                        if (taken != null) {
                            if (email != null && taken.has("email")) {
                                email.setError(taken.optString("email"));
                            }
                            if (phone != null && taken.has("phone")) {
                                phone.setError(taken.optString("phone"));
                            }
                        }
                    }

                    @Override
                    public void error(String msg) {
                        // A dead connection must not print "No connection" under a field.
                        if (phone != null && msg != null && !msg.startsWith("No connection")) {
                            // Every caller passes exactly one field, so the message lands on that
                            // field; a null message or a connection failure shows nothing.
                            phone.setError(msg);
                        } else if (email != null && msg != null && !msg.startsWith("No connection")) {
                            email.setError(msg);
                        }
                    }
                });
    }

    /**
     * Sign-up confirmation: pendingEmail, set by the sign-up form, names the address, and the
     * typed code goes with it to verifySignup, whose result is handled by signedIn().
     */
    private void code(LinearLayout card) {
        card.addView(ui.muted("We sent a 6-digit code to " + pendingEmail + ". Enter it here (check the spam folder too).", 14), ui.margins(Ui.fillW(), 0, 0, 0, 10));
        EditText code = codeInput();
        card.addView(ui.field("Code", code));
        card.addView(
                ui.button(
                        "Confirm",
                        0,
                        0,
                        v -> {
                            if (busy) {
                                return;
                            }
                            working("Checking…");
                            // The code is sent as typed; its length is not checked here.
                            Account.verifySignup(this, pendingEmail, code.getText().toString(), signedIn());
                        }),
                ui.margins(Ui.fillW(), 0, 8, 0, 0));
        card.addView(ui.button("Wrong email? Start again", 0, 2, v -> {
            // After sign-up history holds SIGN_UP on top of where the form was opened from (for
            // example [SIGN_UP, WELCOME]); popping it and showing SIGN_UP without a push leaves
            // [WELCOME], so back from the form goes where it did before.
            if (SIGN_UP.equals(history.peek())) {
                history.pop();
            }
            show(SIGN_UP, false);
        }), ui.margins(Ui.fillW(), 0, 6, 0, 0));
    }

    /**
     * A number-only keyboard with large, spaced digits; the six-digit placeholder is a hint and
     * the length is not enforced.
     */
    private EditText codeInput() {
        EditText code = ui.input("123456", "");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setTextSize(22);
        code.setLetterSpacing(0.3f);
        return code;
    }

    // Finishing an account that has no phone number yet.
    private void complete(LinearLayout card) {
        // Built from the cached profile, so the greeting and prefilled phone are whatever was last
        // stored locally.
        JSONObject user = Account.user(this);
        card.addView(ui.muted("Hi " + user.optString("name") + ". Add your phone number to finish your account.", 14), ui.margins(Ui.fillW(), 0, 0, 0, 10));
        // Prefilled with any phone already on the profile, so the user can correct it rather than
        // retype it.
        EditText phone = ui.input(Account.config(this).optString("phoneDefaultCode", "+91") + " 98765 43210", user.optString("phone", ""));
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        card.addView(ui.field("Phone number", phone));
        // Checks that the number is free once the field loses focus, not only at the save button.
        phone.setOnFocusChangeListener(
                (v, focused) -> {
                    if (!focused) {
                        checkFree(null, phone);
                    }
                });
        card.addView(
                ui.button(
                        "Save",
                        0,
                        0,
                        v -> {
                            if (busy) {
                                return;
                            }
                            // On success done() returns RESULT_OK and closes the activity; the
                            // phone is sent trimmed.
                            working("Saving…");
                            try {
                                Account.update(this, new JSONObject().put("phone", phone.getText().toString().trim()), new Account.Done<JSONObject>() {
                                    @Override
                                    public void ok(JSONObject r) {
                                        done();
                                    }

                                    @Override
                                    public void error(String msg) {
                                        failed(msg);
                                        // The server message is shown both in the busy note and on
                                        // the phone field itself.
                                        phone.setError(msg);
                                    }
                                });
                            } catch (Exception ex) {
                            } // unreachable: {phone:string} is valid JSON
                        }),
                ui.margins(Ui.fillW(), 0, 8, 0, 0));
        // Signing out here returns to the welcome screen in this activity, while the profile's
        // sign-out closes it.
        card.addView(ui.button("Sign out", 0, 2, v -> Account.signOut(this, this::showWelcome)), ui.margins(Ui.fillW(), 0, 6, 0, 0));
    }

    // The signed-in profile: picture, name/phone edit, email + password change, sign-out, delete.
    private void profile(LinearLayout card) {
        // Read from the cached profile on every rebuild, so each redraw of PROFILE shows the
        // stored values again.
        JSONObject user = Account.user(this);
        // optString with a null fallback means a profile without a picture passes null and
        // pictureRow() starts no download.
        card.addView(pictureRow(user.optString("picture", null)), ui.margins(Ui.fillW(), 0, 0, 0, 8));

        EditText name = ui.input("Your name", user.optString("name"));
        EditText phone = ui.input("Phone number", user.optString("phone", ""));
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        card.addView(ui.field("Name", name));
        card.addView(ui.field("Phone number", phone));
        phone.setOnFocusChangeListener(
                (v, focused) -> {
                    // The check runs only when the number differs from the saved one, so leaving
                    // one's own number untouched never reports it as taken.
                    if (!focused && !phone.getText().toString().trim().equals(user.optString("phone"))) {
                        checkFree(null, phone);
                    }
                });
        card.addView(
                ui.button(
                        "Save changes",
                        0,
                        0,
                        v -> {
                            if (busy) {
                                return;
                            }
                            working("Saving…");
                            try {
                                Account.update(
                                        this,
                                        new JSONObject().put("name", name.getText().toString().trim()).put("phone", phone.getText().toString().trim()),
                                        new Account.Done<JSONObject>() {
                                            @Override
                                            public void ok(JSONObject r) {
                                                toast("Saved");
                                                // Redrawn in place without a push, so back history
                                                // is unchanged and the fields are filled again from
                                                // the cached profile.
                                                show(PROFILE, false);
                                            }

                                            @Override
                                            public void error(String msg) {
                                                failed(msg);
                                            }
                                        });
                            } catch (Exception ex) {
                            }
                        }),
                ui.margins(Ui.fillW(), 0, 8, 0, 0));

        card.addView(ui.divider());
        LinearLayout email = ui.item(false);
        email.addView(
                ui.itemText(
                        user.optString("email", "No email"),
                        (user.optBoolean("emailVerified") ? "Confirmed" : "Not confirmed") + (user.optBoolean("google") ? " · signs in with Google" : "")),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        email.setOnClickListener(v -> changeEmail());
        // Focusable so the row can be reached by key navigation, not only by touch.
        email.setFocusable(true);
        card.addView(email, ui.margins(Ui.fillW(), 0, 0, 0, 6));
        LinearLayout pass = ui.item(false);
        pass.addView(
                ui.itemText(
                        user.optBoolean("hasPassword") ? "Change password" : "Add a password", user.optBoolean("hasPassword") ? "Sign in with email and password" : "Sign in with email too, not only Google"),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // hasPassword is read when the screen is built, and decides whether the dialog asks for
        // the current password.
        pass.setOnClickListener(v -> changePassword(user.optBoolean("hasPassword")));
        pass.setFocusable(true);
        card.addView(pass, ui.margins(Ui.fillW(), 0, 0, 0, 6));

        card.addView(ui.note("Your favorites, hidden channels, countries, categories and recently watched are saved to this account.", false));

        // signedOutToast() closes the activity after signing out, unlike the completion screen's
        // sign-out.
        card.addView(ui.button("Sign out", R.drawable.ic_exit, 1, v -> Account.signOut(this, this::signedOutToast)), ui.margins(Ui.fillW(), 0, 12, 0, 0));
        // The same flag picks the confirmation: the account password, or the word DELETE when
        // there is no password.
        card.addView(ui.button("Delete account", R.drawable.ic_trash, 3, v -> deleteAccount(user.optBoolean("hasPassword"))), ui.margins(Ui.fillW(), 0, 8, 0, 0));
    }

    /** The round picture slot and its chooser. Signed out, the chosen picture is kept and uploaded
     * once the account exists; signed in, it is uploaded right away. */
    private View pictureRow(String picture) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Reassigned on every call, so showPicture() and a finishing download always target the
        // slot of the most recent screen build.
        pictureView = new ImageView(this);
        pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A radius far beyond the 76dp size makes the background a circle, and clipping to its
        // outline crops the real picture round.
        pictureView.setBackground(ui.round(ui.surface2, 999, ui.line));
        pictureView.setClipToOutline(true);
        // The placeholder is a muted device icon with 14dp padding; showPicture() removes both the
        // tint and the padding once a real image arrives.
        pictureView.setImageResource(R.drawable.ic_device);
        pictureView.setColorFilter(ui.muted);
        int pad = ui.px(14);
        pictureView.setPadding(pad, pad, pad, pad);
        row.addView(pictureView, ui.margins(Ui.lp(ui.px(76), ui.px(76)), 0, 0, 14, 0));
        // A picture chosen but not yet uploaded wins over the saved one.
        if (pendingPicture != null) {
            // Decoded on the UI thread from the held JPEG, which gotPicture() has already limited
            // to at most 512px square.
            showPicture(BitmapFactory.decodeByteArray(pendingPicture, 0, pendingPicture.length));
        } else if (picture != null && !picture.isEmpty()) {
            // A new thread per build, so each redraw of the profile starts a fresh download.
            new Thread(() -> loadThumb(picture)).start();
        }
        row.addView(
                ui.button("Choose a picture", 0, 4, v -> pickPicture.launch("image/*")),
                Ui.wrap());
        return row;
    }

    /** Reads the chosen picture off the UI thread: a centered square, at most 512px, as JPEG. */
    void gotPicture(Uri uri) {
        // A cancelled picker delivers null, and nothing changes.
        if (uri == null) {
            return;
        }
        new Thread(() -> {
            // try-with-resources closes the stream; any failure, including an unreadable file,
            // ends in the single toast below.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                Bitmap full = BitmapFactory.decodeStream(in);
                if (full == null) {
                    // Data that BitmapFactory cannot decode comes back as null and is thrown into
                    // the same catch, so one message covers both cases.
                    throw new IllegalStateException();
                }
                int side = Math.min(full.getWidth(), full.getHeight());
                // Crops the middle square: a 1200x800 picture gives side 800, x offset
                // (1200-800)/2 = 200 and y offset 0.
                Bitmap square = Bitmap.createBitmap(full, (full.getWidth() - side) / 2, (full.getHeight() - side) / 2, side, side);
                if (side > 512) {
                    // Only larger squares are scaled: 800 becomes 512x512, while a 300px square
                    // stays 300px.
                    square = Bitmap.createScaledBitmap(square, 512, 512, true);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG at quality 86; these bytes are what gets uploaded or held, and the preview
                // is the same square bitmap.
                square.compress(Bitmap.CompressFormat.JPEG, 86, out);
                byte[] jpeg = out.toByteArray();
                // An unchanging copy for the lambda, since square may be reassigned by the scaling
                // step.
                Bitmap shown = square;
                runOnUiThread(() -> usePicture(shown, jpeg));
            } catch (Exception e) {
                runOnUiThread(() -> toast("Couldn't open that picture"));
            }
        }).start();
    }

    /**
     * Shows the picture at once; signed in, the bytes are uploaded now, otherwise they are held in
     * pendingPicture until signedIn() uploads them.
     */
    void usePicture(Bitmap bitmap, byte[] jpeg) {
        showPicture(bitmap);
        if (Account.signedIn(this)) {
            working("Uploading the picture…");
            Account.picture(this, jpeg, new Account.Done<JSONObject>() {
                @Override
                public void ok(JSONObject r) {
                    // Success clears the busy state directly, since failed() would only be used
                    // for errors.
                    busy = false;
                    busyNote.setVisibility(View.GONE);
                    toast("Picture saved");
                }

                @Override
                public void error(String msg) {
                    failed(msg);
                }
            });
            return;
        }
        // Replaces any picture held earlier, so only the latest choice is uploaded after sign-in.
        pendingPicture = jpeg;
    }

    /**
     * Ignores a missing slot or bitmap, and otherwise drops the placeholder tint and padding so
     * the picture fills the circle.
     */
    void showPicture(Bitmap bitmap) {
        if (pictureView != null && bitmap != null) {
            pictureView.clearColorFilter();
            pictureView.setPadding(0, 0, 0, 0);
            pictureView.setImageBitmap(bitmap);
        }
    }

    /**
     * A text field whose input type hides what is typed.
     */
    private EditText password(String hint) {
        EditText p = ui.input(hint, "");
        p.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return p;
    }

    // The second reset screen: the mailed code and the new password.

    private void resetCode(LinearLayout card) {
        // The wording does not say whether the account exists, whatever the reset request
        // returned.
        card.addView(ui.muted("If " + pendingEmail + " has an account, a code is on its way.", 14), ui.margins(Ui.fillW(), 0, 0, 0, 10));
        EditText c = codeInput();
        EditText pass = password("At least 8 characters");
        card.addView(ui.field("Code", c));
        card.addView(ui.field("New password", pass));
        card.addView(
                ui.button(
                        "Save and sign in",
                        0,
                        0,
                        v -> {
                            if (busy) {
                                return;
                            }
                            // Only the new password's length is checked locally; the code is sent
                            // as typed.
                            if (pass.getText().length() < 8) {
                                pass.setError("Use at least 8 characters");
                                return;
                            }
                            working("Saving…");
                            // Success goes through signedIn(), so finishing a reset also signs the
                            // user in.
                            Account.resetFinish(this, pendingEmail, c.getText().toString(), pass.getText().toString(), signedIn());
                        }),
                ui.margins(Ui.fillW(), 0, 8, 0, 0));
    }

    /** "Change email": asks the server to mail a code to the new address, then the emailcode
     * screen takes that code. */
    private void changeEmail() {
        EditText e = ui.input("new@example.com", "");
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new SwDialog(this)
                .setTitle("Change email")
                .setView(pad(e))
                .setPositiveButton("Send code", (dialog, w) -> {
                    // Trimmed but not validated before sending, and pendingEmail is overwritten
                    // even if the request then fails.
                    pendingEmail = e.getText().toString().trim();
                    working("Sending…");
                    Account.emailStart(this, pendingEmail, new Account.Done<JSONObject>() {
                        @Override
                        public void ok(JSONObject r) {
                            // Pushed so back from the code screen returns to the profile.
                            show(EMAIL_CODE, true);
                        }

                        @Override
                        public void error(String msg) {
                            failed(msg);
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Takes the code mailed to the new address and confirms it with emailFinish for pendingEmail;
     * success clears history and redraws the profile.
     */
    private void emailCode(LinearLayout card) {
        card.addView(ui.muted("We sent a code to " + pendingEmail + ". Enter it to use this address.", 14), ui.margins(Ui.fillW(), 0, 0, 0, 10));
        EditText code = codeInput();
        card.addView(ui.field("Code", code));
        card.addView(
                ui.button(
                        "Confirm",
                        0,
                        0,
                        v -> {
                            if (busy) {
                                return;
                            }
                            working("Checking…");
                            // The code is sent as typed, together with the address stored when the
                            // change was started.
                            Account.emailFinish(this, pendingEmail, code.getText().toString(), new Account.Done<JSONObject>() {
                                @Override
                                public void ok(JSONObject r) {
                                    toast("Email changed");
                                    // Back must not return to the code screen: the new address is
                                    // confirmed and saved now.
                                    history.clear();
                                    show(PROFILE, false);
                                }

                                @Override
                                public void error(String msg) {
                                    failed(msg);
                                }
                            });
                        }),
                ui.margins(Ui.fillW(), 0, 8, 0, 0));
    }

    /** The "Send code" button of changeEmail(), for DialogClickRouter kind 3. */
    static void sendEmailChange(AccountActivity a, EditText e, android.content.DialogInterface dialog, int w) {
        // The same steps as the changeEmail() dialog button: pendingEmail is overwritten before
        // the request, and success pushes EMAIL_CODE.
        a.pendingEmail = e.getText().toString().trim();
        a.working("Sending…");
        Account.emailStart(a, a.pendingEmail, new Account.Done<JSONObject>() {
            @Override public void ok(JSONObject r) { a.show(EMAIL_CODE, true); }
            @Override public void error(String msg) { a.failed(msg); }
        });
    }

    /** The "Save" button of changePassword(), for DialogClickListener's default kind. */
    static void savePassword(AccountActivity a, EditText next, EditText current, android.content.DialogInterface d, int w) {
        // Sends both fields as typed; for an account without a password the current-password field
        // is empty.
        a.working("Saving…");
        try {
            Account.update(a, new JSONObject().put("password", next.getText().toString()).put("currentPassword", current.getText().toString()), new Account.Done<JSONObject>() {
                @Override public void ok(JSONObject r) { a.toast("Password saved"); a.show(PROFILE, false); }
                @Override public void error(String msg) { a.failed(msg); }
            });
        } catch (Exception ex) {
            // {string, string} is always valid JSON.
        }
    }

    /**
     * The current-password field is always created but only added to the form when there was a
     * password, so otherwise it is sent as an empty string.
     */
    private void changePassword(boolean hadPassword) {
        LinearLayout form = ui.col();
        EditText current = password("Current password");
        EditText next = password("New password (8+ characters)");
        if (hadPassword) {
            form.addView(current, ui.margins(Ui.fillW(), 0, 0, 0, 8));
        }
        form.addView(next, Ui.fillW());
        new SwDialog(this)
                .setTitle(hadPassword ? "Change password" : "Add a password")
                .setView(pad(form))
                .setPositiveButton("Save", (d, w) -> {
                    working("Saving…");
                    try {
                        // The new password is sent as typed, together with the current one (empty
                        // when the field was never shown); success redraws the profile.
                        Account.update(this, new JSONObject().put("password", next.getText().toString()).put("currentPassword", current.getText().toString()), new Account.Done<JSONObject>() {
                            @Override
                            public void ok(JSONObject r) {
                                toast("Password saved");
                                show(PROFILE, false);
                            }

                            @Override
                            public void error(String msg) {
                                failed(msg);
                            }
                        });
                    } catch (Exception ex) {
                        // unreachable: {string, string} is valid JSON
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Closes the whole activity after sign-out instead of showing the welcome screen.
     */
    private void signedOutToast() {
        toast("Signed out");
        finish();
    }

    /**
     * Wraps dialog content with 20dp at the sides and 8dp on top so it lines up with the dialog
     * title.
     */
    private View pad(View v) {
        FrameLayout f = new FrameLayout(this);
        f.setPadding(ui.px(20), ui.px(8), ui.px(20), 0);
        f.addView(v);
        return f;
    }

    /** Confirmation is the password, or DELETE typed out when the account has none. */
    private void deleteAccount(boolean hasPassword) {
        // For an account with a password the field hides the text; otherwise it switches to plain
        // text so the typed word stays visible.
        EditText confirm = password(hasPassword ? "Your password" : "Type DELETE");
        if (!hasPassword) {
            confirm.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        new SwDialog(this)
                .setTitle("Delete your account?")
                .setMessage("Your account, picture and saved preferences are deleted for good. Favorites stay on this device.")
                .setView(pad(confirm))
                .setPositiveButton("Delete", (dialog, w) -> {
                    String typed = confirm.getText().toString();
                    // Compared after trimming and case-sensitive: " DELETE " passes, "delete" does
                    // not; with a password nothing is checked locally.
                    if (!hasPassword && !"DELETE".equals(typed.trim())) {
                        toast("Type DELETE to confirm");
                        return;
                    }
                    working("Deleting…");
                    // The raw, untrimmed text is sent, which is either the password or the word
                    // DELETE.
                    Account.delete(this, typed, new Account.Done<JSONObject>() {
                        @Override
                        public void ok(JSONObject r) {
                            toast("Account deleted");
                            finish();
                        }

                        @Override
                        public void error(String msg) {
                            failed(msg);
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** "Continue with Google": one button, only when the server has it configured. */
    private void googleButton(LinearLayout card) {
        JSONObject google = Account.config(this).optJSONObject("google");
        // Without a "google" object or with an empty client id no button is added, so callers
        // never need to check the config themselves.
        if (google == null || google.optString("webClientId").isEmpty()) {
            return;
        }
        card.addView(
                ui.button(
                        "Continue with Google",
                        R.drawable.ic_google,
                        1,
                        v -> {
                            if (busy) {
                                return;
                            }
                            working("Opening Google…");
                            // Two steps: GoogleAuth hands back an ID token, then Account.google
                            // exchanges it for a session, and the busy note changes between them.
                            GoogleAuth.signIn(
                                    this,
                                    google.optString("webClientId"),
                                    new Account.Done<String>() {
                                        @Override
                                        public void ok(String idToken) {
                                            working("Signing in…");
                                            Account.google(AccountActivity.this, idToken, signedIn());
                                        }

                                        @Override
                                        public void error(String msg) {
                                            failed(msg);
                                        }
                                    });
                        }),
                ui.margins(Ui.fillW(), 0, 0, 0, 0));
    }

    /**
     * The Google button comes first; the email form follows only when the config does not set
     * "email" to false.
     */
    private void signIn(LinearLayout card) {
        googleButton(card);
        if (!Account.config(this).optBoolean("email", true)) {
            return;
        }
        // Prefilled from pendingEmail, so an address from sign-up or a previous attempt is kept.
        EditText login = ui.input("Email or phone number", pendingEmail);
        login.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText pass = password("Password");
        card.addView(ui.field("Email or phone", login));
        card.addView(ui.field("Password", pass));
        card.addView(
                ui.button(
                        "Sign in",
                        0,
                        0,
                        v -> {
                            String id = login.getText().toString().trim();
                            if (busy) {
                                return;
                            }
                            if (id.isEmpty()) {
                                login.setError("Enter your email or phone number");
                                return;
                            }
                            // Kept only when the id looks like an email, so the reset screen is
                            // never prefilled with a phone number.
                            pendingEmail = id.contains("@") ? id : "";
                            working("Signing in…");
                            Account.login(this, id, pass.getText().toString(), signedIn());
                        }),
                ui.margins(Ui.fillW(), 0, 8, 0, 0));
        // startReset() copies the login text, and reset() uses it only if it contains "@".
        card.addView(ui.button("Forgot the password?", 0, 2, v -> startReset(login)), ui.margins(Ui.fillW(), 0, 6, 0, 0));
        card.addView(ui.button("New here? Create an account", 0, 2, v -> show(SIGN_UP, true)), Ui.fillW());
    }

    /** Password reset, step one: the email the code goes to. */
    private void reset(LinearLayout card) {
        card.addView(ui.muted("Enter your account's email: we'll send a code to set a new password.", 14), ui.margins(Ui.fillW(), 0, 0, 0, 10));
        // A phone number carried over from sign-in contains no "@" and leaves the field empty.
        EditText email = ui.input("you@example.com", pendingEmail.contains("@") ? pendingEmail : "");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        card.addView(ui.field("Email", email));
        card.addView(
                ui.button(
                        "Send the code",
                        0,
                        0,
                        v -> {
                            // The address is sent as entered, even when empty; the message on the
                            // next screen does not depend on a match.
                            String e = email.getText().toString().trim();
                            if (busy) {
                                return;
                            }
                            pendingEmail = e;
                            working("Sending…");
                            Account.resetStart(this, e, new Account.Done<JSONObject>() {
                                @Override
                                public void ok(JSONObject r) {
                                    // Pushed so back from the code screen returns to the email
                                    // entry.
                                    show(RESET_CODE, true);
                                }

                                @Override
                                public void error(String msg) {
                                    failed(msg);
                                }
                            });
                        }),
                ui.margins(Ui.fillW(), 0, 8, 0, 0));
    }

    private void startReset(EditText login) {
        // Copied so the reset screen can prefill the address already typed on sign-in.
        pendingEmail = login.getText().toString().trim();
        show(RESET, true);
    }

    /** Adopt a sign-in result: upload a pending picture, merge this device's preferences into the
     * account, then finish the account or return to the caller. */
    private Account.Done<JSONObject> signedIn() {
        // A fresh callback on every call; sign-up, code confirmation, login, reset and Google
        // sign-in all finish here.
        return new Account.Done<JSONObject>() {
            @Override
            public void ok(JSONObject r) {
                if (pendingPicture != null) {
                    // The upload's outcome is not reported to the user.
                    Account.picture(AccountActivity.this, pendingPicture, new Account.Done<JSONObject>() {
                        @Override
                        public void ok(JSONObject r) {
                        }
                    });
                    // Cleared as soon as the upload starts, so a later sign-in does not send the
                    // same picture again.
                    pendingPicture = null;
                }
                TvPrefs.mergeIntoAccount(AccountActivity.this, null);
                // Without a user object in the response the name part is empty, giving "Signed in
                // as ".
                toast("Signed in as " + (r.optJSONObject("user") == null ? "" : r.optJSONObject("user").optString("name")));
                // The pre-login screens are history now.
                history.clear();
                // Only a user object with "complete" set to false opens COMPLETE; a missing user
                // or flag returns to the caller through done().
                if (r.optJSONObject("user") != null && !r.optJSONObject("user").optBoolean("complete", true)) {
                    show(COMPLETE, false);
                } else {
                    done();
                }
            }

            @Override
            public void error(String msg) {
                failed(msg);
            }
        };
    }

    // ---- Relays for the account dispatchers (AccountButtonRelay, AccountClickListener,
    // AccountClickRelay, AccountFocusRelay, AccountJsonClickListener, AccountRunnable): each does
    // the job of the screen button named beside it.

    /** complete() "Save": stores the phone number. */
    static void savePhone(AccountActivity a, EditText phone, View v) {
        // The same steps as complete()'s "Save": errors are shown in the busy note and on the
        // phone field.
        if (a.busy) return;
        a.working("Saving…");
        try {
            Account.update(a, new JSONObject().put("phone", phone.getText().toString().trim()), new Account.Done<JSONObject>() {
                @Override public void ok(JSONObject r) { a.done(); }
                @Override public void error(String msg) { a.failed(msg); phone.setError(msg); }
            });
        } catch (Exception ex) {
            // {phone:string} is always valid JSON.
        }
    }

    /** Saves the name alone, as profile() "Save changes" does with name and phone. */
    static void saveName(AccountActivity a, EditText name, View v) {
        // Only the name is sent; on success the profile is redrawn without a push.
        if (a.busy) return;
        a.working("Saving…");
        try {
            Account.update(a, new JSONObject().put("name", name.getText().toString().trim()), new Account.Done<JSONObject>() {
                @Override public void ok(JSONObject r) { a.toast("Saved"); a.show(PROFILE, false); }
                @Override public void error(String msg) { a.failed(msg); }
            });
        } catch (Exception ex) {
            // {name:string} is always valid JSON.
        }
    }

    /** emailCode() "Confirm": confirms the new address with the mailed code. */
    static void saveEmail(AccountActivity a, EditText code, View v) {
        // Like emailCode()'s button, success clears history so back cannot return to the code
        // screen.
        if (a.busy) return;
        a.working("Checking…");
        Account.emailFinish(a, a.pendingEmail, code.getText().toString(), new Account.Done<JSONObject>() {
            @Override public void ok(JSONObject r) { a.toast("Email changed"); a.history.clear(); a.show(PROFILE, false); }
            @Override public void error(String msg) { a.failed(msg); }
        });
    }

    /** reset() "Send the code". */
    static void sendResetCode(AccountActivity a, EditText email, View v) {
        // Trims and sends the address without checking its format, storing it for the next screen
        // first.
        String e = email.getText().toString().trim();
        if (a.busy) return;
        a.pendingEmail = e;
        a.working("Sending…");
        Account.resetStart(a, e, new Account.Done<JSONObject>() {
            @Override public void ok(JSONObject r) { a.show(RESET_CODE, true); }
            @Override public void error(String msg) { a.failed(msg); }
        });
    }

    /** code() "Confirm": finishes the sign-up with the mailed code. */
    static void verifyCode(AccountActivity a, EditText code, View v) {
        // Uses the address stored by sign-up, and hands the result to signedIn().
        if (a.busy) return;
        a.working("Checking…");
        Account.verifySignup(a, a.pendingEmail, code.getText().toString(), a.signedIn());
    }

    /** resetCode() "Save and sign in". */
    static void saveNewPassword(AccountActivity a, EditText code, EditText pass, View v) {
        // Applies the same 8-character rule as resetCode() before sending code and password.
        if (a.busy) return;
        if (pass.getText().length() < 8) { pass.setError("Use at least 8 characters"); return; }
        a.working("Saving…");
        Account.resetFinish(a, a.pendingEmail, code.getText().toString(), pass.getText().toString(), a.signedIn());
    }

    /** signIn() "Sign in". */
    static void signIn(AccountActivity a, EditText login, EditText pass, View v) {
        // Like signIn()'s button, pendingEmail keeps the id only when it contains "@".
        String id = login.getText().toString().trim();
        if (a.busy) return;
        if (id.isEmpty()) { login.setError("Enter your email or phone number"); return; }
        a.pendingEmail = id.contains("@") ? id : "";
        a.working("Signing in…");
        Account.login(a, id, pass.getText().toString(), a.signedIn());
    }

    /** signUp() "Create account" with only an email and a password. */
    static void register(AccountActivity a, EditText email, EditText pass, View v) {
        // Validates only email and password; name and phone go to the server as empty strings.
        String e = email.getText().toString().trim();
        if (a.busy) return;
        if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) { email.setError("Enter a valid email"); return; }
        if (pass.getText().length() < 8) { pass.setError("Use at least 8 characters"); return; }
        a.pendingEmail = e;
        a.working("Creating your account…");
        Account.signup(a, "", e, "", pass.getText().toString(), new Account.Done<JSONObject>() {
            // Same branch as the full form: a sent code opens CODE, otherwise the response is
            // treated as a sign-in.
            @Override public void ok(JSONObject r) { if (r.optBoolean("codeSent")) a.show(CODE, true); else a.signedIn().ok(r); }
            @Override public void error(String msg) { a.failed(msg); }
        });
    }

    /**
     * Runs the free-address check when the email field loses focus.
     */
    static void checkEmailFree(AccountActivity a, EditText email, View v, boolean focused) {
        if (!focused) a.checkFree(email, null);
    }

    /**
     * Runs the free check on the phone field when it loses focus.
     */
    static void checkUsernameFree(AccountActivity a, EditText phone, View v, boolean focused) {
        if (!focused) a.checkFree(null, phone);
    }

    /** On leaving a password field: the same 8-character rule the buttons apply. */
    static void validatePassword(AccountActivity a, EditText pass, View v, boolean focused) {
        // An empty field is left alone; a 5-character entry gets the error as soon as focus
        // leaves.
        if (!focused && pass.getText().length() > 0 && pass.getText().length() < 8) pass.setError("Use at least 8 characters");
    }

    /** googleButton() "Continue with Google", with the server's "google" config. */
    static void signInWithGoogle(AccountActivity a, JSONObject google, View v) {
        // Expects the "google" config object itself; its client id is read without the emptiness
        // check googleButton() makes.
        if (a.busy) return;
        a.working("Opening Google…");
        GoogleAuth.signIn(a, google.optString("webClientId"), new Account.Done<String>() {
            @Override public void ok(String idToken) { a.working("Signing in…"); Account.google(a, idToken, a.signedIn()); }
            @Override public void error(String msg) { a.failed(msg); }
        });
    }

    /**
     * Both dialogs decide from the profile's hasPassword flag, as the profile rows do.
     */
    static void openDeleteDialog(AccountActivity a, JSONObject user, View v) { a.deleteAccount(user.optBoolean("hasPassword")); }
    static void openPasswordDialog(AccountActivity a, JSONObject user, View v) { a.changePassword(user.optBoolean("hasPassword")); }
    static void signOutFromProfile(AccountActivity a, View v) { Account.signOut(a, a::signedOutToast); }
    /**
     * Matches the completion screen's sign-out, which returns to welcome instead of closing.
     */
    static void signOutFromComplete(AccountActivity a, View v) { Account.signOut(a, a::showWelcome); }
    static void openSignUpFromWelcome(AccountActivity a, View v) { a.show(SIGN_UP, true); }
    static void openSignInFromWelcome(AccountActivity a, View v) { a.show(SIGN_IN, true); }
    static void openSignUp(AccountActivity a, View v) { a.show(SIGN_UP, true); }
    static void onActionTap(AccountActivity a, View v) { a.show(SIGN_IN, true); }
    static void openSignInFromSignUp(AccountActivity a, View v) { a.show(SIGN_IN, true); }
    /**
     * Shows SIGN_UP without a push and, unlike code()'s button, leaves history as it is.
     */
    static void showSignUpFromCode(AccountActivity a, View v) { a.show(SIGN_UP, false); }
    static void openPrivacy(AccountActivity a, View v) { a.open(Prefs.server(a) + "privacy.html"); }
    static void goBack(AccountActivity a, View v) { a.getOnBackPressedDispatcher().onBackPressed(); }
    static void choosePicture(AccountActivity a, View v) { a.pickPicture.launch("image/*"); }
    static void openChangeEmail(AccountActivity a, View v) { a.changeEmail(); }
    /**
     * Redraws only when the welcome or sign-in screen is current.
     */
    static void restoreScreen(AccountActivity a) { a.recheckConfig(); }
    static void signedOutToast(AccountActivity a) { a.signedOutToast(); }
    static void reportPictureError(AccountActivity a) { a.toast("Couldn't open that picture"); }
    static void showWelcome(AccountActivity a) { a.showWelcome(); }

    /** Back to the caller, signed in. */
    private void done() {
        // RESULT_OK tells the caller an account is ready; the other ways out leave the result
        // unset.
        setResult(RESULT_OK);
        finish();
    }

    private void showWelcome() {
        show(WELCOME, false);
    }

    private void working(String msg) {
        // Marks a request as running so the screen's buttons ignore further taps until failed() or
        // a new show() clears it.
        busy = true;
        busyNote.setText(msg);
        busyNote.setTextColor(ui.muted);
        busyNote.setVisibility(View.VISIBLE);
    }

    private void failed(String msg) {
        busy = false;
        // A null message just hides the note, so an error callback with no text ends the busy
        // state silently.
        if (msg == null) {
            busyNote.setVisibility(View.GONE);
        } else {
            busyNote.setText(msg);
            // Errors reuse the busy note's place, drawn in the error color instead of muted.
            busyNote.setTextColor(ui.bad);
            busyNote.setVisibility(View.VISIBLE);
        }
    }

    private void toast(String msg) {
        App.toast(this, msg);
    }

    private void open(String url) {
        try {
            // If no app can open the link, startActivity throws and the tap has no effect.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
        }
    }
}
