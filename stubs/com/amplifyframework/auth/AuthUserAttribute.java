/*
 * Stand-in for com.amplifyframework.auth.AuthUserAttribute (Amplify Android auth).
 */
package com.amplifyframework.auth;

public class AuthUserAttribute {
    private final AuthUserAttributeKey key;
    private final String value;

    public AuthUserAttribute(AuthUserAttributeKey key, String value) {
        this.key = key;
        this.value = value;
    }

    public AuthUserAttributeKey getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
