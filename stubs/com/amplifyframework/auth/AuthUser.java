/*
 * Stand-in for com.amplifyframework.auth.AuthUser (Amplify Android auth).
 */
package com.amplifyframework.auth;

public class AuthUser {
    private final String userId;

    public AuthUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
