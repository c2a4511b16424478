/*
 * Stand-in for com.amplifyframework.auth.result.AuthSignInResult (Amplify Android auth).
 */
package com.amplifyframework.auth.result;

/**
 * Records only whether sign-in completed.
 */
public class AuthSignInResult {
    private final boolean signInComplete;

    public AuthSignInResult(boolean signInComplete) {
        this.signInComplete = signInComplete;
    }

    public boolean isSignInComplete() {
        return signInComplete;
    }
}
