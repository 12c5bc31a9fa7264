/*
 * Keeps the account's sign-in state in Prefs, with the token under "auth.token" and the profile
 * JSON under "auth.user", and copies the token into Api's process-wide auth header. Each network
 * action passes a Call to run, which executes it on one background thread against a fresh Api and
 * posts the result or error message to the main thread's Done. Replies that carry a token or user
 * go through keep, which stores them. forget clears both keys and the Api token, and runs on
 * signOut, on delete, and on any 401 while signed in. init must run before requests so Api sends
 * the stored token and country.
 */
package tech.bellevo.syncwave;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account state. Signs in against the server; all network work happens off
 * the main thread and callbacks are delivered on it.
 */
final class Account {

    /** Stored auth token, or "" when signed out. */
    public static String token(Context c) { return Prefs.get(c, "auth.token", ""); }
    /**
     * forget stores "" as the token, so this reads false right after a sign-out, a delete or a
     * rejected token.
     */
    public static boolean signedIn(Context c) { return !token(c).isEmpty(); }

    /** Cached profile JSON. */
    public static JSONObject user(Context c) {
        // A malformed stored profile yields an empty object rather than an exception, so name()
        // then returns "".
        try { return new JSONObject(Prefs.get(c, "auth.user", "{}")); } catch (Exception e) { return new JSONObject(); }
    }
    public static String name(Context c) { return user(c).optString("name", ""); }

    /** Sets the stored auth token and the device country on Api. */
    public static void init(Context c) {
        Api.setAuthToken(token(c));
        Api.setCountry(TvPrefs.deviceCountry(c));
    }

    /** The "auth" section of the app config, or an empty object. */
    public static JSONObject config(Context c) {
        JSONObject cfg = AppConfig.get(c);
        JSONObject a = cfg.optJSONObject("auth");
        // Callers always get a non-null object, even when the config has no "auth" section.
        return a != null ? a : new JSONObject();
    }

    /**
     * error has an empty default body, so a callback that only overrides ok ignores failures
     * without a trace.
     */
    public interface Done<T> { void ok(T value); default void error(String message) {} }
    public interface Call<T> { T go(Api api) throws IOException, JSONException; }

    /**
     * One worker thread means every call, and signOut, runs strictly in submission order. A slow
     * request delays all later ones.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Api api(Context c) {
        Context a = c.getApplicationContext();
        // A new Api per call picks up the current server, device id and name from Prefs. The auth
        // token and country are static on Api and come from init, keep or forget instead.
        return new Api(Prefs.server(a), Prefs.deviceId(a), Prefs.name(a));
    }

    static <T> void run(Context c, Call<T> call, Done<T> cb) {
        Context a = c.getApplicationContext();
        io.execute(() -> {
            try {
                T value = call.go(api(a));
                MAIN.post(() -> cb.ok(value));
            } catch (Api.ApiException e) {
                // ApiException extends IOException, so it must be caught before the general
                // branch. A 401 while signed in clears the local credentials before the server's
                // message reaches the callback. The signedIn check skips rewriting prefs when
                // already signed out.
                if (e.status == 401 && signedIn(a)) forget(a); // token rejected → drop it
                MAIN.post(() -> cb.error(e.getMessage()));
            } catch (Exception e) {
                // Any other failure, including a JSONException or a cast of a non-object reply, is
                // reported as a connection problem. For example, an exception with message
                // "timeout" becomes "No connection: timeout", and one with no message becomes just
                // "No connection".
                MAIN.post(() -> cb.error(e.getMessage() == null ? "No connection" : "No connection: " + e.getMessage()));
            }
        });
    }

    /* ---- register ---- */
    public static void emailStart(Context c, String email, Done<JSONObject> cb) {
        run(c, a -> requestEmailVerification(email, a), cb);
    }
    static JSONObject requestEmailVerification(String email, Api a) throws IOException, JSONException {
        return a.post("/me/email", new JSONObject().put("email", email));
    }
    public static void signup(Context c, String name, String email, String phone, String password, Done<JSONObject> cb) {
        Context a = c.getApplicationContext();
        // keep stores the token and user from the signup reply, so a successful signup also signs
        // the account in.
        run(c, api->keep(a, api.post("/auth/signup", new JSONObject()
            .put("name", name).put("email", email).put("phone", phone).put("password", password))), cb);
    }
    public static void verifySignup(Context c, String email, String code, Done<JSONObject> cb) {
        Context a = c.getApplicationContext();
        run(c, api -> verifySignupCode(a, email, code, api), cb);
    }
    static JSONObject verifySignupCode(Context a, String email, String code, Api api) throws IOException, JSONException {
        return keep(a, api.post("/auth/signup/verify", new JSONObject().put("email", email).put("code", code)));
    }

    /* ---- login ---- */
    public static void login(Context c, String login, String password, Done<JSONObject> cb) {
        Context a = c.getApplicationContext();
        run(c, api -> loginWith(a, login, password, api), cb);
    }
    static JSONObject loginWith(Context a, String login, String password, Api api) throws IOException, JSONException {
        return keep(a, api.post("/auth/login", new JSONObject().put("login", login).put("password", password)));
    }
    public static void google(Context c, String idToken, Done<JSONObject> cb) {
        Context a = c.getApplicationContext();
        run(c, api -> keep(a, api.post("/auth/google", new JSONObject().put("idToken", idToken))), cb);
    }

