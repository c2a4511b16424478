/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In,
 * play-services-auth), not served here. GoogleSignInOptions and GoogleSignInAccount are the real
 * classes of play-services-base. The account comes from the picker's result intent; its ID
 * token is a plain, unsigned JWT (claims email, given_name, family_name, sub, aud = the web
 * client id of the last sign-in intent) that the backend replacement reads.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

public final class GoogleSignIn {
    static volatile String requestedClientId;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** No intent or no "email" extra means the picker was cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra("email") : null;
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        String givenName = data.getStringExtra("givenName");
        String familyName = data.getStringExtra("familyName");
        String sub = UUID.nameUUIDFromBytes(("google:" + email.toLowerCase(Locale.ROOT))
                .getBytes(StandardCharsets.UTF_8)).toString();
        try {
            JSONObject claims = new JSONObject()
                    .put("email", email)
                    .put("given_name", givenName)
                    .put("family_name", familyName)
                    .put("sub", sub)
                    .put("aud", requestedClientId);
            Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
            String idToken = encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                    + "." + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
            // The real account class (play-services-base); its public factory takes id, ID token,
            // email, display name, given name, family name, photo, expiry (s), obfuscated id
            // (required) and scopes.
            GoogleSignInAccount account = GoogleSignInAccount.zab(sub, idToken, email, null,
                    givenName, familyName, null, System.currentTimeMillis() / 1000 + 3600, sub,
                    new HashSet<>());
            return Tasks.forResult(account);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }
}
