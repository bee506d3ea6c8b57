// Stand-in for Firebase Authentication (not served): accounts are kept on the device in SharedPreferences,
// mails are not sent (the verification mail marks the address verified; the reset mail stores a one-time
// code and logs the reset link <package>://auth/action?mode=resetPassword&oobCode=<code>), and the ID token
// is the readable string "stub-token:" + base64url(JSON {uid, email, name, email_verified}) that
// stubs/backend decodes to know the user. Google, Facebook and Twitter sign in with the device's account of
// that provider in Android's AccountManager (its name is the e-mail); with none, they fail.
package com.google.firebase.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static final Map<String, String> ACCOUNT_TYPES = new HashMap<>();
    static {
        ACCOUNT_TYPES.put("google.com", "com.google");
        ACCOUNT_TYPES.put("facebook.com", "com.facebook.auth.login");
        ACCOUNT_TYPES.put("twitter.com", "com.twitter.android.auth.login");
    }
    private final Application app;
    private final SharedPreferences prefs;
    private FirebaseUser currentUser;

    private FirebaseAuth(Application app) {
        this.app = app;
        this.prefs = app.getSharedPreferences("firebase_auth_accounts", 0);
        String uid = prefs.getString("current", null);
        JSONObject account = uid == null ? null : findBy("uid", uid);
        currentUser = account == null ? null : new FirebaseUser(this, account);
    }

    /**
     * Unlike Firebase, this needs no initialized FirebaseApp. The instance is bound to the
     * process's current Application, read through ActivityThread, and is rebuilt whenever that
     * Application changes.
     */
    public static synchronized FirebaseAuth getInstance() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Every task this stub returns is already complete when it is handed back, unlike Firebase,
     * whose tasks finish later after a round trip to its service.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // The address is not checked for format, unlike Firebase, which rejects a malformed
        // e-mail.
        if (findBy("email", email) != null) {
            return fail("The email address is already in use by another account.");
        }
        if (password == null || password.length() < 6) {
            return fail("The password must be 6 characters long or more.");
        }
        try {
            JSONObject account = new JSONObject().put("uid", UUID.randomUUID().toString().replace("-", ""))
                    .put("email", email).put("password", password).put("verified", false);
            save(account);
            return signedIn(account);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        JSONObject account = findBy("email", email);
        if (account == null) {
            return fail("There is no user record corresponding to this identifier.");
        }
        if (!account.optString("password").equals(password)) {
            return fail("The password is invalid or the user does not have a password.");
        }
        return signedIn(account);
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        String type = ACCOUNT_TYPES.get(provider.getProviderId());
        Account[] accounts = type == null ? new Account[0] : AccountManager.get(app).getAccountsByType(type);
        if (accounts.length == 0) {
            return fail("Sign-in with " + provider.getProviderId() + " is not available: this device has no account of it.");
        }
        JSONObject account = findBy("email", accounts[0].name);
        try {
            if (account == null) {
                account = new JSONObject().put("uid", UUID.randomUUID().toString().replace("-", ""))
                        .put("email", accounts[0].name).put("verified", true);
                save(account);
            }
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        return signedIn(account);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (findBy("email", email) == null) {
            return fail("There is no user record corresponding to this identifier.");
        }
        String code = UUID.randomUUID().toString();
        prefs.edit().putString("reset:" + code, email).apply();
        Log.i("FirebaseAuth", "password reset link for " + email + ": " + app.getPackageName()
                + "://auth/action?mode=resetPassword&oobCode=" + code);
        return Tasks.forResult(null);
    }

    public Task<Void> confirmPasswordReset(String code, String newPassword) {
        JSONObject account = findBy("email", prefs.getString("reset:" + code, null));
        if (account == null) {
            return fail("The action code is invalid or has already been used.");
        }
        prefs.edit().remove("reset:" + code).apply();
        return update(account, "password", newPassword);
    }

    public void signOut() {
        currentUser = null;
        prefs.edit().remove("current").apply();
    }

    Task<Void> update(JSONObject account, String key, Object value) {
        try {
            account.put(key, value);
            save(account);
            return Tasks.forResult(null);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    String idToken(JSONObject account) {
        try {
            JSONObject claims = new JSONObject().put("uid", account.getString("uid"))
                    .put("email", account.getString("email")).put("name", account.optString("name"))
                    .put("email_verified", account.optBoolean("verified"));
            return "stub-token:" + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Task<AuthResult> signedIn(JSONObject account) {
        currentUser = new FirebaseUser(this, account);
        prefs.edit().putString("current", account.optString("uid")).apply();
        return Tasks.forResult(new AuthResult(currentUser));
    }

    private void save(JSONObject account) {
        prefs.edit().putString("account:" + account.optString("email"), account.toString()).apply();
    }

    private JSONObject findBy(String key, String value) {
        if (value == null) return null;
        for (String k : prefs.getAll().keySet()) {
            if (!k.startsWith("account:")) continue;
            try {
                JSONObject account = new JSONObject(prefs.getString(k, "{}"));
                if (value.equalsIgnoreCase(account.optString(key))) return account;
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    /**
     * Failures here are all a plain FirebaseAuthException, while Firebase throws subclasses such
     * as FirebaseAuthUserCollisionException, FirebaseAuthWeakPasswordException and
     * FirebaseAuthInvalidCredentialsException.
     */
    private static <T> Task<T> fail(String message) {
        return Tasks.forException(new FirebaseAuthException(message));
    }
}