    /** Asks the server about the given email and phone (null sent as ""). */
    public static void check(Context c, String email, String phone, Done<JSONObject> cb) {
        run(c, api -> api.post("/auth/check", new JSONObject()
            .put("email", email == null ? "" : email).put("phone", phone == null ? "" : phone)), cb);
    }

    /* ---- forgot password ---- */
    public static void resetStart(Context c, String email, Done<JSONObject> cb) {
        run(c, api -> requestReset(email, api), cb);
    }
    static JSONObject requestReset(String email, Api api) throws IOException, JSONException {
        return api.post("/auth/reset", new JSONObject().put("email", email));
    }
    public static void resetFinish(Context c, String email, String code, String password, Done<JSONObject> cb) {
        Context a = c.getApplicationContext();
        run(c, api -> keep(a, api.post("/auth/reset/verify", new JSONObject()
            .put("email", email).put("code", code).put("password", password))), cb);
    }

    /* ---- profile ---- */
    public static void refresh(Context c, Done<JSONObject> cb) {
        // When signed out this returns without calling cb, so neither ok nor error fires.
        if (!signedIn(c)) return;
        Context a = c.getApplicationContext();
        run(c, api -> {
            JSONObject me = api.get("/me");
            // The whole /me reply replaces the cached profile that user() and name() read.
            Prefs.put(a, "auth.user", me.toString());
            return me;
        }, cb);
    }
    public static void update(Context c, JSONObject patch, Done<JSONObject> cb) {
        Context a = c.getApplicationContext();
        run(c, api -> {
            JSONObject me = api.post("/me", patch);
            Prefs.put(a, "auth.user", me.toString());
            return me;
        }, cb);
    }
    public static void emailFinish(Context c, String email, String code, Done<JSONObject> cb) {
        Context a = c.getApplicationContext();
        run(c, api -> verifyEmail(a, email, code, api), cb);
    }
    static JSONObject verifyEmail(Context a, String email, String code, Api api) throws IOException, JSONException {
        JSONObject me = api.post("/me/email/verify", new JSONObject().put("email", email).put("code", code));
        Prefs.put(a, "auth.user", me.toString());
        return me;
    }
    /** Uploads the account picture as a multipart "picture" field and caches the reply. */
    public static void picture(Context c, byte[] jpeg, Done<JSONObject> cb) {
        Context a = c.getApplicationContext();
        run(c, api -> {
            JSONObject me = api.uploadForm("/me/picture", "picture", "picture.jpg", "image/jpeg", jpeg);
            Prefs.put(a, "auth.user", me.toString());
            return me;
        }, cb);
    }

    /** Pulls the account's synced settings. */
    public static void pullPrefs(Context c, Done<JSONObject> cb) {
        // As in refresh, this returns without any callback when signed out.
        if (!signedIn(c)) return;
        run(c, Account::fetchPrefs, cb);
    }
    static JSONObject fetchPrefs(Api api) throws IOException, JSONException {
        return api.get("/me/prefs");
    }
    /** Pushes the settings map together with its update time. */
    public static void pushPrefs(Context c, JSONObject prefs, long updatedAt, Done<JSONObject> cb) {
        if (!signedIn(c)) return;
        // The request body has the shape {"prefs": ..., "updatedAt": ...}, with updatedAt passed
        // through unchanged as a number.
        run(c, a -> a.post("/me/prefs", new JSONObject().put("prefs", prefs).put("updatedAt", updatedAt)), cb);
    }

    /* ---- delete ---- */
    public static void delete(Context c, String password, Done<JSONObject> cb) {
        Context a = c.getApplicationContext();
        run(c, api -> {
            // forget only runs after post returns. If the request throws, the local credentials
            // stay in place unless the failure was a 401 handled in run.
            JSONObject out = api.post("/me/delete", new JSONObject().put("password", password).put("confirm", "DELETE"));
            forget(a);
            return out;
        }, cb);
    }

    public static void signOut(Context c, Runnable done) {
        Context a = c.getApplicationContext();
        // This bypasses run, so done fires on the main thread whether or not the server call
        // succeeds. forget runs first, so signedIn is already false when done runs.
        io.execute(() -> {
            try {
                api(a).post("/auth/logout", new JSONObject());
            } catch (IOException e) {
                // signs out locally even when the server call fails
            }
            forget(a);
            MAIN.post(done);
        });
    }

    static void forget(Context a) {
        Prefs.put(a, "auth.token", "");
        Prefs.put(a, "auth.user", "{}");
        // Passing null clears Api's static token, so later requests from any Api instance omit the
        // Authorization header.
        Api.setAuthToken(null);
    }

    static JSONObject keep(Context a, JSONObject out) {
        // The token is stored only when non-empty, and the user only when it is an object.
        // {"token":"abc","user":{...}} updates both keys and the Api header. {"ok":true} leaves
        // the existing sign-in untouched.
        String tok = out.optString("token", "");
        if (!tok.isEmpty()) { Prefs.put(a, "auth.token", tok); Api.setAuthToken(tok); }
        JSONObject u = out.optJSONObject("user");
        if (u != null) Prefs.put(a, "auth.user", u.toString());
        return out;
    }

}
