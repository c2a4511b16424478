/*
 * Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes (Google Sign-In,
 * play-services-auth).
 */
package com.google.android.gms.auth.api.signin;

/**
 * Holds only the cancelled and in-progress sign-in codes.
 */
public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;

    private GoogleSignInStatusCodes() {
    }
}
