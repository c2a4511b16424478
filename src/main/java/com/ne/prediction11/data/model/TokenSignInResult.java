package com.ne.prediction11.data.model;

/**
 * Answer of the Google token sign-in. On SUCCESS, username and token (a one-time password) are
 * used to sign in; on ERROR the message says why.
 */
public class TokenSignInResult {
    private Status status;
    private String username;
    private String token;
    private String message;

    public Status getStatus() {
        return status;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }

    public String getMessage() {
        return message;
    }

    public enum Status {
        SUCCESS,
        ERROR
    }
}
