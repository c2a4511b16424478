/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Sign-In,
 * play-services-auth). The account picker is the host's part: it answers the sign-in intent with
 * a result intent carrying the String extras "email", "givenName" and "familyName".
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        GoogleSignIn.requestedClientId = options.getServerClientId();
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /** Nothing is kept between sign-ins here. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
