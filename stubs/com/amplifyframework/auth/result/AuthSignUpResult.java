/*
 * Stand-in for com.amplifyframework.auth.result.AuthSignUpResult (Amplify Android auth).
 */
package com.amplifyframework.auth.result;

/**
 * Keeps only completion, a user id and a code destination; only completion has a getter.
 */
public class AuthSignUpResult {
    private final boolean signUpComplete;
    private final String userId;
    private final String codeDestination;

    public AuthSignUpResult(boolean signUpComplete, String userId, String codeDestination) {
        this.signUpComplete = signUpComplete;
        this.userId = userId;
        this.codeDestination = codeDestination;
    }

    public boolean isSignUpComplete() {
        return signUpComplete;
    }

    @Override
    public String toString() {
        return "AuthSignUpResult{isSignUpComplete=" + signUpComplete
                + ", userId=" + userId
                + ", codeDestination=" + codeDestination + "}";
    }
}
