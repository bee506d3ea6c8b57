// Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth.java).
package com.google.firebase.auth;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import org.json.JSONObject;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final JSONObject account;

    FirebaseUser(FirebaseAuth auth, JSONObject account) {
        this.auth = auth;
        this.account = account;
    }

    public String getUid() { return account.optString("uid"); }

    public String getEmail() { return account.optString("email"); }

    public String getDisplayName() { return account.optString("name", null); }

    public Uri getPhotoUrl() {
        String photo = account.optString("photo", null);
        return photo == null ? null : Uri.parse(photo);
    }

    public boolean isEmailVerified() { return account.optBoolean("verified"); }

    /**
     * forceRefresh is ignored, and the token is rebuilt from the stored account on each call.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(auth.idToken(account)));
    }

    /** No mailbox here: sending the verification mail marks the address verified. */
    public Task<Void> sendEmailVerification() { return auth.update(account, "verified", true); }

    /**
     * No length check here, unlike Firebase, which rejects a weak password.
     */
    public Task<Void> updatePassword(String password) { return auth.update(account, "password", password); }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayName != null) auth.update(account, "name", request.displayName);
        return request.photoUri == null ? Tasks.<Void>forResult(null) : auth.update(account, "photo", request.photoUri.toString());
    }
}
