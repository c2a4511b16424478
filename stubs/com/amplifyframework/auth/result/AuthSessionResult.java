/*
 * Stand-in for com.amplifyframework.auth.result.AuthSessionResult (Amplify Android auth).
 */
package com.amplifyframework.auth.result;

import com.amplifyframework.auth.AuthException;

/**
 * Carries either a value or an AuthException, tagged by Type; the other field stays null.
 */
public final class AuthSessionResult<T> {
    public enum Type {
        SUCCESS,
        FAILURE
    }

    private final Type type;
    private final T value;
    private final AuthException error;

    private AuthSessionResult(Type type, T value, AuthException error) {
        this.type = type;
        this.value = value;
        this.error = error;
    }

    public static <T> AuthSessionResult<T> success(T value) {
        return new AuthSessionResult<>(Type.SUCCESS, value, null);
    }

    public static <T> AuthSessionResult<T> failure(AuthException error) {
        return new AuthSessionResult<>(Type.FAILURE, null, error);
    }

    public Type getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public AuthException getError() {
        return error;
    }
}
