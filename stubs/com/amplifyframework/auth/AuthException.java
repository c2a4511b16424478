/*
 * Stand-in for com.amplifyframework.auth.AuthException (Amplify Android auth) and the nested
 * exceptions the app checks with instanceof.
 */
package com.amplifyframework.auth;

import com.amplifyframework.AmplifyException;

/**
 * Only three nested exceptions exist here; Amplify's AuthException defines more subtypes.
 */
public class AuthException extends AmplifyException {

    public AuthException(String message, String recoverySuggestion) {
        super(message, recoverySuggestion);
    }

    public AuthException(String message, Throwable cause, String recoverySuggestion) {
        super(message, cause, recoverySuggestion);
    }

    public static class SessionExpiredException extends AuthException {
        public SessionExpiredException() {
            super("The session has expired.", "Sign in again.");
        }
    }

    public static class SignedOutException extends AuthException {
        public SignedOutException() {
            super("No user is signed in.", "Sign in first.");
        }
    }

    public static class CodeExpiredException extends AuthException {
        public CodeExpiredException(Throwable cause) {
            super("The verification code has expired.", cause, "Ask for a new code.");
        }
    }
}
