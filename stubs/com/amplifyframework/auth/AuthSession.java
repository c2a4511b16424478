/*
 * Stand-in for com.amplifyframework.auth.AuthSession (Amplify Android auth).
 */
package com.amplifyframework.auth;

public class AuthSession {
    private final boolean signedIn;

    public AuthSession(boolean signedIn) {
        this.signedIn = signedIn;
    }

    public boolean isSignedIn() {
        return signedIn;
    }
}
