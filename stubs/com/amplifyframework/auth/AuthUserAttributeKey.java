/*
 * Stand-in for com.amplifyframework.auth.AuthUserAttributeKey (Amplify Android auth): keys are
 * the sign-in service's attribute names and compare by that name.
 */
package com.amplifyframework.auth;

/**
 * Only five named keys exist here; Amplify adds more, such as phoneNumber() and custom(String).
 */
public final class AuthUserAttributeKey {
    private final String keyString;

    private AuthUserAttributeKey(String keyString) {
        this.keyString = keyString;
    }

    static AuthUserAttributeKey of(String keyString) {
        return new AuthUserAttributeKey(keyString);
    }

    public static AuthUserAttributeKey website() {
        return new AuthUserAttributeKey("website");
    }

    public static AuthUserAttributeKey email() {
        return new AuthUserAttributeKey("email");
    }

    public static AuthUserAttributeKey givenName() {
        return new AuthUserAttributeKey("given_name");
    }

    public static AuthUserAttributeKey familyName() {
        return new AuthUserAttributeKey("family_name");
    }

    public static AuthUserAttributeKey profile() {
        return new AuthUserAttributeKey("profile");
    }

    String getKeyString() {
        return keyString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AuthUserAttributeKey && keyString.equals(((AuthUserAttributeKey) o).keyString);
    }

    @Override
    public int hashCode() {
        return keyString.hashCode();
    }
}
